/*
 * Shows a PDF issue full screen in a reader fragment, optionally preceded by a stored image
 * advertisement that hides after five seconds or when its bottom bar is tapped. While open it
 * keeps the screen on, can lock the orientation from a preference, and asks an already running
 * background download service to pause. Leaving through back or a menu item clears the
 * DownloadManager queues and resumes or starts that service. The saved-state flag
 * SHOW_ADVERTISMENT lets a recreated activity skip an advertisement already shown, and the
 * fragment toggles and retitles the toolbar through the public toolbar methods.
 */
package pl.raldefen.reader.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.renrator.android.pdfviewer.R;
import com.radaee.pdf.Global;
import com.squareup.picasso.Picasso;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.concurrent.TimeUnit;

import pl.raldefen.reader.DownloadManager;
import pl.raldefen.reader.ReaderApplication;
import pl.raldefen.reader.backgroundDownload.BackgroundDownloadService;
import pl.raldefen.reader.fragment.readerfragment.PDFReaderFragment;
import pl.raldefen.reader.utils.CoverCache;
import pl.raldefen.reader.utils.FileTools;
import pl.raldefen.reader.utils.NetworkUtil;
import pl.raldefen.reader.utils.PrefUtils;

import timber.log.Timber;

public class PDFReaderActivity extends AppCompatActivity {

    public static final String TAG = "PDFReaderActivity";
    public static final String TITLE_ID = "title_id";
    public static final String ISSUE_ID = "issue_id";
    public static final String ID_SUBSCRIPTION = "id_subscription";
    /**
     * Saved-state key; true or absent means the advertisement may still be shown, false suppresses
     * it.
     */
    public static final String SHOW_ADVERTISMENT = "SHOW_ADVERTISMENT";
    public static final String SAMPLE = "isSample";

    private String idSubscription;
    private PDFReaderFragment fragment;

