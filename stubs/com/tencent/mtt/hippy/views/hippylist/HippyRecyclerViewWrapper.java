// Stand-in for the JS UI engine's list view: a frame around its RecyclerView.
package com.tencent.mtt.hippy.views.hippylist;

import android.content.Context;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

public class HippyRecyclerViewWrapper extends FrameLayout {
    private final RecyclerView recyclerView;

    public HippyRecyclerViewWrapper(Context context, RecyclerView recyclerView) {
        super(context);
        this.recyclerView = recyclerView;
        addView(recyclerView);
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }
}
