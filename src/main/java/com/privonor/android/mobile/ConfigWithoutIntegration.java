/*
 * Groups client settings that don't depend on an integration into three parts, Common, Payments
 * and Analytics, which are built separately and handed to the outer constructor. Common, Payments
 * and EmbeddedBrowser are mutable: their fields start at the defaults in the field initializers,
 * and each setter overwrites one field and returns the same object, so calls chain. The other
 * nested types are fixed once constructed. Activity is a closed hierarchy, because its
 * constructors are private, and fold, isSystem, isCustomTabs and mapIfTrustedWebActivity choose
 * behaviour by the concrete subclass. No setter or constructor checks for null or copies what it
 * is given.
 */
package com.privonor.android.mobile;

import android.net.Uri;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * The settings that hold for any integration. Each part starts with its defaults; the setters
 * return the part, so settings chain.
 */
public final class ConfigWithoutIntegration {
    /**
     * The parts are kept as the very objects passed in, so a setter called on a part after
     * construction still changes what the getters here return.
     */
    private final Common common;
    private final Payments payments;
    private final Analytics analytics;

    public ConfigWithoutIntegration(Common common, Payments payments, Analytics analytics) {
        this.common = common;
        this.payments = payments;
        this.analytics = analytics;
    }

    public Common getCommon() {
        return common;
    }

    public Payments getPayments() {
        return payments;
    }

    public Analytics getAnalytics() {
        return analytics;
    }

    /**
     * Defaults: fallbackToDeviceLocale, skipNonExistentProductsOnQuery and
     * collapseRestoredMultiUnitPurchases start true, every other flag starts false, and the locale
     * override starts unset.
     */
    public static final class Common {
        private boolean sandboxEnabled;
        private boolean debugEnabled;
        /**
         * Each Common gets its own RetryPolicies instance; setRetryPolicies(null) is accepted, and
         * getRetryPolicies then returns null.
         */
        private RetryPolicies retryPolicies = new RetryPolicies();
        /**
         * Null means no override; it is only ever exposed through getLocaleOverride.
         */
        private LocaleInfo localeOverride;
        private boolean fallbackToDeviceLocale = true;
        private boolean fetchPersonalizedProductsOnly;
        private boolean useGeoLocaleOnProductQuery;
        private boolean skipNonExistentProductsOnQuery = true;
        private boolean deferredAuthenticationEnabled;
        private boolean collapseRestoredMultiUnitPurchases = true;

        public Common setSandboxEnabled(boolean sandboxEnabled) {
            this.sandboxEnabled = sandboxEnabled;
            return this;
        }

        public Common setDebugEnabled(boolean debugEnabled) {
            this.debugEnabled = debugEnabled;
            return this;
        }

        public Common setRetryPolicies(RetryPolicies retryPolicies) {
            this.retryPolicies = retryPolicies;
            return this;
        }

        public Common setLocaleOverride(LocaleInfo localeOverride) {
            this.localeOverride = localeOverride;
            return this;
        }

        public Common setFallbackToDeviceLocale(boolean fallbackToDeviceLocale) {
            this.fallbackToDeviceLocale = fallbackToDeviceLocale;
            return this;
        }

        public Common setFetchPersonalizedProductsOnly(boolean fetchPersonalizedProductsOnly) {
            this.fetchPersonalizedProductsOnly = fetchPersonalizedProductsOnly;
            return this;
        }

        public Common setUseGeoLocaleOnProductQuery(boolean useGeoLocaleOnProductQuery) {
            this.useGeoLocaleOnProductQuery = useGeoLocaleOnProductQuery;
            return this;
        }

        public Common setSkipNonExistentProductsOnQuery(boolean skipNonExistentProductsOnQuery) {
            this.skipNonExistentProductsOnQuery = skipNonExistentProductsOnQuery;
            return this;
        }

        public Common setDeferredAuthenticationEnabled(boolean deferredAuthenticationEnabled) {
            this.deferredAuthenticationEnabled = deferredAuthenticationEnabled;
            return this;
        }

        public Common setCollapseRestoredMultiUnitPurchases(boolean collapseRestoredMultiUnitPurchases) {
            this.collapseRestoredMultiUnitPurchases = collapseRestoredMultiUnitPurchases;
            return this;
        }

