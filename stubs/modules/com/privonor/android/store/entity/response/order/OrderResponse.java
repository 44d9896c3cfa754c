// Stand-in for the store module's order record.
package com.privonor.android.store.entity.response.order;

import com.privonor.android.store.entity.request.payment.PaymentOptions;

public final class OrderResponse {
    public enum Status { NEW, PAID, DONE, CANCELED }

    private final long orderId;
    private final String token;
    private final String sku;
    private final int quantity;
    private final PaymentOptions paymentOptions;
    private final String externalTransactionToken;
    private final Status status;

    /** Immutable: the store module replaces its stored record to change the status. */
    public OrderResponse(long orderId, String token, String sku, int quantity, Status status,
            PaymentOptions paymentOptions, String externalTransactionToken) {
        this.orderId = orderId;
        this.token = token;
        this.sku = sku;
        this.quantity = quantity;
        this.status = status;
        this.paymentOptions = paymentOptions;
        this.externalTransactionToken = externalTransactionToken;
    }

    public long getOrderId() {
        return orderId;
    }

    public String getToken() {
        return token;
    }

    public String getSku() {
        return sku;
    }

    public int getQuantity() {
        return quantity;
    }

    public Status getStatus() {
        return status;
    }

    public PaymentOptions getPaymentOptions() {
        return paymentOptions;
    }

    public String getExternalTransactionToken() {
        return externalTransactionToken;
    }
}
