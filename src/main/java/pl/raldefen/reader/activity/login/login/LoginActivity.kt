/*
 * Runs the login screen, where a user signs in with a username and password, through Google or the
 * Facebook helper, or as a guest, and can also open registration or the password reminder. Every
 * sign-in control calls loginWithPermissions with a type code. That method may first ask for
 * storage permission through Dexter, then startLoginProcedureWithoutPermissions sends the request
 * to the view model or to a helper. Results come back through the observed loginResource: status
 * "OK" stores the session through LoginTools and calls successLogin, and any other result resets
 * the controls and shows an error dialog. BackgroundHelper owns the blurred image and the video
 * background, and focus and click listeners switch between them.
 */
package pl.raldefen.reader.activity.login.login

import android.Manifest
import android.content.Intent
import android.graphics.Color
import android.graphics.Paint
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import androidx.lifecycle.ViewModelProvider
import com.renrator.android.pdfviewer.R
import com.renrator.android.pdfviewer.databinding.ActivityLoginBinding
import com.google.android.gms.auth.api.Auth
import com.google.android.gms.auth.api.signin.GoogleSignInResult
import com.karumi.dexter.Dexter
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionDeniedResponse
import com.karumi.dexter.listener.PermissionGrantedResponse
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.single.PermissionListener
import pl.raldefen.reader.activity.login.StartActivity
import pl.raldefen.reader.activity.login.passwordreminder.PasswordReminderActivity
import pl.raldefen.reader.activity.login.register.RegistrationActivity
import pl.raldefen.reader.utils.DialogTools
import pl.raldefen.reader.utils.LoginTools
import pl.raldefen.reader.utils.PrefUtils
import pl.raldefen.reader.utils.setWhiteFilterInLoginScreen
import timber.log.Timber

class LoginActivity : StartActivity() {

