/*
 * Maps each resource hub log call to a PatchLog level. A throwable always logs as an error with
 * it; otherwise the priority picks e, w, i or d.
 */
package com.tencent.grobot.sdkfix.impl;

import android.util.Log;

import com.tencent.rdelivery.reshub.core.ResHubCenter;

/**
 * The resource hub's log lines, handed to PatchLog.
 */
public class LoggerForResHub implements ResHubCenter.LogDelegate {

    @Override
    public void log(int priority, String tag, String msg, Throwable throwable) {
        if (throwable != null) {
            PatchLog.e(tag, msg, throwable);
        } else if (priority >= Log.ERROR) {
            PatchLog.e(tag, "%s", msg);
        } else if (priority == Log.WARN) {
            PatchLog.w(tag, "%s", msg);
        } else if (priority == Log.INFO) {
            PatchLog.i(tag, "%s", msg);
        } else {
            // VERBOSE, DEBUG and any other priority below ERROR that is not WARN or INFO fall
            // through to d.
            PatchLog.d(tag, "%s", msg);
        }
    }
}
