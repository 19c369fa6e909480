package com.solrenix;

import android.util.Log;

/**
 * Logcat output of the network library, on only when Config.loggable was set at init.
 */
final class TLog {
    static boolean logcatEnable = false;

    static void d(String tag, String msg) {
        if (logcatEnable) {
            Log.d(tag, msg);
        }
    }
}
