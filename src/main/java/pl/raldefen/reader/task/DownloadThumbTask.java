/*
 * Loads thumbnails for a ThumbViewHolder row, either one page or a pair of pages. For each page it
 * decodes the saved thumb file if present. Otherwise, only while the holder still sits at
 * position, it downloads the thumb with one retry and saves it as JPEG, falling back to a 92 by
 * 125 white bitmap when nothing came back. onPostExecute shows one or two bitmaps, depending on
 * whether a second page was given, again only when the holder's position still matches.
 */
package pl.raldefen.reader.task;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import pl.raldefen.reader.ReaderApplication;
import pl.raldefen.reader.model.Page;
import pl.raldefen.reader.retrofit.ConnectionTool;
import pl.raldefen.reader.utils.ImageTools;
import pl.raldefen.reader.viewHolder.ThumbViewHolder;

import retrofit2.Response;

import timber.log.Timber;

public class DownloadThumbTask extends GenericTask<Void, Void, Bitmap[]> {

    private static final String TAG = "DownloadThumbTask";

    /**
     * page2 stays null with the single-page constructor, which selects the single-cover path in
     * onPostExecute.
     */
    private Page page, page2;
    private Long titleId, issueId;
    private ThumbViewHolder thumbViewHolder;
    private Activity activity;
    private int position;

    public DownloadThumbTask(Long titleId, Long issueId, Page page,
                             ThumbViewHolder thumbViewHolder, Activity activity, int position) {
        super(activity);
        this.thumbViewHolder = thumbViewHolder;
        this.page = page;
        this.titleId = titleId;
        this.issueId = issueId;
        this.activity = activity;
        this.position = position;
    }

    public DownloadThumbTask(Long titleId, Long issueId, Page page, Page page2,
                             ThumbViewHolder thumbViewHolder, Activity activity, int position) {
        super(activity);
        this.thumbViewHolder = thumbViewHolder;
        this.page = page;
        this.page2 = page2;
        this.titleId = titleId;
        this.issueId = issueId;
        this.activity = activity;
        this.position = position;
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    protected HashMap<String, String> getParameters() {
        return new HashMap<String, String>();
    }

    @Override
    protected Activity getActivity() {
        return activity;
    }

    /**
     * Returns null, like parseXml below; doInBackground is overridden and reads pages from disk or
     * the web service directly.
     */
    @Override
    protected String getAddress() {
        return null;
    }

    @Override
    protected Bitmap[] parseXml(String output) {
        return null;
    }

    @Override
    protected Bitmap[] doInBackground(Void... arg0) {
        Bitmap[] bitmaps = new Bitmap[2];
        bitmaps[0] = getBitmap(page);
        // The array always has two slots. Slot 1 stays null for a single page, and onPostExecute
        // then reads only slot 0.
        bitmaps[1] = page2 != null ? getBitmap(page2) : null;
        return bitmaps;
    }

    private Bitmap getBitmap(Page page){
        Bitmap bitmap;
        File thumbFile = new File(page.getThumbPath(titleId, issueId, getActivity()));
        if (thumbFile.exists()) {
            bitmap = BitmapFactory.decodeFile(page.getThumbPath(titleId, issueId, getActivity()));
        } else if (thumbViewHolder.getLayoutPosition() == position) {
            bitmap = saveAndReturnCover(thumbFile, page);
        } else {
            bitmap = null;
        }
        if (bitmap == null) {
            // A missing, skipped or failed thumb is replaced by a white bitmap from
            // ImageTools.getBitMapWhite(92, 125).
            bitmap = ImageTools.getBitMapWhite(92, 125);
        }
        return bitmap;
    }

    @Override
    protected void onPostExecute(Bitmap[] bitmap) {
        if (thumbViewHolder != null) {
            // A mismatch means the holder now shows another position, so the results are dropped.
            if (thumbViewHolder.getLayoutPosition() == position) {
                if (page2 == null) {
                    thumbViewHolder.reloadSingleCover(bitmap[0]);
                } else {
                    thumbViewHolder.reloadDoubleCover(bitmap[0], bitmap[1]);
                }
            }
        }

        super.onPostExecute(bitmap);
    }

    private Bitmap saveAndReturnCover(File thumbFile, Page page) {
        Bitmap bitmapToCache = null;

        // At most two attempts; the second runs only if the first gave null, and only a non-null
        // result is saved.
        bitmapToCache = downloadThumbBitmap(page);
        if (bitmapToCache == null) {
            bitmapToCache = downloadThumbBitmap(page);
        }
        if (bitmapToCache != null) {
            saveThumbOnDisc(thumbFile, bitmapToCache);
        }
        return bitmapToCache;
    }

    private void saveThumbOnDisc(File thumbFile, Bitmap bitmapToCache) {
        try {
            FileOutputStream out = new FileOutputStream(thumbFile);
            // Encodes as JPEG at quality 100. A write failure is only logged, and the caller still
            // returns the bitmap.
            bitmapToCache.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.close();
        } catch (IOException e) {
            Timber.e(e, "Error during saving thumbFile");
        }
    }

    /**
     * Any request exception yields null, which saveAndReturnCover treats as a failed attempt.
     */
    private Bitmap downloadThumbBitmap(Page page) {
        Timber.d("downloadThumbBitmap");
        Response response;
        try {
            response = ReaderApplication.webService.getThumb(issueId, page.thumbFileName).blockingGet();
        } catch (Exception e) {
            Timber.e(e, "Problem with connection");
            return null;
        }
        InputStream inputStream = ConnectionTool.getResponseBodyInputStream(response);
        if (inputStream != null) {
            return BitmapFactory.decodeStream(inputStream);
        }
        return null;
    }

}
