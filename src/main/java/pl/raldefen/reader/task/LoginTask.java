/*
 * Logs a user in through the server or with Google or Facebook credentials. It falls back to the
 * locally stored login when the device is offline, the request fails or the reply won't parse.
 * doInBackground picks the request by loggingFrom, and parseXml deserializes the reply into Login.
 * onPostExecute saves the result, updates the database on an OK status and tells StartActivity
 * about success or the error to show. The first constructor serves server login, the second
 * social-media login, and the copy constructor backs cloneTask.
 */
package pl.raldefen.reader.task;

import android.app.Activity;
import android.os.AsyncTask;

import com.renrator.android.pdfviewer.R;

import io.reactivex.Single;

import java.util.HashMap;

import okhttp3.ResponseBody;

import org.simpleframework.xml.core.Persister;

import pl.raldefen.reader.ReaderApplication;
import pl.raldefen.reader.activity.login.StartActivity;
import pl.raldefen.reader.model.Login;
import pl.raldefen.reader.retrofit.ConnectionTool;
import pl.raldefen.reader.utils.ApplicationUtils;
import pl.raldefen.reader.utils.ConnectionAddresses;
import pl.raldefen.reader.utils.LoginTools;
import pl.raldefen.reader.utils.PrefUtils;

import retrofit2.Response;

import timber.log.Timber;

public class LoginTask extends GenericTask<Void, Void, Login> implements CloneableTask {

    public final static String SERVER_LOGIN = "Server";
    public final static String GOOGLE_LOGIN = "Google";
    public final static String FACEBOOK_LOGIN = "Facebook";

    /**
     * Only this status counts as success; any other non-empty status is shown to the user with the
     * reply's content as the message.
     */
    public final static String LOGIN_OK = "OK";

    private static final String TAG = "LoginTask";

    private StartActivity activity;

    private String username;

    private String password;

    private boolean rememberMe;

    private String id;

    /**
     * Compared against SERVER_LOGIN and GOOGLE_LOGIN: anything other than SERVER_LOGIN goes the
     * social-media way, and any social value other than GOOGLE_LOGIN is sent as "fb".
     */
    private String loggingFrom;

    private String email;

    public LoginTask(StartActivity activity, String username, String password, boolean rememberMe) {
        super(activity);
        this.activity = activity;
        this.loggingFrom = SERVER_LOGIN;
        this.username = username;
        this.password = password;
        this.rememberMe = rememberMe;
        Timber.d("start login task: " + username);
    }

    /**
     * The password stays null here, so the database fallback for social-media logins is called
     * with a null password.
     */
    public LoginTask(StartActivity activity, String id, String name, String email, String loggingFrom, boolean rememberMe) {
        super(activity);
        this.loggingFrom = loggingFrom;
        this.activity = activity;
        this.id = id;
        this.username = name;
        this.email = email;
        this.rememberMe = rememberMe;
        Timber.d("start login task: " + this.username);
    }

    public LoginTask(LoginTask task) {
        super(task.getActivity());
        // The cast holds because each constructor stores a StartActivity.
        this.activity = (StartActivity) task.getActivity();
        this.username = task.username;
        this.password = task.password;
        this.rememberMe = task.rememberMe;
        this.email = task.email;
        this.id = task.id;
        this.loggingFrom = task.loggingFrom;
    }

    @Override
    protected Login doInBackground(Void... params) {
        if (!isOnline()) {
            // Offline, no request is made and the stored login is checked instead.
            return LoginTools.loginFromDatabase(activity, username, password);
        }
        String deviceId = ApplicationUtils.getDeviceId(activity.getApplicationContext().getContentResolver());
        Single<Response<ResponseBody>> loginRequest;
        if (loggingFrom.equals(SERVER_LOGIN)) {
            loginRequest = ReaderApplication.webService.serverLogin(username, password, deviceId, PrefUtils.getLastSession(activity));
        } else {
            // The email is sent as both login and email, matching getParameters; the provider code
            // is "g" for Google and "fb" for every other value.
            loginRequest = ReaderApplication.webService.socialMediaLogin(email, email, id, username, deviceId, PrefUtils.getLastSession(activity), loggingFrom.equals(GOOGLE_LOGIN) ? "g" : "fb");
        }
        Response<ResponseBody> response;
        try {
            response = loginRequest.blockingGet();
        } catch (Exception e) {
            Timber.e(e, "Problem with connection");
            return LoginTools.loginFromDatabase(activity, username, password);
        }
        String content = ConnectionTool.getResponseBodyContent(response);
        Login login = parseXml(content);
        // A reply that doesn't parse is treated like a connection failure and falls back to the
        // database.
        return login != null ? login : LoginTools.loginFromDatabase(activity, username, password);
    }

    @Override
    protected String getAddress() {
        return ConnectionAddresses.getLoginAddress(loggingFrom);
    }

    @Override
    protected Login parseXml(String result) {
        Timber.d(result);
        try {
            Persister serializer = new Persister();
            Login login = serializer.read(Login.class, result);
            Timber.d(login.getLogin() + " -- " + login.getEmail());
            return login;
        } catch (Exception ex) {
            Timber.e(ex, "Problem with parsing login");
        }
        return null;
    }

    @Override
    protected void onPostExecute(Login result) {
        Timber.d("onPostExecute");
        if (result == null) {
            // A null result is checked against the database once more before anything is saved.
            result = LoginTools.loginFromDatabase(activity, username, password);
        }
        // Runs before the activity check, so the result is saved even when the activity is gone or
        // the login failed.
        LoginTools.saveLoginResult(getActivity(), result, loggingFrom, rememberMe, username, password, id);
        if (getActivity() != null) {
            // A null or empty status means no usable answer, so a connection problem is reported
            // instead of bad credentials.
            if (result != null && result.getStatus() != null && result.getStatus().length() != 0) {
                if (result.getStatus().equals(LOGIN_OK)) {
                    Timber.d("success login");
                    LoginTools.updateDb(activity, result, username, loggingFrom, password, id, email);
                    activity.successLogin();
                } else {
                    activity.showBadCredentialsError(result.getContent());
                }
            } else {
                activity.showBadCredentialsError(activity.getString(R.string.connection_problem));
            }
        }
        super.onPostExecute(result);
    }

    @Override
    protected HashMap<String, String> getParameters() {

        HashMap<String, String> params = new HashMap<>();
        // Holds the same fields the request in doInBackground sends: the last session and device
        // id for every login, plus login, email, id and name for social media, or login and
        // password for server login.
        params.put("old_session", PrefUtils.getLastSession(activity));
        params.put("devId", ApplicationUtils.getDeviceId(activity.getApplicationContext().getContentResolver()));
        if (isLoggingFromSocialMedia()) {
            params.put("login", email);
            params.put("email", email);
            params.put("id", id);
            params.put("name", username);
        } else {
            params.put("login", username);
            params.put("password", password);
        }

        return params;
    }

    private boolean isLoggingFromSocialMedia() {
        // Any value other than SERVER_LOGIN, including unknown ones, counts as social media.
        return !loggingFrom.equals(SERVER_LOGIN);
    }

    @Override
    protected Activity getActivity() {
        return activity;
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    public AsyncTask cloneTask() {
        return new LoginTask(this);
    }
}
