// Stand-in for GCloud's lifecycle observer type: what GCloudAppLifecycle forwards to each observer.
package com.tencent.gcloud.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Each callback defaults to a no-op; observers override only those they need.
 */
public interface GCloudAppLifecycleObserver {
    default void onCreate(Activity activity, Bundle savedInstanceState) {}
    default void onCreate(Context context) {}
    default void onStart() {}
    default void onRestart() {}
    default void onResume() {}
    default void onPause() {}
    default void onStop() {}
    default void onDestroy() {}
    default void onNewIntent(Intent intent) {}
    default void onActivityResult(int requestCode, int resultCode, Intent data) {}
    default void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {}
}
