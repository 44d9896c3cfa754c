/*
 * Pairs the token a login produced with its refresh token, when the login gave one. The
 * one-argument create leaves the refresh token absent, and getRefreshToken reports that as an
 * empty Optional.
 */
package com.privonor.android.mobile;

import java.util.Optional;

final class LoginInfo {
    private final AuthToken token;
    private final AuthRefreshToken refreshToken;

    private LoginInfo(AuthToken token, AuthRefreshToken refreshToken) {
        this.token = token;
        this.refreshToken = refreshToken;
    }

    static LoginInfo create(AuthToken token, AuthRefreshToken refreshToken) {
        return new LoginInfo(token, refreshToken);
    }

    static LoginInfo create(AuthToken token) {
        return new LoginInfo(token, null);
    }

    AuthToken getToken() {
        return token;
    }

    Optional<AuthRefreshToken> getRefreshToken() {
        return Optional.ofNullable(refreshToken);
    }
}
