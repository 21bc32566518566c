/*
 * Answers connectivity questions through the system ConnectivityManager and decides from two
 * stored preferences whether a background download may start. It also classifies server response
 * text by a marker pattern. canStartBackgroundDownload builds on isWiFiActive, and isToRelogin
 * builds on isResponseContentOk.
 */
package pl.raldefen.reader.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import timber.log.Timber;

public class NetworkUtil {

    public static boolean isNetworkActive(Context context) {
        // A null context reports no network instead of throwing.
        if (context == null) return false;

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // A null active network counts as inactive, as does one that exists but is not connected.
        boolean isNetworkActive = activeNetworkInfo != null && activeNetworkInfo.isConnected();
        Timber.i("isNetworkActive -- %s", isNetworkActive);
        return isNetworkActive;
    }

    public static boolean isWiFiActive(Context context) {
        if (context == null) return false;

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected() && activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean canStartBackgroundDownload(Context context) {
        // Both preferences default to true, so with nothing stored a download starts only on
        // Wi-Fi. With the Wi-Fi flag set to false, the method returns true without checking any
        // connection.
        boolean backgroundDownloadAllowed = PrefUtils.getFromPrefs(context, PrefUtils.PREFS_BACKGROUND_DOWNLOAD, true);
        if (backgroundDownloadAllowed) {
            boolean backgroundDownloadWifiOnly = PrefUtils.getFromPrefs(context, PrefUtils.PREFS_BACKGROUND_WIFI_DOWNLOAD, true);
            if (backgroundDownloadWifiOnly) {
                return isWiFiActive(context);
            } else {
                return true;
            }
        }

        return false;

    }

    /**
     * @param content response at first look might be ok but not in reality. Sign of that it is krymina_1
     * @return true if response content is ok
     */
    public static boolean isResponseContentOk(String content) {
        // content must not be null. The pattern needs "krymina", any one character, then a digit,
        // so "x krymina_1 y" is not ok, and the empty string is not ok either.
        return !content.equals("") && !content.matches("(.*)krymina.\\d(.*)");
    }

    public static boolean isToRelogin(String checkedContent) {
        // Examples: "krymina_1" gives true, "krymina_3" gives false, "" gives true, and ok content
        // always gives false.
        return !NetworkUtil.isResponseContentOk(checkedContent) && !checkedContent.endsWith("3");
    }
}
