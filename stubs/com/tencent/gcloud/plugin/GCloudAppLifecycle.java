// Stand-in for GCloud's lifecycle fan-out: observers registered by class name, created when the class
// is on the class path, and every lifecycle call handed on to each of them.
package com.tencent.gcloud.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * addObserverByName instantiates the class through its no-arg constructor, then skips it when an
 * observer of the same class exists or reflection or the cast fails; each forward walks a copy, in
 * insertion order.
 */
public enum GCloudAppLifecycle {
    Instance;

    private final List<GCloudAppLifecycleObserver> observers = new ArrayList<>();

    public void addObserverByName(String className) {
        try {
            Object observer = Class.forName(className).getDeclaredConstructor().newInstance();
            for (GCloudAppLifecycleObserver o : observers) {
                if (o.getClass() == observer.getClass()) return;
            }
            observers.add((GCloudAppLifecycleObserver) observer);
            Log.i("GCloudAppLifecycle", "observer added: " + className);
        } catch (ReflectiveOperationException | ClassCastException e) {
            Log.w("GCloudAppLifecycle", "observer not available: " + className);
        }
    }

    private void each(Consumer<GCloudAppLifecycleObserver> call) {
        for (GCloudAppLifecycleObserver o : new ArrayList<>(observers)) call.accept(o);
    }

    public void onCreate(Activity activity, Bundle savedInstanceState) { each(o -> o.onCreate(activity, savedInstanceState)); }
    public void onCreate(Context context) { each(o -> o.onCreate(context)); }
    public void onStart() { each(GCloudAppLifecycleObserver::onStart); }
    public void onRestart() { each(GCloudAppLifecycleObserver::onRestart); }
    public void onResume() { each(GCloudAppLifecycleObserver::onResume); }
    public void onPause() { each(GCloudAppLifecycleObserver::onPause); }
    public void onStop() { each(GCloudAppLifecycleObserver::onStop); }
    public void onDestroy() { each(GCloudAppLifecycleObserver::onDestroy); }
    public void onNewIntent(Intent intent) { each(o -> o.onNewIntent(intent)); }
    public void onActivityResult(int requestCode, int resultCode, Intent data) { each(o -> o.onActivityResult(requestCode, resultCode, data)); }
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) { each(o -> o.onRequestPermissionsResult(requestCode, permissions, grantResults)); }
}
