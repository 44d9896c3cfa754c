// Stand-in for the store module's app install source.
package com.privonor.android.store.entity.request.payment;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public final class InstallSource {
    private final String installerPackageName;

    private InstallSource(String installerPackageName) {
        this.installerPackageName = installerPackageName;
    }

    /** The installer of the context's own package, or null when there is none or it cannot be read. */
    @SuppressWarnings("deprecation")
    public static InstallSource detect(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            String name = Build.VERSION.SDK_INT >= 30
                    ? pm.getInstallSourceInfo(context.getPackageName()).getInstallingPackageName()
                    : pm.getInstallerPackageName(context.getPackageName());
            return name == null ? null : new InstallSource(name);
        } catch (Exception e) {
            return null;
        }
    }

    public String getInstallerPackageName() {
        return installerPackageName;
    }

    @Override
    public String toString() {
        return installerPackageName;
    }
}
