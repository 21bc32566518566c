/*
 * Carries one login outcome: user name, optional password, type and parsed response.
 */
package pl.raldefen.reader.activity.login.login

import pl.raldefen.reader.model.Login

class LoginResult(val userName: String,
                  val password: String?,
                  val loginType: String,
                  val loginResponse: Login)
