/*
 * Asks the server to add one issue to the user's library for free and reports the outcome to the
 * issue details screen. The reply body is never read: any reply that arrives gives "RESPONSE_OK",
 * while a failed call gives null. The copy constructor keeps the activity and issue id so that
 * cloneTask can send the request again.
 */
package pl.raldefen.reader.task;

import android.app.Activity;
import android.os.AsyncTask;

import java.util.HashMap;

import pl.raldefen.reader.ReaderApplication;
import pl.raldefen.reader.activity.issueDatails.IssueDetailsActivity;
import pl.raldefen.reader.retrofit.ConnectionTool;
import pl.raldefen.reader.utils.ConnectionAddresses;

import timber.log.Timber;

/**
 * Task to make issue free
 */
public class GetFreeIssueTask extends
        GenericTask<Void, Void, String> implements CloneableTask
{

    private static final String TAG = "GetFreeIssueTask";
    /**
     * Must be an IssueDetailsActivity, because onPostExecute casts it to one and any other
     * activity type throws ClassCastException there.
     */
    private Activity activity;
    private Long issueId;

	/**
	 * @param activity activity where task was started
	 * @param issueId id of issue to make free
	 */
	public GetFreeIssueTask(Activity activity, Long issueId)
	{
		super(activity);
        this.activity = activity;
        this.issueId = issueId;
	}

    public GetFreeIssueTask(GetFreeIssueTask getFreeIssueTask){
        super(getFreeIssueTask.activity);
        this.activity = getFreeIssueTask.activity;
        this.issueId = getFreeIssueTask.issueId;
    }

    @Override
    protected String parseXml(String xml) {
        // The body is ignored, since reaching this point already means the call returned.
        return "RESPONSE_OK";
    }

    /**
     * Passes null or "RESPONSE_OK" to the activity without any null check, so its result method
     * must handle both.
     */
    @Override
    protected void onPostExecute(String result)
    {
        ((IssueDetailsActivity)activity).result(result);
        super.onPostExecute(result);
    }

	@Override
	protected String doInBackground(Void... params)
	{
        String xml;
        try {
            xml = ConnectionTool.getResponseBodyContent(ReaderApplication.webService.addFreeIssueToLibrary("i", issueId, "0").blockingGet());
        } catch (Exception e) {
            Timber.e(e, "Problem with connection");
            return null;
        }

        return parseXml(xml);
	}

	@Override
	protected HashMap<String, String> getParameters()
	{
		HashMap<String, String> params = new HashMap<String, String>();
        // The same three values the web service call in doInBackground sends: "i", the issue id
        // and "0".
        params.put("ewydanie", "i");
        params.put("id_issue", String.valueOf(issueId));
        params.put("nk", "0");

		return params;
	}

	@Override
	protected String getTag()
	{
		return TAG;
	}

    @Override
    protected Activity getActivity() {
        return activity;
    }

    @Override
    public AsyncTask cloneTask() {
        return new GetFreeIssueTask(this);
    }

    @Override
    protected String getAddress() {
        return ConnectionAddresses.getServerAddress() + "/secure/index.php?page=basket";
    }

    public interface OnResult{
        public void result(String result);
    }
}
