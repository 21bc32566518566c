/*
 * Base for background tasks that request a server address over HTTP, turn the body into a typed
 * result and log in again when the server rejects the content. doInBackground calls getParsedXml
 * up to MAX_TRIES times until it gets a non-null result. Each try goes through executeConnection,
 * which sends a POST form when getParameters is non-empty and a GET otherwise, then through
 * isResponseContentOk and the subclass parseXml. The single urlConnection field is shared by every
 * request of the task, including the one made by reLogin. onPostExecute always hands control back
 * to DownloadManager so the next queued task can start.
 */
package pl.raldefen.reader.task;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import pl.raldefen.reader.DownloadManager;
import pl.raldefen.reader.ReaderApplication;
import pl.raldefen.reader.activity.PDFReaderActivity;
import pl.raldefen.reader.backgroundDownload.BackgroundDownloadService;
import pl.raldefen.reader.connection.HttpMethod;

import pl.raldefen.reader.utils.ApplicationUtils;
import pl.raldefen.reader.utils.ConnectionAddresses;
import pl.raldefen.reader.utils.MyJNCryptor;
import pl.raldefen.reader.utils.NetworkUtil;
import pl.raldefen.reader.utils.PrefUtils;

import timber.log.Timber;

/**
 * A null Result means failure in every path of this class: no connection, a status other than 200,
 * rejected content or a parse error.
 */
