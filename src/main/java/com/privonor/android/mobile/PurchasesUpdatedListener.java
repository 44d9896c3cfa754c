/*
 * Callback for purchase updates; check the BillingResult before reading the purchase list.
 */
package com.privonor.android.mobile;

import java.util.List;

/**
 * Receives the outcome of purchase flows and purchases found later. The list is null on error.
 */
public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
