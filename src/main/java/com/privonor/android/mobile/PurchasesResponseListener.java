/*
 * Callback that reports the owned purchases a purchases query found, with its BillingResult.
 */
package com.privonor.android.mobile;

import java.util.List;

public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
}