public abstract class GenericTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    public static final String RESPONSE_OK = "RESPONSE_OK";
    /**
     * A retry only happens while the previous try returned null, so at most this many requests are
     * made, not counting the login requests.
     */
    protected static final int MAX_TRIES = 3;
    private HttpURLConnection urlConnection;

    /**
     * The activity argument is not stored; each subclass keeps its own reference and returns it
     * from getActivity.
     */
    public GenericTask(Activity activity) { }

    @Override
    protected Result doInBackground(Params... params) {
        Result response = null;
        for(int i = 0; i < MAX_TRIES; i++) {
            if(response == null) {
                response = getParsedXml();
            } else {
                break;
            }
        }

        // For cloneable tasks a null after all tries cancels the task, so AsyncTask calls the
        // empty onCancelled instead of onPostExecute and the DownloadManager hand-off there does
        // not run.
        if (response == null && this instanceof CloneableTask) {
            cancel(true);
        }
        // Only the last connection opened is held here, including one opened by reLogin; each
        // earlier one is disconnected when the next opens. The last is disconnected after all tries.
        if(urlConnection != null) {
            urlConnection.disconnect();
        }
        return response;
    }

    protected abstract String getTag();

    /**
     * Stops background downloading, clears the DownloadManager queues and the cookies, then posts
     * the stored credentials with the old session and device id to the login address. On a 200
     * response it restarts background downloading. Its outcome is not returned: the next loop try
     * in doInBackground simply repeats the original request.
     */
    protected void reLogin() {
        Context context = getContext();
        // getContext also cancels the task here, so with no activity left no login request is
        // sent.
        if (context == null) {
            Timber.e("No application context");
            return;
        }
        if (NetworkUtil.canStartBackgroundDownload(context)) {
            Intent intent = new Intent();
            intent.setAction("BACKGROUND_ACTION");
            intent.putExtra("DOWNLOAD_RUNNING_ACTION", false);
            getActivity().sendBroadcast(intent);
        }
        DownloadManager.getInstance().clearQueues();

        ReaderApplication readerApplication = getReaderApplication();
        if (readerApplication != null) {
            readerApplication.clearCookies();
            Timber.d("cookies clear");
        }
        String socialMedia = PrefUtils.getFromPrefs(context, "PREFS_SOCIAL_MEDIA", "");
        String loginAddress = ConnectionAddresses.getLoginAddress(socialMedia);
        HashMap<String, String> params = new HashMap<>();
        params.put("old_session", PrefUtils.getLastSession(context));
        params.put("devId", ApplicationUtils.getDeviceId(context.getApplicationContext().getContentResolver()));
        // An empty or "Server" value means an account login with the stored username and decrypted
        // password. Any other value sends the stored social-media id, email and name, with the
        // email also used as login.
        if (socialMedia.isEmpty() || socialMedia.equals("Server")) {
            String login = PrefUtils.getFromPrefs(context, "PREFS_LOGIN_USERNAME_KEY", "");
            String pass = PrefUtils.getFromPrefs(context, "PREFS_LOGIN_PASSWORD_KEY", "");
            Timber.d("relogin %s", login);
            params.put("login", login);
            params.put("password", MyJNCryptor.decrypt(pass));
        } else {
            String id = PrefUtils.getFromPrefs(context, "PREFS_SOCIAL_MEDIA_ID", "");
            String email = PrefUtils.getFromPrefs(context, "PREFS_SOCIAL_MEDIA_EMAIL", "");
            String name = PrefUtils.getFromPrefs(context, "PREFS_SOCIAL_MEDIA_NAME", "");
            params.put("login", email);
            params.put("email", email);
            params.put("id", id);
            params.put("name", name);
        }
        // This replaces urlConnection like any other request, and a 200 answer also stores the
        // session id as the last session.
        InputStream response = executeConnection(loginAddress, HttpMethod.POST, params);
        if (response != null) {
            try {
                // The context captured above is still used for the broadcast when the activity has
                // gone since.
                if (getActivity() == null) {
                    Intent intent = new Intent();
                    intent.setAction("BACKGROUND_ACTION");
                    intent.putExtra("DOWNLOAD_RUNNING_ACTION", true);
                    context.sendBroadcast(intent);
                } else if (NetworkUtil.canStartBackgroundDownload(context)) {
                    ReaderApplication application = (ReaderApplication) getActivity().getApplication();
                    if (application.isNotificationServiceRunning()) {
                        Intent intent = new Intent();
                        intent.setAction("BACKGROUND_ACTION");
                        intent.putExtra("DOWNLOAD_RUNNING_ACTION", true);
                        getActivity().sendBroadcast(intent);
                    } else if (!(getActivity() instanceof PDFReaderActivity)) {
                        Intent intent = new Intent(getActivity().getApplicationContext(), BackgroundDownloadService.class);
                        getActivity().startService(intent);
                    }
                }
                // The body is read only to log it.
                String responseBody = IOUtils.toString(response);
                Timber.e("relogin ok: %s", responseBody);
            } catch (IOException e) {
                Timber.e(e, "relogin content error:");
            }
        } else {
            Timber.e("relogin failed");
        }
    }

    protected abstract String getAddress();

    private Result getParsedXml() {
        return getParsedXml(getAddress());
    }

    /**
     * Content that fails isResponseContentOk triggers reLogin, unless the body ends with "3" or
     * the path ends with "blank.thumb". In every failure case the method returns null, so
     * doInBackground will try again.
     */
    private Result getParsedXml(String path) {
        InputStream response;
        response = executeConnection(path);
        if (response != null) {
            try {
                String xmlContent = IOUtils.toString(response);
                printResponse(xmlContent);
                if (isResponseContentOk(xmlContent)) {
                    return parseXml(xmlContent);
                }
                if (!xmlContent.endsWith("3") && !path.endsWith("blank.thumb")) {
                    Timber.e("Response Content is not ok: %s", xmlContent);
                    reLogin();
                }
            } catch (Exception exc) {
                // Exceptions from reading the stream, from parseXml and from reLogin all end here
                // and give null.
                Timber.e(exc, "Problem with parsing response content");
            }
        } else {
            Timber.e("Response is null");
        }
        Timber.e("Response is not ok");
        return null;
    }

    @Override
    protected void onPostExecute(Result result) {
        super.onPostExecute(result);
        // The returned context is unused; the call only matters for its cancel when no activity is
        // available.
        getContext();
        // Subclasses that override onPostExecute must call super, or the next queued task is never
        // started.
        DownloadManager.getInstance().deletedCompletedAndStartNextPriorityAsyncTask();
    }

    /**
     * getParameters is called up to three times per try, so it should return the same map each
     * time. A null or empty map gives a GET.
     */
    protected InputStream executeConnection(String path) {
        if (getParameters() != null && getParameters().size() > 0) {
            return executeConnection(path, HttpMethod.POST, getParameters());
        } else {
            return executeConnection(path, HttpMethod.GET, getParameters());
        }
    }

    /**
     * Returns the stream only for status 200; any other status or any exception gives null. The
     * stream belongs to urlConnection, so it must be read fully before the next request
     * disconnects that connection.
     */
    protected InputStream executeConnection(String path, HttpMethod httpMethod, HashMap<String, String> params) {
        Timber.d("executeConnection");
        InputStream inputStream = null;
        getContext();
        Timber.d("readerApplication isn't null");
        try {
            // Only spaces are escaped; every other character of the path is used as given.
            URL url = new URL(path.replaceAll(" ", "%20"));
            Timber.d("make request to: %s", path.replaceAll(" ", "%20"));
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setReadTimeout(60000);
            urlConnection.setConnectTimeout(60000);
            urlConnection.setRequestMethod(httpMethod.getName());
            urlConnection.setDoInput(true);
            // The form body has to be written before getResponseCode, which sends the request and
            // waits for the answer.
            if (httpMethod.equals(HttpMethod.POST)) {
                urlConnection.setDoOutput(true);
                OutputStream os = urlConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(getPostDataString(params));
                writer.flush();
                writer.close();
                os.close();
            }
            int responseCode = urlConnection.getResponseCode();
            if (responseCode == HttpsURLConnection.HTTP_OK) {
                try {
                    // getSessionId throws NullPointerException when there is no activity; that
                    // case is ignored and the stream is still returned.
                    PrefUtils.setLastSession(getActivity(), getSessionId());
                } catch (NullPointerException ex) {

                }
                // Start streaming data
                inputStream = urlConnection.getInputStream();
            }
        } catch (Exception exception) {
            Timber.e(exception, "Problem with connection");
        }
        return inputStream;
    }

    /**
     * Content fails when it is empty or matches "krymina", any one character and a digit, for
     * example "xkrymina_5y". Because matches() covers the whole string and "." stops at line
     * breaks, only a body without line breaks can match the pattern.
     */
    protected boolean isResponseContentOk(String xmlContent) {
        return !xmlContent.equals("") && !xmlContent.matches("(.*)krymina.\\d(.*)");
    }

    protected boolean isOnline() {
        Activity activity = getActivity();
        // With no activity the task counts as offline.
        return activity != null && NetworkUtil.isNetworkActive(activity);
    }

    private ReaderApplication getReaderApplication() {
        Activity activity = getActivity();
        if (activity != null) {
            return (ReaderApplication) activity.getApplication();
        }
        return null;
    }

    protected String getSessionId() {
        return ((ReaderApplication) getActivity().getApplication()).getSessionId();
    }

    protected abstract Result parseXml(String xmlContent);

    protected abstract HashMap<String, String> getParameters();

    protected abstract Activity getActivity();

    /**
     * Builds an application/x-www-form-urlencoded body in UTF-8, pairs joined by "&", with a null
     * value sent as empty. For example {"login": "a b"} gives "login=a+b". The pair order follows
     * HashMap iteration.
     */
    private String getPostDataString(HashMap<String, String> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(entry.getValue() != null ? entry.getValue() : "", "UTF-8"));
        }

        return result.toString();
    }

    /**
     * The lock is this task instance, so it only serialises calls made on the same task.
     */
    protected synchronized boolean savePageFileOnDisc(File file, InputStream inputStream) {
        if (saveFileOnDisc(file, inputStream) && file.exists()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Keeps only files larger than 2048 bytes, or names ending with "blank.thumb". A 1500-byte
     * page is deleted and gives false. A file partly written when an exception occurs is removed
     * too.
     */
    protected boolean saveFileOnDisc(File file, InputStream inputStream) {
        try {
            FileUtils.copyInputStreamToFile(inputStream, file);
            if ((file.length() > 2048) || file.getName().endsWith("blank.thumb")) {
            } else {
                file.delete();
                return false;
            }
        } catch (IOException ioExc) {
            Timber.e(ioExc, "Problem with saving file on disc");
            if (file.exists()) {
                file.delete();
            }
            return false;
        } catch (Exception exc) {
            Timber.e(exc, "Problem with saving file on disc");
            if (file.exists()) {
                file.delete();
            }
            return false;
        }
        return true;
    }

    /**
     * Kept empty, so a cancelled task does no UI work and makes no DownloadManager call.
     */
    @Override
    protected void onCancelled(Result result) {
    }

    /**
     * Returns the activity, or null after cancelling the task; reLogin and executeConnection rely
     * on this side effect.
     */
    Context getContext() {
        if (getActivity() == null) {
            cancel(true);
            return null;
        }
        return getActivity();
    }

    protected void printResponse(String response) {
        Timber.d("request content %s", response);
    }
}
