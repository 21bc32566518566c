/*
 * Stand-in for com.payu.android.sdk.payment.PaymentEventBus of the PayU PayTouch SDK, which can't be
 * had here. Every instance is a view of the SDK's one bus: a registered object receives the SDK's
 * events on the main thread through its public onPaymentProcessEventMainThread(<event>) methods.
 */
package com.payu.android.sdk.payment;

import com.payu.android.sdk.internal.SdkCore;

public class PaymentEventBus {

    public void register(Object subscriber) {
        SdkCore.register(subscriber);
    }

    public void unregister(Object subscriber) {
        SdkCore.unregister(subscriber);
    }
}
