/*
 * Wraps the blocking store calls for one project behind methods that return CompletableFuture;
 * each passes its arguments and the project ID to the store through call, which supplies the
 * current token. The future is already complete when returned, because the store call runs on the
 * caller's thread. updateAuthToken may be called from any thread, as the token field is volatile.
 */
package com.privonor.android.mobile;

import com.privonor.android.store.XStore;
import com.privonor.android.store.entity.request.payment.PaymentOptions;
import com.privonor.android.store.entity.response.items.VirtualItemsResponse;
import com.privonor.android.store.entity.response.order.CreateOrderResponse;
import com.privonor.android.store.entity.response.order.OrderResponse;

import java.util.concurrent.CompletableFuture;

/**
 * The store module for one project, called with the latest token. A store error becomes an Error
 * with the store's message.
 */
final class PrivonorStoreManager {
    private interface StoreCall<T> {
        T run(String token) throws XStore.StoreException;
    }

    private final ProjectId projectId;
    private volatile AuthToken authToken;

    PrivonorStoreManager(ProjectId projectId) {
        this.projectId = projectId;
    }

    void updateAuthToken(AuthToken authToken) {
        this.authToken = authToken;
    }

    CompletableFuture<Either<Error, VirtualItemsResponse>> queryVirtualItemsAsync(int limit, int offset, String language, String currency, String country, boolean requestGeoLocale, boolean personalizedOnly) {
        return call(token -> XStore.getVirtualItems(projectId.value, token, limit, offset, language, currency, country, requestGeoLocale, personalizedOnly));
    }

    CompletableFuture<Either<Error, CreateOrderResponse>> createOrderBySkuAsync(String sku, PaymentOptions paymentOptions, int quantity, String externalTransactionToken) {
        return call(token -> XStore.createOrderBySku(projectId.value, token, sku, paymentOptions, quantity, externalTransactionToken));
    }

    CompletableFuture<Either<Error, OrderResponse>> queryOrderAsync(long orderId) {
        return call(token -> XStore.getOrder(projectId.value, token, orderId));
    }

    private <T> CompletableFuture<Either<Error, T>> call(StoreCall<T> storeCall) {
        // The token is read once, so one call never mixes two tokens; with no token set yet, null
        // is passed to the store.
        AuthToken token = authToken;
        try {
            return FutureUtils.completedAsRight(storeCall.run(token != null ? token.toString() : null));
        } catch (XStore.StoreException e) {
            return FutureUtils.completedAsLeft(Error.of(e.getMessage()));
        }
    }
}
