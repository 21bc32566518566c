/*
 * Starts the app from its launcher, waits for the login screen, prints every visible text on it
 * and renders its whole window into app-screen.png. The window is drawn in Robolectric's native
 * graphics mode, so the bitmap holds real pixels. printTexts walks the view tree depth first, so
 * the texts come out in layout order.
 */
package pl.raldefen.reader;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;

import pl.raldefen.reader.activity.login.login.LoginActivity;

/**
 * The README's start command (not part of the test run): starts the stand-in server and the app
 * from its launcher, prints the texts of the screen it lands on and writes it to app-screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends ReaderTestCase {

    @Test
    public void start() throws IOException {
        System.out.println("Stand-in server: " + server.url());
        launch();
        Activity screen = next(LoginActivity.class);
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        // The decor view is the root of the whole window, so the text dump and the picture cover
        // everything on screen, not just the content layout.
        View root = screen.getWindow().getDecorView();
        printTexts(root);
        // The bitmap takes the root's laid-out size; if the window had not been measured, the
        // width or height would be 0 and createBitmap would throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // try-with-resources closes the file even if compress fails. The quality of 100 is ignored
        // for PNG, which is lossless.
        try (FileOutputStream out = new FileOutputStream("app-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: app-screen.png");
    }

    private static void printTexts(View view) {
        // A view that is not visible is skipped together with its whole subtree, so its children
        // are never printed even when they are marked visible themselves.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty field prints its hint instead, so an untouched login form still shows what
            // each field is for. A view with neither text nor hint prints nothing.
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) {
                System.out.println("  " + shown);
            }
        }
        // Children are visited in index order, which gives the depth-first layout order of the
        // output.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
