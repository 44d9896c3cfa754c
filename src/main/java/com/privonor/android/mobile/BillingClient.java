/*
 * The facade keeps no state beyond its implementation, so connection state and listener calls all
 * come from that implementation. BillingResponseCode and FeatureType are source-only constant
 * holders that callers compare results and feature names against.
 */
package com.privonor.android.mobile;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * The entry an app uses: built from a Context, the purchases-updated listener and a Config, it
 * hands every call to the client implementation for the configured integration.
 */
public final class BillingClient {
    /**
     * Source retention means the annotation leaves no trace at runtime. The int constants are what
     * callers compare against getResponseCode.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface BillingResponseCode {
        /**
         * BillingResultHelper draws on these codes. SERVICE_DISCONNECTED also marks calls made in
         * the wrong connection state, and FEATURE_NOT_SUPPORTED marks every unsupported call.
         */
        int SERVICE_DISCONNECTED = -1;
        int FEATURE_NOT_SUPPORTED = -2;
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_NOT_OWNED = 8;
    }

    /**
     * StringDef lets lint check that isFeatureSupported is passed one of these constants.
     */
    @Retention(RetentionPolicy.SOURCE)
    @StringDef({FeatureType.PRODUCT_DETAILS, FeatureType.SUBSCRIPTIONS, FeatureType.PRICE_CHANGE_CONFIRMATION,
            FeatureType.IN_APP_MESSAGING, FeatureType.BILLING_CONFIG, FeatureType.SUBSCRIPTIONS_UPDATE,
            FeatureType.ALTERNATIVE_BILLING_ONLY})
    public @interface FeatureType {
        String PRODUCT_DETAILS = "fff";
        String SUBSCRIPTIONS = "subscriptions";
        String PRICE_CHANGE_CONFIRMATION = "priceChangeConfirmation";
        String IN_APP_MESSAGING = "bbb";
        String BILLING_CONFIG = "ggg";
        String SUBSCRIPTIONS_UPDATE = "subscriptionsUpdate";
        String ALTERNATIVE_BILLING_ONLY = "jjj";
    }

    /**
     * Set once at build time and used by every call; the facade never replaces it.
     */
    private final IBillingClientImpl impl;

    private BillingClient(IBillingClientImpl impl) {
        this.impl = impl;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public void startConnection(BillingClientStateListener listener) {
        impl.startConnection(listener);
    }

    /**
     * After this call the client is meant to be replaced, as the message of
     * BillingResultHelper.SERVICE_DISCONNECTED says.
     */
    public void endConnection() {
        impl.endConnection();
    }

    public IBillingConnectionState getBillingConnectionState() {
        return impl.getBillingConnectionState();
    }

    public BillingResult isFeatureSupported(@FeatureType String feature) {
        return impl.isFeatureSupported(feature);
    }

    public void getAuthenticationToken(IAuthenticationTokenCallback callback) {
        impl.getAuthenticationToken(callback);
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        impl.queryProductDetailsAsync(params, listener);
    }

    /**
     * The overloads differ by params type: BillingFlowParams buys listed products, and
     * BillingFlowTokenParams pays with an existing payment token.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        return impl.launchBillingFlow(activity, params);
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowTokenParams params) {
        return impl.launchBillingFlow(activity, params);
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        impl.queryPurchasesAsync(params, listener);
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        impl.consumeAsync(params, listener);
    }

    public void validateAsync(ValidateParams params, ValidateResponseListener listener) {
        impl.validateAsync(params, listener);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        impl.acknowledgePurchase(params, listener);
    }

    public void getBillingConfigAsync(GetBillingConfigParams params, BillingConfigResponseListener listener) {
        impl.getBillingConfigAsync(params, listener);
    }

    public void queryPurchaseHistoryAsync(QueryPurchaseHistoryParams params, PurchaseHistoryResponseListener listener) {
        impl.queryPurchaseHistoryAsync(params, listener);
    }

    /**
     * Both setters are optional at compile time, but build dereferences config, so setConfig must
     * be called first or build throws a NullPointerException. A missing listener is passed on as
     * null.
     */
    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;
        private Config config;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder setConfig(Config config) {
            this.config = config;
            return this;
        }

        /**
         * Each client gets its own thread pool, which its endConnection shuts down.
         */
        public BillingClient build() {
            // Only the application context is kept, so the client doesn't keep an Activity alive.
            // The integration goes to the implementation separately, while the other settings
            // travel in the shared args.
            return new BillingClient(new BillingClientImplPrivonor(
                    config.getIntegration(),
                    new BillingClientImplArgsBase<>(context.getApplicationContext(), new ThreadPool(), config.getConfigWithoutIntegration(), listener)
            ));
        }
    }
}
