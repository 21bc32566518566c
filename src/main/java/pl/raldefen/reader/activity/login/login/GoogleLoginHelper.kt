/*
 * Wires a Google sign-in button to the Play services sign-in flow for a host activity. init builds
 * a GoogleApiClient tied to the activity's lifecycle that asks for the user's email. It also hooks
 * the button so a click hides the keyboard and then either runs the supplied callback, when a
 * network is active, or shows a toast. startGoogleLogin shows the loader and launches the sign-in
 * intent. The result comes back through the activity's onActivityResult under GOOGLE_SIGN_IN. init
 * must run first, or startGoogleLogin throws.
 */
package pl.raldefen.reader.activity.login.login

import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.renrator.android.pdfviewer.R
import com.google.android.gms.auth.api.Auth
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.GoogleApiClient
import pl.raldefen.reader.utils.NetworkUtil
import pl.raldefen.reader.utils.ViewUtils
import timber.log.Timber

class GoogleLoginHelper(private val activity: AppCompatActivity,
                        private val googleButton: Button,
                        private val loader: FrameLayout,
                        private val loginButtonClickCallback: () -> Unit) {

    /**
     * Stays null until init runs; loginWithGoogle checks it before building the sign-in intent.
     */
    private var mGoogleApiClient: GoogleApiClient? = null

    @SuppressWarnings("deprecation")
    fun init() {
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build()

        // enableAutoManage connects and disconnects the client with the activity's lifecycle; the
        // empty listener means connection failures get no reaction here.
        mGoogleApiClient = GoogleApiClient.Builder(activity)
                .enableAutoManage(activity) { }
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build()

        googleButton.setOnClickListener {
            Timber.d("onClick")
            ViewUtils.hideSoftKeyboard(activity)
            // Without a network the callback is skipped entirely, so no sign-in starts.
            if (NetworkUtil.isNetworkActive(activity)) {
                loginButtonClickCallback()
            } else {
                Toast.makeText(activity, R.string.no_internet_connection, Toast.LENGTH_LONG).show()
            }
        }
        // Gaining focus (e.g. via keyboard/D-pad navigation) triggers the login as a click would
        googleButton.onFocusChangeListener = View.OnFocusChangeListener { view, hasFocus ->
            if (hasFocus) {
                googleButton.callOnClick()
            }
        }
    }

    fun startGoogleLogin() {
        // The loader is only made visible here; hiding it again is left to whoever handles the
        // sign-in result.
        loader.visibility = View.VISIBLE
        loginWithGoogle()
    }


    private fun loginWithGoogle() {
        if(mGoogleApiClient == null){
            throw Exception("GoogleLoginHelper not initialized")
        }
        val signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient!!)
        // The outcome arrives in the activity's onActivityResult, which must match this request
        // code.
        activity.startActivityForResult(signInIntent, GOOGLE_SIGN_IN)
    }

    companion object {
        const val GOOGLE_SIGN_IN = 9001
    }
}
