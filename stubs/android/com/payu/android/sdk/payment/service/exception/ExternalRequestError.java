/*
 * Stand-in for com.payu.android.sdk.payment.service.exception.ExternalRequestError of the PayU
 * PayTouch SDK, which can't be had here: how a TokenProviderService reports that it could not get
 * the merchant's token.
 */
package com.payu.android.sdk.payment.service.exception;

public class ExternalRequestError extends Exception {

    public enum ExternalErrorType {
        NETWORK_ERROR,
        SERVER_ERROR
    }

    public ExternalRequestError(ExternalErrorType errorType) {
        super(errorType.name());
    }
}
