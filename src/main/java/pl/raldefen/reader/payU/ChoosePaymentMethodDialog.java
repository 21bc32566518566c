/*
 * Collects the payer's billing details next to the PayU payment-method widget and hands the pay
 * decision to the hosting activity's PayuPaymentExecutor. The dialog gets that executor in
 * onAttach and registers itself back on it in onActivityCreated, so the executor can enable the
 * pay button and dismiss the dialog. Form fields are prefilled from the logged-in user loaded from
 * the local database. On a valid submit, the user record is updated, result(true) is sent to the
 * executor and a progress spinner is shown. The pay button's enabled state is saved across
 * recreation under BUTTON_PAY.
 */
package pl.raldefen.reader.payU;

import android.app.Dialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.fragment.app.DialogFragment;

import com.renrator.android.pdfviewer.R;
import com.google.android.material.textfield.TextInputLayout;
import com.payu.android.sdk.payment.widget.PaymentMethodWidget;

import java.util.regex.Pattern;

import pl.raldefen.reader.activity.issueDatails.IssueDetailsActivity;
import pl.raldefen.reader.database.DaoMaster;
import pl.raldefen.reader.database.DaoSession;
import pl.raldefen.reader.database.user.UserDao;
import pl.raldefen.reader.model.PayUPaymentDetails;
import pl.raldefen.reader.model.User;
import pl.raldefen.reader.utils.ApplicationUtils;
import pl.raldefen.reader.utils.DbTools;

import timber.log.Timber;

public class ChoosePaymentMethodDialog extends DialogFragment {

    /**
     * Bundle key for the pay button's enabled state, written in onSaveInstanceState and read in
     * isPayButtonPositiveFromBundle.
     */
    private final static String BUTTON_PAY = "BUTTON_PAY";
    protected DaoSession daoSession;
    TextInputLayout nameInputLayout;
    TextInputLayout surnameInputLayout;
    TextInputLayout addressInputLayout;
    TextInputLayout postalCodeInputLayout;
    TextInputLayout cityInputLayout;
    AppCompatSpinner countrySpinner;
    EditText firstNameEditText;
    EditText lastNameEditText;
    EditText addressEditText;
    EditText postalCodeEditText;
    EditText cityEditText;
    private Button positiveButton;
    private PaymentMethodWidget paymentMethodWidget;
    private View view;
    /**
     * The executor that receives the pay decision, taken from IssueDetailsActivity.
     */
    private OnChoosePaymentMethodChooserResult chooserResult;
    private User user;
    private UserDao userDao;

