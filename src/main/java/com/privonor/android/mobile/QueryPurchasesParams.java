/*
 * Parameter object for a purchases query; it can only be made through its builder, because the
 * constructor is private.
 */
package com.privonor.android.mobile;

/**
 * Every owned purchase is listed, so the params carry nothing.
 */
public final class QueryPurchasesParams {
    private QueryPurchasesParams() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        public QueryPurchasesParams build() {
            return new QueryPurchasesParams();
        }
    }
}
