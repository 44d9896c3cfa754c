/*
 * Performs the login step for the social access token setup. login picks the server call by
 * whether an OAuth2 client ID is configured, then on success writes the token and any refresh
 * token to preferences through the JWT cache and completes with the token; a server error becomes
 * a BillingResult instead. The getters expose the configured login UUID and client ID. Claims
 * decay is reported as allowed only when both the config flag and a client ID are present.
 */
package com.privonor.android.mobile;

import android.content.Context;

import com.privonor.android.login.XLogin;

import java.util.concurrent.CompletableFuture;

/**
 * Logs in with a social network's access token. With an OAuth2 client ID the login server gives a
 * token and a refresh token, and the login module gets the client ID for later refreshes;
 * without one it gives a JWT alone. Either way the login is stored as the current one.
 */
final class SocialAccessTokenAuthenticator extends IAuthenticatorPrivonorWithOAuth2 {
    private final Config.Integration.Privonor.Authentication.SocialAccessToken config;

    SocialAccessTokenAuthenticator(Config.Integration.Privonor.Authentication.SocialAccessToken config, JWTCache jwtCache) {
        super(jwtCache);
        this.config = config;
    }

    @Override
    CompletableFuture<Either<BillingResult, AuthToken>> login(Context context, ThreadPool threadPool) {
        CompletableFuture<Either<Error, LoginInfo>> loginFuture;
        if (config.getOAuth2ClientId() != null) {
            // Runs on the calling thread, before the asynchronous server call is started.
            XLogin.init(config.getOAuth2ClientId().toInteger());
            loginFuture = Server.socialAccessTokenToLoginInfoAsync(config.getSocialProvider(), config.getSocialAccessToken(), config.getOAuth2ClientId(), threadPool.getExecutorService());
        } else {
            // Without a client ID the login UUID is sent in its place and the login module is left
            // uninitialised.
            loginFuture = Server.socialAccessTokenToLoginInfoAsync(config.getSocialProvider(), config.getSocialAccessToken(), config.getLoginUuid(), threadPool.getExecutorService());
        }
        // Both the error and the success mapping run on the client's own executor.
        return FutureUtils.mapBoth(
                loginFuture,
                Error::toBillingResult,
                loginInfo -> {
                    // A missing refresh token is written as null, so the stored login then holds a
                    // JWT alone.
                    AuthUtilsPrivonor.writeToPrefs(context, loginInfo.getToken(), loginInfo.getRefreshToken().orElse(null), getJWTCache());
                    return loginInfo.getToken();
                },
                threadPool.getExecutorService()
        );
    }

    @Override
    public LoginUuid getLoginUuid() {
        return config.getLoginUuid();
    }

    @Override
    public OAuth2ClientId getOAuth2ClientId() {
        return config.getOAuth2ClientId();
    }

    /**
     * Claims decay logs in again through OAuth2, so it also needs the OAuth2 client ID.
     */
    @Override
    public boolean isSocialClaimsDecayAllowed() {
        return config.isSocialClaimsDecayAllowed() && config.getOAuth2ClientId() != null;
    }
}
