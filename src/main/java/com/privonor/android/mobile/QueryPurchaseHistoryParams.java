package com.privonor.android.mobile;

/**
 * Purchase history is not supported; the params carry nothing.
 */
public final class QueryPurchaseHistoryParams {
}
