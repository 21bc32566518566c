/*
 * Adds session recovery to an OkHttp chain. Each request goes through once; if the reply looks
 * like a lost session, the interceptor logs in again over a separate HttpURLConnection built by
 * ConnectionTool and then repeats the request. The session id read before the first attempt is
 * passed to refreshToken. refreshToken is synchronized, so parallel requests through one
 * interceptor log in once: later callers see a changed id and skip the login. Whichever response
 * is finally returned, its PHPSESSID header is saved as the last session.
 */
package pl.raldefen.reader.retrofit;

import android.content.Context;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Map;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.apache.commons.io.IOUtils;

import pl.raldefen.reader.ReaderApplication;
import pl.raldefen.reader.connection.HttpMethod;
import pl.raldefen.reader.utils.ConnectionAddresses;
import pl.raldefen.reader.utils.PrefUtils;

import timber.log.Timber;

public class AuthenticationInterceptor implements Interceptor {

    private Context mContext;

    public AuthenticationInterceptor(Context context) {
        mContext = context;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {

        // Read before the request so that refreshToken can tell whether another thread replaced
        // the session in the meantime.
        String authToken     = getAuthenticationHeaderFromCookies();
        Request.Builder original    = chain.request().newBuilder();

        Response response = executeRequest(chain, original);

        if (isUnauthorized(response)) {
            Timber.d("isUnauthorized");
            int httpStatus = HttpURLConnection.HTTP_UNAUTHORIZED;
            int errorCount = 0;

            // Try to log in again up to three times before repeating the request
            while (httpStatus >= 400 && errorCount < 3) {
                // A status below 400 ends the loop; e.g. 500 then 200 costs two logins and a
                // repeat, while three failures leave errorCount at 3 and the first response is
                // returned as it is.
                httpStatus = refreshToken(authToken);
                errorCount++;
            }

            if(httpStatus < 400) {
                // The first response is closed before the chain proceeds again, so its connection
                // is released.
                response.close();
                response = executeRequest(chain, original);
            }

        }

        // header returns null when the reply has no PHPSESSID header, and that null is what gets
        // stored.
        String sessionId = response.header("PHPSESSID");
        PrefUtils.setLastSession(mContext, sessionId);

        return response;
    }

    private Response executeRequest(Chain chain, Request.Builder original) throws IOException {
        return chain.proceed(original.build());
    }

    private static String getBodyStringFromResponse(Response response) {
        String responseBody = "";

        try {
            ResponseBody body = response.body();

            if (body != null) {
                // Reads a clone of the bytes the body's source has already buffered, so the caller
                // can still read the body; when nothing is buffered the result is an empty string.
                responseBody = IOUtils.toString(body.source().buffer().clone().inputStream());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return responseBody;
    }

    private boolean isUnauthorized(Response response) {
        String body = getBodyStringFromResponse(response);

        if (body.equals("") && response.body() != null && response.body().contentLength() > 100
                && response.body().contentLength() != -1) {
            Timber.d("isUnauthorized 1");
        }

        if (body.matches("(.*)krymina.\\d(.*)")) {
            Timber.d("isUnauthorized 2");
        }

        if (body.endsWith("3")) {
            Timber.d("isUnauthorized 3");
        }

        // Only this result matters; the three checks above just log. A lost session is assumed
        // when no text is buffered yet the body declares more than 100 bytes.
        return body.equals("") && response.body() != null && response.body().contentLength() > 100
                && response.body().contentLength() != -1;
    }


    private String getAuthenticationHeaderFromCookies() {
        return ConnectionTool.getSessionId(mContext);
    }

    private synchronized int refreshToken(String authToken) {
        Timber.d("reLogin start");
        // Stays 500 when no connection could be made or reading the status fails, which keeps the
        // retry loop in intercept going.
        int responseCode = HttpURLConnection.HTTP_INTERNAL_ERROR;
        String oldSession = getAuthenticationHeaderFromCookies();

        // Another thread has already refreshed the session
        if(!oldSession.equals(authToken)) {
            return HttpURLConnection.HTTP_OK;
        }

        ((ReaderApplication) mContext.getApplicationContext()).clearCookies();

        // An empty or "Server" value selects the login and password; any other value selects the
        // stored social-media fields.
        String socialMedia = PrefUtils.getFromPrefs(mContext, "PREFS_SOCIAL_MEDIA", "");
        String url = ConnectionAddresses.getLoginAddress(socialMedia);
        Map<String, String> params = ConnectionTool.getLoginParamsFromPrefs(mContext, socialMedia);
        params.put("old_session", PrefUtils.getLastSession(mContext));
        Timber.d("reLogin url: " + url);
        for (String key : params.keySet()) {
            Timber.d("reLogin param: " + key);
        }

        HttpURLConnection connection = ConnectionTool.executeConnection(url, HttpMethod.POST, params);


        try {
            if (connection != null) {
                responseCode = connection.getResponseCode();
            }
            Timber.d("reLogin response code: " + responseCode);
            if (responseCode == HttpURLConnection.HTTP_OK) {
                // Only a 200 stores the current session id as the last session.
                PrefUtils.setLastSession(mContext, getAuthenticationHeaderFromCookies());
            }
        } catch (IOException e) {
        }
        if (connection != null) {
            connection.disconnect();
        }
        return responseCode;
    }
}
