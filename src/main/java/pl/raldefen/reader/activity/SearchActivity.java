/*
 * Shows catalogue search results in a vertical grid of covers and pages in more results as the
 * user scrolls. The query, taken from the launching intent or from saved state, is queued as a
 * GetCatalogueTask on the shared DownloadManager priority queue, and the task is handed this
 * activity. The public methods prepareTitles, appendTitles, setLoadedLastPage and hideLoader are
 * where a loaded list is installed, grown, or where paging stops. Without a network, a submitted
 * query filters the last unfiltered list locally instead. Leaving clears the priority queue and
 * may reopen the parent activity named in the intent.
 */
package pl.raldefen.reader.activity;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renrator.android.pdfviewer.R;
import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import pl.raldefen.reader.DownloadManager;
import pl.raldefen.reader.activity.issueCatalogue.IssueCatalogueActivity;
import pl.raldefen.reader.adapter.RecyclerAdapter;
import pl.raldefen.reader.model.Title;
import pl.raldefen.reader.task.DownloadCoverTask;
import pl.raldefen.reader.task.GetCatalogueTask;
import pl.raldefen.reader.utils.ApplicationUtils;
import pl.raldefen.reader.utils.NetworkUtil;
import pl.raldefen.reader.utils.ViewUtils;
import pl.raldefen.reader.view.SwipyRefreshLayoutSpec;
import pl.raldefen.reader.viewHolder.EmptyViewHolder;
import pl.raldefen.reader.viewHolder.TitleViewHolder;

import timber.log.Timber;

public class SearchActivity extends AppCompatActivity implements SearchView.OnQueryTextListener{

    /**
     * Height-to-width ratio of a cover cell, so a column 532 px wide gets cells 718 px tall.
     */
    private final static float AVG_PAGE_RATIO = 1.35f;
    public static final String TITLE_ID = "title_id";
    public static final String PARENT_CLASS = "parent_class";
    public static final String SEARCH_TAG = "search_tag";

    /**
     * Last unfiltered result list. Offline filtering reads from it, and clearing the query shows
     * it again.
     */
    private List<Title> titles = new ArrayList<>();
    /**
     * When true, the adapter reports a single item and inflates the empty layout, and every
     * position spans the full row.
     */
    boolean showEmptyView;

