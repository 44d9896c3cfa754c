/*
 * Callback that reports a purchase history query's BillingResult together with its purchase list.
 */
package com.privonor.android.mobile;

import java.util.List;

/**
 * Purchase history is not supported, so the list is always null.
 */
public interface PurchaseHistoryResponseListener {
    void onPurchaseHistoryResponse(BillingResult billingResult, List<Purchase> purchaseHistoryRecordList);
}
