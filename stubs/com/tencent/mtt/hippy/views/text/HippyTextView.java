// Stand-in for the JS UI engine's text view: draws the text layout of its render node's component.
package com.tencent.mtt.hippy.views.text;

import android.content.Context;
import android.graphics.Canvas;
import android.text.Layout;
import android.view.View;

import com.tencent.mtt.hippy.uimanager.RenderManager;
import com.tencent.renderer.node.RenderNode;

public class HippyTextView extends View {
    public HippyTextView(Context context) {
        super(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        RenderNode node = RenderManager.getRenderNode(this);
        Layout layout = node == null ? null : node.getComponent().getTextLayout();
        if (layout != null) layout.draw(canvas);
    }
}
