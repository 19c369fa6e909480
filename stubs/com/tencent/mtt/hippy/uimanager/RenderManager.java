// Stand-in for the JS UI engine's render manager: the render node behind a native view.
package com.tencent.mtt.hippy.uimanager;

import android.view.View;

import com.tencent.renderer.node.RenderNode;

import java.util.Map;
import java.util.WeakHashMap;

public class RenderManager {
    static final Map<View, RenderNode> NODES = new WeakHashMap<>();

    public static RenderNode getRenderNode(View view) {
        return NODES.get(view);
    }
}
