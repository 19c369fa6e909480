// Stand-in for the support library's FragmentManager: attaches added fragments, puts their views into the container, hands the host's start and stop to them.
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
        host.onAttachFragment(fragment);
        ViewGroup container = host.findViewById(containerViewId);
        // A container id with no view is skipped here, where AndroidX throws, and a fragment added
        // after the host has started gets no onStart, unlike AndroidX.
        fragment.view = fragment.onCreateView(LayoutInflater.from(host), container, null);
        if (fragment.view != null && container != null) {
            container.addView(fragment.view);
        }
    }

    public Fragment findFragmentByTag(String tag) {
        for (Fragment f : fragments) {
            if (tag != null && tag.equals(f.tag)) {
                return f;
            }
        }
        return null;
    }

    public List<Fragment> getFragments() {
        return new ArrayList<>(fragments);
    }

    void dispatchStart() {
        for (Fragment f : fragments) {
            f.onStart();
        }
    }

    void dispatchStop() {
        for (Fragment f : fragments) {
            f.onStop();
        }
    }
}
