/*
 * Walks the buying flow through the real screens against the test server, which records baskets
 * and ownership per user. The helpers log in or enter as a guest, open an issue's details from an
 * id-only intent, page to the end of its sample and tap continue; the tests then follow whichever
 * dialog, toast or activity comes next. State moves between steps through the server, the app's
 * database and Robolectric's queue of started activities, which started() takes from one entry at
 * a time. Two tests change global state, the SDK level and the running server, and each puts it
 * back in a finally block.
 */
package pl.raldefen.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.payu.android.sdk.internal.SdkCore;
import com.payu.android.sdk.payment.event.PaymentSuccessEvent;
import com.payu.android.sdk.payment.model.MerchantOAuthAccessToken;
import com.payu.android.sdk.payment.service.TokenProviderService;
import com.payu.android.sdk.payment.service.exception.ExternalRequestError;
import com.renrator.android.pdfviewer.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import pl.raldefen.reader.activity.PDFReaderActivity;
import pl.raldefen.reader.activity.TitleActivity;
import pl.raldefen.reader.activity.issueDatails.IssueDetailsActivity;
import pl.raldefen.reader.activity.login.login.LoginActivity;
import pl.raldefen.reader.model.User;
import pl.raldefen.reader.utils.ApplicationUtils;
import pl.raldefen.reader.utils.DbTools;

/** Buying jobs: from login through a sample's buy page to the basket, PayU and the server. */
public class BuyingJobsTest extends ReaderTestCase {

    /**
     * A null user takes the guest link; otherwise the credentials are typed and submitted. Both
     * paths then require the main screen as the next activity.
     */
    private static void logIn(String user, String password) {
        launch();
        LoginActivity login = next(LoginActivity.class);
        if (user == null) {
            login.findViewById(R.id.workAsGuestTextView).performClick();
        } else {
            ((EditText) login.findViewById(R.id.userEditText)).setText(user);
            ((EditText) login.findViewById(R.id.passwordEditText)).setText(password);
            login.findViewById(R.id.loginButton).performClick();
        }
        next(TitleActivity.class);
    }

    /** Opens the issue's details as a push does and reads its sample to the buy page. */
    private static PDFReaderActivity buyPage(ActivityController<IssueDetailsActivity> details) {
        // The read button is tapped only once it is visible, which is the test's sign that the
        // details screen has finished loading the issue.
        waitUntil("details", () -> details.get().findViewById(R.id.read).getVisibility() == View.VISIBLE);
        details.get().findViewById(R.id.read).performClick();
        PDFReaderActivity reader = next(PDFReaderActivity.class);
        // The details screen is paused as it would be under the reader; continueToBuy resumes the
        // same controller later, as a return with the back key would.
        details.pause();
        // More than one page is required, so that the last index, where the buy page sits, lies
        // beyond the sample's own pages.
        waitUntil("sample pages", () -> {
            androidx.viewpager.widget.ViewPager pager = reader.findViewById(R.id.issuePageViewPager);
            return pager != null && pager.getAdapter() != null && pager.getAdapter().getCount() > 1;
        });
        androidx.viewpager.widget.ViewPager pager = reader.findViewById(R.id.issuePageViewPager);
        // Passing false switches to the last page without the scroll animation, so that page is
        // current at once.
        pager.setCurrentItem(pager.getAdapter().getCount() - 1, false);
        // isShown also checks every ancestor, so this passes only when the buy page is really on
        // screen and not merely inflated.
        waitUntil("buy page", () -> reader.findViewById(R.id.continueReadingButton) != null
                && reader.findViewById(R.id.continueReadingButton).isShown());
        return reader;
    }

    private static ActivityController<IssueDetailsActivity> openDetails(long issueId) {
        // Only the issue id is passed, so the details screen has to load the issue itself.
        Intent push = new Intent(app(), IssueDetailsActivity.class).putExtra("issue_id_tag", issueId);
        // setup() runs the activity through create, start and resume, so it is ready for the wait
        // in buyPage.
        return Robolectric.buildActivity(IssueDetailsActivity.class, push).setup();
    }

    /** Taps "continue" on the buy page and returns to the details screen, as its back key does. */
    private static IssueDetailsActivity continueToBuy(long issueId) {
        ActivityController<IssueDetailsActivity> details = openDetails(issueId);
        PDFReaderActivity reader = buyPage(details);
        // Continue must close the reader. Resuming the details controller then brings back the
        // screen whose reaction to the tap (a dialog, a toast or the login screen) the callers
        // check.
        reader.findViewById(R.id.continueReadingButton).performClick();
        assertTrue(reader.isFinishing());
        return details.resume().get();
    }

