/*
 * Wraps a non-empty token string with an optional expiry from the server. The factories refuse
 * empty text, decode hands the text to the JWT cache, and isExpired combines the two sources of
 * expiry.
 */
package com.privonor.android.mobile;

import java.util.Optional;

/**
 * A token's text, with the expiry the server gave for it, if any.
 */
final class TokenValue {
    private final String value;
    /**
     * Null when the server gave no expiry.
     */
    private final ExpiryTime expiryTime;

    private TokenValue(String value, ExpiryTime expiryTime) {
        this.value = value;
        this.expiryTime = expiryTime;
    }

    static Either<Error, TokenValue> of(String value) {
        return of(value, null);
    }

    /**
     * Rejects a null or empty token.
     */
    static Either<Error, TokenValue> of(String value, ExpiryTime expiryTime) {
        return NonEmptyString.of(value).isPresent()
                ? Either.right(new TokenValue(value, expiryTime))
                : Either.left(Error.of("The token is empty"));
    }

    Either<Error, DecodedJWT> decode(JWTCache jwtCache) {
        return jwtCache.decode(value);
    }

    /**
     * Goes by the expiry the server gave, else by the token's own exp claim. A token with neither
     * doesn't expire.
     */
    boolean isExpired(JWTCache jwtCache) {
        // The server's expiry wins even when the token's own claim differs. A token that fails to
        // decode, or has no exp claim, counts as not expired.
        return OptionalUtils.or(Optional.ofNullable(expiryTime), () -> decode(jwtCache).asRight().flatMap(DecodedJWT::getExpiryTime))
                .map(ExpiryTime::isPast)
                .orElse(false);
    }

    @Override
    public String toString() {
        return value;
    }
}
