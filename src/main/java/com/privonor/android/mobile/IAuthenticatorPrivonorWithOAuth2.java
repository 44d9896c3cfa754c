/*
 * Decides how an authentication token should be renewed and then carries out that renewal.
 * hasAuthTokenExpired sorts the token into one of four scenarios: OAuth2 when a stored refresh
 * token exists, SocialClaimsDecay when that is allowed and the embedded social token is still
 * valid, Relogin otherwise, or Social when an unexpired token carries an expired social token that
 * can be refreshed. The chosen scenario is saved under a lock. allowsAuthTokenRefresh and
 * refreshAuthToken act only on that saved value, so hasAuthTokenExpired has to run before them.
 * The refresh paths use XLogin's refresh or server calls, and the server paths write the new token
 * to preferences.
 */
package com.privonor.android.mobile;

import android.content.Context;
import android.util.Pair;

import com.privonor.android.login.XLogin;
import com.privonor.android.login.callback.RefreshTokenCallback;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Function;

abstract class IAuthenticatorPrivonorWithOAuth2 extends IAuthenticator {
	/**
	 * A closed set of four final subclasses with private constructors; fold picks the branch with
	 * instanceof checks.
	 */
	private static abstract class TokenExpiryScenario {
		private final AuthToken token;
		
		public AuthToken getToken() {
			return this.token;
		}
		
		/**
		 * The checks run in a fixed order, and anything that is not one of the first three is cast
		 * to Relogin, so a fifth subclass would throw ClassCastException here.
		 */
		public <T> T fold(Function<OAuth2, T> onOAuth2, Function<SocialClaimsDecay, T> onSocialClaimsDecay, Function<Social, T> onSocial, Function<Relogin, T> onRelogin) {
			if (this instanceof OAuth2) {
				return onOAuth2.apply((OAuth2) this);
			}
			if (this instanceof SocialClaimsDecay) {
				return onSocialClaimsDecay.apply((SocialClaimsDecay) this);
			}
			if (this instanceof Social) {
				return onSocial.apply((Social) this);
			}
			return onRelogin.apply((Relogin) this);
		}
		
		/**
		 * Adapts each consumer into a function that returns null, so the branch selection stays in
		 * fold alone.
		 */
		public void voidFold(Consumer<OAuth2> onOAuth2, Consumer<SocialClaimsDecay> onSocialClaimsDecay, Consumer<Social> onSocial, Consumer<Relogin> onRelogin) {
			this.fold(x -> { onOAuth2.accept(x); return null; }
			, x -> { onSocialClaimsDecay.accept(x); return null; }
			, x -> { onSocial.accept(x); return null; }
			, x -> { onRelogin.accept(x); return null; }
			);
		}
		
		public Optional<SocialClaimsDecay> asSocialClaimsDecay() {
			return Optional.ofNullable((this instanceof SocialClaimsDecay) ? ((SocialClaimsDecay) this) : null);
		}
		
		public Optional<Social> asSocial() {
			return Optional.ofNullable((this instanceof Social) ? ((Social) this) : null);
		}
		
		public boolean isRelogin() {
			return (this instanceof Relogin);
		}
		
		public static TokenExpiryScenario forOAuth2(AuthToken token, AuthRefreshToken refreshToken) {
			return new OAuth2(token, refreshToken);
		}
		
		public static TokenExpiryScenario forSocialClaimsDecay(AuthToken token, AuthToken socialToken, LoginUtils.SocialProvider socialProvider, OAuth2ClientId oAuth2ClientId) {
			return new SocialClaimsDecay(token, socialToken, socialProvider, oAuth2ClientId);
		}
		
