package com.tencent.grobot.sdkfix.impl;

/**
 * Log of the hot-fix code. Lines are kept until a log delegator is set, then handed to it.
 */
public class PatchLog {

    private static final LogWithCache LOG = new LogWithCache("PatchLog");

    public static void setLogDelegator(LogWithCache.LogDelegator logDelegator) {
        LOG.setLogDelegator(logDelegator);
    }

    public static void d(String tag, String format, Object... args) {
        LOG.d(tag, format, args);
    }

    public static void i(String tag, String format, Object... args) {
        LOG.i(tag, format, args);
    }

    public static void w(String tag, String format, Object... args) {
        LOG.w(tag, format, args);
    }

    public static void e(String tag, String format, Object... args) {
        LOG.e(tag, format, args);
    }

    public static void e(String tag, String msg, Throwable throwable) {
        LOG.e(tag, msg, throwable);
    }

    private PatchLog() {
    }
}
