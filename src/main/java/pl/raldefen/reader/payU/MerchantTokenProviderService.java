/*
 * Supplies the PayU SDK with a merchant OAuth access token by fetching it synchronously through
 * GetPayUToken. Failures flagged by that task become the SDK's ExternalRequestError types.
 */
package pl.raldefen.reader.payU;

import android.content.Context;

import com.payu.android.sdk.payment.model.MerchantOAuthAccessToken;
import com.payu.android.sdk.payment.service.TokenProviderService;
import com.payu.android.sdk.payment.service.exception.ExternalRequestError;

import pl.raldefen.reader.task.GetPayUToken;

/**
 * The goal of TokenProviderService is to provide a valid MerchantOAuthAccessToken.
 */
public class MerchantTokenProviderService extends TokenProviderService {

    public MerchantTokenProviderService(Context context) {
        super(context);
    }

    @Override
    public MerchantOAuthAccessToken provideAccessToken() throws ExternalRequestError {
        final GetPayUToken getPayUToken = new GetPayUToken();
        final String token = getPayUToken.getToken();
        // The server flag is checked first, so if both flags are set the SDK receives
        // SERVER_ERROR.
        if (getPayUToken.serverProblem) {
            throw new ExternalRequestError(ExternalRequestError.ExternalErrorType.SERVER_ERROR);
        }
        if (getPayUToken.networkProblem) {
            throw new ExternalRequestError(ExternalRequestError.ExternalErrorType.NETWORK_ERROR);
        }
        return new MerchantOAuthAccessToken(token);
    }
}
