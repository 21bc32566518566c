/*
 * Shows a grid of titles below a header in a RecyclerView. Pages come from GetCatalogueTask and
 * covers from DownloadCoverTask, both queued on DownloadManager's priority queue. The arguments
 * supply the first list and the category. prepareTitles installs a new adapter for whichever list
 * is current, and binding the last item calls loadMore, which queues the next page; appendTitles
 * adds a later page to the shown list. While the fragment is resumed, a broadcast carrying a
 * SEARCH extra filters the full list by name. titles holds the full list, searchTitles the
 * filtered one, and titleList whatever the adapter shows; onPause records the scroll position and
 * sort preference so that onResume can redraw or reload.
 */
package pl.raldefen.reader.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renrator.android.pdfviewer.R;
import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import java.util.ArrayList;
import java.util.List;

import pl.raldefen.reader.DownloadManager;
import pl.raldefen.reader.activity.TitleActivity;
import pl.raldefen.reader.activity.issueCatalogue.IssueCatalogueActivity;
import pl.raldefen.reader.adapter.RecyclerAdapter;
import pl.raldefen.reader.model.Title;
import pl.raldefen.reader.task.DownloadCoverTask;
import pl.raldefen.reader.task.GetCatalogueTask;
import pl.raldefen.reader.utils.ApplicationUtils;
import pl.raldefen.reader.utils.CoverCache;
import pl.raldefen.reader.utils.NetworkUtil;
import pl.raldefen.reader.utils.PrefUtils;
import pl.raldefen.reader.view.SwipyRefreshLayoutSpec;
import pl.raldefen.reader.viewHolder.EmptyViewHolder;
import pl.raldefen.reader.viewHolder.TitleViewHolder;

import timber.log.Timber;

public class CatalogueContentFragment extends Fragment {

    /**
     * The margin on each side of a cell; prepareRecyclerView subtracts it twice per column from
     * the display width in pixels when computing pageWidth.
     */
    public static final int MARGIN = 4;

    /**
     * A value of -1 makes the header show categoryName; any other value shows the myTitles string.
     * prepareTitles and appendTitles set it from their sort argument.
     */
    protected Integer actualTab = -1;

    /**
     * Read from the DOWNLOAD argument and passed unchanged to each DownloadCoverTask.
     */
    protected boolean download;

    protected FrameLayout loader;

    protected FrameLayout loadMoreLoader;

    /**
     * When true, the adapter reports a single empty-list row spanning all columns instead of the
     * titles.
     */
    protected boolean showEmptyView = false;

    /**
     * Ratio of cover height to width; for example, a 500 px wide cell gets a card 675 px tall.
     */
    private final static float AVG_PAGE_RATIO = 1.35f;

    protected boolean search = false;

    /**
     * Keeps titles whose name contains the query, ignoring case: the query "ab" keeps "Tabloid"
     * and drops "News". It always filters the full titles list, never the previous result.
     */
    private BroadcastReceiver broadcast = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            List<Title> searchTitles = new ArrayList<>();
            String searchQuery = intent.getStringExtra("SEARCH").trim();

            for (Title title : titles) {
                if (!searchQuery.equals("") && !title.getName().toLowerCase().contains(searchQuery.toLowerCase())) continue;
                searchTitles.add(title);
            }

