/*
 * Wraps a refresh token's TokenValue so it can't be mixed up with an AuthToken; the only way to
 * create one is of.
 */
package com.privonor.android.mobile;

final class AuthRefreshToken {
    private final TokenValue value;

    private AuthRefreshToken(TokenValue value) {
        this.value = value;
    }

    static AuthRefreshToken of(TokenValue value) {
        return new AuthRefreshToken(value);
    }

    TokenValue getValue() {
        return value;
    }
}
