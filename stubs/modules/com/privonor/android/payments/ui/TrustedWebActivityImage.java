// Stand-in for the payments module's trusted web activity splash image.
package com.privonor.android.payments.ui;

public final class TrustedWebActivityImage {
    private final int drawableId;

    public TrustedWebActivityImage(int drawableId) {
        this.drawableId = drawableId;
    }

    public int getDrawableId() {
        return drawableId;
    }
}
