/*
 * Runs the app under Robolectric to check several things: pushed data messages post notifications
 * whose taps open the issue, title or category screen, going through login when logged out; the
 * push token reaches the server; Timber warnings and errors land under the Crashlytics log tag
 * while the app keeps going; and the Google and Facebook login buttons behave as expected. Each
 * test first launches the app or logs in, then uses the helpers at the bottom: push delivers one
 * data message to a fresh NotificationService and returns the single notification it added, tap
 * fires that notification's content intent, and enterCredentials fills and submits the login form.
 * Screens are reached through next, and server state is checked through server, both inherited
 * from ReaderTestCase.
 */
package pl.raldefen.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.SearchView;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.renrator.android.pdfviewer.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import pl.raldefen.reader.activity.TitleActivity;
import pl.raldefen.reader.activity.issueCatalogue.IssueCatalogueActivity;
import pl.raldefen.reader.activity.issueDatails.IssueDetailsActivity;
import pl.raldefen.reader.activity.login.login.LoginActivity;
import pl.raldefen.reader.firebase.NotificationService;
import timber.log.Timber;
import androidx.appcompat.widget.Toolbar;

/** Push notifications, the push token, crash logging, Google and Facebook. */
public class PushAndSocialJobsTest extends ReaderTestCase {

    @Test
    public void pushTapOpensIssueTitleAndCategoryWhenLoggedIn() throws Exception {
        // Logging in first makes each tap land on its target screen rather than on login, unlike
        // the logged-out test below.
        logIn("jan@example.com", "tajne123");
        // Each key posts its own notification, and the issue key is sent twice with different ids,
        // so the last assertion can catch intents that carry the wrong issue.
        Notification issue = push("id_issue", "10112");
        Notification title = push("id_title", "101");
        Notification category = push("id_category", "5");
        Notification otherIssue = push("id_issue", "20302");
        assertEquals(app().getString(R.string.app_name), shadowOf(issue).getContentTitle());
        assertEquals("FIREBASE_NOTIFICATION_CHANNEL_ID", issue.getChannelId());

        // Extras are read with a default of 0, so a missing id fails the comparison as 0 instead
        // of throwing.
        assertEquals(10112L, tap(issue, IssueDetailsActivity.class).getIntent().getLongExtra("issue_id_tag", 0));
        Intent opened = tap(title, IssueCatalogueActivity.class).getIntent();
        assertEquals(101L, opened.getLongExtra("title_id", 0));
        // Only the title tap is checked for the fromNotification flag.
        assertTrue(opened.getBooleanExtra("fromNotification", false));
        assertEquals(5L, tap(category, TitleActivity.class).getIntent().getLongExtra("CATEGORY_ID", 0));
        // A second push for another issue opens its own issue, not the first one's.
        assertEquals(20302L, tap(otherIssue, IssueDetailsActivity.class).getIntent().getLongExtra("issue_id_tag", 0));
    }

    @Test
    public void pushTapWhenLoggedOutOpensLoginThenTheTitle() throws Exception {
        // No logIn here, so tapping the title push must first show login and only then the
        // catalogue for title 101.
        Notification title = push("id_title", "101");
        LoginActivity login = tap(title, LoginActivity.class);
        assertEquals(101L, enterCredentials(login, "jan@example.com", "tajne123", IssueCatalogueActivity.class)
                .getIntent().getLongExtra("title_id", 0));
    }

    @Test
    public void mainScreenSendsPushTokenToServer() {
        logIn("anna@example.com", "haslo456");
        // The token is read in the test, and the wait lets the upload finish after logIn returns;
        // the token must match exactly the one stored for anna.
        String token = FirebaseInstanceId.getInstance().getToken();
        waitUntil("the token on the server", () -> token.equals(server.firebaseToken("anna@example.com")));
    }

    @Test
    public void warningsAndErrorsAreLoggedWithoutStoppingTheApp() {
        launch();
        // One warning with a tag and one error with a throwable; the checks below expect the
        // tagged one as "tag :: message" and the error by its throwable's message.
        Timber.tag("Push").w("no token yet");
        Timber.e(new IllegalStateException("boom"), "failed");
        LoginActivity login = next(LoginActivity.class);
        assertTrue(ShadowLog.getLogsForTag("Crashlytics").stream()
                .anyMatch(l -> "Push :: no token yet".equals(l.msg)));
        assertTrue(ShadowLog.getLogsForTag("Crashlytics").stream()
                .anyMatch(l -> l.throwable != null && "boom".equals(l.throwable.getMessage())));
        // An enabled login button after both log calls shows that logging did not stop or block
        // the login screen.
        assertTrue(login.findViewById(R.id.loginButton).isEnabled());
    }

