package pl.raldefen.reader.utils;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.simpleframework.xml.core.Persister;

import pl.raldefen.reader.model.Issue;
import pl.raldefen.reader.model.Page;
import pl.raldefen.reader.model.Pdf;
import pl.raldefen.reader.model.Volumen;

import timber.log.Timber;

/**
 * Paths of the files kept under the newspapers path, and a few file helpers. The layout is:
 * <ul>
 * <li>issue directory: {@code <newspapers><titleId>/<issueId>/} (the same as Page.getDirectory and
 * Issue.getDirectoryPath), holding base.xml, the encrypted pages (.zpdf), the thumbnails and the
 * issue covers;</li>
 * <li>sample: {@code <newspapers><titleId>/<issueId>/sample/} with its own base.xml and pages;</li>
 * <li>covers: {@code <newspapers><volume directory><cover name>_<width>.cover}, as
 * DownloadCoverFragmentTask reads them;</li>
 * <li>advertisements: {@code <newspapers>advertisment/<subscriptionId>.png}.</li>
 * </ul>
 */
public class FileTools {

    private static final String BASE_XML_FILE_NAME = "base.xml";
    private static final String SAMPLE_DIRECTORY = "sample";
    private static final String ADVERTISMENT_DIRECTORY = "advertisment";
    private static final String ADVERTISMENT_EXTENSION = ".png";
    private static final String COVER_EXTENSION = ".cover";
    private static final String WIDTH_SEPARATOR = "_";

    /**
     * Directory of one issue, ending with a separator, so "base.xml" can be appended directly.
     */
    public static String getBaseXmlRootPath(Context context, Long titleId, Long issueId) {
        return ApplicationUtils.getNewspapersPath(context)
                + titleId + File.separator
                + issueId + File.separator;
    }

    /**
     * base.xml of the full issue, or of its sample in the "sample/" subdirectory.
     */
    public static String getBaseXmlPath(Context context, Long titleId, Long issueId, boolean isSample) {
        return getBaseXmlRootPath(context, titleId, issueId)
                + (isSample ? SAMPLE_DIRECTORY + File.separator : "")
                + BASE_XML_FILE_NAME;
    }

    /**
     * A full issue is complete when its base.xml parses and every page it lists is on disk.
     * Thumbnails are not required, since the reader can show a page without one.
     */
    public static boolean isIssueDownloadedComplete(Issue issue, Context context) {
        File baseXml = new File(getBaseXmlPath(context, issue.getTitleId(), issue.getIssueId(), false));
        if (!baseXml.exists()) {
            return false;
        }
        try {
            Pdf pdf = new Persister().read(Pdf.class, baseXml);
            List<Page> pages = pdf.getDocument().getPages();
            if (pages == null || pages.isEmpty()) {
                return false;
            }
            for (Page page : pages) {
                File pageFile = new File(page.getPagePath(issue.getTitleId(), issue.getIssueId(), false, context));
                if (!pageFile.exists()) {
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            Timber.e(e, "Problem with checking downloaded issue %s", issue.getIssueId());
            return false;
        }
    }

    /**
     * Advertisement image of a subscription. A null id gives a path that never exists.
     */
    public static String getImageAdvertismentPath(Context context, String subscriptionId) {
        return ApplicationUtils.getNewspapersPath(context)
                + ADVERTISMENT_DIRECTORY + File.separator
                + subscriptionId + ADVERTISMENT_EXTENSION;
    }

    /**
     * Writes the bitmap as PNG, creating the missing directories. A null bitmap writes nothing.
     */
    public static void saveBitmapInFile(Bitmap bitmap, File file) {
        if (bitmap == null) {
            Timber.d("No bitmap to save in %s", file.getPath());
            return;
        }
        File parent = file.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            Timber.e("Can't create directory %s", parent.getPath());
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            Timber.e(e, "Problem with saving bitmap in %s", file.getPath());
        }
    }

    /**
     * Directory of a title ("titleId/") or an issue ("titleId/issueId/") under the newspapers path,
     * ending with a separator.
     */
    public static String titleDirectoryPath(Context context, Volumen volumen) {
        return ApplicationUtils.getNewspapersPath(context) + volumen.getDirectoryPath();
    }

    /**
     * Cover file of the volume for one width, e.g. "promo_300.cover" in the volume's directory.
     */
    public static String getCoverPath(Context context, Volumen volumen, String width) {
        return titleDirectoryPath(context, volumen)
                + volumen.getCoverNameWithoutExtension() + WIDTH_SEPARATOR + width + COVER_EXTENSION;
    }

    /**
     * Deletes the covers of this width in the directory, so a replaced cover does not stay behind.
     */
    public static void removeOldCover(String directory, String width) {
        File[] covers = new File(directory).listFiles(
                (dir, name) -> name.endsWith(WIDTH_SEPARATOR + width + COVER_EXTENSION));
        if (covers == null) {
            return;
        }
        for (File cover : covers) {
            if (!cover.delete()) {
                Timber.e("Can't delete old cover %s", cover.getPath());
            }
        }
    }
}
