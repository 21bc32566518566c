/*
 * Runs the main screen: a navigation drawer plus a content area holding either the recommended
 * list, opened through the drawer, or a HistoryFragment. A local broadcast receiver for
 * background-download events is registered in onCreate and removed in onDestroy. Each resume
 * applies the orientation-lock preference, then starts the background download service or notifies
 * the running one. When the user is logged in and online, the Firebase token is queued for upload.
 * A search submitted online opens SearchActivity; an offline or cleared query is sent out as a
 * broadcast.
 */
package pl.raldefen.reader.activity;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SearchView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renrator.android.pdfviewer.R;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.Objects;

import pl.raldefen.reader.DownloadManager;
import pl.raldefen.reader.ReaderApplication;
import pl.raldefen.reader.backgroundDownload.BackgroundDownloadReceiver;
import pl.raldefen.reader.backgroundDownload.BackgroundDownloadService;
import pl.raldefen.reader.fragment.HistoryFragment;
import pl.raldefen.reader.navigation.NavigationDrawerFragment;
import pl.raldefen.reader.task.SendFirebaseTokenTask;
import pl.raldefen.reader.utils.ApplicationUtils;
import pl.raldefen.reader.utils.CoverCache;
import pl.raldefen.reader.utils.NetworkUtil;
import pl.raldefen.reader.utils.PrefUtils;

import timber.log.Timber;

public class TitleActivity extends AppCompatActivity implements SearchView.OnQueryTextListener {

    public static final String TAG = "TitleActivity";
    /**
     * Intent extra naming a category to open in the drawer; 0 means none.
     */
    public static final String CATEGORY_ID = "CATEGORY_ID";
    public static final int CATEGORY_TYPE = 0;

    private NavigationDrawerFragment navigationDrawerFragment;
    private HistoryFragment historyFragment;
    private FrameLayout progressBar;
    private SearchView searchView;
    private Toolbar toolbar;

