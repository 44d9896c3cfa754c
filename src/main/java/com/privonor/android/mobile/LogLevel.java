/*
 * Maps each level to the android.util.Log priority used for both the loggable check and the
 * printing.
 */
package com.privonor.android.mobile;

import android.util.Log;

enum LogLevel {
    VERBOSE(Log.VERBOSE),
    DEBUG(Log.DEBUG),
    INFO(Log.INFO),
    WARN(Log.WARN),
    ERROR(Log.ERROR);

    final int priority;

    LogLevel(int priority) {
        this.priority = priority;
    }
}
