// Stand-in for the store module's mobile page settings.
package com.privonor.android.store.entity.request.payment;

public final class MobileSettings {
    private final String mode;
    private final UiMobileProjectSettingHeader header;
    private final boolean footer;

    public MobileSettings() {
        this("default", new UiMobileProjectSettingHeader(true, "cross"), true);
    }

    public MobileSettings(String mode, UiMobileProjectSettingHeader header, boolean footer) {
        this.mode = mode;
        this.header = header;
        this.footer = footer;
    }

    public String getMode() {
        return mode;
    }

    public UiMobileProjectSettingHeader getHeader() {
        return header;
    }

    public boolean getFooter() {
        return footer;
    }
}
