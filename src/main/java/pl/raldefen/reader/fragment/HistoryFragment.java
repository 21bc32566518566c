/*
 * Hosts a ViewPager with one tab, the HistoryContentFragment built by HistoryPagerItem, which
 * lists the user's history titles. startGetHistoryTitleTask restarts from the beginning and
 * loadMore requests the next page of 10; each puts a GetHistoryTitleTask on the DownloadManager
 * priority queue. prepareTitles and appendTitles receive loaded titles. prepareTitles keeps the
 * full list as a cache and passes only type-1 titles to the tab. While the fragment is resumed, a
 * search broadcast filters that cache by name.
 */
package pl.raldefen.reader.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.renrator.android.pdfviewer.R;

import java.util.ArrayList;
import java.util.List;

import pl.raldefen.reader.DownloadManager;
import pl.raldefen.reader.activity.TitleActivity;
import pl.raldefen.reader.adapter.HistoryPagerItem;
import pl.raldefen.reader.model.Title;
import pl.raldefen.reader.task.GetHistoryTitleTask;

import timber.log.Timber;

public class HistoryFragment extends Fragment {
	public static final String TAG = "HistoryFragment";
	private List<HistoryPagerItem> tabs = new ArrayList<HistoryPagerItem>();
	private List<Title> titles = new ArrayList<Title>();
	/**
	 * The next page number loadMore asks for. It goes back to 1 whenever startGetHistoryTitleTask
	 * runs.
	 */
	private int pageNumber = 1;
	/**
	 * Set by setLoadedLastPage and cleared by startGetHistoryTitleTask. While it is true, loadMore
	 * does nothing.
	 */
	private boolean loadedLastPage = false;
	private IntentFilter filter = new IntentFilter("pl.raldefen.broadcast.SEARCH");
	private HistoryFragment thisFragment;
	private HistoryContentFragment historyContentFragment;
	
	private ViewPager viewPager;
	private HistoryFragmentPagerAdapter pagerAdapter;
	
	private BroadcastReceiver broadcast = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			List<Title> searchedTitles = new ArrayList<Title>();
			// After trimming, empty text matches every title, so clearing the search shows the
			// whole cached list again. Matching ignores case: "pol" matches "Polityka".
			String text = intent.getStringExtra("SEARCH").trim();
			for (Title title : titles) {
				if(text.equals("") || title.getName().toLowerCase().contains(text.toLowerCase())) {
					searchedTitles.add(title);
				}
			}
			// Passing true leaves the cache unchanged, so the next search still runs over the full
			// list and not over this subset.
			prepareTitles(searchedTitles, true);
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_history, container, false);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Timber.d("HistoryFragment onCreate");
		thisFragment = this;
		// tabs always holds exactly one item, so getCount returns 1 and index 0 is the only tab
		// the other methods use.
		tabs.add(new HistoryPagerItem());
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// pagerAdapter is created in onViewCreated, which runs before onResume.
		pagerAdapter.notifyDataSetChanged();
		// Registered here and unregistered in onPause, so search broadcasts reach the fragment
		// only while it is in the foreground.
		getActivity().registerReceiver(broadcast, filter);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		getActivity().unregisterReceiver(broadcast);
	}

	public void prepareTitlesFromDatabase(List<Title> titles, boolean filtered) {
		Timber.d("prepareTitlesFromDatabase");
		if(isAdded()) {
			prepareTitles(titles, filtered);
			// Tells the user that the list shown comes from local data.
			Toast.makeText(getActivity(), R.string.localData, Toast.LENGTH_SHORT).show();
		}
	}

	public void appendTitles(List<Title> titles) {
		List<Title> tmpNewspapers = new ArrayList<Title>();
		tmpNewspapers.addAll(titles);
		// Appended titles join the cached full list, so later searches cover them too.
		this.titles.addAll(titles);
		// Unlike prepareTitles, appended titles go to the tab without the type-1 filter. The count
		// passed in is the size of the appended batch.
		if(tabs != null)
			tabs.get(0).appendTitles(tmpNewspapers, titles.size());
	}

	
	
	
	private void printListTitle(List<Title> titleList) {
		for (int i = 0; i < titleList.size(); i++) {
			Timber.d("title " + i + " -- " + titleList.toString());
		}
		
	}
	
	public void prepareTitles(List<Title> receivedTitles, boolean filtred) {
		Timber.d("prepareTitles");
		if(getActivity() !=null && getActivity().getApplicationContext() != null) {
			if(getActivity() instanceof TitleActivity) {
				((TitleActivity) getActivity()).hideMainLoader();
			}
		
			// Only an unfiltered result replaces the cache that searches filter.
			if(!filtred)
				titles = receivedTitles;
			
			List<Title> newspapers = new ArrayList<Title>();
			for (Title title : receivedTitles) {
				Integer titleType = title.getType();
				// Titles with a null type or any type other than 1 are skipped. For example, types
				// [1, 2, null, 1] give two titles.
				if (titleType != null && titleType.equals(1)) 
					newspapers.add(title);
			}
			
			// add received titles into tabs (contains ContentFragments)
			if(getActivity()!=null && tabs != null){
				tabs.get(0).prepareTitles(newspapers);
			}
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		viewPager = view.findViewById(R.id.viewpager);
		pagerAdapter = new HistoryFragmentPagerAdapter(getChildFragmentManager());
		viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(pagerAdapter);
	}

	public void hideLoader() {
		TitleActivity activity =(TitleActivity) getActivity();
		if(activity!=null)
			activity.hideLoader();
	}

	public void loadMore() {
		Timber.d("loadMore");
		if(!loadedLastPage){
			((TitleActivity) getActivity()).showLoader();
			GetHistoryTitleTask task = new GetHistoryTitleTask(this, pageNumber, 10);
			DownloadManager.getInstance().addToPriorityQueue(task);
			// After a restart, the first loadMore asks for page 1 and leaves pageNumber at 2, so
			// the next call asks for page 2.
			pageNumber++;
		}
	}

	class HistoryFragmentPagerAdapter extends FragmentPagerAdapter {
		
		HistoryFragmentPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
        public Fragment getItem(int position) {
			Timber.d("getItem");
			
			// The created tab is stored for startSwiping and stopSwiping, so those work only after
			// getItem has run. Creating tab 0 also starts the first history fetch.
			historyContentFragment = tabs.get(position).createFragment(position, HistoryFragment.this);
			if(position == 0)
				startGetHistoryTitleTask();
			
			return historyContentFragment;  
        }	
		
		

		  @Override
		  public int getCount() {
		    return tabs.size();
		  }
	}
	
	@Override
	public void onDestroy() {
		if(viewPager!=null){
			viewPager.removeAllViews();
			viewPager = null;
		}
		if (tabs != null){
			tabs.clear();
			// tabs is null after destruction. appendTitles and prepareTitles check for that before
			// touching the tab.
			tabs = null;
		}
		
		super.onDestroy();
	}

	public void setLoadedLastPage() {
		loadedLastPage = true;
	}

	public void startGetHistoryTitleTask() {
		loadedLastPage = false;
		pageNumber=1;
		// This request carries no page number, unlike the one in loadMore. thisFragment is the
		// same object as this.
		GetHistoryTitleTask task = new GetHistoryTitleTask(thisFragment, 10);
		DownloadManager.getInstance().addToPriorityQueue(task);
	}
	
	public void startSwiping() {
		historyContentFragment.startSwiping();
	}

	public void stopSwiping() {
		historyContentFragment.stopSwiping();
	}
}
