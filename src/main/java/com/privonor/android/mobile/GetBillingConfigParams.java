package com.privonor.android.mobile;

/**
 * Billing configs are not supported; the params carry nothing.
 */
public final class GetBillingConfigParams {
}
