/*
 * Immutable parameters, built by copying a Builder's fields at build time. Every field is optional
 * at this level and defaults to null. The canceller and the boxed override are exposed through
 * getters for the client implementation to read.
 */
package com.privonor.android.mobile;

/**
 * Pays with a payment token that the app's backend created.
 */
public final class BillingFlowTokenParams {
    private final String paymentToken;
    private final String developerPayload;
    private final BillingFlowCanceller canceller;
    /**
     * Three-valued: TRUE and FALSE take precedence over the config for this flow only.
     */
    private final Boolean invokePurchasesUpdatedIfOrderIdMissingOverride;

    private BillingFlowTokenParams(Builder builder) {
        this.paymentToken = builder.paymentToken;
        this.developerPayload = builder.developerPayload;
        this.canceller = builder.canceller;
        this.invokePurchasesUpdatedIfOrderIdMissingOverride = builder.invokePurchasesUpdatedIfOrderIdMissingOverride;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public String getPaymentToken() {
        return paymentToken;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public BillingFlowCanceller getCanceller() {
        return canceller;
    }

    public Boolean getInvokePurchasesUpdatedIfOrderIdMissingOverride() {
        return invokePurchasesUpdatedIfOrderIdMissingOverride;
    }

    public static final class Builder {
        private String paymentToken;
        private String developerPayload;
        private BillingFlowCanceller canceller;
        private Boolean invokePurchasesUpdatedIfOrderIdMissingOverride;

        /**
         * build accepts a builder with no token set, which leaves paymentToken null.
         */
        public Builder setPaymentToken(String paymentToken) {
            this.paymentToken = paymentToken;
            return this;
        }

        public Builder setDeveloperPayload(String developerPayload) {
            this.developerPayload = developerPayload;
            return this;
        }

        public Builder setCanceller(BillingFlowCanceller canceller) {
            this.canceller = canceller;
            return this;
        }

        /**
         * Null leaves it to the config.
         */
        public Builder setInvokePurchasesUpdatedIfOrderIdMissingOverride(Boolean override) {
            this.invokePurchasesUpdatedIfOrderIdMissingOverride = override;
            return this;
        }

        /**
         * Reads the builder's current values, so one builder can make several params that differ
         * only in fields set later.
         */
        public BillingFlowTokenParams build() {
            return new BillingFlowTokenParams(this);
        }
    }
}