    private Point size = new Point();
    /**
     * Page number for the next loadMore request. getFilteredTitles resets it to 1, and loadMore
     * increments it after queuing.
     */
    private int page = 1;
    private int numberOfColumns;
    /**
     * Stays -1 when the intent carries no TITLE_ID, and back() reopens a parent only when it is
     * not -1.
     */
    private Long titleId;
    /**
     * Fully qualified class name that back() resolves with Class.forName.
     */
    private String parentClassName;
    /**
     * Width of one grid column, computed in prepareRecyclerView. It sets cell heights and the
     * requested cover size.
     */
    private float pageWidth;
    /**
     * List the current adapter holds. appendTitles grows this same object in place.
     */
    List<Title> titleList;
    private SwipyRefreshLayoutSpec swipyRefreshLayout;
    private RecyclerView recyclerView;
    private GridLayoutManager manager;
    private FrameLayout progressBar;
    private String toSearch;
    private SearchView searchView;
    /**
     * Once true, binding the last cell no longer calls loadMore.
     */
    private boolean loadedLastPage = false;
    public static final int MARGIN = 4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_issue);
        Timber.d("onCreate");
        // Must run before the GridLayoutManager is built and before prepareRecyclerView, because
        // both read numberOfColumns.
        setNumberOfColumns();
        progressBar = findViewById(R.id.progress_bar_issue);
        prepareToolbar();
        swipyRefreshLayout = findViewById(R.id.search_activity_swipe_refresh_layout);
        swipyRefreshLayout.setDirection(SwipyRefreshLayoutDirection.BOTTOM);
        swipyRefreshLayout.setAutomaticRefreshing(false);
        recyclerView = findViewById(R.id.recycler_view);
        manager = new GridLayoutManager(this, numberOfColumns);
        manager.setOrientation(GridLayoutManager.VERTICAL);
        prepareRecyclerView();
        // On first launch the query comes from the intent. After recreation the text saved from
        // the SearchView wins, so an edited query survives rotation.
        if (savedInstanceState == null) {
            toSearch = getIntent().getStringExtra(SEARCH_TAG);
        } else {
            toSearch = savedInstanceState.getString(SEARCH_TAG);
        }
        // The -1 default marks that there is no parent title to return to.
        titleId = getIntent().getLongExtra(TITLE_ID, -1);
        parentClassName = getIntent().getStringExtra(PARENT_CLASS);

        // Results arrive asynchronously, so recyclerView has no adapter until prepareTitles
        // installs one.
        getFilteredTitles(toSearch);
        ViewUtils.supportSetActivityOrientation(this);
        loadedLastPage = false;

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Relies on onCreateOptionsMenu having assigned searchView through prepareSearching.
        outState.putString(SEARCH_TAG, searchView.getQuery().toString());
    }

    public void setLoadedLastPage(boolean loadedLastPage) {
        this.loadedLastPage = loadedLastPage;
    }

    public void hideLoader() {
        progressBar.setVisibility(View.GONE);
        swipyRefreshLayout.setRefreshing(false);
    }

    private void loadMore() {
        // Uses the bottom refresh indicator rather than the full-screen overlay. The task receives
        // the page value from before the increment.
        swipyRefreshLayout.setRefreshing(true);

        GetCatalogueTask task = new GetCatalogueTask(this, toSearch, page);
        DownloadManager.getInstance().addToPriorityQueue(task);

        page++;
    }

    /**
     * Starts a fresh search: resets paging and queues a request with no page number, behind the
     * full-screen progress overlay.
     */
    private void getFilteredTitles(String query) {
        progressBar.setVisibility(View.VISIBLE);
        page = 1;
        loadedLastPage = false;
        toSearch = query;
        GetCatalogueTask task = new GetCatalogueTask(this, toSearch);
        DownloadManager.getInstance().addToPriorityQueue(task);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void prepareRecyclerView() {
        getWindowManager().getDefaultDisplay().getSize(size);
        // The arithmetic is integer, so the remainder is dropped: 1080 px with 2 columns gives
        // (1080 − 16) / 2 = 532, and 3 columns give 1056 / 3 = 352.
        pageWidth = (size.x - numberOfColumns*2 * MARGIN)/numberOfColumns;
        // Up to 60 off-screen views stay cached, and RecyclerView reuses them without rebinding,
        // so scrolling back does not queue their cover downloads again.
        recyclerView.setItemViewCacheSize(60);
        recyclerView.setHasFixedSize(true);
        manager.setSpanCount(numberOfColumns);
        recyclerView.setLayoutManager(manager);


        // Returning false lets the touch still drive scrolling. The keyboard is hidden on any
        // touch.
        recyclerView.setOnTouchListener((View v, MotionEvent event) -> {
            hideKeyboard();
            return false;
        });

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView rv, int newState) {
                hideKeyboard();
                super.onScrollStateChanged(rv, newState);
            }
        });
    }

    private void prepareToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_black_48dp);
            actionBar.setDisplayShowTitleEnabled(false);
        }
        // Tapping anywhere on the toolbar expands and focuses the search field. The null check
        // covers taps before the options menu exists.
        toolbar.setOnClickListener(v -> {
            if(searchView != null) {
                searchView.setIconifiedByDefault(true);
                searchView.setFocusable(true);
                searchView.setIconified(false);
                searchView.requestFocusFromTouch();
            }
        });
    }

    /**
     * Tablets get 3 columns in portrait and 5 in landscape; phones get 2 and 4. The orientation is
     * read when the activity is created.
     */
    private void setNumberOfColumns () {
        if (ApplicationUtils.isTabletDevice(this)) {
            if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
                numberOfColumns = 3;
            } else {
                numberOfColumns = 5;
            }
        } else {
            if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
                numberOfColumns = 2;
            } else {
                numberOfColumns = 4;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        prepareSearching(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item except search, including the home/up arrow, goes through back() before the
        // default handling.
        if (item.getItemId() != R.id.action_search) {
            back();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        back();
        super.onBackPressed();
    }

    private void back() {
        // Drops every queued task on the shared queue, including this screen's pending page and
        // cover requests.
        DownloadManager.getInstance().clearPriorityQueue();
        if (titleId != -1) {
            try {
                // The parent gets the title id and a cover_download flag. If the class cannot be
                // found, the error is only logged and this activity still finishes.
                Intent intent = new Intent(this, Class.forName(parentClassName));
                intent.putExtra(TITLE_ID, titleId);
                intent.putExtra("cover_download", true);
                startActivity(intent);
            } catch (ClassNotFoundException e) {
                Timber.e(e, "Problem with going to parent activity");
            }
        }
        finish();
    }
    private void prepareSearching(Menu menu) {
        SearchManager searchManager = (SearchManager)
                getSystemService(Context.SEARCH_SERVICE);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        searchView = (SearchView) searchItem.getActionView();
        // Shown expanded and prefilled with the current query. The false argument sets the text
        // without submitting, so no second search starts.
        searchView.setIconified(false);

        searchView.setQuery(toSearch, false);
        searchView.setQueryHint(getResources().getString(R.string.searchInCatalogue));
        // Looks up the platform's internal search button id by name so its icon can be replaced.
        int searchImgId = getResources().getIdentifier("android:id/search_button", null, null);
        ImageView searchButtonImageView = searchView.findViewById(searchImgId);
        searchButtonImageView.setImageResource(R.drawable.ic_search_black_48dp);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setOnQueryTextListener(this);
        // Removes focus so the keyboard does not open as soon as the menu appears.
        searchView.clearFocus();
    }

    public void appendTitles(List<Title> newTitles) {
        // The adapter holds this same list, so adding in place and notifying the range is enough.
        // With 20 titles and 10 new ones, size becomes 30, the notification starts at 21 with
        // count 10, and the grid scrolls to 21.
        titleList.addAll(newTitles);
        Objects.requireNonNull(recyclerView.getAdapter()).
                notifyItemRangeInserted(titleList.size() - newTitles.size() + 1, newTitles.size());
        recyclerView.smoothScrollToPosition(titleList.size() - newTitles.size() + 1);
    }

    public void prepareTitles(List<Title> titles, boolean filtered) {
        // filtered=false records the list as the unfiltered base in titles. Local filtering passes
        // true so the base is kept.
        titleList = titles;
        if(!filtered) {
            this.titles = titleList;
        }
        showEmptyView(titles);
        progressBar.setVisibility(View.GONE);
        swipyRefreshLayout.setRefreshing(false);
        hideKeyboard();
        // A new adapter is built on every call. showEmptyView has already set the flag that the
        // adapter's callbacks read.
        RecyclerAdapter titlesAdapter = prepareTitlesAdapter(titleList);
        recyclerView.setAdapter(titlesAdapter);
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {

            @Override
            public int getSpanSize(int position) {
                // Header rows and the empty-view row span every column; every other cell takes
                // one.
                return (titlesAdapter.isHeader(position) || showEmptyView) ? manager.getSpanCount() : 1;
            }
        });
    }

    public void hideKeyboard() {
        ViewUtils.hideSoftKeyboard(this);
    }

    private RecyclerAdapter<Title> prepareTitlesAdapter(final List<Title> titles) {
        RecyclerAdapter<Title> adapter = new RecyclerAdapter<>(titles);
        adapter.implementRecyclerAdapterMethods(new RecyclerAdapter.RecyclerAdapterMethods() {

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
                // In empty mode the single empty row needs no data.
                if (!showEmptyView) {
                    TitleViewHolder titleHolder = (TitleViewHolder) viewHolder;

                    titleHolder.loadData(titles.get(position));
                    viewHolder.itemView.setOnClickListener(v -> onTitleClick(position, titles));
                    downloadResizedCover(titles.get(position), titleHolder, position);

                    // Binding the final title triggers paging until setLoadedLastPage(true) stops
                    // it.
                    if (position == titles.size()-1 && !loadedLastPage) {
                        loadMore();
                    }
                }
            }

            private void downloadResizedCover(Title title, TitleViewHolder titleHolder, int position) {
                // pageWidth is truncated to int, passed through convertDpToPx, rounded, and sent
                // as a string alongside the cover task.
                String pageWidthString = Long.toString(Math.round(ApplicationUtils.convertDpToPx(getResources(), ((int)pageWidth))));
                DownloadCoverTask task = new DownloadCoverTask(SearchActivity.this, title, titleHolder, position, false);
                DownloadManager.getInstance().addToPriorityQueue(task, pageWidthString);
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

                if (!showEmptyView) {
                    View titleView = getLayoutInflater().inflate(R.layout.cover, parent, false);
                    FrameLayout coverCard = titleView.findViewById(R.id.coverCard2);
                    ViewGroup.LayoutParams params = coverCard.getLayoutParams();

                    // Cell height is pageWidth × 1.35, truncated: 532 gives 718.2, which becomes
                    // 718.
                    params.height = (int) (pageWidth * AVG_PAGE_RATIO);
                    coverCard.setLayoutParams(params);

                    return new TitleViewHolder(titleView);
                } else {
                    View emptyView = getLayoutInflater().inflate(R.layout.empty_list_item, parent, false);
                    return new EmptyViewHolder(emptyView);
                }
            }

            @Override
            public int getItemCount() {
                // Exactly one item in empty mode, so the empty layout shows.
                return showEmptyView ? 1 : titles.size();
            }
        });
        // Sets a parallax header of wrap-content height above the grid, inflated without attaching
        // it to recyclerView.
        adapter.setParallaxHeader(getLayoutInflater().inflate(R.layout.enewspaper2, recyclerView, false), recyclerView, RecyclerView.LayoutParams.WRAP_CONTENT);

        return adapter;
    }


    private void onTitleClick(int position, List<Title> titles) {
        // Opening a title needs a network. Offline, only a toast appears.
        if (NetworkUtil.isNetworkActive(SearchActivity.this)) {
            Intent intent = new Intent(getApplicationContext(), IssueCatalogueActivity.class);
            intent.putExtra(TITLE_ID, titles.get(position).getTitleId());
            intent.putExtra("cover_download", true);
            startActivity(intent);
        } else {
            Toast.makeText(SearchActivity.this, R.string.offline_mode, Toast.LENGTH_LONG).show();
        }
    }

    public void showEmptyView(List<Title> titles) {
        // A null list and an empty list both switch on empty mode.
        if (titles == null || titles.isEmpty()) {
            swipyRefreshLayout.setRefreshing(true);
            showEmptyView = true;
        } else {
            swipyRefreshLayout.setRefreshing(false);
            showEmptyView = false;
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        hideKeyboard();

        // Returning true marks the submit as handled, so SearchView does not fire its own search
        // intent. Online runs a new server search; offline filters locally.
        if (NetworkUtil.isNetworkActive(this)) {
            getFilteredTitles(query);
        } else {
            sendTextToSearch(query);
        }
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Clearing the field restores the unfiltered list without a network call. Returning false
        // leaves the default behaviour in place.
        if (newText.isEmpty()) {
            prepareTitles(titles, false);
        }
        return false;
    }

    private void sendTextToSearch(String text) {
        List<Title> usedTitles = new ArrayList<>();
        for (Title t: titles) {
            // Case-insensitive substring match on the name, so "daily" matches "The Daily News".
            // Empty text keeps every title.
            if (text.equals("") || t.getName().toLowerCase().contains(text.toLowerCase())) {
                usedTitles.add(t);
            }
        }
        showEmptyView(usedTitles);
        progressBar.setVisibility(View.GONE);
        hideKeyboard();

        // Passes true so the filtered list does not replace the unfiltered base.
        prepareTitles(usedTitles, true);
    }
}