    public static ChoosePaymentMethodDialog newInstance() {
        return new ChoosePaymentMethodDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        view = getActivity().getLayoutInflater().inflate(R.layout.choose_payment_method_dialog, null);
        // The user must be loaded before the show listener runs, because initPaymentForm and
        // prepareCountrySelection read from it.
        prepareUser();
        final AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                .setTitle("Uzupe\u0142nij dane do przelewu")
                .setView(view)
                .setPositiveButton("Zap\u0142a\u0107", (dialog, which) -> chooserResult.result(true))
                .setNegativeButton("Powr\u00f3t", (dialog, which) -> {})
                .create();
        // Views and buttons are looked up only once the dialog is shown, because AlertDialog
        // creates its buttons during show.
        alertDialog.setOnShowListener(dialog -> {
            paymentMethodWidget = view.findViewById(R.id.payment_widget);
            positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            final LinearLayout buttonPanelLinearLayout = (LinearLayout) positiveButton.getParent();
            firstNameEditText = view.findViewById(R.id.firstNameEditText);
            nameInputLayout = view.findViewById(R.id.lastNameInputLayout);
            lastNameEditText = view.findViewById(R.id.surnameEditText);
            surnameInputLayout = view.findViewById(R.id.surnameInputLayout);
            addressEditText = view.findViewById(R.id.addressEditText);
            addressInputLayout = view.findViewById(R.id.addressInputLayout);
            postalCodeEditText = view.findViewById(R.id.postalCodeEditText);
            postalCodeInputLayout = view.findViewById(R.id.postalCodeInputLayout);
            cityEditText = view.findViewById(R.id.cityEditText);
            cityInputLayout = view.findViewById(R.id.cityInputLayout);
            countrySpinner = view.findViewById(R.id.countrySpinner);
            // Focus moves to a container so no text field takes focus first.
            view.findViewById(R.id.requestContainerView).requestFocus();
            initPaymentForm();
            prepareCountrySelection();
            // The spinner is sized to 60% of the button height, truncated to an int. For example,
            // a 48 px button gives 28 px (28.8 truncated).
            int size = (int) (positiveButton.getHeight() * 0.6);
            final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.gravity = Gravity.CENTER;
            final ProgressBar progressBar = new ProgressBar(getContext());
            progressBar.setVisibility(View.GONE);
            // Index 2 places the spinner among the buttons in the alert's button panel.
            buttonPanelLinearLayout.addView(progressBar, 2, params);
            if (!paymentMethodWidget.isPaymentMethodPresent()) {
                positiveButton.setEnabled(false);
            }

            // A saved enabled state wins over the widget check above, so the button stays usable
            // after recreation even if the widget has not yet reported a method.
            if (isPayButtonPositiveFromBundle(savedInstanceState)) {
                positiveButton.setEnabled(true);
            }

            // Replacing the button's listener after show stops AlertDialog from dismissing itself.
            // The dialog therefore stays open on invalid input and shows the spinner while the
            // order is processed.
            positiveButton.setOnClickListener(view -> {
                if (validateInputs()) {
                    updateUser();
                    chooserResult.result(true);
                    progressBar.setVisibility(View.VISIBLE);
                }
            });
        });
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);
        return alertDialog;
    }

    private void prepareCountrySelection() {
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getContext(),
                                                                             R.array.country_arrays, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        countrySpinner.setAdapter(adapter);
        if (user.getCountry() != null) {
            // The user's saved country is preselected; "PL" is the default when none is stored.
            countrySpinner.setSelection(adapter.getPosition(user.getCountry()));
        } else {
            countrySpinner.setSelection(adapter.getPosition("PL"));
        }
    }

    private void initPaymentForm() {
        // Only non-null stored values are copied, so empty user fields leave the inputs blank.
        if (user.getFirstname() != null) {
            firstNameEditText.setText(user.getFirstname());
        }
        if (user.getLastname() != null) {
            lastNameEditText.setText(user.getLastname());
        }
        if (user.getStreet() != null) {
            addressEditText.setText(user.getStreet());
        }
        if (user.getPostcode() != null) {
            postalCodeEditText.setText(user.getPostcode());
        }
        if (user.getCity() != null) {
            cityEditText.setText(user.getCity());
        }
    }


    private boolean isPayButtonPositiveFromBundle(final Bundle savedInstanceState) {
        // Returns false when there is no bundle or no key, so a fresh dialog relies only on the
        // widget's state.
        return savedInstanceState != null && savedInstanceState.containsKey(BUTTON_PAY) && savedInstanceState.getBoolean(BUTTON_PAY);
    }

    private boolean validateInputs() {
        // every field is validated so that all errors are shown at once
        boolean firstNameValid = validateInput(firstNameEditText, nameInputLayout);
        // Each validateInput call comes before the && that chains the previous result. Every field
        // is therefore always checked; for example, an empty first name and an empty city both
        // show errors on the same click.
        boolean lastNameValid = validateInput(lastNameEditText, surnameInputLayout) && firstNameValid;
        boolean addressValid = validateInput(addressEditText, addressInputLayout) && lastNameValid;
        // The format check runs only when the field is non-empty, so an empty postal code shows
        // "required" rather than "invalid format".
        boolean postalCodeValid = validateInput(postalCodeEditText, postalCodeInputLayout)
                && validatePostalCode(postalCodeEditText, postalCodeInputLayout) && addressValid;
        return validateInput(cityEditText, cityInputLayout) && postalCodeValid;
    }

    private boolean validateInput(EditText editText, TextInputLayout inputLayout) {
        if (editText.getText().toString().isEmpty()) {
            inputLayout.setError("Pole wymagane");
            return false;
        } else {
            // Setting an empty error clears a message left by an earlier failed attempt.
            inputLayout.setError("");
        }
        return true;
    }

    private boolean validatePostalCode(EditText editText, TextInputLayout inputLayout) {
        String postalCode = editText.getText().toString();
        Pattern patternFirst = Pattern.compile("\\d{2}-\\d{3}");
        Pattern patternSecond = Pattern.compile("\\d{5}");
        // Accepts "12-345" or "12345"; "1234" or "12 345" fails with a format error.
        if (patternFirst.matcher(postalCode).matches() || patternSecond.matcher(postalCode).matches()) {
            inputLayout.setError("");
            return true;
        } else {
            inputLayout.setError("Niepoprawny format");
            return false;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Timber.d("onAttach");
        try {
            // The executor is read straight from the activity's field, so this dialog can only be
            // attached to an IssueDetailsActivity; any other host throws ClassCastException.
            chooserResult = (((IssueDetailsActivity) context).mPayuPaymentExecutor);
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnHeadlineSelectedListener");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final IssueDetailsActivity activity = (IssueDetailsActivity) getActivity();
        if (activity != null) {
            chooserResult = activity.mPayuPaymentExecutor;
            // Pointing the executor back at this instance matters after recreation, when the
            // instance the executor created is no longer the one on screen.
            activity.mPayuPaymentExecutor.dialog = ChoosePaymentMethodDialog.this;
        }
    }

    public void setPositiveButton(boolean isMethodPresent) {
        Timber.d("setPositiveButton");
        // Called by the executor on payment-method events. It assumes the dialog has been shown so
        // that positiveButton is set.
        positiveButton.setEnabled(isMethodPresent);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Timber.d("onSaveInstanceState");
        // positiveButton is null until the dialog has been shown, so nothing is saved before that.
        if (positiveButton != null) {
            outState.putBoolean(BUTTON_PAY, positiveButton.isEnabled());
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Loads the logged-in user whose data prefills the payment form.
     */
    void prepareUser() {
        // Opens a session on the local "reader-db" database.
        final SQLiteDatabase database = DaoMaster.DevOpenHelper.getInstance(getContext(), "reader-db", null)
                .getWritableDatabase();
        final DaoMaster daoMaster = new DaoMaster(database);
        daoSession = daoMaster.newSession();
        userDao = DbTools.getUserDao(getContext());
        Long loggedUserId = ApplicationUtils.getLoggedUserId(getContext());
        Timber.d("loggedUserId %s", loggedUserId);
        // The user is looked up by the id of the currently logged-in account.
        user = userDao.getUserById(loggedUserId);
    }

    /**
     * Copies every form field into the loaded user and persists it, so the next payment prefills
     * with these values.
     */
    private void updateUser() {
        user.setFirstname(firstNameEditText.getText().toString());
        user.setLastname(lastNameEditText.getText().toString());
        user.setCity(cityEditText.getText().toString());
        user.setPostcode(postalCodeEditText.getText().toString());
        user.setStreet(addressEditText.getText().toString());
        // The country is stored as the spinner's displayed string, which prepareCountrySelection
        // matches again by position lookup.
        user.setCountry(String.valueOf(countrySpinner.getSelectedItem()));
        userDao.updateUser(user);
    }

    /**
     * Implemented by PayuPaymentExecutor. result carries the user's decision to pay.
     */
    public interface OnChoosePaymentMethodChooserResult {
        void result(boolean result);

        void setPaymentDetails(PayUPaymentDetails payUPaymentDetails);
    }
}
