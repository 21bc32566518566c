/*
 * Stand-in for com.payu.android.sdk.payment.event.PresentSelectedPaymentMethodEvent of the PayU
 * PayTouch SDK, which can't be had here: posted on the PaymentEventBus when the user has selected
 * a payment method in the PaymentMethodWidget.
 */
package com.payu.android.sdk.payment.event;

public class PresentSelectedPaymentMethodEvent {
}
