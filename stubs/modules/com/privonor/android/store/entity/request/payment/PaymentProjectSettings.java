// Stand-in for the store module's payment page project settings.
package com.privonor.android.store.entity.request.payment;

public final class PaymentProjectSettings {
    private final UiProjectSetting ui;
    private final Integer paymentMethodId;
    private final String redirectUrl;
    private final SettingsRedirectPolicy redirectPolicy;
    private final String externalTransactionId;
    private final Solution solution;
    private final SDKTokenSettings sdkTokenSettings;
    private final boolean emailCollectionConsentOptInEnabled;

    public PaymentProjectSettings(UiProjectSetting ui, Integer paymentMethodId, String redirectUrl,
            SettingsRedirectPolicy redirectPolicy, String externalTransactionId, Solution solution,
            SDKTokenSettings sdkTokenSettings, boolean emailCollectionConsentOptInEnabled) {
        this.ui = ui;
        this.paymentMethodId = paymentMethodId;
        this.redirectUrl = redirectUrl;
        this.redirectPolicy = redirectPolicy;
        this.externalTransactionId = externalTransactionId;
        this.solution = solution;
        this.sdkTokenSettings = sdkTokenSettings;
        this.emailCollectionConsentOptInEnabled = emailCollectionConsentOptInEnabled;
    }

    public UiProjectSetting getUi() {
        return ui;
    }

    public Integer getPaymentMethodId() {
        return paymentMethodId;
    }

    public String getRedirectUrl() {
        return redirectUrl;
    }

    public SettingsRedirectPolicy getRedirectPolicy() {
        return redirectPolicy;
    }

    public String getExternalTransactionId() {
        return externalTransactionId;
    }

    public Solution getSolution() {
        return solution;
    }

    public SDKTokenSettings getSdkTokenSettings() {
        return sdkTokenSettings;
    }

    public boolean isEmailCollectionConsentOptInEnabled() {
        return emailCollectionConsentOptInEnabled;
    }
}
