/*
 * Typed wrapper around a TokenValue. Only code in this package can create one or reach the
 * underlying value; apps see it only through toString.
 */
package com.privonor.android.mobile;

/**
 * The token a login issued; toString gives its text.
 */
public final class AuthToken {
    private final TokenValue value;

    private AuthToken(TokenValue value) {
        this.value = value;
    }

    static AuthToken of(TokenValue value) {
        return new AuthToken(value);
    }

    TokenValue getValue() {
        return value;
    }

    @Override
    public String toString() {
        return value.toString();
    }
}
