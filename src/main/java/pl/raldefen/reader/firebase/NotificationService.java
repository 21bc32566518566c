/*
 * Turns each incoming push message into a system notification. onMessageReceived hands the message
 * to sendNotification, which first builds an Intent from the data payload. That Intent is the
 * login screen when the user is not logged in; otherwise it is a category, title or issue screen,
 * chosen by which id key is present. If an Intent results, it is wrapped in a PendingIntent and
 * set as the tap action; if not, the notification opens nothing. NotificationIdGenerator supplies
 * both the notification id and the PendingIntent request code, so every push appears as its own
 * entry.
 */
package pl.raldefen.reader.firebase;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.renrator.android.pdfviewer.R;

import java.util.Objects;

import pl.raldefen.reader.activity.TitleActivity;
import pl.raldefen.reader.activity.issueCatalogue.IssueCatalogueActivity;
import pl.raldefen.reader.activity.issueDatails.IssueDetailsActivity;
import pl.raldefen.reader.activity.login.login.LoginActivity;
import pl.raldefen.reader.utils.ApplicationUtils;

import timber.log.Timber;

public class NotificationService extends FirebaseMessagingService {
    public static final String TAG = "NotificationService";

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Timber.d("onMessageReceived");
        sendNotification(message);
    }

    private void sendNotification(RemoteMessage message) {
        Intent intent = prepareIntent(message);
        Notification notification;

        // A null intent means the user is logged in but the data carried no id_category, id_title
        // or id_issue, so the notification is shown without a tap action.
        if (intentIsPrepared(intent)) {
            PendingIntent pendingIntent = preparePendingIntent(intent);
            notification = prepareNotification(message, pendingIntent);
        } else {
            notification = prepareNotification(message, null);
        }

        notify(notification);
    }

    private void notify(Notification notification) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // A fresh id on each call keeps earlier notifications on screen instead of replacing them.
        notificationManager.notify(NotificationIdGenerator.nextId(), notification);
    }

    private Notification prepareNotification(RemoteMessage message, PendingIntent pendingIntent) {
        // The title is always the app name and only the body comes from the message; auto-cancel
        // removes the notification once it is tapped.
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "FIREBASE_NOTIFICATION_CHANNEL_ID")
                .setSmallIcon(R.drawable.notification_icon)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getBodyFromRemoteMessage(message))
                .setAutoCancel(true)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

        if (pendingIntent != null) builder.setContentIntent(pendingIntent);

        return builder.build();
    }

    private String getBodyFromRemoteMessage(RemoteMessage message) {
        final RemoteMessage.Notification notification = message.getNotification();
        // Data-only messages have no notification part, so they produce an empty body.
        return notification == null ? "" : notification.getBody();
    }

    private PendingIntent preparePendingIntent(Intent intent) {
        // Android 12 (S) and later require an explicit mutability flag. Older versions use a
        // one-shot intent that can be sent only once. Each gets its own request code, or a later
        // push to the same screen would get this one back with its old extras.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? PendingIntent.getActivity(this, NotificationIdGenerator.nextId(), intent, PendingIntent.FLAG_MUTABLE)
                : PendingIntent.getActivity(this, NotificationIdGenerator.nextId(), intent, PendingIntent.FLAG_ONE_SHOT);
    }

    /**
     * The order of the checks decides the target when several keys are present: not being logged
     * in overrides everything, then category, then title, then issue. For example, a payload with
     * both id_title and id_issue opens the title screen.
     */
    private Intent prepareIntent(RemoteMessage message) {
        return !ApplicationUtils.isLogged(getApplicationContext())
                ? prepareLoginIntent(message)
                : isCategory(message)
                    ? prepareCategoryIntent(message)
                    : isTitle(message)
                        ? prepareTitleIntent(message)
                        : isIssue(message)
                            ? prepareIssueIntent(message)
                            : null;
    }


    /**
     * Sends the parsed title id under title_id, together with the boolean extra fromNotification
     * set to true.
     */
    private Intent prepareTitleIntent(RemoteMessage message) {
        Intent titleIntent = new Intent(this, IssueCatalogueActivity.class);

        Timber.d("prepareTitleIntent");

        titleIntent.putExtra("title_id", getLongFromMessage(message, "id_title"));
        titleIntent.putExtra("fromNotification", true);

        return titleIntent;
    }

    private Intent prepareIssueIntent(RemoteMessage message) {
        Timber.d("prepareIssueIntent");

        Intent issueIntent = new Intent(this, IssueDetailsActivity.class);

        issueIntent.putExtra("issue_id_tag", getLongFromMessage(message, "id_issue"));

        return issueIntent;
    }

    /**
     * NEW_TASK together with CLEAR_TASK makes the category screen the only activity in a fresh
     * task.
     */
    private Intent prepareCategoryIntent(RemoteMessage message) {
        Timber.d("prepareCategoryIntent");

        Intent categoryIntent = new Intent(this, TitleActivity.class);

        categoryIntent.putExtra("CATEGORY_ID", getLongFromMessage(message, "id_category"));
        categoryIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        categoryIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

        return categoryIntent;
    }

    /**
     * The value must be present and be a decimal long. A missing key throws NullPointerException
     * and text such as "abc" throws NumberFormatException, in both cases inside onMessageReceived.
     * When called from prepareIntent, the matching is* check has already confirmed the key is
     * present.
     */
    private long getLongFromMessage(RemoteMessage message, String key) {
        final String value = Objects.requireNonNull(message.getData().get(key));

        return Long.parseLong(value);
    }

    /**
     * Copies any id keys across unparsed, as strings under their own names, so malformed ids do
     * not fail on this path. Keys that are absent are not added at all.
     */
    private Intent prepareLoginIntent(RemoteMessage message) {
        Intent intent = new Intent(this, LoginActivity.class);

        if (message != null) {
            if (message.getData().containsKey("id_title"))
                intent.putExtra("id_title", message.getData().get("id_title"));

            if (message.getData().containsKey("id_issue"))
                intent.putExtra("id_issue", message.getData().get("id_issue"));

            if (message.getData().containsKey("id_category"))
                intent.putExtra("id_category", message.getData().get("id_category"));
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

        return intent;
    }

    /**
     * A key counts only when it maps to a non-null value in the data map.
     */
    private boolean isTitle(RemoteMessage message) {
        return message.getData().get("id_title") != null;
    }

    private boolean isIssue(RemoteMessage message) {
        return message.getData().get("id_issue") != null;
    }

    private boolean isCategory(RemoteMessage message) {
        return message.getData().get("id_category") != null;
    }

    /**
     * Apart from the base call, the new token is only logged.
     */
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Timber.d("New token %s", token);
    }

    private boolean intentIsPrepared(Intent intent) {
        return intent != null;
    }
}
