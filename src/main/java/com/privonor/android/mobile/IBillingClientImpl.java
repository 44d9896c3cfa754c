/*
 * Abstract base for billing client implementations. It keeps the construction arguments, exposes
 * their config, context and purchase listener, and declares the operations a BillingClient
 * forwards. Methods that return a BillingResult answer at once; the void ones report through the
 * listener or callback they receive.
 */
package com.privonor.android.mobile;

import android.app.Activity;
import android.content.Context;

/**
 * The calls that BillingClient hands on, and what every implementation shares.
 */
abstract class IBillingClientImpl {
    private final BillingClientImplArgsBase<ConfigWithoutIntegration> args;

    IBillingClientImpl(BillingClientImplArgsBase<ConfigWithoutIntegration> args) {
        this.args = args;
    }

    ConfigWithoutIntegration getConfig() {
        // These getters read from the arguments on each call rather than keeping copies, so they
        // always match what the client was built with.
        return args.getConfig();
    }

    Context getContext() {
        return args.getContext();
    }

    PurchasesUpdatedListener getListener() {
        return args.getListener();
    }

    void scheduleOnMainThread(Runnable runnable) {
        // Goes through MainThreadScheduler, which posts the runnable, so it runs later on the main
        // thread even when called from that thread.
        MainThreadScheduler.schedule(runnable);
    }

    public abstract BillingResult launchBillingFlow(Activity activity, BillingFlowTokenParams params);

    public abstract BillingResult launchBillingFlow(Activity activity, BillingFlowParams params);

    public abstract void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener);

    public abstract void consumeAsync(ConsumeParams params, ConsumeResponseListener listener);

    public abstract void validateAsync(ValidateParams params, ValidateResponseListener listener);

    public abstract void endConnection();

    public abstract void getBillingConfigAsync(GetBillingConfigParams params, BillingConfigResponseListener listener);

    public abstract void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener);

    public abstract void queryPurchaseHistoryAsync(QueryPurchaseHistoryParams params, PurchaseHistoryResponseListener listener);

    public abstract void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener);

    public abstract void startConnection(BillingClientStateListener listener);

    public abstract IBillingConnectionState getBillingConnectionState();

    public abstract BillingResult isFeatureSupported(String feature);

    public abstract void getAuthenticationToken(IAuthenticationTokenCallback callback);
}
