/*
 * Performs server, Google and Facebook logins against ReaderApplication.webService and turns each
 * response into a LoginResult. Each flow sends the device id and last session id, and reads the
 * response body as text. It parses that text as XML into Login, falling back to the locally stored
 * login for the same user when parsing yields nothing. The result is then saved through
 * LoginTools.saveLoginResult in doOnSuccess, so the save finishes before the subscriber sees the
 * result. The returned Singles do nothing until subscribed. context, deviceId and lastSessionId
 * are getters, read anew on every access.
 */
package pl.raldefen.reader.activity.login.login

import android.content.Context
import io.reactivex.Single
import org.simpleframework.xml.core.Persister
import pl.raldefen.reader.ReaderApplication
import pl.raldefen.reader.model.Login
import pl.raldefen.reader.retrofit.ConnectionTool
import pl.raldefen.reader.utils.ApplicationUtils
import pl.raldefen.reader.utils.LoginTools
import pl.raldefen.reader.utils.PrefUtils
import timber.log.Timber

class UserRepository {
    private val context: Context
        get() = ReaderApplication.context

    /**
     * Read when a login method builds its request, so a null device id throws right there, before
     * any Single is returned.
     */
    private val deviceId: String
        get() = ApplicationUtils.getDeviceId(context.contentResolver)!!

    private val lastSessionId: String?
        get() = PrefUtils.getLastSession(context)

    /**
     * Any parsing exception is logged and turned into null, which sends the caller down the
     * database fallback.
     */
    private fun parseXml(response: String): Login? {
        try {
            val serializer = Persister()
            return serializer.read(Login::class.java, response)
        } catch (e: Exception) {
            Timber.e(e, "Problem with parsing login")
        }
        return null
    }

    /**
     * Only this flow passes the caller's rememberMe and a real password on to the save.
     */
    fun serverLogin(userName: String, password: String, rememberMe: Boolean): Single<LoginResult> {
        return ReaderApplication.webService
                .serverLogin(userName, password, deviceId, lastSessionId)
                .map { response ->
                    val responseBodyContent = ConnectionTool.getResponseBodyContent(response)
                    // Falls back to the locally stored login when the response can't be parsed
                    parseXml(responseBodyContent)
                            ?: LoginTools.loginFromDatabase(context, userName, password)
                }
                .map { loginResponse ->
                    LoginResult(userName, password, SERVER_LOGIN, loginResponse)
                }
                .doOnSuccess { result ->
                    LoginTools.saveLoginResult(context, result.loginResponse, result.loginType, rememberMe, result.userName, result.password, null)
                }
    }

    /**
     * The email fills both of the first two request parameters. The result and the fallback lookup
     * use name as the user name, with a null password.
     */
    fun googleLogin(id: String, name: String, email: String): Single<LoginResult> {
        return ReaderApplication.webService
                .socialMediaLogin(email, email, id, name, deviceId, lastSessionId, OAUTH_LOGIN_GOOGLE_PARAM)
                .map { response ->
                    val responseBodyContent = ConnectionTool.getResponseBodyContent(response)
                    parseXml(responseBodyContent)
                            ?: LoginTools.loginFromDatabase(context, name, null)
                }
                .map { loginResponse ->
                    LoginResult(name, null, GOOGLE_LOGIN, loginResponse)
                }
                .doOnSuccess { result ->
                    LoginTools.saveLoginResult(context, result.loginResponse, result.loginType, true, result.userName, result.password, id)
                }
    }

    fun facebookLogin(id: String, name: String, email: String): Single<LoginResult> {
        return ReaderApplication.webService
                .socialMediaLogin(email, email, id, name, deviceId, lastSessionId, OAUTH_LOGIN_FACEBOOK_PARAM)
                .map { response ->
                    val responseBodyContent = ConnectionTool.getResponseBodyContent(response)
                    // Same fallback as googleLogin: the stored login is looked up by name with no
                    // password.
                    parseXml(responseBodyContent)
                            ?: LoginTools.loginFromDatabase(context, name, null)
                }
                .map { loginResponse ->
                    LoginResult(name, null, FACEBOOK_LOGIN, loginResponse)
                }
                .doOnSuccess { result ->
                    LoginTools.saveLoginResult(context, result.loginResponse, result.loginType, true, result.userName, result.password, id)
                }
    }

    companion object {
        /**
         * Recorded as loginType in LoginResult and passed to saveLoginResult.
         */
        const val SERVER_LOGIN = "Server"
        const val GOOGLE_LOGIN = "Google"
        const val FACEBOOK_LOGIN = "Facebook"
        /**
         * Sent as the last socialMediaLogin argument to name the provider to the server.
         */
        const val OAUTH_LOGIN_GOOGLE_PARAM = "g"
        const val OAUTH_LOGIN_FACEBOOK_PARAM = "fb"
    }
}
