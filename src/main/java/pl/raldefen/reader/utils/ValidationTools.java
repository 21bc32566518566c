package pl.raldefen.reader.utils;

import android.text.TextUtils;
import android.util.Patterns;

/**
 * Checks of what the user types before it is sent to the server.
 */
public class ValidationTools {

    /**
     * An empty or missing address is not valid.
     */
    public static boolean isValidEmail(String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
