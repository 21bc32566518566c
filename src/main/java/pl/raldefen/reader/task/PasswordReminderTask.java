/*
 * Sends a password-reminder request for an email address and reports the outcome to
 * PasswordReminderActivity. doInBackground returns either the raw reply or a localized error
 * string. onPostExecute strips simple XML tags from that text, treats "ok" as success and shows
 * anything else as the error.
 */
package pl.raldefen.reader.task;

import android.app.Activity;
import android.os.AsyncTask;

import com.renrator.android.pdfviewer.R;

import java.util.HashMap;

import okhttp3.ResponseBody;

import pl.raldefen.reader.ReaderApplication;
import pl.raldefen.reader.activity.login.passwordreminder.PasswordReminderActivity;
import pl.raldefen.reader.retrofit.ConnectionTool;
import pl.raldefen.reader.utils.ApplicationUtils;
import pl.raldefen.reader.utils.ConnectionAddresses;
import pl.raldefen.reader.utils.ValidationTools;

import retrofit2.Response;

import timber.log.Timber;

public class PasswordReminderTask extends GenericTask<Void, Void, String> implements CloneableTask {

    private static final String TAG = "PasswordReminderTask";

    private PasswordReminderActivity activity;

    private String email;

    public PasswordReminderTask(PasswordReminderActivity activity, String email) {
        super(activity);
        this.activity = activity;
        this.email = email;
    }

    public PasswordReminderTask(PasswordReminderTask task) {
        super(task.activity);
        this.activity = task.activity;
        this.email = task.email;
    }

    @Override
    protected String doInBackground(Void... params) {
        if (!ValidationTools.isValidEmail(email)) {
            // The localized wrong_email message travels as the result, so onPostExecute shows it
            // through showError just like a server error.
            return getActivity().getString(R.string.wrong_email);
        }
        if (isOnline()) {
            try {
                Response<ResponseBody> response = ReaderApplication.webService.passwordRemind(email, ApplicationUtils.getDeviceId(activity.getContentResolver())).blockingGet();
                // A null body returns null, which onPostExecute ignores, so the activity gets
                // neither callback.
                return ConnectionTool.getResponseBodyContent(response);
            } catch (Exception e) {
                Timber.e(e, "Problem with connection");
            }
        }
        // Reached both offline and after a failed request.
        return getActivity().getString(R.string.connection_problem);
    }

    @Override
    protected void onPostExecute(String result) {
        if (result != null)
            result = result.replaceAll("<\\/?[a-zA-Z]*>", "");

        if (activity != null) {
            // The comparison ignores case and surrounding whitespace, so " Ok\n" also counts as
            // success.
            if (result != null && result.trim().equalsIgnoreCase("ok")) {
                activity.passwordReminded();
            } else {
                if (result != null)
                    activity.showError(result);
            }

        }

        super.onPostExecute(result);
    }

    @Override
    protected String parseXml(String content) {
        return content;
    }

    @Override
    protected HashMap<String, String> getParameters() {
        // Holds the same email and device id that the request in doInBackground sends.
        HashMap<String, String> params = new HashMap<>();
        params.put("email", email);
        params.put("devId", ApplicationUtils.getDeviceId(activity.getContentResolver()));

        return params;
    }

    @Override
    protected Activity getActivity() {
        return activity;
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    public AsyncTask cloneTask() {
        return new PasswordReminderTask(this);
    }

    @Override
    protected String getAddress() {
        return ConnectionAddresses.getServerAddress() + "/secure/index.php?page=remind&mobile=1";
    }
}
