/*
 * Wraps a string that is never empty, since the private constructor is reached only through of,
 * which gives an empty Optional otherwise; equality, hash and text all come from the wrapped
 * string.
 */
package com.privonor.android.mobile;

import java.util.Optional;

final class NonEmptyString {
    private final String string;

    private NonEmptyString(String string) {
        this.string = string;
    }

    /**
     * Empty for null and for "".
     */
    public static Optional<NonEmptyString> of(String string) {
        return string == null || string.isEmpty() ? Optional.empty() : Optional.of(new NonEmptyString(string));
    }

    public String getString() {
        return string;
    }

    @Override
    public boolean equals(Object obj) {
        // Compares by content, so two wrappers of equal strings are equal.
        return obj instanceof NonEmptyString && ((NonEmptyString) obj).string.equals(string);
    }

    @Override
    public int hashCode() {
        return string.hashCode();
    }

    @Override
    public String toString() {
        return string;
    }
}
