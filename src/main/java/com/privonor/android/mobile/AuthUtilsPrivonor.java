/*
 * Reads and writes tokens through the static XLogin store and turns its raw strings into typed
 * tokens. TokenValue.of yields an Either, and only its right side becomes a present Optional, so
 * any other outcome reads as no token.
 */
package com.privonor.android.mobile;

import android.content.Context;

import com.privonor.android.login.XLogin;

import java.util.Optional;

/**
 * The current token and OAuth2 refresh token are the ones the login module stores, so they also
 * see what the module's own refresh stored.
 */
final class AuthUtilsPrivonor {
    private AuthUtilsPrivonor() {
    }

    static Optional<AuthToken> getCurrentToken() {
        return TokenValue.of(XLogin.getToken()).asRight().map(AuthToken::of);
    }

    static Optional<AuthRefreshToken> getCurrentRefreshToken() {
        return TokenValue.of(XLogin.getRefreshToken()).asRight().map(AuthRefreshToken::of);
    }

    /**
     * A null refresh token is stored as null. The token is decoded once here, so the JWT cache
     * holds it for the expiry checks that follow.
     */
    static void writeToPrefs(Context context, AuthToken token, AuthRefreshToken refreshToken, JWTCache jwtCache) {
        // Decoding comes before the save call, so the cache entry is already there when the stored
        // token is next read.
        token.getValue().decode(jwtCache);
        XLogin.saveToken(token.getValue().toString(), refreshToken != null ? refreshToken.getValue().toString() : null);
    }
}
