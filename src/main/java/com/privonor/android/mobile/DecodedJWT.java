/*
 * Turns a JWT string into its claims: decode splits on dots, base64url-decodes the middle part and
 * parses it as JSON, reporting any failure as Left instead of throwing. The accessors read claims
 * from the stored JSONObject on each call, so nothing is cached. getSocial yields a Social only
 * when the provider name is recognised.
 */
package com.privonor.android.mobile;

import android.util.Base64;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Optional;

/**
 * The claims of a JWT: "exp" gives the expiry, and a "social" object the social login that the
 * token carries (provider, embedded social access token, social refresh token).
 */
final class DecodedJWT {
    private final JSONObject claims;

    private DecodedJWT(JSONObject claims) {
        this.claims = claims;
    }

    /**
     * The signature is not checked here; the servers check it.
     */
    static Either<Error, DecodedJWT> decode(String token) {
        try {
            // The -1 limit keeps trailing empty strings, so "a.b." splits into three parts and
            // passes the count check; with the default limit it would split into two and be
            // rejected.
            String[] parts = token.split("\\.", -1);
            if (parts.length != 3) {
                return Either.left(Error.of("A JWT has three parts"));
            }
            // These flags accept the unpadded, URL-safe alphabet that JWTs use.
            byte[] payload = Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
            return Either.right(fromClaims(new JSONObject(new String(payload, StandardCharsets.UTF_8))));
        } catch (Exception e) {
            return Either.left(Error.of(e, "Failed to decode a JWT"));
        }
    }

    static DecodedJWT fromClaims(JSONObject claims) {
        return new DecodedJWT(claims);
    }

    JSONObject getClaims() {
        return claims;
    }

    Optional<ExpiryTime> getExpiryTime() {
        // Checking has first matters because optLong gives 0 for a missing key, which would
        // otherwise read as an expiry at epoch second 0.
        return OptionalUtils.of(claims.has("exp"), () -> ExpiryTime.ofEpochSecs(claims.optLong("exp")));
    }

    /**
     * Empty without a social section, or when it names an unknown provider.
     */
    Optional<Social> getSocial() {
        return Optional.ofNullable(claims.optJSONObject("social"))
                .flatMap(social -> LoginUtils.SocialProvider.fromName(social.optString("provider"))
                        .map(provider -> new Social(social, provider)));
    }

    static final class Social {
        private final JSONObject json;
        private final LoginUtils.SocialProvider provider;

        private Social(JSONObject json, LoginUtils.SocialProvider provider) {
            this.json = json;
            this.provider = provider;
        }

        Optional<AuthToken> getToken() {
            // optString gives "" for an absent access_token, so the token is present only if
            // TokenValue.of returns Right for what it receives.
            return TokenValue.of(json.optString("access_token")).asRight().map(AuthToken::of);
        }

        LoginUtils.SocialProvider getProvider() {
            return provider;
        }

        Optional<String> getRefreshToken() {
            // An absent refresh_token reaches NonEmptyString.of as "", because optString returns
            // "" for a missing key.
            return NonEmptyString.of(json.optString("refresh_token")).map(NonEmptyString::getString);
        }
    }
}
