// Stand-in for the store module's payment token settings.
package com.privonor.android.store.entity.request.payment;

public final class SDKTokenSettings {
    private final String externalTransactionToken;
    private final BrowserType browserType;

    public SDKTokenSettings(String externalTransactionToken, BrowserType browserType) {
        this.externalTransactionToken = externalTransactionToken;
        this.browserType = browserType;
    }

    public String getExternalTransactionToken() {
        return externalTransactionToken;
    }

    public BrowserType getBrowserType() {
        return browserType;
    }
}
