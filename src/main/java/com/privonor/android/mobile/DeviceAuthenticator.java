/*
 * Logs in with this device's identity, the configured login UUID, the logout flag and the payload.
 * The server's answer is turned into the shape every authenticator returns: an Error becomes a
 * BillingResult with the ERROR code, and a JWT becomes an AuthToken. Refresh is not overridden, so
 * the base class's no-refresh behaviour applies.
 */
package com.privonor.android.mobile;

import android.content.Context;

import java.util.concurrent.CompletableFuture;

/**
 * Logs in as this device: the login server issues a JWT for the login UUID and the device.
 */
final class DeviceAuthenticator extends IAuthenticator {
    private final Config.Integration.Privonor.Authentication.Device config;

    DeviceAuthenticator(Config.Integration.Privonor.Authentication.Device config, JWTCache jwtCache) {
        super(jwtCache);
        this.config = config;
    }

    @Override
    CompletableFuture<Either<BillingResult, AuthToken>> login(Context context, ThreadPool threadPool) {
        return FutureUtils.mapBoth(
                Server.requestJWTAsync(
                        RequestJWTIdentity.fromDevice(context),
                        config.getLoginUuid(),
                        config.isWithLogout(),
                        config.getPayload(),
                        threadPool.getExecutorService()
                ),
                Error::toBillingResult,
                JWT::toAuthToken,
                threadPool.getExecutorService()
        );
    }
}