    @Test
    public void googleSignInLogsInThroughSocialLogin() {
        launch();
        LoginActivity login = next(LoginActivity.class);
        login.findViewById(R.id.googleLoginButton).performClick();
        // The click must start the sign-in intent for a result, with the asserted action and
        // request code 9001.
        Intent signIn = shadowOf(app()).getNextStartedActivity();
        assertEquals("com.google.android.gms.auth.GOOGLE_SIGN_IN", signIn.getAction());
        assertEquals(9001, shadowOf(login).getNextStartedActivityForResult().requestCode);

        GoogleSignInAccount account = GoogleSignInAccount.zaa("g-4711", null, "ola@example.com",
                "Ola Nowak", "Ola", "Nowak", null, 4102444800L, "g-4711", new HashSet<>());
        Intent result = new Intent().putExtra("googleSignInAccount", account)
                .putExtra("googleSignInStatus", Status.RESULT_SUCCESS);
        // After the result is delivered, the app must reach TitleActivity and the server must have
        // created the Google user.
        shadowOf(login).receiveResult(signIn, Activity.RESULT_OK, result);
        next(TitleActivity.class);
        assertTrue(server.hasUser("ola@example.com"));
    }

    @Test
    public void facebookButtonShowsDisabledDialog() {
        launch();
        LoginActivity login = next(LoginActivity.class);
        login.findViewById(R.id.facebookLoginButton).performClick();
        // The latest dialog is the one the Facebook click opened; its message must equal the
        // disabled-login string resource.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(login.getString(R.string.dialog_facebook_disabled_message),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    // A pushed title opens the details of its newest issue once; offline searches of its
    // issues, one of them matching nothing, stay on the list
    @Test
    public void pushedTitleOpensItsNewestIssueOnce() throws Exception {
        logIn("jan@example.com", "tajne123");
        // Tapping the title push opens its catalogue, which then starts the newest issue's details
        // by itself, without a further tap.
        IssueCatalogueActivity issues = tap(push("id_title", "101"), IssueCatalogueActivity.class);
        // Peeking leaves the started intent in place, so the next line can consume it; once
        // consumed, any later start would have to be a new one.
        waitUntil("the details", () -> shadowOf(app()).peekNextStartedActivity() != null);
        assertEquals(10112L, shadowOf(app()).getNextStartedActivity().getLongExtra("issue_id_tag", 0));

        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline for the searches below.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Toolbar toolbar = issues.findViewById(R.id.toolbar);
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView();
        // Each query is submitted: the first matches an issue number and the second matches
        // nothing.
        search.setQuery("11/2025", true);
        search.setQuery("zzyzx", true);
        shadowOf(Looper.getMainLooper()).idle();
        // Null after idling means neither offline search started another screen, and the details
        // screen was not opened a second time.
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    /**
     * Returns the main screen that login leads to for these credentials.
     */
    private static TitleActivity logIn(String user, String password) {
        launch();
        return enterCredentials(next(LoginActivity.class), user, password, TitleActivity.class);
    }

    /**
     * The target class is a parameter, so the logged-out push test can land on the catalogue
     * instead of TitleActivity.
     */
    private static <T extends Activity> T enterCredentials(LoginActivity login, String user, String password,
                                                          Class<T> then) {
        ((EditText) login.findViewById(R.id.userEditText)).setText(user);
        ((EditText) login.findViewById(R.id.passwordEditText)).setText(password);
        login.findViewById(R.id.loginButton).performClick();
        return next(then);
    }

    /** Delivers a data message to the service and returns the notification it posted. */
    private static Notification push(String key, String value) {
        // A new service instance is built for each push, so nothing carries over between
        // deliveries except the posted notifications.
        NotificationService service = Robolectric.buildService(NotificationService.class).create().get();
        NotificationManager manager = app().getSystemService(NotificationManager.class);
        // The snapshot of notifications already posted is what lets the difference after delivery
        // isolate the new one.
        List<Notification> posted = new ArrayList<>(shadowOf(manager).getAllNotifications());
        service.onMessageReceived(new RemoteMessage.Builder("1234567890@fcm.googleapis.com")
                .addData(key, value).build());
        List<Notification> now = new ArrayList<>(shadowOf(manager).getAllNotifications());
        now.removeAll(posted);
        // Exactly one new notification is required, so posting none or several fails here instead
        // of returning the wrong one.
        assertEquals(1, now.size());
        return now.get(0);
    }

    /** Taps the notification and starts the screen it opens. */
    private static <T extends Activity> T tap(Notification notification, Class<T> screen) throws Exception {
        // Sending the PendingIntent can throw CanceledException, hence the throws clause on tap.
        notification.contentIntent.send();
        return next(screen);
    }
}
