/*
 * Routes leveled log lines either to the host's LogInterface or to android.util.Log. Each call
 * reads the sink and prefix from GlobalUtil, so a later setLogInterface takes effect at once.
 */
package com.tencent.up.nb.core.utils;

import android.util.Log;

import com.tencent.mtt.hippy.adapter.HippyLogAdapter;

/**
 * NB log: the tag gets the prefix set in GlobalUtil, lines go to its LogInterface, else to android.util.Log.
 */
public class TLog {

    /**
     * Sends Hippy's logging through the same routing and prefix by using log as the adapter's
     * method.
     */
    public static final HippyLogAdapter sHippyLogAdapter = TLog::log;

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

    public static void e(String tag, String msg, Throwable throwable) {
        // The stack trace goes into the message itself after a newline, since LogInterface takes
        // no throwable.
        log(Log.ERROR, tag, msg + "\n" + Log.getStackTraceString(throwable));
    }

    private static void log(int level, String tag, String msg) {
        LogInterface logInterface = GlobalUtil.getInstance().getLogInterface();
        tag = GlobalUtil.getInstance().getLogPrefix() + tag;
        if (logInterface == null) {
            Log.println(level, tag, msg);
        } else if (level == Log.VERBOSE) {
            logInterface.v(tag, msg);
        } else if (level == Log.DEBUG) {
            logInterface.d(tag, msg);
        } else if (level == Log.INFO) {
            logInterface.i(tag, msg);
        } else if (level == Log.WARN) {
            logInterface.w(tag, msg);
        } else {
            logInterface.e(tag, msg);
        }
    }
}
