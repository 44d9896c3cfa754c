/*
 * Models the billing connection as layered immutable states. Connecting, Disconnected and Closed
 * are lazily created singletons. Connected carries a JWTCache. Authenticated wraps a Connected
 * together with the auth future, the managers and an optional purchases-query future.
 * AuthenticatedWithProducts wraps an Authenticated and adds a product-fetch future and a request
 * map. The outer states delegate inward, so getJWTCache on either authenticated kind reaches the
 * same Connected through toConnected, and asConnecting is the one check that lets callers narrow a
 * base state to Connecting.
 */
package com.privonor.android.mobile;

import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Connection states for Privonor billing. The with* methods build new instances and leave the
 * receiver unchanged. The productsRequests map is passed along as the same instance, so every copy
 * shares one map.
 */
final class BillingConnectionStatePrivonor {	
	/**
	 * Common base for every state that holds a JWTCache, so callers can reach the cache without
	 * knowing whether authentication has finished.
	 */
	public static abstract class IConnected extends IBillingConnectionStatePrivonor {
		abstract JWTCache getJWTCache();
	}
	
	/**
	 * Lets callers read or replace the auth and purchase futures on either authenticated kind
	 * through one type.
	 */
	public static abstract class IAuthenticated extends IConnected {
		/**
		 * The nested holder class builds these constants on the first call to
		 * IAuthenticated.getStaticName rather than when the outer class loads.
		 */
		private static final class Internal {
			/**
			 * Lists the static names of the two concrete authenticated classes, Authenticated
			 * first.
			 */
			public static final List<String> ALL_NAMES = Stream.of(Authenticated.getStaticName(), AuthenticatedWithProducts.getStaticName()).collect(Collectors.toList());
			/**
			 * Wraps the joined names in square brackets, so the abstract state prints as a set of
			 * its two concrete kinds.
			 */
			public static final String ALL_JOINED_NAMES = String.format("[%s]", ListUtils.reduceToString(ALL_NAMES, ", "));
		}
		
		abstract CompletableFuture<Either<BillingResult, AuthPayload>> getAuthFuture();
		
		abstract Optional<PrivonorEventManager> getEventManager();
		
		abstract PrivonorPurchaseManager getPurchaseManager();
		
		abstract PrivonorStoreManager getStoreManager();
		
		public abstract Optional<CompletableFuture<Either<BillingResult, PrivonorPurchaseManager.QueryResult>>> getPurchasesQueryFuture();
		
		/**
		 * Returns IAuthenticated so a caller can swap the auth future while keeping whichever
		 * concrete kind it already holds.
		 */
		abstract IAuthenticated withAuthFutureI(CompletableFuture<Either<BillingResult, AuthPayload>> futureAuthI);
		
		public abstract IAuthenticated withPurchasesQueryFutureI(CompletableFuture<Either<BillingResult, PrivonorPurchaseManager.QueryResult>> futurePurchasesQueryI);
		
		/**
		 * Drops all authentication data and returns the Connected that both authenticated kinds
		 * ultimately wrap.
		 */
		abstract Connected toConnected();
		
		/**
		 * This static method is hidden, not overridden, by the subclasses' own getStaticName, so
		 * the result depends on the class named in the call.
		 */
		public static String getStaticName() {
			return Internal.ALL_JOINED_NAMES;
		}
	}
	
	public static final class AuthenticatedWithProducts extends IAuthenticated {
		/**
		 * A newly built products state starts with its own empty request map of initial capacity
		 * 4, and every copy later made through withAuthenticated reuses that map.
		 */
		AuthenticatedWithProducts(Authenticated substate, CompletableFuture<Either<BillingResult, List<FetchedVirtualItem>>> fetchedVirtualItemsFuture) {
			this(substate, fetchedVirtualItemsFuture, new HashMap<QueryProductDetailsParams.Signature, QueryProductsDetailsRequest>(4));
		}
		
		@Override
		CompletableFuture<Either<BillingResult, AuthPayload>> getAuthFuture() {
			// Reads the inner field directly, which gives the same value as
			// authenticated.getAuthFuture().
			return authenticated.authFuture;
		}
		
		@Override
		Optional<PrivonorEventManager> getEventManager() {
			return authenticated.getEventManager();
		}
		
		@Override
		PrivonorPurchaseManager getPurchaseManager() {
			return authenticated.getPurchaseManager();
		}
		
		@Override
		PrivonorStoreManager getStoreManager() {
			return authenticated.getStoreManager();
		}
		
		@Override
		public Optional<CompletableFuture<Either<BillingResult, PrivonorPurchaseManager.QueryResult>>> getPurchasesQueryFuture() {
			return authenticated.getPurchasesQueryFuture();
		}
		
