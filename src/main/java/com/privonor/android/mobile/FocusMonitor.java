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
        application.registerActivityLifecycleCallbacks(this);
    }

    boolean hasFocus() {
        return resumedActivities.get() > 0;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        resumedActivities.incrementAndGet();
    }

    @Override
    public void onActivityPaused(Activity activity) {
        resumedActivities.decrementAndGet();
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
