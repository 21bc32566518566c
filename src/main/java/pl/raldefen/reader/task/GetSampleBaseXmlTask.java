/*
 * Downloads the sample base.xml for one issue and writes it under the newspapers path in
 * titleId/issueId/sample/. It then opens the PDF reader for that issue or shows an error.
 * doInBackground fetches the body, and parseXml writes it to disk. onPostExecute decides by
 * whether base.xml exists on disk, not by the Boolean result. getDirPath builds the folder path
 * and creates any missing directories on every call.
 */
package pl.raldefen.reader.task;

import android.app.Activity;
import android.os.AsyncTask;
import android.widget.Toast;

import com.renrator.android.pdfviewer.R;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import okhttp3.ResponseBody;

import org.apache.commons.io.FileUtils;

import pl.raldefen.reader.ReaderApplication;
import pl.raldefen.reader.activity.issueDatails.IssueDetailsActivity;
import pl.raldefen.reader.retrofit.ConnectionTool;
import pl.raldefen.reader.utils.ApplicationUtils;
import pl.raldefen.reader.utils.ConnectionAddresses;

import retrofit2.Response;

import timber.log.Timber;

public class GetSampleBaseXmlTask extends GenericTask<Void, Void, Boolean> implements CloneableTask {

    private static final String TAG = "GetSampleBaseXmlTask";

    private IssueDetailsActivity activity;

    private Long titleId;

    private Long issueId;

    public GetSampleBaseXmlTask(IssueDetailsActivity activity, Long titleId, Long issueId) {
        super(activity);
        this.activity = activity;

        this.titleId = titleId;
        this.issueId = issueId;
    }

    public GetSampleBaseXmlTask(GetSampleBaseXmlTask task) {
        super(task.activity);
        this.activity = task.activity;

        this.titleId = task.titleId;
        this.issueId = task.issueId;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // A null issueId throws here, before any request is made, and counts as a failed request.
        Response<ResponseBody> response;
        try {
            response = ReaderApplication.webService.sampleBaseXml(issueId.toString()).blockingGet();
        } catch (Exception e) {
            Timber.e(e, "Problem with connection");
            return false;
        }
        String content = ConnectionTool.getResponseBodyContent(response);
        // A null body is passed on, and parseXml turns it into false.
        return parseXml(content);
    }

    @Override
    protected String getAddress() {
        return ConnectionAddresses.getSampleBaseXmlAddress(issueId);
    }

    @Override
    protected Boolean parseXml(String content) {
        // Without content nothing is written, so an earlier base.xml stays as it was.
        return content != null && writeBaseXmlFile(content);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (activity != null) {
            // The check looks at the file on disk, so a base.xml kept from an earlier download
            // also opens the reader when this download returned false.
            File downloaded = new File(getDirPath() + "base.xml");
            if (downloaded.exists()) {
                activity.getToPDFReaderActivity(titleId, issueId);
            } else {
                Toast.makeText(activity, R.string.base_xml_download_problem, Toast.LENGTH_LONG).show();
                activity.hideLoader();
            }
        }

        super.onPostExecute(result);
    }

    private Boolean writeBaseXmlFile(String content) {
        try {
            File baseXmlFile = createBaseXmlDirAndFileIfNotExist();
            // FileUtils.write overwrites any earlier content; any I/O error is logged and reported
            // as false.
            FileUtils.write(baseXmlFile, content);
            return true;
        } catch (Exception e) {
            Timber.e(e, "Problem with downloading base.xml");
        }
        return false;
    }

    private File createBaseXmlDirAndFileIfNotExist() throws IOException {
        // Only builds the File object; the directories come from getDirPath, and the file itself
        // is created when it is written.
        return new File(getDirPath() + "base.xml");
    }

    private String getDirPath() {
        // For titleId 12 and issueId 345 this appends 12/345/sample/ to the newspapers path; the
        // trailing separator lets callers append "base.xml" directly.
        String dirPath = ApplicationUtils.getNewspapersPath(getActivity().getApplicationContext()) + titleId + File.separator + issueId + File.separator + "sample" + File.separator;
        File dir = new File(dirPath);
        // If directory creation fails, the later write throws and writeBaseXmlFile returns false.
        if (!dir.exists())
            dir.mkdirs();
        return dirPath;
    }

    @Override
    protected HashMap<String, String> getParameters() {
        return new HashMap<>();
    }

    @Override
    protected Activity getActivity() {
        return activity;
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    public AsyncTask cloneTask() {
        return new GetSampleBaseXmlTask(this);
    }
}