    private lateinit var binding: ActivityLoginBinding
    private lateinit var viewModel: LoginViewModel
    /**
     * The three helpers are assigned in onCreate by the setup methods and are then dereferenced
     * with !!, so they must not be used before onCreate finishes.
     */
    private var mGoogleLoginHelper: GoogleLoginHelper? = null
    private var mFacebookLoginHelper: FacebookLoginHelper? = null
    private var backgroundHelper: BackgroundHelper? = null
    private var facebookLoginStarted = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)

        viewModel = ViewModelProvider(this).get(LoginViewModel::class.java)
        Timber.d("onCreate")

        // The focus and click listeners set here dereference backgroundHelper only when they fire,
        // so it is enough that prepareBackground assigns it on the next line.
        initLayout()
        prepareBackground()
        setupFacebookLogin()
        setupGoogleLogin()
        observeViewModel()

        // An activity that starts this screen can pass a message under the "Bad credentials" key,
        // and a non-empty value is shown as an error dialog right away.
        val badCredentialsError: String? = intent.getStringExtra("Bad credentials")
        if (badCredentialsError != null && badCredentialsError.isNotEmpty()) {
            showBadCredentialsError(badCredentialsError)
        }

        // The whole extras bundle of the starting intent is kept in pushContent, which comes from
        // StartActivity.
        pushContent = intent.extras
    }

    private fun observeViewModel() {
        viewModel.loginResource.observe(this) {
            val loginResponse = it?.loginResponse
            // A missing response, a null status or an empty status is treated as a connection
            // failure. Server error text is shown only when a non-empty status other than "OK"
            // arrives.
            if (loginResponse == null
                || loginResponse.status == null
                || loginResponse.status.isEmpty()
            ) {
                showBadCredentialsError(
                    getString(R.string.connection_problem)
                )
            } else {
                // Only the exact string "OK" counts as success. For example, "ERROR" with content
                // "Wrong password" shows "Wrong password", and a null content shows an empty
                // message.
                when (loginResponse.status) {
                    "OK" -> {
                        Timber.d("success login")
                        // The arguments are positional: userName is passed twice, and an empty
                        // string sits between password and the second userName.
                        LoginTools.updateDb(
                            this,
                            loginResponse,
                            it.userName,
                            it.loginType,
                            it.password,
                            "",
                            it.userName
                        )
                        successLogin()
                    }
                    else -> {
                        showBadCredentialsError(loginResponse.content ?: "")
                    }
                }
            }
        }
    }

    private fun prepareBackground() {
        // The helper receives the blur image view and the video texture view, and switches between
        // them.
        backgroundHelper = BackgroundHelper(this, binding.loginBlurImageView, binding.videoTextureView)
        backgroundHelper!!.prepareBackground()
    }

    override fun onDestroy() {
        // The background helper is released before the activity's own teardown.
        backgroundHelper!!.onDestroy()
        super.onDestroy()
    }

    private fun setupGoogleLogin() {
        mGoogleLoginHelper = GoogleLoginHelper(
            this,
            binding.googleLoginButton,
            binding.loginLoaderFrameLayout
        ) {
            // A press on the Google button goes through the same permission gate as every other
            // login type.
            loginWithPermissions(PERMISSION_GOOGLE_LOGIN)
        }
        mGoogleLoginHelper!!.init()
    }

    private fun handleGoogleLoginResult(result: GoogleSignInResult) {
        Timber.d(result.status.toString())
        if (result.isSuccess) {
            Timber.d("handleGoogleLoginResult isSuccess")
            binding.loginLoaderFrameLayout.visibility = View.VISIBLE
            // If there is no account, the method returns here and the loader stays visible. Email,
            // id and display name must all be non-null, because !! throws on null.
            val acct = result.signInAccount ?: return
            val mail = acct.email!!
            val userIdentificator = acct.id!!
            val name = acct.displayName!!
            viewModel.loginByGoogle(userIdentificator, name, mail)
        } else {
            binding.loginLoaderFrameLayout.visibility = View.GONE
        }
    }

    private fun setupFacebookLogin() {
        // The first lambda is the button callback and goes through the permission gate. The second
        // receives id, name and email from the helper and sends them to the view model.
        mFacebookLoginHelper =
            FacebookLoginHelper(this,
                binding.loginLoaderFrameLayout,
                binding.facebookLoginButton,
                { loginWithPermissions(PERMISSION_FACEBOOK_LOGIN) }
            ) { id, name, email ->
                viewModel.loginByFacebook(id, name, email)
            }
        mFacebookLoginHelper!!.init()
    }

    private fun startFacebookLogin() {
        // On this path a dialog from DialogTools is shown instead of a call to the Facebook
        // helper.
        DialogTools.showFacebookDisabledDialog(this)
    }

    override fun onResume() {
        super.onResume()
        if (facebookLoginStarted) {
            facebookLoginStarted = false
        }
        // The username field is filled from the last saved login. The default "" leaves the field
        // unchanged.
        val userName: String? =
            PrefUtils.getFromPrefs(this, "PREFS_LAST_LOGIN_USERNAME_KEY", "")
        if (userName != null && userName.isNotEmpty()) {
            binding.userEditText.setText(userName)
        }
        // remindPassword disables this link before it opens the reminder screen, so coming back
        // here makes it usable again.
        binding.passwordReminderTextView.isEnabled = true
    }

    private fun initLayout() {
        binding.userEditText
            .onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                backgroundHelper!!.showBlur()
            }
        }
        binding.userEditText.background.setWhiteFilterInLoginScreen()

        binding.passwordEditText.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                backgroundHelper!!.showBlur()
            }
        }
        binding.passwordEditText.background.setWhiteFilterInLoginScreen()

        binding.logoImageView.setColorFilter(Color.WHITE)
        binding.loginButton.setOnClickListener { loginWithPermissions(PERMISSION_SERVER_LOGIN) }
        // Gaining focus starts the same login as a click, so moving focus onto the button sends a
        // request.
        binding.loginButton.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                loginWithPermissions(PERMISSION_SERVER_LOGIN)
            }
        }
        binding.newAccountTextView.setOnClickListener {
            hideKeyboard()
            createNewAccount()
        }
        binding.newAccountTextView
            .onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                // callOnClick reuses the click listener, so focus and click behave the same.
                binding.newAccountTextView.callOnClick()
            }
        }
        binding.workAsGuestTextView.setOnClickListener {
            hideKeyboard()
            loginWithPermissions(PERMISSION_WORK_AS_A_GUEST)
        }
        binding.workAsGuestTextView
            .onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                binding.workAsGuestTextView.callOnClick()
            }
        }
        binding.passwordReminderTextView
            .paintFlags = binding.passwordReminderTextView.paintFlags or Paint.UNDERLINE_TEXT_FLAG
        binding.passwordReminderTextView.setOnClickListener {
            hideKeyboard()
            remindPassword()
        }
        binding.passwordReminderTextView
            .onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                // Focus repeats the click action directly, and this also disables the link.
                hideKeyboard()
                remindPassword()
            }
        }
        val mainContainer = findViewById<RelativeLayout>(R.id.container)
        mainContainer
            .onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                hideKeyboard()
                backgroundHelper!!.showVideo()
            }
        }
        mainContainer
            .setOnClickListener {
                hideKeyboard()
                // A tap or focus on the empty container closes the keyboard and switches the
                // background back to video.
                backgroundHelper!!.showVideo()
            }
        val loginBackgroundImageView =
            findViewById<View>(R.id.loginBlurImageView)
        // The blur view starts hidden. BackgroundHelper receives the same view.
        loginBackgroundImageView.visibility = View.GONE
    }

    private fun startServerLogin() {
        Timber.d("startServerLogin")
        // The field text is sent as it is, with no trimming or empty check.
        val inputUser = binding.userEditText.text.toString()
        val inputPassword = binding.passwordEditText.text.toString()
        viewModel.loginByServer(inputUser, inputPassword, true)
        // The button and the loader stay in this state until showBadCredentialsError reverts them,
        // or until success moves on.
        binding.loginButton.isEnabled = false
        binding.loginLoaderFrameLayout.visibility = View.VISIBLE
    }

    private fun createNewAccount() {
        binding.newAccountTextView.isEnabled = false
        val intent = Intent(this, RegistrationActivity::class.java)
        // The parent_activity extra is passed on to registration, or null if it was absent. Then
        // this screen finishes.
        intent.putExtra(
            "parent_activity",
            getIntent()
                .getStringExtra("parent_activity")
        )
        startActivity(intent)
        finish()
    }

    private fun startWorkAsGuest() {
        Timber.d("startWorkAsGuest")
        binding.loginLoaderFrameLayout.visibility = View.VISIBLE
        // Both flags are cleared so the link cannot fire twice. showBadCredentialsError sets both
        // again.
        binding.workAsGuestTextView.isEnabled = false
        binding.workAsGuestTextView.isClickable = false
        // The same fixed string is sent as both username and password, with false as the third
        // argument, where startServerLogin passes true.
        viewModel.loginByServer(
            "11e74352500b1cfc4aab2c51db7c6b9e",
            "11e74352500b1cfc4aab2c51db7c6b9e",
            false
        )
    }

    private fun remindPassword() {
        binding.passwordReminderTextView.isEnabled = false
        startActivity(Intent(this, PasswordReminderActivity::class.java))
    }

    /**
     * This overrides the StartActivity hook and undoes what startServerLogin and startWorkAsGuest
     * disabled, so the user can try again.
     */
    override fun showBadCredentialsError(error: String) {
        binding.loginLoaderFrameLayout.visibility = View.GONE
        showErrorDialog(error)
        binding.loginButton.isEnabled = true
        binding.workAsGuestTextView.isClickable = true
        binding.workAsGuestTextView.isEnabled = true
    }

    private fun showErrorDialog(text: String) {
        DialogTools.showErrorDialog(this, text)
    }

    private fun startLoginProcedureWithoutPermissions(loginType: Int) {
        // A code that matches none of the four branches does nothing.
        when (loginType) {
            PERMISSION_WORK_AS_A_GUEST -> startWorkAsGuest()
            PERMISSION_FACEBOOK_LOGIN -> startFacebookLogin()
            PERMISSION_GOOGLE_LOGIN -> mGoogleLoginHelper!!.startGoogleLogin()
            PERMISSION_SERVER_LOGIN -> startServerLogin()
        }
    }

    private fun loginWithPermissions(loginType: Int) {
        // The storage permission is requested only on API level 28 (P) or lower. On later versions
        // the login starts at once.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            Dexter.withContext(this)
                .withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .withListener(object : PermissionListener {
                    override fun onPermissionGranted(response: PermissionGrantedResponse) {
                        startLoginProcedureWithoutPermissions(loginType)
                    }

                    override fun onPermissionDenied(response: PermissionDeniedResponse) {
                        // When permission is denied, the login is not started and only an error is
                        // shown.
                        DialogTools.showPermissionExternalStorageError(applicationContext)
                    }

                    override fun onPermissionRationaleShouldBeShown(
                        permission: PermissionRequest,
                        token: PermissionToken,
                    ) {
                        // The request continues without a rationale screen, so the system prompt
                        // appears again.
                        token.continuePermissionRequest()
                    }
                })
                .check()
        } else {
            startLoginProcedureWithoutPermissions(loginType)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only GOOGLE_SIGN_IN goes to the Google handler. Every other request code is passed to
        // the Facebook helper, and data must be non-null there.
        if (requestCode == GoogleLoginHelper.GOOGLE_SIGN_IN) {
            val result = Auth.GoogleSignInApi.getSignInResultFromIntent(data)
            handleGoogleLoginResult(result!!)
        } else {
            mFacebookLoginHelper!!.onActivityResult(requestCode, resultCode, data!!)
        }
    }

    /**
     * These codes are used only as internal keys between loginWithPermissions and the dispatch in
     * startLoginProcedureWithoutPermissions, not as Android request codes.
     */
    companion object {
        private const val PERMISSION_SERVER_LOGIN = 9002
        private const val PERMISSION_FACEBOOK_LOGIN = 9003
        private const val PERMISSION_GOOGLE_LOGIN = 9004
        private const val PERMISSION_WORK_AS_A_GUEST = 9005
    }
}
