/*
 * Joins list elements into one string and builds new lists from existing ones without changing the
 * inputs.
 */
package com.privonor.android.mobile;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

final class ListUtils {
    private ListUtils() {
    }

    public static <T> String reduceToString(List<T> list, String separator) {
        // String::valueOf makes null elements join as "null" instead of throwing.
        return reduceToString(list, String::valueOf, separator);
    }

    public static <T> String reduceToString(List<T> list, Function<T, String> toString) {
        return reduceToString(list, toString, ", ");
    }

    public static <T> String reduceToString(List<T> list, Function<T, String> toString, String separator) {
        // For example, [1, 2, 3] with "-" gives "1-2-3", and an empty list gives "".
        return list.stream().map(toString).collect(Collectors.joining(separator));
    }

    /**
     * Returns a new list; the given one is left unchanged, as it may be shared or immutable.
     */
    public static <T> List<T> append(List<T> list, T item) {
        List<T> result = new ArrayList<>(list.size() + 1);
        result.addAll(list);
        result.add(item);
        return result;
    }

    public static <T> List<T> concat(List<T> first, List<T> second) {
        // Sized for both lists up front; the elements of first come before those of second.
        List<T> result = new ArrayList<>(first.size() + second.size());
        result.addAll(first);
        result.addAll(second);
        return result;
    }
}
