// Stand-in for the fold-screen SDK (a device service): a foldable device whose fold state is set by
// setFoldStatus, as the hinge would, and reported to the listeners while an activity is started.
package com.belmeno.mgpa.foldscreen;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class FoldScreenManager {
    private static final FoldScreenManager instance = new FoldScreenManager();
    private final List<OnFoldChangeListener> listeners = new ArrayList<>();
    private Activity activity;
    private int foldStatus;

    public static FoldScreenManager getInstance() {
        return instance;
    }

    public void onActivityStart(Activity activity) {
        this.activity = activity;
    }

    public void onActivityStop(Activity activity) {
        if (this.activity == activity) this.activity = null;
    }

    public boolean isFoldDevice() {
        return true;
    }

    public int getFoldStatus() {
        return foldStatus;
    }

    public void registerFoldChangeListener(OnFoldChangeListener listener) {
        listeners.add(listener);
    }

    public void setFoldStatus(int status) {
        foldStatus = status;
        if (activity == null) return;
        for (OnFoldChangeListener l : new ArrayList<>(listeners)) l.onFoldChange(status);
    }
}
