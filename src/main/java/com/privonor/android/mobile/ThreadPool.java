/*
 * Wraps one cached executor whose threads share a fixed name and are daemons.
 */
package com.privonor.android.mobile;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The client's own pool of daemon threads, so a forgotten client never keeps the process alive.
 */
final class ThreadPool {
    /**
     * A cached pool reuses idle threads and starts new ones whenever all are busy, with no upper
     * bound.
     */
    private final ExecutorService executorService = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "privonor-billing");
        thread.setDaemon(true);
        return thread;
    });

    public ExecutorService getExecutorService() {
        return executorService;
    }
}
