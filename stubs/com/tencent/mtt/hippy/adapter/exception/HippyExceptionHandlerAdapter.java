// Stand-in for the JS UI engine's exception adapter.
package com.tencent.mtt.hippy.adapter.exception;

import com.tencent.mtt.hippy.common.HippyJsException;

public interface HippyExceptionHandlerAdapter {
    void handleJsException(HippyJsException e);

    void handleNativeException(Exception e, boolean haveCaught);

    void handleBackgroundTracing(String message);
}
