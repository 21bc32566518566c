/*
 * Callbacks from PayuPaymentExecutor to the host: request a new order after the user confirms, and
 * receive the final payment outcome.
 */
package pl.raldefen.reader.payU;

public interface PayuPaymentResult {
    void getNewOrder();
    void paymentResult(boolean result);
}
