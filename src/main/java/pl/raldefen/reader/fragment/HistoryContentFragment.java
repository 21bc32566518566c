/*
 * Shows the history titles as one catalogue tab, handing loading and paging to the HistoryFragment
 * passed to setHistoryFragment and opening IssueHistoryActivity when a title is tapped.
 * setHistoryFragment has to be called before onResume or loadMore, because both use the stored
 * fragment directly.
 */
package pl.raldefen.reader.fragment;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import pl.raldefen.reader.DownloadManager;
import pl.raldefen.reader.activity.issueCatalogue.IssueHistoryActivity;

import timber.log.Timber;

public class HistoryContentFragment extends CatalogueContentFragment {
	public static final String TAG = "HistoryContentFragment";
	private HistoryFragment historyFragment = null;
	
	public HistoryContentFragment() {
		super();
		download = true;
		showEmptyView = false;
	}

	@Override
    public void onResume() {
		// Each time the tab returns to the front, the inherited end-of-list flag is cleared and
		// page 1 is fetched again, before the base class resumes.
		loadedLastPage = false;
		historyFragment.startGetHistoryTitleTask();
        super.onResume();
    }

	

	@Override
	protected void onTitleClick(View v, int position) {
		loader.setVisibility(View.VISIBLE);
		// Pending queued tasks, such as further history pages, are dropped before moving to
		// another screen.
		DownloadManager.getInstance().clearPriorityQueue();
		// (actualTab+1) == 1 is true only when actualTab is 0. On any other tab the loader still
		// appears and the queue is still cleared, but nothing opens.
		if((actualTab+1) == 1) {
			onClickEnewspaper(position);
		}
	}

	private void onClickEnewspaper(int position) {
		Activity activity =this.getActivity();
		if(activity!=null){
			Intent intent = 
				new Intent(activity.getApplicationContext(), IssueHistoryActivity.class);
			intent.putExtra("title_id", titles.get(position).getTitleId());
			intent.putExtra("cover_download", true);
		    startActivity(intent);
		}
		
	}
	
	@Override
	protected void loadMore() {
		Timber.d("loadMore");
			historyFragment.loadMore();
	}
	public void setHistoryFragment(HistoryFragment historyFragment) {
		this.historyFragment = historyFragment;
	}
}
