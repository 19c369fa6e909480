/*
 * Lists the activity callbacks that an ActivityWithProxy passes to the object its createProxy
 * returns, one method per callback with the same arguments.
 */
package com.tencent.grobot.api.proxy;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

/**
 * The calls ActivityWithProxy forwards to the body of its screen.
 */
public interface IActivityProxy {
    /**
     * Receives the activity's saved-state bundle, which Android gives as null on a fresh start.
     */
    void onCreate(Bundle savedInstanceState);

    void onStart();

    void onResume();

    void onPause();

    void onStop();

    void onRestart();

    void onDestroy();

    void onNewIntent(Intent intent);

    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

    /** @return true when the back press was consumed */
    boolean onBackPressed();

    void onSystemUiVisibilityChange(int visibility);

    void onConfigurationChanged(Configuration newConfig);

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onSaveInstanceState(Bundle outState);

    void onRestoreInstanceState(Bundle savedInstanceState);

    void onUserLeaveHint();

    void onWindowFocusChanged(boolean hasFocus);

    void onTrimMemory(int level);

    void onLowMemory();

    /**
     * Takes androidx fragments, not the platform android.app.Fragment.
     */
    void onAttachFragment(Fragment fragment);
}