        public boolean isSandboxEnabled() {
            return sandboxEnabled;
        }

        public boolean isDebugEnabled() {
            return debugEnabled;
        }

        public RetryPolicies getRetryPolicies() {
            return retryPolicies;
        }

        /**
         * Wrapping in Optional.ofNullable means callers never receive null here, and
         * setLocaleOverride(null) turns the result back to empty.
         */
        public Optional<LocaleInfo> getLocaleOverride() {
            return Optional.ofNullable(localeOverride);
        }

        public boolean isFallbackToDeviceLocale() {
            return fallbackToDeviceLocale;
        }

        public boolean isFetchPersonalizedProductsOnly() {
            return fetchPersonalizedProductsOnly;
        }

        public boolean isUseGeoLocaleOnProductQuery() {
            return useGeoLocaleOnProductQuery;
        }

        public boolean isSkipNonExistentProductsOnQuery() {
            return skipNonExistentProductsOnQuery;
        }

        public boolean isDeferredAuthenticationEnabled() {
            return deferredAuthenticationEnabled;
        }

        public boolean isCollapseRestoredMultiUnitPurchases() {
            return collapseRestoredMultiUnitPurchases;
        }
    }

    public static final class Analytics {
        private final String gameEngine;
        private final String gameEngineVersion;

        public Analytics(String gameEngine, String gameEngineVersion) {
            this.gameEngine = gameEngine;
            this.gameEngineVersion = gameEngineVersion;
        }

        public String getGameEngine() {
            return gameEngine;
        }

        public String getGameEngineVersion() {
            return gameEngineVersion;
        }
    }

    /**
     * Defaults: every reference field is null and every boolean false, except theme, which starts
     * as a Theme with no size and no style.
     */
    public static final class Payments {
        private EventListeners eventListeners;
        private Activity activity;
        /**
         * Boxed so that null can stand for not set.
         */
        private Integer activityOrientationLock;
        private boolean queryCancellationReasonEnabled;
        private boolean invokePurchasesUpdatedIfOrderIdMissing;
        private DomainOverrideConfig domainOverrideConfig;
        private String redirectUrl;
        /**
         * Starting with a Theme rather than null means getTheme returns a value unless
         * setTheme(null) is called, but its size and style are still null by default, and
         * sizeToString throws NullPointerException for a null size.
         */
        private Theme theme = new Theme(null, null);
        private String customUserId;
        private CloseButton closeButton;
        /**
         * Three states: null for not set, plus true and false; isShowLogoEnabled returns the
         * Boolean as is, so using it directly in a condition throws NullPointerException when it
         * is unset.
         */
        private Boolean showLogoEnabled;
        /**
         * Null until set; passing the unset value to redirectConditionToString, which takes an
         * int, throws NullPointerException on unboxing.
         */
        private Integer redirectCondition;
        /**
         * Null means no timeout was given; no range is checked.
         */
        private Integer redirectTimeoutSecs;
        private String redirectButtonText;
        private boolean buyButtonSolutionEnabled;
        private boolean emailCollectionConsentOptInEnabled;

        public Payments setEventListeners(EventListeners eventListeners) {
            this.eventListeners = eventListeners;
            return this;
        }

        public Payments setActivity(Activity activity) {
            this.activity = activity;
            return this;
        }

        /**
         * 0 locks portrait and 1 landscape; null, or any other value, locks nothing.
         */
        public Payments setActivityOrientationLock(Integer activityOrientationLock) {
            this.activityOrientationLock = activityOrientationLock;
            return this;
        }

        public Payments setQueryCancellationReasonEnabled(boolean queryCancellationReasonEnabled) {
            this.queryCancellationReasonEnabled = queryCancellationReasonEnabled;
            return this;
        }

        public Payments setInvokePurchasesUpdatedIfOrderIdMissing(boolean invokePurchasesUpdatedIfOrderIdMissing) {
            this.invokePurchasesUpdatedIfOrderIdMissing = invokePurchasesUpdatedIfOrderIdMissing;
            return this;
        }

        public Payments setDomainOverrideConfig(DomainOverrideConfig domainOverrideConfig) {
            this.domainOverrideConfig = domainOverrideConfig;
            return this;
        }

