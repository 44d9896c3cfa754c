/*
 * Holds exactly one of two values, with a flag saying which. Callers branch through fold or the
 * map methods instead of checking for null. The future helpers in FutureUtils build on these
 * methods, with BillingResult as the usual Left.
 */
package com.privonor.android.mobile;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * A value that is either a Left (by convention the error) or a Right (the success). The mapping
 * methods work on one side and leave the other side alone.
 */
final class Either<L, R> {
    private final L left;
    private final R right;
    /**
     * The flag, not a null check, tells the sides apart, so right(null) is still a Right; asRight
     * then turns it into an empty Optional.
     */
    private final boolean isRight;

    private Either(L left, R right, boolean isRight) {
        this.left = left;
        this.right = right;
        this.isRight = isRight;
    }

    public static <L, R> Either<L, R> left(L value) {
        return new Either<>(value, null, false);
    }

    public static <L, R> Either<L, R> right(R value) {
        return new Either<>(null, value, true);
    }

    /**
     * For example, ofNullable(null, () -> e) gives Left(e); the supplier runs only when the value
     * is null.
     */
    public static <L, R> Either<L, R> ofNullable(R value, Supplier<L> ifNull) {
        return value != null ? right(value) : left(ifNull.get());
    }

    public static <L, R> Either<L, R> ofOptional(Optional<R> value, Supplier<L> ifEmpty) {
        return value.isPresent() ? right(value.get()) : left(ifEmpty.get());
    }

    /**
     * Typed for the BillingResult side, where its one caller uses it as a Supplier.
     */
    public static Either<BillingResult, Unit> rightUnit() {
        return right(Unit.getInstance());
    }

    public <T> T fold(Function<L, T> onLeft, Function<R, T> onRight) {
        return isRight ? onRight.apply(right) : onLeft.apply(left);
    }

    public void voidFold(Consumer<L> onLeft, Consumer<R> onRight) {
        if (isRight) {
            onRight.accept(right);
        } else {
            onLeft.accept(left);
        }
    }

    public <R2> Either<L, R2> mapRight(Function<R, R2> f) {
        // A Left is rebuilt rather than returned as it is, because its Right type changes from R
        // to R2.
        return isRight ? right(f.apply(right)) : left(left);
    }

    public <L2> Either<L2, R> mapLeft(Function<L, L2> f) {
        return isRight ? right(right) : left(f.apply(left));
    }

    public <L2, R2> Either<L2, R2> mapBoth(Function<L, L2> onLeft, Function<R, R2> onRight) {
        return isRight ? right(onRight.apply(right)) : left(onLeft.apply(left));
    }

    /**
     * Unlike mapRight, f returns an Either itself, so a Right can turn into a Left; JWT.parse
     * chains its two checks this way.
     */
    public <R2> Either<L, R2> flatMapRight(Function<R, Either<L, R2>> f) {
        return isRight ? f.apply(right) : left(left);
    }

    public Optional<R> asRight() {
        return isRight ? Optional.ofNullable(right) : Optional.empty();
    }

    public R getRightOr(Function<L, R> f) {
        return isRight ? right : f.apply(left);
    }

    public L getLeftOr(Function<R, L> f) {
        return isRight ? f.apply(right) : left;
    }

    @Override
    public String toString() {
        // For example, right(5) prints as "Right(5)" and left("x") as "Left(x)".
        return (isRight ? "Right(" + right : "Left(" + left) + ")";
    }
}
