/*
 * Replaces the inherited retry loop with its own flow. It first waits for the advertisement banner
 * download, then fetches base.xml through ReaderApplication.webService instead of
 * executeConnection, so the GenericTask retries and re-login do not apply here. parseXml accepts
 * the body only if it deserialises as Pdf, and then writes it to disc. The Boolean result has
 * three states: true when saved, false when the content is invalid or the write failed, and null
 * when the connection or body failed. onPostExecute reacts through whichever of the activity or
 * the fragment the task was built with.
 */
package pl.raldefen.reader.task;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.Toast;

import com.renrator.android.pdfviewer.R;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.ExecutionException;

import org.apache.commons.io.FileUtils;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

import pl.raldefen.reader.ReaderApplication;
import pl.raldefen.reader.activity.issueCatalogue.IssueHistoryActivity;
import pl.raldefen.reader.database.issue.IIssueDao;
import pl.raldefen.reader.fragment.readerfragment.PDFReaderFragment;
import pl.raldefen.reader.model.Issue;
import pl.raldefen.reader.model.Pdf;
import pl.raldefen.reader.retrofit.ConnectionTool;
import pl.raldefen.reader.utils.ApplicationUtils;
import pl.raldefen.reader.utils.ConnectionAddresses;
import pl.raldefen.reader.utils.DbTools;
import pl.raldefen.reader.utils.DialogTools;
import pl.raldefen.reader.utils.FileTools;

import retrofit2.Response;

import timber.log.Timber;

/**
 * Background task that downloads the advertisement banner and the base.xml of an issue,
 * validates the base.xml and saves it on disc.
 */
public class GetBaseXmlTask extends GenericTask<Void, Void, Boolean> implements CloneableTask {

    private static final String TAG = "GetBaseXmlTask";
    /**
     * Exactly one of activity and fragment is set by the public constructors; getActivity and
     * onPostExecute choose the path by which one is non-null.
     */
    private IssueHistoryActivity activity;
    private PDFReaderFragment fragment;
    private Long titleId;
    private Long issueId;
    private String idSubscription;

    public GetBaseXmlTask(IssueHistoryActivity activity, Long titleId, Long issueId, String idSubscription) {
        super(activity);
        this.activity = activity;
        this.titleId = titleId;
        this.issueId = issueId;
        this.idSubscription = idSubscription;
    }

    public GetBaseXmlTask(PDFReaderFragment fragment, Long titleId, Long issueId, String idSubscription) {
        super(fragment.getActivity());
        this.fragment = fragment;
        this.titleId = titleId;
        this.issueId = issueId;
        this.idSubscription = idSubscription;
    }

    /**
     * Used by cloneTask, since an AsyncTask can be executed only once; all fields are copied.
     */
    public GetBaseXmlTask(GetBaseXmlTask task) {
        super(task.activity);
        this.activity = task.activity;
        this.fragment = task.fragment;
        this.titleId = task.titleId;
        this.issueId = task.issueId;
        this.idSubscription = task.idSubscription;
    }

    @Override
    protected HashMap<String, String> getParameters() {
        return new HashMap<>();
    }

    @Override
    protected Activity getActivity() {
        // With no activity given, the fragment's activity is used, which is null while the
        // fragment is detached.
        return activity != null ? activity : fragment.getActivity();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            // execute().get() blocks this background thread until the banner task ends;
            // interruption or failure is only logged, and base.xml is fetched anyway.
            DownloadImageAdvertismentTask downloadImageAdvertismentTask = new DownloadImageAdvertismentTask(getActivity(), idSubscription);
            Bitmap adBanner = downloadImageAdvertismentTask.execute().get();
            downloadImageAdvertismentTask.updateFile(adBanner);
            Timber.d("task complete");
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        Response response;
        // Any exception gives null, which onPostExecute treats as a failed download, unlike false
        // for invalid content.
        try {
            response = ReaderApplication.webService
                    .getBaseXml(issueId)
                    .blockingGet();
        } catch (Exception e) {
            Timber.e(e, "Problem with connection");
            return null;
        }
        return parseXml(ConnectionTool.getResponseBodyContent(response));
    }