    /**
     * The fragment is looked up by tag on every poll, because a new dialog fragment can replace an
     * earlier one under the same tag. The wait ends only when its dialog is showing.
     */
    private static Dialog dialog(IssueDetailsActivity details, String tag) {
        waitUntil(tag, () -> {
            DialogFragment f = (DialogFragment) details.getSupportFragmentManager().findFragmentByTag(tag);
            return f != null && f.getDialog() != null && f.getDialog().isShowing();
        });
        // Looked up again after the wait, so the fragment that satisfied the condition is the one
        // returned.
        return ((DialogFragment) details.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /** The next activity the app starts (dialog buttons deliver their clicks through the looper). */
    private static Intent started() {
        // peek leaves the intent queued so the wait does not use it up; get then removes it, so
        // each call returns the next started activity in order.
        waitUntil("a started activity", () -> shadowOf(app()).peekNextStartedActivity() != null);
        return shadowOf(app()).getNextStartedActivity();
    }

    private static void type(Dialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    private static String error(Dialog dialog, int id) {
        // String.valueOf turns a missing error into the text "null", so an unset error makes the
        // equality check fail instead of throwing.
        return String.valueOf(((TextInputLayout) dialog.findViewById(id)).getError());
    }

    // The buy page at the end of a sample shows the cover and price and offers the share link
    @Test
    public void buyPageAtEndOfSample() {
        logIn("ewa@example.com", "ewa789");
        PDFReaderActivity reader = buyPage(openDetails(10101L));
        assertNotNull(((ImageView) reader.findViewById(R.id.coverImage)).getDrawable());
        String label = ((TextView) reader.findViewById(R.id.continueReadingButton)).getText().toString();
        // The label doubles as the assertion message, so a failure shows the actual text, and the
        // price must appear in the Polish złoty format.
        assertTrue(label, label.contains("3,50 zł"));
        reader.findViewById(R.id.shareButton).performClick();
        // Sharing goes through a chooser; the ACTION_SEND intent itself is nested in the chooser's
        // EXTRA_INTENT.
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // Only the end of the link is checked, so its host may differ.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("/gazeta_poranna/10101"));
    }

    // Subscription, billing form (once with an empty field), basket, summary; PayU leaves it unpaid.
    // Then a success event posted on the stand-in's bus reaches the success dialog and the library.
    @Test
    public void buyWithPayuStaysUnpaid() {
        logIn("ewa@example.com", "ewa789");
        IssueDetailsActivity details = continueToBuy(10101L);
        // The subscription list fills in asynchronously. Waiting for exactly two rows makes sure
        // the second row exists before its radio button is tapped.
        Dialog choice = dialog(details, "SELECT_SUBSCRIPTION_DIALOG");
        RecyclerView list = choice.findViewById(R.id.recycler_view);
        waitUntil("subscriptions", () -> list.getChildCount() == 2);
        list.getChildAt(1).findViewById(R.id.subscription_radio_button).performClick();
        ((AlertDialog) choice).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The billing form shows under the generic "dialog" tag. Its Pay button starts disabled
        // and becomes enabled only after the payment widget has been used.
        Dialog form = dialog(details, "dialog");
        View pay = ((AlertDialog) form).getButton(DialogInterface.BUTTON_POSITIVE);
        assertFalse(pay.isEnabled());
        form.findViewById(R.id.payment_widget).performClick();
        waitUntil("pay enabled", pay::isEnabled);
        type(form, R.id.firstNameEditText, "Ewa");
        type(form, R.id.surnameEditText, "Nowak");
        type(form, R.id.addressEditText, "Polna 1");
        // This first attempt leaves the city empty and gives a postal code without a dash. Both
        // fields must report errors, and nothing may reach the server's basket.
        type(form, R.id.postalCodeEditText, "0095");
        pay.performClick();
        assertEquals("Pole wymagane", error(form, R.id.cityInputLayout));
        assertEquals("Niepoprawny format", error(form, R.id.postalCodeInputLayout));
        assertTrue(server.basketIssueIds("ewa@example.com").isEmpty());

        // With the dash added and the city filled in, the form is accepted and the issue has to
        // appear in the user's basket on the server.
        type(form, R.id.postalCodeEditText, "00-950");
        type(form, R.id.cityEditText, "Warszawa");
        pay.performClick();
        waitUntil("basket", () -> server.basketIssueIds("ewa@example.com").contains(10101L));
        // PayU answers unpaid: the form comes back, prefilled from the stored billing data
        waitUntil("form again", () -> ShadowDialog.getLatestDialog() != form && dialog(details, "dialog") != form);
        // The new form's fields come from stored data, and the user row for the logged-in id is
        // checked directly through DbTools.
        Dialog again = dialog(details, "dialog");
        assertEquals("Warszawa", ((EditText) again.findViewById(R.id.cityEditText)).getText().toString());
        // The stored row must hold what was typed, and PL as the country, although the test never
        // typed a country.
        User user = DbTools.getUserDao(app()).getUserById(ApplicationUtils.getLoggedUserId(app()));
        assertEquals("Nowak", user.getLastname());
        assertEquals("00-950", user.getPostcode());
        assertEquals("PL", user.getCountry());
        // The server must not grant the issue while the payment stays unconfirmed.
        assertFalse(server.owns("ewa@example.com", 10101L));

        // The success event is posted directly on the PayU SDK's bus, so the app's success
        // handling runs without the PayU screens.
        SdkCore.post(new PaymentSuccessEvent());
        // The success dialog must be a new dialog, not the form shown before, and it must be
        // showing.
        waitUntil("success", () -> ShadowDialog.getLatestDialog() != again && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog success = (AlertDialog) ShadowDialog.getLatestDialog();
        String message = ((TextView) success.findViewById(android.R.id.message)).getText().toString();
        // The pattern needs an order number that starts with a digit from 1 to 9 and is followed
        // by a full stop, so an empty or zero number fails.
        assertTrue(message, message.matches(".*Numer zamówienia: [1-9]\\d*\\..*"));
        success.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the success dialog must open the library, which is TitleActivity.
        Intent library = started();
        assertEquals(TitleActivity.class.getName(), library.getComponent().getClassName());
    }

    // A guest is sent to log in before buying
    @Test
    public void guestIsSentToLogIn() {
        // A null user makes logIn take the guest path.
        logIn(null, null);
        continueToBuy(10101L);
        assertEquals(app().getString(R.string.mustLoginToBuy), ShadowToast.getTextOfLatestToast());
        Intent login = started();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // The login intent names the screen that sent it by its simple class name.
        assertEquals("IssueDetailsActivity", login.getStringExtra("parent_activity"));
    }

    // A free issue is claimed and joins the library
    @Test
    public void freeIssueIsClaimed() {
        logIn("ewa@example.com", "ewa789");
        // Issue 20302 is free, so continue claims it instead of opening the payment dialogs.
        continueToBuy(20302L);
        // The toast is compared with the string resource, so a change of wording in the resource
        // does not break the test.
        waitUntil("claim", () -> app().getString(R.string.issueAddToAccount).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(server.owns("ewa@example.com", 20302L));
        // A fresh launch rebuilds the main screen, so the library list is loaded again, now with
        // the claimed issue.
        launch();
        TitleActivity main = next(TitleActivity.class);
        // An item count of 2 is the header row plus one title, so position 1 holds the claimed
        // issue's title.
        waitUntil("library", () -> {
            View list = main.findViewById(R.id.history_recycler_view);
            return list != null && ((RecyclerView) list).getAdapter() != null
                    && ((RecyclerView) list).getAdapter().getItemCount() == 2;
        });
        RecyclerView list = main.findViewById(R.id.history_recycler_view);
        assertEquals("Tygodnik Domowy", ((TextView) holder(list, 1).itemView.findViewById(R.id.name)).getText().toString());
    }

    // Where PayU isn't supported, the "can't pay" dialog opens the website
    @Test
    public void cantPayDialogOpensWebsite() {
        logIn("ewa@example.com", "ewa789");
        // SDK_INT is lowered to API 18, where the app treats PayU as unsupported. The real value
        // is saved so it can be restored even if the dialog step fails.
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.JELLY_BEAN_MR2);
        try {
            Dialog dialog = dialog(continueToBuy(10101L), "dialog");
            ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        } finally {
            // The click only queues its delivery; started() runs after the restore and still picks
            // up the browser intent.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        Intent web = started();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http://www.newsstand.example", web.getDataString());
    }

    // The token service named in the resources fetches the merchant token from the server
    @Test
    public void merchantTokenFromServer() throws Exception {
        logIn("anna@example.com", "haslo456");
        // The service class is read from the string resource and built by reflection through a
        // Context constructor, so a wrong name or a missing constructor fails here.
        String name = app().getString(R.string.payu_token_service_class_full_qualified_name);
        TokenProviderService service = (TokenProviderService) Class.forName(name)
                .getConstructor(android.content.Context.class).newInstance(app());
        MerchantOAuthAccessToken token = service.provideAccessToken();
        // The token's value is read by reflection from its field named value and must be 32
        // lowercase hex characters.
        String value = ReflectionHelpers.getField(token, "value");
        assertTrue(value, value.matches("[0-9a-f]{32}"));

        // the connection drops: PayU is told of a network error
        server.stop();
        // The token fetch must fail with the NETWORK_ERROR type's name as its message. The finally
        // block restarts the server so later tests find it running.
        try {
            ExternalRequestError error = assertThrows(ExternalRequestError.class, service::provideAccessToken);
            assertEquals(ExternalRequestError.ExternalErrorType.NETWORK_ERROR.name(), error.getMessage());
        } finally {
            restartServer();
        }
    }
}
