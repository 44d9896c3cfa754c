/*
 * Callback that receives the outcome of an acknowledgePurchase call as a BillingResult.
 */
package com.privonor.android.mobile;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
