// Stand-in for androidx.recyclerview's RecyclerView (an AAR not served here): a scrolling view group whose
// scroll offset, range and extent are public, and whose layout manager tells the scroll direction.
package androidx.recyclerview.widget;

import android.content.Context;
import android.widget.FrameLayout;

public class RecyclerView extends FrameLayout {
    private LayoutManager layoutManager;

    public RecyclerView(Context context) {
        super(context);
    }

    public void setLayoutManager(LayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    public LayoutManager getLayoutManager() {
        return layoutManager;
    }

    @Override public int computeHorizontalScrollOffset() { return super.computeHorizontalScrollOffset(); }
    @Override public int computeHorizontalScrollRange() { return super.computeHorizontalScrollRange(); }
    @Override public int computeHorizontalScrollExtent() { return super.computeHorizontalScrollExtent(); }
    @Override public int computeVerticalScrollOffset() { return super.computeVerticalScrollOffset(); }
    @Override public int computeVerticalScrollRange() { return super.computeVerticalScrollRange(); }
    @Override public int computeVerticalScrollExtent() { return super.computeVerticalScrollExtent(); }

    public abstract static class LayoutManager {
        public abstract boolean canScrollHorizontally();
    }
}
