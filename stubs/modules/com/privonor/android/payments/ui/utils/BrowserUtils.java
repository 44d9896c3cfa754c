// Stand-in for the payments module's browser provider preferences.
package com.privonor.android.payments.ui.utils;

import java.util.List;
import java.util.Map;

public final class BrowserUtils {
    private static List<String> userBlacklistedProviders;
    private static boolean embeddedProviderBlacklistEnabled;
    private static List<String> userBlacklistedTWAProviders;
    private static boolean embeddedTWAProviderBlacklistEnabled;
    private static Map<String, Integer> userProviderWeights;
    private static boolean userFallbackToFirstAvailableTWA;

    private BrowserUtils() {
    }

    public static synchronized void setUserBlacklistedProviders(List<String> providers) {
        userBlacklistedProviders = providers;
    }

    public static synchronized List<String> getUserBlacklistedProviders() {
        return userBlacklistedProviders;
    }

    public static synchronized void setEmbeddedProviderBlacklistEnabled(boolean enabled) {
        embeddedProviderBlacklistEnabled = enabled;
    }

    public static synchronized boolean isEmbeddedProviderBlacklistEnabled() {
        return embeddedProviderBlacklistEnabled;
    }

    public static synchronized void setUserBlacklistedTWAProviders(List<String> providers) {
        userBlacklistedTWAProviders = providers;
    }

    public static synchronized List<String> getUserBlacklistedTWAProviders() {
        return userBlacklistedTWAProviders;
    }

    public static synchronized void setEmbeddedTWAProviderBlacklistEnabled(boolean enabled) {
        embeddedTWAProviderBlacklistEnabled = enabled;
    }

    public static synchronized boolean isEmbeddedTWAProviderBlacklistEnabled() {
        return embeddedTWAProviderBlacklistEnabled;
    }

    public static synchronized void setUserProviderWeights(Map<String, Integer> weights) {
        userProviderWeights = weights;
    }

    public static synchronized Map<String, Integer> getUserProviderWeights() {
        return userProviderWeights;
    }

    public static synchronized void setUserFallbackToFirstAvailableTWA(boolean fallback) {
        userFallbackToFirstAvailableTWA = fallback;
    }

    public static synchronized boolean isUserFallbackToFirstAvailableTWA() {
        return userFallbackToFirstAvailableTWA;
    }

    public static synchronized void reset() {
        userBlacklistedProviders = null;
        embeddedProviderBlacklistEnabled = false;
        userBlacklistedTWAProviders = null;
        embeddedTWAProviderBlacklistEnabled = false;
        userProviderWeights = null;
        userFallbackToFirstAvailableTWA = false;
    }
}
