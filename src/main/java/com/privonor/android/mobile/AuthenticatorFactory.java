/*
 * Turns an authentication config into a logged-in AuthPayload. The config's subclass picks the
 * authenticator, and the login's token is paired with that same authenticator so later
 * re-authentication goes through it.
 */
package com.privonor.android.mobile;

import android.content.Context;

import java.util.concurrent.CompletableFuture;

final class AuthenticatorFactory {
    private AuthenticatorFactory() {
    }

    /**
     * Creates the authenticator that the config names and logs in with it.
     */
    static CompletableFuture<Either<BillingResult, AuthPayload.WithNewToken>> authenticate(Config.Integration.Privonor.Authentication authConfig, Context context, ThreadPool threadPool, JWTCache jwtCache) {
        // Authentication's constructor is private, so Device and SocialAccessToken are its only
        // subclasses and the cast in the else branch holds.
        IAuthenticator authenticator = authConfig instanceof Config.Integration.Privonor.Authentication.Device
                ? new DeviceAuthenticator((Config.Integration.Privonor.Authentication.Device) authConfig, jwtCache)
                : new SocialAccessTokenAuthenticator((Config.Integration.Privonor.Authentication.SocialAccessToken) authConfig, jwtCache);
        return FutureUtils.mapRight(
                authenticator.login(context, threadPool),
                token -> new AuthPayload.WithNewToken(new AuthenticatorWithToken(authenticator, token)),
                threadPool.getExecutorService()
        );
    }
}
