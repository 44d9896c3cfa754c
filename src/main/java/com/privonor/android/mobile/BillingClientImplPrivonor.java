package com.privonor.android.mobile;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.NonNull;

import com.privonor.android.inventory.XInventory;
import com.privonor.android.mobile.BillingConnectionStatePrivonor.Authenticated;
import com.privonor.android.mobile.BillingConnectionStatePrivonor.AuthenticatedWithProducts;
import com.privonor.android.mobile.BillingConnectionStatePrivonor.Connected;
import com.privonor.android.mobile.BillingConnectionStatePrivonor.Connecting;
import com.privonor.android.mobile.BillingConnectionStatePrivonor.IAuthenticated;
import com.privonor.android.mobile.BillingConnectionStatePrivonor.IConnected;
import com.privonor.android.payments.CustomDomainConfig;
import com.privonor.android.payments.PayStationDomainConfig;
import com.privonor.android.payments.XPayments;
import com.privonor.android.payments.caching.PayStationCache;
import com.privonor.android.payments.data.AccessToken;
import com.privonor.android.payments.entity.response.InvoicesDataResponse;
import com.privonor.android.payments.ui.ActivityOrientationLock;
import com.privonor.android.payments.ui.utils.BrowserUtils;
import com.privonor.android.payments.ui.utils.NavigationEvent;
import com.privonor.android.payments.ui.utils.NavigationEventManager;
import com.privonor.android.store.entity.request.payment.BrowserType;
import com.privonor.android.store.entity.request.payment.CustomParameters;
import com.privonor.android.store.entity.request.payment.DesktopSettings;
import com.privonor.android.store.entity.request.payment.InstallSource;
import com.privonor.android.store.entity.request.payment.MobileSettings;
import com.privonor.android.store.entity.request.payment.PaymentOptions;
import com.privonor.android.store.entity.request.payment.PaymentProjectSettings;
import com.privonor.android.store.entity.request.payment.SDKTokenSettings;
import com.privonor.android.store.entity.request.payment.SettingsRedirectPolicy;
import com.privonor.android.store.entity.request.payment.Solution;
import com.privonor.android.store.entity.request.payment.TrackingId;
import com.privonor.android.store.entity.request.payment.UiDesktopProjectSettingHeader;
import com.privonor.android.store.entity.request.payment.UiMobileProjectSettingHeader;
import com.privonor.android.store.entity.request.payment.UiProjectSetting;
import com.privonor.android.store.entity.response.order.OrderResponse;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * Asynchronous results reach callers through listeners scheduled on the main thread. The values
 * the launch methods return directly are either early rejections (closed client, bad parameters,
 * already-cancelled flow) or a plain OK, which only means the flow has been started and not that
 * anything was bought.
 */
final class BillingClientImplPrivonor extends IBillingClientImpl {
    /**
     * A non-negative code is needed for startActivityForResult to deliver a result, and both close
     * handlers compare against it to recognise the payment activity.
     */
    private static final int RC_PRIVONOR_PAYMENT = 1881982296;

    /**
     * Source of the authentication settings, whose project ID is used for order lookups, inventory
     * init and the store manager, and of the optional events settings that decide which purchase
     * manager authenticateAsync builds.
     */
    private final Config.Integration.Privonor integration;
    /**
     * Every asynchronous continuation in this class runs on this pool's executor, so once
     * endConnection shuts the executor down no further continuations can be scheduled on it.
     */
    private final ThreadPool threadPool;

    /**
     * Created once per client from the application context and handed to each event manager built
     * in authenticateAsync; it is not rebuilt on re-authentication.
     */
    private final FocusMonitor focusMonitor;

    /**
     * Volatile so that the many unlocked reads (closed checks, listener gating) see the latest
     * state, while every transition is made under synchronized(this). States are replaced, never
     * mutated in place, except for the productsRequests map of AuthenticatedWithProducts, which is
     * only touched under the same lock.
     */
    private volatile IBillingConnectionStatePrivonor connectionState = BillingConnectionStatePrivonor.Disconnected.getInstance();

    /**
     * The application context must be an Application instance, because it is cast directly before
     * being given to FocusMonitor; a plain Context wrapper there would throw ClassCastException
     * during construction.
     */
    BillingClientImplPrivonor(Config.Integration.Privonor integration, BillingClientImplArgsBase<ConfigWithoutIntegration> args) {
        super(args);

        this.integration = integration;
        this.threadPool = args.getThreadPool();

        this.focusMonitor = new FocusMonitor((Application)args.getContext().getApplicationContext());
    }

    @Override
    public BillingResult launchBillingFlow(@NonNull Activity activity, @NonNull BillingFlowTokenParams params) {
        // A closed client rejects synchronously and the purchases listener is never called for
        // this attempt.
        if (getBillingConnectionStateInternal().isClosed()) {
            return BillingResultHelper.SERVICE_DISCONNECTED;
        }

        ConfigWithoutIntegration.Common commonConfig = getConfig().getCommon();
        ConfigWithoutIntegration.Payments paymentsConfig = getConfig().getPayments();
        ConfigWithoutIntegration.Payments.EventListeners eventListeners = paymentsConfig.getEventListeners();

        boolean sandbox = commonConfig.isSandboxEnabled();

        // The stopwatch exists only in debug mode; every later stop call is guarded by a null
        // check, so timings are logged and otherwise cost nothing.
        StartStopWatch totalWatch = commonConfig.isDebugEnabled()
                ? new StartStopWatch()
                : null;

        String token = params.getPaymentToken();
        Logger.debug("[LaunchBillingFlow] Sandbox: %b Token: %s", sandbox, token);

        // Built lazily so the message names the token; it replaces the shared USER_CANCELED
        // constant when the result is reported, keeping its response code.
        final Supplier<Error> cancelled = () -> {
            return Error.of(
                    "Payment flow using token has been cancelled (token=%s)",
                    token
            );
        };

        // If the caller's canceller already fired, the flow never starts and the cancellation
        // comes back as the return value instead of through the listener.
        BillingFlowCanceller initialCanceller = params.getCanceller();
        if (initialCanceller != null && initialCanceller.isCancelled()) {
            return cancelled.get().toBillingResult(BillingClient.BillingResponseCode.USER_CANCELED);
        }

        // Bridges the caller's canceller to the retry scheduler: cancelling it later stops the
        // invoice-status polling and the order-details retries below. With no caller canceller
        // this is null and those retries run until their policy is exhausted.
        AsyncRetryScheduler.Canceller canceller = Optional
                .ofNullable(initialCanceller)
                .map(c -> {
                    AsyncRetryScheduler.Canceller canc = new AsyncRetryScheduler.Canceller();
                    c.setCallback(canc::cancel);

                    return canc;
                })
                .orElse(null);

        // Authentication is shared with other operations; if another call already started it, this
        // future may be the same pending one.
        CompletableFuture<Either<BillingResult, AuthPayload>> authFuture = authenticateAsync(totalWatch != null
                ? sw -> sw.stop("[LaunchBillingFlow] Authenticated", Logger::verbose)
                : null
        );

        // Everything after authentication runs on the main thread, so building intents and opening
        // the proxy activity happen there.
        FutureUtils.ifCompleted(authFuture, authResult -> scheduleOnMainThread(() -> {
            // The single completion point of this flow. Left carries the error to report; right
            // carries the final invoice and the purchases derived from it, which may be an empty
            // list when the invoice had no order ID.
            CompletableFuture<Either<BillingResult, Pair<Server.OrderStatusInfo.Invoice, List<Purchase>>>> payFuture = new CompletableFuture<>();

            authResult.voidFold(
                    authError -> FutureUtils.completeAsLeft(payFuture, authError),
                    authPayload -> {
                        // Warm up the payments module by building an intent with a dummy token
                        Logger.debug("[LaunchBillingFlow] Warming up the payments module..");
                        // Builds and discards an intent with a placeholder token; the try/catch
                        // ensures a warm-up failure can never abort the real payment.
                        try {
                            new XPayments.IntentBuilder(activity)
                                    .accessToken(new AccessToken("dummy"))
                                    .isSandbox(sandbox)
                                    .setPayStationClosedCallback(resultData -> {})
                                    .build();
                        } catch (Exception ignored) {
                            // ignored
                        }

                        // Re-read after authentication because the state may have changed
                        // meanwhile, for example to Closed by endConnection or back to Connected
                        // after a failed login.
                        IBillingConnectionStatePrivonor connectionState = getBillingConnectionStateInternal();
                        if (connectionState.isAuthenticated()) {
                            // The caller's payment token is used directly as the access token for
                            // both the payment activity and the later status and order queries.
                            final AccessToken accessToken = new AccessToken(params.getPaymentToken());
                            // The configured activity type may be replaced with one better suited
                            // to the given activity; the result drives both the intent settings
                            // and the OrderInfo built on success.
                            final ConfigWithoutIntegration.Payments.Activity payActivity = ActivityUtils.adjustForOptimalActivity(activity, paymentsConfig.getActivity());

                            // Present only when a loaded listener is configured. It maps the three
                            // terminal loading events to a single onLoaded callback, so a page
                            // that fails or is aborted still counts as loaded.
                            Optional<NavigationEventManager.IEventListener> eventListener = Optional
                                    .ofNullable(eventListeners)
                                    .flatMap(configuredListeners -> Optional.ofNullable(configuredListeners.getLoadedListener()))
                                    .map(loadedListener -> {
                                        return (NavigationEvent event) -> {
                                            if (event instanceof NavigationEvent.LoadingFinished ||
                                                    event instanceof NavigationEvent.LoadingFailed ||
                                                    event instanceof NavigationEvent.LoadingAborted) {
                                                scheduleOnMainThread(loadedListener::onLoaded);
                                            }
                                        };
                                    });

                            // A fresh random nonce per attempt, registered as NON_TAGGED because
                            // this flow never places it in a redirect URL; it is unregistered when
                            // the proxy closes or when opening it throws.
                            final String paymentNonce = UUID.randomUUID().toString();
                            try {
                                PaymentFlowRegistry.registerPayment(paymentNonce, PaymentFlowRegistry.NonceType.NON_TAGGED);

                                // The proxy activity hosts the payment activity so its result can
                                // be captured; the two callbacks below bracket the payment's
                                // lifetime.
                                ProxyActivity.open(activity, new ProxyActivity.IListener() {
                                    @Override
                                    public void onProxyActivityOpened(Activity proxyActivity) {
                                        Logger.debug("Starting a proxy activity for payment (token=%s activity=%s)", token, payActivity);

                                        // Registered only once the proxy is open and removed again
                                        // in the close handler, so navigation events are observed
                                        // only while this payment is on screen.
                                        eventListener.ifPresent(NavigationEventManager::addListener);

                                        RedirectUrl paymentRedirectUrl = makePaymentRedirectUrl(proxyActivity, paymentsConfig);

                                        XPayments.IntentBuilder intentBuilder = XPayments.createIntentBuilder(proxyActivity)
                                                .accessToken(accessToken)
                                                .isSandbox(sandbox);
                                        // Each part is applied only when non-null, so a configured
                                        // URI missing a host leaves the builder's own default host
                                        // in place.
                                        if (paymentRedirectUrl.scheme != null) {
                                            intentBuilder.setRedirectUriScheme(paymentRedirectUrl.scheme);
                                        }
                                        if (paymentRedirectUrl.host != null) {
                                            intentBuilder.setRedirectUriHost(paymentRedirectUrl.host);
                                        }

                                        intentBuilder.setActivityType(ActivityUtils.convActivityToActivityType(payActivity));
                                        intentBuilder.setForceSystemBrowser(payActivity.isSystem());
                                        // Integer lock codes are mapped as 0 to PORTRAIT and 1 to
                                        // LANDSCAPE; any other value, or no value, yields null and
                                        // the orientation is not locked. For example a configured
                                        // 2 results in no lock.
                                        intentBuilder.setActivityOrientationLock(Optional
                                                .ofNullable(paymentsConfig.getActivityOrientationLock())
                                                .flatMap(orientation -> {
                                                    switch (orientation) {
                                                        case 0:
                                                            return Optional.of(ActivityOrientationLock.PORTRAIT);

                                                        case 1:
                                                            return Optional.of(ActivityOrientationLock.LANDSCAPE);

                                                        default:
                                                            return Optional.empty();
                                                    }
                                                })
                                                .orElse(null));
                                        // Set only when the chosen activity is a trusted web
                                        // activity; other activity types give whatever
                                        // mapIfTrustedWebActivity returns for them.
                                        intentBuilder.setTrustedWebActivityImage(payActivity.mapIfTrustedWebActivity(ActivityUtils::convertTWAActivityToImage));

                                        // The request code here is what the close handler checks
                                        // to tell a payment result from an unrelated one.
                                        proxyActivity.startActivityForResult(intentBuilder.build(), RC_PRIVONOR_PAYMENT);

                                        // The opened listener is told only after the payment
                                        // intent has been handed to startActivityForResult, and it
                                        // runs in a later main-thread turn.
                                        if (eventListeners != null && eventListeners.getOpenedListener() != null) {
                                            scheduleOnMainThread(() -> eventListeners.getOpenedListener().onOpened());
                                        }
                                    }

                                    @Override
                                    public void onProxyActivityClosed(ProxyActivity.Result result) {
                                        // Unregistered first, so the nonce is released on every
                                        // close path, including the unexpected ones below.
                                        PaymentFlowRegistry.unregisterPayment(paymentNonce);

                                        // These two flags let the branches below either finish
                                        // payFuture directly or defer to a server status query.
                                        Optional<Long> expectedInvoiceId = Optional.empty();
                                        boolean queryStatus = false;

                                        // For a genuine payment result the reported status is not
                                        // trusted on its own: the invoice ID is extracted if the
                                        // result carries one and the server is always asked for
                                        // the final status.
                                        if (result != null && result.getRequestCode() == RC_PRIVONOR_PAYMENT) {
                                            Logger.debug("Proxy activity received a payment result (resultCode=%d resultData=%s)", result.getCode(), result.getData());

                                            // A result that fails to parse is only logged; xResult
                                            // stays null, no invoice ID is expected, and the
                                            // server query still decides the outcome.
                                            XPayments.Result xResult = null;
                                            try {
                                                xResult = XPayments.Result.fromResultIntent(result.getData());
                                            } catch (Exception e) {
                                                Logger.errorD(e, "Failed to parse the payment activity's result for a billing flow with the token (token=%s)", token);
                                            }

                                            expectedInvoiceId = Optional
                                                    .ofNullable(xResult)
                                                    .flatMap(MiscUtils::extractInvoiceIdFromResult);

                                            queryStatus = true;
                                        } else {
                                            // A result with a foreign request code fails the flow
                                            // at once with ERROR. A null result means the proxy
                                            // closed without any result, and the server is still
                                            // queried in case the payment went through.
                                            if (result != null) {
                                                Logger.errorD(
                                                        "Payments activity returned an unexpected request code (expected=%d actual=%d token=%s)",
                                                        RC_PRIVONOR_PAYMENT,
                                                        result.getRequestCode(),
                                                        token
                                                );

                                                FutureUtils.completeAsLeft(
                                                        payFuture,
                                                        Error.of("Payments activity closed unexpectedly (unexpected request code)").toBillingResult()
                                                );
                                            } else {
                                                Logger.errorD("Payments activity closed unexpectedly, checking invoice status with the server (token=%s)..", token);
                                                queryStatus = true;
                                            }
                                        }

                                        // Polls the server for the invoice behind the access
                                        // token. The retry policy comes from the
                                        // pending-order-status profile, and when attempts run out
                                        // the supplier reports ERROR if cancellation reasons are
                                        // enabled, otherwise USER_CANCELED.
                                        if (queryStatus) {
                                            // Effectively-final copy, required because the
                                            // non-final local is captured by the lambdas below.
                                            final Optional<Long> finalExpectedInvoiceId = expectedInvoiceId;

                                            FutureUtils.voidFold(
                                                    queryInvoiceStatusAsync(
                                                            accessToken,
                                                            finalExpectedInvoiceId.orElse(null),
                                                            sandbox,
                                                            AsyncRetryScheduler.RetryPolicy.fromRetryPolicies(
                                                                    commonConfig.getRetryPolicies(),
                                                                    RetryPolicies::getPendingOrderStatusQueryRetryProfileOverride,
                                                                    RetryProfile::getDefault
                                                            ),
                                                            canceller,
                                                            () -> Error.of(
                                                                    "Payment flow has failed because invoice status couldn't be queried (expected_invoice_id=%s token=%s)",
                                                                    finalExpectedInvoiceId.map(String::valueOf).orElse("n/a"),
                                                                    accessToken
                                                            ).toBillingResult(paymentsConfig.isQueryCancellationReasonEnabled()
                                                                    ? BillingClient.BillingResponseCode.ERROR
                                                                    : BillingClient.BillingResponseCode.USER_CANCELED
                                                            ),
                                                            threadPool
                                                    ),
                                                    status -> {
                                                        // Only USER_CANCELED is downgraded to a warning,
                                                        // since it is the expected result when the payment
                                                        // was abandoned.
                                                        if (status.getResponseCode() != BillingClient.BillingResponseCode.USER_CANCELED) {
                                                            Logger.errorD(status.toString());
                                                        } else {
                                                            Logger.warnD("Invoice status query failed: %s", status.toString());
                                                        }

                                                        FutureUtils.completeAsLeft(payFuture, status);
                                                    },
                                                    invoice -> {
                                                        // Translates the server invoice status into the
                                                        // payment status: DONE becomes COMPLETED, CANCELED
                                                        // becomes CANCELLED and every other status becomes
                                                        // UNKNOWN, which the code below treats exactly like
                                                        // a cancellation.
                                                        XPayments.Status overallStatus;

                                                        switch (invoice.getStatus()) {
                                                            case DONE:
                                                                overallStatus = XPayments.Status.COMPLETED;
                                                                break;

                                                            case CANCELED:
                                                                overallStatus = XPayments.Status.CANCELLED;
                                                                break;

                                                            default:
                                                                Logger.debug("Unexpected invoice status: " + invoice.getStatus());
                                                                overallStatus = XPayments.Status.UNKNOWN;
                                                                break;
                                                        }

                                                        // A completed invoice can only be reported as a
                                                        // purchase when it names the order it completed; the
                                                        // two branches below handle an invoice with and
                                                        // without that order ID.
                                                        if (overallStatus == XPayments.Status.COMPLETED) {
                                                            OptionalUtils.voidFold(
                                                                    invoice.getCompletedOrderId(),
                                                                    completedOrderId -> {
                                                                        // Fetches the completed order's details with the
                                                                        // same pending-order-status retry profile,
                                                                        // converting errors to BillingResult so they can
                                                                        // feed the retry and the payFuture.
                                                                        FutureUtils.voidFold(
                                                                                FutureUtils.runWithRetry(
                                                                                        () -> FutureUtils.mapLeft(
                                                                                                Server.queryOrderDetailsAsync(
                                                                                                        completedOrderId.intValue(),
                                                                                                        integration.getAuthentication().getProjectId(),
                                                                                                        accessToken,
                                                                                                        threadPool.getExecutorService()
                                                                                                ),
                                                                                                Error::toBillingResult,
                                                                                                threadPool.getExecutorService()
                                                                                        ),
                                                                                        AsyncRetryScheduler.RetryPolicy.fromRetryPolicies(
                                                                                                commonConfig.getRetryPolicies(),
                                                                                                RetryPolicies::getPendingOrderStatusQueryRetryProfileOverride,
                                                                                                RetryProfile::getDefault
                                                                                        ),
                                                                                        canceller,
                                                                                        threadPool.getExecutorService()
                                                                                ),
                                                                                error -> {
                                                                                    // The retry's last error is wrapped with the token
                                                                                    // for context, logged and reported as a generic
                                                                                    // ERROR.
                                                                                    Error detailsError = Error.of(
                                                                                            "Failed to query information for an order (token=%s):\n" +
                                                                                                    "  %s",
                                                                                            token,
                                                                                            error.getDebugMessage()
                                                                                    );

                                                                                    Logger.errorD(detailsError);
                                                                                    FutureUtils.completeAsLeft(payFuture, detailsError.toBillingResult());
                                                                                },
                                                                                orderDetails -> OptionalUtils.voidFold(
                                                                                        orderDetails.getItems().stream().findFirst(),
                                                                                        item -> {
                                                                                            // Only the first item of the order becomes a
                                                                                            // purchase, using that item's SKU and quantity.
                                                                                            // External transaction and account identifiers are
                                                                                            // unknown in the token flow, so they are passed as
                                                                                            // null.
                                                                                            Either<BillingResult, List<Purchase>> billingFlowResult =
                                                                                                    createBillingFlowResult(
                                                                                                            new OrderInfo(
                                                                                                                    completedOrderId,
                                                                                                                    accessToken,
                                                                                                                    item.getSkuNe(),
                                                                                                                    item.getQuantity(),
                                                                                                                    params.getDeveloperPayload(),
                                                                                                                    null,
                                                                                                                    null,
                                                                                                                    null,
                                                                                                                    payActivity
                                                                                                            ),
                                                                                                            invoice.getInvoiceId()
                                                                                                    );

                                                                                            // Success carries the invoice alongside the
                                                                                            // purchases; if creating the purchase failed, its
                                                                                            // left error is reported unchanged.
                                                                                            payFuture.complete(
                                                                                                    billingFlowResult.mapRight(purchases -> Pair.create(
                                                                                                            invoice,
                                                                                                            purchases
                                                                                                    ))
                                                                                            );
                                                                                        },
                                                                                        () -> {
                                                                                            // A completed order whose details list no items
                                                                                            // cannot become a purchase, so the flow fails with
                                                                                            // ERROR even though the payment itself went through.
                                                                                            Error nestedError = Error.of(
                                                                                                    "Payment status doesn't contain the item information (token=%s)",
                                                                                                    token
                                                                                            );

                                                                                            Logger.errorD(nestedError);
                                                                                            FutureUtils.completeAsLeft(
                                                                                                    payFuture,
                                                                                                    nestedError.toBillingResult()
                                                                                            );
                                                                                        }
                                                                                ),
                                                                                threadPool.getExecutorService()
                                                                        );
                                                                    },
                                                                    () -> {
                                                                        // The per-call override wins over the configuration
                                                                        // flag whenever it is non-null; only the
                                                                        // configuration is consulted otherwise.
                                                                        if (Optional.ofNullable(params.getInvokePurchasesUpdatedIfOrderIdMissingOverride())
                                                                                .orElse(paymentsConfig.isInvokePurchasesUpdatedIfOrderIdMissing())) {
                                                                            // Without an order ID the invoice ID stands in for
                                                                            // both signature inputs, and the purchase is built
                                                                            // with quantity 1 and order ID -1. For invoice 42
                                                                            // the signature comes from (42, 42).
                                                                            long invoiceId = invoice.getInvoiceId();
                                                                            UUID signature = Purchase.generateSignature(invoiceId, invoiceId);
                                                                            if (signature != null) {
                                                                                Either<Error, Purchase> noOrderIdPurchase = Purchase.create(
                                                                                        null,
                                                                                        1,
                                                                                        signature,
                                                                                        invoiceId,
                                                                                        -1L,
                                                                                        params.getDeveloperPayload(),
                                                                                        null,
                                                                                        null,
                                                                                        null,
                                                                                        null,
                                                                                        null,
                                                                                        null
                                                                                );

                                                                                // A Purchase.create error becomes a BillingResult;
                                                                                // success becomes a one-element purchase list paired
                                                                                // with the invoice.
                                                                                payFuture.complete(noOrderIdPurchase.mapBoth(
                                                                                        Error::toBillingResult,
                                                                                        singlePurchase -> Pair.create(invoice, Collections.singletonList(singlePurchase))
                                                                                ));
                                                                            } else {
                                                                                // A null signature fails the flow instead of
                                                                                // reporting a purchase without one.
                                                                                Error noSignatureError = Error.of(
                                                                                        "Failed to generate a purchase signature for a customized payment token without an order ID (invoice_id=%d token=%s)",
                                                                                        invoiceId,
                                                                                        token
                                                                                );
                                                                                FutureUtils.completeAsLeft(payFuture, noSignatureError.toBillingResult());
                                                                            }
                                                                        } else {
                                                                            // Success with no purchases: the reporting step then
                                                                            // only logs the invoice ID and skips
                                                                            // onPurchasesUpdated, but still calls the completed
                                                                            // listener.
                                                                            FutureUtils.completeAsRight(payFuture, Pair.create(invoice, Collections.emptyList()));
                                                                        }
                                                                    }
                                                            );
                                                        } else {
                                                            // ERROR is reported only when cancellation reasons
                                                            // are enabled and the invoice is real. The invoice
                                                            // ID -1 comes from the synthetic invoice
                                                            // queryInvoiceStatusAsync builds when the server
                                                            // lists none, so that case is always reported as
                                                            // USER_CANCELED. For example a FAILED-like status on
                                                            // invoice 77 with the flag on yields ERROR; the same
                                                            // with invoice -1 yields USER_CANCELED.
                                                            if (paymentsConfig.isQueryCancellationReasonEnabled() && invoice.getInvoiceId() != -1) {
                                                                FutureUtils.completeAsLeft(payFuture, Error.of(
                                                                        "Payment flow has failed (token=%s status=%s)",
                                                                        token,
                                                                        invoice.getStatus()
                                                                ).toBillingResult(BillingClient.BillingResponseCode.ERROR));
                                                            } else {
                                                                FutureUtils.completeAsLeft(payFuture, Error.of(
                                                                        "Payment flow has been canceled (token=%s)",
                                                                        token
                                                                ).toBillingResult(BillingClient.BillingResponseCode.USER_CANCELED));
                                                            }
                                                        }
                                                    },
                                                    threadPool.getExecutorService()
                                            );
                                        } else {
                                            // Guarantees payFuture completes, so the reporting
                                            // step and the stopwatch always run even if a branch
                                            // left it open.
                                            if (!payFuture.isDone()) {
                                                Logger.errorD("Payment future was not resolved by any branch (token=%s)", token);

                                                FutureUtils.completeAsLeft(payFuture, Error.of(
                                                        "Payment flow ended in an unexpected state (token=%s)",
                                                        token
                                                ).toBillingResult());
                                            }
                                        }

                                        // Paired with the addListener call made when the proxy
                                        // opened.
                                        eventListener.ifPresent(NavigationEventManager::removeListener);
                                    }
                                });
                            } catch (Exception e) {
                                // If opening the proxy throws, the cleanup done by the close
                                // handler is repeated here so the nonce and the navigation
                                // listener do not leak.
                                PaymentFlowRegistry.unregisterPayment(paymentNonce);

                                Logger.errorD("Failed to start a proxy activity for payment flow: ", e);

                                eventListener.ifPresent(NavigationEventManager::removeListener);
                                FutureUtils.completeAsLeft(payFuture, Error.of(e, "Failed to start payment flow").toBillingResult());
                            }
                        } else {
                            // Authentication finished but the state is no longer authenticated, so
                            // the flow fails with a wrong-state result naming the expected state
                            // and the one found.
                            FutureUtils.completeAsLeft(
                                    payFuture,
                                    BillingResult.forWrongState(
                                            "LaunchBillingFlow",
                                            IAuthenticated.getStaticName(),
                                            connectionState
                                    )
                            );
                        }
                    }
            );

            // Runs once the outcome is known. The total time is logged, then the listener is
            // called on the main thread and only if the client is still not closed, so nothing is
            // reported after endConnection.
            FutureUtils.ifCompleted(payFuture, billingRes -> {
                if (totalWatch != null) {
                    totalWatch.stop("[LaunchBillingFlow] Total", Logger::verbose);
                }

                scheduleOnMainThread(() -> {
                    getBillingConnectionStateInternal().ifNotClosed(() -> billingRes.voidFold(
                            billingError -> {
                                // The identity comparison swaps only the shared USER_CANCELED
                                // constant for the token-specific message, keeping its response
                                // code; other USER_CANCELED results, such as the one built in the
                                // cancellation branch above, already carry their own message and
                                // pass through unchanged.
                                BillingResult resultToReport = billingError == BillingResultHelper.USER_CANCELED
                                        ? cancelled.get().toBillingResult(billingError.getResponseCode())
                                        : billingError;

                                getListener().onPurchasesUpdated(resultToReport, null);

                                // The cancelled listener fires for any USER_CANCELED code, not
                                // only for the shared constant, and only after onPurchasesUpdated
                                // has been called.
                                if (billingError.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED &&
                                        eventListeners != null && eventListeners.getCancelledListener() != null) {
                                    eventListeners.getCancelledListener().onCancelled();
                                }
                            },
                            result -> {
                                List<Purchase> purchases = result.second;

                                // An empty list comes from a successful invoice without an order
                                // ID when purchase creation for that case is disabled; it is
                                // logged instead of being sent to onPurchasesUpdated.
                                if (!purchases.isEmpty()) {
                                    getListener().onPurchasesUpdated(BillingResultHelper.OK, purchases);
                                } else {
                                    Logger.info(
                                            "[LaunchBillingFlow] Payment was successful, the result came without a valid order ID and will likely be handled on the developer's backend (invoice_id=%d)",
                                            result.first.getInvoiceId()
                                    );
                                }

                                if (eventListeners != null && eventListeners.getCompletedListener() != null) {
                                    eventListeners.getCompletedListener().onCompleted();
                                }
                            }
                    ));
                });
            }, threadPool.getExecutorService());
        }), threadPool.getExecutorService());

        // Returned before any asynchronous work has finished; it means only that the flow was
        // started.
        return BillingResultHelper.OK;
    }

