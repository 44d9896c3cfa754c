/*
 * Composes CompletableFutures whose values are Either, so a chain of async steps carries a Left
 * past every later Right-only step without running that step. Each helper wraps thenApplyAsync,
 * thenComposeAsync or whenCompleteAsync on the caller's executor, keeping the work off the
 * completing thread. runWithRetry connects this to AsyncRetryScheduler, turning each failed
 * attempt into a retry.
 */
package com.privonor.android.mobile;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Chains on futures of Either. Every continuation runs on the given executor.
 */
final class FutureUtils {
    private FutureUtils() {
    }

    public static <A, B> CompletableFuture<B> map(CompletableFuture<A> future, Function<A, B> f, ExecutorService execService) {
        // An exception thrown by f fails the returned future; it does not become a Left.
        return future.thenApplyAsync(f, execService);
    }

    public static <A, B> CompletableFuture<B> flatMap(CompletableFuture<A> future, Function<A, CompletableFuture<B>> f, ExecutorService execService) {
        return future.thenComposeAsync(f, execService);
    }

    /**
     * The function runs only for a Right; a Left passes through unchanged.
     */
    public static <L, R, R2> CompletableFuture<Either<L, R2>> flatMapRight(CompletableFuture<Either<L, R>> future, Function<R, CompletableFuture<Either<L, R2>>> f, ExecutorService execService) {
        // A Left becomes an already completed future, so the composed future finishes at once with
        // that Left.
        return flatMap(future, either -> either.fold(FutureUtils::completedAsLeft, f), execService);
    }

    public static <L, R, R2> CompletableFuture<Either<L, R2>> mapRight(CompletableFuture<Either<L, R>> future, Function<R, R2> f, ExecutorService execService) {
        return map(future, either -> either.mapRight(f), execService);
    }

    /**
     * Also widens the Right type, so a future of a subtype fits where its supertype is expected.
     */
    public static <L, R, L2> CompletableFuture<Either<L2, R>> mapLeft(CompletableFuture<? extends Either<L, ? extends R>> future, Function<L, L2> f, ExecutorService execService) {
        // fold rebuilds the Right through Either::right, which types it as R, where either.mapLeft
        // would keep the narrower wildcard type.
        return future.thenApplyAsync(either -> either.fold(left -> Either.left(f.apply(left)), Either::right), execService);
    }

    public static <L, R, L2, R2> CompletableFuture<Either<L2, R2>> mapBoth(CompletableFuture<Either<L, R>> future, Function<L, L2> onLeft, Function<R, R2> onRight, ExecutorService execService) {
        return map(future, either -> either.mapBoth(onLeft, onRight), execService);
    }

    public static <L, R, T> CompletableFuture<T> fold(CompletableFuture<Either<L, R>> future, Function<L, T> onLeft, Function<R, T> onRight, ExecutorService execService) {
        return map(future, either -> either.fold(onLeft, onRight), execService);
    }

    public static <L, R> void voidFold(CompletableFuture<Either<L, R>> future, Consumer<L> onLeft, Consumer<R> onRight, ExecutorService execService) {
        // Because this goes through ifCompleted, a future that fails with an exception runs
        // neither consumer.
        ifCompleted(future, either -> either.voidFold(onLeft, onRight), execService);
    }

    /**
     * A future that failed with an exception has no value to hand on; the exception is logged.
     * Once the pool is shut down the consumer runs on the completing thread, so an answer that
     * needs no pool (startConnection on a closed client) still arrives.
     */
    public static <T> void ifCompleted(CompletableFuture<T> future, Consumer<T> consumer, ExecutorService execService) {
        future.whenCompleteAsync((value, cause) -> {
            if (cause == null) {
                consumer.accept(value);
            } else {
                // errorD with a throwable appends it as the last argument, so the throwable fills
                // the %s in this pattern.
                Logger.errorD(cause, "A pending operation has failed: %s");
            }
        }, execService.isShutdown() ? Runnable::run : execService);
    }

    public static <L, R> CompletableFuture<Either<L, R>> completedAsLeft(L value) {
        // The returned future is already complete, so continuations attached to it run without
        // waiting.
        return CompletableFuture.completedFuture(Either.left(value));
    }

    public static <L, R> CompletableFuture<Either<L, R>> completedAsRight(R value) {
        return CompletableFuture.completedFuture(Either.right(value));
    }

    public static <L, R> boolean completeAsLeft(CompletableFuture<Either<L, R>> future, L value) {
        // Returns false and keeps the earlier value when the future was already completed.
        return future.complete(Either.left(value));
    }

    public static <L, R> boolean completeAsRight(CompletableFuture<Either<L, R>> future, R value) {
        return future.complete(Either.right(value));
    }

    public static <R> CompletableFuture<Either<BillingResult, R>> runWithRetry(Supplier<CompletableFuture<Either<BillingResult, R>>> attempt, AsyncRetryScheduler.RetryPolicy retryPolicy, ExecutorService execService) {
        // Without a canceller, only the policy ends the retries.
        return runWithRetry(attempt, retryPolicy, null, execService);
    }

    /**
     * Each Left is tried again per the policy; when attempts run out, the last Left is the result.
     * A cancelled canceller ends it with USER_CANCELED.
     */
    public static <R> CompletableFuture<Either<BillingResult, R>> runWithRetry(Supplier<CompletableFuture<Either<BillingResult, R>>> attempt, AsyncRetryScheduler.RetryPolicy retryPolicy, AsyncRetryScheduler.Canceller canceller, ExecutorService execService) {
        // Each failed attempt overwrites this, so when the policy runs out, lastError::get hands
        // over the most recent Left.
        AtomicReference<BillingResult> lastError = new AtomicReference<>();
        // The scheduler's Failure is turned back into a BillingResult, so callers see the same
        // Left type that each attempt produces.
        return map(
                AsyncRetryScheduler.run(
                        retryPolicy.withOnExhausted(lastError::get),
                        canceller,
                        () -> map(attempt.get(), either -> either.mapLeft(error -> {
                            lastError.set(error);
                            // A Left is never final here; it is turned into a request to try
                            // again.
                            return AsyncRetryScheduler.Action.forTryAgain();
                        }), execService)
                ),
                either -> either.mapLeft(AsyncRetryScheduler.Failure::toBillingResult),
                execService
        );
    }
}
