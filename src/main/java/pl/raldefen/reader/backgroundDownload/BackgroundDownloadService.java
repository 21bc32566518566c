/*
 * Runs in an IntentService worker thread to fetch the issues that
 * getReadNotDownloadedIssuesByUserId returns for the logged-in user. For each issue it fetches and
 * stores base.xml and parses it into a Pdf. It then fetches every page image, decrypted through
 * Decoder, and every thumbnail, with bounded retries. The issue is marked downloaded when few
 * enough page images failed. Progress goes out as local broadcasts whose STATUS is START, UPDATE,
 * FINISH or STOP, plus an EventBus UpdateIssueMessage for each marked issue. A StopReceiver flips
 * the shared continueDownload flag, which the loops check before each issue and each page.
 */
package pl.raldefen.reader.backgroundDownload;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.greenrobot.eventbus.EventBus;
import org.simpleframework.xml.core.Persister;

import pl.raldefen.reader.ReaderApplication;
import pl.raldefen.reader.database.issue.IIssueDao;
import pl.raldefen.reader.model.Issue;
import pl.raldefen.reader.model.Page;
import pl.raldefen.reader.model.Pdf;
import pl.raldefen.reader.retrofit.ConnectionTool;
import pl.raldefen.reader.utils.ApplicationUtils;
import pl.raldefen.reader.utils.DbTools;
import pl.raldefen.reader.utils.Decoder;
import pl.raldefen.reader.utils.FileTools;
import pl.raldefen.reader.utils.NetworkUtil;

import retrofit2.Response;

import timber.log.Timber;

public class BackgroundDownloadService extends IntentService {

    /**
     * These status values travel under STATUS, and the receiver matches them with equals, so both
     * sides must use these exact strings.
     */
    public static final String START_DOWNLOAD = "START_DOWNLOAD";
    public static final String FINISH_DOWNLOAD = "FINISH_DOWNLOAD";
    public static final String UPDATE_DOWNLOAD = "UPDATE_DOWNLOAD";
    public static final String STOP_DOWNLOAD = "STOP_DOWNLOAD";
    /**
     * DOWNLOADED holds a zero-based issue index; TO_DOWNLOAD holds the number of issues in the
     * run.
     */
    public static final String DOWNLOADED = "DOWNLOADED";
    public static final String STATUS = "pl.raldefen.reader.STATUS";
    public static final String TO_DOWNLOAD = "TO_DOWNLOAD";

    private IIssueDao issueDao;
    private StopReceiver receiver;
    private Long loggedUserId;
    /**
     * StopReceiver writes this flag and the download loops read it. When it is false, the next
     * issue or page check sends STOP and returns.
     */
    private boolean continueDownload = true;
    /**
     * Counts page images still missing after retries for the current issue. It is reset for each
     * issue and must stay below 5 for the issue to be marked.
     */
    private int errorsInIssue = 0;


