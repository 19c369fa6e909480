// Stand-in for the JS UI engine's list helpers: a list scrolls horizontally when its layout manager does.
package com.tencent.mtt.hippy.views.hippylist;

import androidx.recyclerview.widget.RecyclerView;

public class HippyListUtils {
    public static boolean isHorizontalLayout(RecyclerView recyclerView) {
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        return layoutManager != null && layoutManager.canScrollHorizontally();
    }
}