    @Override
    public @NonNull BillingResult launchBillingFlow(@NonNull Activity activity, @NonNull BillingFlowParams params) {
        // The synchronous guards run in this order: closed client, empty product list, more than
        // one product. Each returns without calling any listener.
        if (getBillingConnectionStateInternal().isClosed()) {
            return BillingResultHelper.SERVICE_DISCONNECTED;
        }

        List<BillingFlowParams.ProductDetailsParams> paramsList = params.productDetailsParamsList;
        if (paramsList.isEmpty()) {
            return BillingResultHelper.EMPTY_SKU_LIST;
        }

        if (paramsList.size() > 1) {
            return BillingResultHelper.MULTI_ITEM_PURCHASES_UNSUPPORTED;
        }

        ConfigWithoutIntegration.Common commonConfig = getConfig().getCommon();
        ConfigWithoutIntegration.Payments paymentsConfig = getConfig().getPayments();

        boolean sandbox = commonConfig.isSandboxEnabled();
        // Safe only after the guards above have made sure the list holds exactly one entry.
        ProductDetails productDetails = paramsList.get(0).getProductDetails();

        StartStopWatch totalWatch = commonConfig.isDebugEnabled()
                ? new StartStopWatch()
                : null;

        // The guard skips building the Optionals and the formatted price strings when debug
        // logging is off.
        if (Logger.isAllowed(LogLevel.DEBUG)) {
            Optional<ProductDetails.OneTimePurchaseOfferDetails> oneTimePurchaseOfferDetails =
                    Optional.ofNullable(productDetails.getOneTimePurchaseOfferDetails());

            Logger.debug(
                    "[LaunchBillingFlow] Sandbox: %b\n" +
                            "\tSku: %s\n" +
                            "\tPrice: %s\n" +
                            "\tCurrency: %s\n" +
                            "\tPriceMicros: %s",
                    sandbox,
                    productDetails.getProductId(),
                    oneTimePurchaseOfferDetails
                            .map(ProductDetails.OneTimePurchaseOfferDetails::getFormattedPrice)
                            .orElse("n/a"),
                    oneTimePurchaseOfferDetails
                            .map(ProductDetails.OneTimePurchaseOfferDetails::getPriceCurrencyCode)
                            .orElse("n/a"),
                    oneTimePurchaseOfferDetails
                            .map(ProductDetails.OneTimePurchaseOfferDetails::getFullPriceAmountMicros)
                            .map(String::valueOf)
                            .orElse("n/a")
            );
        }

        // Supplier naming the SKU, used both for an early cancellation and when the shared
        // USER_CANCELED constant is reported through the listener.
        final Supplier<Error> cancelled = () -> {
            return Error.of(
                    "Payment flow has been cancelled (sku=%s)",
                    productDetails.getProductId()
            );
        };

        // An already-cancelled flow is rejected synchronously and no order is created.
        BillingFlowCanceller initialCanceller = params.getCanceller();
        if (initialCanceller != null && initialCanceller.isCancelled()) {
            return cancelled.get().toBillingResult(BillingClient.BillingResponseCode.USER_CANCELED);
        }

        // Same bridge as in the token flow: a later cancellation stops the create-order retries
        // and the order-status polling.
        AsyncRetryScheduler.Canceller canceller = Optional
                .ofNullable(initialCanceller)
                .map(c -> {
                    AsyncRetryScheduler.Canceller canc = new AsyncRetryScheduler.Canceller();
                    c.setCallback(canc::cancel);

                    return canc;
                })
                .orElse(null);

        // Generated before authentication because createOrderAsync embeds it in the default
        // redirect URL of the order, and it must match the TAGGED registration made when the proxy
        // opens.
        final String paymentNonce = UUID.randomUUID().toString();

        // The stopwatch callback logs the time until authentication completes, measured from this
        // call.
        CompletableFuture<Either<BillingResult, AuthPayload>> authFuture = authenticateAsync(totalWatch != null
                ? sw -> sw.stop("[LaunchBillingFlow] Authenticated", Logger::verbose)
                : null
        );

        // An order is created only after authentication succeeds; an authentication error passes
        // through unchanged as the left value of orderFuture.
        final CompletableFuture<Either<BillingResult, OrderInfo>> orderFuture = FutureUtils.flatMapRight(
                authFuture,
                authPayload -> createOrderForFlow(activity, paymentsConfig, params, paramsList, commonConfig, paymentNonce, totalWatch, canceller, authPayload),
                threadPool.getExecutorService()
        );

        // The order's outcome is handled on the main thread, where the proxy activity is opened.
        FutureUtils.ifCompleted(orderFuture, orderResult -> scheduleOnMainThread(() -> {
            // Right holds an Optional: empty means the flow succeeded but there are no purchases
            // to report, present means the purchases to deliver.
            CompletableFuture<Either<BillingResult, Optional<List<Purchase>>>> payFuture = new CompletableFuture<>();
            // Read again on the main thread, after the order exists, so the listeners in force at
            // that moment are the ones used.
            ConfigWithoutIntegration.Payments.EventListeners eventListeners = paymentsConfig.getEventListeners();

            orderResult.voidFold(
                    orderError -> FutureUtils.completeAsLeft(payFuture, orderError),
                    orderInfo -> {
                        Logger.debug(
                                "Created an order for a product (sku=%s order_id=%d access_token=%s)",
                                orderInfo.skuNe,
                                orderInfo.orderId,
                                orderInfo.accessToken
                        );

                        // The state is rechecked after order creation; the purchase manager
                        // captured here is the one that completes a locally reported payment.
                        IBillingConnectionStatePrivonor connectionState = getBillingConnectionStateInternal();
                        if (connectionState.isAuthenticated()) {
                            // A plain cast is enough because isAuthenticated is checked just
                            // above.
                            final PrivonorPurchaseManager purchaseManager = ((IAuthenticated) connectionState).getPurchaseManager();

                            // Present only when a loaded listener is configured; any of the three
                            // terminal loading events triggers onLoaded once per event.
                            Optional<NavigationEventManager.IEventListener> eventListener = Optional
                                    .ofNullable(eventListeners)
                                    .flatMap(configuredListeners -> Optional.ofNullable(configuredListeners.getLoadedListener()))
                                    .map(loadedListener -> {
                                        return (NavigationEvent event) -> {
                                            if (event instanceof NavigationEvent.LoadingFinished ||
                                                    event instanceof NavigationEvent.LoadingFailed ||
                                                    event instanceof NavigationEvent.LoadingAborted) {
                                                scheduleOnMainThread(loadedListener::onLoaded);
                                            }
                                        };
                                    });

                            try {
                                // TAGGED, because createOrderAsync may have put this nonce into
                                // the order's redirect URL.
                                PaymentFlowRegistry.registerPayment(paymentNonce, PaymentFlowRegistry.NonceType.TAGGED);

                                ProxyActivity.open(activity, new ProxyActivity.IListener() {
                                    @Override
                                    public void onProxyActivityOpened(Activity proxyActivity) {
                                        // The activity type was fixed when the order was created
                                        // and stored in OrderInfo, so the intent matches the
                                        // browser type already sent with the order.
                                        final ConfigWithoutIntegration.Payments.Activity payActivity = orderInfo.activityType;
                                        Logger.debug("Starting a proxy activity for payment (order_id=%d accessToken=%s activity=%s)", orderInfo.orderId, orderInfo.accessToken, payActivity);

                                        eventListener.ifPresent(NavigationEventManager::addListener);

                                        XPayments.IntentBuilder intentBuilder = XPayments.createIntentBuilder(proxyActivity)
                                                .accessToken(orderInfo.accessToken)
                                                .isSandbox(sandbox);

                                        // The scheme and host are applied only when present, as in
                                        // the token flow.
                                        RedirectUrl paymentRedirectUrl = makePaymentRedirectUrl(proxyActivity, paymentsConfig);
                                        if (paymentRedirectUrl.scheme != null) {
                                            intentBuilder.setRedirectUriScheme(paymentRedirectUrl.scheme);
                                        }
                                        if (paymentRedirectUrl.host != null) {
                                            intentBuilder.setRedirectUriHost(paymentRedirectUrl.host);
                                        }

                                        intentBuilder.setActivityType(ActivityUtils.convActivityToActivityType(payActivity));
                                        intentBuilder.setForceSystemBrowser(payActivity.isSystem());
                                        // Same mapping as the token flow: 0 locks portrait, 1
                                        // locks landscape, anything else or nothing leaves the
                                        // orientation unlocked.
                                        intentBuilder.setActivityOrientationLock(Optional
                                                .ofNullable(paymentsConfig.getActivityOrientationLock())
                                                .flatMap(orientation -> {
                                                    switch (orientation) {
                                                        case 0:
                                                            return Optional.of(ActivityOrientationLock.PORTRAIT);

                                                        case 1:
                                                            return Optional.of(ActivityOrientationLock.LANDSCAPE);

                                                        default:
                                                            return Optional.empty();
                                                    }
                                                })
                                                .orElse(null));
                                        intentBuilder.setTrustedWebActivityImage(payActivity.mapIfTrustedWebActivity(ActivityUtils::convertTWAActivityToImage));

                                        // Lets the __xrn query parameter appended to the default
                                        // redirect URL in createOrderAsync through the redirect,
                                        // so the nonce survives the payment.
                                        intentBuilder.setAllowedRedirectCustomParams(Collections.singletonList("__xrn"));

                                        // The close handler matches this request code to recognise
                                        // the payment's result.
                                        proxyActivity.startActivityForResult(intentBuilder.build(), RC_PRIVONOR_PAYMENT);

                                        if (eventListeners != null && eventListeners.getOpenedListener() != null) {
                                            scheduleOnMainThread(() -> eventListeners.getOpenedListener().onOpened());
                                        }
                                    }

                                    @Override
                                    public void onProxyActivityClosed(ProxyActivity.Result result) {
                                        // Released at the start of the close handler, so every
                                        // ending path, including the ones below, frees the nonce.
                                        PaymentFlowRegistry.unregisterPayment(paymentNonce);

                                        // Built once here and used only for the server status
                                        // query, if one is needed.
                                        AsyncRetryScheduler.RetryPolicy pendingOrderStatusQueryRetryPolicy = AsyncRetryScheduler.RetryPolicy.fromRetryPolicies(
                                                commonConfig.getRetryPolicies(),
                                                RetryPolicies::getPendingOrderStatusQueryRetryProfileOverride,
                                                RetryProfile::getDefault
                                        );

                                        // Null means any invoice of the order may decide the
                                        // outcome; when set, the status query waits for that
                                        // specific invoice.
                                        Long expectedInvoiceId = null;
                                        boolean queryStatus = false;

                                        // A matching request code: the activity's own result is
                                        // parsed and decides whether the server needs to be asked.
                                        if (result != null && result.getRequestCode() == RC_PRIVONOR_PAYMENT) {
                                            Logger.debug("Proxy activity received a payment result (resultCode=%d resultData=%s)", result.getCode(), result.getData());

                                            // A parse error is logged and treated like a missing
                                            // result, which falls through to the server status
                                            // query.
                                            XPayments.Result xResult = null;
                                            try {
                                                xResult = XPayments.Result.fromResultIntent(result.getData());
                                            } catch (Exception e) {
                                                Logger.errorD(
                                                        e,
                                                        "Failed to parse the payment activity's result for a billing flow (sku=%s order_id=%d)",
                                                        orderInfo.skuNe,
                                                        orderInfo.orderId
                                                );
                                            }

                                            // Without a parseable result the outcome can only come
                                            // from the server.
                                            if (xResult == null) {
                                                Logger.debug(
                                                        "Payment activity didn't return any result, will check order status with the server (sku=%s order_id=%d)..",
                                                        orderInfo.skuNe,
                                                        orderInfo.orderId
                                                );

                                                queryStatus = true;
                                            } else if (xResult.getStatus() == XPayments.Status.COMPLETED) {
                                                // A COMPLETED result is finished locally by the
                                                // purchase manager without any server query. An
                                                // empty Optional from completeBillingFlow becomes a
                                                // success with nothing to report, while a present
                                                // result is wrapped so its purchases are delivered.
                                                Either<BillingResult, Optional<List<Purchase>>> completedFlowResult = purchaseManager
                                                        .completeBillingFlow(
                                                                xResult,
                                                                orderInfo,
                                                                BillingClientImplPrivonor::createBillingFlowResult
                                                        )
                                                        .map(res -> res.mapRight(Optional::of))
                                                        .orElseGet(() -> Either.right(Optional.empty()));

                                                payFuture.complete(completedFlowResult);
                                                Logger.debug("Payment activity has closed with `completed` (sku=%s order_id=%d)", orderInfo.skuNe.toString(), orderInfo.orderId);
                                            } else {
                                                // A reported cancellation is still double-checked
                                                // with the server, narrowed to the invoice ID the
                                                // result names, if any; any other status is checked
                                                // against all of the order's invoices.
                                                if (xResult.getStatus() == XPayments.Status.CANCELLED) {
                                                    expectedInvoiceId = MiscUtils.extractInvoiceIdFromResult(xResult).orElse(null);

                                                    Logger.debug(
                                                            "Payment activity has closed with `canceled`, but will double-check with the server (sku=%s order_id=%s expected_invoice_id=%s)",
                                                            orderInfo.skuNe,
                                                            orderInfo.orderId,
                                                            Optional.ofNullable(expectedInvoiceId).map(String::valueOf).orElse("n/a")
                                                    );
                                                } else {
                                                    Logger.debug(
                                                            "Payment activity has closed with an unknown result (status=%s), will check order status with the server (sku=%s order_id=%d)..",
                                                            xResult.getStatus().toString(),
                                                            orderInfo.skuNe,
                                                            orderInfo.orderId
                                                    );
                                                }

                                                queryStatus = true;
                                            }
                                        } else {
                                            // As in the token flow: a foreign request code fails
                                            // at once with ERROR, and a missing result falls back
                                            // to the server query.
                                            if (result != null) {
                                                Logger.errorD(
                                                        "Payments activity returned an unexpected request code (expected=%d actual=%d sku=%s order_id=%d)",
                                                        RC_PRIVONOR_PAYMENT,
                                                        result.getRequestCode(),
                                                        orderInfo.skuNe,
                                                        orderInfo.orderId
                                                );

                                                FutureUtils.completeAsLeft(
                                                        payFuture,
                                                        Error.of("Payments activity closed unexpectedly (unexpected request code)").toBillingResult()
                                                );
                                            } else {
                                                Logger.errorD("Payments activity closed unexpectedly, checking order status with the server (sku=%s order_id=%d)..", orderInfo.skuNe, orderInfo.orderId);
                                                queryStatus = true;
                                            }
                                        }

                                        // The server status decides the outcome; any success is
                                        // wrapped in Optional.of so its purchases are always
                                        // reported.
                                        if (queryStatus) {
                                            FutureUtils.ifCompleted(
                                                    queryOrderStatusAsync(
                                                            orderInfo,
                                                            expectedInvoiceId,
                                                            sandbox,
                                                            paymentsConfig.isQueryCancellationReasonEnabled(),
                                                            pendingOrderStatusQueryRetryPolicy,
                                                            canceller,
                                                            threadPool
                                                    ),
                                                    either -> payFuture.complete(either.mapRight(Optional::of)),
                                                    threadPool.getExecutorService()
                                            );
                                        } else {
                                            // Completes payFuture if no branch did, so reporting
                                            // always happens.
                                            if (!payFuture.isDone()) {
                                                Logger.errorD(
                                                        "Payment future was not resolved by any branch (sku=%s order_id=%d)",
                                                        orderInfo.skuNe,
                                                        orderInfo.orderId
                                                );

                                                FutureUtils.completeAsLeft(payFuture, Error.of(
                                                        "Payment flow ended in an unexpected state (sku=%s order_id=%d)",
                                                        orderInfo.skuNe,
                                                        orderInfo.orderId
                                                ).toBillingResult());
                                            }
                                        }

                                        // Paired with the addListener call made in
                                        // onProxyActivityOpened.
                                        eventListener.ifPresent(NavigationEventManager::removeListener);
                                    }
                                });
                            } catch (Exception e) {
                                // Same cleanup as the close handler when opening the proxy throws;
                                // the failure is reported as ERROR carrying the exception.
                                PaymentFlowRegistry.unregisterPayment(paymentNonce);

                                Logger.errorD("Failed to start a proxy activity for payment flow: ", e);

                                eventListener.ifPresent(NavigationEventManager::removeListener);

                                FutureUtils.completeAsLeft(
                                        payFuture,
                                        BillingResult.create(
                                                BillingClient.BillingResponseCode.ERROR,
                                                "Failed to start payment flow",
                                                e
                                        )
                                );
                            }
                        } else {
                            // The order exists but the client is no longer authenticated, so the
                            // flow fails with a wrong-state result.
                            FutureUtils.completeAsLeft(
                                    payFuture,
                                    BillingResult.forWrongState(
                                            "LaunchBillingFlow",
                                            IAuthenticated.getStaticName(),
                                            connectionState
                                    )
                            );
                        }
                    }
            );

            // Reporting is gated on the client not being closed, and the listeners run on the main
            // thread.
            FutureUtils.ifCompleted(payFuture, billingRes -> {
                if (totalWatch != null) {
                    totalWatch.stop("[LaunchBillingFlow] Total", Logger::verbose);
                }

                scheduleOnMainThread(() -> {
                    getBillingConnectionStateInternal().ifNotClosed(() -> billingRes.voidFold(
                            billingError -> {
                                // Only the shared USER_CANCELED instance gets the SKU-specific
                                // message; USER_CANCELED results built elsewhere keep their own
                                // text.
                                BillingResult resultToReport = billingError == BillingResultHelper.USER_CANCELED
                                        ? cancelled.get().toBillingResult(billingError.getResponseCode())
                                        : billingError;

                                getListener().onPurchasesUpdated(resultToReport, null);

                                // The cancelled listener follows onPurchasesUpdated for any
                                // USER_CANCELED code when configured.
                                if (billingError.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED &&
                                        eventListeners != null && eventListeners.getCancelledListener() != null) {
                                    eventListeners.getCancelledListener().onCancelled();
                                }
                            },
                            billingSuccess -> {
                                // Listeners are only notified when the flow produced purchases
                                billingSuccess.ifPresent(purchases -> {
                                    getListener().onPurchasesUpdated(BillingResultHelper.OK, purchases);

                                    if (eventListeners != null && eventListeners.getCompletedListener() != null) {
                                        eventListeners.getCompletedListener().onCompleted();
                                    }
                                });
                            }
                    ));
                });
            }, threadPool.getExecutorService());
        }), threadPool.getExecutorService());

        // Returned as soon as the flow has been set up; every real outcome arrives through
        // onPurchasesUpdated.
        return BillingResultHelper.OK;
    }

