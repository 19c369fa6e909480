// Stand-in for the JS UI engine's touch-event dispatcher of a view (no touch events go to JS here).
package com.tencent.mtt.hippy.uimanager;

import android.view.MotionEvent;

public class NativeGestureDispatcher {
    public boolean handleTouchEvent(MotionEvent event) {
        return false;
    }
}
