package com.privonor.android.mobile;

/**
 * Acknowledgement is not supported; the params carry nothing.
 */
public final class AcknowledgePurchaseParams {
}
