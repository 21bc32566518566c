/*
 * Catalogue version of the issue list: it fetches issues page by page through
 * GetCatalogueIssuesTask on DownloadManager's priority queue and opens IssueDetailsActivity for a
 * tapped issue. It binds rows without the base class's database lookup and downloaded label, and
 * reports an empty load as a connection problem.
 */
package pl.raldefen.reader.activity.issueCatalogue;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.renrator.android.pdfviewer.R;

import pl.raldefen.reader.DownloadManager;
import pl.raldefen.reader.activity.issueDatails.IssueDetailsActivity;
import pl.raldefen.reader.model.Issue;
import pl.raldefen.reader.task.GetCatalogueIssuesTask;
import pl.raldefen.reader.utils.CoverCache;
import pl.raldefen.reader.viewHolder.IssueViewHolder;

import timber.log.Timber;

public class IssueCatalogueActivity extends IssueActivity {

    @Override
    protected void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Timber.d("onCreate");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Timber.d("onResume");
    }

    @Override
    protected void initDownloadIssues() {
        super.initDownloadIssues();
        progressBar.setVisibility(View.VISIBLE);
        // super has just reset page to 0, so this queues page 0 and leaves page at 1, which is
        // what the next line logs.
        GetCatalogueIssuesTask downloadIssues = new GetCatalogueIssuesTask(this, titleId, page++);
        Timber.d("%s", page);
        DownloadManager.getInstance().addToPriorityQueue(downloadIssues);
    }

    @Override
    public void readMore() {
        Timber.d("%s", page);
        // Queues the current page, then advances it: after the first load this asks for page 1 and
        // leaves page at 2, so two quick calls ask for two different pages.
        GetCatalogueIssuesTask downloadIssues = new GetCatalogueIssuesTask(this, titleId, page++);
        DownloadManager.getInstance().addToPriorityQueue(downloadIssues);
    }

    @Override
    protected void onIssueClick(final int position, final View v) {
        final Issue issue = (search ? searchIssueList : issueList).get(position);
        // Resets the shared CoverCache.lastSamplePage to 0 before the details screen opens.
        CoverCache.lastSamplePage = 0;
        Intent intent = new Intent(this, IssueDetailsActivity.class);
        intent.putExtra("issue_tag", issue);
        startActivity(intent);
        // Enables the row again, since the base class disabled it on tap.
        v.setClickable(true);
        v.setEnabled(true);
    }

    @Override
    protected void loadDataAndPrepareMenu(IssueViewHolder holder, Issue issue) {
        // Skips the base class's database lookup and downloaded label; rows show only the issue
        // data.
        holder.loadData(issue);
    }

    @Override
    public void informThereIsNoIssues() {
        // An empty load is reported to the user as a connection problem.
        Toast.makeText(this, R.string.connection_problem, Toast.LENGTH_LONG).show();
    }
}
