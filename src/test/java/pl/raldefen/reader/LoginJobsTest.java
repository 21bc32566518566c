package pl.raldefen.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.renrator.android.pdfviewer.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;

import pl.raldefen.reader.activity.TitleActivity;
import pl.raldefen.reader.activity.WebViewActivity;
import pl.raldefen.reader.activity.login.login.LoginActivity;
import pl.raldefen.reader.activity.login.passwordreminder.PasswordReminderActivity;
import pl.raldefen.reader.activity.login.register.RegistrationActivity;
import pl.raldefen.reader.fragment.CatalogueContentFragment;
import pl.raldefen.reader.fragment.HistoryFragment;
import pl.raldefen.reader.utils.ApplicationUtils;
import pl.raldefen.reader.utils.CoverCache;
import pl.raldefen.reader.utils.LoginTools;

/** Start and account jobs, from the launcher against the stand-in server. */
public class LoginJobsTest extends ReaderTestCase {

    private static LoginActivity loginScreen() {
        launch();
        LoginActivity login = next(LoginActivity.class);
        assertEquals(View.GONE, login.findViewById(R.id.loginLoaderFrameLayout).getVisibility());
        return login;
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static void logIn(LoginActivity login, String user, String password) {
        type(login, R.id.userEditText, user);
        type(login, R.id.passwordEditText, password);
        login.findViewById(R.id.loginButton).performClick();
    }

    /** Waits for the next activity the app starts and checks its class, without starting it. */
    private static Intent started(Class<? extends Activity> expected) {
        waitUntil(expected.getSimpleName(), () -> shadowOf(app()).peekNextStartedActivity() != null);
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static String dialogText(Dialog since) {
        waitUntil("a dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog() != since
                && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static String text(int id) {
        return app().getString(id);
    }

    // A remembered login goes from the splash straight to the main screen
    @Test
    public void rememberedLoginOpensMainScreenFromSplash() {
        logIn(loginScreen(), "jan@example.com", "tajne123");
        started(TitleActivity.class);
        CoverCache.countOfBoughtTitles = null;
        launch();
        started(TitleActivity.class);
        assertEquals(Integer.valueOf(10), CoverCache.countOfBoughtTitles);
    }

    // Two users log in; the library count decides the first screen
    @Test
    public void twoUsersLogInAndStartOnLibraryOrRecommended() {
        logIn(loginScreen(), "jan@example.com", "tajne123");
        TitleActivity titles = next(TitleActivity.class);
        assertEquals(Integer.valueOf(10), CoverCache.countOfBoughtTitles);
        assertTrue(content(titles) instanceof HistoryFragment);
        titles.finish();

        // a new login screen, as logout opens it; it offers the last login
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("jan@example.com", ((EditText) login.findViewById(R.id.userEditText)).getText().toString());
        logIn(login, "ewa@example.com", "ewa789");
        titles = next(TitleActivity.class);
        assertEquals(Integer.valueOf(0), CoverCache.countOfBoughtTitles);
        assertTrue(content(titles) instanceof CatalogueContentFragment);
        assertTrue(ApplicationUtils.isLogged(app()));
        assertFalse(LoginTools.loggedAsAGuest(app()));

        // the count is asked for in the background: the main thread goes on before the next screen starts
        Robolectric.buildActivity(LoginActivity.class).setup().get().successLogin();
        assertNull(shadowOf(app()).peekNextStartedActivity());
        started(TitleActivity.class);
    }

    private static Fragment content(TitleActivity titles) {
        waitUntil("content", () -> titles.getSupportFragmentManager().findFragmentById(R.id.title_content_fragment) != null);
        return titles.getSupportFragmentManager().findFragmentById(R.id.title_content_fragment);
    }

    // A wrong password and an empty field show the server's error text; the screen stays usable
    @Test
    public void wrongPasswordAndEmptyFieldShowServerError() {
        LoginActivity login = loginScreen();
        logIn(login, "jan@example.com", "zle-haslo");
        assertEquals("Nieprawidłowy login lub hasło.", dialogText(null));
        Dialog first = ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, login.findViewById(R.id.loginLoaderFrameLayout).getVisibility());
        assertTrue(login.findViewById(R.id.loginButton).isEnabled());

        logIn(login, "anna@example.com", "");
        assertEquals("Podaj login i hasło.", dialogText(first));
        assertNull(shadowOf(app()).peekNextStartedActivity());
        assertFalse(ApplicationUtils.isLogged(app()));
    }

    // Without a network the remembered login is checked against the account stored locally
    @Test
    public void loginWithoutNetworkFallsBackToLocalDatabase() {
        logIn(loginScreen(), "anna@example.com", "haslo456");
        started(TitleActivity.class);
        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        CoverCache.countOfBoughtTitles = null;

        launch();
        started(TitleActivity.class);
        // offline, the library count is not asked for
        assertEquals(Integer.valueOf(1), CoverCache.countOfBoughtTitles);
        assertNull(ShadowToast.getLatestToast());
        assertEquals("OK", LoginTools.loginFromDatabase(app(), "anna@example.com", "haslo456").getStatus());
        assertNull(LoginTools.loginFromDatabase(app(), "anna@example.com", "inne"));
    }

    // Guest login reaches the main screen as the guest and is not remembered
    @Test
    public void guestLogin() {
        loginScreen().findViewById(R.id.workAsGuestTextView).performClick();
        started(TitleActivity.class);
        assertTrue(LoginTools.loggedAsAGuest(app()));
        assertTrue(ApplicationUtils.isLoggedAsGuest(app()));
        assertEquals(Integer.valueOf(0), CoverCache.countOfBoughtTitles);
        launch();
        started(LoginActivity.class);
    }

    private static PasswordReminderActivity reminder() {
        loginScreen().findViewById(R.id.passwordReminderTextView).performClick();
        return next(PasswordReminderActivity.class);
    }

    private static void remind(PasswordReminderActivity reminder, String email) {
        type(reminder, R.id.emailEditText, email);
        reminder.findViewById(R.id.remindMePassword).performClick();
    }

    // A known e-mail gets a new password: toast, screen closes
    @Test
    public void passwordReminderForKnownEmail() {
        PasswordReminderActivity reminder = reminder();
        remind(reminder, "anna@example.com");
        waitUntil("screen closed", reminder::isFinishing);
        assertEquals(text(R.string.new_password_send), ShadowToast.getTextOfLatestToast());
    }

    // An unknown e-mail shows the server's error, an invalid one is refused locally
    @Test
    public void passwordReminderErrors() throws IOException {
        PasswordReminderActivity reminder = reminder();
        remind(reminder, "nikt@example.com");
        assertEquals("Podany adres e-mail nie istnieje w bazie Klientów", dialogText(null));
        Dialog first = ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, reminder.findViewById(R.id.loaderFrameLayout).getVisibility());

        remind(reminder, "nie-adres");
        assertEquals(text(R.string.wrong_email), dialogText(first));
        assertFalse(reminder.isFinishing());

        // without the server the request fails: the connection problem dialog, and the form is usable again
        Dialog second = ShadowDialog.getLatestDialog();
        server.stop();
        try {
            remind(reminder, "anna@example.com");
            assertEquals(text(R.string.connection_problem), dialogText(second));
            assertEquals(View.GONE, reminder.findViewById(R.id.loaderFrameLayout).getVisibility());
        } finally {
            restartServer();
        }
    }

    private static RegistrationActivity registration() {
        loginScreen().findViewById(R.id.newAccountTextView).performClick();
        return next(RegistrationActivity.class);
    }

    private static void register(RegistrationActivity registration, String email, String password, boolean rules) {
        type(registration, R.id.email, email);
        type(registration, R.id.passwordEditText, password);
        View acceptRules = registration.findViewById(R.id.acceptRules);
        if (rules != ((CheckBox) acceptRules).isChecked()) {
            tap(acceptRules);
        }
        assertEquals(rules, ((CheckBox) acceptRules).isChecked());
        registration.findViewById(R.id.register).performClick();
    }

    /** A finger tap: a view focusable in touch mode takes the focus first (and its focus listener acts). */
    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(now, now, action, 1, 1, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    // A new account is registered and then logged in
    @Test
    public void registrationOfNewUserLogsIn() {
        register(registration(), "nowy@example.com", "nowehaslo1", true);
        started(TitleActivity.class);
        assertTrue(server.hasUser("nowy@example.com"));
        assertTrue(ApplicationUtils.isLogged(app()));
        assertEquals(Integer.valueOf(0), CoverCache.countOfBoughtTitles);
    }

    // The server's refusals and the local rules check show their messages
    @Test
    public void registrationErrors() {
        RegistrationActivity registration = registration();
        register(registration, "jan@example.com", "tajne123", true);
        assertEquals(text(R.string.login_exists), dialogText(null));
        Dialog last = ShadowDialog.getLatestDialog();

        register(registration, "kasia@example.com", "abc", true);
        assertEquals(text(R.string.password_to_short), dialogText(last));
        last = ShadowDialog.getLatestDialog();

        register(registration, "kasia", "kasia12345", true);
        assertEquals(text(R.string.bad_login), dialogText(last));
        last = ShadowDialog.getLatestDialog();

        register(registration, "kasia@example.com", "kasia12345", false);
        assertEquals(text(R.string.check_requied_field), dialogText(last));
        assertFalse(server.hasUser("kasia@example.com"));
        assertEquals(View.GONE, registration.findViewById(R.id.loader).getVisibility());
        assertNull(shadowOf(app()).peekNextStartedActivity());

        // a recreated screen (e.g. after rotation) does not show a handled reply again
        Dialog shown = ShadowDialog.getLatestDialog();
        registration.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(shown, ShadowDialog.getLatestDialog());
    }

    // The terms link of the registration opens the terms page
    @Test
    public void termsPageFromRegistration() {
        TextView agreement = registration().findViewById(R.id.acceptRules_text);
        Spanned spanned = (Spanned) agreement.getText();
        int at = spanned.toString().indexOf("Regulaminu");
        ClickableSpan[] spans = spanned.getSpans(at, at + 1, ClickableSpan.class);
        assertEquals(1, spans.length);
        spans[0].onClick(agreement);

        WebViewActivity page = next(WebViewActivity.class);
        assertEquals(WebViewActivity.REGULATION, page.getIntent().getStringExtra(WebViewActivity.CONTENT));
        WebView webView = page.findViewById(R.id.registration_web_view);
        assertNotNull(shadowOf(webView).getLastLoadedUrl());
        assertTrue(shadowOf(webView).getLastLoadedUrl().contains("page=regulamin"));
    }
}
