// Stand-in for the JS UI engine's event of a view to JS: each send is kept in SENT as {view, name, params} for tests.
package com.tencent.mtt.hippy.uimanager;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class HippyViewEvent {
    public static final List<Object[]> SENT = new ArrayList<>();
    private final String eventName;

    public HippyViewEvent(String eventName) {
        this.eventName = eventName;
    }

    public void send(View view, Object params) {
        synchronized (SENT) {
            SENT.add(new Object[] {view, eventName, params});
        }
    }
}
