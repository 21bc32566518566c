/*
 * Static helpers for the background login and for reading Retrofit replies.
 * getLoginParamsFromPrefs builds the login form from stored preferences. executeConnection opens
 * an HttpURLConnection and, for POST, writes that form through getPostDataString; the caller then
 * reads the status and must disconnect. getSessionId reads the current session from the
 * application object, and the last two methods hand a Retrofit body over as a string or a stream.
 */
package pl.raldefen.reader.retrofit;

import android.content.Context;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.ResponseBody;

import org.apache.commons.lang3.StringUtils;

import pl.raldefen.reader.ReaderApplication;
import pl.raldefen.reader.connection.HttpMethod;
import pl.raldefen.reader.connection.MySSLSocketFactory;
import pl.raldefen.reader.utils.ApplicationUtils;
import pl.raldefen.reader.utils.MyJNCryptor;
import pl.raldefen.reader.utils.PrefUtils;

import retrofit2.Response;

import timber.log.Timber;

public class ConnectionTool {

    private static Map<String, String> getServerLoginPrefsParams(Context context) {
        Map<String, String> params = new HashMap<>();
        String login = PrefUtils.getFromPrefs(context, "PREFS_LOGIN_USERNAME_KEY", "");
        String password = PrefUtils.getFromPrefs(context, "PREFS_LOGIN_PASSWORD_KEY", "");
        params.put("login", login);
        // The stored password value is passed through MyJNCryptor.decrypt before it goes into the
        // form.
        params.put("password", MyJNCryptor.decrypt(password));
        return params;
    }

    private static Map<String, String> getSocialMediaLoginPrefsParams(Context context) {
        Map<String, String> params = new HashMap<>();
        String smId = PrefUtils.getFromPrefs(context, "PREFS_SOCIAL_MEDIA_ID", "");
        String smEmail = PrefUtils.getFromPrefs(context, "PREFS_SOCIAL_MEDIA_EMAIL", "");
        String smName = PrefUtils.getFromPrefs(context, "PREFS_SOCIAL_MEDIA_NAME", "");
        // The e-mail fills both login and email, the same pair WebService.socialMediaLogin sends.
        params.put("login", smEmail);
        params.put("email", smEmail);
        params.put("id", smId);
        params.put("name", smName);
        return params;
    }

    public static Map<String, String> getLoginParamsFromPrefs(Context context, String socialMedia) {
        Map<String, String> params;
        // An empty or "Server" choice means a login and password account; anything else reads the
        // social-media fields. Both maps then get old_session and devId.
        if (socialMedia.isEmpty() || socialMedia.equals("Server")) {
            params = getServerLoginPrefsParams(context);
        } else {
            params = getSocialMediaLoginPrefsParams(context);
        }
        params.put("old_session", PrefUtils.getLastSession(context));
        params.put("devId", ApplicationUtils.getDeviceId(context.getContentResolver()));
        return params;
    }

    public static HttpURLConnection executeConnection(String address, HttpMethod method, Map<String,
            String> params) {
        URL url;
        HttpURLConnection conn = null;
        try {
            // Spaces become %20 before the URL is parsed, and other characters are left as they
            // are; e.g. "a b.php" opens "a%20b.php".
            url = new URL(address.replaceAll(" ", "%20"));
            Timber.d("make request to: %s", address.replaceAll(" ", "%20"));

            MySSLSocketFactory sslSocketFactory = new MySSLSocketFactory();

            conn = (HttpURLConnection) url.openConnection();

            // Both timeouts are 60000 ms, so a stalled connect or read fails after one minute.
            conn.setReadTimeout(60000);
            conn.setConnectTimeout(60000);
            conn.setRequestMethod(method.getName());
            conn.setDoInput(true);

            // Only addresses starting with https get the custom socket factory; the cast holds
            // because such URLs open an HttpsURLConnection.
            if (address.startsWith("https")) {
                ((HttpsURLConnection) conn).setSSLSocketFactory(sslSocketFactory);
            }

            if (method.equals(HttpMethod.POST)) {
                conn.setDoOutput(true);



                // Writing the body sends the request. For GET nothing is written here, and the
                // request goes out when the caller first reads from the connection.
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = null;
                writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(getPostDataString(params));

                writer.flush();
                writer.close();
                os.close();
            }
            return conn;
        } catch (Exception e) {
            Timber.e(e, "Problem with connection");
            if (conn != null) {
                conn.disconnect();
            }
        }

        return null;
    }

    public static String getPostDataString(Map<String, String> params) throws UnsupportedEncodingException {
        List<String> result = new ArrayList<>();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            // Keys and values are form-encoded in UTF-8, and null values become empty; e.g.
            // {login=a b, password=x&y} gives "login=a+b&password=x%26y". Pair order follows the
            // map's iteration.
            result.add(urlEncode(entry.getKey()) + "=" +
                    urlEncode(entry.getValue() != null ? entry.getValue() : ""));
        }
        return StringUtils.join(result.toArray(),'&');
    }

    public static String getSessionId(Context context) {
        return ((ReaderApplication)context.getApplicationContext()).getSessionId();
    }

    private static String urlEncode(String parameter) throws UnsupportedEncodingException {
        return URLEncoder.encode(parameter, "UTF-8");
    }


    public static String getResponseBodyContent(Response<ResponseBody> response) {
        String body = null;
        try {
            ResponseBody responseBody = response.body();
            if (responseBody != null) {
                // string() reads and closes the whole body, so it can be read only once; an
                // IOException or a missing body gives null.
                body = responseBody.string();
            }
        } catch (IOException e) {
        }
        return body;
    }

    public static InputStream getResponseBodyInputStream(Response<ResponseBody> response) {
        ResponseBody responseBody = response.body();
        // The stream stays open; whoever reads it must close it.
        return responseBody == null ? null : responseBody.byteStream();
    }
}
