/*
 * Holds the fixed BillingResults the client hands back. They are built once at class load, so the
 * same instances are shared across calls. Unsupported features all share the FEATURE_NOT_SUPPORTED
 * code and differ only in the message, which unsupported builds from the feature's name.
 */
package com.privonor.android.mobile;

import com.privonor.android.mobile.BillingClient.BillingResponseCode;

/**
 * Shared results. USER_CANCELED is compared by reference, so it must stay one instance.
 */
final class BillingResultHelper {
    private BillingResultHelper() {
    }

    static final BillingResult OK = BillingResult.create(BillingResponseCode.OK, "");
    static final BillingResult SERVICE_DISCONNECTED = BillingResult.create(BillingResponseCode.SERVICE_DISCONNECTED, "The client is closed; create a new one");
    static final BillingResult USER_CANCELED = BillingResult.create(BillingResponseCode.USER_CANCELED, "The user has cancelled");
    /**
     * An empty list counts as a developer error, while several products count as an unsupported
     * feature.
     */
    static final BillingResult EMPTY_SKU_LIST = BillingResult.create(BillingResponseCode.DEVELOPER_ERROR, "The product details params list is empty");
    static final BillingResult MULTI_ITEM_PURCHASES_UNSUPPORTED = unsupported("Buying several products at once");
    static final BillingResult NOT_SUPPORTED = unsupported("This call");
    static final BillingResult ALREADY_CONNECTING = BillingResult.create(BillingResponseCode.DEVELOPER_ERROR, "The client is already connecting");
    static final BillingResult SUBSCRIPTIONS_UNSUPPORTED = unsupported("Subscriptions");
    static final BillingResult PRICE_CHANGE_CONFIRMATION_UNSUPPORTED = unsupported("Price change confirmation");
    static final BillingResult INAPP_MESSAGES_UNSUPPORTED = unsupported("In-app messaging");
    static final BillingResult BILLING_CONFIG_UNSUPPORTED = unsupported("Billing config");
    static final BillingResult SUBSCRIPTIONS_UPDATE_UNSUPPORTED = unsupported("Subscription updates");
    static final BillingResult ALTERNATE_BILLING_UNSUPPORTED = unsupported("Alternative billing");
    /**
     * A feature name outside FeatureType is a developer error, not an unsupported feature.
     */
    static final BillingResult UNKNOWN_FEATURE = BillingResult.create(BillingResponseCode.DEVELOPER_ERROR, "Unknown feature");

    /**
     * For example, unsupported("Subscriptions") gives code -2 with the message "Subscriptions is
     * not supported".
     */
    private static BillingResult unsupported(String what) {
        return BillingResult.create(BillingResponseCode.FEATURE_NOT_SUPPORTED, what + " is not supported");
    }
}