    @Override
    protected String getAddress() {
        // The overridden doInBackground does not call this.
        return ConnectionAddresses.getNewBaseXmlAddress(issueId);
    }

    /**
     * Null content stays null. Content that Persister cannot read as Pdf gives false without
     * touching the disc.
     */
    @Override
    protected Boolean parseXml(String xmlContent) {
        if (xmlContent == null) {
            return null;
        } else {
            Serializer serializer = new Persister();
            boolean baseXmlIsOk = true;
            try {
                serializer.read(Pdf.class, xmlContent);
            } catch (Exception exc) {
                baseXmlIsOk = false;
                Timber.e(exc);
            }
            return baseXmlIsOk ? writeBaseXmlFile(xmlContent) : false;
        }
    }

    @Override
    protected void onPostExecute(Boolean isFileSaved) {
        // Activity path: true marks the issue read and opens the reader. Null opens the reader
        // anyway if a base.xml is already on disc, otherwise shows an error and hides the progress
        // bar. False shows the no-session dialog.
        if (activity != null) {
            if (isFileSaved != null && isFileSaved) {
                markIssueRead();
                activity.getToPDFReaderActivity(titleId, issueId, idSubscription);
            } else if (isFileSaved == null) {
                File base = new File(FileTools.getBaseXmlPath(activity, titleId, issueId, false));
                if (base.exists()) {
                    Toast.makeText(activity, R.string.download_not_completed, Toast.LENGTH_LONG).show();
                    activity.getToPDFReaderActivity(titleId, issueId, idSubscription);
                } else {
                    Toast.makeText(activity, R.string.base_xml_download_problem, Toast.LENGTH_LONG).show();
                    activity.hideProgressBar();
                }
            } else {
                DialogTools.showNoSessionFreeDialog(activity);
            }
        } else if (fragment != null) {
            if (isFileSaved != null && isFileSaved) {
                fragment.preparePdfAndReDownloadPage();
            } else if (isFileSaved != null) {
                DialogTools.showNoSessionFreeDialog(fragment.getActivity());
            }
        }
        super.onPostExecute(isFileSaved);
    }

    /**
     * The root path is joined directly with "base.xml", so it must end with a separator. Any
     * exception makes the result false.
     */
    private Boolean writeBaseXmlFile(String xmlContent) {
        Timber.d("writeBaseXmlFile: start");
        boolean parsingOk = true;
        try {
            String baseXmlPath = FileTools.getBaseXmlRootPath(getActivity(), titleId, issueId);
            Timber.d("writeBaseXmlFile: " + baseXmlPath);
            File folder = new File(baseXmlPath);
            if (!folder.exists()) {
                folder.mkdirs();
            }
            File baseXml = new File(baseXmlPath + "base.xml");
            baseXml.getParentFile().mkdirs();
            FileUtils.write(baseXml, xmlContent);
        } catch (Exception exc) {
            Timber.e(exc, "Problem with downloading base.xml");
            parsingOk = false;
        }
        return parsingOk;
    }

    /**
     * Runs on the UI thread from onPostExecute; it looks up the issue by issue, title and
     * logged-in user id and stores the read flag.
     */
    private void markIssueRead() {
        IIssueDao dao = DbTools.getIssueDao(getContext());
        Long userId = ApplicationUtils.getLoggedUserId(getActivity().getApplicationContext());
        Issue issue = dao.getIssueByIdIssueIdTitleIdUser(issueId, titleId, userId);
        issue.setRead(true);
        dao.updateIssue(issue);
    }

    @Override
    public AsyncTask cloneTask() {
        return new GetBaseXmlTask(this);
    }

    @Override
    protected String getTag() {
        return TAG;
    }
}
