/*
 * Base screen that lists a title's issues in a RecyclerView with a parallax header; subclasses
 * fetch pages (readMore), react to taps (onIssueClick) and report an empty load. onCreate builds
 * the layout and calls initDownloadIssues, which a subclass extends to queue the first page.
 * Loaded lists then arrive through prepareIssues, which builds a new adapter, and through
 * appendIssues, which grows issueList for later pages. Binding the last row asks for the next
 * page, and each row queues a cover download sized to a quarter of the window width. Search either
 * opens SearchActivity when online or filters issueList into searchIssueList offline, and the
 * search flag tells the other methods which list is shown.
 */
package pl.raldefen.reader.activity.issueCatalogue;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SearchView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renrator.android.pdfviewer.R;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import pl.raldefen.reader.DownloadManager;
import pl.raldefen.reader.ReaderApplication;
import pl.raldefen.reader.activity.SearchActivity;
import pl.raldefen.reader.activity.issueDatails.IssueDetailsActivity;
import pl.raldefen.reader.adapter.RecyclerAdapter;
import pl.raldefen.reader.backgroundDownload.BackgroundDownloadService;
import pl.raldefen.reader.backgroundDownload.UpdateIssueMessage;
import pl.raldefen.reader.database.issue.IIssueDao;
import pl.raldefen.reader.model.Issue;
import pl.raldefen.reader.task.DownloadCoverTask;
import pl.raldefen.reader.utils.ApplicationUtils;
import pl.raldefen.reader.utils.DbTools;
import pl.raldefen.reader.utils.FileTools;
import pl.raldefen.reader.utils.NetworkUtil;
import pl.raldefen.reader.utils.PrefUtils;
import pl.raldefen.reader.utils.ViewUtils;
import pl.raldefen.reader.view.SwipyRefreshLayoutSpec;
import pl.raldefen.reader.viewHolder.IssueViewHolder;

import timber.log.Timber;

public abstract class IssueActivity extends AppCompatActivity implements SearchView.OnQueryTextListener {

    /**
     * Intent extra keys read in initDownloadIssues: the title whose issues are listed, and whether
     * DownloadCoverTask should save covers.
     */
    public static final String TITLE_ID = "title_id";
    public static final String COVER_DOWNLOAD = "cover_download";

    protected IIssueDao issueDao;

    protected List<Issue> issueList;

    /**
     * Holds the per-row download-state subscriptions; cleared in onDestroy.
     */
    private CompositeDisposable compositeDisposable = new CompositeDisposable();

    private RecyclerView recyclerView;
    private RecyclerAdapter<Issue> issueAdapter;

    /**
     * Next page number to request; reset to 0 in initDownloadIssues and advanced by subclasses.
     */
    protected int page;

    protected Long titleId;
    private boolean fromNotification;

    protected FrameLayout progressBar;
    /**
     * Target cover width in pixels as a string, computed once in initLayout and passed with each
     * cover task.
     */
    private String widthString;

    private SwipyRefreshLayoutSpec swipyRefreshLayout;

    private SearchView searchView;

    private static final double WIDTH_RATIO = 0.25;

    protected boolean saveCover = false;

    /**
     * Filtered issues shown during an offline search; each offline search clears and refills it.
     */
    protected List<Issue> searchIssueList = new ArrayList<>();

    /**
     * True while the adapter shows searchIssueList instead of issueList; set by the last
     * prepareIssues call.
     */
    protected boolean search = false;

    /**
     * Data index of the last tapped row, redrawn in onResume after coming back from the details
     * screen; -1 means none.
     */
    private int positionToRefresh = -1;

