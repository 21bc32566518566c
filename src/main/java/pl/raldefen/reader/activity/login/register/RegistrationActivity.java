/*
 * Registration screen that collects an email, a password and two checkboxes, one of which,
 * acceptRules, must be ticked before RegisterViewModel.register is called. The activity observes
 * the view model's register state. On success it shows a toast and then logs in with the same
 * field values through a queued LoginTask, after a storage permission check on API 28 and lower.
 * On failure the view model turns the code into a message, which is shown in a dialog. An unticked
 * rules box instead paints the agreement text and checkbox red until the box changes. Back leads
 * to LoginActivity.
 */
package pl.raldefen.reader.activity.login.register;

import android.Manifest.permission;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.lifecycle.ViewModelProvider;

import com.renrator.android.pdfviewer.R;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;

import java.text.BreakIterator;
import java.util.Locale;

import pl.raldefen.reader.DownloadManager;
import pl.raldefen.reader.activity.WebViewActivity;
import pl.raldefen.reader.activity.login.StartActivity;
import pl.raldefen.reader.activity.login.login.LoginActivity;
import pl.raldefen.reader.task.LoginTask;
import pl.raldefen.reader.utils.BackgroundStaticLoginCreator;
import pl.raldefen.reader.utils.DialogTools;
import pl.raldefen.reader.utils.ViewUtils;

import timber.log.Timber;

public class RegistrationActivity extends StartActivity {


    /**
     * Standard widget for email address
     */
    private EditText email;

    /**
     * Standard widget for password
     */
    private EditText password;

    /**
     * Logo image
     */
    private ImageView logo;

    /**
     * Checkbox for accepting rules, polices and ekiosk
     */
    private AppCompatCheckBox acceptRules, subscribeEkiosk;

    /**
     * Agreement about rules, policies
     */
    private TextView agreement;

    /**
     * Informaction if user tried to register without accepting rules
     */
    private boolean checkboxWasUnchecked;

