/*
 * Shared base for tasks that fetch issue pages and thumbnails through the web service. It holds
 * the title and issue ids, a sample flag and an error flag for subclasses. The default page and
 * thumb loaders skip files already present and, when online, try up to three times until the file
 * exists. A downloaded page body is wrapped by a device-specific Decoder before the subclass's
 * savePageOnDiscAndRefreshView stores it, while thumbnails are saved as received.
 */
package pl.raldefen.reader.task;

import android.app.Activity;

import java.io.File;
import java.io.InputStream;

import pl.raldefen.reader.ReaderApplication;
import pl.raldefen.reader.model.Page;
import pl.raldefen.reader.retrofit.ConnectionTool;
import pl.raldefen.reader.utils.ApplicationUtils;
import pl.raldefen.reader.utils.Decoder;

import retrofit2.Response;

import timber.log.Timber;

public abstract class DownloadPdfTask<Params, Progress, Result> extends GenericTask<Params, Progress, Result> {

    /**
     * Subclasses set these before the task runs; page paths and web-service calls are built from
     * them.
     */
    protected Long titleId, issueId;
    protected boolean isSample = false;
    /**
     * Nothing in this class resets it once set; subclasses read it to choose what follows the
     * download.
     */
    protected boolean errorDuringDownload = false;

    @Override
    protected Result parseXml(String output) {
        return null;
    }

    @Override
    protected String getAddress() {
        return null;
    }

    @Override
    protected abstract String getTag();

    protected abstract void savePageOnDiscAndRefreshView(Page page, File pageFile, InputStream is);

    public DownloadPdfTask(Activity context) {
        super(context);
    }


    protected void downloadPageIfNotSaveOnDisk(Page page) {
        String pagePath = page.getPagePath(titleId, issueId, isSample, getActivity());
        File pageFile = new File(pagePath);
        if (pageFile.exists()) {
            return;
        }
        if (isOnline()) {
            // Each pass downloads only while the file is still absent, so an early success makes
            // the later passes do nothing. For example, fail, succeed, then the third pass skips.
            for (int ii = 0; ii < 3; ii++) {
                if (!pageFile.exists()) {
                    downloadAndSavePage(page, pageFile);
                }
            }
            if (!pageFile.exists()) {
                errorDuringDownload = true;
            }
        }
    }

    protected void downloadThumbIfNotSaveOnDisk(Page page) {
        String thumbPath = page.getThumbPath(titleId, issueId, getActivity());
        File thumbFile = new File(thumbPath);
        if (thumbFile.exists()) {
            return;
        }
        // Unlike pages, a thumbnail still missing after three tries does not set
        // errorDuringDownload.
        if (isOnline()) {
            for (int ii = 0; ii < 3; ii++) {
                if (!thumbFile.exists()) {
                    downloadAndSaveThumb(page, thumbFile);
                }
            }
        }
    }

    /**
     * Connection failures return early with nothing saved, so the caller then finds the file
     * absent.
     */
    void downloadAndSavePage(Page page, File pageFile) {
        Timber.d("executing connection");
        Response response;
        try {
            response = ReaderApplication.webService.getPdfPage(issueId, page.pagePdfFileName).blockingGet();
        } catch (Exception e) {
            Timber.e(e, "Problem with connection");
            return;
        }

        InputStream is = ConnectionTool.getResponseBodyInputStream(response);
        is = Decoder.getInstance(ApplicationUtils
                .getDeviceId(getContext().getContentResolver())).cryptInputStream(is);

        if (is != null) {
            savePageOnDiscAndRefreshView(page, pageFile, is);
        }
    }

    void downloadAndSaveThumb(Page page, File thumbFile) {
        Response response;
        try {
            response = ReaderApplication.webService.getThumb(issueId, page.thumbFileName).blockingGet();
        } catch (Exception e) {
            Timber.e(e, "Problem with connection");
            return;
        }
        // Thumbnails skip the Decoder and go straight to saveFileOnDisc.
        InputStream is = ConnectionTool.getResponseBodyInputStream(response);
        if (is != null) {
            saveFileOnDisc(thumbFile, is);
        }
    }
}
