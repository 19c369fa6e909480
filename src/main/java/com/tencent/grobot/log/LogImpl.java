/*
 * Maps each of the NB layer's five log levels to the matching android.util.Log priority, then
 * passes the tag and message to FFI.log, so every NB log line goes to one sink.
 */
package com.tencent.grobot.log;

import android.util.Log;

import com.tencent.grobot.system.FFI;
import com.tencent.up.nb.core.utils.LogInterface;

/**
 * Sends the NB layer's log lines to the SDK's log.
 */
public class LogImpl implements LogInterface {
    @Override
    public void v(String tag, String msg) {
        FFI.log(Log.VERBOSE, tag, msg);
    }

    @Override
    public void i(String tag, String msg) {
        FFI.log(Log.INFO, tag, msg);
    }

    @Override
    public void d(String tag, String msg) {
        FFI.log(Log.DEBUG, tag, msg);
    }

    @Override
    public void w(String tag, String msg) {
        FFI.log(Log.WARN, tag, msg);
    }

    @Override
    public void e(String tag, String msg) {
        FFI.log(Log.ERROR, tag, msg);
    }
}
