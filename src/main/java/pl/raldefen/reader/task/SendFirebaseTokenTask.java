package pl.raldefen.reader.task;

import android.app.Activity;

import java.util.HashMap;

import okhttp3.ResponseBody;

import pl.raldefen.reader.ReaderApplication;

import retrofit2.Response;

import timber.log.Timber;

/**
 * Sends the Firebase messaging token to the server (POST /api/firebase.php, form field "token"),
 * so pushes can reach this device. Queued on the priority queue; the base class frees the queue
 * when it ends.
 */
public class SendFirebaseTokenTask extends GenericTask<Void, Void, String> {

    private static final String TAG = "SendFirebaseTokenTask";
    private Activity activity;
    private String token;

    public SendFirebaseTokenTask(Activity activity, String token) {
        super(activity);
        this.activity = activity;
        this.token = token;
    }

    /**
     * Goes through WebService.firebase instead of the inherited connection. A failed request
     * gives null and is only logged; nothing waits for the token.
     */
    @Override
    protected String doInBackground(Void... params) {
        try {
            Response<ResponseBody> response = ReaderApplication.webService.firebase(token).blockingGet();
            if (response.isSuccessful()) {
                return parseXml(response.body() != null ? response.body().string() : "");
            }
            Timber.e("Firebase token not accepted, HTTP %s", response.code());
        } catch (Exception e) {
            Timber.e(e, "Problem with sending firebase token");
        }
        return null;
    }

    /**
     * The server's reply carries nothing the app uses.
     */
    @Override
    protected String parseXml(String output) {
        return RESPONSE_OK;
    }

    @Override
    protected void onPostExecute(String result) {
        Timber.d("Firebase token sent: %s", RESPONSE_OK.equals(result));
        super.onPostExecute(result);
    }

    @Override
    protected HashMap<String, String> getParameters() {
        // Same field as WebService.firebase sends.
        HashMap<String, String> params = new HashMap<>();
        params.put("token", token);
        return params;
    }

    /**
     * Not used: the request goes through WebService.firebase.
     */
    @Override
    protected String getAddress() {
        return null;
    }

    @Override
    protected Activity getActivity() {
        return activity;
    }

    @Override
    protected String getTag() {
        return TAG;
    }
}