		// Applies only when the embedded social token is still valid.
		public static Optional<SocialClaimsDecay> forSocialClaimsDecay(AuthToken token, OAuth2ClientId oAuth2ClientId, JWTCache jwtCache) {
			// Also comes out empty when the token fails to decode, has no social claims or has no
			// social token.
			return decodeSocialFromToken(token, jwtCache)
				.flatMap(social -> social.getToken()
					.filter(socialToken -> !socialToken.getValue().isExpired(jwtCache))
					.map(socialToken -> Pair.create(socialToken, social.getProvider())))
				.flatMap(tokenAndProvider -> forSocialClaimsDecay(token, tokenAndProvider.first, tokenAndProvider.second, oAuth2ClientId).asSocialClaimsDecay());
		}
		
		public static TokenExpiryScenario forSocial(AuthToken token, LoginUtils.SocialProvider socialProvider, LoginUuid loginId) {
			return new Social(token, socialProvider, loginId);
		}
		
		// Applies only when the embedded social token has expired and a social refresh token is present.
		public static Optional<Social> forSocial(AuthToken token, LoginUuid loginId, JWTCache jwtCache) {
			// Also comes out empty when the token fails to decode or has no social claims.
			return decodeSocialFromToken(token, jwtCache)
				.flatMap(social -> OptionalUtils.ofFlat(
					OptionalUtils.contains(
						social.getToken(),
						socialToken -> socialToken.getValue().isExpired(jwtCache)
					),
					() -> social.getRefreshToken().map(refreshToken -> social.getProvider())
				))
				.flatMap(provider -> forSocial(token, provider, loginId).asSocial());
		}
		
		public static TokenExpiryScenario forRelogin(AuthToken token) {
			return new Relogin(token);
		}
		
		protected TokenExpiryScenario(AuthToken token) {
			this.token = token;
		}
		
		public static final class OAuth2 extends TokenExpiryScenario {
			private final AuthRefreshToken refreshToken;
			
			public AuthRefreshToken getRefreshToken() {
				return this.refreshToken;
			}
			
			private OAuth2(AuthToken token, AuthRefreshToken refreshToken) {
				super(token);
				this.refreshToken = refreshToken;
			}
		}
		
		public static final class SocialClaimsDecay extends TokenExpiryScenario {
			private final AuthToken socialToken;
			private final LoginUtils.SocialProvider socialProvider;
			private final OAuth2ClientId oAuth2ClientId;
			
			public AuthToken getSocialToken() {
				return this.socialToken;
			}
			
			public LoginUtils.SocialProvider getSocialProvider() {
				return this.socialProvider;
			}
			
			public OAuth2ClientId getOAuth2ClientId() {
				return this.oAuth2ClientId;
			}
			
			private SocialClaimsDecay(AuthToken token, AuthToken socialToken, LoginUtils.SocialProvider socialProvider, OAuth2ClientId oAuth2ClientId) {
				super(token);
				this.socialToken = socialToken;
				this.socialProvider = socialProvider;
				this.oAuth2ClientId = oAuth2ClientId;
			}
		}
		
		public static final class Social extends TokenExpiryScenario {
			private final LoginUtils.SocialProvider socialProvider;
			private final LoginUuid loginId;
			
			public LoginUtils.SocialProvider getSocialProvider() {
				return this.socialProvider;
			}
			
			public LoginUuid getLoginId() {
				return this.loginId;
			}
			
			private Social(AuthToken token, LoginUtils.SocialProvider socialProvider, LoginUuid loginId) {
				super(token);
				this.socialProvider = socialProvider;
				this.loginId = loginId;
			}
		}
		
		public static final class Relogin extends TokenExpiryScenario {
			private Relogin(AuthToken token) {
				super(token);
			}
		}
	}
	
	protected IAuthenticatorPrivonorWithOAuth2(JWTCache jwtCache) {
		super(jwtCache);
	}
	
