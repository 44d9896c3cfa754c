/*
 * Holds one cancel flag and one callback, both guarded by this object's monitor. Whichever of
 * cancel and setCallback comes second runs the callback, so a given callback runs exactly once.
 */
package com.privonor.android.mobile;

/**
 * Lets an app cancel a billing flow it launched. Cancelling stops the flow's status polling.
 */
public final class BillingFlowCanceller {
    private boolean cancelled;
    /**
     * Only the latest callback is kept; setting another one replaces it.
     */
    private Runnable callback;

    public void cancel() {
        Runnable toRun;
        synchronized (this) {
            if (cancelled) {
                return;
            }
            cancelled = true;
            toRun = callback;
        }
        if (toRun != null) {
            toRun.run();
        }
    }

    public synchronized boolean isCancelled() {
        return cancelled;
    }

    /**
     * Runs when the flow is cancelled, at once if it already is.
     */
    void setCallback(Runnable callback) {
        synchronized (this) {
            this.callback = callback;
            if (!cancelled) {
                return;
            }
        }
        callback.run();
    }
}
