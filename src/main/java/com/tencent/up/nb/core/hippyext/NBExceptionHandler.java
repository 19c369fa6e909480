/*
 * Receives JavaScript exceptions, native exceptions and background-tracing messages from the Hippy
 * engine. It logs each one as an error, then sends a short label and the message text to an
 * optional listener given at construction.
 */
package com.tencent.up.nb.core.hippyext;

import com.tencent.mtt.hippy.adapter.exception.HippyExceptionHandlerAdapter;
import com.tencent.mtt.hippy.common.HippyJsException;
import com.tencent.up.nb.core.utils.TLog;

/**
 * 异常处理
 */
public class NBExceptionHandler implements HippyExceptionHandlerAdapter {
    // 异常监听
    private NBExceptionListener mListener;

    /**
     * The listener may be null; in that case every handler only logs.
     */
    public NBExceptionHandler(NBExceptionListener listener) {
        mListener = listener;
    }

    @Override
    public void handleJsException(HippyJsException e) {
        // The JS stack is appended only to the log line; the listener gets just the message.
        TLog.e("handleJsException ", e.getMessage() + e.getStack());
        if (null != mListener) {
            mListener.exception("handleJsException ", e.getMessage());
        }
    }

    @Override
    public void handleNativeException(Exception e, boolean haveCaught) {
        // haveCaught appears only in the log; the listener gets the same label-and-message shape
        // as the other handlers.
        TLog.e("handleNativeException ", e.getMessage() + haveCaught);
        if (null != mListener) {
            mListener.exception("handleNativeException ", e.getMessage());
        }
    }

    @Override
    public void handleBackgroundTracing(String message) {
        TLog.e("handleBackgroundTracing ", message);
        if (null != mListener) {
            mListener.exception("handleBackgroundTracing ", message);
        }
    }

    /**
     * The type argument is the handler's label, including its trailing space, and exceptionMsg may
     * be null if the exception had no message.
     */
    public interface NBExceptionListener {
        public void exception(String type, String exceptionMsg);
    }
}
