// Stand-in for the store module's mobile page header settings.
package com.privonor.android.store.entity.request.payment;

public final class UiMobileProjectSettingHeader {
    private final boolean closeButton;
    private final String closeButtonIcon;

    public UiMobileProjectSettingHeader(boolean closeButton, String closeButtonIcon) {
        this.closeButton = closeButton;
        this.closeButtonIcon = closeButtonIcon;
    }

    public boolean getCloseButton() {
        return closeButton;
    }

    public String getCloseButtonIcon() {
        return closeButtonIcon;
    }
}
