/*
 * Loads an issue title's cover at a given width for a CoverFragment. It first looks in the title's
 * directory for a cached file and decodes it if found. Otherwise, when the network is up, it
 * fetches the small cover through the web service, trying up to three times. It then hands the
 * bitmap, or null, to the fragment's reloadCover on the main thread. A downloaded bitmap is not
 * written to disk here.
 */
package pl.raldefen.reader.task;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.File;
import java.io.InputStream;

import pl.raldefen.reader.ReaderApplication;
import pl.raldefen.reader.fragment.CoverFragment;
import pl.raldefen.reader.model.IssueTitle;
import pl.raldefen.reader.retrofit.ConnectionTool;
import pl.raldefen.reader.utils.ApplicationUtils;
import pl.raldefen.reader.utils.NetworkUtil;

import retrofit2.Response;

import timber.log.Timber;

public class DownloadCoverFragmentTask extends AsyncTask<String, Void, Bitmap> {

    private static final String COVER_EXTENSION = ".cover";
    private CoverFragment coverFragment;
    private IssueTitle title;
    private String width;
    private static final String WIDTH_SEPARATOR = "_";

    public DownloadCoverFragmentTask(IssueTitle title, CoverFragment coverFragment, String width) {
        this.title = title;
        this.coverFragment = coverFragment;
        this.width = width;
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        if (title != null && title.cover != null) {
            String titleDirectory = ApplicationUtils.getNewspapersPath(coverFragment.getContext()) +
                    title.getDirectoryPath();
            // The file name is the cover base name, an underscore and the width, with a .cover
            // extension. For example, base name front and width 300 give front_300.cover inside
            // the title directory.
            String coverNameWithWidth = title.getCoverNameWithoutExtension() + WIDTH_SEPARATOR + width;
            String coverPath = titleDirectory + coverNameWithWidth + COVER_EXTENSION;
            File coverFile = new File(coverPath);
            if (coverFile.exists()) {
                return BitmapFactory.decodeFile(coverPath);
            }
            if (NetworkUtil.isNetworkActive(coverFragment.getContext())) {
                int failCount = 0;
                Bitmap bitmap = null;
                // Stops at the first non-null bitmap or after three attempts. failCount counts
                // every attempt, whether it failed or not.
                while (failCount < 3 && bitmap == null) {
                    bitmap = downloadCoverBitmap();
                    failCount++;
                }
                return bitmap;
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        // A null bitmap is still passed on, so reloadCover receives null when nothing loaded.
        if (coverFragment != null) {
            coverFragment.reloadCover(bitmap);
        }
        super.onPostExecute(bitmap);
    }

    private InputStream downloadFileInputStream() {
        Response response = ReaderApplication.webService.getSmallCover(width,
                title.getCoverNameWithoutExtension()).blockingGet();
        return ConnectionTool.getResponseBodyInputStream(response);
    }

    /**
     * Any exception from the request or from decoding is logged and becomes null, which the retry
     * loop counts as a failed attempt.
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

}
