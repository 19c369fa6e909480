// Stand-in for the JS UI engine's view controller: creates the native view of a JS component and runs the UI functions JS calls on it.
package com.tencent.mtt.hippy.uimanager;

import android.content.Context;
import android.view.View;

import com.tencent.mtt.hippy.common.HippyArray;
import com.tencent.renderer.node.RenderNode;

import java.util.Map;

public abstract class HippyViewController<T extends View> {
    protected abstract View createViewImpl(Context context);

    /** What the engine calls to make the component's view. */
    public View createView(Context context) {
        return createViewImpl(context);
    }

    /** The render node of a JS component of this controller, made by the engine. */
    protected RenderNode createRenderNode(int id, int rootId, Map<String, Object> props, String className, ControllerManager controllerManager, boolean lazy) {
        return new RenderNode(id, rootId, props, className, controllerManager, lazy);
    }

    /** A UI function JS calls on the view (UIManager.callUIFunction); none by default. */
    public void dispatchFunction(T view, String functionName, HippyArray params) {
    }
}
