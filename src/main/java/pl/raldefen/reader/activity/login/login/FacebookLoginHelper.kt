/*
 * Wraps Facebook login for LoginActivity: init registers the result callback and wires the login
 * button, startFacebookLogin opens the Facebook permission flow, and onActivityResult passes the
 * returned activity result to the callback manager. On success the helper asks the Graph API for
 * the user's id, name and email and hands them to inAppLogin, leaving the loader visible, while
 * cancel and error hide it. init must run before onActivityResult, which otherwise throws.
 */
package pl.raldefen.reader.activity.login.login

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.Toast
import com.renrator.android.pdfviewer.R
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookAuthorizationException
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.GraphResponse
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import org.json.JSONObject
import pl.raldefen.reader.utils.NetworkUtil
import pl.raldefen.reader.utils.ViewUtils
import timber.log.Timber

class FacebookLoginHelper(
    private val activity: LoginActivity,
    private val loader: View,
    private val loginButton: Button,
    private val loginButtonClickCallback: () -> Unit,
    private val inAppLogin: (id: String, name: String, email: String) -> Unit
) {

    /**
     * Created in init; LoginManager reports results through this manager, so onActivityResult must
     * forward to the same instance.
     */
    private var callbackManager: CallbackManager? = null

    fun init() {
        callbackManager = CallbackManager.Factory.create()
        LoginManager.getInstance()
            .registerCallback(callbackManager,
                object : FacebookCallback<LoginResult> {
                    override fun onSuccess(loginResult: LoginResult) {
                        Timber.d("setupFacebookLogin onSuccess")
                        loader.visibility = View.VISIBLE
                        // The current token is used for the Graph me request, and the fields
                        // parameter below limits the response to id, name and email.
                        val accessToken = AccessToken.getCurrentAccessToken()
                        val request = GraphRequest.newMeRequest(accessToken) { jsonObject: JSONObject, response: GraphResponse? ->
                            val name = jsonObject.optString("name")
                            val id = jsonObject.optString("id")
                            val email = jsonObject.optString("email")
                            inAppLogin(id, name, email)
                        }
                        val parameters = Bundle()
                        parameters.putString("fields", "id,name,email")
                        request.parameters = parameters
                        request.executeAsync()
                    }

                    override fun onCancel() {
                        Timber.d("facebook cancel")
                        loader.visibility = View.GONE
                    }

                    override fun onError(error: FacebookException) {
                        Timber.d("facebook cancel")
                        // An authorization error while a token is still present is handled by
                        // logging out and clicking the button again, so login restarts without the
                        // old session; any other error only hides the loader.
                        if (error is FacebookAuthorizationException) {
                            val accessToken = AccessToken.getCurrentAccessToken()
                            if (accessToken != null) {
                                LoginManager.getInstance().logOut()
                                loginButton.callOnClick()
                            }
                        }
                        loader.visibility = View.GONE
                    }
                })

        // A click only checks connectivity and then delegates to loginButtonClickCallback; without
        // a network it shows a toast and no login starts.
        loginButton.setOnClickListener { v: View? ->
            ViewUtils.hideSoftKeyboard(activity)
            if (NetworkUtil.isNetworkActive(activity)) {
                loginButtonClickCallback()
            } else {
                Toast.makeText(activity, R.string.no_internet_connection, Toast.LENGTH_LONG)
                    .show()
            }
        }

        // Gaining focus runs the same click handler as a tap, including the connectivity check.
        loginButton.setOnFocusChangeListener { v: View?, hasFocus: Boolean ->
            if (hasFocus) {
                loginButton.callOnClick()
            }
        }
    }

    fun startFacebookLogin() {
        // Requests only the public_profile and email read permissions; the result comes back
        // through onActivityResult to the callback registered in init.
        LoginManager.getInstance()
            .logInWithReadPermissions(activity, listOf("public_profile", "email"))
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent) {
        if (callbackManager != null)
            callbackManager?.onActivityResult(requestCode, resultCode, data)
        else throw Exception("FacebookLoginHelper wasn't initialized")
    }
}
