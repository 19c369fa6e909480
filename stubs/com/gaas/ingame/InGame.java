// Stand-in for the InGame SDK (an outside service): keeps the activity it was initialized with.
package com.gaas.ingame;

import android.app.Activity;

public enum InGame {
    Instance;

    public Activity activity;

    public void Initialize(Activity activity) {
        this.activity = activity;
    }

    public void onDestroy() {
        activity = null;
    }
}
