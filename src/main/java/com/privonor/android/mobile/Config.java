/*
 * Public configuration model that an app builds and passes to BillingClient.Builder. Config splits
 * into the integration, which BillingClient.build hands to the implementation, and
 * ConfigWithoutIntegration, which goes into the shared args. Integration.Privonor groups the
 * authentication choice with the optional events settings. Every class here is an immutable
 * holder, and the private constructors limit the variants to the ones nested here.
 */
package com.privonor.android.mobile;

/**
 * A client's whole configuration: the integration it runs on and the settings that do not
 * depend on it.
 */
public final class Config {
    /**
     * Both fields are stored as given, with no null check; BillingClient.build reads both through
     * the package-private getters.
     */
    private final Integration.Privonor integration;
    private final ConfigWithoutIntegration configWithoutIntegration;

    /**
     * Public so apps create it directly; the two halves can be built and reused independently.
     */
    public Config(Integration.Privonor integration, ConfigWithoutIntegration configWithoutIntegration) {
        this.integration = integration;
        this.configWithoutIntegration = configWithoutIntegration;
    }

    /**
     * Package-private, so only client code reads the integration; apps can set it but can't read
     * it back.
     */
    Integration.Privonor getIntegration() {
        return integration;
    }

    ConfigWithoutIntegration getConfigWithoutIntegration() {
        return configWithoutIntegration;
    }

    /**
     * A namespace only: its constructor is private, and it holds nothing but the nested Privonor.
     */
    public static final class Integration {
        private Integration() {
        }

        public static final class Privonor {
            private final Authentication authentication;
            private final Events events;

            /**
             * Without events, owned purchases come from the inventory.
             */
            public Privonor(Authentication authentication, Events events) {
                this.authentication = authentication;
                this.events = events;
            }

            /**
             * Public, so the app can read back what it configured, unlike Config's package-private
             * getters.
             */
            public Authentication getAuthentication() {
                return authentication;
            }

            public Events getEvents() {
                return events;
            }

            /**
             * How the client logs in. The login UUID names the login project; the project ID the
             * store project.
             */
            public abstract static class Authentication {
                private final ProjectId projectId;
                private final LoginUuid loginUuid;

                /**
                 * Private, so Device and SocialAccessToken, nested here, are the only possible
                 * subclasses; AuthenticatorFactory relies on this when it casts.
                 */
                private Authentication(ProjectId projectId, LoginUuid loginUuid) {
                    this.projectId = projectId;
                    this.loginUuid = loginUuid;
                }

                public ProjectId getProjectId() {
                    return projectId;
                }

                public LoginUuid getLoginUuid() {
                    return loginUuid;
                }

                /**
                 * Logs in as this device. The payload, when given, travels with the login.
                 */
                public static final class Device extends Authentication {
                    private final String payload;
                    private final boolean withLogout;

                    public Device(ProjectId projectId, LoginUuid loginUuid, String payload, boolean withLogout) {
                        super(projectId, loginUuid);
                        this.payload = payload;
                        this.withLogout = withLogout;
                    }

                    public String getPayload() {
                        return payload;
                    }

                    public boolean isWithLogout() {
                        return withLogout;
                    }
                }

                /**
                 * Logs in with a social network's access token: through OAuth2 when an OAuth2
                 * client ID is given (a token and a refresh token), else straight to a JWT.
                 */
                public static final class SocialAccessToken extends Authentication {
                    private final LoginUtils.SocialProvider socialProvider;
                    private final String socialAccessToken;
                    private final OAuth2ClientId oAuth2ClientId;
                    private final boolean socialClaimsDecayAllowed;

                    public SocialAccessToken(ProjectId projectId, LoginUuid loginUuid, LoginUtils.SocialProvider socialProvider, String socialAccessToken) {
                        // Shorthand that passes no OAuth2 client ID and sets
                        // socialClaimsDecayAllowed to false, so this form always takes the path
                        // without OAuth2.
                        this(projectId, loginUuid, socialProvider, socialAccessToken, null, false);
                    }

                    public SocialAccessToken(ProjectId projectId, LoginUuid loginUuid, LoginUtils.SocialProvider socialProvider, String socialAccessToken, OAuth2ClientId oAuth2ClientId, boolean socialClaimsDecayAllowed) {
                        super(projectId, loginUuid);
                        this.socialProvider = socialProvider;
                        this.socialAccessToken = socialAccessToken;
                        this.oAuth2ClientId = oAuth2ClientId;
                        this.socialClaimsDecayAllowed = socialClaimsDecayAllowed;
                    }

                    public LoginUtils.SocialProvider getSocialProvider() {
                        return socialProvider;
                    }

                    public String getSocialAccessToken() {
                        return socialAccessToken;
                    }

                    public OAuth2ClientId getOAuth2ClientId() {
                        return oAuth2ClientId;
                    }

                    public boolean isSocialClaimsDecayAllowed() {
                        return socialClaimsDecayAllowed;
                    }
                }
            }

            /**
             * Purchases found through events. The default period polls for as long as the client
             * runs; the profile for expecting purchases is applied after each payment.
             */
            public static final class Events {
                /**
                 * Callback the app supplies to receive PrivonorEvent instances.
                 */
                public interface EventListener {
                    /**
                     * True consumes the event: it is marked processed.
                     */
                    boolean onEvent(PrivonorEvent event);
                }

                private final QueryPeriod defaultQueryPeriod;
                private final EventQueryProfile queryProfileIfExpectingPurchases;
                private final boolean externalFreePurchaseHandlingEnabled;
                private final EventListener eventListener;

                /**
                 * All four values are stored as given and not checked, so a null listener or
                 * period reaches the client unchanged.
                 */
                public Events(QueryPeriod defaultQueryPeriod, EventQueryProfile queryProfileIfExpectingPurchases, boolean externalFreePurchaseHandlingEnabled, EventListener eventListener) {
                    this.defaultQueryPeriod = defaultQueryPeriod;
                    this.queryProfileIfExpectingPurchases = queryProfileIfExpectingPurchases;
                    this.externalFreePurchaseHandlingEnabled = externalFreePurchaseHandlingEnabled;
                    this.eventListener = eventListener;
                }

                public QueryPeriod getDefaultQueryPeriod() {
                    return defaultQueryPeriod;
                }

                public EventQueryProfile getQueryProfileIfExpectingPurchases() {
                    return queryProfileIfExpectingPurchases;
                }

                public boolean isExternalFreePurchaseHandlingEnabled() {
                    return externalFreePurchaseHandlingEnabled;
                }

                public EventListener getEventListener() {
                    return eventListener;
                }
            }
        }
    }
}