            // Search mode stores the result in searchTitles, so the next query still filters the
            // full list. An empty query shows the full list again, out of search mode.
            prepareTitles(searchTitles, actualTab, !searchQuery.equals(""), showEmptyView);
        }
    };

    private RecyclerView recyclerView;

    protected List<Title> searchTitles;

    private GridLayoutManager manager;

    private Point size;

    private float pageWidth;

    private int numberOfColumns;

    /**
     * Only broadcasts with this action reach the search receiver, which is registered in onResume
     * and removed in onPause.
     */
    private IntentFilter filter = new IntentFilter("pl.raldefen.broadcast.SEARCH");

    private Long categoryId;

    protected String categoryName;

    /**
     * The first visible position saved in onPause and scrolled back to in onResume.
     */
    private int recyclerViewLastTopPosition;

    protected List<Title> titles;

    /**
     * Once true, binding the last item no longer loads more, except in HistoryContentFragment.
     * onResume clears it before a reload.
     */
    protected boolean loadedLastPage = false;

    /**
     * The list the adapter shows. Outside search it is the same object as titles, so appendTitles
     * grows the full list as well.
     */
    List<Title> titleList;

    /**
     * The sort preference at creation or at the last pause, compared in onResume to choose between
     * redrawing and reloading.
     */
    private Integer lastSortType;

    /**
     * The next page number to request. It starts at 1, and loadMore sends it and then increments
     * it.
     */
    private int page = 1;

    private SwipyRefreshLayoutSpec swipyRefreshLayoutSpec;

    /**
     * Starts with an empty list so nothing sees null before onViewCreated replaces it from the
     * arguments.
     */
    public CatalogueContentFragment() {
        if (titles == null) {
            titles = new ArrayList<>();
            showEmptyView = false;
        }
    }

    @Override
    public void onResume() {
        getActivity().registerReceiver(broadcast, filter);

        // The history subclass skips the redraw or reload below.
        if (!(this instanceof HistoryContentFragment)) {
            loader.setVisibility(View.VISIBLE);

            // If the sort preference is unchanged since onPause, the cached list is redrawn and
            // the scroll position restored. If it changed, the list reloads, except the
            // recommended list, which has no sorting and no pages and is redrawn. lastSortType is
            // set in onCreateView, so it is not null here.
            if (lastSortType.equals(PrefUtils.getFromPrefs(getActivity(), "PREFS_SORTING", 0)) || categoryId == GetCatalogueTask.RECOMMENDED_ID) {
                // A non-empty cached list is redrawn. A null list, or one flagged as empty, is
                // replaced by a new empty list and redrawn. An empty list without the flag leaves
                // the loader showing.
                if (titles != null && titles.size() > 0)
                    prepareRecyclerView();
                else if (titles == null || showEmptyView) {
                    titles = new ArrayList<>();
                    prepareRecyclerView();
                } else {
                    loader.setVisibility(View.VISIBLE);
                }
                recyclerView.scrollToPosition(recyclerViewLastTopPosition);
            } else {
                loadedLastPage = false;
                // With page set to 0, loadMore requests page 0 and leaves page at 1.
                page = 0;
                loadMore();
            }
        }

        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The cast relies on onViewCreated having installed a GridLayoutManager.
        recyclerViewLastTopPosition = ((GridLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
        getActivity().unregisterReceiver(broadcast);
        lastSortType = PrefUtils.getFromPrefs(getActivity(), "PREFS_SORTING", 0);
    }

    /**
     * Sets the column count and the sort baseline before onViewCreated builds the grid manager and
     * before onResume reads lastSortType.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        size = new Point();
        setNumberOfColumns();
        lastSortType = PrefUtils.getFromPrefs(getActivity(), "PREFS_SORTING", 0);

        return inflater.inflate(R.layout.history_fragment_content, container, false);
    }

    public void setLoadedLastPage() {
        this.loadedLastPage = true;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle arg = getArguments();
        if (arg != null) {
            titles = arg.getParcelableArrayList("TITLE_LIST");
            download = arg.getBoolean("DOWNLOAD");
            showEmptyView = arg.getBoolean("SHOW_EMPTY_VIEW");
            categoryName = arg.getString("CATEGORY_NAME");
            // The id is stored both here and in the static CoverCache.categoryId, which loadMore
            // checks. The fragment whose view was created last decides that check. getLong returns
            // 0 when the key is absent.
            CoverCache.categoryId = categoryId = arg.getLong("CATEGORY_ID");
        }

        loader = view.findViewById(R.id.progress_bar_history);
        loadMoreLoader = view.findViewById(R.id.load_more_progress_bar_history);

        setToolbarAlpha();
        recyclerView = view.findViewById(R.id.history_recycler_view);
        recyclerView.setItemViewCacheSize(60);

        manager = new GridLayoutManager(view.getContext(), numberOfColumns);
        manager.setOrientation(GridLayoutManager.VERTICAL);
        // The order is required: prepareRecyclerView uses manager, and prepareTitles hides loader,
        // so both must already be assigned.
        prepareRecyclerView();
        prepareSwipyRefreshLayout(view);

        Timber.d("screen width: " + view.getWidth());
    }

    void prepareSwipyRefreshLayout(View v) {
        swipyRefreshLayoutSpec = v.findViewById(R.id.history_fragment_content_swipy_refresh_layout);
        // The refresh indicator is tied to the bottom edge of the list.
        swipyRefreshLayoutSpec.setDirection(SwipyRefreshLayoutDirection.BOTTOM);
        swipyRefreshLayoutSpec.setAutomaticRefreshing(false);
    }

    protected void loadMore() {
        // No further pages are requested while the shared category is the recommended one.
        if(CoverCache.categoryId != GetCatalogueTask.RECOMMENDED_ID) {
            Timber.d("load more");
            startSwiping();
            startGetCatalogueTask();
            // The task is built with the current value before the increment, so successive calls
            // request 1, 2, 3 and so on.
            page++;
        }
    }

    private void startGetCatalogueTask() {
        GetCatalogueTask getCatalogueTask = new GetCatalogueTask(this, page, categoryId);
        DownloadManager.getInstance().addToPriorityQueue(getCatalogueTask);
    }

    private void prepareRecyclerView() {
        getActivity().getWindowManager().getDefaultDisplay().getSize(size);
        Timber.d("width: " + size.x);
        // Uses integer arithmetic before the value is stored as a float. For example, width 1080
        // with 2 columns gives (1080 - 16) / 2 = 532, and width 1081 also gives 532.
        pageWidth = ((size.x - (numberOfColumns * MARGIN * 2)) / numberOfColumns);

        recyclerView.setHasFixedSize(true);
        // Each call adds its own listeners below, so those of the previous call are dropped.
        recyclerView.clearOnScrollListeners();
        manager.setSpanCount(numberOfColumns);
        recyclerView.setLayoutManager(manager);
        prepareTitles(titles, actualTab, false, showEmptyView);

        // Returning false lets the touch go on to scrolling and clicks after the keyboard is
        // hidden.
        recyclerView.setOnTouchListener((v, event) -> {
            hideKeyboard();
            return false;
        });

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                hideKeyboard();
                super.onScrollStateChanged(recyclerView, newState);
            }
        });
    }

    private void hideKeyboard() {
        FragmentActivity fragmentActivity = getActivity();

        if (fragmentActivity instanceof TitleActivity) {
            ((TitleActivity) fragmentActivity).hideKeyboard();
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        setNumberOfColumns();
        prepareRecyclerView();
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onDestroyView() {
        if (recyclerView != null) {
            recyclerView.removeAllViews();
            recyclerView.setAdapter(null);
            recyclerView.invalidate();
            recyclerView = null;
        }

        if (manager != null) {
            manager.removeAllViews();
            manager = null;
        }

        if (titles != null) titles = null;

        super.onDestroyView();
    }

    /**
     * Adds a later page to titleList and notifies a range starting at size - newTitleCount + 1.
     * For example, with 20 items after appending 5, positions 16 to 20 are notified, and the list
     * scrolls to 20 - 5 + 1 = 16 when newTitles has 5 entries.
     */
    public void appendTitles(List<Title> newTitles, int sort, int newTitleCount) {
        actualTab = sort;
        titleList.addAll(newTitles);
        recyclerView.getAdapter().notifyItemRangeInserted(titleList.size() - newTitleCount + 1, newTitleCount);
        recyclerView.smoothScrollToPosition(titleList.size() - newTitles.size() + 1);
    }

    public void prepareTitles(List<Title> titles, Integer sort, boolean search, boolean showEmptyView) {
        if (titleList == null || titleList.size() == 0) {
            titleList = null;
        }

        this.search = search;
        this.showEmptyView = showEmptyView;

        // In search mode the full titles list is left untouched, so the next query still filters
        // everything.
        if (search)
            this.searchTitles = titles;
        else
            this.titles = titles;

        this.actualTab = sort;

        // A search with no matches, or a requested empty view with no titles, shows the empty row;
        // otherwise the flag is forced off.
        if (showEmptyView || search) {
            showEmptyView(titles);
        } else {
            this.showEmptyView = false;
        }

        // From here on the adapter and onTitleClick use this list, whether it holds search results
        // or the full list.
        titleList = titles;

        // A batch of fewer than 10 is treated as the last page, so binding its last item triggers
        // no more loading. Search results are no page and leave the flag as it is.
        if (!search && titles.size() < 10) {
            loadedLastPage = true;
        }

        // A new adapter is built on every call, and it also inflates a new header.
        RecyclerAdapter<Title> titlesAdapter = prepareTitlesAdapter(titleList);
        recyclerView.setAdapter(titlesAdapter);

        // The header and the empty row take the full width; each title takes one column.
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                if (titlesAdapter == null) throw new Error("Null in code: titlesAdapter null, manager " + (manager == null ? "null" : "not null"));
                if (titlesAdapter.isHeader(position) && manager == null) throw new Error("Null in code: titlesAdapter not null, manager null");

                return (!titlesAdapter.isHeader(position) && !showEmptyView) ? 1 : manager.getSpanCount();
            }
        });

        loader.setVisibility(View.GONE);
    }

    /**
     * The callbacks read showEmptyView, search and loadedLastPage from the fragment when they run,
     * not when the adapter is built; the list they index is the one passed in.
     */
    private RecyclerAdapter<Title> prepareTitlesAdapter(List<Title> titles) {
        RecyclerAdapter<Title> adapter = new RecyclerAdapter<>(titles);

        Activity activity = getActivity();

        adapter.implementRecyclerAdapterMethods(new RecyclerAdapter.RecyclerAdapterMethods() {
            @Override
            public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {
                if (!showEmptyView) {
                    final TitleViewHolder holder = ((TitleViewHolder) viewHolder);
                    holder.loadData(titles.get(position));

                    viewHolder.itemView.setOnClickListener(v -> onTitleClick(v, position));
                    Timber.d("onBindViewHolder %s", position);

                    // Each bind, including a rebind of the same position, queues its own cover
                    // request.
                    downloadResizedCover(titles.get(position), holder, position);

                    // Binding the last item loads the next page, but not into search results.
                    // HistoryContentFragment does this even after the last page.
                    if (position == titles.size() - 1 && !search && (!loadedLastPage || CatalogueContentFragment.this instanceof HistoryContentFragment)) {
                        loadMore();
                    }
                }
            }

            private void downloadResizedCover(Title title, TitleViewHolder holder, int position) {
                // The requested cover size is pageWidth cast to int, converted from dp to px by
                // ApplicationUtils, rounded, and sent as text.
                String dimen = Long.toString(Math.round(ApplicationUtils.convertDpToPx(CatalogueContentFragment.this.getResources(), (int) pageWidth)));

                DownloadCoverTask downloadTask = new DownloadCoverTask(activity, title, holder, position, download);
                DownloadManager.getInstance().addToPriorityQueue(downloadTask, dimen);
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // When showEmptyView is on, the single row inflates the empty-list layout instead
                // of a cover.
                if (showEmptyView) {
                    final LayoutInflater layoutInflater = getActivity().getLayoutInflater();
                    final View view = layoutInflater.inflate(R.layout.empty_list_item, parent, false);
                    return new EmptyViewHolder(view);
                } else {
                    final LayoutInflater layoutInflater = getActivity().getLayoutInflater();
                    final View view = layoutInflater.inflate(R.layout.cover, parent, false);

                    FrameLayout coverCard = view.findViewById(R.id.coverCard2);
                    ViewGroup.LayoutParams coverCardLayoutParams = coverCard.getLayoutParams();

                    // Card height is the cell width times AVG_PAGE_RATIO, truncated to int: 532
                    // gives 718.
                    coverCardLayoutParams.height = (int) (pageWidth * AVG_PAGE_RATIO);
                    coverCard.setLayoutParams(coverCardLayoutParams);

                    return new TitleViewHolder(view);
                }
            }

            @Override
            public int getItemCount() {
                // Reports one row for the empty view, even though the list is empty.
                return showEmptyView ? 1 : titles.size();
            }
        });

        // The header text depends on actualTab, which prepareTitles sets before building the
        // adapter.
        View header = getActivity().getLayoutInflater().inflate(R.layout.enewspaper2, recyclerView, false);

        setTitle(header);

        loader.setVisibility(View.GONE);

        adapter.setParallaxHeader(header, recyclerView, RecyclerView.LayoutParams.WRAP_CONTENT);

        return adapter;
    }

    private void setTitle(View header) {
        TextView title = header.findViewById(R.id.title);

        if (actualTab.intValue() == -1) {
            title.setText(categoryName);
        } else {
            title.setText(getString(R.string.myTitles));
        }
    }

    /**
     * Indexes titleList, so a tap in search results opens the filtered title at that position.
     */
    protected void onTitleClick(View view, int position) {
        if (NetworkUtil.isNetworkActive(getActivity())) {
            Intent intent = new Intent(getActivity().getApplicationContext(), IssueCatalogueActivity.class);
            intent.putExtra("title_id", titleList.get(position).getTitleId());
            intent.putExtra("cover_download",true);
            startActivity(intent);
        } else {
            Toast.makeText(getActivity(), R.string.offline_mode, Toast.LENGTH_LONG).show();
        }
    }

    private void setToolbarAlpha() {
        // Gives the action bar a fully opaque white background; the host must be an
        // AppCompatActivity that has a support action bar.
        Drawable background = getResources().getDrawable(android.R.color.white);
        background.setAlpha(255);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setBackgroundDrawable(background);
    }

    /**
     * Tablets use 3 columns in portrait and 5 in landscape; phones use 2 and 4.
     */
    private void setNumberOfColumns() {
        if (ApplicationUtils.isTabletDevice(getActivity())) {
            numberOfColumns = ApplicationUtils.isPortraitOrientation(getResources()) ? 3 : 5;
        } else {
            numberOfColumns = ApplicationUtils.isPortraitOrientation(getResources()) ? 2 : 4;
        }
    }

    /**
     * Only sets the flag; the adapter picks it up on its next count, create or bind.
     */
    public void showEmptyView(List<Title> titles) {
        showEmptyView = (titles == null || titles.size() == 0);
    }

    /**
     * Hides both the full-screen loader and the bottom refresh indicator.
     */
    public void hideLoader() {
        loader.setVisibility(View.GONE);
        stopSwiping();
    }

    public void startSwiping() {
        swipyRefreshLayoutSpec.setRefreshing(true);
    }

    public void stopSwiping() {
        swipyRefreshLayoutSpec.setRefreshing(false);
    }
}