	// Also remembers the chosen scenario for the following refresh call.
	@Override
	public boolean hasAuthTokenExpired(AuthToken authToken) {
		Logger.debug("Checking if authentication token expired.");
		
		Optional<TokenExpiryScenario> expiryScenarioOpt;
		if (super.hasAuthTokenExpired(authToken)) {
			Logger.debug("Authentication token expired.");
			
			// Priority order: a stored OAuth2 refresh token wins first, then claims decay when
			// allowed and the social token is still valid, and Relogin is the last resort.
			expiryScenarioOpt = Optional.of(
				OptionalUtils.fold(
					AuthUtilsPrivonor.getCurrentRefreshToken(),
					refreshToken -> TokenExpiryScenario.forOAuth2(authToken, refreshToken),
					() -> {
						return OptionalUtils.ofFlat(
							this.isSocialClaimsDecayAllowed(),
							() -> TokenExpiryScenario.forSocialClaimsDecay(authToken, this.getOAuth2ClientId(), this.getJWTCache())
						).map(x -> (TokenExpiryScenario) x)
						.orElseGet(() -> TokenExpiryScenario.forRelogin(authToken));
					}
				)
			);
		} else {
			// A token that has not expired is only reported as expired through the Social case;
			// otherwise the result stays empty.
			expiryScenarioOpt = TokenExpiryScenario.forSocial(authToken, this.getLoginUuid(), this.getJWTCache()).map(x -> (TokenExpiryScenario) x);
			if (Logger.isAllowed(LogLevel.DEBUG) && expiryScenarioOpt.isPresent()) {
				Logger.debug("Embedded social access token has expired.");
			}
		}
		
		if (Logger.isAllowed(LogLevel.DEBUG) && expiryScenarioOpt.isPresent()) {
			Logger.debug("Token expiration resolution scenario: '%s'", expiryScenarioOpt.get().getClass().getSimpleName());
		}
		
		// An empty result stores null, which clears any earlier scenario, so a later refresh
		// cannot act on a stale choice.
		synchronized (this.lastTokenExpiryScenarioLock) {
			this.lastTokenExpiryScenario = expiryScenarioOpt.orElse(null);
		}
		
		return expiryScenarioOpt.isPresent();
	}
	
	@Override
	public Optional<AuthRefreshToken> allowsAuthTokenRefresh(AuthToken authToken) {
		// The returned refresh token is built from the auth token's own value, not from the stored
		// refresh token. It is empty when no scenario is saved or the saved one is Relogin.
		return this.getLastTokenExpiryScenario()
			.flatMap(scenario -> OptionalUtils.of(!scenario.isRelogin(), () -> AuthRefreshToken.of(authToken.getValue())));
	}
	
	@Override
	public CompletableFuture<Either<BillingResult, AuthToken>> refreshAuthToken(AuthRefreshToken authRefreshToken, Context applicationContext, ThreadPool threadPool) {
		// Ignores its authRefreshToken argument and dispatches entirely on the saved scenario; the
		// Relogin case and the no-scenario case both complete at once with a Left error.
		return OptionalUtils.fold(
			this.getLastTokenExpiryScenario(),
			scenario -> scenario.fold(
				oAuth2 -> FutureUtils.flatMap(
					IAuthenticatorPrivonorWithOAuth2.refreshTokenViaOAuth2(oAuth2),
					refreshResult -> refreshResult.fold(
						refreshError -> {
							// The fallback decodes the original expired token, oAuth2.getToken(), not a
							// new one. Without a fallback, the OAuth2 failure is passed through
							// unchanged.
							Logger.warn("Failed to refresh token via OAuth2 (%s)", refreshError);
							
							return OptionalUtils.fold(
								OptionalUtils.ofFlat(
									this.isSocialClaimsDecayAllowed(),
									() -> TokenExpiryScenario.forSocialClaimsDecay(oAuth2.getToken(), this.getOAuth2ClientId(), this.getJWTCache())
								),
								claimsDecay -> IAuthenticatorPrivonorWithOAuth2.refreshTokenViaSocialClaimsDecay(claimsDecay, applicationContext, this.getJWTCache(), threadPool),
								() -> FutureUtils.completedAsLeft(refreshError)
							);
						},
						newToken -> {
							Logger.debug("Checking if embedded social token needs to be refreshed in the new authentication token.");
							
							// When the new token qualifies as Social, the result is the refreshed
							// social token; otherwise the new token is returned as is.
							return OptionalUtils.fold(
								TokenExpiryScenario.forSocial(newToken, this.getLoginUuid(), this.getJWTCache()),
								social -> IAuthenticatorPrivonorWithOAuth2.refreshSocialToken(applicationContext, social, this.getJWTCache(), threadPool),
								() -> {
									Logger.debug("Social token is already up-to-date inside the new authentication token.");
									return FutureUtils.completedAsRight(newToken);
								}
							);
						}
					),
					threadPool.getExecutorService()
				),
				claimsDecay -> IAuthenticatorPrivonorWithOAuth2.refreshTokenViaSocialClaimsDecay(claimsDecay, applicationContext, this.getJWTCache(), threadPool),
				social -> IAuthenticatorPrivonorWithOAuth2.refreshSocialToken(applicationContext, social, this.getJWTCache(), threadPool),
				relogin -> FutureUtils.completedAsLeft(
					Error.of("Refresh flow couldn't deduce a resolution path.")
						.toBillingResult()
				)
			),
			() -> FutureUtils.completedAsLeft(
				Error.of("Refresh flow has been initiated without a valid expiration scenario.")
					.toBillingResult()
			)
		);
	}
	
