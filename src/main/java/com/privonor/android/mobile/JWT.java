/*
 * Holds a token value that has passed both TokenValue.of and a JWT decode; the decoded claims
 * serve only as that check and are then dropped.
 */
package com.privonor.android.mobile;

/**
 * A JWT as the login server issued it; only text that decodes as a JWT is accepted.
 */
final class JWT {
    private final TokenValue value;

    private JWT(TokenValue value) {
        this.value = value;
    }

    static Either<Error, JWT> parse(String token) {
        return TokenValue.of(token)
                .flatMapRight(value -> DecodedJWT.decode(token).mapRight(ignored -> new JWT(value)));
    }

    AuthToken toAuthToken() {
        return AuthToken.of(value);
    }
}