		@Override
		JWTCache getJWTCache() {
			// Goes through two hops, authenticated and then connected, so both authenticated kinds
			// return the same cache.
			return this.toConnected().getJWTCache();
		}
		
		@Override
		Connected toConnected() {
			return authenticated.toConnected();
		}
		
		@Override
		IAuthenticated withAuthFutureI(CompletableFuture<Either<BillingResult, AuthPayload>> futureAuthI) {
			// Only the inner Authenticated is replaced; the fetched-items future and the request
			// map carry over unchanged.
			return this.withAuthenticated(this.authenticated.withAuthFuture(futureAuthI));
		}
		
		@Override
		public IAuthenticated withPurchasesQueryFutureI(CompletableFuture<Either<BillingResult, PrivonorPurchaseManager.QueryResult>> futurePurchasesQueryI) {
			return this.withAuthenticated(this.authenticated.withPurchasesQueryFuture(futurePurchasesQueryI));
		}
		
		/**
		 * This is the single copy path for this class, and each copy built here shares the
		 * fetched-items future and the map with the receiver.
		 */
		public AuthenticatedWithProducts withAuthenticated(Authenticated authenticated) {
			return new AuthenticatedWithProducts(authenticated, fetchedVirtualItemsFuture, productsRequests);
		}
		
		@Override
		public Optional<Connecting> asConnecting() {
			return Optional.empty();
		}
		
		@Override
		public String toString() {
			return getStaticName();
		}
		
		public static String getStaticName() {
			return AuthenticatedWithProducts.class.getSimpleName();
		}
		
		public final Authenticated authenticated;
		
		final CompletableFuture<Either<BillingResult, List<FetchedVirtualItem>>> fetchedVirtualItemsFuture;
		
		/**
		 * Final fixes only the reference; entries can still be added or removed, and every copy
		 * sees those changes.
		 */
		final HashMap<QueryProductDetailsParams.Signature, QueryProductsDetailsRequest> productsRequests;
		
		/**
		 * Kept private so that only the public two-argument constructor can start a new map, while
		 * copies pass the existing one in.
		 */
		private AuthenticatedWithProducts(Authenticated substate, CompletableFuture<Either<BillingResult, List<FetchedVirtualItem>>> fetchedVirtualItemsFuture, HashMap<QueryProductDetailsParams.Signature, QueryProductsDetailsRequest> productsRequests) {
			this.authenticated = substate;
			this.fetchedVirtualItemsFuture = fetchedVirtualItemsFuture;
			this.productsRequests = productsRequests;
		}
	}
	
	public static final class Authenticated extends IAuthenticated {
		Authenticated(Connected connectedState, CompletableFuture<Either<BillingResult, AuthPayload>> futureAuth, PrivonorEventManager eventManager, PrivonorPurchaseManager purchaseManager, PrivonorStoreManager storeManager) {
			// Starts with no purchases query; the null is stored so that getPurchasesQueryFuture
			// returns empty until withPurchasesQueryFuture supplies one.
			this(connectedState, futureAuth, eventManager, purchaseManager, storeManager, null);
		}
		
		@Override
		CompletableFuture<Either<BillingResult, AuthPayload>> getAuthFuture() {
			return this.authFuture;
		}
		
		@Override
		Optional<PrivonorEventManager> getEventManager() {
			// A null event manager comes out as Optional.empty rather than null.
			return Optional.ofNullable(this.eventManager);
		}
		
		@Override
		PrivonorPurchaseManager getPurchaseManager() {
			return this.purchaseManager;
		}
		
		@Override
		PrivonorStoreManager getStoreManager() {
			return this.storeManager;
		}
		
		@Override
		public Optional<CompletableFuture<Either<BillingResult, PrivonorPurchaseManager.QueryResult>>> getPurchasesQueryFuture() {
			return Optional.ofNullable(this.purchasesQueryFuture);
		}
		
		@Override
		JWTCache getJWTCache() {
			return this.toConnected().getJWTCache();
		}
		
		@Override
		Connected toConnected() {
			return this.connected;
		}
		
		@Override
		IAuthenticated withAuthFutureI(CompletableFuture<Either<BillingResult, AuthPayload>> futureAuthI) {
			return this.withAuthFuture(futureAuthI);
		}
		
		@Override
		public IAuthenticated withPurchasesQueryFutureI(CompletableFuture<Either<BillingResult, PrivonorPurchaseManager.QueryResult>> futurePurchasesQueryI) {
			return this.withPurchasesQueryFuture(futurePurchasesQueryI);
		}
		
		/**
		 * Copies every field except the auth future, so any pending purchases query survives a
		 * re-authentication.
		 */
		Authenticated withAuthFuture(CompletableFuture<Either<BillingResult, AuthPayload>> futureAuthI) {
			return new Authenticated(
				this.connected,
				futureAuthI,
				this.eventManager,
				this.purchaseManager,
				this.storeManager,
				this.purchasesQueryFuture
			);
		}
		
