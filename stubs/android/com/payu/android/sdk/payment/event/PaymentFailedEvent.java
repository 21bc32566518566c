/*
 * Stand-in for com.payu.android.sdk.payment.event.PaymentFailedEvent of the PayU PayTouch SDK,
 * which can't be had here: posted on the PaymentEventBus when a payment did not go through.
 * PaymentService posts it after every pay().
 */
package com.payu.android.sdk.payment.event;

public class PaymentFailedEvent {
}
