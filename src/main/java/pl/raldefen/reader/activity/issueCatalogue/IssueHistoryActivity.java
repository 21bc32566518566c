/*
 * Lists a title's back issues page by page and opens a chosen issue in the PDF reader. Each page
 * load is a GetHistoryIssuesTask on the shared DownloadManager priority queue, and every load
 * moves the inherited page counter forward. When the device is online and an issue is not fully
 * downloaded, a click queues that issue's base XML task. Otherwise the click checks for the base
 * XML file on disk and opens the reader only if it exists; when online, an advert-image task runs
 * first. The reader gets its parameters through static CoverCache fields, not intent extras.
 */
package pl.raldefen.reader.activity.issueCatalogue;

import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.renrator.android.pdfviewer.R;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;

import pl.raldefen.reader.DownloadManager;
import pl.raldefen.reader.activity.PDFReaderActivity;
import pl.raldefen.reader.model.Issue;
import pl.raldefen.reader.task.DownloadImageAdvertismentTask;
import pl.raldefen.reader.task.GetBaseXmlTask;
import pl.raldefen.reader.task.GetHistoryIssuesTask;
import pl.raldefen.reader.utils.CoverCache;
import pl.raldefen.reader.utils.FileTools;
import pl.raldefen.reader.utils.NetworkUtil;

import timber.log.Timber;

public class IssueHistoryActivity extends IssueActivity {
    /**
     * Tracks the advert-image subscription started in onIssueClick so that onDestroy can dispose
     * of it.
     */
    private CompositeDisposable compositeDisposable = new CompositeDisposable();

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void initDownloadIssues() {
        super.initDownloadIssues();
        Timber.i("initDownloadIssues");
        // page++ sends the current page and then advances the counter, so the next readMore asks
        // for the following page.
        GetHistoryIssuesTask getIssueTask = new GetHistoryIssuesTask(this, titleId, page++);
        DownloadManager.getInstance().addToPriorityQueue(getIssueTask);
    }

    @Override
    public void readMore() {
        Timber.d("%s", page);
        GetHistoryIssuesTask getIssueTask = new GetHistoryIssuesTask(this, titleId, page++);
        DownloadManager.getInstance().addToPriorityQueue(getIssueTask);
    }

    @Override
    protected void onIssueClick(final int position, View view) {
        // During a search, positions index the filtered list; otherwise they index the full list.
        Issue issue = search ? searchIssueList.get(position) : issueList.get(position);
        progressBar.setVisibility(View.VISIBLE);
        // This branch only queues the XML task and leaves the progress bar visible.
        if (NetworkUtil.isNetworkActive(getApplicationContext()) && !isDownloadedCompletely(issue)) {
            GetBaseXmlTask task = new GetBaseXmlTask(this, issue.getTitleId(), issue.getIssueId(), issue.getIdSubscription());
            DownloadManager.getInstance().addToPriorityQueue(task);
        } else if (NetworkUtil.isNetworkActive(getApplicationContext())) {
            // The advert task's execute() result is waited on with get() on the IO scheduler. Both
            // success and error then hide the progress bar and try to open the reader on the main
            // thread, so a failed advert does not stop reading.
            Disposable generrateImageAdvert = Single.just(new DownloadImageAdvertismentTask(IssueHistoryActivity.this, issue.getIdSubscription()))
                    .subscribeOn(Schedulers.io())
                    .map(task -> task.execute().get())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(bitmap -> {
                        progressBar.setVisibility(View.GONE);
                        openPdfReaderActivityIfDownloaded(issue);
                    },
                    throwable -> {
                        progressBar.setVisibility(View.GONE);
                        openPdfReaderActivityIfDownloaded(issue);
                    });
            compositeDisposable.add(generrateImageAdvert);
        } else {
            // When offline, only files already on disk can be opened.
            progressBar.setVisibility(View.GONE);
            openPdfReaderActivityIfDownloaded(issue);
        }
        // The clicked view becomes clickable and enabled again after each of the three branches.
        view.setClickable(true);
        view.setEnabled(true);
    }

    private void openPdfReaderActivityIfDownloaded(Issue issue) {
        // The path uses the activity's titleId, not the issue's own title id.
        String filePath = FileTools.getBaseXmlPath(this, titleId, issue.getIssueId(), false);

        // If the base XML file is missing, a toast is shown and the reader is not started.
        if (new File(filePath).exists()) {
            progressBar.setVisibility(View.VISIBLE);
            getToPDFReaderActivity(titleId, issue.getIssueId(), issue.getIdSubscription());
        } else {
            Toast.makeText(getApplicationContext(), R.string.noBaseXml,Toast.LENGTH_LONG).show();
        }
    }

    public void getToPDFReaderActivity(Long titleId, Long issueId, String idSubscription) {
        // Pending downloads are dropped before switching to the reader.
        DownloadManager.getInstance().clearQueues();
        Intent intent = new Intent(getApplicationContext(), PDFReaderActivity.class);
        FirebaseCrashlytics.getInstance().log("IssueHistoryActivity.getToPDFReaderActivity :: titleId=" + titleId + " , issueId=" + issueId);
        CoverCache.titleId = titleId;
        CoverCache.issueId = issueId;
        CoverCache.idSubscription = idSubscription;
        // isSample false tells the reader this is a full issue, not a sample.
        CoverCache.isSample = false;
        startActivity(intent);
        hideProgressBar();
    }

    @Override
    public void informThereIsNoIssues() {
        Toast.makeText(this, R.string.noIssues,Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onDestroy() {
        // Disposing the pending advert subscription stops its callbacks from touching the views of
        // a destroyed activity.
        compositeDisposable.clear();
        super.onDestroy();
    }
}
