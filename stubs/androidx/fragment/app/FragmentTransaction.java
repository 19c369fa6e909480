// Stand-in for the support library's FragmentTransaction: the adds run on commit.
package androidx.fragment.app;

import java.util.ArrayList;
import java.util.List;

public class FragmentTransaction {
    private final FragmentManager manager;
    private final List<Runnable> ops = new ArrayList<>();

    FragmentTransaction(FragmentManager manager) {
        this.manager = manager;
    }

    public FragmentTransaction add(int containerViewId, Fragment fragment, String tag) {
        fragment.tag = tag;
        ops.add(() -> manager.add(containerViewId, fragment));
        return this;
    }

    /**
     * Adds run at once here, where AndroidX's commit schedules them for later.
     */
    public int commit() {
        for (Runnable op : ops) {
            op.run();
        }
        ops.clear();
        return 0;
    }
}
