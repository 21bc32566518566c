/*
 * Fetches one issue by id from the web service on a background thread and parses the XML reply
 * into an Issue. If that issue is already stored, it refreshes the local database row, then hands
 * the issue to IssueDetailsActivity. doInBackground makes the blocking request and calls parseXml,
 * which also copies the reply's top-level subscriptions into the issue. onPostExecute then runs on
 * the UI thread. The copy constructor and cloneTask rebuild the same request with the same
 * activity and issue id.
 */
package pl.raldefen.reader.task;

import android.app.Activity;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.ResponseBody;

import org.simpleframework.xml.core.Persister;

import pl.raldefen.reader.ReaderApplication;
import pl.raldefen.reader.activity.issueDatails.IssueDetailsActivity;
import pl.raldefen.reader.database.issue.IIssueDao;
import pl.raldefen.reader.model.Issue;
import pl.raldefen.reader.model.Issues;
import pl.raldefen.reader.retrofit.ConnectionTool;
import pl.raldefen.reader.utils.ConnectionAddresses;
import pl.raldefen.reader.utils.DbTools;

import retrofit2.Response;

import timber.log.Timber;

public class GetIssueDetailsTask extends GenericTask<Void, Void, Issue> implements CloneableTask {

    private static final String TAG = "GetIssueDetailsTask";

    private IssueDetailsActivity activity;

    private Long issueId;

    public GetIssueDetailsTask(IssueDetailsActivity activity, Long issueId) {
        super(activity);
        this.activity = activity;
        this.issueId = issueId;
    }

    /**
     * Copies the activity and issue id so cloneTask can build a fresh task, since an AsyncTask
     * instance can be executed only once.
     */
    public GetIssueDetailsTask(GetIssueDetailsTask task) {
        super(task.activity);
        this.activity = task.activity;
        this.issueId = task.issueId;
    }

    @Override
    protected String getAddress() {
        return ConnectionAddresses.getIssueDetailsTaskAddress(issueId);
    }

    @Override
    public AsyncTask cloneTask() {
        return new GetIssueDetailsTask(this);
    }

    @Override
    protected Issue parseXml(String content) {
        try {
            Timber.e("content GetIssueDetailsTask %s", content);
            Persister serializer = new Persister();
            Issues issues = serializer.read(Issues.class, content);
            // Only the first issue of the reply is used; an empty list throws here and the catch
            // below turns that into a null result.
            Issue issue = issues.getIssues().get(0);

            addSubscriptionsToIssues(issues, issue);

            return issue;
        } catch (Exception ex) {
            Timber.e(ex, "Problem with parsing issue detail response content");
        }
        return null;
    }

    /**
     * The issue's list is added to, never replaced: an issue without a subscription list gets an
     * empty one first, then every subscription at the Issues level is appended after any the issue
     * already has.
     */
    private void addSubscriptionsToIssues(Issues issues, Issue issue) {
        if (issue.getSubscriptions() == null)
            issue.setSubscriptions(new ArrayList<>());
        if (issues.getSubscriptions() != null)
            issue.getSubscriptions().addAll(issues.getSubscriptions());
    }

    @Override
    protected void onPostExecute(Issue issue) {
        // A null issue means the request or parsing failed, so the activity is left untouched.
        if (issue != null && activity != null)
            activity.loadIssueDetails(issue);
        super.onPostExecute(issue);
    }

    @Override
    protected HashMap<String, String> getParameters() {
        return new HashMap<>();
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
    protected Issue doInBackground(Void... params) {
        Response<ResponseBody> response;
        try {
            response = ReaderApplication.webService.getIssueDetails(issueId).blockingGet();
        } catch (Exception e) {
            Timber.e(e, "Problem with connection");
            // A connection failure returns null before the database is touched.
            return null;
        }
        String content = ConnectionTool.getResponseBodyContent(response);
        Issue issue = parseXml(content);
        IIssueDao issueDao = DbTools.getIssueDao(activity);
        // Only an issue that is already stored gets updated; a new issue is not inserted here, and
        // a failed parse skips the database entirely.
        if (issue != null && issueDao.issueExists(issue.getIssueId())) {
            issueDao.updateIssue(issue);
        }
        return issue;
    }
}
