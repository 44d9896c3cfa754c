/*
 * Immutable parameters for launchBillingFlow. build copies the builder's values into final fields,
 * but the list and canceller objects are stored by reference, so later changes to the caller's
 * list show through. Most fields are package-visible for the client implementation, with no public
 * getters.
 */
package com.privonor.android.mobile;

import java.util.Collections;
import java.util.List;

/**
 * Buys one product. The optional fields travel with the order.
 */
public final class BillingFlowParams {
    /**
     * Empty when the setter is never called, but setProductDetailsParamsList stores whatever it is
     * given, null included.
     */
    final List<ProductDetailsParams> productDetailsParamsList;
    final String developerPayload;
    final String obfuscatedAccountId;
    final String obfuscatedProfileId;
    /**
     * Boxed, so null can mean not set, as with the other optional fields.
     */
    final Integer paymentMethodId;
    final String externalTransactionId;
    final String externalTransactionToken;
    final String trackingId;
    /**
     * Private, unlike the other fields, and reached only through getCanceller; null when the app
     * set none.
     */
    private final BillingFlowCanceller canceller;

    private BillingFlowParams(Builder builder) {
        this.productDetailsParamsList = builder.productDetailsParamsList;
        this.developerPayload = builder.developerPayload;
        this.obfuscatedAccountId = builder.obfuscatedAccountId;
        this.obfuscatedProfileId = builder.obfuscatedProfileId;
        this.paymentMethodId = builder.paymentMethodId;
        this.externalTransactionId = builder.externalTransactionId;
        this.externalTransactionToken = builder.externalTransactionToken;
        this.trackingId = builder.trackingId;
        this.canceller = builder.canceller;
    }

    /**
     * Each call starts a fresh builder with every field unset.
     */
    public static Builder newBuilder() {
        return new Builder();
    }

    public BillingFlowCanceller getCanceller() {
        return canceller;
    }

    public static final class Builder {
        /**
         * Starts as the immutable Collections.emptyList, so build without the setter gives an
         * empty list rather than null.
         */
        private List<ProductDetailsParams> productDetailsParamsList = Collections.emptyList();
        private String developerPayload;
        private String obfuscatedAccountId;
        private String obfuscatedProfileId;
        private Integer paymentMethodId;
        private String externalTransactionId;
        private String externalTransactionToken;
        private String trackingId;
        private BillingFlowCanceller canceller;

        /**
         * The list reference is kept, not copied, and build shares it with the params.
         */
        public Builder setProductDetailsParamsList(List<ProductDetailsParams> productDetailsParamsList) {
            this.productDetailsParamsList = productDetailsParamsList;
            return this;
        }

        public Builder setDeveloperPayload(String developerPayload) {
            this.developerPayload = developerPayload;
            return this;
        }

        public Builder setObfuscatedAccountId(String obfuscatedAccountId) {
            this.obfuscatedAccountId = obfuscatedAccountId;
            return this;
        }

        public Builder setObfuscatedProfileId(String obfuscatedProfileId) {
            this.obfuscatedProfileId = obfuscatedProfileId;
            return this;
        }

        /**
         * Passing null clears a method set earlier.
         */
        public Builder setPaymentMethodId(Integer paymentMethodId) {
            this.paymentMethodId = paymentMethodId;
            return this;
        }

        public Builder setExternalTransactionId(String externalTransactionId) {
            this.externalTransactionId = externalTransactionId;
            return this;
        }

        public Builder setExternalTransactionToken(String externalTransactionToken) {
            this.externalTransactionToken = externalTransactionToken;
            return this;
        }

        /**
         * A tracking ID the store can't parse is dropped, and the order goes ahead without it.
         */
        public Builder setTrackingId(String trackingId) {
            this.trackingId = trackingId;
            return this;
        }

        public Builder setCanceller(BillingFlowCanceller canceller) {
            this.canceller = canceller;
            return this;
        }

        /**
         * Can be called more than once. Each BillingFlowParams gets the builder's values at that
         * moment, but the params share the same list and canceller objects.
         */
        public BillingFlowParams build() {
            return new BillingFlowParams(this);
        }
    }

    /**
     * Wraps one ProductDetails for the list.
     */
    public static final class ProductDetailsParams {
        private final ProductDetails productDetails;

        private ProductDetailsParams(ProductDetails productDetails) {
            this.productDetails = productDetails;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public ProductDetails getProductDetails() {
            return productDetails;
        }

        public static final class Builder {
            private ProductDetails productDetails;

            public Builder setProductDetails(ProductDetails productDetails) {
                this.productDetails = productDetails;
                return this;
            }

            /**
             * Passes productDetails on as it was set, or null if it never was.
             */
            public ProductDetailsParams build() {
                return new ProductDetailsParams(productDetails);
            }
        }
    }
}
