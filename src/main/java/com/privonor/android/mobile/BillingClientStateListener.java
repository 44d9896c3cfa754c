/*
 * Callback that gets the result of startConnection once setup finishes.
 */
package com.privonor.android.mobile;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);
}
