/*
 * Loads a volume's cover at the width given as the first execute argument, for either an
 * IssueDetailsActivity or a list row's CoverViewHolder. In the background it skips covers whose
 * row no longer matches, reads an existing cover file, or downloads the small cover and, when
 * saveOnDisk is set, stores it in the title directory. onPostExecute shows the bitmap on the
 * activity or on the still-matching row. It then tells the DownloadManager singleton to remove
 * this task and start the next priority task.
 */
package pl.raldefen.reader.task;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import pl.raldefen.reader.DownloadManager;
import pl.raldefen.reader.ReaderApplication;
import pl.raldefen.reader.activity.issueDatails.IssueDetailsActivity;
import pl.raldefen.reader.model.Volumen;
import pl.raldefen.reader.retrofit.ConnectionTool;
import pl.raldefen.reader.utils.CoverCache;
import pl.raldefen.reader.utils.FileTools;
import pl.raldefen.reader.utils.NetworkUtil;
import pl.raldefen.reader.viewHolder.CoverViewHolder;

import retrofit2.Response;

import timber.log.Timber;

public class DownloadCoverTask extends AsyncTask<String, Void, Bitmap> {

    private Activity activity;
    private CoverViewHolder coverViewHolder;
    private boolean saveOnDisk;
    private int position;
    private Volumen volumen;
    private String width;

    public DownloadCoverTask(Activity activity, Volumen volumen, CoverViewHolder coverViewHolder,
                             int position, boolean saveOnDisk) {
        this.coverViewHolder = coverViewHolder;
        this.activity = activity;
        this.position = position;
        this.saveOnDisk = saveOnDisk;
        this.volumen = volumen;
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        // width must be passed as params[0]; downloadFileInputStream reads it later from this
        // field.
        width = params[0];
        if (volumen.getCover() == null) {
            return null;
        }
        // Layout positions are one ahead of position, so position 4 matches layout position 5. A
        // mismatch means the holder no longer sits at this item's row, and the work is skipped.
        if (coverViewHolder != null && coverViewHolder.getLayoutPosition() != (position + 1)) {
            Timber.d("Cover isn't in user's view area so skip downloading...");
            return null;
        }
        String titleDirectory = FileTools.titleDirectoryPath(activity, volumen);
        String coverPath = FileTools.getCoverPath(activity, volumen, width);
        File coverFile = new File(coverPath);
        // Writes the computed path into the shared static CoverCache.coverPath before checking for
        // the file, so the last task to reach this line sets it.
        CoverCache.coverPath = coverPath;
        if (coverFile.exists()) {
            return BitmapFactory.decodeFile(coverPath);
        }
        if (NetworkUtil.isNetworkActive(activity)) {
            Bitmap bitmap = downloadCoverBitmap();
            // When saving, FileTools.removeOldCover runs with the title directory and width before
            // the new file is written.
            if (saveOnDisk) {
                FileTools.removeOldCover(titleDirectory, width);
                FileTools.saveBitmapInFile(bitmap, coverFile);
            }
            return bitmap;
        }
        return null;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        // The activity branch wins whenever a bitmap exists and the activity is an
        // IssueDetailsActivity. Otherwise the row is updated only if it still has the expected
        // layout position and a bitmap arrived.
        if (activity != null && activity instanceof IssueDetailsActivity && bitmap != null) {
            IssueDetailsActivity issueDetailsActivity = (IssueDetailsActivity) activity;
            issueDetailsActivity.setCoverImageView(bitmap);
        } else if (coverViewHolder != null && coverViewHolder.getLayoutPosition() == (position + 1)) {
            if (bitmap != null) {
                coverViewHolder.reloadCover(bitmap);
            }
        }

        // Runs on every outcome, including skipped and failed loads, so the priority queue keeps
        // moving.
        DownloadManager.getInstance().deletedCompletedAndStartNextPriorityAsyncTask();
        super.onPostExecute(bitmap);
    }

    /**
     * Exceptions from the request or decoding are logged and turned into null.
     */
    private Bitmap downloadCoverBitmap() {
        Bitmap bitmap = null;
        try {
            bitmap = BitmapFactory.decodeStream(downloadFileInputStream());
        } catch (Exception e) {
            Timber.e(e, "Error during downloading cover");
        }
        return bitmap;
    }

    private InputStream downloadFileInputStream() throws IOException {
        Response response = ReaderApplication.webService.getSmallCover(width,
                volumen.getCoverNameWithoutExtension()).blockingGet();
        return ConnectionTool.getResponseBodyInputStream(response);
    }

    private InputStream executeConnection(String coverAddress) {
        InputStream inputStream = null;
        ReaderApplication application = (ReaderApplication) activity.getApplication();
        if (application == null){
            return null;
        }
        try {
            URL url = new URL(coverAddress);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setReadTimeout(6000);
            // milliseconds
            urlConnection.setConnectTimeout(20000);
            // milliseconds

            int statusCode = urlConnection.getResponseCode();
            if (statusCode == HttpURLConnection.HTTP_OK)
                inputStream = urlConnection.getInputStream();
        } catch (Exception e) {
            Timber.e(e, "Problem with connection");
        }
        return inputStream;
    }
}
