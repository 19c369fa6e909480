// Stand-in for the JS UI engine's view controller: creates the native view of a JS component.
package com.tencent.mtt.hippy.uimanager;

import android.content.Context;
import android.view.View;

public abstract class HippyViewController<T extends View> {
    protected abstract View createViewImpl(Context context);
}
