// Stand-in for the store module's desktop page header settings.
package com.privonor.android.store.entity.request.payment;

public final class UiDesktopProjectSettingHeader {
    private final boolean visible;
    private final boolean visibleLogo;
    private final boolean visibleName;
    private final boolean visiblePurchase;
    private final String type;
    private final boolean closeButton;
    private final String closeButtonIcon;

    public UiDesktopProjectSettingHeader(boolean visible, boolean visibleLogo, boolean visibleName,
            boolean visiblePurchase, String type, boolean closeButton, String closeButtonIcon) {
        this.visible = visible;
        this.visibleLogo = visibleLogo;
        this.visibleName = visibleName;
        this.visiblePurchase = visiblePurchase;
        this.type = type;
        this.closeButton = closeButton;
        this.closeButtonIcon = closeButtonIcon;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isVisibleLogo() {
        return visibleLogo;
    }

    public boolean getVisibleName() {
        return visibleName;
    }

    public boolean getVisiblePurchase() {
        return visiblePurchase;
    }

    public String getType() {
        return type;
    }

    public boolean getCloseButton() {
        return closeButton;
    }

    public String getCloseButtonIcon() {
        return closeButtonIcon;
    }
}
