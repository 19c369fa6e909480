// Stand-in for the support library's Fragment (served only as an AAR): arguments, host, view, attach/start/stop.
package androidx.fragment.app;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Only onAttach, onCreateView, onStart and onStop are driven here, while AndroidX also calls
 * onCreate, onResume, onPause, onDestroyView and more.
 */
public class Fragment {
    private Bundle arguments;
    FragmentActivity host;
    View view;
    String tag;

    public void setArguments(Bundle args) {
        arguments = args;
    }

    public final Bundle getArguments() {
        return arguments;
    }

    public Context getContext() {
        return host;
    }

    public View getView() {
        return view;
    }

    public void onAttach(Context context) {
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    public void onStart() {
    }

    public void onStop() {
    }
}
