/*
 * Wraps a failure message, formatted once when the Error is created, with an optional cause;
 * toBillingResult passes both on to the billing layer.
 */
package com.privonor.android.mobile;

/**
 * A failure with its message and optional cause. It becomes a BillingResult with ERROR unless
 * another response code is given.
 */
final class Error {
    public final String message;
    private final Throwable cause;

    private Error(String message, Throwable cause) {
        this.message = message;
        this.cause = cause;
    }

    public static Error of(String format, Object... args) {
        return new Error(StringUtils.format(format, args), null);
    }

    public static Error of(Throwable cause, String format, Object... args) {
        return new Error(StringUtils.format(format, args), cause);
    }

    public BillingResult toBillingResult() {
        return toBillingResult(BillingClient.BillingResponseCode.ERROR);
    }

    public BillingResult toBillingResult(int responseCode) {
        // The result's message is toString, so it carries the cause too: a message "Timed out"
        // with a bare IOException cause reads "Timed out (java.io.IOException)".
        return BillingResult.create(responseCode, toString(), cause);
    }

    @Override
    public String toString() {
        return cause != null ? message + " (" + cause + ")" : message;
    }
}