    /**
     * Creates the order for the first product parameters, retried with the create-order retry
     * profile and stoppable through the canceller. The quantity is passed as null, which
     * createOrderAsync turns into 1.
     */
    CompletableFuture<Either<BillingResult, OrderInfo>> createOrderForFlow(
            Activity activity,
            ConfigWithoutIntegration.Payments paymentsConfig,
            BillingFlowParams params,
            List<BillingFlowParams.ProductDetailsParams> paramsList,
            ConfigWithoutIntegration.Common commonConfig,
            String paymentNonce,
            StartStopWatch totalWatch,
            AsyncRetryScheduler.Canceller canceller,
            AuthPayload authPayload) {
        IBillingConnectionStatePrivonor connectionState = getBillingConnectionStateInternal();
        // An instanceof check rather than isAuthenticated, because the store manager is read from
        // the IAuthenticated state.
        if (connectionState instanceof IAuthenticated) {
            IAuthenticated authConnectionState = ((IAuthenticated)connectionState);
            // The adjusted activity type is both sent with the order as its browser type and
            // stored in the resulting OrderInfo for the intent.
            ConfigWithoutIntegration.Payments.Activity payActivity = ActivityUtils.adjustForOptimalActivity(activity, paymentsConfig.getActivity());
            return FutureUtils.runWithRetry(
                    () -> createOrderAsync(
                            params,
                            paramsList.get(0),
                            null,
                            getContext(),
                            authPayload.authenticatorWithToken,
                            commonConfig,
                            paymentsConfig,
                            payActivity,
                            authConnectionState.getStoreManager(),
                            threadPool,
                            paymentNonce,
                            totalWatch != null
                                    ? sw -> sw.stop("[LaunchBillingFlow] Formed an order", Logger::verbose)
                                    : null
                    ),
                    AsyncRetryScheduler.RetryPolicy.fromRetryPolicies(
                            commonConfig.getRetryPolicies(),
                            RetryPolicies::getCreateOrderRetryProfileOverride,
                            RetryProfile::getDefault
                    ),
                    canceller,
                    threadPool.getExecutorService()
            );
        } else {
            BillingResult wrongState = BillingResult.forWrongState(
                    "LaunchBillingFlow",
                    IAuthenticated.getStaticName(),
                    connectionState
            );
            // The wrong-state error is logged only when the client is not closed, since a closed
            // client rejecting calls is expected; it is returned either way.
            connectionState.ifNotClosed(() -> Logger.errorD(wrongState.toString()));

            return FutureUtils.completedAsLeft(wrongState);
        }
    }

    @Override
    public void acknowledgePurchase(@NonNull AcknowledgePurchaseParams acknowledgePurchaseParams, @NonNull AcknowledgePurchaseResponseListener listener) {
        /*
         * Acknowledgement is not supported by this client.
         */
        scheduleOnMainThread(() -> listener.onAcknowledgePurchaseResponse(BillingResultHelper.NOT_SUPPORTED));
    }

