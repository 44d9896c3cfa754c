// Stand-in for the store module's order payment options.
package com.privonor.android.store.entity.request.payment;

public final class PaymentOptions {
    private final String currency;
    private final String language;
    private final String country;
    private final boolean sandbox;
    private final PaymentProjectSettings settings;
    private final CustomParameters customParameters;
    private final TrackingId trackingId;
    private final InstallSource installSource;

    public PaymentOptions(String currency, String language, String country, boolean sandbox,
            PaymentProjectSettings settings, CustomParameters customParameters, TrackingId trackingId,
            InstallSource installSource) {
        this.currency = currency;
        this.language = language;
        this.country = country;
        this.sandbox = sandbox;
        this.settings = settings;
        this.customParameters = customParameters;
        this.trackingId = trackingId;
        this.installSource = installSource;
    }

    public String getCurrency() {
        return currency;
    }

    public String getLanguage() {
        return language;
    }

    public String getCountry() {
        return country;
    }

    public boolean isSandbox() {
        return sandbox;
    }

    public PaymentProjectSettings getSettings() {
        return settings;
    }

    public CustomParameters getCustomParameters() {
        return customParameters;
    }

    public TrackingId getTrackingId() {
        return trackingId;
    }

    public InstallSource getInstallSource() {
        return installSource;
    }
}