		/**
		 * Copies every field except the purchases-query future; passing null resets
		 * getPurchasesQueryFuture to empty.
		 */
		public Authenticated withPurchasesQueryFuture(CompletableFuture<Either<BillingResult, PrivonorPurchaseManager.QueryResult>> futurePurchasesQueryI) {
			return new Authenticated(
				this.connected,
				this.authFuture,
				this.eventManager,
				this.purchaseManager,
				this.storeManager,
				futurePurchasesQueryI
			);
		}
		
		@Override
		public Optional<Connecting> asConnecting() {
			return Optional.empty();
		}
		
		@Override
		public String toString() {
			return getStaticName();
		}
		
		public static String getStaticName() {
			return Authenticated.class.getSimpleName();
		}
		
		public final Connected connected;
		
		final CompletableFuture<Either<BillingResult, AuthPayload>> authFuture;
		
		// May be null.
		private final PrivonorEventManager eventManager;
		
		private final PrivonorPurchaseManager purchaseManager;
		
		private final PrivonorStoreManager storeManager;
		
		// May be null.
		public final CompletableFuture<Either<BillingResult, PrivonorPurchaseManager.QueryResult>> purchasesQueryFuture;
		
		private Authenticated(Connected connected, CompletableFuture<Either<BillingResult, AuthPayload>> futureAuth, PrivonorEventManager eventManager, PrivonorPurchaseManager purchaseManager, PrivonorStoreManager storeManager, CompletableFuture<Either<BillingResult, PrivonorPurchaseManager.QueryResult>> futurePurchasesQuery) {
			this.connected = connected;
			this.authFuture = futureAuth;
			this.eventManager = eventManager;
			this.purchaseManager = purchaseManager;
			this.storeManager = storeManager;
			this.purchasesQueryFuture = futurePurchasesQuery;
		}
	}
	
	/**
	 * The first state that holds a cache; the authenticated states keep a reference to it instead
	 * of copying the cache.
	 */
	public static final class Connected extends IConnected {
		private final JWTCache jwtCache;
		
		@Override
		JWTCache getJWTCache() {
			return this.jwtCache;
		}
		
		@Override
		public String toString() {
			return getStaticName();
		}
		
		public static String getStaticName() {
			return Connected.class.getSimpleName();
		}
		
		Connected(JWTCache jwtCache) {
			this.jwtCache = jwtCache;
		}
		
		@Override
		public Optional<Connecting> asConnecting() {
			return Optional.empty();
		}
	}
	
	public static final class Connecting extends IBillingConnectionStatePrivonor {
		/**
		 * Initialization-on-demand holder: the single instance is created when getInstance or
		 * getStaticName first touches InstanceHolder.
		 */
		private static final class InstanceHolder {
			/**
			 * Uses a literal rather than getSimpleName, and the value matches the class's simple
			 * name.
			 */
			public static final String STATIC_NAME = "Connecting";
			
			public static final Connecting instance = new Connecting();
		}
		
		@Override
		public String toString() {
			return getStaticName();
		}
		
		public static String getStaticName() {
			return InstanceHolder.STATIC_NAME;
		}
		
		public static Connecting getInstance() {
			return InstanceHolder.instance;
		}
		
		private Connecting() {
		}
		
		@Override
		public Optional<Connecting> asConnecting() {
			// The only asConnecting override in this file that returns a non-empty result.
			return Optional.of(this);
		}
	}
	
	/**
	 * Singleton with no fields, so every Disconnected reference is the same object and can be
	 * compared by identity.
	 */
	public static final class Disconnected extends IBillingConnectionStatePrivonor {
		private static final class InstanceHolder {
			public static final Disconnected instance = new Disconnected();
		}
		
		@Override
		public String toString() {
			return Disconnected.class.getSimpleName();
		}
		
		public static Disconnected getInstance() {
			return InstanceHolder.instance;
		}
		
		private Disconnected() {
		}
		
		@Override
		public Optional<Connecting> asConnecting() {
			return Optional.empty();
		}
	}
	
	/**
	 * Same singleton pattern as Disconnected; this class has no getStaticName, so toString is the
	 * way to get its name.
	 */
	public static final class Closed extends IBillingConnectionStatePrivonor {
		private static final class InstanceHolder {
			public static final Closed instance = new Closed();
		}
		
		@Override
		public String toString() {
			return Closed.class.getSimpleName();
		}
		
		public static Closed getInstance() {
			return InstanceHolder.instance;
		}
		
		private Closed() {
		}
		
		@Override
		public Optional<Connecting> asConnecting() {
			return Optional.empty();
		}
	}
}
