/*
 * Turns download status broadcasts into a single progress notification. onReceive reads the
 * status, the total and the zero-based done index from the extras keyed by
 * BackgroundDownloadService's constants, then dispatches on the status. START builds the
 * notification and keeps the builder and manager in fields. UPDATE, FINISH and STOP reuse those
 * fields, so they do nothing on an instance that has not handled START first. Every call uses
 * notification id 0, so each post replaces the same notification.
 */
package pl.raldefen.reader.backgroundDownload;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.renrator.android.pdfviewer.R;

import java.util.Locale;

public class BackgroundDownloadReceiver extends BroadcastReceiver {

    private NotificationCompat.Builder mBuilder;
    private NotificationManager mNotificationManager;
    private Context context;

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        // Missing counts default to 0, and a null or unknown status is ignored.
        int toDownload = intent.getIntExtra(BackgroundDownloadService.TO_DOWNLOAD, 0);
        int downloaded = intent.getIntExtra(BackgroundDownloadService.DOWNLOADED, 0);
        String status = intent.getStringExtra(BackgroundDownloadService.STATUS);
        if (status != null) {
            if (BackgroundDownloadService.STOP_DOWNLOAD.equals(status)) {
                stopDownload();
            } else if (BackgroundDownloadService.START_DOWNLOAD.equals(status)) {
                startShowNotification(toDownload);
            } else if (BackgroundDownloadService.UPDATE_DOWNLOAD.equals(status)) {
                // The service sends the zero-based index of the issue just finished, so adding 1
                // turns it into a count: index 2 of 10 shows as 3 of 10.
                updateProgress(downloaded + 1, toDownload);
            } else if (BackgroundDownloadService.FINISH_DOWNLOAD.equals(status)) {
                finishDownload();
            }
        }
    }

    private void startShowNotification(int toDownload) {
        // The notification starts at 0 of the total with no progress bar; the bar first appears on
        // the first UPDATE.
        mBuilder = new NotificationCompat.Builder(context, "DOWNLOAD_NOTIFICATION_CHANNEL_ID")
                .setSmallIcon(R.drawable.notification_icon)
                .setContentTitle(context.getResources().getString(R.string.app_name))
                .setContentText(getDownloadInProgressLabel(0, toDownload));
        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(0, mBuilder.build());
    }

    private void updateProgress(int downloadedValue, int toDownloadValue) {
        if (mBuilder != null && mNotificationManager != null) {
            mBuilder.setContentText(getDownloadInProgressLabel(downloadedValue, toDownloadValue));
            // The bar's maximum is the issue total and its position the shown count, so with 3 of
            // 10 it is drawn at 3/10.
            mBuilder.setProgress(toDownloadValue, downloadedValue, false);
            mNotificationManager.notify(0, mBuilder.build());
        }
    }

    private void finishDownload() {
        if (mBuilder != null && mNotificationManager != null) {
            mBuilder.setContentText(context.getResources()
                    .getString(R.string.downloadCompleted))
                    .setProgress(0, 0, false);
            mNotificationManager.notify(0, mBuilder.build());
        }
    }

    private void stopDownload() {
        if (mBuilder != null && mNotificationManager != null) {
            // STOP removes the notification instead of showing a final state.
            mNotificationManager.cancel(0);
        }
    }

    private String getDownloadInProgressLabel(int downloadedValue, int toDownloadValue) {
        // Fills the downloadInAction string with the done and total counts, formatted in the
        // device's default locale.
        return String.format(Locale.getDefault(),
                context.getResources().getString(R.string.downloadInAction),
                downloadedValue, toDownloadValue);
    }
}
