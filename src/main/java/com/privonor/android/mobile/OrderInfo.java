/*
 * Bundles an order's ID with the token and the purchase parameters chosen for it, in
 * package-private final fields that are set once and read directly; it has no methods and checks
 * nothing, so the String fields can hold null.
 */
package com.privonor.android.mobile;

import com.privonor.android.payments.data.AccessToken;

/**
 * An order being paid for, with what its purchase needs once it is paid.
 */
final class OrderInfo {
    final long orderId;
    final AccessToken accessToken;
    /**
     * The SKU comes already wrapped, so it can't be an empty string; the other strings are not
     * checked.
     */
    final NonEmptyString skuNe;
    final int quantity;
    final String developerPayload;
    final String externalTransactionId;
    final String obfuscatedAccountId;
    final String obfuscatedProfileId;
    final ConfigWithoutIntegration.Payments.Activity activityType;

    OrderInfo(long orderId, AccessToken accessToken, NonEmptyString skuNe, int quantity, String developerPayload, String externalTransactionId, String obfuscatedAccountId, String obfuscatedProfileId, ConfigWithoutIntegration.Payments.Activity activityType) {
        this.orderId = orderId;
        this.accessToken = accessToken;
        this.skuNe = skuNe;
        this.quantity = quantity;
        this.developerPayload = developerPayload;
        this.externalTransactionId = externalTransactionId;
        this.obfuscatedAccountId = obfuscatedAccountId;
        this.obfuscatedProfileId = obfuscatedProfileId;
        this.activityType = activityType;
    }
}
