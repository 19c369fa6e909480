// Stand-in for the support library's FragmentActivity: an Activity with a FragmentManager.
package androidx.fragment.app;

import android.app.Activity;

/**
 * An activity whose FragmentManager hears only start and stop, unlike androidx, which also
 * dispatches create, resume, pause and destroy.
 */
public class FragmentActivity extends Activity {
    private final FragmentManager fragmentManager = new FragmentManager(this);

    public FragmentManager getSupportFragmentManager() {
        return fragmentManager;
    }

    public void onAttachFragment(Fragment fragment) {
    }

    @Override
    protected void onStart() {
        super.onStart();
        fragmentManager.dispatchStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        fragmentManager.dispatchStop();
    }
}
