// Stand-in for the payments module's production/sandbox page domain pair.
package com.privonor.android.payments;

public final class PayStationDomainConfig {
    private final String productionDomain;
    private final String sandboxDomain;

    private PayStationDomainConfig(String productionDomain, String sandboxDomain) {
        this.productionDomain = productionDomain;
        this.sandboxDomain = sandboxDomain;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public String getProductionDomain() {
        return productionDomain;
    }

    public String getSandboxDomain() {
        return sandboxDomain;
    }

    public static final class Builder {
        private String productionDomain;
        private String sandboxDomain;

        private Builder() {
        }

        /** Null keeps the module's default production domain. */
        public Builder setProductionDomain(String domain) {
            this.productionDomain = domain;
            return this;
        }

        /** Null keeps the module's default sandbox domain. */
        public Builder setSandboxDomain(String domain) {
            this.sandboxDomain = domain;
            return this;
        }

        public PayStationDomainConfig build() {
            return new PayStationDomainConfig(productionDomain, sandboxDomain);
        }
    }
}
