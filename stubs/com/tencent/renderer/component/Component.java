// Stand-in for the JS UI engine's drawing component of a node: the text layout it draws.
package com.tencent.renderer.component;

import android.text.Layout;

public class Component {
    private Layout textLayout;

    public Layout getTextLayout() {
        return textLayout;
    }

    public void setTextLayout(Layout textLayout) {
        this.textLayout = textLayout;
    }
}
