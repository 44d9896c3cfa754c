/*
 * Immutable wrapper around one polling interval, given and returned in milliseconds exactly as
 * passed.
 */
package com.privonor.android.mobile;

/**
 * How often events are queried.
 */
public final class QueryPeriod {
    private final long periodMillis;

    public QueryPeriod(long periodMillis) {
        this.periodMillis = periodMillis;
    }

    public long getPeriodMillis() {
        return periodMillis;
    }
}
