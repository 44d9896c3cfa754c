/*
 * Drives a retrying asynchronous operation and settles a single result future. run registers the
 * cancel hook and starts attempt 1. Each attempt yields an Either holding either a value, which
 * completes the result, or an Action that stops the run or asks for another try after the
 * profile's delay. The result future is the only shared state: the first of cancel, failure, stop,
 * exhaustion or success to complete it wins, and later completions are ignored.
 */
package com.privonor.android.mobile;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Runs an async attempt until it succeeds, asks to stop, runs out of attempts or is cancelled.
 * Attempts after the first wait the profile's delay. A cancel gives USER_CANCELED.
 */
final class AsyncRetryScheduler {
    private AsyncRetryScheduler() {
    }

    /**
     * Returns at once. The first attempt is created on the calling thread, and later attempts run
     * on CompletableFuture's default async executor after the delay. A null canceller means the
     * run can't be cancelled.
     */
    public static <T> CompletableFuture<Either<Failure, T>> run(RetryPolicy policy, Canceller canceller, Supplier<CompletableFuture<Either<Action, T>>> attempt) {
        CompletableFuture<Either<Failure, T>> result = new CompletableFuture<>();
        if (canceller != null) {
            // Cancelling only completes the result. An attempt already in flight keeps running,
            // and its later complete call does nothing because the future is already done.
            canceller.onCancel(() -> result.complete(Either.left(new Failure(BillingResultHelper.USER_CANCELED))));
        }
        runAttempt(1, policy, attempt, result);
        return result;
    }

    /**
     * number counts from 1. With maxAttempts 3, try-again answers from attempts 1 and 2 are
     * rescheduled, and a try-again from attempt 3 ends with the exhausted result, so at most three
     * attempts run.
     */
    private static <T> void runAttempt(int number, RetryPolicy policy, Supplier<CompletableFuture<Either<Action, T>>> attempt, CompletableFuture<Either<Failure, T>> result) {
        // Stops the chain once the result is settled, for example after a cancel during the delay,
        // so no further attempt is started.
        if (result.isDone()) {
            return;
        }
        try {
            attempt.get().whenComplete((either, cause) -> {
                // An attempt whose future fails ends the whole run; such failures are not retried.
                if (cause != null) {
                    result.complete(Either.left(new Failure(Error.of(cause, "An attempt has failed").toBillingResult())));
                    return;
                }
                either.voidFold(action -> {
                    // A terminate request is checked before the attempt count, so it wins even on
                    // the last attempt.
                    if (action.terminateError != null) {
                        Logger.errorD(action.terminateError);
                        result.complete(Either.left(new Failure(policy.stoppedResult(action.terminateError))));
                    } else if (number >= policy.profile.getMaxAttempts()) {
                        result.complete(Either.left(new Failure(policy.exhaustedResult())));
                    } else {
                        Logger.debug("Attempt %d of %d asks to try again", number, policy.profile.getMaxAttempts());
                        CompletableFuture.delayedExecutor(policy.profile.getDelayMillis(), TimeUnit.MILLISECONDS)
                                .execute(() -> runAttempt(number + 1, policy, attempt, result));
                    }
                }, value -> result.complete(Either.right(value)));
            });
        } catch (RuntimeException e) {
            // Catches an exception thrown while creating the attempt's future, such as one from
            // the supplier. The result is settled instead of the exception escaping to the caller
            // or to the delayed executor.
            result.complete(Either.left(new Failure(Error.of(e, "Failed to start an attempt").toBillingResult())));
        }
    }

    /**
     * Once cancelled it stays cancelled; callbacks added later run at once.
     */
    public static final class Canceller {
        /**
         * Callbacks waiting for a cancel. Together with cancelled, they are guarded by this
         * object's monitor.
         */
        private final List<Runnable> callbacks = new ArrayList<>();
        private boolean cancelled;

        public void cancel() {
            List<Runnable> toRun;
            synchronized (this) {
                if (cancelled) {
                    return;
                }
                cancelled = true;
                // Copies and clears the callbacks under the lock, then runs them outside it.
                // Callbacks therefore never run while the monitor is held, and each one runs at
                // most once.
                toRun = new ArrayList<>(callbacks);
                callbacks.clear();
            }
            toRun.forEach(Runnable::run);
        }

        void onCancel(Runnable callback) {
            synchronized (this) {
                if (!cancelled) {
                    callbacks.add(callback);
                    return;
                }
            }
            // Runs on the caller's thread when the canceller has already been cancelled.
            callback.run();
        }
    }

    /**
     * Pairs a RetryProfile with an optional supplier for the result of a run that ends without a
     * value.
     */
    public static final class RetryPolicy {
        private final RetryProfile profile;
        private final Supplier<BillingResult> onExhausted;

        private RetryPolicy(RetryProfile profile, Supplier<BillingResult> onExhausted) {
            this.profile = profile;
            this.onExhausted = onExhausted;
        }

        /**
         * The operation's override profile when one is set, else the default.
         */
        public static RetryPolicy fromRetryPolicies(RetryPolicies retryPolicies, Function<RetryPolicies, RetryProfile> override, Supplier<RetryProfile> defaultProfile) {
            // The default supplier is called only when the override function returns null.
            return fromProfile(Optional.ofNullable(override.apply(retryPolicies)).orElseGet(defaultProfile));
        }

        public static RetryPolicy fromProfile(RetryProfile profile) {
            return new RetryPolicy(profile, null);
        }

        public RetryPolicy withOnExhausted(Supplier<BillingResult> onExhausted) {
            return new RetryPolicy(profile, onExhausted);
        }

        /**
         * The supplied result stands for any polling that ends without a value, so a stopped
         * attempt reports it too; without one, the stopping error is reported.
         */
        private BillingResult stoppedResult(Error error) {
            return onExhausted != null ? onExhausted.get() : error.toBillingResult();
        }

        /**
         * Without a supplier, the result is an error that names the profile's attempt count.
         */
        private BillingResult exhaustedResult() {
            return Optional.ofNullable(onExhausted)
                    .map(Supplier::get)
                    .orElseGet(() -> Error.of("Exhausted all %d attempts", profile.getMaxAttempts()).toBillingResult());
        }
    }

    /**
     * A non-null terminateError means stop; null means try again.
     */
    public static final class Action {
        private final Error terminateError;

        private Action(Error terminateError) {
            this.terminateError = terminateError;
        }

        /**
         * Stops at once and fails with this error.
         */
        public static Action forTerminate(Error error) {
            return new Action(error);
        }

        public static Action forTryAgain() {
            return new Action(null);
        }
    }

    /**
     * Wraps the BillingResult the run ended with, whether it came from a cancel, a failure, a stop
     * or exhaustion.
     */
    public static final class Failure {
        private final BillingResult billingResult;

        private Failure(BillingResult billingResult) {
            this.billingResult = billingResult;
        }

        public BillingResult toBillingResult() {
            return billingResult;
        }
    }
}
