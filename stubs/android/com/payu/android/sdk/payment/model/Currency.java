/*
 * Stand-in for com.payu.android.sdk.payment.model.Currency of the PayU PayTouch SDK, which can't be
 * had here: the currency of an Order.
 */
package com.payu.android.sdk.payment.model;

public enum Currency {
    PLN
}
