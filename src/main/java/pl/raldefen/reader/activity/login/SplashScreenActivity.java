/*
 * Splash screen that first queues a file-removal task and keeps any launch extras in pushContent.
 * It then picks the next step from the stored remember-me flag. With the flag set, it logs in
 * again from saved preferences by queueing a LoginTask, after a storage permission check on API 28
 * and lower. Without the flag, it opens LoginActivity and finishes. showBadCredentialsError either
 * sends the user back to LoginActivity or, on a connection problem, continues offline through the
 * inherited successLogin.
 */
package pl.raldefen.reader.activity.login;

import android.Manifest.permission;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.renrator.android.pdfviewer.R;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;

import pl.raldefen.reader.DownloadManager;
import pl.raldefen.reader.activity.login.login.LoginActivity;
import pl.raldefen.reader.task.LoginTask;
import pl.raldefen.reader.task.RemoveFilesTask;
import pl.raldefen.reader.utils.DialogTools;
import pl.raldefen.reader.utils.MyJNCryptor;
import pl.raldefen.reader.utils.PrefUtils;

import timber.log.Timber;

/**
 * This activity show a splash screen depending if user is logged
 * decide what to be next view show
 */
public class SplashScreenActivity extends StartActivity {

    /**
     * Loader for login action
     */
    private FrameLayout loader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        Timber.d("onCreate");

        // loader for login view
        loader = findViewById(R.id.loader);

        // The removal task is added to the priority queue before any login task is added by
        // login().
        RemoveFilesTask removeFilesTask = new RemoveFilesTask(this);
        DownloadManager.getInstance().addToPriorityQueue(removeFilesTask);

        // get information from firebase push click
        pushContent = getIntent().getExtras();

        // pushContent must be set before this call, since goToLoginActivity forwards it and
        // successLogin reads it for routing.
        loginIfRememberMeElseGoToLoginActivity();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * check if user remember to login automatically, if yes then login else next view is login activity
     */
    private void loginIfRememberMeElseGoToLoginActivity() {
        if (rememberedMe()) {
            // Storage permission is asked for only up to API 28; on newer versions the login
            // starts directly.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                Dexter.withContext(this).withPermission(permission.WRITE_EXTERNAL_STORAGE).withListener(new PermissionListener() {

                    @Override
                    public void onPermissionGranted(PermissionGrantedResponse permissionGrantedResponse) {
                        login();
                    }

                    @Override
                    public void onPermissionDenied(PermissionDeniedResponse permissionDeniedResponse) {
                        // On denial only an error is shown and no login is queued, so the splash
                        // screen stays open.
                        DialogTools.showPermissionExternalStorageError(getApplicationContext());
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(PermissionRequest permissionRequest,
                                                                   PermissionToken permissionToken) {
                        // Continues the system request without showing a separate rationale first.
                        permissionToken.continuePermissionRequest();
                    }
                }).check();
            } else {
                login();
            }
        } else {
            goToLoginActivity();
        }
    }


    /**
     * check if user remember to login
     *
     * @return true if user rembered
     */
    private boolean rememberedMe() {
        // A missing key reads as false, so when nothing has been saved yet the flow goes to
        // LoginActivity.
        return PrefUtils.getFromPrefs(getApplicationContext(), "PREFS_LOGIN_REMEMBERME_KEY", false);
    }

    /**
     * login
     */
    private void login() {
        // The loader is made visible before the task is queued and is not hidden anywhere in this
        // class.
        loader.setVisibility(View.VISIBLE);
        String social_media = PrefUtils.getFromPrefs(getApplicationContext(), "PREFS_SOCIAL_MEDIA", "");
        boolean remember_me = PrefUtils.getFromPrefs(getApplicationContext(), "PREFS_LOGIN_REMEMBERME_KEY", false);
        // An empty provider counts as a server login, so accounts saved without a provider value
        // take the username and password path.
        if (social_media.equals("Server") || social_media.equals("")) {
            String username = PrefUtils.getFromPrefs(getApplicationContext(), "PREFS_LOGIN_USERNAME_KEY", "");
            String password = PrefUtils.getFromPrefs(getApplicationContext(), "PREFS_LOGIN_PASSWORD_KEY", "");
            // The password is read from preferences in stored form and passed through
            // MyJNCryptor.decrypt before it is handed to the task.
            LoginTask loginTask = new LoginTask(this, username, MyJNCryptor.decrypt(password), remember_me);
            DownloadManager.getInstance().addToPriorityQueue(loginTask);
        } else {
            String id_social = PrefUtils.getFromPrefs(getApplicationContext(), "PREFS_SOCIAL_MEDIA_ID", "");
            String email_social = PrefUtils.getFromPrefs(getApplicationContext(), "PREFS_SOCIAL_MEDIA_EMAIL", "");
            String name = PrefUtils.getFromPrefs(getApplicationContext(), "PREFS_SOCIAL_MEDIA_NAME", "");
            // Social login passes the saved id, name, email and provider name; the constructor
            // order puts name before email.
            LoginTask loginTask = new LoginTask(this, id_social, name, email_social, social_media, remember_me);
            DownloadManager.getInstance().addToPriorityQueue(loginTask);
        }
    }

    /**
     * go to login
     */
    private void goToLoginActivity() {
        Intent intent = new Intent(this, LoginActivity.class);
        // Push extras, when present, travel on to LoginActivity so they are not lost when this
        // activity finishes.
        if (pushContent != null) {
            intent.putExtras(pushContent);
        }
        startActivity(intent);
        // Finishing removes the splash screen from the back stack.
        finish();
    }

    @Override
    public void showBadCredentialsError(String message) {
        // Only the exact connection_problem text counts as offline; any other message goes to
        // LoginActivity under the BAD_CREDENTIALS key. The message must not be null, since equals
        // is called on it.
        if (!message.equals(getString(R.string.connection_problem))) {
            Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
            intent.putExtra(StartActivity.BAD_CREDENTIALS, message);
            startActivity(intent);
            finish();
        } else {
            // offline mode
            Toast.makeText(getApplicationContext(), R.string.offline_mode, Toast.LENGTH_LONG).show();
            // Offline mode still continues through successLogin, which runs the title count task
            // and then navigates onward.
            successLogin();
        }
    }
}
