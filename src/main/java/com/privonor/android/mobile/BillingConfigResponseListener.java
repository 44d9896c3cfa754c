/*
 * Callback for getBillingConfigAsync; the config parameter is typed as a plain Object.
 */
package com.privonor.android.mobile;

/**
 * Billing configs are not supported, so the config is always null.
 */
public interface BillingConfigResponseListener {
    void onBillingConfigResponse(BillingResult billingResult, Object billingConfig);
}
