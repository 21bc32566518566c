/*
 * Loads one page of a title's catalogue issues through ReaderApplication.webService, bypassing the
 * inherited executeConnection retries. When offline it returns an empty Issues without any
 * request, and a connection failure gives null. onPostExecute sends the first page to
 * prepareIssues and appends later pages to the activity.
 */
package pl.raldefen.reader.task;

import android.os.AsyncTask;

import pl.raldefen.reader.ReaderApplication;
import pl.raldefen.reader.activity.issueCatalogue.IssueActivity;
import pl.raldefen.reader.model.Issues;
import pl.raldefen.reader.retrofit.ConnectionTool;
import pl.raldefen.reader.utils.ConnectionAddresses;

import timber.log.Timber;

/**
 * Background task used to get and parse issues from catalogue of specified title.
 */

public class GetCatalogueIssuesTask extends GetIssuesTask<Void, Void, Issues> implements CloneableTask {

    private static final String TAG = "GetCatalogueIssuesTask";
    /**
     * Page size sent with every request, and also used to build getAddress.
     */
    private static final int PERPAGE = 10;
    private int pageNum;

    public GetCatalogueIssuesTask(IssueActivity activity, Long titleId, int pageNum) {
        super(activity, titleId);
        this.pageNum = pageNum;
    }

    /**
     * Used by cloneTask to run the same page again with a fresh task.
     */
    public GetCatalogueIssuesTask(GetCatalogueIssuesTask task) {
        super(task.activity, task.titleId);
        this.pageNum = task.pageNum;
    }

    @Override
    public AsyncTask cloneTask() {
        return new GetCatalogueIssuesTask(this);
    }

    @Override
    protected Issues doInBackground(Void... params) {
        Issues list = new Issues();
        // Because doInBackground is overridden, the GenericTask cancel-on-null does not apply
        // here, so onPostExecute sees the null from a failed connection.
        if (isOnline()) {
            String content;
            try {
                content = ConnectionTool.getResponseBodyContent(
                        ReaderApplication.webService
                                .getCatalogueIssues(titleId, pageNum, PERPAGE, 0, 0)
                                .blockingGet());
            } catch (Exception e) {
                Timber.e(e, "Problem with connection");
                return null;
            }
            Timber.i(content.replace("\n", ""));
            list = parseXml(content);
        }
        return list;
    }

    @Override
    protected String getAddress() {
        // The overridden doInBackground does not call this.
        return ConnectionAddresses.getCatalogueIssuesAddress(pageNum, titleId, PERPAGE);
    }

    @Override
    protected void onPostExecute(Issues issues) {
        // Later pages are appended only when they are non-null. For page 0 a null becomes an empty
        // Issues, so the first page is always prepared while the activity exists.
        if (pageNum != 0) {
            if (getActivity() != null && issues != null) {
                activity.appendIssues(completeIssues(issues));
            }
        } else if (getActivity() != null) {
            if (issues == null) {
                issues = new Issues();
            }
            prepareIssues(issues);
        }
        // super is always reached, so the next DownloadManager task starts even when no activity
        // remains.
        super.onPostExecute(issues);
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    public interface OnResult {
        void result(Issues issues, int position);
    }
}
