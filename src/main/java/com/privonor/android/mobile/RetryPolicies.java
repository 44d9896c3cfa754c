/*
 * Holds an optional retry profile for each of six operations: authentication, product query,
 * purchases query, order creation, purchase consumption and pending order status queries. Each
 * setter stores its profile and returns this, so overrides can be chained on one object, and each
 * getter returns the stored profile or null when none was set. A null result is what marks an
 * operation as having no override of its own.
 */
package com.privonor.android.mobile;

/**
 * Per-operation retry profiles. An operation without an override uses the default profile.
 */
public final class RetryPolicies {
    /**
     * All six fields start null; passing null to a setter clears the override again.
     */
    private RetryProfile authenticate;
    private RetryProfile queryProducts;
    private RetryProfile queryPurchases;
    private RetryProfile createOrder;
    private RetryProfile consumePurchases;
    private RetryProfile pendingOrderStatusQuery;

    /**
     * Returns this same instance, not a copy, so a later call changes the object already handed
     * out.
     */
    public RetryPolicies setAuthenticateRetryProfileOverride(RetryProfile profile) {
        this.authenticate = profile;
        return this;
    }

    public RetryPolicies setQueryProductsRetryProfileOverride(RetryProfile profile) {
        this.queryProducts = profile;
        return this;
    }

    public RetryPolicies setQueryPurchasesRetryProfileOverride(RetryProfile profile) {
        this.queryPurchases = profile;
        return this;
    }

    public RetryPolicies setCreateOrderRetryProfileOverride(RetryProfile profile) {
        this.createOrder = profile;
        return this;
    }

    public RetryPolicies setConsumePurchasesRetryProfileOverride(RetryProfile profile) {
        this.consumePurchases = profile;
        return this;
    }

    public RetryPolicies setPendingOrderStatusQueryRetryProfileOverride(RetryProfile profile) {
        this.pendingOrderStatusQuery = profile;
        return this;
    }

    public RetryProfile getAuthenticateRetryProfileOverride() {
        return authenticate;
    }

    public RetryProfile getQueryProductsRetryProfileOverride() {
        return queryProducts;
    }

    public RetryProfile getQueryPurchasesRetryProfileOverride() {
        return queryPurchases;
    }

    public RetryProfile getCreateOrderRetryProfileOverride() {
        return createOrder;
    }

    public RetryProfile getConsumePurchasesRetryProfileOverride() {
        return consumePurchases;
    }

    public RetryProfile getPendingOrderStatusQueryRetryProfileOverride() {
        return pendingOrderStatusQuery;
    }
}