    @Override
    public void consumeAsync(@NonNull ConsumeParams consumeParams, @NonNull ConsumeResponseListener listener) {
        // A closed client returns silently and the listener is never called.
        if (getBillingConnectionStateInternal().isClosed()) {
            return; // no-op
        }

        StartStopWatch totalWatch = getConfig().getCommon().isDebugEnabled()
                ? new StartStopWatch()
                : null;

        CompletableFuture<Either<BillingResult, AuthPayload>> authFuture = authenticateAsync(totalWatch != null
                ? sw -> sw.stop("[Consume] Authenticated", Logger::verbose)
                : null
        );

        CompletableFuture<Either<BillingResult, String>> consumeFuture = FutureUtils.flatMapRight(authFuture, authPayload -> {
            // The state check and the start of consumption are made atomic with respect to state
            // transitions such as endConnection.
            synchronized (this) {
                IBillingConnectionStatePrivonor connectionState = getBillingConnectionStateInternal();
                if (connectionState instanceof IAuthenticated) {
                    // Parsing yields a parse error, an empty Optional (rejected below as not a
                    // valid token) or the decoded token that is handed to the purchase manager.
                    return DecodedPurchaseTokenPrivonor
                            .parse(consumeParams.getPurchaseToken())
                            .fold(
                                    parseError -> FutureUtils.completedAsLeft(parseError.toBillingResult()),
                                    decodedTokenOpt -> OptionalUtils.fold(
                                            decodedTokenOpt,
                                            decodedToken -> {
                                                Logger.debug("[Consume] Decoded a purchase token: (%s)", decodedToken);
                                                return ((IAuthenticated)connectionState).getPurchaseManager().consume(
                                                        authPayload.authenticatorWithToken.authToken,
                                                        consumeParams,
                                                        decodedToken,
                                                        AsyncRetryScheduler.RetryPolicy.fromRetryPolicies(
                                                                getConfig().getCommon().getRetryPolicies(),
                                                                RetryPolicies::getConsumePurchasesRetryProfileOverride,
                                                                RetryProfile::getDefault
                                                        ),
                                                        threadPool,
                                                        totalWatch != null
                                                                ? sw -> sw.stop("[Consume] Purchase manager consumption", Logger::verbose)
                                                                : null
                                                );
                                            },
                                            () -> FutureUtils.completedAsLeft(
                                                    Error.of("A valid purchase token is required for consumption")
                                                            .toBillingResult()
                                            )
                                    )
                            );
                } else {
                    BillingResult wrongState = BillingResult.forWrongState(
                            "Consume",
                            IAuthenticated.getStaticName(),
                            connectionState
                    );

                    connectionState.ifNotClosed(() -> Logger.errorD(wrongState.toString()));
                    return FutureUtils.completedAsLeft(wrongState);
                }
            }
        }, threadPool.getExecutorService());

        FutureUtils.ifCompleted(consumeFuture, billingResult -> {
            if (totalWatch != null) {
                totalWatch.stop("[Consume] Total", Logger::verbose);
            }

            scheduleOnMainThread(() -> {
                // Nothing is delivered if the client closed while consumption was in flight.
                getBillingConnectionStateInternal().ifNotClosed(() -> billingResult.voidFold(
                        error -> listener.onConsumeResponse(error, null),
                        token -> listener.onConsumeResponse(BillingResultHelper.OK, consumeParams.getPurchaseToken())
                ));
            });
        }, threadPool.getExecutorService());
    }

    @Override
    public void validateAsync(@NonNull ValidateParams validateParams, @NonNull ValidateResponseListener listener) {
        // Silently ignored after close; the listener is not called.
        if (getBillingConnectionStateInternal().isClosed()) {
            return; // no-op
        }

        StartStopWatch totalWatch = getConfig().getCommon().isDebugEnabled()
                ? new StartStopWatch()
                : null;

        CompletableFuture<Either<BillingResult, String>> validateFuture = new CompletableFuture<>();

        // Decoding and the state check run on the executor so the caller's thread is never
        // blocked.
        CompletableFuture.runAsync(() -> {
            // Two failures are folded into one error path: an unparseable or empty token, and a
            // decoded token without an original order ID.
            DecodedPurchaseTokenPrivonor
                    .parse(validateParams.getPurchaseToken())
                    .flatMapRight(decodedPurchaseTokenOpt -> OptionalUtils.fold(
                            decodedPurchaseTokenOpt,
                            decodedPurchaseToken -> Either
                                    .ofOptional(
                                            decodedPurchaseToken.getOriginalOrderId(),
                                            () -> Error.of(
                                                    "Purchase doesn't have the original order ID associated with it (purchaseToken=%s)",
                                                    validateParams.getPurchaseToken()
                                            )
                                    )
                                    .mapRight(originalOrderId -> Pair.create(originalOrderId, decodedPurchaseToken)),
                            () -> Either.left(Error.of("A valid purchase token is required for validation"))
                    ))
                    .voidFold(
                            decodeError -> FutureUtils.completeAsLeft(validateFuture, decodeError.toBillingResult()),
                            orderIdAndToken -> {
                                final Long originalOrderId = orderIdAndToken.first;
                                final DecodedPurchaseTokenPrivonor decodedPurchaseToken = orderIdAndToken.second;

                                final IBillingConnectionStatePrivonor connectionState = getBillingConnectionStateInternal();
                                // Read once here; the store manager comes from this same snapshot.
                                if (connectionState.isAuthenticated()) {
                                    // Catches synchronous exceptions from starting the query;
                                    // asynchronous failures arrive through the error branch below.
                                    try {
                                        // A separate stopwatch times only the store order query in
                                        // debug mode.
                                        StartStopWatch queryWatch = totalWatch != null
                                                ? new StartStopWatch()
                                                : null;

                                        FutureUtils.voidFold(
                                                ((IAuthenticated) connectionState)
                                                        .getStoreManager()
                                                        .queryOrderAsync(originalOrderId),
                                                error -> {
                                                    // The detailed error is only logged; the listener
                                                    // receives a generic message naming the token.
                                                    Logger.errorD(error);
                                                    FutureUtils.completeAsLeft(
                                                            validateFuture,
                                                            Error.of("Failed to validate a purchase (purchaseToken=%s)", validateParams.getPurchaseToken())
                                                                    .toBillingResult()
                                                    );
                                                },
                                                orderInfo -> {
                                                    if (queryWatch != null) {
                                                        queryWatch.stop("[Validate] XStore order status", Logger::verbose);
                                                    }

                                                    // Only PAID and DONE count as owned; any other
                                                    // status, or no status at all, yields
                                                    // ITEM_NOT_OWNED.
                                                    Optional<OrderResponse.Status> orderStatus = Optional
                                                            .ofNullable(orderInfo.getStatus())
                                                            .filter(status -> status == OrderResponse.Status.PAID || status == OrderResponse.Status.DONE);

                                                    if (orderStatus.isPresent()) {
                                                        FutureUtils.completeAsRight(validateFuture, validateParams.getPurchaseToken());
                                                    } else {
                                                        FutureUtils.completeAsLeft(
                                                                validateFuture,
                                                                Error.of(
                                                                        "The specified purchase couldn't be validated (sku=%s originalOrderId=%s)",
                                                                        decodedPurchaseToken.getSkuNe(),
                                                                        originalOrderId
                                                                ).toBillingResult(BillingClient.BillingResponseCode.ITEM_NOT_OWNED)
                                                        );
                                                    }

                                                },
                                                threadPool.getExecutorService()
                                        );
                                    } catch (Exception e) {
                                        Error error = Error.of(e, "Failed to validate a purchase (purchaseToken=%s)", validateParams.getPurchaseToken());
                                        Logger.errorD(error);

                                        FutureUtils.completeAsLeft(
                                                validateFuture,
                                                error.toBillingResult()
                                        );
                                    }
                                } else {
                                    FutureUtils.completeAsLeft(
                                            validateFuture,
                                            BillingResult.forWrongState(
                                                    "Validate",
                                                    IAuthenticated.getStaticName(),
                                                    connectionState
                                            )
                                    );
                                }
                            }
                    );
        }, threadPool.getExecutorService());

        // Results are delivered on the main thread and dropped if the client has closed meanwhile.
        FutureUtils.ifCompleted(validateFuture, billingResult -> {
            if (totalWatch != null) {
                totalWatch.stop("[Validate] Total", Logger::verbose);
            }

            scheduleOnMainThread(() -> {
                getBillingConnectionStateInternal().ifNotClosed(() -> billingResult.voidFold(
                        error -> listener.onValidateResponse(error, null),
                        token -> listener.onValidateResponse(BillingResultHelper.OK, token)
                ));
            });
        }, threadPool.getExecutorService());
    }

    @Override
    public void endConnection() {
        ExecutorService executorService;

        synchronized (this) {
            IBillingConnectionStatePrivonor currentState = getBillingConnectionStateInternal();

            // Disconnected holds nothing to release and Closed has already been released, so both
            // skip the transition.
            if (!currentState.isClosed() && !currentState.isDisconnected()) {
                if (currentState instanceof IAuthenticated) {
                    IAuthenticated authState = (IAuthenticated)currentState;
                    // Only authenticated states can own an event manager, and it exists only when
                    // events are configured.
                    authState.getEventManager().ifPresent(PrivonorEventManager::shutdown);
                    Logger.debug("Shutdown the event manager..");
                }

                if(currentState.isConnected()) {
                    ((IConnected)currentState).getJWTCache().shutdown();
                }

                setBillingConnectionState(BillingConnectionStatePrivonor.Closed.getInstance());
                Logger.debug("Switched to '%s'", getBillingConnectionStateInternal());
            }

            // Captured under the lock, then shut down outside it. shutdownNow does not start
            // queued tasks and makes the executor reject new ones, so pending continuations of
            // this client stop being scheduled.
            executorService = threadPool.getExecutorService();
        }

        // The executor is shut down whether or not the state switched to closed
        executorService.shutdownNow();
    }

    @Override
    public void getBillingConfigAsync(@NonNull GetBillingConfigParams getBillingConfigParams, @NonNull BillingConfigResponseListener listener) {
        scheduleOnMainThread(() -> {
            listener.onBillingConfigResponse(BillingResultHelper.NOT_SUPPORTED, null);
        });
    }

    @Override
    public void queryProductDetailsAsync(@NonNull QueryProductDetailsParams params, @NonNull ProductDetailsResponseListener listener) {
        // Ignored after close; no listener call.
        if (getBillingConnectionStateInternal().isClosed()) {
            return; // no-op
        }

        ConfigWithoutIntegration.Common commonConfig = getConfig().getCommon();
        StartStopWatch totalWatch = commonConfig.isDebugEnabled()
                ? new StartStopWatch()
                : null;

        CompletableFuture<Either<BillingResult, AuthPayload>> authFuture = authenticateAsync(totalWatch != null
                ? sw -> sw.stop("[QueryProductDetails] Authenticated", Logger::verbose)
                : null
        );

        // An authentication failure is reported on the main thread, unless the client has closed
        // by then.
        FutureUtils.voidFold(
                authFuture,
                (BillingResult authError) -> scheduleOnMainThread(() -> getBillingConnectionStateInternal().ifNotClosed(() -> {
                    listener.onProductDetailsResponse(authError, null);
                })),
                authPayload -> {
                    // The signature identifies identical queries and is the key of the request
                    // cache.
                    final QueryProductDetailsParams.Signature signature = params.getSignature();

                    // The whole cache lookup, the possible state transition and the cache
                    // insertion happen under the lock, so two identical queries cannot both create
                    // a request.
                    synchronized (this) {
                        Optional<Either<AuthenticatedWithProducts, QueryProductsDetailsRequest>> connectionStateEither;

                        IBillingConnectionStatePrivonor internalConnectionState = getBillingConnectionStateInternal();
                        // The products state is tested first so an existing catalogue fetch is
                        // reused; the Authenticated branch below would start a new one.
                        if (internalConnectionState instanceof AuthenticatedWithProducts) {
                            AuthenticatedWithProducts authWithProductsConnectionState = ((AuthenticatedWithProducts)internalConnectionState);
                            HashMap<QueryProductDetailsParams.Signature, QueryProductsDetailsRequest> cachedRequests = authWithProductsConnectionState.productsRequests;
                            QueryProductsDetailsRequest cachedRequest = cachedRequests.get(signature);

                            // Joining a pending request: its reference count is raised and the
                            // replacement stored, since withIncRefCount hands back a new request
                            // object. With one query in flight, a second identical one raises the
                            // count by one and waits on the same future.
                            if (cachedRequest != null) {
                                cachedRequest = cachedRequest.withIncRefCount();
                                cachedRequests.replace(signature, cachedRequest);
                                connectionStateEither = Optional.of(Either.right(cachedRequest));

                                Logger.debug(
                                        "Found an existing pending request for products details in the cache (signature=%s refCount=%d)",
                                        signature,
                                        cachedRequest.refCount
                                );
                            } else {
                                // No pending request for this signature, so one is created further
                                // down from this state's catalogue future.
                                connectionStateEither = Optional.of(Either.left(authWithProductsConnectionState));

                                Logger.debug(
                                        "No existing pending request for products details could be found in the cache (signature=%s)",
                                        signature
                                );
                            }
                        } else if (internalConnectionState instanceof Authenticated) {
                            // First product query of the session. The locale is the override, or
                            // else the device default when fallback is enabled, or else none;
                            // virtual items are fetched in pages of 50 with the product-query
                            // retry profile and stop once the client is no longer authenticated.
                            Authenticated authConnectionState = ((Authenticated) internalConnectionState);
                            Optional<LocaleInfo> localeOptional = OptionalUtils.or(
                                    commonConfig.getLocaleOverride(),
                                    () ->  OptionalUtils.of(
                                            commonConfig.isFallbackToDeviceLocale(),
                                            LocaleInfo::getDefault
                                    )
                            );
                            AuthenticatedWithProducts newConnectionState = new AuthenticatedWithProducts(
                                    authConnectionState,
                                    FutureUtils.runWithRetry(
                                            () -> fetchVirtualItemsAsync(
                                                    50,
                                                    localeOptional.orElse(null),
                                                    (offset, limit) -> checkIfAuthenticatedForPagedFetcher(
                                                            offset,
                                                            limit,
                                                            getBillingConnectionStateInternal(),
                                                            "QueryProductDetails"
                                                    ),
                                                    authConnectionState.getStoreManager(),
                                                    commonConfig.isFetchPersonalizedProductsOnly(),
                                                    commonConfig.isUseGeoLocaleOnProductQuery(),
                                                    threadPool,
                                                    totalWatch != null
                                                            ? sw -> sw.stop("[QueryProductDetails] Fetched virtual items", Logger::verbose)
                                                            : null
                                            ),
                                            AsyncRetryScheduler.RetryPolicy.fromRetryPolicies(
                                                    commonConfig.getRetryPolicies(),
                                                    RetryPolicies::getQueryProductsRetryProfileOverride,
                                                    RetryProfile::getDefault
                                            ),
                                            threadPool.getExecutorService()
                                    )
                            );
                            // The new state already holds the running fetch, so concurrent queries
                            // that take the lock next find it in the branch above.
                            setBillingConnectionState(newConnectionState);
                            connectionStateEither = Optional.of(Either.left(newConnectionState));

                            Logger.debug("Fetching virtual items from the server (request_signature=%s)", signature);
                        } else {
                            // Any other state produces no request; the listener later gets a
                            // generic ERROR, and the debug message is suppressed if the client is
                            // closed.
                            connectionStateEither = Optional.empty();
                            internalConnectionState.ifNotClosed(() -> Logger.debug(
                                    MiscUtils.buildWrongConnectionStateErrorMessage(
                                            "[QueryProductDetails]",
                                            IAuthenticated.getStaticName(),
                                            internalConnectionState
                                    )
                            ));
                        }

                        // A right value is an existing cached request; a left value is a products
                        // state for which a new request is built and cached under the signature.
                        OptionalUtils.voidFold(
                                connectionStateEither
                                        .map(e -> e.getRightOr(productsState -> {
                                            QueryProductsDetailsRequest request = createQueryProductsDetailsRequest(
                                                    params,
                                                    productsState.fetchedVirtualItemsFuture,
                                                    commonConfig.isSkipNonExistentProductsOnQuery(),
                                                    threadPool,
                                                    totalWatch != null
                                                            ? sw -> sw.stop("[QueryProductDetails] Parsed virtual items", Logger::verbose)
                                                            : null
                                            );

                                            // Cached under the same signature used for lookups, so
                                            // identical later queries join this request until it
                                            // completes.
                                            productsState.productsRequests.put(params.getSignature(), request);
                                            Logger.debug("Created and cached a new unique product details request (signature=%s)", signature);

                                            return request;
                                        }))
                                ,
                                request -> {
                                    // When the request finishes, its reference is released under
                                    // the lock. A present result from withDecRefCount is stored
                                    // back; an empty one removes the entry, so the next identical
                                    // query builds a new request over the same catalogue future
                                    // instead of refetching.
                                    FutureUtils.ifCompleted(request.future, resultEither -> {
                                        synchronized (this) {
                                            // The cache is touched only if the state still carries
                                            // products; after a transition away, for example to
                                            // Closed, the release is skipped.
                                            if (getBillingConnectionStateInternal() instanceof AuthenticatedWithProducts) {
                                                HashMap<QueryProductDetailsParams.Signature, QueryProductsDetailsRequest> cachedRequests = ((AuthenticatedWithProducts) getBillingConnectionStateInternal()).productsRequests;
                                                QueryProductsDetailsRequest cachedRequest = cachedRequests.get(signature);

                                                if (cachedRequest != null) {
                                                    OptionalUtils.voidFold(cachedRequest.withDecRefCount(), decRef -> {
                                                        cachedRequests.replace(signature, decRef);
                                                        Logger.debug(
                                                                "Removed reference to the products details request (signature=%s refCount=%d)",
                                                                signature,
                                                                decRef.refCount
                                                        );
                                                    }, () -> {
                                                        cachedRequests.remove(signature);
                                                        Logger.debug(
                                                                "Removed the products details request from the cache (signature=%s)",
                                                                signature
                                                        );
                                                    });
                                                }
                                            }
                                        }

                                        // Stopped once per query, so each sharer logs its own
                                        // total.
                                        if (totalWatch != null) {
                                            totalWatch.stop("[QueryProductDetails] Total", Logger::verbose);
                                        }

                                        // Each caller that shared the request gets the shared
                                        // result through its own listener, provided the client is
                                        // still open.
                                        scheduleOnMainThread(() -> {
                                            getBillingConnectionStateInternal().ifNotClosed(() -> resultEither.voidFold(
                                                    createError -> listener.onProductDetailsResponse(createError, null),
                                                    products -> listener.onProductDetailsResponse(BillingResultHelper.OK, products)
                                            ));
                                        });
                                    }, threadPool.getExecutorService());
                                },
                                () -> {
                                    // Reached only when no request could be created, in other
                                    // words when the state was neither products-carrying nor
                                    // Authenticated.
                                    scheduleOnMainThread(() -> {
                                        getBillingConnectionStateInternal().ifNotClosed(() -> {
                                            listener.onProductDetailsResponse(
                                                    BillingResult.create(
                                                            BillingClient.BillingResponseCode.ERROR,
                                                            "Failed to create a product details query request"
                                                    ),
                                                    null
                                            );
                                        });
                                    });
                                }
                        );
                    }
                },
                threadPool.getExecutorService()
        );
    }