    public BackgroundDownloadService() {
        super("BackgroundDownloadService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Listens for the BACKGROUND_ACTION broadcast that pauses or resumes. It is unregistered
        // in onDestroy so it does not outlive the service.
        IntentFilter filter = new IntentFilter("BACKGROUND_ACTION");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        receiver = new StopReceiver();
        registerReceiver(receiver, filter);
        // The DAO and the user id are read once per service instance and used by every query and
        // update in the run.
        this.issueDao = DbTools.getIssueDao(this.getApplicationContext());
        loggedUserId = ApplicationUtils.getLoggedUserId(this.getApplicationContext());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
    }

    @Override
    protected void onHandleIntent(@Nullable Intent workIntent) {
        // With no active network the intent is dropped and nothing is broadcast.
        if (NetworkUtil.isNetworkActive(getApplicationContext())) {
            Timber.d("startDownload from onHandleIntent");
            startDownload();
        }
    }

    private void startDownload() {
        Timber.i("startDownload");
        List<Issue> issuesToDownload = getIssuesToDownload();
        // An empty list sends no broadcast at all, so no notification appears.
        if (issuesToDownload.size() > 0) {
            sendNotificationDownloadingStart(issuesToDownload.size());
            downloadIssues(issuesToDownload);
            // A pause has already sent STOP; only a run that was not paused is completed.
            if (continueDownload) {
                finishDownload();
            }
        }
    }

    private void sendNotificationDownloadingStart(int size) {
        Intent localIntent = new Intent("pl.raldefen.reader.BROADCAST");
        localIntent.putExtra(STATUS, START_DOWNLOAD);
        localIntent.putExtra(TO_DOWNLOAD, size);
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
    }

    public void downloadIssues(List<Issue> issues) {
        for (int i = 0; i < issues.size(); i++) {
            if (!continueDownload) {
                stopDownload();
                return;
            }
            errorsInIssue = 0;
            Issue issue = issues.get(i);
            // A null file, from a connection failure, an empty body or a write failure, skips the
            // issue with no progress broadcast.
            File xmlFile = this.downloadSaveBaseXml(issue);
            if (xmlFile != null) {
                Pdf pdf;
                try {
                    Persister serializer = new Persister();
                    // A parse error, or any exception from the page downloads, lands in the catch
                    // below.
                    pdf = serializer.read(Pdf.class, xmlFile);
                    downloadIssuePages(pdf, issue);
                    // If the run was paused during the pages, it restarts from a fresh query
                    // instead of marking this issue. While the flag stays false, the new pass
                    // sends START and then STOP at its first check.
                    if (!continueDownload) {
                        Timber.d("startDownload from downloadIssues");
                        startDownload();
                        return;
                    }
                } catch (Exception e) {
                    // An issue whose base.xml or pages fail is not marked as downloaded.
                    Timber.e(e, "Problem with parsing base xml file");
                    continue;
                }
                Issue entityIssue = issueDao.getIssueByIdAndUserId(issue.getIssueId(), loggedUserId);
                // Up to 4 missing page images still allow marking; missing thumbnails are never
                // counted.
                if (entityIssue != null && errorsInIssue < 5) {
                    entityIssue.setDownloaded(true);
                    issueDao.updateIssue(entityIssue);
                    // The zero-based index i is passed as is, and the receiver adds 1 for display.
                    updateProgressInNotification(i, issues.size());
                    updateProgressInUI(issue);
                }
            }
        }
    }

    void updateProgressInUI(Issue issue) {
        EventBus.getDefault().post(new UpdateIssueMessage(issue));
    }

    private File downloadSaveBaseXml(Issue issue) {
        Response response;
        try {
            // blockingGet waits for the response on this worker thread. Any thrown error returns
            // null and skips the issue.
            response = ReaderApplication.webService.getBaseXml(issue.getIssueId())
                    .blockingGet();
        } catch (Exception e) {
            Timber.e(e, "Problem with connection");
            return null;
        }
        InputStream inputStream = ConnectionTool.getResponseBodyInputStream(response);
        if (inputStream != null) {
            try {
                // The whole body is read into memory as a string before it is written to disk.
                String baseXmlContent = IOUtils.toString(inputStream);
                return this.writeBaseXmlFile(issue, baseXmlContent);
            } catch (Exception e) {
                Timber.e(e, "Problem with parsing response content");
            }
        }
        return null;
    }

    private void stopDownload() {
        Intent localIntent = new Intent("pl.raldefen.reader.BROADCAST");
        localIntent.putExtra(STATUS, STOP_DOWNLOAD);
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
    }

    private void finishDownload() {
        Intent localIntent = new Intent("pl.raldefen.reader.BROADCAST");
        localIntent.putExtra(STATUS, FINISH_DOWNLOAD);
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
    }

    private void updateProgressInNotification(int current, int size) {
        Intent localIntent = new Intent("pl.raldefen.reader.BROADCAST");
        localIntent.putExtra(STATUS, UPDATE_DOWNLOAD);
        localIntent.putExtra(DOWNLOADED, current);
        localIntent.putExtra(TO_DOWNLOAD, size);
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
    }

    public void downloadIssuePages(Pdf pdf, Issue issue) {
        if (pdf != null) {
            List<Page> pages = pdf.getDocument().getPages();
            for (Page page : pages) {
                if (!continueDownload) {
                    stopDownload();
                    return;
                }
                // A page whose image file already exists is not fetched again, so a later run only
                // fills in what is missing.
                String pagePath = page.getPagePath(issue.getTitleId(), issue.getIssueId(), false, this.getApplicationContext());
                File imageFile = new File(pagePath);

                int i = 0;
                // This allows at most 11 attempts (i from 0 to 10) and stops early once the file
                // exists or the network is gone. A failed save deletes the file, so exists() stays
                // false and the next attempt retries.
                while (!(imageFile.exists()) && i <= 10 &&
                        NetworkUtil.isNetworkActive(this.getApplicationContext())) {
                    downloadAndSave(issue.getIssueId(), page, imageFile, true);
                    i++;
                }
                if (!imageFile.exists()) {
                    errorsInIssue++;
                }
                String thumbPath = page.getThumbPath(issue.getTitleId(), issue.getIssueId(), this.getApplicationContext());
                File thumbFile = new File(thumbPath);
                i = 0;
                // The same 11-attempt limit applies as for page images, but a thumbnail still
                // missing afterwards adds no error.
                while (!(thumbFile.exists())) {
                    if (i > 10 || !NetworkUtil.isNetworkActive(this.getApplicationContext())) {
                        break;
                    }

                    this.downloadAndSave(issue.getIssueId(), page, thumbFile, false);
                    i++;
                }
            }
        }
    }

    protected void downloadAndSave(long issueId, Page page, File imageFile, boolean isPageImageFile) {
        // An exception from blockingGet is not caught here. It reaches the catch in
        // downloadIssues, which skips the rest of that issue.
        Response response = (isPageImageFile ?
                ReaderApplication.webService.getPdfPage(issueId, page.pagePdfFileName) :
                ReaderApplication.webService.getThumb(issueId, page.thumbFileName)).blockingGet();
        InputStream inputStream = ConnectionTool.getResponseBodyInputStream(response);

        if (isPageImageFile) {
            // Only page images pass through Decoder, keyed by this device's id; thumbnails are
            // saved as received.
            inputStream = Decoder.getInstance(ApplicationUtils.getDeviceId(getApplication().getContentResolver())).
                    cryptInputStream(inputStream);
        }

        if (inputStream != null) {
            saveFileOnDisc(imageFile, inputStream);
        }
    }

    private void saveFileOnDisc(File imageFile, InputStream inputStream) {
        try {
            FileUtils.copyInputStreamToFile(inputStream, imageFile);
        } catch (IOException e) {
            Timber.e(e, "Problem with saving file on disc");
            // Deleting the partial file keeps it from passing the exists() checks that drive
            // retries and the error count.
            imageFile.delete();
        }
    }

    private File writeBaseXmlFile(Issue issue, String baseXmlContent) {
        File baseXmlFile = null;
        try {
            String baseXmlRootPath = FileTools.getBaseXmlRootPath(this.getApplicationContext(), issue.getTitleId(), issue.getIssueId());
            File issueRootDir = new File(baseXmlRootPath);
            // A failed mkdirs is only logged. The write below still runs, and if it throws, null
            // is returned.
            if (!issueRootDir.exists() && !issueRootDir.mkdirs()) {
                Timber.e("Error here");
            }
            String baseXmlPath = FileTools.getBaseXmlPath(this.getApplicationContext(), issue.getTitleId(),
                    issue.getIssueId(), false);
            baseXmlFile = new File(baseXmlPath);
            FileUtils.write(baseXmlFile, baseXmlContent);

        } catch (Exception e) {
            Timber.e(e, "Problem with downloading base.xml");
            baseXmlFile = null;
        }
        return baseXmlFile;
    }

    /**
     * The loop processes the returned issues in list order, with the list index used as the
     * progress position.
     */
    private List<Issue> getIssuesToDownload() {
        return issueDao.getReadNotDownloadedIssuesByUserId(loggedUserId);
    }

    public class StopReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra counts as true. True resumes only a paused run, and false pauses.
            // Resuming only sets the flag; it does not start a new download.
            boolean isRunning = intent.getBooleanExtra("DOWNLOAD_RUNNING_ACTION", true);
            if (!continueDownload && isRunning) {
                continueDownload = true;
            } else if (!isRunning) {
                continueDownload = false;
            }
        }
    }
}
