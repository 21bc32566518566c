/*
 * Stand-in for com.payu.android.sdk.payment.model.MerchantOAuthAccessToken of the PayU PayTouch SDK,
 * which can't be had here: the merchant's OAuth access token that the app's TokenProviderService
 * hands to the SDK.
 */
package com.payu.android.sdk.payment.model;

public class MerchantOAuthAccessToken {

    private final String value;

    public MerchantOAuthAccessToken(String value) {
        this.value = value;
    }

    /** The token itself is a secret, so only whether it is there is shown. */
    @Override
    public String toString() {
        return "MerchantOAuthAccessToken(" + (value == null || value.isEmpty() ? "empty" : "set") + ")";
    }
}