    /**
     * Loader for login action
     */
    private FrameLayout loader;
    /**
     * Obtained from ViewModelProvider; the activity reads both the register state and the error
     * texts from it.
     */
    private RegisterViewModel viewModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);

        // The view model must exist before observeViewModel runs and before any click can reach
        // register.
        viewModel = new ViewModelProvider(this).get(RegisterViewModel.class);

        observeViewModel();

        Timber.d("onCreate");

        checkboxWasUnchecked = false;
        initLayout();
    }

    void observeViewModel() {
        viewModel.getRegisterState().observe(this, response -> {
            // Null is the reset value written below; setting it fires this observer again, which
            // must then ignore it.
            if (response == null) {
                return;
            }
            if (response.getSuccess()) {
                registrationSuccess();
            } else {
                // A failed response's code goes to showError, which does nothing if the code is
                // null.
                showError(response.getCode());
            }
            // Handled once: a recreated activity does not get this result again.
            viewModel.getRegisterState().setValue(null);
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Initialize layout
     */
    private void initLayout() {

        ViewUtils.setupHidingKeyboard(findViewById(android.R.id.content), this, true);

        email = findViewById(R.id.email);
        password = findViewById(R.id.passwordEditText);
        email.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        password.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        logo = findViewById(R.id.logoImageView);
        logo.setColorFilter(Color.WHITE);

        Button submit = findViewById(R.id.register);
        submit.setOnClickListener(view -> register());
        // Gaining focus triggers the click, so moving focus onto the button submits the form just
        // as a tap does.
        submit.setOnFocusChangeListener((v, isFocused) -> {
            if (isFocused) {
                submit.callOnClick();
            }
        });

        // loader for login view
        loader = findViewById(R.id.loader);

        // setup checkboxes
        acceptRules = findViewById(R.id.acceptRules);
        // Focus on this checkbox toggles it, so moving focus onto it acts like a tap; the same
        // holds for subscribeEkiosk below.
        acceptRules.setOnFocusChangeListener((v, isFocused) -> {
            if (isFocused) {
                acceptRules.setChecked(!acceptRules.isChecked());
            }
        });

        acceptRules.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            // Only after a failed attempt (the flag is set by displayRulesNotAcceptedError) does a
            // change repaint the text and box white. The flag is not cleared in this class, so
            // every later change repaints white.
            if (checkboxWasUnchecked) {
                prepareAgreements(Color.WHITE);
                setCheckBoxColor(acceptRules, Color.WHITE);
            }
        });
        setCheckBoxColor(acceptRules, Color.WHITE);

        subscribeEkiosk = findViewById(R.id.subscribeEkiosk);
        subscribeEkiosk.setOnFocusChangeListener((v, isFocused) -> {
            if (isFocused) {
                subscribeEkiosk.setChecked(!subscribeEkiosk.isChecked());
            }
        });

        setCheckBoxColor(subscribeEkiosk, Color.WHITE);

        // Painted white at start; displayRulesNotAcceptedError calls this again in red, and the
        // acceptRules listener restores white.
        prepareAgreements(Color.WHITE);

        BackgroundStaticLoginCreator.setBackground(this);

    }

    /**
     * Prepare accept rules, policies text
     *
     * @param color text color
     */
    private void prepareAgreements(int color) {
        agreement = findViewById(R.id.acceptRules_text);
        agreement.setTextColor(color);
        agreement.setMovementMethod(LinkMovementMethod.getInstance()); // make links clickable
        // Setting the text as SPANNABLE is what lets the cast to Spannable below succeed. Each
        // call replaces the text, dropping spans added by an earlier call.
        agreement.setText("Znam i akceptuj\u0119 warunki Regulaminu i Polityki Prywatno\u015bci.", TextView.BufferType.SPANNABLE);

        Spannable spans = (Spannable) agreement.getText();
        // Word boundaries split the sentence into words and the spaces or punctuation between
        // them, and each piece is checked in turn.
        BreakIterator iterator = BreakIterator.getWordInstance(Locale.US);
        iterator.setText("Znam i akceptuj\u0119 warunki Regulaminu i Polityki Prywatno\u015bci.");
        int start = iterator.first();
        for (int end = iterator.next();
             end != BreakIterator.DONE;
             start = end, end = iterator.next()) {
            String possibleClickableString = "Znam i akceptuj\u0119 warunki Regulaminu i Polityki Prywatno\u015bci.".substring(start, end);
            // The letter-or-digit test skips separator pieces; the piece "Regulaminu" gets a span
            // that opens the REGULATION page.
            if (Character.isLetterOrDigit(possibleClickableString.charAt(0)) && possibleClickableString.equals("Regulaminu")) {
                spans.setSpan(getClickableSpan("REGULATION"), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spans.setSpan(new ForegroundColorSpan(color), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            }
            if (Character.isLetterOrDigit(possibleClickableString.charAt(0)) && possibleClickableString.equals("Polityki")) {
                // The policy span runs 12 characters past the end of "Polityki", covering the
                // following space and the next word, so both words form one link.
                spans.setSpan(getClickableSpan("POLICY"), start, end + 12, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spans.setSpan(new ForegroundColorSpan(color), start, end + 12, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }

    /**
     * Create clickable span for accept rules,
     *
     * @param content kind of content to show
     * @return clickable span
     */
    private ClickableSpan getClickableSpan(final String content) {
        // Each span opens WebViewActivity with the given key, REGULATION or POLICY, as the CONTENT
        // extra.
        return new ClickableSpan() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(RegistrationActivity.this, WebViewActivity.class);
                intent.putExtra("CONTENT", content);
                startActivity(intent);
            }
        };
    }

    /**
     * Make a register
     */
    private void register() {
        // The loader is shown first; the unchecked-rules path hides it again at once, while the
        // other path leaves it to showError or the later login steps.
        loader.setVisibility(View.VISIBLE);
        if (!acceptRules.isChecked()) {
            displayRulesNotAcceptedError();
        } else {
            // Passes the subscribe checkbox state along with the field texts; the result arrives
            // through the register state observed in observeViewModel.
            viewModel.register(email.getText().toString(), password.getText().toString(), getApplicationContext(), subscribeEkiosk.isChecked());
        }
    }

    /**
     * Show error information about not accepting rules
     */
    private void displayRulesNotAcceptedError() {
        // Code 7 goes through the view model's lookup in the same way as any code from a register
        // response.
        showError(7);
        loader.setVisibility(View.GONE);
        prepareAgreements(Color.RED);
        setCheckBoxColor(acceptRules, Color.RED);
        checkboxWasUnchecked = true;
    }

    public void setCheckBoxColor(AppCompatCheckBox checkBox, int color) {
        // ColorStateList picks the first matching state set; the empty set matches every state, so
        // it must come after state_checked.
        int[][] states = new int[][]{
            new int[]{android.R.attr.state_checked}, // checked
            new int[]{} // unchecked
        };

        // Both entries are the same colour, so the box keeps one tint whether checked or not.
        int[] colors = new int[]{
            color,
            color
        };

        checkBox.setSupportButtonTintList(new ColorStateList(states, colors));
    }

    /**
     * Registred successfully
     */
    public void registrationSuccess() {
        Toast.makeText(getApplicationContext(), R.string.msg_registrationOk, Toast.LENGTH_LONG).show();
        // The login after registration reads the credentials from the email and password fields at
        // the time it runs.
        loginWithPermissions();
    }

    private void startLoginTask() {
        // Uses the text still in the fields, with remember-me passed as false.
        LoginTask loginTask = new LoginTask(this, email.getText().toString(), password.getText().toString(), false);
        DownloadManager.getInstance().addToPriorityQueue(loginTask);
    }

    private void loginWithPermissions() {
        // Storage permission is asked for only up to API 28; newer versions log in directly.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            Dexter.withContext(this).withPermission(permission.WRITE_EXTERNAL_STORAGE).withListener(new PermissionListener() {

                @Override
                public void onPermissionGranted(PermissionGrantedResponse permissionGrantedResponse) {
                    startLoginTask();
                }

                @Override
                public void onPermissionDenied(PermissionDeniedResponse permissionDeniedResponse) {
                    // On denial the loader is hidden and only an error is shown; no login is
                    // queued.
                    loader.setVisibility(View.GONE);
                    DialogTools.showPermissionExternalStorageError(getApplicationContext());
                }

                @Override
                public void onPermissionRationaleShouldBeShown(PermissionRequest permissionRequest,
                                                               PermissionToken permissionToken) {
                    // Continues the system request without showing a separate rationale first.
                    permissionToken.continuePermissionRequest();
                }
            }).check();
        } else {
            startLoginTask();
        }
    }


    /**
     * Show error for user, when something go wrong
     *
     * @param error error code
     */
    public void showError(Integer error) {
        // A null code returns early and leaves the loader as it is.
        if (error == null) {
            return;
        }
        loader.setVisibility(View.GONE);
        // The view model maps the numeric code to text using the app resources.
        String errorMsg = viewModel.getErrorMessageByCode(error, getResources());

        // open Dialog window with error info
        AlertDialog.Builder builder = new AlertDialog.Builder(RegistrationActivity.this);
        // The OK handler is empty, so the button only closes the dialog.
        builder.setMessage(errorMsg).setTitle(getResources().getString(R.string.error_occurred)).setPositiveButton("OK", (dialog, id) -> {
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    @Override
    public void showBadCredentialsError(String message) {
        // An exact match with connection_problem means offline: a toast is shown and successLogin
        // continues. Any other message sends the user to LoginActivity with the message under
        // BAD_CREDENTIALS.
        if (!message.equals(getString(R.string.connection_problem))) {
            Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
            intent.putExtra(StartActivity.BAD_CREDENTIALS, message);
            startActivity(intent);
            finish();
        } else { //offline mode
            Toast.makeText(getApplicationContext(), R.string.offline_mode, Toast.LENGTH_LONG).show();
            successLogin();
        }
    }

    @Override
    public void onBackPressed() {
        // LoginActivity is started and this activity finished before the default back handling
        // runs.
        backToLogin();
        super.onBackPressed();
    }

    private void backToLogin() {
        Intent intent = new Intent(RegistrationActivity.this, LoginActivity.class);
        startActivity(intent);
        finish();
    }
}
