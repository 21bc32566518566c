/*
 * Checks a first start with no stored login: the application object is the app's own subclass, the
 * splash screen hands over to the login screen and finishes itself, and the login button is shown.
 */
package pl.raldefen.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.renrator.android.pdfviewer.R;

import org.junit.Test;

import pl.raldefen.reader.activity.login.SplashScreenActivity;
import pl.raldefen.reader.activity.login.login.LoginActivity;

public class AppStartTest extends ReaderTestCase {

    @Test
    public void launcherOpensLoginScreenWhenNothingIsRemembered() {
        assertTrue(app() instanceof ReaderApplication);
        SplashScreenActivity splash = (SplashScreenActivity) launch();
        LoginActivity login = next(LoginActivity.class);
        // Because the splash has finished, back from the login screen cannot return to it.
        assertTrue(splash.isFinishing());
        assertEquals(View.VISIBLE, login.findViewById(R.id.loginButton).getVisibility());
    }
}
