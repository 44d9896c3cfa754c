/*
 * Holds an authenticator together with the token it last produced, and on reauthenticate decides
 * whether to keep, refresh or replace that token. A new pair is created for every new token, so an
 * instance never changes.
 */
package com.privonor.android.mobile;

import android.content.Context;

import java.util.concurrent.CompletableFuture;

final class AuthenticatorWithToken {
    final IAuthenticator authenticator;
    final AuthToken authToken;

    AuthenticatorWithToken(IAuthenticator authenticator, AuthToken authToken) {
        this.authenticator = authenticator;
        this.authToken = authToken;
    }

    /**
     * A token that hasn't expired passes on as it is. An expired one is refreshed when the
     * authenticator allows it, else the authenticator logs in again. The three checks run in this
     * order on the same authenticator.
     */
    CompletableFuture<Either<BillingResult, AuthPayload>> reauthenticate(Context context, ThreadPool threadPool) {
        // An unexpired token returns an already completed future without using the thread pool.
        if (!authenticator.hasAuthTokenExpired(authToken)) {
            return FutureUtils.completedAsRight(new AuthPayload.WithSameToken(this));
        }
        // allowsAuthTokenRefresh gives the refresh token when refreshing is allowed, and fold
        // passes it to refreshAuthToken. An empty Optional falls back to a full login.
        return FutureUtils.mapRight(
                OptionalUtils.fold(
                        authenticator.allowsAuthTokenRefresh(authToken),
                        refreshToken -> authenticator.refreshAuthToken(refreshToken, context, threadPool),
                        () -> authenticator.login(context, threadPool)
                ),
                newToken -> new AuthPayload.WithNewToken(new AuthenticatorWithToken(authenticator, newToken)),
                threadPool.getExecutorService()
        );
    }
}
