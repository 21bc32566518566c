/*
 * View helpers for an activity. setupHidingKeyboard walks a view tree so that clicks on, or focus
 * moving to, any non-EditText view dismiss the soft keyboard through hideSoftKeyboard.
 * supportSetActivityOrientation pins the activity to its current orientation when the lock-screen
 * preference is on.
 */
package pl.raldefen.reader.utils;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import timber.log.Timber;

public class ViewUtils {


    /**
     * Set up touch listener for non-text box views to hide keyboard.
     *
     * @param view view can be real view or ViewGroup.
     */
    public static void setupHidingKeyboard(final View view, final Activity activity, final boolean requestFocus) {
        // Set up touch listener for non-text box views to hide keyboard.
        if (!(view instanceof EditText)) {

            if (requestFocus) {
                // Making the view focusable in touch mode lets the listeners' v.requestFocus pull
                // focus away from an EditText. Without it, that request has no effect on views
                // that cannot take focus.
                view.setFocusableInTouchMode(true);
            }


            // Replaces any click listener already on the view and makes the view clickable, so
            // these views now consume clicks.
            view.setOnClickListener(v -> {

                hideSoftKeyboard(activity);
                v.requestFocus();
            });


            // Replaces any existing focus listener. Focus arriving here, for example from the
            // click above, hides the keyboard again.
            view.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus) {
                    hideSoftKeyboard(activity);
                    v.requestFocus();
                }
            });
        }

        // If a layout container, iterate over children and seed recursion.
        if (view instanceof ViewGroup) {

            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {

                View innerView = ((ViewGroup) view).getChildAt(i);

                setupHidingKeyboard(innerView, activity, requestFocus);
            }
        }
    }

    public static void hideSoftKeyboard(Activity activity) {
        Timber.d("hideSoftKeyboard");
        InputMethodManager inputMethodManager =
                (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        // The window token comes from the focused view, so nothing is hidden when no view has
        // focus.
        if (activity.getCurrentFocus() == null || inputMethodManager == null) return;
        inputMethodManager.hideSoftInputFromWindow(
                activity.getCurrentFocus().getWindowToken(), 0);
    }

    public static void supportSetActivityOrientation(AppCompatActivity context) {
        boolean lockOrientation = PrefUtils.getFromPrefs(context, PrefUtils.PREFS_LOCK_SCREEN, false);
        if (lockOrientation) {
            // Anything other than portrait locks to landscape. When the preference is off, no
            // previously locked orientation is released.
            if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            else
                context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }
}
