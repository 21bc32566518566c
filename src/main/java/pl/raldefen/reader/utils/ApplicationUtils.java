package pl.raldefen.reader.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.provider.Settings;
import android.util.TypedValue;

import java.io.File;

/**
 * Facts about the device, the logged user and the app's storage.
 */
public class ApplicationUtils {

    /**
     * The login (and password) LoginActivity sends for "work as guest". LoginTools stores it as the
     * user name of the guest.
     */
    private static final String GUEST_LOGIN = "11e7e2b5c2df55621e990a0fe167b7de";

    /**
     * Downloaded issues and covers live in this directory of the app's files.
     */
    private static final String NEWSPAPERS_DIRECTORY = "newspapers";

    /**
     * The device's ANDROID_ID. It is sent as devId with every login and also keys the encryption of
     * the stored pages, so it has to stay the same for the device.
     */
    public static String getDeviceId(ContentResolver contentResolver) {
        return Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID);
    }

    /**
     * A user is logged while a user id from the last successful login is stored. Logout resets it
     * to 0.
     */
    public static boolean isLogged(Context context) {
        return getLoggedUserId(context) != 0L;
    }

    /**
     * The server id of the logged user, or 0 when nobody is logged.
     */
    public static Long getLoggedUserId(Context context) {
        return PrefUtils.getFromPrefs(context, PrefUtils.PREFS_LOGIN_ID_KEY, 0L);
    }

    public static boolean isLoggedAsGuest(Context context) {
        return GUEST_LOGIN.equals(PrefUtils.getFromPrefs(context, PrefUtils.PREFS_LOGIN_USERNAME_KEY, ""));
    }

    public static boolean isPortraitOrientation(Resources resources) {
        return resources.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * Large and extra large screens count as tablets.
     */
    public static boolean isTabletDevice(Context context) {
        int screenSize = context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        return screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Rounded to the nearest pixel, e.g. 300 dp on a 2.0 density screen gives 600.
     */
    public static int convertDpToPx(Resources resources, int dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                resources.getDisplayMetrics()));
    }

    /**
     * The root of the downloaded titles, ending with a separator, so that a "titleId/issueId/"
     * directory path can be appended as it is.
     */
    public static String getNewspapersPath(Context context) {
        return context.getFilesDir().getAbsolutePath() + File.separator
                + NEWSPAPERS_DIRECTORY + File.separator;
    }

    /**
     * The id of the string resource with this name, or 0 when there is none.
     */
    public static int getStringIdentifierFromName(Context context, String name) {
        return context.getResources().getIdentifier(name, "string", context.getPackageName());
    }

    /**
     * The PayU SDK works on Android 4.4 (KitKat) or later; older devices are sent to the website to
     * buy.
     */
    public static boolean isPayuSdkSupport() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }
}