    @Override
    public void queryPurchaseHistoryAsync(@NonNull QueryPurchaseHistoryParams queryPurchaseHistoryParams, @NonNull PurchaseHistoryResponseListener listener) {
        scheduleOnMainThread(() -> {
            listener.onPurchaseHistoryResponse(BillingResultHelper.NOT_SUPPORTED, null);
        });
    }

    @Override
    public void queryPurchasesAsync(@NonNull QueryPurchasesParams params, @NonNull PurchasesResponseListener listener) {
        // A closed client ignores the call without notifying the listener.
        if (getBillingConnectionStateInternal().isClosed()) {
            return; // no-op
        }

        StartStopWatch totalWatch = getConfig().getCommon().isDebugEnabled()
                ? new StartStopWatch()
                : null;

        CompletableFuture<Either<BillingResult, AuthPayload>> authFuture = authenticateAsync(totalWatch != null
                ? sw -> sw.stop("[QueryPurchases] Authenticated", Logger::verbose)
                : null
        );

        CompletableFuture<Either<BillingResult, List<Purchase>>> queryFuture = FutureUtils.flatMapRight(authFuture, authPayload -> {
            // Looking up and installing the pending query is atomic, so two concurrent calls
            // cannot both start a query.
            synchronized (this) {
                IBillingConnectionStatePrivonor connectionState = getBillingConnectionStateInternal();
                if (connectionState instanceof IAuthenticated) {
                    final IAuthenticated authConnectionState = (IAuthenticated) connectionState;
                    CompletableFuture<Either<BillingResult, PrivonorPurchaseManager.QueryResult>> purchasesQueryFuture = authConnectionState
                            .getPurchasesQueryFuture()
                            .map(foundPendingFetchFuture -> {
                                Logger.debug("Found a pending purchases fetch request, waiting on it..");
                                return foundPendingFetchFuture;
                            })
                            .orElseGet(() -> {
                                Logger.debug("No pending purchases fetch request found, creating a new one..");

                                CompletableFuture<Either<BillingResult, PrivonorPurchaseManager.QueryResult>> pendingFuture = authConnectionState
                                        .getPurchaseManager()
                                        .query(
                                                authPayload.authenticatorWithToken.authToken,
                                                params,
                                                AsyncRetryScheduler.RetryPolicy.fromRetryPolicies(
                                                        getConfig().getCommon().getRetryPolicies(),
                                                        RetryPolicies::getQueryPurchasesRetryProfileOverride,
                                                        RetryProfile::getDefault
                                                ),
                                                threadPool,
                                                totalWatch != null
                                                        ? sw -> sw.stop("[QueryPurchases] Fetched purchases", Logger::verbose)
                                                        : null
                                        );
                                // Stored in the state so calls arriving before completion find it
                                // and join it.
                                setBillingConnectionState(authConnectionState.withPurchasesQueryFutureI(pendingFuture));

                                // On completion, if the state is still authenticated, whatever
                                // pending future it holds at that moment is cleared, so the next
                                // call starts a new query.
                                FutureUtils.ifCompleted(pendingFuture, queryResultEither -> {
                                    synchronized (this) {
                                        if (getBillingConnectionStateInternal() instanceof IAuthenticated) {
                                            IAuthenticated newAuthConnectionState = ((IAuthenticated)getBillingConnectionStateInternal());

                                            newAuthConnectionState.getPurchasesQueryFuture().ifPresent(currentFuture -> {
                                                Logger.debug("Removing existing pending purchases fetch request");
                                                setBillingConnectionState(newAuthConnectionState.withPurchasesQueryFutureI(null));
                                            });
                                        }
                                    }
                                }, threadPool.getExecutorService());

                                return pendingFuture;
                            });

                    // Both new and joined queries are reduced to the purchase list in QueryResult.
                    return FutureUtils.mapRight(purchasesQueryFuture, PrivonorPurchaseManager.QueryResult::getPurchases, threadPool.getExecutorService());
                } else {
                    // The error message is built for every non-authenticated state but logged only
                    // when the client is not closed.
                    Error wrongStateError = Error.of(MiscUtils.buildWrongConnectionStateErrorMessage("[QueryPurchases]", IAuthenticated.getStaticName(), connectionState));

                    connectionState.ifNotClosed(() -> Logger.errorD(wrongStateError));

                    return FutureUtils.completedAsLeft(wrongStateError.toBillingResult());
                }
            }
        }, threadPool.getExecutorService());

        // Results reach the listener on the main thread only while the client is still open.
        FutureUtils.ifCompleted(queryFuture, billingResult -> {
            if (totalWatch != null) {
                totalWatch.stop("[QueryPurchases] Total", Logger::verbose);
            }

            scheduleOnMainThread(() -> {
                getBillingConnectionStateInternal().ifNotClosed(() -> billingResult.voidFold(
                        billingError -> listener.onQueryPurchasesResponse(billingError, null),
                        purchases -> {
                            listener.onQueryPurchasesResponse(BillingResultHelper.OK, purchases);
                        }
                ));
            });
        }, threadPool.getExecutorService());
    }

    @Override
    public void startConnection(@NonNull BillingClientStateListener listener) {
        ConfigWithoutIntegration.Common commonConfig = getConfig().getCommon();

        // Measures from this call until the setup result is handled.
        StartStopWatch totalWatch = commonConfig.isDebugEnabled()
                ? new StartStopWatch()
                : null;

        // Empty means the client was closed during setup and nothing is reported. Left carries the
        // state found when the call arrived, for calls that do not start from Disconnected; right
        // carries the setup result.
        final CompletableFuture<Optional<Either<WrongConnectionState, Either<BillingResult, Connected>>>> connectFuture = new CompletableFuture<>();
        // The handler is attached before any completion, so every path below funnels through it.
        FutureUtils.ifCompleted(connectFuture, maybeConnectResult -> {
            maybeConnectResult.ifPresent(connectResult -> {
                connectResult.voidFold(
                        wrongState -> {
                            IBillingConnectionState internalState = wrongState.connectionState;

                            // A repeated call reports OK when already connected,
                            // ALREADY_CONNECTING during setup, SERVICE_DISCONNECTED after close,
                            // and an error naming the unexpected state otherwise.
                            if (internalState.isConnected()) {
                                Logger.warn("Client is already initialized. No need to re-initialize");

                                scheduleOnMainThread(() -> listener.onBillingSetupFinished(BillingResultHelper.OK));
                            } else if (internalState.isConnecting()) {
                                Logger.warn("Client is already being initialized");

                                scheduleOnMainThread(() -> listener.onBillingSetupFinished(BillingResultHelper.ALREADY_CONNECTING));

                            } else if (internalState.isClosed()) {
                                Logger.warn("Client has already been disposed of and cannot be re-used, create a new instance instead");

                                scheduleOnMainThread(() -> listener.onBillingSetupFinished(BillingResultHelper.SERVICE_DISCONNECTED));
                            } else {
                                Error error = Error.of(MiscUtils.buildWrongConnectionStateErrorMessage(
                                        "Client initialization has been attempted while in a",
                                        BillingConnectionStatePrivonor.Disconnected.getInstance().toString(),
                                        internalState
                                ));

                                Logger.warn(error.toString());

                                scheduleOnMainThread(() -> listener.onBillingSetupFinished(error.toBillingResult()));
                            }
                        },
                        setupResult -> {
                            // The setup outcome is handled on the main thread.
                            scheduleOnMainThread(() -> {
                                if (totalWatch != null) {
                                    totalWatch.stop("[StartConnection] Total", Logger::verbose);
                                }

                                setupResult.voidFold(
                                        error -> {
                                            // Setup has failed, release the client's resources
                                            endConnection();

                                            listener.onBillingSetupFinished(error);
                                        },
                                        connectedState -> {
                                            // Connected is adopted only if the state is still
                                            // Connecting; if it changed, for instance to Closed,
                                            // the result is only logged and the listener is not
                                            // called.
                                            synchronized (this) {
                                                IBillingConnectionStatePrivonor currentState = getBillingConnectionStateInternal();
                                                if (currentState.isConnecting()) {
                                                    setBillingConnectionState(connectedState);
                                                    listener.onBillingSetupFinished(BillingResultHelper.OK);

                                                    // With deferred authentication off, login starts
                                                    // eagerly so later operations usually find it done
                                                    // or in progress; its result is not reported here.
                                                    if (!commonConfig.isDeferredAuthenticationEnabled()) {
                                                        scheduleOnMainThread(() -> {
                                                            authenticateAsync(totalWatch != null
                                                                    ? sw -> sw.stop("[StartConnection] Authenticated", Logger::verbose)
                                                                    : null
                                                            );
                                                        });
                                                    }
                                                } else {
                                                    Logger.warn(BillingResult.forWrongState(
                                                            "StartConnection",
                                                            Connecting.getStaticName(),
                                                            currentState
                                                    ).toString());
                                                }
                                            }
                                        }
                                );
                            });
                        }
                );
            });
        }, threadPool.getExecutorService());

        synchronized (this) {
            final IBillingConnectionStatePrivonor currentState = getBillingConnectionStateInternal();

            // Only the Disconnected state starts setup; every other state is reported back through
            // connectFuture's left branch.
            if (currentState.isDisconnected()) {
                Logger.verbose("Client has started the initialization process (version: %s)", "3.0.43");

                // Set synchronously under the lock so a second call arriving at once sees
                // Connecting and gets ALREADY_CONNECTING.
                setBillingConnectionState(BillingConnectionStatePrivonor.Connecting.getInstance());

                CompletableFuture.runAsync(() -> {
                    synchronized (this) {
                        // Rechecked on the executor because endConnection may have run between
                        // scheduling and execution.
                        if (getBillingConnectionStateInternal().isConnecting()) {
                            final ConfigWithoutIntegration.Payments paymentsConfig = getConfig().getPayments();
                            // Present only when at least one of the two domains is set. With only
                            // a sandbox domain the pair is (empty, sandbox), and the production
                            // side keeps the library default.
                            final Optional<Pair<Optional<String>, Optional<String>>> domainConfig =
                                    Optional.ofNullable(paymentsConfig.getDomainOverrideConfig()).flatMap(domainOverrideConfig -> {
                                        Optional<String> productionDomainOpt = Optional.ofNullable(domainOverrideConfig.getProductionDomain());
                                        Optional<String> sandboxDomainOpt = Optional.ofNullable(domainOverrideConfig.getSandboxDomain());

                                        return OptionalUtils.of(
                                                productionDomainOpt.isPresent() || sandboxDomainOpt.isPresent(),
                                                () -> Pair.create(productionDomainOpt, sandboxDomainOpt)
                                        );
                                    });

                            // Completes after the overrides are applied on the main thread, or
                            // immediately when there are none, so later steps never race the
                            // global domain configuration.
                            final CompletableFuture<Void> domainFuture = new CompletableFuture<>();
                            OptionalUtils.voidFold(
                                    domainConfig,
                                    domains -> {
                                        // The same domain config is applied to both pay station
                                        // versions, process-wide.
                                        scheduleOnMainThread(() -> {
                                            PayStationDomainConfig config = PayStationDomainConfig.newBuilder()
                                                    .setProductionDomain(domains.first.orElse(null))
                                                    .setSandboxDomain(domains.second.orElse(null))
                                                    .build();

                                            XPayments.setCustomDomainConfig(CustomDomainConfig.newBuilder()
                                                    .setDomainConfig(XPayments.PayStationVersion.V3, config)
                                                    .setDomainConfig(XPayments.PayStationVersion.V4, config)
                                                    .build());

                                            Logger.debug(
                                                    "Applied domain overrides (production=%s sandbox=%s)",
                                                    domains.first.orElse("<default>"),
                                                    domains.second.orElse("<default>")
                                            );

                                            domainFuture.complete(null);
                                        });
                                    },
                                    () -> {
                                        domainFuture.complete(null);
                                    }
                            );

                            // The chain is: domain overrides, then browser settings and cache
                            // initialisation on the main thread, then creation of the JWT cache,
                            // whose failure becomes the setup error and whose success becomes the
                            // Connected state.
                            FutureUtils.ifCompleted(FutureUtils.map(FutureUtils.flatMap(domainFuture, ignored -> {
                                CompletableFuture<Void> cacheFuture = new CompletableFuture<>();
                                scheduleOnMainThread(() -> {
                                    try {
                                        ConfigWithoutIntegration.Payments.Activity payActivity = paymentsConfig.getActivity();
                                        if (payActivity instanceof ConfigWithoutIntegration.Payments.Activity.EmbeddedBrowser) {
                                            // Browser provider settings are applied globally through BrowserUtils
                                            ConfigWithoutIntegration.Payments.Activity.EmbeddedBrowser embeddedBrowser = ((ConfigWithoutIntegration.Payments.Activity.EmbeddedBrowser) payActivity);

                                            BrowserUtils.setUserBlacklistedProviders(embeddedBrowser.getBlacklistedProviders());
                                            BrowserUtils.setEmbeddedProviderBlacklistEnabled(embeddedBrowser.isInternalProviderBlacklistEnabled());
                                            BrowserUtils.setUserBlacklistedTWAProviders(embeddedBrowser.getBlacklistedTWAProviders());
                                            BrowserUtils.setEmbeddedTWAProviderBlacklistEnabled(embeddedBrowser.isInternalTWAProviderBlacklistEnabled());
                                            BrowserUtils.setUserProviderWeights(embeddedBrowser.getProviderWeights());
                                            BrowserUtils.setUserFallbackToFirstAvailableTWA(embeddedBrowser.isFallbackToFirstAvailableTWAProvider());
                                        }

                                        PayStationCache.Companion.getInstance(getContext()); // Initialize the cache
                                        Logger.debug("Initialized PayStation activity cache");
                                    } catch (Exception e) {
                                        Logger.warn(e, "Failed to initialize the PayStation cache");
                                    }

                                    cacheFuture.complete(null);
                                });

                                return cacheFuture;
                            }, threadPool.getExecutorService()), ignored -> {
                                // Errors are turned into a BillingResult and success is wrapped in
                                // a new Connected state for the handler above to adopt.
                                return JWTCache.create(getContext(), 0, null)
                                        .mapBoth(Error::toBillingResult, BillingConnectionStatePrivonor.Connected::new);
                            }, threadPool.getExecutorService()), connectCreateResult -> {
                                connectFuture.complete(Optional.of(Either.right(connectCreateResult)));
                            }, threadPool.getExecutorService());
                        } else {
                            // The state left Connecting before setup ran: if it is Closed nothing
                            // is reported; any other state becomes a setup failure, which makes
                            // the handler call endConnection.
                            connectFuture.complete(OptionalUtils.of(
                                    !getBillingConnectionStateInternal().isClosed(),
                                    () -> {
                                        return Either.right(
                                                Either.left(BillingResult.forWrongState(
                                                        "Connecting",
                                                        Connecting.getStaticName(),
                                                        getBillingConnectionStateInternal()
                                                ))
                                        );
                                    }
                            ));
                        }
                    }
                }, threadPool.getExecutorService());
            } else {
                // Reported without any asynchronous work.
                connectFuture.complete(Optional.of(Either.left(new WrongConnectionState(currentState))));
            }
        }
    }

    @Override
    public @NonNull IBillingConnectionState getBillingConnectionState() {
        return getBillingConnectionStateInternal();
    }

    @Override
    public @NonNull BillingResult isFeatureSupported(@BillingClient.FeatureType String feature) {
        switch (feature) {
            case "fff":
                return BillingResultHelper.OK;

            case "subscriptions":
                return BillingResultHelper.SUBSCRIPTIONS_UNSUPPORTED;

            case "priceChangeConfirmation":
                return BillingResultHelper.PRICE_CHANGE_CONFIRMATION_UNSUPPORTED;

            case "bbb":
                return BillingResultHelper.INAPP_MESSAGES_UNSUPPORTED;

            case "ggg":
                return BillingResultHelper.BILLING_CONFIG_UNSUPPORTED;

            case "subscriptionsUpdate":
                return BillingResultHelper.SUBSCRIPTIONS_UPDATE_UNSUPPORTED;

            case "jjj":
                return BillingResultHelper.ALTERNATE_BILLING_UNSUPPORTED;

            default:
                return BillingResultHelper.UNKNOWN_FEATURE;
        }
    }

