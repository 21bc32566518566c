/*
 * Stand-in for com.payu.android.sdk.payment.event.AbsentSelectedPaymentMethodEvent of the PayU
 * PayTouch SDK, which can't be had here: the event a subscriber receives when no payment method is
 * selected. This stand-in starts with no method selected and never withdraws a choice while a
 * payment form is open, so it does not post this event.
 */
package com.payu.android.sdk.payment.event;

public class AbsentSelectedPaymentMethodEvent {
}
