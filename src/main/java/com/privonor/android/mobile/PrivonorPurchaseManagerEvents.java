/*
 * Turns purchase events from the event manager into Purchase objects: the constructor registers
 * onEvent as a listener, each converted purchase is reported to the callback and kept in memory,
 * and query and consume work on that in-memory list alone. The list is guarded by synchronizing on
 * itself because events arrive on pool threads while query and consume come from callers. Only a
 * successfully built purchase makes the listener answer CONSUME, which gets the event marked
 * processed on the server.
 */
package com.privonor.android.mobile;

import com.privonor.android.payments.XPayments;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiFunction;
import java.util.function.Consumer;

/**
 * Purchases arrive as "purchase" events, and, with external free purchase handling, as
 * "free_purchase" events too. Each becomes a Purchase for the callback and is held until it is
 * consumed; the event is consumed on the server.
 */
final class PrivonorPurchaseManagerEvents extends PrivonorPurchaseManager {
    /**
     * One fixed name, so each new billing flow replaces the previous flow's profile and restarts
     * its timeout and tick count.
     */
    private static final String EXPECTING_PURCHASES_PROFILE = "__internal_expecting_purchases_query_profile__";

    private final Config.Integration.Privonor.Events events;
    private final PrivonorEventManager eventManager;
    private final Consumer<Either<Error, Purchase>> onPurchase;
    private final List<Purchase> heldPurchases = new ArrayList<>();

    PrivonorPurchaseManagerEvents(Config.Integration.Privonor.Events events, PrivonorEventManager eventManager, Consumer<Either<Error, Purchase>> onPurchase) {
        this.events = events;
        this.eventManager = eventManager;
        this.onPurchase = onPurchase;
        eventManager.addListener(this::onEvent);
    }

    /**
     * Polls per the profile for expecting purchases, and answers nothing: the purchase arrives
     * as an event.
     */
    @Override
    Optional<Either<BillingResult, List<Purchase>>> completeBillingFlow(XPayments.Result result, OrderInfo orderInfo, BiFunction<OrderInfo, Long, Either<BillingResult, List<Purchase>>> createBillingFlowResult) {
        // A null profile means no polling is started for this flow.
        Optional.ofNullable(events.getQueryProfileIfExpectingPurchases())
                .ifPresent(profile -> eventManager.applyQueryProfile(EXPECTING_PURCHASES_PROFILE, profile));
        return Optional.empty();
    }

    @Override
    CompletableFuture<Either<BillingResult, String>> consume(AuthToken authToken, ConsumeParams params, DecodedPurchaseTokenPrivonor decodedToken, AsyncRetryScheduler.RetryPolicy retryPolicy, ThreadPool threadPool, Consumer<StartStopWatch> cb) {
        boolean removed;
        synchronized (heldPurchases) {
            // Matches by purchase token, and every held purchase with that token is removed.
            removed = heldPurchases.removeIf(purchase -> purchase.getPurchaseToken().equals(params.getPurchaseToken()));
        }
        // Nothing is sent to the server; success only means the purchase was held here.
        return removed
                ? FutureUtils.completedAsRight(params.getPurchaseToken())
                : FutureUtils.completedAsLeft(Error.of("The purchase isn't owned (%s)", decodedToken)
                .toBillingResult(BillingClient.BillingResponseCode.ITEM_NOT_OWNED));
    }

    @Override
    CompletableFuture<Either<BillingResult, QueryResult>> query(AuthToken authToken, QueryPurchasesParams params, AsyncRetryScheduler.RetryPolicy retryPolicy, ThreadPool threadPool, Consumer<StartStopWatch> cb) {
        synchronized (heldPurchases) {
            // A copy is returned so later events or consumes don't change the caller's list.
            return FutureUtils.completedAsRight(new QueryResult(new ArrayList<>(heldPurchases)));
        }
    }

    private Optional<PrivonorEventManager.ListenerResult> onEvent(PrivonorEvent event) {
        boolean isPurchase = "purchase".equals(event.getType())
                || ("free_purchase".equals(event.getType()) && events.isExternalFreePurchaseHandlingEnabled());
        if (!isPurchase) {
            return Optional.empty();
        }
        // A failed conversion still reaches the callback as an error, but the event is not
        // consumed, so it stays unmarked on the server.
        Either<Error, Purchase> purchase = toPurchase(event.getJson());
        purchase.asRight().ifPresent(held -> {
            synchronized (heldPurchases) {
                heldPurchases.add(held);
            }
        });
        onPurchase.accept(purchase);
        return purchase.asRight().map(ignored -> PrivonorEventManager.ListenerResult.CONSUME);
    }

    /**
     * A free purchase has no invoice, so its signature is random.
     */
    private static Either<Error, Purchase> toPurchase(JSONObject json) {
        // Missing IDs become -1 and a missing quantity becomes 1; a missing sku fails through
        // NonEmptyString.of, since optString doesn't return null.
        long invoiceId = json.optLong("invoice_id", -1L);
        long orderId = json.optLong("order_id", -1L);
        return Either.ofOptional(NonEmptyString.of(json.optString("sku")), () -> Error.of("A purchase event without a SKU (%s)", json))
                .flatMapRight(sku -> Purchase.create(
                        sku,
                        json.optInt("quantity", 1),
                        Optional.ofNullable(Purchase.generateSignature(invoiceId, orderId)).orElseGet(UUID::randomUUID),
                        invoiceId,
                        orderId,
                        null, null, null, null, null, null, null
                ));
    }
}