        /**
         * Where the payment page sends the user back to. Without one, the app's default
         * app://xpayment.&lt;package&gt; is used.
         */
        public Payments setRedirectUrl(String redirectUrl) {
            this.redirectUrl = redirectUrl;
            return this;
        }

        public Payments setTheme(Theme theme) {
            this.theme = theme;
            return this;
        }

        public Payments setCustomUserId(String customUserId) {
            this.customUserId = customUserId;
            return this;
        }

        public Payments setCloseButton(CloseButton closeButton) {
            this.closeButton = closeButton;
            return this;
        }

        public Payments setShowLogoEnabled(Boolean showLogoEnabled) {
            this.showLogoEnabled = showLogoEnabled;
            return this;
        }

        public Payments setRedirectCondition(Integer redirectCondition) {
            this.redirectCondition = redirectCondition;
            return this;
        }

        public Payments setRedirectTimeoutSecs(Integer redirectTimeoutSecs) {
            this.redirectTimeoutSecs = redirectTimeoutSecs;
            return this;
        }

        public Payments setRedirectButtonText(String redirectButtonText) {
            this.redirectButtonText = redirectButtonText;
            return this;
        }

        public Payments setBuyButtonSolutionEnabled(boolean buyButtonSolutionEnabled) {
            this.buyButtonSolutionEnabled = buyButtonSolutionEnabled;
            return this;
        }

        public Payments setEmailCollectionConsentOptInEnabled(boolean emailCollectionConsentOptInEnabled) {
            this.emailCollectionConsentOptInEnabled = emailCollectionConsentOptInEnabled;
            return this;
        }

        public EventListeners getEventListeners() {
            return eventListeners;
        }

        public Activity getActivity() {
            return activity;
        }

        public Integer getActivityOrientationLock() {
            return activityOrientationLock;
        }

        public boolean isQueryCancellationReasonEnabled() {
            return queryCancellationReasonEnabled;
        }

        public boolean isInvokePurchasesUpdatedIfOrderIdMissing() {
            return invokePurchasesUpdatedIfOrderIdMissing;
        }

        public DomainOverrideConfig getDomainOverrideConfig() {
            return domainOverrideConfig;
        }

        /**
         * The redirect setting as a Uri, for its scheme and host.
         */
        public Uri getRedirectUri() {
            // Parses the stored string on every call rather than caching a Uri, and returns null
            // when no redirect URL was set.
            return redirectUrl != null ? Uri.parse(redirectUrl) : null;
        }

        public String getRedirectUrl() {
            return redirectUrl;
        }

        public Theme getTheme() {
            return theme;
        }

        public String getCustomUserId() {
            return customUserId;
        }

        public CloseButton getCloseButton() {
            return closeButton;
        }

        public Boolean isShowLogoEnabled() {
            return showLogoEnabled;
        }

        public Integer getRedirectCondition() {
            return redirectCondition;
        }

        public Integer getRedirectTimeoutSecs() {
            return redirectTimeoutSecs;
        }

        public String getRedirectButtonText() {
            return redirectButtonText;
        }

        public boolean isBuyButtonSolutionEnabled() {
            return buyButtonSolutionEnabled;
        }

        public boolean isEmailCollectionConsentOptInEnabled() {
            return emailCollectionConsentOptInEnabled;
        }

        /**
         * When the payment page redirects back: 0 never, 1 after a successful payment, 2 after
         * a successful or cancelled one, 3 (or any other value) always.
         */
        public static String redirectConditionToString(int redirectCondition) {
            // Only 0, 1 and 2 have their own strings; every other int falls to default, so
            // redirectConditionToString(3), (7) and (-1) all return "any".
            switch (redirectCondition) {
                case 0:
                    return "none";
                case 1:
                    return "successful";
                case 2:
                    return "successful_or_canceled";
                default:
                    return "any";
            }
        }

        /**
         * Fixed holder for four callbacks; the constructor accepts null for any of them, so
         * callers must check each getter's result before invoking it.
         */
        public static final class EventListeners {
            public interface LoadedListener {
                void onLoaded();
            }

            public interface OpenedListener {
                void onOpened();
            }

            public interface CancelledListener {
                void onCancelled();
            }

