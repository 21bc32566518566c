/*
 * Stand-in for com.payu.android.sdk.payment.model.Order of the PayU PayTouch SDK, which can't be had
 * here: the order handed to PaymentService.pay, built with Order.Builder. The amount is in the
 * currency's minor unit (grosze for PLN).
 */
package com.payu.android.sdk.payment.model;

public class Order {

    private final long amount;
    private final String notifyUrl;
    private final String extOrderId;
    private final Currency currency;
    private final String description;

    private Order(Builder builder) {
        amount = builder.amount;
        notifyUrl = builder.notifyUrl;
        extOrderId = builder.extOrderId;
        currency = builder.currency;
        description = builder.description;
    }

    @Override
    public String toString() {
        return "Order{extOrderId=" + extOrderId + ", amount=" + amount + " " + currency
                + ", description=" + description + ", notifyUrl=" + notifyUrl + "}";
    }

    public static class Builder {
        private long amount;
        private String notifyUrl;
        private String extOrderId;
        private Currency currency;
        private String description;

        public Builder withAmount(long amount) {
            this.amount = amount;
            return this;
        }

        public Builder withNotifyUrl(String notifyUrl) {
            this.notifyUrl = notifyUrl;
            return this;
        }

        public Builder withExtOrderId(String extOrderId) {
            this.extOrderId = extOrderId;
            return this;
        }

        public Builder withCurrency(Currency currency) {
            this.currency = currency;
            return this;
        }

        public Builder withDescription(String description) {
            this.description = description;
            return this;
        }

        public Order build() {
            return new Order(this);
        }
    }
}
