/*
 * Measures time since construction on the elapsed-realtime clock and reports it as "label: Nms";
 * stop can be called several times, each measuring from the same start.
 */
package com.privonor.android.mobile;

import android.os.SystemClock;

import java.util.function.Consumer;

/**
 * Starts when created; each stop reports the time since then.
 */
final class StartStopWatch {
    private final long startMillis = SystemClock.elapsedRealtime();

    public void stop(String label, Consumer<String> sink) {
        sink.accept(label + ": " + (SystemClock.elapsedRealtime() - startMillis) + "ms");
    }
}
