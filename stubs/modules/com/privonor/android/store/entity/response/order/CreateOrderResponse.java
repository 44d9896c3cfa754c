// Stand-in for the store module's created order reply.
package com.privonor.android.store.entity.response.order;

public final class CreateOrderResponse {
    private final long orderId;
    private final String token;

    public CreateOrderResponse(long orderId, String token) {
        this.orderId = orderId;
        this.token = token;
    }

    public long getOrderId() {
        return orderId;
    }

    public String getToken() {
        return token;
    }
}
