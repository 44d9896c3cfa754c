// Stand-in for the payments module's per-version custom page domain settings.
package com.privonor.android.payments;

import java.util.EnumMap;
import java.util.Map;

public final class CustomDomainConfig {
    private final Map<XPayments.PayStationVersion, PayStationDomainConfig> configs;

    private CustomDomainConfig(Map<XPayments.PayStationVersion, PayStationDomainConfig> configs) {
        this.configs = configs;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public PayStationDomainConfig getDomainConfig(XPayments.PayStationVersion version) {
        return configs.get(version);
    }

    public static final class Builder {
        private final Map<XPayments.PayStationVersion, PayStationDomainConfig> configs =
                new EnumMap<>(XPayments.PayStationVersion.class);

        private Builder() {
        }

        public Builder setDomainConfig(XPayments.PayStationVersion version, PayStationDomainConfig config) {
            configs.put(version, config);
            return this;
        }

        public CustomDomainConfig build() {
            return new CustomDomainConfig(new EnumMap<>(configs));
        }
    }
}
