/*
 * Bundles what a client implementation is constructed with. C is the config type, which
 * BillingClient.build sets to ConfigWithoutIntegration. The values are fixed at construction and
 * handed out through getters.
 */
package com.privonor.android.mobile;

import android.content.Context;

/**
 * What every client implementation is built with.
 */
class BillingClientImplArgsBase<C> {
    private final Context context;
    private final ThreadPool threadPool;
    private final C config;
    private final PurchasesUpdatedListener listener;

    BillingClientImplArgsBase(Context context, ThreadPool threadPool, C config, PurchasesUpdatedListener listener) {
        this.context = context;
        this.threadPool = threadPool;
        this.config = config;
        this.listener = listener;
    }

    Context getContext() {
        return context;
    }

    ThreadPool getThreadPool() {
        return threadPool;
    }

    C getConfig() {
        return config;
    }

    PurchasesUpdatedListener getListener() {
        return listener;
    }
}
