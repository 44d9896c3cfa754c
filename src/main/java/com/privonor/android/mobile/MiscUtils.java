/*
 * Small helpers that read the optional invoice ID of a payment result and word the error for a
 * call made in the wrong connection state.
 */
package com.privonor.android.mobile;

import com.privonor.android.payments.XPayments;

import java.util.Optional;

final class MiscUtils {
    private MiscUtils() {
    }

    public static Optional<Long> extractInvoiceIdFromResult(XPayments.Result result) {
        return Optional.ofNullable(result.getInvoiceId());
    }

    public static String buildWrongConnectionStateErrorMessage(String prefix, String expectedStateName, IBillingConnectionState actualState) {
        // For example, prefix "Can't consume" and expected "Connected" give "Can't consume
        // connection state '<state text>', expected: Connected".
        return StringUtils.format("%s connection state '%s', expected: %s", prefix, actualState, expectedStateName);
    }
}
