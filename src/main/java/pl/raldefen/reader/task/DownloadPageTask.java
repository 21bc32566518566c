/*
 * Downloads one page of an issue for a PDFReaderFragment, plus its thumbnail unless the issue is a
 * sample, skipping files already on disk. Each fetch is tried once, unlike the three-try loaders
 * in DownloadPdfTask. A small saved page file is read back to detect an error reply, which is
 * deleted and may trigger reLogin and mark the session as out. onPostExecute then asks the
 * fragment to reload the base XML, retry the page or go on to the next page. It always tells the
 * DownloadManager to start its next normal task.
 */
package pl.raldefen.reader.task;

import android.app.Activity;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;

import org.apache.commons.io.IOUtils;

import pl.raldefen.reader.DownloadManager;
import pl.raldefen.reader.fragment.readerfragment.PDFReaderFragment;
import pl.raldefen.reader.model.Page;

import timber.log.Timber;

public class DownloadPageTask extends DownloadPdfTask<Void, Integer, Void> {

    private PDFReaderFragment pdfReaderFragment;
    private Page page;
    private boolean sessionIsOut = false;

    public DownloadPageTask(PDFReaderFragment pdfReaderFragment, Page page, Long titleId, Long issueId, boolean isSample) {
        // The fragment must be attached when this runs, because its activity goes to the base
        // constructor. getActivity reads it again on each call and can return null once the
        // fragment is detached.
        super(pdfReaderFragment.getActivity());
        this.pdfReaderFragment = pdfReaderFragment;
        this.page = page;
        this.titleId = titleId;
        this.issueId = issueId;
        this.isSample = isSample;
    }

    @Override
    protected Void doInBackground(Void... arg0) {
        downloadPageIfNotSaveOnDisk(page);
        if (!isSample) {
            downloadThumbIfNotSaveOnDisk(page);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        if (pdfReaderFragment != null) {
            // Order matters: a lost session wins over a plain download error, and a download error
            // wins over success.
            if (sessionIsOut) {
                pdfReaderFragment.reDownloadBaseXml();
            } else if (errorDuringDownload) {
                pdfReaderFragment.reDownloadPage();
            } else {
                pdfReaderFragment.downloadNextPage();
            }
        }
        DownloadManager.getInstance().deletedCompletedAndStartNextNormalAsyncTask();
        super.onPostExecute(result);
    }

    @Override
    protected void downloadPageIfNotSaveOnDisk(Page page) {
        String pagePath = page.getPagePath(titleId, issueId, isSample, getActivity());
        File pageFile = new File(pagePath);
        if (!pageFile.exists()) {
            // Needs a live activity and application context. Offline, or without them, nothing is
            // downloaded and no error is flagged, so onPostExecute moves on to the next page.
            if (getActivity() != null && getActivity().getApplicationContext() != null) {
                if (isOnline()) {
                    if (!pageFile.exists()) {
                        downloadAndSavePage(page, pageFile);
                    }
                    // Checked after the attempt, so a file deleted by reLoginIfSessionIsOut also
                    // counts as an error.
                    if (!pageFile.exists()) {
                        errorDuringDownload = true;
                    }
                }
            }
        }
    }

    @Override
    protected void downloadThumbIfNotSaveOnDisk(Page page) {
        String thumbPath = page.getThumbPath(titleId, issueId, getActivity());
        File thumbFile = new File(thumbPath);
        if (!thumbFile.exists()) {
            if (getActivity() != null) {
                if (isOnline()) {
                    if (!thumbFile.exists()) {
                        downloadAndSaveThumb(page, thumbFile);
                    }
                    if (!thumbFile.exists()) {
                        // A missing thumbnail also sets the flag, so onPostExecute retries the
                        // page even when the page file itself arrived.
                        errorDuringDownload = true;
                    }
                }
            }
        }
    }

    @Override
    protected HashMap<String, String> getParameters() {
        return new HashMap<String, String>();
    }

    @Override
    protected Activity getActivity() {
        return pdfReaderFragment.getActivity();
    }

    @Override
    protected String getTag() {
        return "DownloadPageTask";
    }

    @Override
    protected void savePageOnDiscAndRefreshView(Page page, File pageFile, InputStream is) {
        // The page is written first and only then inspected, so savePageFileOnDisc must finish
        // writing before the check reads the file.
        savePageFileOnDisc(pageFile, is);
        reLoginIfSessionIsOut(pageFile);
    }

    private void reLoginIfSessionIsOut(File pageFile) {
        // Only files of 2048 bytes or fewer are read back as text; larger files are kept without
        // inspection. Files whose name ends in blank.thumb are never deleted here.
        if (pageFile.exists() && pageFile.length() <= 2048) {
            try {
                FileInputStream fis = new FileInputStream(pageFile);
                String content = IOUtils.toString(fis);
                fis.close();
                if (!isResponseContentOk(content)){
                    // For example, a reply that fails isResponseContentOk and ends in 3 is deleted
                    // without reLogin. onPostExecute then sees a missing file and asks the
                    // fragment to re-download the page.
                    if (content.endsWith("3") && !pageFile.getName().endsWith("blank.thumb")) {
                        Timber.e("File doesn't exists on the server");
                        pageFile.delete();
                    } else if (!pageFile.getName().endsWith("blank.thumb")){
                        Timber.e("Response Content is not ok");
                        pageFile.delete();
                        reLogin();

                        // Set after reLogin, so onPostExecute asks for the base XML again instead
                        // of retrying the page.
                        sessionIsOut = true;
                    }
                }
            } catch (Exception e){
                Timber.e(e ,"aaaaaaaaaaaaa");
            }
        }
    }
}
