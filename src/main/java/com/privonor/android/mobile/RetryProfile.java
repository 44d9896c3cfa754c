/*
 * Immutable pair of an attempt limit and a delay in milliseconds between attempts.
 */
package com.privonor.android.mobile;

/**
 * How often an operation is attempted and how long it waits between attempts.
 */
public final class RetryProfile {
    /**
     * Shared default: five attempts, one second apart.
     */
    private static final RetryProfile DEFAULT = new RetryProfile(5, 1000L);

    private final int maxAttempts;
    private final long delayMillis;

    public RetryProfile(int maxAttempts, long delayMillis) {
        this.maxAttempts = maxAttempts;
        this.delayMillis = delayMillis;
    }

    public static RetryProfile getDefault() {
        return DEFAULT;
    }

    public int getMaxAttempts() {
        return maxAttempts;
    }

    public long getDelayMillis() {
        return delayMillis;
    }
}
