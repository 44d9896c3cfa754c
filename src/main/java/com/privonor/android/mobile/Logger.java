/*
 * Every public method ends in log, which returns before any formatting when its level is not
 * loggable, so disallowed messages cost no string work.
 */
package com.privonor.android.mobile;

import android.util.Log;

import java.util.Arrays;

/**
 * Logs through android.util.Log under one tag, at the levels that Log.isLoggable allows for it.
 * The methods ending in D log details meant for debugging: they write at their level only while
 * DEBUG is allowed. A pattern without arguments is logged as it is.
 */
final class Logger {
    private static final String TAG = "Privonor";

    private Logger() {
    }

    public static boolean isAllowed(LogLevel level) {
        // Log.isLoggable compares against the level set for the tag; allowing a level also allows
        // every higher level.
        return Log.isLoggable(TAG, level.priority);
    }

    public static void verbose(String format, Object... args) {
        log(LogLevel.VERBOSE, null, format, args);
    }

    public static void debug(String format, Object... args) {
        log(LogLevel.DEBUG, null, format, args);
    }

    public static void info(String format, Object... args) {
        log(LogLevel.INFO, null, format, args);
    }

    public static void warn(String format, Object... args) {
        log(LogLevel.WARN, null, format, args);
    }

    public static void warn(Throwable cause, String format, Object... args) {
        log(LogLevel.WARN, cause, format, args);
    }

    public static void warnD(String format, Object... args) {
        if (isAllowed(LogLevel.DEBUG)) {
            // This also passes through log's own WARN check, so both DEBUG and WARN must be
            // allowed.
            log(LogLevel.WARN, null, format, args);
        }
    }

    public static void error(String format, Object... args) {
        log(LogLevel.ERROR, null, format, args);
    }

    public static void error(Error error) {
        // The cause of the Error appears only as text in parentheses; no stack trace is printed,
        // because log receives no throwable.
        log(LogLevel.ERROR, null, error.toString());
    }

    public static void errorD(String format, Object... args) {
        if (isAllowed(LogLevel.DEBUG)) {
            log(LogLevel.ERROR, null, format, args);
        }
    }

    /**
     * The throwable also fills the pattern's last placeholder.
     */
    public static void errorD(Throwable cause, String format, Object... args) {
        if (isAllowed(LogLevel.DEBUG)) {
            // For example, errorD(e, "Failed: %s") logs "Failed: " followed by e's text, then e's
            // stack trace on the following lines.
            Object[] all = Arrays.copyOf(args, args.length + 1);
            all[args.length] = cause;
            log(LogLevel.ERROR, cause, format, all);
        }
    }

    public static void errorD(Error error) {
        errorD(error.toString());
    }

    private static void log(LogLevel level, Throwable cause, String format, Object... args) {
        if (!isAllowed(level)) {
            return;
        }
        String message;
        try {
            message = StringUtils.format(format, args);
        } catch (RuntimeException e) {
            // If formatting throws, the raw pattern is logged with the arguments appended as a
            // list, such as "Value %d [x]", so the message is not lost.
            message = format + " " + Arrays.toString(args);
        }
        // Log.println takes one string, so the stack trace is joined to the message after a
        // newline.
        Log.println(level.priority, TAG, cause != null ? message + "\n" + Log.getStackTraceString(cause) : message);
    }
}
