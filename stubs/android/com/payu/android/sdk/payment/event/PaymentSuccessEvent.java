/*
 * Stand-in for com.payu.android.sdk.payment.event.PaymentSuccessEvent of the PayU PayTouch SDK,
 * which can't be had here: the event a subscriber receives when a payment went through. This
 * stand-in takes no money, so it never posts this event.
 */
package com.payu.android.sdk.payment.event;

public class PaymentSuccessEvent {
}