	public abstract LoginUuid getLoginUuid();
	
	public abstract OAuth2ClientId getOAuth2ClientId();
	
	public abstract boolean isSocialClaimsDecayAllowed();
	
	/**
	 * Guards lastTokenExpiryScenario, which hasAuthTokenExpired writes and the two refresh methods
	 * read, possibly on different threads.
	 */
	private final Object lastTokenExpiryScenarioLock = new Object();
	private TokenExpiryScenario lastTokenExpiryScenario = null;
	
	private Optional<TokenExpiryScenario> getLastTokenExpiryScenario() {
		synchronized (this.lastTokenExpiryScenarioLock) {
			return Optional.ofNullable(this.lastTokenExpiryScenario);
		}
	}
	
	/**
	 * Bridges XLogin's callback to a future; on success it completes with whatever token
	 * AuthUtilsPrivonor currently holds, not with a value from the callback.
	 */
	private static CompletableFuture<Either<BillingResult, AuthToken>> refreshTokenViaOAuth2(TokenExpiryScenario.OAuth2 params) {
		Logger.verbose("Trying to refresh token via OAuth2.");
		
		final CompletableFuture<Either<BillingResult, AuthToken>> future = new CompletableFuture<>();
		try {
			XLogin.refreshToken(new RefreshTokenCallback() {
				@Override
				public void onSuccess() {
					Logger.verbose("Authentication token refresh via OAuth2 succeeded.");
					IAuthenticatorPrivonorWithOAuth2.completeFutureForCurrentAuthToken(future);
				}
				
				@Override
				public void onError(Throwable cause, String reason) {
					Logger.errorD("OAuth2 token refresh failed ('%s')", reason);
					FutureUtils.completeAsLeft(
						future,
						Error.of(cause, "OAuth2 token refresh failed ('%s')", reason)
							.toBillingResult()
					);
				}
			});
		} catch (Throwable cause) {
			FutureUtils.completeAsLeft(
				future,
				Error.of(cause, "Failed to initiate a refresh via OAuth2")
					.toBillingResult()
			);
		}
		return future;
	}
	