    @Override
    public void getAuthenticationToken(@NonNull IAuthenticationTokenCallback callback) {
        if (getBillingConnectionStateInternal().isClosed()) {
            return;
        }

        StartStopWatch totalWatch = getConfig().getCommon().isDebugEnabled()
                ? new StartStopWatch()
                : null;

        CompletableFuture<Either<BillingResult, AuthPayload>> authFuture = authenticateAsync(totalWatch != null
                ? sw -> sw.stop("[GetAuthenticationToken] Authenticated", Logger::verbose)
                : null
        );

        FutureUtils.ifCompleted(authFuture, authResult -> {
            scheduleOnMainThread(() -> {
                authResult.voidFold(
                        error -> callback.onAuthenticationTokenReceived(error, null),
                        authPayload -> callback.onAuthenticationTokenReceived(BillingResultHelper.OK, authPayload.authenticatorWithToken.authToken)
                );
            });
        }, threadPool.getExecutorService());
    }

    private void setBillingConnectionState(IBillingConnectionStatePrivonor newConnectionState) {
        // Every call site holds the instance lock; the volatile field lets unlocked readers see
        // the change.
        connectionState = newConnectionState;
    }

    private IBillingConnectionStatePrivonor getBillingConnectionStateInternal() {
        return connectionState;
    }

    private CompletableFuture<Either<BillingResult, AuthPayload>> authenticateAsync(Consumer<StartStopWatch> cb) {
        // The stopwatch is created only when a callback wants the timing.
        StartStopWatch totalWatch = cb != null
                ? new StartStopWatch()
                : null;

        final Config.Integration.Privonor.Authentication authConfig = integration.getAuthentication();

        // The same authenticate retry policy serves the first login and every re-authentication.
        final AsyncRetryScheduler.RetryPolicy authenticationRetryPolicy = AsyncRetryScheduler.RetryPolicy.fromRetryPolicies(
                getConfig().getCommon().getRetryPolicies(),
                RetryPolicies::getAuthenticateRetryProfileOverride,
                RetryProfile::getDefault
        );

        // State inspection and the transition to an authenticated state are atomic with respect to
        // the other transitions in this class.
        synchronized (this) {
            IBillingConnectionStatePrivonor internalState = getBillingConnectionStateInternal();
            Either<CompletableFuture<Either<BillingResult, AuthPayload>>, IAuthenticated> connectionStateEither;

            // First authentication from Connected: start the login with retries and build the
            // managers that the authenticated state will own.
            if (internalState instanceof Connected) {
                Connected connectedState = ((Connected)internalState);
                Logger.debug("Performing initial authentication.");

                // The JWT cache created during setup is handed to the authenticator.
                CompletableFuture<Either<BillingResult, AuthPayload.WithNewToken>> authFuture = FutureUtils.runWithRetry(
                        () -> AuthenticatorFactory.authenticate(authConfig, getContext(), threadPool, connectedState.getJWTCache()),
                        authenticationRetryPolicy,
                        threadPool.getExecutorService()
                );

                // The events setting chooses the purchase manager: an event-driven manager when
                // configured, otherwise one that pages through the inventory.
                Optional<Config.Integration.Privonor.Events> eventsOpt = Optional.ofNullable(integration.getEvents());
                PrivonorEventManager privonorEventManager;
                PrivonorPurchaseManager purchaseManager;

                if (eventsOpt.isPresent()) {
                    Config.Integration.Privonor.Events events = eventsOpt.get();

                    Logger.debug(
                            "Created an event manager:\n" +
                                    "\tDefaultQueryPeriod=%s\n" +
                                    "\tQueryPeriodWhenExpecting=%s\n" +
                                    "\tHandleExternalFreePurchases=%s\n" +
                                    "\tHasCustomListener=%s",
                            events.getDefaultQueryPeriod() != null
                                    ? events.getDefaultQueryPeriod().getPeriodMillis() + "ms"
                                    : "off",
                            events.getQueryProfileIfExpectingPurchases() != null
                                    ? StringUtils.format(
                                    "%dms (timeout=%dms max_tick_count=%s)",
                                    events.getQueryProfileIfExpectingPurchases().getPeriod().getPeriodMillis(),
                                    events.getQueryProfileIfExpectingPurchases().getTimeoutMillis(),
                                    events.getQueryProfileIfExpectingPurchases().getMaxTickCount() > 0
                                            ? events.getQueryProfileIfExpectingPurchases().getMaxTickCount()
                                            : "n/a"
                            )
                                    : "off",
                            events.isExternalFreePurchaseHandlingEnabled() ? "yes" : "no",
                            events.getEventListener() != null
                    );

                    // Built with the shared focus monitor; when a default query period is set, it
                    // gets an infinite query profile under a fixed internal name.
                    privonorEventManager = new PrivonorEventManager(getConfig().getCommon(), focusMonitor, threadPool);
                    if (events.getDefaultQueryPeriod() != null) {
                        privonorEventManager.applyQueryProfile("__internal_default_query_profile__", EventQueryProfile.createInfinite(events.getDefaultQueryPeriod()));
                    }

                    // Purchases found by the event manager go straight to onPurchasesUpdated on
                    // the main thread, one purchase per call; errors are only logged.
                    purchaseManager = new PrivonorPurchaseManagerEvents(events, privonorEventManager, payload -> {
                        payload.voidFold(
                                error -> {
                                    Logger.error(error);
                                },
                                purchase -> {
                                    MainThreadScheduler.schedule(() -> {
                                        getListener().onPurchasesUpdated(BillingResultHelper.OK, Collections.singletonList(purchase));
                                    });
                                }
                        );
                    });

                    // The custom listener decides consumption: when onEvent returns true the event
                    // is CONSUMEd, otherwise the listener returns an empty result.
                    if (events.getEventListener() != null) {
                        privonorEventManager.addListener(event -> OptionalUtils.of(
                                events.getEventListener().onEvent(event),
                                () -> PrivonorEventManager.ListenerResult.CONSUME
                        ));
                    }
                } else {
                    privonorEventManager = null;
                    // Pages of 50; fetching stops as soon as the client is no longer
                    // authenticated.
                    purchaseManager = new PrivonorPurchaseManagerInventory(
                            50,
                            getConfig().getCommon().isCollapseRestoredMultiUnitPurchases(),
                            (offset, limit, sourceTag) -> checkIfAuthenticatedForPagedFetcher(
                                    offset,
                                    limit,
                                    getBillingConnectionStateInternal(),
                                    sourceTag
                            )
                    );
                }

                Logger.debug("Purchase query manager: " + purchaseManager.getClass().getSimpleName());

                // The auth future is wrapped so a failure schedules a return to Connected on the
                // main thread; a later call then starts a fresh first login instead of reusing the
                // failed one.
                connectionStateEither = Either.right(new Authenticated(
                            connectedState,
                            FutureUtils.mapLeft(authFuture, error -> {
                                Logger.errorD("Authentication failed: " + error.toString());

                                scheduleOnMainThread(() -> {
                                 synchronized (this) {
                                     // Reverts only if still authenticated, so a Closed state is
                                     // never overwritten.
                                     if (getBillingConnectionStateInternal().isAuthenticated()) {
                                         setBillingConnectionState(((IAuthenticated)getBillingConnectionStateInternal()).toConnected());
                                     }
                                 }
                                });

                                return error;
                            }, threadPool.getExecutorService()),
                            privonorEventManager,
                            purchaseManager,
                            new PrivonorStoreManager(integration.getAuthentication().getProjectId())
                        )
                );
            } else if (internalState instanceof IAuthenticated) {
                // Already authenticated: the existing login is shared or refreshed.
                IAuthenticated authenticatedState = ((IAuthenticated) internalState);

                Logger.debug("Already authenticated, re-using current state (or re-authenticating if needed)");
                CompletableFuture<Either<BillingResult, AuthPayload>> authFuture = authenticatedState.getAuthFuture();

                // A finished login is refreshed through reauthenticate with retries, chained so
                // that only a successful previous login is refreshed; a finished failure is
                // carried forward unchanged.
                if (authFuture.isDone()) {
                    connectionStateEither = Either.right(authenticatedState.withAuthFutureI(FutureUtils.flatMapRight(
                            authFuture,
                            (AuthPayload authPayload) -> FutureUtils.runWithRetry(
                                    () -> authPayload.authenticatorWithToken.reauthenticate(getContext(), threadPool),
                                    authenticationRetryPolicy,
                                    threadPool.getExecutorService()
                            ),
                            threadPool.getExecutorService()
                    )));
                } else {
                    // A login still in progress is shared as is, and the state is left untouched.
                    connectionStateEither = Either.left(authFuture);
                }
            } else {
                // From Disconnected, Connecting or Closed there is nothing to authenticate, so a
                // completed wrong-state failure is returned.
                connectionStateEither = Either.left(FutureUtils.completedAsLeft(BillingResult.forWrongState(
                        "Authentication",
                        Connected.getStaticName(),
                        internalState
                )));
            }

            // For a new or refreshed authenticated state, the auth future is extended with
            // initialisation before the state is stored. Only a WithNewToken payload runs
            // initPrivonor, updates the store manager's token and starts the event manager if
            // there is one; any other payload passes through unchanged.
            CompletableFuture<Either<BillingResult, AuthPayload>> resultFuture = connectionStateEither.getLeftOr(connectionStateRight -> {
                IAuthenticated newConnectionState = connectionStateRight.withAuthFutureI(FutureUtils.map(
                        connectionStateRight.getAuthFuture(),
                        authResult -> {
                            return authResult.flatMapRight(authPayload -> {
                                        if (authPayload instanceof AuthPayload.WithNewToken) {
                                            Either<BillingResult, AuthPayload> initResult = initPrivonor(
                                                    (AuthPayload.WithNewToken)authPayload,
                                                    authConfig.getProjectId(),
                                                    getConfig().getAnalytics(),
                                                    cb != null
                                                            ? sw -> sw.stop("[Authentication] Initialized Privonor", Logger::verbose)
                                                            : null
                                            );
                                            // Updated before the result of initPrivonor is
                                            // examined, so the store manager gets the new token
                                            // even when initialisation failed.
                                            connectionStateRight.getStoreManager().updateAuthToken(authPayload.authenticatorWithToken.authToken);

                                            return initResult.flatMapRight(inited -> OptionalUtils
                                                    .fold(
                                                            connectionStateRight.getEventManager(),
                                                            privonorEventManager -> privonorEventManager.start(
                                                                    authConfig.getProjectId(),
                                                                    inited.authenticatorWithToken.authToken
                                                            ).mapLeft(Error::toBillingResult),
                                                            Either::rightUnit
                                                    )
                                                    .mapRight(ignored -> inited));
                                        } else {
                                            return Either.right(authPayload);
                                        }
                            });
                        },
                        threadPool.getExecutorService()
                ));

                // The state is stored while the lock is still held, so concurrent callers see the
                // extended future and share it.
                setBillingConnectionState(newConnectionState);

                return newConnectionState.getAuthFuture();
            });

            // The timing callback runs when the future completes, whether authentication succeeded
            // or failed.
            if (cb != null) {
                resultFuture = FutureUtils.map(resultFuture, result -> {
                    cb.accept(totalWatch);
                    return result;
                }, threadPool.getExecutorService());
            }

            return resultFuture;
        }
    }

    private static RedirectUrl makePaymentRedirectUrl(Context context, ConfigWithoutIntegration.Payments paymentsConfig) {
        // A configured URI supplies its scheme and host, either of which may be null. Without one
        // the default is scheme app and host xpayment.<package>; for the package com.example.game
        // the host is xpayment.com.example.game.
        return Optional
                .ofNullable(paymentsConfig.getRedirectUri())
                .map(uri -> new RedirectUrl(uri.getScheme(), uri.getHost()))
                .orElseGet(() -> new RedirectUrl("app", "xpayment." + context.getPackageName()));
    }