    private BackgroundDownloadReceiver receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_title);
        Timber.d("onCreate");

        progressBar = findViewById(R.id.progress_bar);
        // The toolbar must exist before the drawer's setup receives it. The drawer must exist
        // before prepareContentFragment may call showRecommended, and before its view is resized.
        prepareToolbar();
        prepareNavigationDrawer();
        prepareContentFragment();
        setNavigationDrawerLayoutToOrientation();

        // A non-zero id, as from a notification, opens that category of CATEGORY_TYPE in the
        // drawer.
        Long categoryId = getIntent().getLongExtra(CATEGORY_ID, 0);
        if(!categoryId.equals(0L)) {
            navigationDrawerFragment.showNotificationCategory(CATEGORY_TYPE, categoryId);
        }

        // Listens only through LocalBroadcastManager for this action and the default category.
        // onDestroy unregisters the same instance.
        IntentFilter filter = new IntentFilter("pl.raldefen.reader.BROADCAST");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        receiver = new BackgroundDownloadReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);

        Timber.d("before firebase init");

        // The token is queued only when the user is logged in and a network is active; otherwise
        // the reason is just logged.
        if (ApplicationUtils.isLogged(getApplicationContext()) && NetworkUtil.isNetworkActive(this))
            uploadFirebaseToken();
        else
            Timber.d("don't send firebaseToken, because user isn't logged or is problem with connection");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setNavigationDrawerLayoutToOrientation();
    }

    private void setNavigationDrawerLayoutToOrientation() {
        // Phones only: in landscape the drawer is 300 dp wide, and in portrait it fills the width.
        // Tablets keep their layout width.
        if(!ApplicationUtils.isTabletDevice(this)) {
            if(Configuration.ORIENTATION_LANDSCAPE == getResources().getConfiguration().orientation) {
                ViewGroup.LayoutParams params = navigationDrawerFragment.getView().getLayoutParams();
                params.width = ApplicationUtils.convertDpToPx(getResources(), 300);
                navigationDrawerFragment.getView().setLayoutParams(params);
            } else {
                ViewGroup.LayoutParams params = navigationDrawerFragment.getView().getLayoutParams();
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                navigationDrawerFragment.getView().setLayoutParams(params);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }

    @Override
    protected void onResume() {
        // With the lock preference set, the current orientation is pinned. Otherwise UNSPECIFIED
        // lets the system choose.
        if(PrefUtils.getFromPrefs(getApplicationContext(), "PREFS_LOCK_SCREEN", false)) {
            if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
        // Runs on every resume, not only the first.
        startBackgroundDownload();
        super.onResume();
    }


    public void showLoader() {
        // These are no-ops unless prepareContentFragment created the history fragment.
        if (historyFragment != null) {
            historyFragment.startSwiping();
        }
    }

    public void hideLoader() {
        if (historyFragment != null) {
            historyFragment.stopSwiping();
        }
    }

    public void hideMainLoader() {
        progressBar.setVisibility(View.GONE);
    }

    private void prepareContentFragment() {
        // Skips fragment work when the activity is already closing. historyFragment is assigned
        // only in the else branch.
        if (!isFinishing()) {
            Timber.d("prepareContentFragment");
            // this one account, and users without bought titles, start on the recommended list
            if (PrefUtils.getFromPrefs(this, "PREFS_LOGIN_USERNAME_KEY", "") != null && PrefUtils.getFromPrefs(this, "PREFS_LOGIN_USERNAME_KEY", "").equals("11e7e2b5c2df55621e990a0fe167b7de") || CoverCache.countOfBoughtTitles == null || CoverCache.countOfBoughtTitles == 0) {
                navigationDrawerFragment.showRecommended();
            } else {
                FragmentTransaction contentTransaction = getSupportFragmentManager().beginTransaction();
                contentTransaction.replace(R.id.title_content_fragment, (historyFragment = new HistoryFragment()));
                // Allows the commit even after state has been saved, at the cost that the
                // transaction may be lost on restore.
                contentTransaction.commitAllowingStateLoss();
            }
        }
    }

    /**
     * Unlike SearchActivity, there is no up arrow. A tap anywhere on the toolbar expands and
     * focuses the search field once the menu exists.
     */
    private void prepareToolbar() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
        }

        toolbar.setOnClickListener(v -> {
            if(searchView != null) {
                searchView.setIconifiedByDefault(true);
                searchView.setFocusable(true);
                searchView.setIconified(false);
                searchView.requestFocusFromTouch();
            }
        });
    }

    private void prepareNavigationDrawer() {
        // Throws NullPointerException at once if the layout lacks the drawer fragment, instead of
        // failing later.
        navigationDrawerFragment = (NavigationDrawerFragment) Objects
                .requireNonNull(getSupportFragmentManager().findFragmentById(R.id.fragment_drawer));
        navigationDrawerFragment.setup(R.id.fragment_drawer, findViewById(R.id.drawer_layout), toolbar);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        prepareSearching(menu);
        return true;
    }

    private void prepareSearching(Menu menu) {
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        // Left collapsed and empty, unlike SearchActivity, which expands and prefills its field.
        searchView = (SearchView) searchItem.getActionView();
        searchView.setQueryHint(getResources().getString(R.string.searchInCatalogue));
        int searchImgId = getResources().getIdentifier("android:id/search_button", null, null);
        ImageView searchButtonImageView = searchView.findViewById(searchImgId);
        searchButtonImageView.setImageResource(R.drawable.ic_search_black_48dp);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setOnQueryTextListener(this);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        hideKeyboard();

        if (NetworkUtil.isNetworkActive(this)) {
            // SearchActivity reads SEARCH_TAG on first creation. No TITLE_ID is sent, so its
            // titleId stays -1 and its back() reopens nothing.
            Intent intent = new Intent(this, SearchActivity.class);
            intent.putExtra(SearchActivity.SEARCH_TAG, query);
            startActivity(intent);
        } else {
            sendTextToSearch(query);
        }
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // An empty query is broadcast like an offline search, so a cleared field resets the
        // filter.
        if (newText.isEmpty()) {
            sendTextToSearch(newText);
        }
        return false;
    }

    private void sendTextToSearch(String text) {
        // Sent with Context.sendBroadcast, not the LocalBroadcastManager used for the receiver
        // above, with the text in the SEARCH extra.
        Intent intent = new Intent();
        intent.setAction("pl.raldefen.broadcast.SEARCH");
        intent.putExtra("SEARCH", text);
        sendBroadcast(intent);
    }

    public void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager)
                getSystemService(Context.INPUT_METHOD_SERVICE);

        View v = getCurrentFocus();
        // Hides the keyboard only when a view has focus, since the window token comes from that
        // view.
        if (v != null) {
            inputManager.hideSoftInputFromWindow(v.getWindowToken(),
                    0);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    private void startBackgroundDownload() {
        Timber.d("startBackgroundDownload");
        if (NetworkUtil.canStartBackgroundDownload(getApplicationContext())) {
            Timber.d("canStartBackgroundDownload");
            // If the service is already running, a BACKGROUND_ACTION broadcast with
            // DOWNLOAD_RUNNING_ACTION true goes out instead of a second start.
            if (((ReaderApplication) getApplication()).isNotificationServiceRunning()) {
                Intent intent = new Intent();
                intent.setAction("BACKGROUND_ACTION");
                intent.putExtra("DOWNLOAD_RUNNING_ACTION", true);
                sendBroadcast(intent);
            } else {
                startService(new Intent(getApplicationContext(), BackgroundDownloadService.class));
            }
        } else {
            Timber.d("cantStartBackgroundDownload");
        }
    }

    @Override
    public void onBackPressed() {
        // Back never closes the screen directly. The dialog cannot be cancelled, and only Yes
        // finishes.
        new AlertDialog.Builder(this)
                .setMessage(R.string.msg_onExit)
                .setCancelable(false)
                .setPositiveButton(R.string.common_yes, (dialogInterface, i) -> finish())
                .setNegativeButton(R.string.common_no, null).show();
    }

    private void uploadFirebaseToken() {
        // getToken can return null before a token exists. The log records only whether one was
        // received, never its value.
        String firebaseToken = FirebaseInstanceId.getInstance().getToken();
        Timber.d("firebaseToken received: %s", firebaseToken != null);
        // Null or empty tokens are not sent.
        if (firebaseToken != null && !firebaseToken.isEmpty()) {
            Timber.d("Sending firebase token to server");
            SendFirebaseTokenTask task = new SendFirebaseTokenTask(this, firebaseToken);
            DownloadManager.getInstance().addToPriorityQueue(task);
        }
    }
}
