/*
 * The two subclasses differ only in type, so callers tell them apart with instanceof. The private
 * constructor limits the kinds to these two.
 */
package com.privonor.android.mobile;

/**
 * What a login or re-authentication hands on: the authenticator with its current token, marked
 * by whether the token is new.
 */
abstract class AuthPayload {
    /**
     * Shared by both subclasses and read directly by callers in the package.
     */
    final AuthenticatorWithToken authenticatorWithToken;

    private AuthPayload(AuthenticatorWithToken authenticatorWithToken) {
        this.authenticatorWithToken = authenticatorWithToken;
    }

    static final class WithNewToken extends AuthPayload {
        WithNewToken(AuthenticatorWithToken authenticatorWithToken) {
            super(authenticatorWithToken);
        }
    }

    static final class WithSameToken extends AuthPayload {
        WithSameToken(AuthenticatorWithToken authenticatorWithToken) {
            super(authenticatorWithToken);
        }
    }
}