    /**
     * Builds the full payment options from configuration and call parameters and asks the store
     * manager to create an order for the product. The future completes with an OrderInfo
     * describing the created order, or with a BillingResult error.
     */
    private static CompletableFuture<Either<BillingResult, OrderInfo>> createOrderAsync(
            BillingFlowParams params,
            BillingFlowParams.ProductDetailsParams skuDetailsParams,
            Integer quantity,
            Context context,
            AuthenticatorWithToken authenticator,
            ConfigWithoutIntegration.Common commonConfig,
            ConfigWithoutIntegration.Payments paymentsConfig,
            ConfigWithoutIntegration.Payments.Activity payActivity,
            PrivonorStoreManager storeManager,
            ThreadPool threadPool,
            String redirectNonce,
            Consumer<StartStopWatch> cb) {
        StartStopWatch totalWatch = cb != null
                ? new StartStopWatch()
                : null;

        CompletableFuture<Either<BillingResult, OrderInfo>> result = new CompletableFuture<>();

        final ProductDetails productDetails = skuDetailsParams.getProductDetails();

        // All option building and the order request run on the executor, so the caller only gets
        // the pending future.
        CompletableFuture.runAsync(
                () -> {
                    Logger.debug("Started creating an order for a product (sku=%s)", productDetails.getProductId());

                    // This reads the string redirect URL setting, a separate getter from the
                    // redirect URI read by makePaymentRedirectUrl.
                    final String redirectUri = paymentsConfig.getRedirectUrl();
                    Uri.Builder defaultRedirect = Uri.parse(
                            redirectUri != null
                                    ? redirectUri
                                    : "app://xpayment." + context.getPackageName()
                    ).buildUpon();

                    // The default redirect URL carries the payment nonce
                    if (redirectUri == null) {
                        // A custom redirect URL is left as configured and carries no nonce.
                        defaultRedirect.appendQueryParameter("__xrn", redirectNonce);
                    }

                    String finalRedirectUri = defaultRedirect.build().toString();
                    Logger.debug("Payments redirect URL: " + finalRedirectUri);

                    // Locale precedence is the explicit override, then the device default if
                    // fallback is enabled, then none, which leaves currency, language and country
                    // null.
                    Optional<LocaleInfo> localeOptional = OptionalUtils.or(
                            commonConfig.getLocaleOverride(),
                            () -> OptionalUtils.of(
                                    commonConfig.isFallbackToDeviceLocale(),
                                    LocaleInfo::getDefault
                            )
                    );
                    // Currency is sent only when the chosen locale provides a currency code.
                    String currency = localeOptional.flatMap(lc -> lc.getCurrencyCode().map(NonEmptyString::getString)).orElse(null);
                    String language = localeOptional.map(lc -> lc.getLocale().getLanguage()).orElse(null);
                    String country = localeOptional.map(lc -> lc.getLocale().getCountry()).orElse(null);

                    Logger.debug(
                            "PayStation settings:\n" +
                                    "   -> CurrencyCode: %s\n" +
                                    "   -> Language: %s",
                            NonEmptyString
                                    .of(currency)
                                    .map(NonEmptyString::toString)
                                    .orElse("n/a"),
                            NonEmptyString
                                    .of(language)
                                    .map(NonEmptyString::toString)
                                    .orElse("n/a")
                    );

                    // Library defaults that fill every UI field the configuration does not
                    // override.
                    UiProjectSetting uiDefaults            = DefaultInstances.UiProjectSettings.INSTANCE;
                    MobileSettings mobileDefaults          = DefaultInstances.MobileSettings.INSTANCE;
                    UiMobileProjectSettingHeader mobHeader = DefaultInstances.UiMobileProjectSettingHeader.INSTANCE;
                    UiDesktopProjectSettingHeader dskHeader = DefaultInstances.UiDesktopProjectSettingHeader.INSTANCE;
                    ConfigWithoutIntegration.Payments.Theme theme = paymentsConfig.getTheme();

                    // Each value is kept only when NonEmptyString.of accepts it; the payment
                    // method ID is a nullable Integer and is checked only for null.
                    Optional<NonEmptyString> customUserId = NonEmptyString.of(paymentsConfig.getCustomUserId());
                    Optional<NonEmptyString> customPayload = NonEmptyString.of(params.developerPayload);
                    Optional<NonEmptyString> customObfuscatedAccountId = NonEmptyString.of(params.obfuscatedAccountId);
                    Optional<NonEmptyString> customObfuscatedProfileId = NonEmptyString.of(params.obfuscatedProfileId);
                    Optional<Integer> customPaymentMethodId = Optional.ofNullable(params.paymentMethodId);
                    Optional<NonEmptyString> customExternalTransactionId = NonEmptyString.of(params.externalTransactionId);
                    // A tracking ID that fails to parse is logged and dropped, without failing the
                    // order.
                    Optional<TrackingId> customTrackingId = NonEmptyString
                            .of(params.trackingId)
                            .map(maybeTrackingId -> {
                                try {
                                    return TrackingId.parse(maybeTrackingId.getString());
                                } catch (Exception e) {
                                    Logger.error(Error.of("Invalid tracking ID (id=%s):\n  %s", maybeTrackingId, e.getMessage()));
                                    return null;
                                }
                            })
                            .filter(Objects::nonNull);

                    // Custom parameters are sent only when at least one is present. The payment
                    // method ID is not part of this set; it goes into the project settings
                    // instead.
                    Optional<CustomParameters> customParameters = OptionalUtils.of(
                            customUserId.isPresent() ||
                                    customPayload.isPresent() ||
                                    customObfuscatedAccountId.isPresent() || customObfuscatedProfileId.isPresent() ||
                                    customExternalTransactionId.isPresent() || customTrackingId.isPresent(),
                            () -> {
                                CustomParameters.Builder customParametersBuilder = new CustomParameters.Builder();
                                customUserId.ifPresent(userId -> customParametersBuilder.addParam(CustomParams.CUSTOM_USER_ID, new CustomParameters.Value.String(userId.getString())));
                                customPayload.ifPresent(payload -> customParametersBuilder.addParam(CustomParams.CUSTOM_PAYLOAD, new CustomParameters.Value.String(payload.getString())));
                                customObfuscatedAccountId.ifPresent(obfuscatedAccountId -> customParametersBuilder.addParam(CustomParams.CUSTOM_OBFUSCATED_ACCOUNT_ID, new CustomParameters.Value.String(obfuscatedAccountId.getString())));
                                customObfuscatedProfileId.ifPresent(obfuscatedProfileId -> customParametersBuilder.addParam(CustomParams.CUSTOM_OBFUSCATED_PROFILE_ID, new CustomParameters.Value.String(obfuscatedProfileId.getString())));
                                customExternalTransactionId.ifPresent(externalTransactionId -> customParametersBuilder.addParam(CustomParams.CUSTOM_EXTERNAL_TRANSACTION_ID, new CustomParameters.Value.String(externalTransactionId.getString())));
                                customTrackingId.ifPresent(trackingId -> customParametersBuilder.addParam(CustomParams.CUSTOM_TRACKING_ID, new CustomParameters.Value.String(trackingId.getValue())));
                                return customParametersBuilder.build();
                            }
                    );

                    // Close button visibility follows the explicit config; without one the button
                    // shows unless the activity is Custom Tabs. So with no close-button config and
                    // Custom Tabs, visibility is false.
                    MobileSettings realMobileSettings = new MobileSettings(
                            mobileDefaults.getMode(),
                            new UiMobileProjectSettingHeader(
                                    OptionalUtils.fold(
                                            Optional.ofNullable(paymentsConfig.getCloseButton()),
                                            ConfigWithoutIntegration.Payments.CloseButton::isVisible,
                                            () -> !Optional
                                                    .ofNullable(paymentsConfig.getActivity())
                                                    .filter(ConfigWithoutIntegration.Payments.Activity::isCustomTabs)
                                                    .isPresent()
                                    ),
                                    mobHeader.getCloseButtonIcon()
                            ),
                            mobileDefaults.getFooter()
                    );

                    // Desktop settings are built only when the show-logo flag is set, copying
                    // every default header field except the logo flag; otherwise the UI defaults'
                    // desktop settings are used.
                    Optional<DesktopSettings> realDesktopSettings = Optional
                            .ofNullable(paymentsConfig.isShowLogoEnabled())
                            .map((Boolean isShowLogoEnabled) -> new DesktopSettings(
                                    new UiDesktopProjectSettingHeader(
                                            dskHeader.isVisible(),
                                            isShowLogoEnabled,
                                            dskHeader.getVisibleName(),
                                            dskHeader.getVisiblePurchase(),
                                            dskHeader.getType(),
                                            dskHeader.getCloseButton(),
                                            dskHeader.getCloseButtonIcon()
                                    )
                            ));

                    // Theme size and style replace the defaults only when configured; every other
                    // UI field comes from the defaults.
                    UiProjectSetting ui = new UiProjectSetting(
                            Optional
                                    .ofNullable(theme.getSize())
                                    .map(ConfigWithoutIntegration.Payments.Theme::sizeToString)
                                    .orElseGet(uiDefaults::getSize),
                            Optional
                                    .ofNullable(theme.getStyle())
                                    .map(ConfigWithoutIntegration.Payments.Theme.Style::toString)
                                    .orElse(uiDefaults.getTheme()),
                            uiDefaults.getVersion(),
                            realDesktopSettings.orElseGet(uiDefaults::getDesktop),
                            realMobileSettings,
                            uiDefaults.getLicenseUrl(),
                            uiDefaults.getMode(),
                            uiDefaults.getUserAccount(),
                            uiDefaults.getGpQuickPaymentButton()
                    );

                    // Without a configured condition, the value 3 is passed to
                    // redirectConditionToString.
                    SettingsRedirectPolicy redirectPolicy = new SettingsRedirectPolicy(
                            ConfigWithoutIntegration.Payments.redirectConditionToString(Optional.ofNullable(paymentsConfig.getRedirectCondition()).orElse(3)),
                            Optional.ofNullable(paymentsConfig.getRedirectTimeoutSecs()).orElse(3), // 3 seconds by default
                            "any",
                            paymentsConfig.getRedirectButtonText()
                    );

                    // The external transaction token goes both into the SDK token settings and
                    // into the create-order request.
                    Optional<String> externalTransactionToken = Optional.ofNullable(params.externalTransactionToken);

                    // The activity is folded in the order external browser, WebView, Custom Tabs,
                    // trusted web activity, each mapped to the matching BrowserType.
                    BrowserType browserType = payActivity.fold(
                            () -> BrowserType.EXTERNAL,
                            () -> BrowserType.WEB_VIEW,
                            () -> BrowserType.CUSTOM_TABS,
                            twa -> BrowserType.TRUSTED_WEB_ACTIVITY
                    );
                    SDKTokenSettings sdkTokenSettings = new SDKTokenSettings(externalTransactionToken.orElse(null), browserType);
                    Logger.debug("BrowserType: %s (activity=%s)", browserType, payActivity);

                    PaymentProjectSettings settings = new PaymentProjectSettings(
                            ui,
                            customPaymentMethodId.orElse(null),
                            finalRedirectUri,
                            redirectPolicy,
                            params.externalTransactionId,
                            paymentsConfig.isBuyButtonSolutionEnabled() ? Solution.BuyButton.INSTANCE : null,
                            sdkTokenSettings,
                            paymentsConfig.isEmailCollectionConsentOptInEnabled()
                    );

                    // May be null, which is logged as n/a and passed on as is.
                    InstallSource installSource = InstallSource.detect(context);
                    Logger.debug("InstallSource: " + Optional.ofNullable(installSource).map(Object::toString).orElse("n/a"));

                    PaymentOptions paymentOptions = new PaymentOptions(
                            currency,
                            language,
                            country,
                            commonConfig.isSandboxEnabled(),
                            settings,
                            customParameters.orElse(null),
                            customTrackingId.orElse(null),
                            installSource
                    );

                    // A null quantity means 1, and that is what createOrderForFlow always passes.
                    int correctQuantity = quantity != null ? quantity : 1;
                    FutureUtils.voidFold(
                            storeManager.createOrderBySkuAsync(productDetails.getProductId(), paymentOptions, correctQuantity, externalTransactionToken.orElse(null)),
                            error -> {
                                // When the error message contains the marker [0401-2000], a hint
                                // about the external transaction ID setting is appended to the log
                                // line; the reported BillingResult carries only the error itself.
                                Optional<String> possibleHelpfulHint = Optional
                                        .of(error.message)
                                        .flatMap(errorMessage -> {
                                            return OptionalUtils.of(
                                                    errorMessage.contains("[0401-2000]"),
                                                    () -> StringUtils.format(
                                                            "This might be related to the fact that the item you're trying to purchase has the `Use transaction's external ID` setting enabled in the Publisher Account, but you're not specifying the ID via `%s.%s`, see https://developers.privonor.com/doc/pay-station/references/faq/#faq_payments_q_new_transaction_external_id for more information",
                                                            "BillingFlowParams",
                                                            BillingFlowParams.ProductDetailsParams.class.getSimpleName()
                                                    )
                                            );
                                        });

                                Logger.error(
                                        "Failed to create an order on Privonor (sku=%s): %s%s",
                                        productDetails.getProductId(),
                                        error,
                                        possibleHelpfulHint.map(hint -> " (" + hint + ")").orElse("")
                                );

                                FutureUtils.completeAsLeft(
                                        result,
                                        Error.of(
                                                "Failed to create order for an item (sku=%s): %s",
                                                productDetails.getProductId(),
                                                error
                                        ).toBillingResult()
                                );
                            },
                            response -> {
                                Logger.debug(
                                        "Successfully created an order on Privonor (sku=%s order_id=%d access_token=%s)",
                                        productDetails.getProductId(),
                                        response.getOrderId(),
                                        response.getToken()
                                        );

                                // The create-order timing is reported only after the order exists.
                                if (totalWatch != null) {
                                    cb.accept(totalWatch);
                                }

                                // An empty product ID is reported as ITEM_UNAVAILABLE even though
                                // the order has already been created on the server.
                                OptionalUtils.voidFold(
                                        NonEmptyString.of(productDetails.getProductId()),
                                        productId -> {
                                            FutureUtils.completeAsRight(
                                                    result,
                                                    new OrderInfo(
                                                            response.getOrderId(),
                                                            new AccessToken(response.getToken()),
                                                            productId,
                                                            correctQuantity,
                                                            params.developerPayload,
                                                            params.externalTransactionId,
                                                            params.obfuscatedAccountId,
                                                            params.obfuscatedProfileId,
                                                            payActivity
                                                    )
                                            );
                                        },
                                        () -> {
                                            FutureUtils.completeAsLeft(
                                                    result,
                                                    BillingResult.create(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE, "Product doesn't have a valid SKU specified")
                                            );
                                        }
                                );
                            },
                            threadPool.getExecutorService()
                    );
                },
                threadPool.getExecutorService()
        );

        return result;
    }

    /**
     * Fetches the whole virtual item catalogue page by page, tagging each item with a locale. The
     * future completes with all the items, or with ITEM_UNAVAILABLE when the fetcher returns
     * nothing.
     */
    private static CompletableFuture<Either<BillingResult, List<FetchedVirtualItem>>> fetchVirtualItemsAsync(
            int initialCount,
            LocaleInfo requestLocaleInfo,
            BiFunction<Integer, Integer, Boolean> cancellationCallback,
            PrivonorStoreManager storeManager,
            boolean personalizedOnly,
            boolean requestGeoLocale,
            ThreadPool threadPool,
            Consumer<StartStopWatch> cb) {
        StartStopWatch totalWatch = cb != null
                ? new StartStopWatch()
                : null;

        // Clamps the page size to between 0 and 50; for example 80 becomes 50 and -5 becomes 0.
        initialCount = Math.max(0, Math.min(initialCount, 50));

        Optional<LocaleInfo> maybeLocaleInfo = Optional.ofNullable(requestLocaleInfo);

        String language = maybeLocaleInfo.map(lc -> lc.getLocale().getLanguage()).orElse(null);
        String country = maybeLocaleInfo.map(lc -> lc.getLocale().getCountry()).orElse(null);

        Logger.debug(
                "Fetching all virtual items (requested_locale=%s request_geo_locale=%b)",
                maybeLocaleInfo.map(LocaleInfo::toString).orElse("n/a"),
                requestGeoLocale
        );

        // For each page the fetcher supplies an offset and limit, and every page first asks the
        // cancellation callback whether to go on.
        return FutureUtils.map(PagedFetcher.fetch(initialCount, threadPool.getExecutorService(), (offset, limit) -> {
            // A true from the callback ends the fetch with no further items, as when the client
            // stops being authenticated.
            if (cancellationCallback.apply(offset, limit)) {
                return CompletableFuture.completedFuture(PagedFetcher.FetchResult.forFinished());
            } else {
                return FutureUtils.fold(
                        storeManager.queryVirtualItemsAsync(
                                limit,
                                offset,
                                language,
                                null,
                                country,
                                requestGeoLocale,
                                personalizedOnly
                        ),
                        error -> {
                            // A page error is only logged and ends the fetch instead of failing
                            // the future.
                            Logger.errorD(error);
                            return PagedFetcher.FetchResult.forFinished();
                        },
                        fetchedVirtualItems -> {
                            // The response's geo locale, when present, takes precedence over the
                            // requested locale for every item of the page.
                            List<FetchedVirtualItem> virtualItems = fetchedVirtualItems.getItems().stream()
                                    .map(remoteVirtualItem -> {
                                        return new FetchedVirtualItem(
                                                remoteVirtualItem,
                                                OptionalUtils.or(
                                                        Optional.ofNullable(fetchedVirtualItems.getGeoLocale()),
                                                        () -> maybeLocaleInfo.map(LocaleInfo::getLocale)
                                                ).orElse(null)
                                        );
                                    })
                                    .collect(Collectors.toList());

                            // The server's hasMore flag decides whether another page is requested.
                            if (fetchedVirtualItems.getHasMore()) {
                                return PagedFetcher.FetchResult.forContinue(virtualItems);
                            } else {
                                return PagedFetcher.FetchResult.forFinished(virtualItems);
                            }

                        },
                        threadPool.getExecutorService()
                );
            }
        }), optFetched -> {
            if (cb != null) {
                cb.accept(totalWatch);
            }

            // An empty Optional from the fetcher becomes ITEM_UNAVAILABLE; a present list, even an
            // empty one, is passed on.
            return Either.ofOptional(
                    optFetched,
                    () -> BillingResult.create(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE, "No products available")
            );
        }, threadPool.getExecutorService());
    }

    /**
     * Turns the shared catalogue future into the products a query asked for, wrapped in a
     * cacheable request. Missing products are skipped with a warning or fail the whole query, and
     * a query that ends up with no products at all fails with ITEM_UNAVAILABLE.
     */
    private static QueryProductsDetailsRequest createQueryProductsDetailsRequest(
            QueryProductDetailsParams queryParams,
            CompletableFuture<Either<BillingResult, List<FetchedVirtualItem>>> fetchedVirtualItemsFuture,
            boolean skipNonExistentProducts,
            ThreadPool threadPool,
            Consumer<StartStopWatch> cb) {
        StartStopWatch totalWatch = cb != null
                ? new StartStopWatch()
                : null;

        CompletableFuture<Either<BillingResult, List<ProductDetails>>> queryFuture = FutureUtils.map(
                fetchedVirtualItemsFuture,
                fetchedItemsEither -> {
                    Either<BillingResult, List<ProductDetails>> parseEither = fetchedItemsEither.flatMapRight(fetchedVirtualItems -> {
                        // Item dumps are built only when debug logging is enabled.
                        if (Logger.isAllowed(LogLevel.DEBUG)) {
                            Logger.debug(
                                    "Fetched %d virtual item(s): [\n%s\n]",
                                    fetchedVirtualItems.size(),
                                    ListUtils.reduceToString(fetchedVirtualItems, item -> {
                                        return "    -> sku=" + item.getVirtualItem().getSku() +
                                                "|type=" + item.getVirtualItem().getType() +
                                                "|price=" + Optional.ofNullable(item.getVirtualItem().getPrice())
                                                .flatMap(price -> Optional.ofNullable(price.getAmountDecimal()).map(amount -> String.valueOf(amount) + ";" + price.getCurrencyId()))
                                                .orElse("n/a") +
                                                "|locale=" + item.getLocale().map(Locale::toString).orElse("n/a");
                                    }, "\n")
                            );
                        }

                        // A parallel reduction with an empty-list identity: each requested product
                        // is looked up by SKU among the fetched items, and the combiner joins
                        // partial lists left before right. The first error stops further additions
                        // on its branch.
                        return queryParams
                                .getProductList()
                                .parallelStream()
                                .reduce(
                                        Either.<BillingResult, List<ProductDetails>>right(Collections.emptyList()),
                                        (resultEither, requestedProduct) -> resultEither.flatMapRight(resultProductsList -> {
                                            // findFirst keeps the earliest matching item in list
                                            // order even on a parallel stream, so duplicate SKUs
                                            // resolve to the first listed.
                                            return fetchedVirtualItems
                                                    .parallelStream()
                                                    .filter(fetchedItem -> TextUtils.equals(fetchedItem.getVirtualItem().getSku(), requestedProduct.getProductId()))
                                                    .findFirst()
                                                    .map(fetchedVirtualItem -> {
                                                        return ProductDetails
                                                                .fromFetchedVirtualItem(fetchedVirtualItem)
                                                                .mapRight(productDetails -> ListUtils.append(resultProductsList, productDetails));
                                                    })
                                                    .orElseGet(() -> {
                                                        String errorMessage = StringUtils.format(
                                                                "Requested product (sku=%s) not available",
                                                                requestedProduct.getProductId()
                                                        );

                                                        // With skipping on, a missing product is just left
                                                        // out; requesting [a, b] with only a fetched gives
                                                        // [a]. With skipping off the same request fails with
                                                        // ITEM_UNAVAILABLE.
                                                        if (skipNonExistentProducts) {
                                                            Logger.warn(errorMessage);
                                                            return Either.right(resultProductsList);
                                                        } else {
                                                            return Either.left(Error
                                                                    .of(errorMessage)
                                                                    .toBillingResult(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE));
                                                        }
                                                    });
                                        }),
                                        (left, right) -> {
                                            return left.flatMapRight(leftProducts -> right.mapRight(rightProducts -> ListUtils.concat(leftProducts, rightProducts)));
                                        }
                                )
                                .flatMapRight(resultProducts -> {
                                    // Even with skipping on, a query that matches nothing fails,
                                    // naming every requested product ID.
                                    if (resultProducts.isEmpty()) {
                                        return Either.left(Error.of(
                                                "No requested products could be fetched [%s]",
                                                ListUtils.reduceToString(queryParams.getProductList(), QueryProductDetailsParams.Product::getProductId)
                                        ).toBillingResult(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE));
                                    }

                                    return Either.right(resultProducts);
                                });
                    });

                    if (cb != null) {
                        cb.accept(totalWatch);
                    }

                    return parseEither;
                },
                threadPool.getExecutorService()
        );

        // The reference count the request starts with is defined by QueryProductsDetailsRequest.
        return new QueryProductsDetailsRequest(queryFuture);
    }

