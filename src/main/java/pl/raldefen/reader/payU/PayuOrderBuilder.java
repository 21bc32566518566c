/*
 * Turns PayUPaymentDetails into a PayU SDK Order with amount, notify URL, description and the
 * order id as the external id. The currency is always PLN.
 */
package pl.raldefen.reader.payU;

import com.payu.android.sdk.payment.model.Currency;
import com.payu.android.sdk.payment.model.Order;

import pl.raldefen.reader.model.PayUPaymentDetails;

public class PayuOrderBuilder {

    public static Order getOrder(PayUPaymentDetails paymentDetails) {
        return new Order.Builder()
                       .withAmount(paymentDetails.getTotalAmount())
                       .withNotifyUrl(paymentDetails.getNotifyUrl())
                       .withExtOrderId(String.valueOf(paymentDetails.getOrderId()))
                       .withCurrency(Currency.PLN)
                       .withDescription(paymentDetails.getDescription())
                       .build();
    }
}
