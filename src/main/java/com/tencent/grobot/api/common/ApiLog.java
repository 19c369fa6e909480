/*
 * Static front for one shared LogWithCache named ApiLog: every method forwards to it, and
 * setLogDelegator decides where the lines go.
 */
package com.tencent.grobot.api.common;

import android.util.Log;

import com.tencent.grobot.sdkfix.impl.LogWithCache;

/**
 * Log of the API layer. Lines are kept until a log delegator is set, then handed to it.
 */
public class ApiLog {

    private static final LogWithCache LOG = new LogWithCache("ApiLog");

    public static void setLogDelegator(LogWithCache.LogDelegator logDelegator) {
        LOG.setLogDelegator(logDelegator);
    }

    public static void log(int level, String tag, String msg) {
        // Plain messages pass through a "%s" format, so a % inside msg is printed as it is rather
        // than read as a directive.
        LOG.printLog(level, true, null, tag, "%s", msg);
    }

    public static void d(String tag, String msg) {
        log(Log.DEBUG, tag, msg);
    }

    public static void i(String tag, String msg) {
        log(Log.INFO, tag, msg);
    }

    public static void w(String tag, String msg) {
        log(Log.WARN, tag, msg);
    }

    public static void e(String tag, String msg) {
        log(Log.ERROR, tag, msg);
    }

    /**
     * These overloads pass format and args straight on, so here a % in the text is a format
     * directive.
     */
    public static void d(String tag, String format, Object... args) {
        LOG.d(tag, format, args);
    }

    public static void i(String tag, String format, Object... args) {
        LOG.i(tag, format, args);
    }

    public static void e(String tag, String format, Object... args) {
        LOG.e(tag, format, args);
    }

    public static void e(String tag, String msg, Throwable throwable) {
        LOG.e(tag, msg, throwable);
    }

    private ApiLog() {
    }
}
