/*
 * Stand-in for com.payu.android.sdk.payment.PaymentService of the PayU PayTouch SDK, which can't be
 * had here. It is a billing service that never takes money: pay() gets the merchant's access token
 * from the app's TokenProviderService, as the real SDK does before it sends an order, and then
 * reports the payment as failed (PaymentFailedEvent). No payment made through it is ever paid.
 */
package com.payu.android.sdk.payment;

import android.content.Context;
import android.util.Log;

import com.payu.android.sdk.internal.SdkCore;
import com.payu.android.sdk.payment.event.PaymentFailedEvent;
import com.payu.android.sdk.payment.model.Order;
import com.payu.android.sdk.payment.service.exception.ExternalRequestError;

public class PaymentService {

    private static final String TAG = "PayU";

    private final Context context;

    private PaymentService(Context context) {
        this.context = context.getApplicationContext();
    }

    public static PaymentService createInstance(Context context) {
        return new PaymentService(context);
    }

    /**
     * The token request runs off the main thread; the outcome arrives later on the event bus.
     */
    public void pay(final Order order) {
        Log.i(TAG, "pay " + order);
        SdkCore.runInBackground(() -> {
            try {
                SdkCore.createTokenProvider(context).provideAccessToken();
                Log.i(TAG, "merchant token received, the order is not paid");
            } catch (ExternalRequestError e) {
                Log.w(TAG, "merchant token not received: " + e.getMessage());
            }
            SdkCore.post(new PaymentFailedEvent());
        });
    }

    /**
     * Forgets the payment method chosen by the user who logs out.
     */
    public void notifyUserLogout() {
        SdkCore.setPaymentMethodSelected(context, false);
    }
}
