/*
 * Counts resumed activities through the application's lifecycle callbacks and reports focus while
 * that count is above zero. The counter is atomic, so hasFocus can be read from threads other than
 * the one delivering callbacks.
 */
package com.privonor.android.mobile;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * The app has focus while one of its activities is resumed.
 */
final class FocusMonitor implements Application.ActivityLifecycleCallbacks {
    private final AtomicInteger resumedActivities = new AtomicInteger();

    FocusMonitor(Application application) {
        // Counting starts here, so an activity that is already resumed is counted only after its
        // next resume.
        application.registerActivityLifecycleCallbacks(this);
    }

    boolean hasFocus() {
        return resumedActivities.get() > 0;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        resumedActivities.incrementAndGet();
    }

    /**
     * An activity resumed before this monitor existed is paused without having been counted.
     */
    @Override
    public void onActivityPaused(Activity activity) {
        // The clamp keeps the count at 0 or above, so one uncounted pause can't cancel out a later
        // resume.
        resumedActivities.updateAndGet(count -> Math.max(0, count - 1));
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