	/**
	 * Trades the still-valid social access token for new login info on the server. The debug line
	 * prints the social token's expiry in epoch seconds, or "n/a" when it cannot be decoded or has
	 * no expiry.
	 */
	private static CompletableFuture<Either<BillingResult, AuthToken>> refreshTokenViaSocialClaimsDecay(TokenExpiryScenario.SocialClaimsDecay params, Context context, JWTCache jwtCache, ThreadPool threadPool) {
		Logger.verbose("Trying to refresh token via social claims decay.");
		if (Logger.isAllowed(LogLevel.DEBUG)) {
			Logger.debug(
				"Refresh via social claims decay (social_provider=%s social_expiry_time=%s)",
				params.getSocialProvider().getName(),
				params.getSocialToken().getValue().decode(jwtCache).asRight()
					.flatMap(
						decodedToken -> decodedToken.getExpiryTime()
							.map(expiryTime -> expiryTime.toEpochSecs())
					).map(Object::toString).orElse("n/a")
			);
		}
		
		return FutureUtils.mapBoth(
			Server.socialAccessTokenToLoginInfoAsync(
				params.getSocialProvider(),
				params.getSocialToken().getValue().toString(),
				params.getOAuth2ClientId(),
				threadPool.getExecutorService()
			),
			Error::toBillingResult,
			loginInfo -> {
				// Saves both the new token and the new refresh token, or null when the response
				// has none, before the token is returned.
				AuthUtilsPrivonor.writeToPrefs(
					context,
					loginInfo.getToken(),
					loginInfo.getRefreshToken().orElse(null),
					jwtCache
				);
				return loginInfo.getToken();
			},
			threadPool.getExecutorService()
		);
	}
	
	/**
	 * Writes the new token to preferences together with the refresh token already stored, so the
	 * OAuth2 refresh path stays usable afterwards.
	 */
	private static CompletableFuture<Either<BillingResult, AuthToken>> refreshSocialToken(Context context, TokenExpiryScenario.Social params, JWTCache jwtCache, ThreadPool threadPool) {
		Logger.verbose("Trying to refresh social token.");
		if (Logger.isAllowed(LogLevel.DEBUG)) {
			Logger.debug("Social token refresh (social_provider=%s)", params.getSocialProvider().getName());
		}
		
		return FutureUtils.mapBoth(
			Server.refreshSocialTokenAsync(
				params.getSocialProvider(),
				params.getToken(),
				params.getLoginId(),
				threadPool.getExecutorService()
			),
			error -> {
				Logger.errorD("Social token refresh failed: %s", error);
				return error.toBillingResult();
			},
			jwt -> {
				AuthToken token = jwt.toAuthToken();
				
				AuthUtilsPrivonor.writeToPrefs(
					context,
					token,
					AuthUtilsPrivonor.getCurrentRefreshToken().orElse(null),
					jwtCache
				);
				
				Logger.debug("Refreshed social token.");
				return token;
			},
			threadPool.getExecutorService()
		);
	}
	
	/**
	 * Empty when decoding gives a Left or the decoded token has no social section.
	 */
	private static Optional<DecodedJWT.Social> decodeSocialFromToken(AuthToken authToken, JWTCache jwtCache) {
		return authToken.getValue()
			.decode(jwtCache)
			.asRight()
			.flatMap(decodedToken -> decodedToken.getSocial());
	}

	/**
	 * Completes with a Left error when no current token is stored, such as after an OAuth2 success
	 * that left the stored token missing or invalid.
	 */
	protected static void completeFutureForCurrentAuthToken(CompletableFuture<Either<BillingResult, AuthToken>> future) {
		final Optional<AuthToken> authTokenOpt = AuthUtilsPrivonor.getCurrentToken();
		
		future.complete(
			Either.ofOptional(
				authTokenOpt,
				() -> Error.of("Authentication token is invalid")
					.toBillingResult()
			)
		);
	}
	
	/**
	 * Completes the future with a Left whose response code is always ERROR, carrying the given
	 * message and cause.
	 */
	protected static void completeFutureForError(CompletableFuture<Either<BillingResult, AuthToken>> future, String message, Throwable cause) {
		future.complete(
			Either.left(
				BillingResult.create(
					BillingClient.BillingResponseCode.ERROR,
					message,
					cause
				)
			)
		);
	}
}