    /**
     * Runs only for a newly obtained token: it sets the analytics identity, then initialises the
     * inventory module with the project ID and token. Any exception from either step becomes an
     * ERROR result and skips the timing callback.
     */
    private static Either<BillingResult, AuthPayload> initPrivonor(AuthPayload.WithNewToken authPayload, ProjectId projectId, ConfigWithoutIntegration.Analytics analytics, Consumer<StartStopWatch> cb) {
        StartStopWatch totalWatch = cb != null
                ? new StartStopWatch()
                : null;

        AuthToken authToken = authPayload.authenticatorWithToken.authToken;
        try {
            initPrivonorAnalytics(analytics);
            XInventory.init(projectId.value, authToken.getValue().toString());
        } catch (Exception e) {
            return Either.left(Error.of(e, "Failed to initialize Privonor subsystems").toBillingResult());
        }

        Logger.verbose("Initialized Privonor subsystems.");

        if (totalWatch != null) {
            cb.accept(totalWatch);
        }

        return Either.right(authPayload);
    }

    /**
     * Applies the same SDK name, version and engine values to the login, store, inventory and
     * payments modules; a missing engine or engine version is sent as an empty string.
     */
    private static void initPrivonorAnalytics(ConfigWithoutIntegration.Analytics analytics) {
        String engine        = Optional.ofNullable(analytics.getGameEngine()).orElse("");
        String engineVersion = Optional.ofNullable(analytics.getGameEngineVersion()).orElse("");

        com.privonor.android.login.util.AnalyticsUtils.setSdk("mobile");
        com.privonor.android.login.util.AnalyticsUtils.setSdkVersion("3.0.43");
        com.privonor.android.login.util.AnalyticsUtils.setGameEngine(engine);
        com.privonor.android.login.util.AnalyticsUtils.setGameEngineVersion(engineVersion);

        com.privonor.android.store.util.AnalyticsUtils.setSdk("mobile");
        com.privonor.android.store.util.AnalyticsUtils.setSdkVersion("3.0.43");
        com.privonor.android.store.util.AnalyticsUtils.setGameEngine(engine);
        com.privonor.android.store.util.AnalyticsUtils.setGameEngineVersion(engineVersion);

        com.privonor.android.inventory.util.AnalyticsUtils.setSdk("mobile");
        com.privonor.android.inventory.util.AnalyticsUtils.setSdkVersion("3.0.43");
        com.privonor.android.inventory.util.AnalyticsUtils.setGameEngine(engine);
        com.privonor.android.inventory.util.AnalyticsUtils.setGameEngineVersion(engineVersion);

        com.privonor.android.payments.util.AnalyticsUtils.setSdk("mobile");
        com.privonor.android.payments.util.AnalyticsUtils.setSdkVersion("3.0.43");
        com.privonor.android.payments.util.AnalyticsUtils.setGameEngine(engine);
        com.privonor.android.payments.util.AnalyticsUtils.setGameEngineVersion(engineVersion);
    }

    /**
     * Used as a paged-fetch cancellation test: true means stop. The answer depends only on whether
     * the state passed in is authenticated; the offset and limit play no part in it.
     */
    private static boolean checkIfAuthenticatedForPagedFetcher(int offset, int limit, IBillingConnectionStatePrivonor currentConnectionState, String sourceTag) {
        if (!currentConnectionState.isAuthenticated()) {
            Logger.verbose(
                    "[%s] Stopping the fetching process due to the connection state not being '%s' anymore",
                    sourceTag,
                    Authenticated.getStaticName()
            );

            return true;
        }

        return false;
    }

    /**
     * Builds the single purchase for a paid order, signed from the invoice and order IDs. A null
     * signature and any exception raised while building both end in a BillingResult error naming
     * the SKU, quantity and both IDs.
     */
    private static Either<BillingResult, List<Purchase>> createBillingFlowResult(
            OrderInfo orderInfo,
            long invoiceId
    ) {
        try {
            UUID signature = Purchase.generateSignature(invoiceId, orderInfo.orderId);
            if (signature == null) {
                throw new Exception("Failed to generate a signature for a payment result");
            }

            return Purchase
                    .createForPrivonor(
                            orderInfo.skuNe,
                            orderInfo.quantity,
                            signature,
                            invoiceId,
                            orderInfo.orderId,
                            orderInfo.developerPayload,
                            orderInfo.externalTransactionId,
                            orderInfo.obfuscatedAccountId,
                            orderInfo.obfuscatedProfileId,
                            null, // price
                            null // priceCurrencyCode
                    )
                    .mapRight(Collections::singletonList);
        } catch (Exception e) {
            return Either.left(Error.of(
                    "Failed to create a payment result (sku=%s quantity=%d invoice_id=%d order_id=%d):\n" +
                            "  %s",
                    orderInfo.skuNe,
                    orderInfo.quantity,
                    invoiceId,
                    orderInfo.orderId,
                    e.getMessage()
            ).toBillingResult());
        }
    }

    /**
     * Polls the order status behind an access token until an invoice reaches a final state. Each
     * attempt either finishes with a CANCELED or finished invoice, asks to try again, or
     * terminates on a fetch error. When attempts run out, the caller's supplier provides the
     * result, or a generic error if no supplier was given.
     */
    private static CompletableFuture<Either<BillingResult, Server.OrderStatusInfo.Invoice>> queryInvoiceStatusAsync(
            AccessToken accessToken,
            Long expectedInvoiceId,
            boolean sandbox,
            AsyncRetryScheduler.RetryPolicy retryPolicy,
            AsyncRetryScheduler.Canceller canceller,
            Supplier<BillingResult> errorToBillingResultCallback,
            ThreadPool threadPool
    ) {
        Logger.debug(
                "Requesting invoice status (access_token=%s expected_invoice_id=%s)..",
                accessToken.getToken(),
                Optional.ofNullable(expectedInvoiceId).map(String::valueOf).orElse("n/a")
        );

        // A null policy falls back to the default retry profile.
        retryPolicy = retryPolicy == null
                ? AsyncRetryScheduler.RetryPolicy.fromProfile(RetryProfile.getDefault())
                : retryPolicy;

        // Remembers the last non-final status seen and how many consecutive attempts repeated it;
        // it feeds the waiting log message.
        AtomicReference<Pair<InvoicesDataResponse.Status, Integer>> lastKnownStatus = new AtomicReference<>();

        return FutureUtils.map(
            AsyncRetryScheduler.run(
                retryPolicy.withOnExhausted(() -> {
                    Logger.warnD(
                            "Were unable to get a final invoice status after multiple attempts, the order was either unexpectedly canceled or got stuck in processing " +
                                    "(access_token=%s expected_invoice_id=%s)",
                            accessToken.getToken(),
                            Optional.ofNullable(expectedInvoiceId).map(String::valueOf).orElse("n/a")
                    );

                    return OptionalUtils.fold(
                            Optional.ofNullable(errorToBillingResultCallback),
                            Supplier::get,
                            () -> Error.of(
                                    "Exhausted all attempts to query actual invoice status (token=%s)",
                                    accessToken.getToken()
                            ).toBillingResult()
                    );
                }),
                canceller,
                () -> {
                    Logger.debug(
                            "Trying to acquire invoice status (access_token=%s expected_invoice_id=%s)",
                            accessToken.getToken(),
                            Optional.ofNullable(expectedInvoiceId).map(String::valueOf).orElse("n/a")
                    );

                    return FutureUtils.fold(
                            Server.queryOrderStatusAsync(accessToken, sandbox, threadPool.getExecutorService()),
                            error -> Either.left(AsyncRetryScheduler.Action.forTerminate(Error.of(
                                    "Failed to fetch invoice status (access_token=%s expected_invoice_id=%s): '%s'",
                                    accessToken.getToken(),
                                    Optional.ofNullable(expectedInvoiceId).map(String::valueOf).orElse("n/a"),
                                    error
                            ))),
                            orderStatus -> {
                                List<Server.OrderStatusInfo.Invoice> rawInvoices;

                                // An empty invoice list is treated as a cancellation with the
                                // synthetic invoice ID -1.
                                if (orderStatus.getInvoices().isEmpty()) {
                                    // No invoices yet: treated as canceled without an invoice ID
                                    rawInvoices = Collections.singletonList(new Server.OrderStatusInfo.Invoice(
                                            InvoicesDataResponse.Status.CANCELED,
                                            -1, // Checker uses a check `!= -1` when not queried explicitly
                                            null
                                    ));
                                } else {
                                    rawInvoices = orderStatus.getInvoices();
                                }

                                // Picks the first invoice that is CANCELED or in a finished
                                // status; otherwise it records the last invoice's status and
                                // returns empty so the attempt is retried.
                                Function<List<Server.OrderStatusInfo.Invoice>, Optional<Server.OrderStatusInfo.Invoice>> getResultInvoice = (List<Server.OrderStatusInfo.Invoice> invoices) -> OptionalUtils
                                        .or(
                                                invoices
                                                        .stream()
                                                        .filter(invoice -> invoice.getStatus() == InvoicesDataResponse.Status.CANCELED || invoice.getStatus().isFinishedStatus())
                                                        .findFirst(),
                                                () -> {
                                                    // An empty list, such as when no invoice matches the
                                                    // expected ID, simply waits for the next attempt.
                                                    if (invoices.isEmpty()) {
                                                        return Optional.empty();
                                                    }

                                                    InvoicesDataResponse.Status lastStatus = invoices.get(invoices.size() - 1).getStatus();
                                                    Pair<InvoicesDataResponse.Status, Integer> lastStatusPair = lastKnownStatus.get();

                                                    Logger.debug("Received invoice status: %s (token=%s)", lastStatus, accessToken.getToken());

                                                    // Seeing the same status twice in a row takes the
                                                    // counter from 0 to 1; a different status resets it
                                                    // to 0.
                                                    if (lastStatusPair != null && lastStatusPair.first == lastStatus) {
                                                        lastKnownStatus.set(Pair.create(lastStatus, lastStatusPair.second + 1));
                                                    } else {
                                                        lastKnownStatus.set(Pair.create(lastStatus, 0));
                                                    }

                                                    return Optional.empty();
                                                }
                                        );

                                List<Server.OrderStatusInfo.Invoice> finalInvoices;

                                // With an expected ID only that invoice counts. The synthetic -1
                                // invoice is then filtered out too, so an empty server list with
                                // an expected ID keeps polling instead of reporting a
                                // cancellation.
                                if (expectedInvoiceId != null) {
                                    finalInvoices = rawInvoices
                                            .stream()
                                            .filter(invoice -> invoice.getInvoiceId() == expectedInvoiceId)
                                            .collect(Collectors.toList());
                                } else {
                                    finalInvoices = rawInvoices;
                                }

                                Optional<Server.OrderStatusInfo.Invoice> resultInvoiceOpt = getResultInvoice.apply(finalInvoices);

                                if (!resultInvoiceOpt.isPresent()) {
                                    Logger.debug(
                                            "Waiting on a definitive invoice status, will attempt to query the status again (token=%s last_known_status=%s)",
                                            accessToken.getToken(),
                                            Optional.ofNullable(lastKnownStatus.get()).map(pair -> pair.first.toString()).orElse("n/a")
                                    );
                                }

                                // No decisive invoice yet becomes a try-again action for the
                                // scheduler.
                                return Either.ofOptional(resultInvoiceOpt, AsyncRetryScheduler.Action::forTryAgain);
                            },
                            threadPool.getExecutorService()
                    );
                }
            ),
            either -> either
                    .mapLeft(AsyncRetryScheduler.Failure::toBillingResult)
                    .mapRight(invoice -> {
                        Logger.debug(
                                "Received an invoice status: '%s' (completed_order_id=%d invoice_id=%d expected_invoice_id=%s)",
                                invoice.getStatus(),
                                invoice.getCompletedOrderId().orElse(-1L),
                                invoice.getInvoiceId(),
                                Optional.ofNullable(expectedInvoiceId).map(String::valueOf).orElse("n/a")
                        );

                        return invoice;
                    }),
            threadPool.getExecutorService()
        );
    }

    /**
     * Wraps the invoice polling for a created order and maps the final invoice to the flow result.
     * DONE yields the purchase; any other status yields ERROR when cancellation reasons are
     * enabled and the invoice is real, and USER_CANCELED otherwise. With the flag on and invoice
     * ID -1 the result is USER_CANCELED.
     */
    private static CompletableFuture<Either<BillingResult, List<Purchase>>> queryOrderStatusAsync(
            OrderInfo orderInfo,
            Long expectedInvoiceId,
            boolean sandbox,
            boolean queryCancellationReasonEnabled,
            AsyncRetryScheduler.RetryPolicy retryPolicy,
            AsyncRetryScheduler.Canceller canceller,
            ThreadPool threadPool
    ) {
        Logger.debug(
                "Requesting order status (order_id=%d sku=%s)..",
                orderInfo.orderId,
                orderInfo.skuNe
        );

        // Used when polling is exhausted; the response code follows the same cancellation-reason
        // setting as the final mapping.
        Supplier<BillingResult> onExhausted = () -> Error.of(
                "Payment flow has failed because order status couldn't be queried (order_id=%s sku=%s)",
                orderInfo.orderId,
                orderInfo.skuNe
        ).toBillingResult(queryCancellationReasonEnabled
                ? BillingClient.BillingResponseCode.ERROR
                : BillingClient.BillingResponseCode.USER_CANCELED
        );

        return FutureUtils.map(
                queryInvoiceStatusAsync(
                        orderInfo.accessToken,
                        expectedInvoiceId,
                        sandbox,
                        retryPolicy,
                        canceller,
                        onExhausted,
                        threadPool
                ),
                currentOrderStatusEither -> currentOrderStatusEither.flatMapRight(invoice -> {
                    Logger.debug(
                            "Received an order status from the server: '%s' (order_id=%d completed_order_id=%d sku=%s invoice_id=%d)",
                            invoice.getStatus(),
                            orderInfo.orderId,
                            invoice.getCompletedOrderId().orElse(-1L),
                            orderInfo.skuNe,
                            invoice.getInvoiceId()
                    );

                    return invoice.getStatus() == InvoicesDataResponse.Status.DONE
                            ? createBillingFlowResult(orderInfo, invoice.getInvoiceId())
                            : (queryCancellationReasonEnabled && invoice.getInvoiceId() != -1)
                            ? Either.left(Error.of(
                            "Payment flow has failed (order_id=%d sku=%s status=%s)",
                            orderInfo.orderId,
                            orderInfo.skuNe,
                            invoice.getStatus()
                    ).toBillingResult(BillingClient.BillingResponseCode.ERROR))
                            : Either.left(Error.of(
                            "Payment flow has been canceled (order_id=%d sku=%s)",
                            orderInfo.orderId,
                            orderInfo.skuNe
                    ).toBillingResult(BillingClient.BillingResponseCode.USER_CANCELED));
                }).mapLeft(result -> {
                    // Every failure is logged here before being returned.
                    Logger.debug(result.toString());
                    return result;
                }),
                threadPool.getExecutorService()
        );
    }

    /**
     * Holder classes: each INSTANCE is created the first time its holder class is used, under the
     * JVM's class initialisation guarantees.
     */
    private final static class DefaultInstances {
        public final static class UiProjectSettings {
            public final static UiProjectSetting INSTANCE = new UiProjectSetting();
        }

        public final static class UiMobileProjectSettingHeader {
            /**
             * Only its close-button icon is read when the mobile header is built.
             */
            public final static com.privonor.android.store.entity.request.payment.UiMobileProjectSettingHeader INSTANCE =
                    new com.privonor.android.store.entity.request.payment.UiMobileProjectSettingHeader(true, "cross");
        }

        public final static class UiDesktopProjectSettingHeader {
            /**
             * Each field is copied individually when desktop settings are built, with the logo
             * flag replaced by the configured one.
             */
            public final static com.privonor.android.store.entity.request.payment.UiDesktopProjectSettingHeader INSTANCE =
                    new com.privonor.android.store.entity.request.payment.UiDesktopProjectSettingHeader(true, true, true, true, "normal", true, "cross");
        }

        public final static class MobileSettings {
            public final static com.privonor.android.store.entity.request.payment.MobileSettings INSTANCE = new com.privonor.android.store.entity.request.payment.MobileSettings();
        }
    }

    /**
     * Parameter names under which createOrderAsync sends the caller's optional identifiers with
     * the order.
     */
    static final class CustomParams {
        static final String CUSTOM_USER_ID        = "custom_user_id";
        static final String CUSTOM_PAYLOAD        = "custom_payload";
        static final String CUSTOM_OBFUSCATED_ACCOUNT_ID  = "custom_oaid";
        static final String CUSTOM_OBFUSCATED_PROFILE_ID  = "custom_opid";
        static final String CUSTOM_EXTERNAL_TRANSACTION_ID = "custom_etid";
        static final String CUSTOM_TRACKING_ID = "custom_tid";
    }

    /**
     * Either field may be null when a configured URI lacks that part; the intent builders skip
     * null parts.
     */
    private static final class RedirectUrl {
        public final String scheme, host;

        public RedirectUrl(String scheme, String host) {
            this.scheme = scheme;
            this.host = host;
        }
    }

    /**
     * Carries the state found by a startConnection call that did not start from Disconnected, so
     * the handler can pick the matching response.
     */
    private static final class WrongConnectionState {
        final IBillingConnectionState connectionState;

        WrongConnectionState(IBillingConnectionState connectionState) {
            this.connectionState = connectionState;
        }
    }
}