            public interface CompletedListener {
                void onCompleted();
            }

            private final LoadedListener loadedListener;
            private final OpenedListener openedListener;
            private final CancelledListener cancelledListener;
            private final CompletedListener completedListener;

            public EventListeners(LoadedListener loadedListener, OpenedListener openedListener, CancelledListener cancelledListener, CompletedListener completedListener) {
                this.loadedListener = loadedListener;
                this.openedListener = openedListener;
                this.cancelledListener = cancelledListener;
                this.completedListener = completedListener;
            }

            public LoadedListener getLoadedListener() {
                return loadedListener;
            }

            public OpenedListener getOpenedListener() {
                return openedListener;
            }

            public CancelledListener getCancelledListener() {
                return cancelledListener;
            }

            public CompletedListener getCompletedListener() {
                return completedListener;
            }
        }

        /**
         * Replaces the payment page's production and sandbox domains; a null one keeps its default.
         */
        public static final class DomainOverrideConfig {
            /**
             * Either domain may be null; both are stored as passed, without any check of their
             * format.
             */
            private final String productionDomain;
            private final String sandboxDomain;

            public DomainOverrideConfig(String productionDomain, String sandboxDomain) {
                this.productionDomain = productionDomain;
                this.sandboxDomain = sandboxDomain;
            }

            public String getProductionDomain() {
                return productionDomain;
            }

            public String getSandboxDomain() {
                return sandboxDomain;
            }
        }

        /**
         * Fixed pair of size and style; either may be null, as the default in Payments shows.
         */
        public static final class Theme {
            public enum Size { SMALL, MEDIUM, LARGE }

            /**
             * toString gives the theme's name as the payment page knows it.
             */
            public enum Style {
                /**
                 * name() still returns LIGHT or DARK; only toString returns the page's name, so
                 * LIGHT.toString() is "default", and code that needs the page's name must not call
                 * name().
                 */
                LIGHT("default"), DARK("dark");

                private final String name;

                Style(String name) {
                    this.name = name;
                }

                @Override
                public String toString() {
                    return name;
                }
            }

            private final Size size;
            private final Style style;

            public Theme(Size size, Style style) {
                this.size = size;
                this.style = style;
            }

            public Size getSize() {
                return size;
            }

            public Style getStyle() {
                return style;
            }

            public static String sizeToString(Size size) {
                return size.name().toLowerCase(Locale.ROOT);
            }
        }

        public static final class CloseButton {
            private final boolean visible;

            public CloseButton(boolean visible) {
                this.visible = visible;
            }

            public boolean isVisible() {
                return visible;
            }
        }

        /**
         * Where the payment page opens: the system browser, a WebView, or an embedded browser
         * (Custom Tabs or a Trusted Web Activity) from one of the installed providers.
         */
        public abstract static class Activity {
            /**
             * The private constructor allows subclasses only inside Activity, so the concrete
             * kinds are exactly SystemBrowser, WebView, CustomTabs and TrustedWebActivity.
             */
            private Activity() {
            }

            public boolean isSystem() {
                return this instanceof SystemBrowser;
            }

            /**
             * False for TrustedWebActivity, even though it shares EmbeddedBrowser with CustomTabs.
             */
            public boolean isCustomTabs() {
                return this instanceof CustomTabs;
            }

            /**
             * Null unless this is a Trusted Web Activity.
             */
            public <T> T mapIfTrustedWebActivity(Function<TrustedWebActivity, T> f) {
                // Null also comes back when f itself returns null, so a null result does not prove
                // the activity is of another kind.
                return this instanceof TrustedWebActivity ? f.apply((TrustedWebActivity) this) : null;
            }

            /**
             * Calls exactly one of the four handlers, chosen by the concrete subclass, and returns
             * its result; for example, a CustomTabs instance calls only onCustomTabs.get().
             */
            public <T> T fold(Supplier<T> onSystemBrowser, Supplier<T> onWebView, Supplier<T> onCustomTabs, Function<TrustedWebActivity, T> onTrustedWebActivity) {
                if (this instanceof SystemBrowser) {
                    return onSystemBrowser.get();
                }
                if (this instanceof WebView) {
                    return onWebView.get();
                }
                if (this instanceof CustomTabs) {
                    return onCustomTabs.get();
                }
                // Anything not matched above is cast to TrustedWebActivity, which relies on the
                // closed hierarchy; a new subclass added without its own check here would throw
                // ClassCastException.
                return onTrustedWebActivity.apply((TrustedWebActivity) this);
            }

