package pl.raldefen.reader.task;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;

import org.apache.commons.io.FileUtils;

import pl.raldefen.reader.DownloadManager;
import pl.raldefen.reader.database.issue.IIssueDao;
import pl.raldefen.reader.model.Issue;
import pl.raldefen.reader.utils.ApplicationUtils;
import pl.raldefen.reader.utils.DbTools;
import pl.raldefen.reader.utils.FileTools;
import pl.raldefen.reader.utils.PrefUtils;

import timber.log.Timber;

/**
 * Removes downloaded issues whose files are older than the period chosen in the settings
 * (PREFS_REMOVE_FILES: 0 a week, 1 a month, 2 three months, 3 never, the default). An issue's age
 * is the time its newest file was written, and an issue counts as downloaded while its directory
 * holds a base.xml (of the full issue or of the sample).
 */
public class RemoveFilesTask extends AsyncTask<Void, Void, Void> {

    private static final int REMOVE_AFTER_WEEK = 0;
    private static final int REMOVE_AFTER_MONTH = 1;
    private static final int REMOVE_AFTER_THREE_MONTHS = 2;
    private static final int REMOVE_DISABLED = 3;

    private final Context context;

    public RemoveFilesTask(Activity activity) {
        this.context = activity.getApplicationContext();
    }

    @Override
    protected Void doInBackground(Void... params) {
        Long limit = getRemovalLimit();
        if (limit == null) {
            Timber.d("Removing old files is disabled");
            return null;
        }
        File[] titleDirectories = new File(ApplicationUtils.getNewspapersPath(context)).listFiles(File::isDirectory);
        if (titleDirectories == null) {
            return null;
        }
        for (File titleDirectory : titleDirectories) {
            Long titleId = parseId(titleDirectory.getName());
            File[] issueDirectories = titleDirectory.listFiles(File::isDirectory);
            if (titleId == null || issueDirectories == null) {
                continue;
            }
            for (File issueDirectory : issueDirectories) {
                Long issueId = parseId(issueDirectory.getName());
                if (issueId != null && isDownloaded(titleId, issueId)
                        && getLastModified(issueDirectory) < limit) {
                    removeIssue(issueDirectory, issueId);
                }
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        DownloadManager.getInstance().deletedCompletedAndStartNextPriorityAsyncTask();
    }

    /**
     * Files written before the returned time are removed. Null when removing is disabled.
     */
    private Long getRemovalLimit() {
        int choice = PrefUtils.getFromPrefs(context, PrefUtils.PREFS_REMOVE_FILES, REMOVE_DISABLED);
        Calendar limit = Calendar.getInstance();
        switch (choice) {
            case REMOVE_AFTER_WEEK:
                limit.add(Calendar.WEEK_OF_YEAR, -1);
                break;
            case REMOVE_AFTER_MONTH:
                limit.add(Calendar.MONTH, -1);
                break;
            case REMOVE_AFTER_THREE_MONTHS:
                limit.add(Calendar.MONTH, -3);
                break;
            default:
                return null;
        }
        return limit.getTimeInMillis();
    }

    /**
     * Issue and title directories are named by their numeric ids. Anything else is not an issue.
     */
    private Long parseId(String directoryName) {
        try {
            return Long.valueOf(directoryName);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private boolean isDownloaded(Long titleId, Long issueId) {
        return new File(FileTools.getBaseXmlPath(context, titleId, issueId, false)).exists()
                || new File(FileTools.getBaseXmlPath(context, titleId, issueId, true)).exists();
    }

    private long getLastModified(File issueDirectory) {
        long lastModified = 0;
        for (File file : FileUtils.listFiles(issueDirectory, null, true)) {
            lastModified = Math.max(lastModified, file.lastModified());
        }
        return lastModified;
    }

    /**
     * Deletes the issue directory and, as the issue menu's remove does, clears the read and
     * downloaded flags of the logged user's issue, so the background download does not fetch it
     * again.
     */
    private void removeIssue(File issueDirectory, Long issueId) {
        try {
            FileUtils.deleteDirectory(issueDirectory);
            Timber.d("Old issue removed: %s", issueDirectory.getPath());
        } catch (IOException e) {
            Timber.e(e, "Can't delete directory %s", issueDirectory.getPath());
            return;
        }
        Long userId = ApplicationUtils.getLoggedUserId(context);
        if (userId == null) {
            return;
        }
        IIssueDao issueDao = DbTools.getIssueDao(context);
        Issue issue = issueDao.getIssueByIdAndUserId(issueId, userId);
        if (issue != null) {
            issue.setRead(false);
            issue.setDownloaded(false);
            issueDao.updateIssue(issue);
        }
    }
}
