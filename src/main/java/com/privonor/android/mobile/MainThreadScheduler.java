/*
 * Queues a runnable on the main looper, so it runs later on the main thread even when scheduled
 * from that thread.
 */
package com.privonor.android.mobile;

import android.os.Handler;
import android.os.Looper;

final class MainThreadScheduler {
    private MainThreadScheduler() {
    }

    public static void schedule(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
