/*
 * Declares the three operations a purchase source supplies: finishing a billing flow after the
 * payment page, consuming an owned purchase and listing owned purchases. The async ones take a
 * retry policy, a thread pool and a timing callback that receives a stopwatch.
 */
package com.privonor.android.mobile;

import com.privonor.android.payments.XPayments;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiFunction;
import java.util.function.Consumer;

/**
 * Where owned purchases come from and how they are consumed.
 */
abstract class PrivonorPurchaseManager {
    /**
     * Empty when the purchase will arrive some other way.
     */
    abstract Optional<Either<BillingResult, List<Purchase>>> completeBillingFlow(XPayments.Result result, OrderInfo orderInfo, BiFunction<OrderInfo, Long, Either<BillingResult, List<Purchase>>> createBillingFlowResult);

    /**
     * Completes with the consumed purchase's token.
     */
    abstract CompletableFuture<Either<BillingResult, String>> consume(AuthToken authToken, ConsumeParams params, DecodedPurchaseTokenPrivonor decodedToken, AsyncRetryScheduler.RetryPolicy retryPolicy, ThreadPool threadPool, Consumer<StartStopWatch> cb);

    /**
     * Completes with every owned purchase the source knows of, wrapped in QueryResult.
     */
    abstract CompletableFuture<Either<BillingResult, QueryResult>> query(AuthToken authToken, QueryPurchasesParams params, AsyncRetryScheduler.RetryPolicy retryPolicy, ThreadPool threadPool, Consumer<StartStopWatch> cb);

    /**
     * Holds the list as given, without copying it.
     */
    static final class QueryResult {
        private final List<Purchase> purchases;

        QueryResult(List<Purchase> purchases) {
            this.purchases = purchases;
        }

        List<Purchase> getPurchases() {
            return purchases;
        }
    }
}
