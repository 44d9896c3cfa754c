/*
 * Chooses and converts how a payment page is shown. adjustForOptimalActivity asks the package
 * manager whether any installed service answers the Custom Tabs action, and uses the answer to
 * fill in a missing choice or downgrade an embedded browser. The conversion methods then map the
 * chosen config onto the payments UI types.
 */
package com.privonor.android.mobile;

import android.app.Activity;
import android.content.Intent;

import com.privonor.android.payments.ui.ActivityType;
import com.privonor.android.payments.ui.TrustedWebActivityImage;

final class ActivityUtils {
    /**
     * Custom Tabs providers register a service for this intent action, so an empty query result
     * means no provider is installed.
     */
    private static final String CUSTOM_TABS_SERVICE_ACTION = "android.support.customtabs.action.CustomTabsService";

    private ActivityUtils() {
    }

    /**
     * An embedded browser needs an installed browser that provides Custom Tabs; without one the
     * page opens in a WebView. With nothing configured, Custom Tabs are preferred when available.
     */
    static ConfigWithoutIntegration.Payments.Activity adjustForOptimalActivity(Activity activity, ConfigWithoutIntegration.Payments.Activity configured) {
        // The query runs on every call, even when a WebView is configured, so the answer reflects
        // what is installed at that moment.
        boolean customTabsAvailable = !activity.getPackageManager()
                .queryIntentServices(new Intent(CUSTOM_TABS_SERVICE_ACTION), 0)
                .isEmpty();
        if (configured == null) {
            return customTabsAvailable
                    ? new ConfigWithoutIntegration.Payments.Activity.CustomTabs()
                    : new ConfigWithoutIntegration.Payments.Activity.WebView();
        }
        // Only configs that are EmbeddedBrowser instances fall back; any other configured choice
        // is returned as it is, even without Custom Tabs.
        if (configured instanceof ConfigWithoutIntegration.Payments.Activity.EmbeddedBrowser && !customTabsAvailable) {
            Logger.debug("No browser provides Custom Tabs; the payment page opens in a WebView instead of %s", configured);
            return new ConfigWithoutIntegration.Payments.Activity.WebView();
        }
        return configured;
    }

    /**
     * The system browser is opened through Custom Tabs, with the force-system-browser flag.
     */
    static ActivityType convActivityToActivityType(ConfigWithoutIntegration.Payments.Activity activity) {
        // fold takes one branch per activity variant; two branches give CUSTOM_TABS, and only the
        // last one receives the TrustedWebActivity config itself.
        return activity.fold(
                () -> ActivityType.CUSTOM_TABS,
                () -> ActivityType.WEB_VIEW,
                () -> ActivityType.CUSTOM_TABS,
                twa -> ActivityType.TRUSTED_WEB_ACTIVITY
        );
    }

    static TrustedWebActivityImage convertTWAActivityToImage(ConfigWithoutIntegration.Payments.Activity.TrustedWebActivity activity) {
        return new TrustedWebActivityImage(activity.getImageDrawableId());
    }
}
