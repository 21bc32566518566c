/*
 * Stand-in for com.payu.android.sdk.payment.service.TokenProviderService of the PayU PayTouch SDK,
 * which can't be had here. The app extends it; the SDK creates the subclass named by the string
 * resource payu_token_service_class_full_qualified_name with its (Context) constructor and calls
 * provideAccessToken() off the main thread whenever it needs the merchant's token.
 */
package com.payu.android.sdk.payment.service;

import android.content.Context;

import com.payu.android.sdk.payment.model.MerchantOAuthAccessToken;
import com.payu.android.sdk.payment.service.exception.ExternalRequestError;

public abstract class TokenProviderService {

    private final Context context;

    public TokenProviderService(Context context) {
        this.context = context;
    }

    public abstract MerchantOAuthAccessToken provideAccessToken() throws ExternalRequestError;
}
