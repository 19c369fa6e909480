/*
 * Registers as the "Text" controller, so every text element gets an XYAnimatedTextView and an
 * XYAnimatedTextRenderNode. The xyAnimationDuration and xyContentComplete props are forwarded to
 * the element's render node, which runs the reveal animation and sends its done event.
 */
package com.tencent.grobot.nb.component;

import android.content.Context;
import android.view.View;

import com.tencent.mtt.hippy.annotation.HippyController;
import com.tencent.mtt.hippy.annotation.HippyControllerProps;
import com.tencent.mtt.hippy.uimanager.ControllerManager;
import com.tencent.mtt.hippy.uimanager.HippyViewController;
import com.tencent.mtt.hippy.uimanager.RenderManager;
import com.tencent.renderer.node.RenderNode;

import java.util.Map;

@HippyController(name = "Text", supportFlatten = true, dispatchWithStandardType = true)
public class XYAnimatedTextViewController extends HippyViewController<XYAnimatedTextView> {
    @Override
    protected View createViewImpl(Context context) {
        return new XYAnimatedTextView(context);
    }

    /**
     * The node created here is the one that the prop setters below and XYAnimatedTextView cast to
     * XYAnimatedTextRenderNode.
     */
    protected RenderNode createRenderNode(int id, int rootId, Map<String, Object> props, String className, ControllerManager controllerManager, boolean lazy) {
        return new XYAnimatedTextRenderNode(id, rootId, props, className, controllerManager, lazy);
    }

    @HippyControllerProps(name = "xyAnimationDuration", defaultType = HippyControllerProps.NUMBER, defaultNumber = 0)
    public void setTotalDurationMillis(XYAnimatedTextView view, long duration) {
        // When no render node is found for the view, the value is ignored.
        RenderNode node = RenderManager.getRenderNode(view);
        if (node != null) {
            ((XYAnimatedTextRenderNode) node).setTotalDurationMillis(duration);
        }
    }

    @HippyControllerProps(name = "xyContentComplete", defaultType = HippyControllerProps.BOOLEAN)
    public void setContentComplete(XYAnimatedTextView view, boolean isComplete) {
        RenderNode node = RenderManager.getRenderNode(view);
        if (node != null) {
            ((XYAnimatedTextRenderNode) node).setContentComplete(isComplete);
        }
    }

    protected boolean handleGestureBySelf() {
        return true;
    }
}
