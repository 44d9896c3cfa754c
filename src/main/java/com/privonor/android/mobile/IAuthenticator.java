/*
 * Base class for the login strategies. Subclasses supply login and share the JWT cache that expiry
 * checks use. By default no refresh token is offered and refreshAuthToken fails with ERROR; a
 * subclass must override both to support refresh.
 */
package com.privonor.android.mobile;

import android.content.Context;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

/**
 * Logs in, and decides what happens once its token expires. This base logs in again: it allows
 * no refresh.
 */
abstract class IAuthenticator {
    private final JWTCache jwtCache;

    protected IAuthenticator(JWTCache jwtCache) {
        this.jwtCache = jwtCache;
    }

    JWTCache getJWTCache() {
        return jwtCache;
    }

    abstract CompletableFuture<Either<BillingResult, AuthToken>> login(Context context, ThreadPool threadPool);

    public boolean hasAuthTokenExpired(AuthToken authToken) {
        return authToken.getValue().isExpired(jwtCache);
    }

    public Optional<AuthRefreshToken> allowsAuthTokenRefresh(AuthToken authToken) {
        return Optional.empty();
    }

    public CompletableFuture<Either<BillingResult, AuthToken>> refreshAuthToken(AuthRefreshToken authRefreshToken, Context applicationContext, ThreadPool threadPool) {
        return FutureUtils.completedAsLeft(Error.of("This login can't refresh its token").toBillingResult());
    }
}
