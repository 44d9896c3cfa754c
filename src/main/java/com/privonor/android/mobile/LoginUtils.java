/*
 * Holds the social login providers and a lookup from the server's provider name back to the enum.
 */
package com.privonor.android.mobile;

import java.util.Optional;

public final class LoginUtils {
    private LoginUtils() {
    }

    /**
     * The social networks a login can come from; the name is the one the login server uses.
     */
    public enum SocialProvider {
        GOOGLE("google"),
        FACEBOOK("facebook"),
        APPLE("apple"),
        TWITTER("twitter");

        private final String name;

        SocialProvider(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        static Optional<SocialProvider> fromName(String name) {
            // A linear scan with an exact, case-sensitive match, so "Google" or null finds nothing
            // and gives an empty Optional.
            for (SocialProvider provider : values()) {
                if (provider.name.equals(name)) {
                    return Optional.of(provider);
                }
            }
            return Optional.empty();
        }
    }
}
