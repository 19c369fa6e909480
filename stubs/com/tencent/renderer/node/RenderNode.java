// Stand-in for the JS UI engine's render node: a JS component's id, props, native view and component.
package com.tencent.renderer.node;

import android.view.View;

import com.tencent.mtt.hippy.uimanager.ControllerManager;
import com.tencent.renderer.component.Component;

import java.util.HashMap;
import java.util.Map;

public class RenderNode {
    private final int id;
    private final Map<String, Object> props;
    private final Component component = new Component();
    private View hostView;

    public RenderNode(int id, int rootId, Map<String, Object> props, String className, ControllerManager controllerManager, boolean lazy) {
        this.id = id;
        this.props = props;
    }

    public RenderNode(int id, int rootId, String className, ControllerManager controllerManager) {
        this(id, rootId, new HashMap<>(), className, controllerManager, false);
    }

    public int getId() {
        return id;
    }

    public Map<String, Object> getProps() {
        return props;
    }

    public Component getComponent() {
        return component;
    }

    public View getHostView() {
        return hostView;
    }

    public void setHostView(View hostView) {
        this.hostView = hostView;
    }

    /** Called by the engine when a batch of changes to the node is done. */
    public void batchComplete() {
    }
}
