package pl.raldefen.reader.utils;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.renrator.android.pdfviewer.R;

import java.util.ArrayList;
import java.util.List;

import pl.raldefen.reader.fragment.SelectSubscriptionFragment;
import pl.raldefen.reader.model.Issue;
import pl.raldefen.reader.model.Subscription;

import timber.log.Timber;

/**
 * The app's simple message dialogs. Each one needs a running activity; only the storage permission
 * error, which is reported with the application context, is a toast.
 */
public class DialogTools {

    private static final String SELECT_SUBSCRIPTION_DIALOG_TAG = "SELECT_SUBSCRIPTION_DIALOG";

    /**
     * A toast, because the callers have only the application context, which can't show a dialog.
     */
    public static void showPermissionExternalStorageError(Context context) {
        Toast.makeText(context, R.string.permission_external_storage_error, Toast.LENGTH_LONG).show();
    }

    public static void showFacebookDisabledDialog(Activity activity) {
        showMessageDialog(activity, R.string.dialog_facebook_disabled_title,
                activity.getString(R.string.dialog_facebook_disabled_message));
    }

    /**
     * Shows the given text, e.g. the server's reason for a failed login.
     */
    public static void showErrorDialog(Activity activity, String text) {
        showMessageDialog(activity, R.string.error_occurred, text);
    }

    public static void showConnectionProblemDialog(Activity activity) {
        showMessageDialog(activity, R.string.error_occurred, activity.getString(R.string.connection_problem));
    }

    /**
     * Shows the server's answer to a password reminder that did not succeed.
     */
    public static void showPasswordReminderErrorDialog(Activity activity, String text) {
        showMessageDialog(activity, R.string.dialog_password_reminder_error_title, text);
    }

    /**
     * The server refused the issue's files to this session, e.g. the account is already used on
     * the allowed number of devices.
     */
    public static void showNoSessionFreeDialog(Activity activity) {
        showMessageDialog(activity, R.string.dialog_no_session_free_title,
                activity.getString(R.string.dialog_no_session_free_message));
    }

    /**
     * Lets the user pick one of the issue's subscriptions. The choice comes back through the
     * activity's SelectSubscriptionFragment.OnResult as an index into the given list.
     */
    public static void showSelectSubscriptionToBuyDialog(AppCompatActivity activity, Issue issue,
                                                         List<Subscription> subscriptions) {
        SelectSubscriptionFragment fragment = SelectSubscriptionFragment.newInstance(
                new ArrayList<>(subscriptions), issue.getName());
        fragment.show(activity.getSupportFragmentManager(), SELECT_SUBSCRIPTION_DIALOG_TAG);
    }

    /**
     * Tells the user the order is paid. The result is true when the user goes on to the titles and
     * false when the dialog is just closed. It can't be dismissed otherwise, so exactly one result
     * is given.
     */
    public static void showPaymentSucceeded(Activity activity, int orderId, SimpleResultInterface resultInterface) {
        Timber.d("showPaymentSucceeded %s", orderId);
        new AlertDialog.Builder(activity)
                .setTitle(R.string.dialog_payment_succeeded_title)
                .setMessage(activity.getString(R.string.dialog_payment_succeeded_message, orderId))
                .setCancelable(false)
                .setPositiveButton(R.string.dialog_payment_succeeded_go_to_titles,
                        (dialog, which) -> resultInterface.result(true))
                .setNegativeButton(R.string.dialog_close, (dialog, which) -> resultInterface.result(false))
                .show();
    }

    private static void showMessageDialog(Activity activity, int titleId, String message) {
        new AlertDialog.Builder(activity)
                .setTitle(titleId)
                .setMessage(message)
                .setPositiveButton(R.string.dialog_ok, (dialog, which) -> dialog.dismiss())
                .show();
    }
}
