package com.tencent.itop.httpdns.base.log;

import android.util.Log;

/**
 * Log output of the HTTP DNS module.
 */
public final class Logger2 {
    private static final String TAG = "HttpDns";

    public static void error(Throwable t, String msg) {
        Log.e(TAG, msg, t);
    }
}