            @Override
            public String toString() {
                // Gives the simple class name, such as "CustomTabs", for logging.
                return getClass().getSimpleName();
            }

            public static final class SystemBrowser extends Activity {
            }

            public static final class WebView extends Activity {
            }

            /**
             * Which installed browsers may provide the embedded page, applied globally when the
             * client connects.
             */
            public abstract static class EmbeddedBrowser extends Activity {
                /**
                 * The defaults are the shared immutable empty collections. The setters store the
                 * list or map as given, without copying, so a caller that later changes its own
                 * list changes this setting too. Null is accepted.
                 */
                private List<String> blacklistedProviders = Collections.emptyList();
                /**
                 * Both internal blacklists are on by default and must be turned off explicitly.
                 */
                private boolean internalProviderBlacklistEnabled = true;
                private List<String> blacklistedTWAProviders = Collections.emptyList();
                private boolean internalTWAProviderBlacklistEnabled = true;
                private Map<String, Integer> providerWeights = Collections.emptyMap();
                /**
                 * Off by default.
                 */
                private boolean fallbackToFirstAvailableTWAProvider;

                /**
                 * Private, so only the nested CustomTabs and TrustedWebActivity extend it.
                 */
                private EmbeddedBrowser() {
                }

                /**
                 * The setters return EmbeddedBrowser, not the subclass, so a chain started on a
                 * TrustedWebActivity needs a cast before getImageDrawableId can be called on the
                 * result.
                 */
                public EmbeddedBrowser setBlacklistedProviders(List<String> blacklistedProviders) {
                    this.blacklistedProviders = blacklistedProviders;
                    return this;
                }

                public EmbeddedBrowser setInternalProviderBlacklistEnabled(boolean internalProviderBlacklistEnabled) {
                    this.internalProviderBlacklistEnabled = internalProviderBlacklistEnabled;
                    return this;
                }

                public EmbeddedBrowser setBlacklistedTWAProviders(List<String> blacklistedTWAProviders) {
                    this.blacklistedTWAProviders = blacklistedTWAProviders;
                    return this;
                }

                public EmbeddedBrowser setInternalTWAProviderBlacklistEnabled(boolean internalTWAProviderBlacklistEnabled) {
                    this.internalTWAProviderBlacklistEnabled = internalTWAProviderBlacklistEnabled;
                    return this;
                }

                public EmbeddedBrowser setProviderWeights(Map<String, Integer> providerWeights) {
                    this.providerWeights = providerWeights;
                    return this;
                }

                public EmbeddedBrowser setFallbackToFirstAvailableTWAProvider(boolean fallbackToFirstAvailableTWAProvider) {
                    this.fallbackToFirstAvailableTWAProvider = fallbackToFirstAvailableTWAProvider;
                    return this;
                }

                public List<String> getBlacklistedProviders() {
                    return blacklistedProviders;
                }

                public boolean isInternalProviderBlacklistEnabled() {
                    return internalProviderBlacklistEnabled;
                }

                public List<String> getBlacklistedTWAProviders() {
                    return blacklistedTWAProviders;
                }

                public boolean isInternalTWAProviderBlacklistEnabled() {
                    return internalTWAProviderBlacklistEnabled;
                }

                public Map<String, Integer> getProviderWeights() {
                    return providerWeights;
                }

                public boolean isFallbackToFirstAvailableTWAProvider() {
                    return fallbackToFirstAvailableTWAProvider;
                }
            }

            public static final class CustomTabs extends EmbeddedBrowser {
            }

            /**
             * The image shows while the Trusted Web Activity loads.
             */
            public static final class TrustedWebActivity extends EmbeddedBrowser {
                private final int imageDrawableId;

                /**
                 * The ID is stored without checking that such a drawable exists.
                 */
                public TrustedWebActivity(int imageDrawableId) {
                    this.imageDrawableId = imageDrawableId;
                }

                public int getImageDrawableId() {
                    return imageDrawableId;
                }
            }
        }
    }
}
