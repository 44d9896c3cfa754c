/*
 * Value object holding how often events are polled and the two limits that may stop the polling;
 * nothing here checks the values.
 */
package com.privonor.android.mobile;

/**
 * A polling schedule for events. A positive timeout or max tick count ends it by itself; an
 * infinite one runs while the event manager runs.
 */
public final class EventQueryProfile {
    private final QueryPeriod period;
    private final long timeoutMillis;
    private final int maxTickCount;

    /**
     * A timeout or max tick count of 0 or less sets no such limit.
     */
    public EventQueryProfile(QueryPeriod period, long timeoutMillis, int maxTickCount) {
        this.period = period;
        this.timeoutMillis = timeoutMillis;
        this.maxTickCount = maxTickCount;
    }

    public static EventQueryProfile createInfinite(QueryPeriod period) {
        // Both limits are 0, which the constructor's rule reads as no limit at all.
        return new EventQueryProfile(period, 0L, 0);
    }

    public QueryPeriod getPeriod() {
        return period;
    }

    public long getTimeoutMillis() {
        return timeoutMillis;
    }

    public int getMaxTickCount() {
        return maxTickCount;
    }
}
