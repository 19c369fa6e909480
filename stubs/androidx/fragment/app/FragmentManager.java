// Stand-in for the support library's FragmentManager: attaches added fragments, puts their views into the container, hands the host's stop to them.
package androidx.fragment.app;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class FragmentManager {
    private final FragmentActivity host;
    private final List<Fragment> fragments = new ArrayList<>();

    FragmentManager(FragmentActivity host) {
        this.host = host;
    }

    public FragmentTransaction beginTransaction() {
        return new FragmentTransaction(this);
    }

    void add(int containerViewId, Fragment fragment) {
        fragment.host = host;
        fragments.add(fragment);
        fragment.onAttach(host);
        ViewGroup container = host.findViewById(containerViewId);
        fragment.view = fragment.onCreateView(LayoutInflater.from(host), container, null);
        if (fragment.view != null && container != null) {
            container.addView(fragment.view);
        }
    }

    void dispatchStop() {
        for (Fragment f : fragments) {
            f.onStop();
        }
    }
}
