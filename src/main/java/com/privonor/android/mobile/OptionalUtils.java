/*
 * Static helpers that build an Optional from a condition or branch on whether one holds a value,
 * each running only the supplier or function for the branch taken.
 */
package com.privonor.android.mobile;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

final class OptionalUtils {
    private OptionalUtils() {
    }

    /**
     * The supplier runs only when the condition holds.
     */
    public static <T> Optional<T> of(boolean condition, Supplier<T> supplier) {
        // A supplier that gives null also yields empty, because ofNullable is used.
        return condition ? Optional.ofNullable(supplier.get()) : Optional.empty();
    }

    /**
     * Unlike of, the supplier's own Optional is returned as it is, so nothing is wrapped twice.
     */
    public static <T> Optional<T> ofFlat(boolean condition, Supplier<Optional<T>> supplier) {
        return condition ? supplier.get() : Optional.empty();
    }

    public static <T> boolean contains(Optional<T> value, Predicate<T> predicate) {
        return value.filter(predicate).isPresent();
    }

    public static <T, R> R fold(Optional<T> value, Function<T, R> ifPresent, Supplier<R> ifEmpty) {
        return value.isPresent() ? ifPresent.apply(value.get()) : ifEmpty.get();
    }

    public static <T> void voidFold(Optional<T> value, Consumer<T> ifPresent, Runnable ifEmpty) {
        if (value.isPresent()) {
            ifPresent.accept(value.get());
        } else {
            ifEmpty.run();
        }
    }

    public static <T> Optional<T> or(Optional<T> first, Supplier<Optional<T>> second) {
        // second is called only when first is empty; otherwise first itself is returned.
        return first.isPresent() ? first : second.get();
    }
}
