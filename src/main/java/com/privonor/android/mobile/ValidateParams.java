/*
 * Carries the purchase token to validate, set through its builder; the builder stores whatever it
 * is given, null included, and build copies that value into the immutable params.
 */
package com.privonor.android.mobile;

public final class ValidateParams {
    private final String purchaseToken;

    private ValidateParams(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public static final class Builder {
        private String purchaseToken;

        public Builder setPurchaseToken(String purchaseToken) {
            this.purchaseToken = purchaseToken;
            return this;
        }

        public ValidateParams build() {
            return new ValidateParams(purchaseToken);
        }
    }
}
