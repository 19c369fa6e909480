// Stand-in for the JS UI engine's log adapter: receives the engine's log lines.
package com.tencent.mtt.hippy.adapter;

public interface HippyLogAdapter {
    void onReceiveLogMessage(int level, String tag, String msg);
}
