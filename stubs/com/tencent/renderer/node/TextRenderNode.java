// Stand-in for the JS UI engine's text node: lays out its "text" prop (at "fontSize" dp) for its component.
package com.tencent.renderer.node;

import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.tencent.mtt.hippy.uimanager.ControllerManager;

import java.util.Map;

public class TextRenderNode extends RenderNode {
    public TextRenderNode(int id, int rootId, Map<String, Object> props, String className, ControllerManager controllerManager, boolean lazy) {
        super(id, rootId, props, className, controllerManager, lazy);
    }

    public TextRenderNode(int id, int rootId, String className, ControllerManager controllerManager) {
        super(id, rootId, className, controllerManager);
    }

    @Override
    public void batchComplete() {
        Object text = getProps().get("text");
        if (text == null || getHostView() == null) return;
        TextPaint paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
        Object fontSize = getProps().get("fontSize");
        float density = getHostView().getResources().getDisplayMetrics().density;
        paint.setTextSize((fontSize instanceof Number ? ((Number) fontSize).floatValue() : 14) * density);
        String s = text.toString();
        getComponent().setTextLayout(StaticLayout.Builder.obtain(s, 0, s.length(), paint, Math.max(1, getHostView().getWidth())).build());
    }
}
