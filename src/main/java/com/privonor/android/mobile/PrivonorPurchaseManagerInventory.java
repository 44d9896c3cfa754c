/*
 * Serves owned purchases straight from the inventory module: query pages through the items and
 * builds purchases from them, consume removes a purchase's units by SKU and quantity, and
 * completeBillingFlow builds the purchase from the invoice ID carried in the payment result. Both
 * inventory calls go through withRetry, which runs the blocking call on the pool and maps an
 * InventoryException to a BillingResult. Nothing is cached between calls.
 */
package com.privonor.android.mobile;

import com.privonor.android.inventory.XInventory;
import com.privonor.android.inventory.entity.InventoryItem;
import com.privonor.android.inventory.entity.InventoryItemsResponse;
import com.privonor.android.payments.XPayments;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * Owned purchases are the items in the user's inventory; consuming one takes its units out.
 */
final class PrivonorPurchaseManagerInventory extends PrivonorPurchaseManager {
    /**
     * True stops the paging before the page at this offset.
     */
    interface StopCheck {
        /**
         * Gets the page's offset, the page size and a tag naming the caller.
         */
        boolean shouldStop(int offset, int limit, String sourceTag);
    }

    private final int pageSize;
    private final boolean collapseRestoredMultiUnitPurchases;
    private final StopCheck stopCheck;

    PrivonorPurchaseManagerInventory(int pageSize, boolean collapseRestoredMultiUnitPurchases, StopCheck stopCheck) {
        this.pageSize = pageSize;
        this.collapseRestoredMultiUnitPurchases = collapseRestoredMultiUnitPurchases;
        this.stopCheck = stopCheck;
    }

    /**
     * The purchase is made at once from the invoice in the page's result.
     */
    @Override
    Optional<Either<BillingResult, List<Purchase>>> completeBillingFlow(XPayments.Result result, OrderInfo orderInfo, BiFunction<OrderInfo, Long, Either<BillingResult, List<Purchase>>> createBillingFlowResult) {
        // Always present: a payment without an invoice ID becomes an error rather than waiting for
        // the purchase to arrive some other way.
        return Optional.of(OptionalUtils.fold(
                MiscUtils.extractInvoiceIdFromResult(result),
                invoiceId -> createBillingFlowResult.apply(orderInfo, invoiceId),
                () -> Either.left(Error.of("The completed payment has no invoice ID (order_id=%d)", orderInfo.orderId).toBillingResult())
        ));
    }

    @Override
    CompletableFuture<Either<BillingResult, String>> consume(AuthToken authToken, ConsumeParams params, DecodedPurchaseTokenPrivonor decodedToken, AsyncRetryScheduler.RetryPolicy retryPolicy, ThreadPool threadPool, Consumer<StartStopWatch> cb) {
        return withRetry(() -> {
            // SKU and quantity come from the decoded token, while the token handed back is the one
            // in params; any inventory failure here is reported as ITEM_NOT_OWNED.
            XInventory.consumeItem(decodedToken.getSkuNe().getString(), decodedToken.getQuantity());
            return Either.right(params.getPurchaseToken());
        }, e -> Error.of("Failed to consume a purchase (%s): %s", decodedToken, e.getMessage())
                .toBillingResult(BillingClient.BillingResponseCode.ITEM_NOT_OWNED), retryPolicy, threadPool, cb);
    }

    /**
     * Pages through the inventory. An item held several times is one purchase of that quantity
     * when restored multi-unit purchases are collapsed, else one purchase per unit.
     */
    @Override
    CompletableFuture<Either<BillingResult, QueryResult>> query(AuthToken authToken, QueryPurchasesParams params, AsyncRetryScheduler.RetryPolicy retryPolicy, ThreadPool threadPool, Consumer<StartStopWatch> cb) {
        // Fetching and converting run inside one attempt, so a repeated attempt pages again from
        // offset 0.
        return withRetry(() -> toPurchases(fetchItems()),
                e -> Error.of("Failed to query the inventory: %s", e.getMessage()).toBillingResult(), retryPolicy, threadPool, cb);
    }

    private interface InventoryCall<T> {
        Either<BillingResult, T> run() throws XInventory.InventoryException;
    }

    /**
     * Runs the inventory call on the pool, tried again per the policy; the timing callback gets
     * the stopwatch once it is done.
     */
    private static <T> CompletableFuture<Either<BillingResult, T>> withRetry(InventoryCall<T> call, Function<XInventory.InventoryException, BillingResult> onError, AsyncRetryScheduler.RetryPolicy retryPolicy, ThreadPool threadPool, Consumer<StartStopWatch> cb) {
        // The stopwatch is made before the first attempt and handed to cb only after the final
        // result, so its time spans every attempt.
        StartStopWatch watch = cb != null ? new StartStopWatch() : null;
        return FutureUtils.map(FutureUtils.runWithRetry(
                () -> CompletableFuture.supplyAsync(() -> {
                    try {
                        return call.run();
                    } catch (XInventory.InventoryException e) {
                        // A thrown InventoryException becomes a Left value, so the attempt's
                        // future completes normally with an error.
                        return Either.<BillingResult, T>left(onError.apply(e));
                    }
                }, threadPool.getExecutorService()),
                retryPolicy,
                threadPool.getExecutorService()
        ), result -> {
            if (watch != null) {
                cb.accept(watch);
            }
            return result;
        }, threadPool.getExecutorService());
    }

    private List<InventoryItem> fetchItems() throws XInventory.InventoryException {
        List<InventoryItem> items = new ArrayList<>();
        // stopCheck is asked before each request, so it can stop even before the first page; with
        // a page size of 20, requests go to offsets 0, 20, 40 and so on.
        for (int offset = 0; !stopCheck.shouldStop(offset, pageSize, "QueryPurchases"); offset += pageSize) {
            // An exception here abandons every page gathered so far; withRetry turns it into an
            // error.
            InventoryItemsResponse page = XInventory.getItems(offset, pageSize);
            items.addAll(page.getItems());
            // An empty page ends the loop even if it claims more, so a source that never says it
            // is done can't loop forever.
            if (!page.getHasMore() || page.getItems().isEmpty()) {
                break;
            }
        }
        return items;
    }

    private Either<BillingResult, QueryResult> toPurchases(List<InventoryItem> items) {
        List<Purchase> purchases = new ArrayList<>();
        for (InventoryItem item : items) {
            // An item "gem" with quantity 3 gives one purchase of quantity 3 when collapsed, or
            // three purchases of quantity 1 otherwise; quantity 0 uncollapsed gives none.
            int units = collapseRestoredMultiUnitPurchases ? 1 : item.getQuantity();
            for (int unit = 0; unit < units; unit++) {
                Either<Error, Purchase> purchase = Purchase.create(
                        NonEmptyString.of(item.getSku()).orElse(null),
                        collapseRestoredMultiUnitPurchases ? item.getQuantity() : 1,
                        UUID.nameUUIDFromBytes((item.getSku() + "#" + unit).getBytes(StandardCharsets.UTF_8)),
                        -1L,
                        Optional.ofNullable(item.getOrderId()).orElse(-1L),
                        null, null, null, null, null, null, null
                );
                Optional<Purchase> made = purchase.asRight();
                // The first item that fails to convert fails the whole query, and purchases built
                // so far are dropped.
                if (!made.isPresent()) {
                    return Either.left(purchase.getLeftOr(ignored -> null).toBillingResult());
                }
                purchases.add(made.get());
            }
        }
        return Either.right(new QueryResult(purchases));
    }
}
