/*
 * Loads one page of the issues a user holds for one title and shows them in IssueActivity's issue
 * list. Online, it requests the page, caches each issue in the local issue table for the logged
 * user and returns the parsed list. Offline, page 0 comes from that table and later pages are
 * empty. onPostExecute fills the list for page 0 and appends to it for later pages, using
 * inherited helpers.
 */
package pl.raldefen.reader.task;

import android.os.AsyncTask;

import java.util.List;

import pl.raldefen.reader.ReaderApplication;
import pl.raldefen.reader.activity.issueCatalogue.IssueActivity;
import pl.raldefen.reader.database.issue.IIssueDao;
import pl.raldefen.reader.model.Issue;
import pl.raldefen.reader.model.Issues;
import pl.raldefen.reader.retrofit.ConnectionTool;
import pl.raldefen.reader.utils.ApplicationUtils;
import pl.raldefen.reader.utils.ConnectionAddresses;
import pl.raldefen.reader.utils.DbTools;

import timber.log.Timber;

/**
 * Task to get list of user's downloaded issues for selected title from
 * server
 */
public class GetHistoryIssuesTask extends
        GetIssuesTask<Void, Void, Issues> implements CloneableTask
{

    private static final String TAG = "GetHistoryIssuesTask";
    private int pageNum;
    private IIssueDao issueDao;
    /**
     * Page size sent to the server; it is static, so every instance shares it.
     */
    private static int PERPAGE = 10;

    /**
     * @param activity issues will be prepare in this activity
     * @param pageNum number of page that will be download from server (for
     *                infinite scroll)
     * @param titleId for which title's issues should be downloaded
     */
    public GetHistoryIssuesTask(IssueActivity activity, Long titleId, int pageNum)
    {
        super(activity, titleId);
        this.pageNum = pageNum;
        // Needs the context that the superclass constructor has already set up.
        issueDao = DbTools.getIssueDao(getContext());
    }

    public GetHistoryIssuesTask(GetHistoryIssuesTask getHistoryIssuesTask) {
        super(getHistoryIssuesTask.activity, getHistoryIssuesTask.titleId);
        this.pageNum = getHistoryIssuesTask.pageNum;
        issueDao = DbTools.getIssueDao(getContext());
    }

    @Override
    protected Issues doInBackground(Void... params)
    {
        Timber.i("Is online: " + isOnline());
        if (isOnline()) {
            Issues issues = null;
            // Up to three attempts until the response can be parsed
            for (int i = 0; i < 3; i++) {
                String xml;
                try {
                    // A connection error ends the task at once with null, so only a reply that
                    // fails to parse is retried, by sending the same request again.
                    xml = ConnectionTool.getResponseBodyContent(ReaderApplication.webService.historyIssues(titleId, pageNum, PERPAGE).blockingGet());
                } catch (Exception e) {
                    Timber.e(e, "Problem with connection");
                    return null;
                }
                issues = parseXml(xml);
                if (issues != null) {
                    break;
                }
            }

            // The cache is written on this background thread before the result is handed back.
            if (issues != null) {
                updateIssuesInDatabase(issues.getIssues());
            }
            return issues;
        } else {
            if (pageNum == 0) {
                // Offline, the first page holds every stored issue of this title for the logged
                // user.
                return loadIssuesFromDatabase();
            } else {
                // Later pages come back empty, so infinite scroll adds nothing while offline.
                return new Issues();
            }
        }
    }

    @Override
    protected String getAddress()
    {
        String url = ConnectionAddresses.getServerAddress() + "/rest/api/library/title/";
        // For title 5 and page 2 this gives .../rest/api/library/title/5/2/10/0/0/xml; the last
        // two segments are always 0 here.
        url += titleId + "/" + pageNum + "/" + PERPAGE + "/0/0/xml";
        return url;
    }

    private Issues loadIssuesFromDatabase() {
        Long userId = ApplicationUtils.getLoggedUserId(getActivity().getApplicationContext());
        List<Issue> issues = issueDao.getIssuesByTitleIdAndUserId(userId, titleId);
        return new Issues(issues);
    }

    private void updateIssuesInDatabase(List<Issue> issues) {
        for (Issue issue : issues) {
            saveOrUpdateIssue(issue);
        }
    }

    private void saveOrUpdateIssue(Issue issue) {
        Long userId = ApplicationUtils.getLoggedUserId(getActivity().getApplicationContext());
        Issue dbIssue = issueDao.getIssueByIdAndUserId(issue.getIssueId(), userId);
        // A new issue is stored only when the logged user id is not 0, and it is tagged with that
        // id.
        if (dbIssue == null && userId != 0L) {
            issue.setUserId(userId);
            Timber.i("insertIssue %s", issue.toString());
            issueDao.insertIssue(issue);
        } else if (dbIssue != null) {
            // A stored issue is overwritten only when its cover is set and differs from the
            // server's; a stored issue with no cover keeps its row whatever the server sends.
            if (dbIssue.getCover() != null) {
                if (!dbIssue.getCover().equals(issue.getCover())) {
                    issueDao.updateIssue(issue);
                }
            }
        }
    }

    @Override
    protected void onPostExecute(Issues result)
    {
        // Later pages are appended only when a result exists, so a failed page leaves the list
        // unchanged.
        if(pageNum != 0){
            if(getActivity() != null && result != null){
                activity.appendIssues(completeIssues(result));
            }
        }else{
            if(getActivity() != null){
                // On page 0 a failed load still prepares the list, with no issues in it.
                if (result == null) {
                    result = new Issues();
                }
                prepareIssues(result);
            }
        }
        super.onPostExecute(result);
    }

    @Override
    protected String getTag()
    {
        return TAG;
    }

    @Override
    public AsyncTask cloneTask() {
        return new GetHistoryIssuesTask(this);
    }
}
