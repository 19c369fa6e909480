/*
 * Routes this activity's lifecycle and system callbacks to a pluggable IActivityProxy that a
 * subclass supplies through createProxy. The proxy is built in onCreate, after super.onCreate, and
 * kept in impl. Each later callback first runs the FragmentActivity default and then passes the
 * same arguments to impl, skipping the forward when impl is null. Back presses are the exception:
 * the proxy is asked first, and the default runs only if it declines.
 */
package com.tencent.grobot.api.proxy;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

public abstract class ActivityWithProxy extends FragmentActivity {
    /**
     * Assigned only in onCreate, so it is null until then; if createProxy returns null it stays
     * null, and every callback then behaves like a plain FragmentActivity.
     */
    protected IActivityProxy impl;

    /**
     * Called from onCreate after the superclass has finished its own creation; returning null
     * turns off all forwarding for this instance.
     */
    protected abstract IActivityProxy createProxy();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Anything triggered from inside super.onCreate runs while impl is still null, so the
        // proxy never sees it.
        impl = createProxy();
        if (impl != null) {
            impl.onCreate(savedInstanceState);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (impl != null) {
            impl.onStart();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (impl != null) {
            impl.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (impl != null) {
            impl.onPause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (impl != null) {
            impl.onStop();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (impl != null) {
            impl.onRestart();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (impl != null) {
            impl.onDestroy();
        }
    }

    @Override
    protected void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);
        if (impl != null) {
            impl.onNewIntent(newIntent);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (impl != null) {
            impl.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onBackPressed() {
        // The proxy returns true to consume the back press; the default handling runs only when
        // the proxy returns false or no proxy exists.
        if (impl != null) {
            if (!impl.onBackPressed()) {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    public void onSystemUiVisibilityChange(int visibility) {
        if (impl != null) {
            impl.onSystemUiVisibilityChange(visibility);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (impl != null) {
            impl.onConfigurationChanged(newConfig);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (impl != null) {
            impl.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The superclass writes its state first and the proxy may then add its own keys to the
        // same bundle; onRestoreInstanceState hands the proxy that bundle back.
        super.onSaveInstanceState(outState);
        if (impl != null) {
            impl.onSaveInstanceState(outState);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (impl != null) {
            impl.onRestoreInstanceState(savedInstanceState);
        }
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        if (impl != null) {
            impl.onUserLeaveHint();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (impl != null) {
            impl.onWindowFocusChanged(hasFocus);
        }
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        if (impl != null) {
            impl.onTrimMemory(level);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (impl != null) {
            impl.onLowMemory();
        }
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        if (impl != null) {
            impl.onAttachFragment(fragment);
        }
    }
}
