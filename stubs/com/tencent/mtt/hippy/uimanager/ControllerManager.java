// Stand-in for the JS UI engine's controller manager: makes a JS component's render node and native view
// through the component's controller, as the engine does when JS creates a node.
package com.tencent.mtt.hippy.uimanager;

import android.content.Context;
import android.view.View;

import com.tencent.renderer.node.RenderNode;

import java.util.Map;

public class ControllerManager {
    private final Context context;
    private final Map<String, HippyViewController> controllers;

    public ControllerManager(Context context, Map<String, HippyViewController> controllers) {
        this.context = context;
        this.controllers = controllers;
    }

    public RenderNode createNode(int id, int rootId, String className, Map<String, Object> props) {
        HippyViewController controller = controllers.get(className);
        RenderNode node = controller.createRenderNode(id, rootId, props, className, this, false);
        View view = controller.createView(context);
        view.setId(id);
        node.setHostView(view);
        RenderManager.NODES.put(view, node);
        node.batchComplete();
        return node;
    }
}
