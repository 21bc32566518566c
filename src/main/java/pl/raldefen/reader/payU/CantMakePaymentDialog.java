/*
 * Shows a modal alert telling the user the payment cannot be made, with two choices: open the
 * newsstand website in a browser, or close. Back presses and outside touches are disabled, so the
 * dialog only goes away through one of its two buttons.
 */
package pl.raldefen.reader.payU;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.renrator.android.pdfviewer.R;

import java.util.Objects;

public class CantMakePaymentDialog extends DialogFragment {

    public static CantMakePaymentDialog newInstance() {
        return new CantMakePaymentDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // requireNonNull makes the builder fail right away with a NullPointerException if the
        // fragment is not attached to an activity.
        AlertDialog alertDialog = new AlertDialog.Builder(Objects.requireNonNull(getActivity()))
                .setTitle(R.string.dialog_cant_execute_payment_title)
                .setMessage(R.string.dialog_cant_execute_payment_message)
                .setPositiveButton(R.string.dialog_cant_execute_payment_go_to_web, (dialog, which) -> goToWebsite())
                .setNegativeButton(R.string.dialog_cant_execute_payment_close, (dialog, which) -> {})
                .create();
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);
        return alertDialog;
    }

    private void goToWebsite() {
        // An ACTION_VIEW intent with an http Uri lets the system pick a browser to open the page.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
        browserIntent.setData(Uri.parse("http://www.newsstand.example"));
        startActivity(browserIntent);
    }

}