    private Toolbar toolbar;
    private ImageView advertismentImageView;
    private View advertismentContainer;
    private boolean advertismentShown = false;
    private CompositeDisposable compositeDisposable = new CompositeDisposable();
    private FrameLayout readerFrameLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reader);
        Timber.d("onCreate");
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        advertismentImageView = findViewById(R.id.advertismentImageView);
        advertismentContainer = findViewById(R.id.advertisment_container);
        readerFrameLayout = findViewById(R.id.reader_content_fragment);

        // The subscription id is read from a static in CoverCache and selects the advertisement
        // image path, so it must be set before the advertisement check below.
        idSubscription = CoverCache.idSubscription;
        // Global.Init runs before the reader fragment is created in prepareReaderFragment.
        Global.Init(this);
        // The advertisement appears only if its image file exists and the saved state does not
        // suppress it. Otherwise the reader is visible immediately. A suppressed advertisement
        // counts as shown, so it stays suppressed at the next recreation too.
        advertismentShown = !isAdvertismentToShow(savedInstanceState);
        if (doesImageAdvertisment() && isAdvertismentToShow(savedInstanceState)) {
            prepareImageAdvertisment();
        } else {
            advertismentContainer.setVisibility(View.GONE);
            readerFrameLayout.setVisibility(View.VISIBLE);
        }
        prepareReaderFragment();
        prepareToolbar();
        stopBackgroundDownload();
        supportBlockScreenOrientation();
    }

    private boolean isAdvertismentToShow(Bundle savedInstanceState) {
        Timber.d("isAdvertismentToShow" + (savedInstanceState == null || savedInstanceState.getBoolean(SHOW_ADVERTISMENT, true)));
        // A null bundle, as on first launch, and a bundle without the key both count as true.
        return savedInstanceState == null || savedInstanceState.getBoolean(SHOW_ADVERTISMENT, true);
    }

    private void supportBlockScreenOrientation() {
        // When the lock preference is set, the orientation is pinned to whichever one the activity
        // was created in.
        boolean isScreenBlocked = PrefUtils.getFromPrefs(getApplicationContext(), "PREFS_LOCK_SCREEN", false);
        if (isScreenBlocked) {
            boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
            if (isPortrait)
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            else
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    private boolean doesImageAdvertisment() {
        boolean exists = getImageAdvertismentFile().exists();
        Timber.d("doesImageAdvertisment: %s", exists);
        return exists;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Worked example: on first launch with an image file, prepareImageAdvertisment sets
        // advertismentShown true, so false is saved and a rotation skips the advertisement;
        // without the file, advertismentShown stays false, true is saved, and the advertisement
        // can appear after recreation if the file exists by then.
        outState.putBoolean(SHOW_ADVERTISMENT, !advertismentShown);
        super.onSaveInstanceState(outState);
    }

    private void prepareImageAdvertisment() {
        advertismentImageView.setVisibility(View.VISIBLE);
        Picasso.with(this)
                .load(getImageAdvertismentFile())
                .into(advertismentImageView);

        readerFrameLayout.setVisibility(View.GONE);
        // The timer emits once after five seconds and hides the advertisement on the main thread,
        // where view changes must happen; adding it to compositeDisposable lets onDestroy cancel
        // it so it does not fire against a destroyed activity.
        Disposable disposable = Single.just(new Object())
                .subscribeOn(Schedulers.io())
                .delay(5, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(o -> hideAdvertisment());
        compositeDisposable.add(disposable);
        findViewById(R.id.advertisment_bottom_bar).setOnClickListener(v -> hideAdvertisment());
        advertismentShown = true;
    }

    private void hideAdvertisment() {
        // The visibility check makes repeated calls harmless, so the timer and a tap may both call
        // this method.
        if (advertismentContainer.getVisibility() == View.VISIBLE) {
            advertismentContainer.setVisibility(View.GONE);
            readerFrameLayout.setVisibility(View.VISIBLE);
        }
    }

    private File getImageAdvertismentFile() {
        return new File(FileTools.getImageAdvertismentPath(this, idSubscription));
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // The last page is saved through the fragment before the reference is dropped.
        fragment.saveLastPageNumber();
        fragment = null;
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Cancels a pending advertisement timer.
        compositeDisposable.dispose();
        super.onDestroy();
    }

    private void prepareReaderFragment() {
        // No fragment is added while the activity is finishing; commitAllowingStateLoss lets the
        // transaction commit even if state has already been saved.
        if (!isFinishing()) {
            FragmentManager manager = getSupportFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();
            fragment = new PDFReaderFragment();
            transaction.replace(R.id.reader_content_fragment, fragment);
            transaction.commitAllowingStateLoss();
        }
    }

    private void stopBackgroundDownload() {
        // A BACKGROUND_ACTION broadcast with DOWNLOAD_RUNNING_ACTION false is sent only when
        // NetworkUtil allows background download and the service is already running; no service is
        // started here.
        if (NetworkUtil.canStartBackgroundDownload(getApplicationContext())) {
            if (((ReaderApplication) getApplication()).isNotificationServiceRunning()) {
                Intent intent = new Intent();
                intent.setAction("BACKGROUND_ACTION");
                intent.putExtra("DOWNLOAD_RUNNING_ACTION", false);
                sendBroadcast(intent);
            }
        }
    }

    private void startBackgroundDownload() {
        Timber.d("startBackgroundDownload");
        if (NetworkUtil.canStartBackgroundDownload(getApplicationContext())) {
            // A running service is told to resume through the broadcast with true; otherwise the
            // service is started fresh.
            if (((ReaderApplication) getApplication()).isNotificationServiceRunning()) {
                Intent intent = new Intent();
                intent.setAction("BACKGROUND_ACTION");
                intent.putExtra("DOWNLOAD_RUNNING_ACTION", true);
                sendBroadcast(intent);
            } else {
                startService(new Intent(getApplicationContext(), BackgroundDownloadService.class));
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_pdf_reader, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_articles) {
            fragment.setArticlesVisibility();
        } else {
            // Every item other than the articles item, including the home arrow, leaves the
            // reader: queued downloads are dropped before the background download resumes.
            DownloadManager.getInstance().clearQueues();
            startBackgroundDownload();
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Same exit path as the menu: queues cleared, background download resumed, then default
        // back handling.
        DownloadManager.getInstance().clearQueues();
        startBackgroundDownload();
        super.onBackPressed();
    }

    private void prepareToolbar() {
        toolbar = findViewById(R.id.toolbar);
        // The toolbar starts hidden but is still installed as the action bar, so the menu and the
        // up arrow are available once it is shown.
        toolbar.setVisibility(View.GONE);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_black_48dp);
        }
    }

    public void setToolbarVisibility(String titleName, String issueNumber, String pageNumber) {
        // Toggles the toolbar; the title is refreshed only when the toolbar becomes visible.
        if (toolbar.getVisibility() == View.GONE) {
            changeToolbarTitle(titleName, issueNumber, pageNumber);
            toolbar.setVisibility(View.VISIBLE);
        } else {
            toolbar.setVisibility(View.GONE);
        }
    }

    public void changeToolbarTitle(String titleName, String issueNumber, String pageNumber) {
        // For example, titleName Weekly, issueNumber 12 and pageNumber 4 give Weekly 12 (X 4),
        // where X is the R.string.page text.
        toolbar.setTitle(titleName + " " + issueNumber + " (" + getString(R.string.page) + " " + pageNumber + ")");
    }
}