    @Override
    protected void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_issue);
        Timber.d("onCreate");
        // Computed before initDownloadIssues, so the first list that arrives can open the details
        // screen.
        fromNotification = isFromNotification();
        if (fromNotification) {
            Timber.d("from notification");
        }
        initLayout();
        initDownloadIssues();
    }

    private boolean isFromNotification() {
        final Bundle extras = getIntent().getExtras();
        if (extras == null) {
            return false;
        } else {
            // Only the presence of the key matters, not its value.
            return extras.keySet().contains("fromNotification");
        }
    }

    private void initLayout() {
        progressBar = findViewById(R.id.progress_bar_issue);
        // Example: a 1080-pixel-wide window gives floor(1080 × 0.25) = 270, so covers are
        // requested at width "270".
        int widthToResize = (int) Math.floor(getWindowSize().x * WIDTH_RATIO);
        widthString = Integer.toString(widthToResize);
        prepareToolbar();
        prepareDao();
        prepareRecyclerView();
        prepareRefreshLayout();
        ViewUtils.supportSetActivityOrientation(this);
    }

    private void prepareRefreshLayout() {
        swipyRefreshLayout = findViewById(R.id.search_activity_swipe_refresh_layout);
        swipyRefreshLayout.setOnRefreshListener(direction -> {
            Timber.d("start refresh");
            // Swiping the refresh layout in either direction loads the next page; appendIssues
            // stops the spinner.
            readMore();
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered here and unregistered in onPause, so updates only arrive while the screen is
        // in the foreground and each register has a matching unregister.
        EventBus.getDefault().register(this);
        startBackgroundDownload();
        // Redraws the row opened last, so it picks up any change to that issue made while the user
        // was away.
        if (positionToRefresh != -1) {
            // adapter positions are shifted by one because of the parallax header
            issueAdapter.notifyItemChanged(positionToRefresh + 1);
        }
    }

    private void startBackgroundDownload() {
        Timber.d("startBackgroundDownload");
        // If the network allows, a service that is already running gets a broadcast instead of
        // being started a second time; otherwise the service is started.
        if (NetworkUtil.canStartBackgroundDownload(getApplicationContext())) {
            Timber.d("canStartBackgroundDownload");
            if (((ReaderApplication) getApplication()).isNotificationServiceRunning()) {
                final Intent intent = new Intent();
                intent.setAction("BACKGROUND_ACTION");
                intent.putExtra("DOWNLOAD_RUNNING_ACTION", true);
                sendBroadcast(intent);
            } else {
                this.startService(new Intent(this.getApplicationContext(), BackgroundDownloadService.class));
            }
        } else {
            Timber.d("can'tStartBackgroundDownload");
        }
    }

    protected void initDownloadIssues() {
        // Subclasses call this first and then queue a page, so page must be reset before they read
        // it.
        page = 0;
        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // getLong returns 0 when the key is absent, so titleId is set whenever extras exist
            // and stays null only when the intent has none.
            titleId = extras.getLong(TITLE_ID);
            saveCover = extras.getBoolean(COVER_DOWNLOAD);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    private void prepareDao() {
        issueDao = DbTools.getIssueDao(getApplicationContext());
    }

    private void prepareRecyclerView() {
        Timber.d("prepareRecyclerView");
        recyclerView = findViewById(R.id.recycler_view);
        final LinearLayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setHasFixedSize(true);
        // A large view cache keeps bound rows and their covers instead of rebinding them while
        // scrolling; prepareIssues later lowers it to 100.
        recyclerView.setItemViewCacheSize(200);
        recyclerView.setLayoutManager(mLayoutManager);
    }

    private Point getWindowSize() {
        final Display display = getWindowManager().getDefaultDisplay();
        final Point size = new Point();
        display.getSize(size);
        return size;
    }

    private void prepareToolbar() {
        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_black_48dp);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        // Tapping anywhere on the toolbar expands and focuses the search field; searchView stays
        // null until the options menu has been created.
        toolbar.setOnClickListener(v -> {
            if (searchView != null) {
                searchView.setIconifiedByDefault(true);
                searchView.setFocusable(true);
                searchView.setIconified(false);
                searchView.requestFocusFromTouch();
            }
        });
    }

    /**
     * Called with each new list, whether full or a search result; it replaces the adapter, so row
     * state starts over.
     */
    public void prepareIssues(final List<Issue> issueList, final boolean search) {
        this.search = search;
        hideProgressBar();
        if (search) {
            searchIssueList = issueList;
        } else {
            this.issueList = issueList;
        }
        // Filters the passed list in place, and that list is the same object stored just above, so
        // the stored list also loses its hidden issues.
        removeHidden(issueList);
        issueAdapter = new RecyclerAdapter<>(issueList);
        issueAdapter.implementRecyclerAdapterMethods(new RecyclerAdapter.RecyclerAdapterMethods() {
            @Override
            public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, final int position) {
                final IssueViewHolder issueViewHolder = (IssueViewHolder) holder;
                // Rows read from the list passed to prepareIssues rather than from the fields, so
                // the adapter keeps showing that list until the next prepareIssues call.
                loadDataAndPrepareMenu(issueViewHolder, issueList.get(position));
                holder.itemView.setOnClickListener(v -> {
                    // Disabling the row blocks repeat taps while the subclass opens the issue;
                    // IssueCatalogueActivity enables it again after starting the details screen.
                    v.setClickable(false);
                    v.setEnabled(false);
                    positionToRefresh = position;
                    onIssueClick(position, v);
                });
                issueViewHolder.initCover();
                downloadResizedCover(issueList.get(position), issueViewHolder, position);
                // load the next page when the last item becomes visible
                if (!search) {
                    // Example: with 20 issues, binding position 19 calls readMore; this never
                    // happens while a search list is shown.
                    if (position == issueList.size() - 1) {
                        readMore();
                    }
                }
            }

            private void downloadResizedCover(final Issue issue, final IssueViewHolder viewHolder, final int position) {
                // Covers go on the shared DownloadManager priority queue with the width computed
                // in initLayout.
                final DownloadCoverTask coverTask = new DownloadCoverTask(IssueActivity.this, issue, viewHolder, position, saveCover);
                DownloadManager.getInstance().addToPriorityQueue(coverTask, widthString);
            }

            @NonNull
            @Override
            public IssueViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
                return getIssueViewHolder(parent, issueList);
            }

            @Override
            public int getItemCount() {
                return issueList.size();
            }
        });

        final View header = this.getLayoutInflater().inflate(R.layout.enewspaper2, recyclerView, false);
        // The header takes adapter position 0, which is why each notify call in this class adds 1
        // to a list index.
        this.issueAdapter.setParallaxHeader(header, this.recyclerView, RecyclerView.LayoutParams.WRAP_CONTENT);
        recyclerView.setAdapter(issueAdapter);
        recyclerView.setItemViewCacheSize(100);
        recyclerView.setHasFixedSize(true);
        recyclerView.setDrawingCacheEnabled(true);
        progressBar.setVisibility(View.GONE);

        // Opens the details of the first issue straight away, once, as soon as a list has one.
        if (fromNotification && !issueList.isEmpty()) {
            Timber.d("from notification");
            // Cleared so that later lists, such as the next page or a search result, do not open
            // the details screen again.
            fromNotification = false;
            Intent intent = new Intent(this, IssueDetailsActivity.class);
            intent.putExtra("issue_id_tag", issueList.get(0).getIssueId());
            intent.putExtra("issue_tag", issueList.get(0));
            startActivity(intent);
        } else {
            Timber.d("not from notification");
        }
    }

    /**
     * Only works after prepareIssues has set issueList and issueAdapter.
     */
    public void appendIssues(final List<Issue> issues) {
        removeHidden(issues);
        int sizeBeforeAppend = issueList.size();
        issueList.addAll(issues);
        for (int i = 0; i < issues.size(); i++) {
            // Example: with 10 issues shown and 3 appended, items 11, 12 and 13 are inserted, each
            // one past its list index because of the header.
            issueAdapter.notifyItemInserted(sizeBeforeAppend + i + 1);
        }
        // Ends the spinner started by a swipe refresh.
        swipyRefreshLayout.setRefreshing(false);
    }

    protected IssueViewHolder getIssueViewHolder(final ViewGroup parent, final List<Issue> issues) {
        return new IssueViewHolder(getLayoutInflater().inflate(R.layout.issue_info, parent, false), issueDao, recyclerView, issues, this);
    }

    private void removeHidden(final List<Issue> issueList) {
        // Hidden issues are dropped unless PREFS_SHOW_HIDDEN is on; a null hidden flag counts as
        // visible.
        final boolean showHidden = PrefUtils.getFromPrefs(this, "PREFS_SHOW_HIDDEN", false);
        if (!showHidden) {
            // Removing through the iterator avoids a ConcurrentModificationException while walking
            // the list.
            for (final Iterator<Issue> issueIterator = issueList.iterator(); issueIterator.hasNext(); ) {
                final Issue issue = issueIterator.next();
                if (issue.getHidden() != null && issue.getHidden()) {
                    issueIterator.remove();
                }
            }
        }
    }

    /**
     * Queues the next page; called on a swipe and when the last row is bound.
     */
    protected abstract void readMore();

    /**
     * Gets the data index (without the header) and the tapped row, which arrives disabled.
     */
    protected abstract void onIssueClick(int position, View v);

    /**
     * The database lookup runs on the calling thread, the file-completeness check runs on an io
     * thread, and the label is set back on the main thread. The downloaded label shows only when
     * the issue is stored for the logged-in user and its files are complete.
     */
    protected void loadDataAndPrepareMenu(IssueViewHolder issueViewHolder, final Issue issue) {
        Long userId = ApplicationUtils.getLoggedUserId(getApplicationContext());
        Issue issueFromDb = issueDao.getIssueByIdAndUserId(issue.getIssueId(), userId);
        Disposable downloadDisposable = Observable.just(issue)
                .map(i -> issueFromDb != null && FileTools.isIssueDownloadedComplete(issue, this))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(downloaded -> {
                    if (downloaded) {
                        issueViewHolder.downloadedTextView.setVisibility(View.VISIBLE);
                    } else {
                        issueViewHolder.downloadedTextView.setVisibility(View.GONE);
                    }
                });
        // Kept so that onDestroy can drop pending results.
        compositeDisposable.add(downloadDisposable);

        issueViewHolder.loadData(issue);
        issueViewHolder.preparePopupMenu(issueFromDb);
    }

    public boolean isDownloadedCompletely(final Issue issue) {
        return FileTools.isIssueDownloadedComplete(issue, getApplicationContext());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        prepareSearching(menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        // Clearing before super.onDestroy stops subscriptions from touching row views after the
        // screen is gone.
        compositeDisposable.clear();
        super.onDestroy();
    }

    private void prepareSearching(final Menu menu) {
        final SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        final MenuItem searchItem = menu.findItem(R.id.action_search);
        searchView = (SearchView) searchItem.getActionView();
        searchView.setQueryHint(getResources().getString(R.string.searchInCatalogue));
        // Looks up the platform search button's id by name, so its icon can be replaced with the
        // app's own.
        int searchImgId = getResources().getIdentifier("android:id/search_button", null, null);
        ImageView v = searchView.findViewById(searchImgId);
        v.setImageResource(R.drawable.ic_search_black_48dp);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setOnQueryTextListener(this);
    }

    @Override
    public boolean onQueryTextSubmit(final String query) {
        sendTextToSearch(query);
        ViewUtils.hideSoftKeyboard(this);
        // Returning false leaves the SearchView's default submit handling in place.
        return false;
    }

    @Override
    public boolean onQueryTextChange(final String newText) {
        // Clearing the query shows the full list again and leaves search mode.
        if (newText.isEmpty()) {
            prepareIssues(issueList, false);
        }
        return false;
    }

    private void sendTextToSearch(final String query) {
        if (NetworkUtil.isNetworkActive(this)) {
            // An online search goes to SearchActivity, which gets the query, the title and this
            // class's name, and this screen closes.
            searchOnline(query);
        } else {
            searchOffline(query);
        }
    }

    private void searchOnline(final String query) {
        final Intent intent = new Intent(this, SearchActivity.class);
        intent.putExtra("search_tag", query);
        intent.putExtra("title_id", titleId);
        intent.putExtra("parent_class", this.getClass().getName());
        startActivity(intent);
        finish();
    }

    private void searchOffline(final String query) {
        searchIssueList.clear();
        for (final Issue issue : issueList) {
            // Matches name or number, ignoring case; an empty query keeps every issue. Example:
            // the query "Mar" matches an issue named "march".
            if (query.equals("") || issue.getName().toLowerCase().contains(query.toLowerCase()) || issue.getNumber().toLowerCase().contains(query.toLowerCase())) {
                searchIssueList.add(issue);
            }
        }
        // Shows the filtered list in search mode, so reaching its last row does not load more
        // pages.
        prepareIssues(searchIssueList, true);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        // Any item other than search, such as the up arrow, clears the DownloadManager priority
        // queue, where cover and page tasks were queued, and closes the screen.
        if (id != R.id.action_search) {
            DownloadManager.getInstance().clearPriorityQueue();
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    public abstract void informThereIsNoIssues();

    public void hideProgressBar() {
        progressBar.setVisibility(View.GONE);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final UpdateIssueMessage updateIssueMsg) {
        Issue issue = updateIssueMsg.getIssue();
        Timber.d("received update form eventBus titleId: " + issue.getTitleId() + " titleId: " + issue.getTitleId());
        // Only updates for this screen's title count. Rows are matched by issue id in whichever
        // list is shown, and only the first match is refreshed.
        if (issue.getTitleId() != null) {
            if (issue.getTitleId().equals(titleId)) {
                long issueId = issue.getIssueId();
                boolean found = false;
                List<Issue> shownIssues = search ? searchIssueList : issueList;
                for (int i = 0; i < shownIssues.size() && !found; i++) {
                    if (issueId == shownIssues.get(i).getIssueId()) {
                        // Example: a match at list index 2 refreshes adapter item 3, past the
                        // header.
                        issueAdapter.notifyItemChanged(i + 1);
                        found = true;
                    }
                }
            }
        }
    }
}
