// Stand-in for the JS UI engine's touch-event dispatcher of a view (no touch events go to JS here).
package com.tencent.mtt.hippy.uimanager;

public class NativeGestureDispatcher {
}
