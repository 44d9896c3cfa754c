/*
 * Immutable record of one shared product details future and the number of callers waiting on it.
 * Every change returns a new record with the same future: withIncRefCount adds a waiter, and
 * withDecRefCount removes one, giving empty when none would be left.
 */
package com.privonor.android.mobile;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

/**
 * A pending product details query and how many callers wait on it. A new request has one.
 */
final class QueryProductsDetailsRequest {
    final CompletableFuture<Either<BillingResult, List<ProductDetails>>> future;
    final int refCount;

    QueryProductsDetailsRequest(CompletableFuture<Either<BillingResult, List<ProductDetails>>> future) {
        this(future, 1);
    }

    private QueryProductsDetailsRequest(CompletableFuture<Either<BillingResult, List<ProductDetails>>> future, int refCount) {
        this.future = future;
        this.refCount = refCount;
    }

    QueryProductsDetailsRequest withIncRefCount() {
        return new QueryProductsDetailsRequest(future, refCount + 1);
    }

    /**
     * Empty once the last reference is gone.
     */
    Optional<QueryProductsDetailsRequest> withDecRefCount() {
        // With refCount 2 this gives a record with 1; with refCount 1 it gives empty, and the
        // future is no longer referenced by any record.
        return OptionalUtils.of(refCount > 1, () -> new QueryProductsDetailsRequest(future, refCount - 1));
    }
}
