/*
 * Stores an expiry as whole seconds since the epoch, built either from a known epoch value or from
 * an offset from now, and tells whether that moment has come.
 */
package com.privonor.android.mobile;

/**
 * A point in time, in whole seconds since the epoch, from which a token counts as expired.
 */
final class ExpiryTime {
    private final long epochSecs;

    private ExpiryTime(long epochSecs) {
        this.epochSecs = epochSecs;
    }

    static ExpiryTime ofRelativeSecs(long secs) {
        return new ExpiryTime(nowSecs() + secs);
    }

    static ExpiryTime ofEpochSecs(long epochSecs) {
        return new ExpiryTime(epochSecs);
    }

    long toEpochSecs() {
        return epochSecs;
    }

    boolean isPast() {
        // At 1000 s, ofRelativeSecs(60) gives 1060, and isPast turns true at 1060 itself;
        // milliseconds are dropped by the integer division.
        return nowSecs() >= epochSecs;
    }

    private static long nowSecs() {
        return System.currentTimeMillis() / 1000L;
    }
}
