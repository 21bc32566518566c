/*
 * Coordinates a PayU payment for a host screen. It shows ChoosePaymentMethodDialog, turns the
 * user's pay decision into a getNewOrder request to the PayuPaymentResult listener, and submits
 * orders to PaymentService. PaymentEventBus delivers SDK events to the overloaded
 * onPaymentProcessEventMainThread methods according to the event type. Selection events toggle the
 * dialog's pay button; success and failure events dismiss the dialog and report the outcome.
 * register must be called before paying so these events arrive, and dialog must be set before they
 * do.
 */
package pl.raldefen.reader.payU;

import android.content.Context;

import androidx.fragment.app.FragmentManager;

import com.payu.android.sdk.payment.PaymentEventBus;
import com.payu.android.sdk.payment.PaymentService;
import com.payu.android.sdk.payment.event.AbsentSelectedPaymentMethodEvent;
import com.payu.android.sdk.payment.event.PaymentFailedEvent;
import com.payu.android.sdk.payment.event.PaymentSuccessEvent;
import com.payu.android.sdk.payment.event.PresentSelectedPaymentMethodEvent;

import pl.raldefen.reader.model.PayUPaymentDetails;

import timber.log.Timber;

public class PayuPaymentExecutor implements ChoosePaymentMethodDialog.OnChoosePaymentMethodChooserResult {
    private PaymentEventBus mPaymentEventBus = new PaymentEventBus();
    private Context mContext;
    private FragmentManager mFragmentManager;
    private PayUPaymentDetails mPayuPaymentDetails;
    private PayuPaymentResult mResultListener;

    /**
     * Set by showPaymentDialog and reset by the dialog itself after recreation.
     */
    public ChoosePaymentMethodDialog dialog;

    public PayuPaymentExecutor(Context context, FragmentManager fragmentManager, PayUPaymentDetails paymentDetails, PayuPaymentResult resultListener) {
        mContext = context;
        mPayuPaymentDetails = paymentDetails;
        mFragmentManager = fragmentManager;
        mResultListener = resultListener;
    }

    public void register() {
        mPaymentEventBus.register(this);
    }

    public void unregister() {
        mPaymentEventBus.unregister(this);
    }

    public void executePayment(PayUPaymentDetails paymentDetails) {
        // Builds the order from the given details, not from mPayuPaymentDetails.
        PaymentService.createInstance(mContext).pay(PayuOrderBuilder.getOrder(paymentDetails));
    }

    public void onPaymentProcessEventMainThread(PaymentFailedEvent event) {
        Timber.d("PaymentFailedEvent");
        // Closes the dialog before reporting, on both failure and success.
        dialog.dismiss();
        mResultListener.paymentResult(false);
    }

    public void onPaymentProcessEventMainThread(PaymentSuccessEvent event) {
        Timber.d("PaymentSuccessEvent");
        dialog.dismiss();
        mResultListener.paymentResult(true);
    }

    public void onPaymentProcessEventMainThread(PresentSelectedPaymentMethodEvent event) {
        Timber.d("positive selected payment method");
        dialog.setPositiveButton(true);
    }

    public void onPaymentProcessEventMainThread(AbsentSelectedPaymentMethodEvent event) {
        Timber.d("negative selected payment method");
        dialog.setPositiveButton(false);
    }

    public void showPaymentDialog() {
        Timber.d("showPaymentDialog");
        // Without a FragmentManager nothing is shown and dialog keeps its previous value.
        if (mFragmentManager != null) {
            dialog = ChoosePaymentMethodDialog.newInstance();
            dialog.show(mFragmentManager, "dialog");
        }
    }

    @Override
    public void result(boolean result) {
        if (result) {
            // A positive decision asks the listener for a fresh order instead of paying at once; a
            // negative one is reported as a failed payment.
            mResultListener.getNewOrder();
        } else {
            mResultListener.paymentResult(false);
        }
    }

    @Override
    public void setPaymentDetails(PayUPaymentDetails payuPaymentDetails) {
        mPayuPaymentDetails = payuPaymentDetails;
    }
}
