/*
 * Thin wrapper over the default SharedPreferences. Each typed save helper writes one key with
 * apply. The overloaded getFromPrefs readers are picked by the static type of the default
 * argument. The constants are the keys the rest of the app shares, and the last-session pair wraps
 * the string helpers for one key.
 */
package pl.raldefen.reader.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import timber.log.Timber;

public class PrefUtils {
    public static final String PREFS_LOGIN_USERNAME_KEY = "PREFS_LOGIN_USERNAME_KEY";
    public static final String PREFS_LOGIN_PASSWORD_KEY = "PREFS_LOGIN_PASSWORD_KEY";
    public static final String PREFS_LOGIN_ID_KEY = "PREFS_LOGIN_ID_KEY";
    public static final String PREFS_LOGIN_REMEMBERME_KEY = "PREFS_LOGIN_REMEMBERME_KEY";
    public static final String PREFS_LAST_LOGIN_USERNAME_KEY = "PREFS_LAST_LOGIN_USERNAME_KEY";
    public static final String PREFS_SOCIAL_MEDIA_ID = "PREFS_SOCIAL_MEDIA_ID";
    public static final String PREFS_SORTING = "PREFS_SORTING";
    public static final String PREFS_SOCIAL_MEDIA_EMAIL = "PREFS_SOCIAL_MEDIA_EMAIL";
    public static final String PREFS_SOCIAL_MEDIA_NAME = "PREFS_SOCIAL_MEDIA_NAME";
    /**
     * The stored key is "PREFS_SOCIAL_MEDIA", not the constant's own name, so values must always
     * be read and written through this constant.
     */
    public static final String PREFS_LOGIN_TYPE = "PREFS_SOCIAL_MEDIA";
    public static final String PREFS_HIGHLIGHT_LINK = "PREFS_HIGHLIGHT_LINK";
    public static final String PREFS_LOCK_SCREEN = "PREFS_LOCK_SCREEN";
    public static final String PREFS_SHOW_HIDDEN = "PREFS_SHOW_HIDDEN";
    public static final String PREFS_BACKGROUND_DOWNLOAD = "PREFS_BACKGROUND_DOWNLOAD";
    public static final String PREFS_BACKGROUND_WIFI_DOWNLOAD = "PREFS_BACKGROUND_WIFI_DOWNLOAD";
    public static final String PREFS_REMOVE_FILES = "PREFS_REMOVE_FILES";
    public static final String LAST_SESSION = "LAST_SESSION";


    public static void saveStringToPrefs(Context ctx, String key, String val) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, val);
        // apply updates the in-memory preferences at once, so later reads see the value, but it
        // writes to disk in the background and reports no error.
        editor.apply();
    }

    public static void saveBooleanToPrefs(Context ctx, String key, boolean val) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, val);
        editor.apply();
    }

    /**
     * val is a boxed Long, so passing null throws NullPointerException on unboxing. The Integer
     * saver below behaves the same way.
     */
    public static void saveLongToPrefs(Context ctx, String key, Long val) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(key, val);
        editor.apply();
    }

    public static void saveIntegerToPrefs(Context ctx, String key, Integer val) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(key, val);
        editor.apply();
    }


    /**
     * A bare null default does not compile, because the String, Long and Integer overloads all
     * accept it. Cast the null to pick one.
     */
    public static String getFromPrefs(Context ctx, String key, String def) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        try {
            return prefs.getString(key, def);
        } catch (Exception e) {
            Timber.e(e, "Problem with getting prefs");
            return def;
        }
    }

    public static boolean getFromPrefs(Context ctx, String key, boolean def) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        try {
            return prefs.getBoolean(key, def);
        } catch (NullPointerException ex) {
            return def;
        }
    }

    public static Long getFromPrefs(Context ctx, String key, Long def) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        try {
            // def is unboxed for getLong. A null def throws NullPointerException inside the try,
            // so the catch returns that same null.
            return prefs.getLong(key, def);
        } catch (NullPointerException ex) {
            return def;
        }
    }

    public static Integer getFromPrefs(Context ctx, String key, Integer def) {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
            // Same unboxing rule as the Long reader: a null def comes back as null.
            return prefs.getInt(key, def);
        } catch (NullPointerException ex) {
            return def;
        }
    }

    public static void setLastSession(Context context, String session) {
        PrefUtils.saveStringToPrefs(context, PrefUtils.LAST_SESSION, session);
    }

    public static String getLastSession(Context context) {
        // Returns an empty string when no session has been stored.
        return PrefUtils.getFromPrefs(context, PrefUtils.LAST_SESSION, "");
    }
}
