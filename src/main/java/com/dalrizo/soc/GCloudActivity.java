/*
 * Activity that connects the app to the GCloudAppLifecycle dispatcher: loading the class loads a
 * fixed list of native plugin libraries, onCreate registers listener classes by name and then
 * passes the create event on, and each other lifecycle callback runs the base class handler first
 * and then forwards the same event. It also checks runtime permissions and requests only those not
 * yet granted, with the results forwarded like any other callback.
 */
package com.dalrizo.soc;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.tencent.gcloud.plugin.GCloudAppLifecycle;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class GCloudActivity extends SocActivityBase
{
    /**
     * Calls PluginUtils.loadLibrary found by reflection; the receiver passed to invoke is ignored
     * for a static method. If the class or method is absent or the call throws, System.loadLibrary
     * is tried instead. Failures there are only printed, so a missing library does not stop class
     * initialisation.
     */
    public static void loadPluginByReflection(String libName) {
        try {
            Class<?> pluginUtilsClass = Class.forName("com.tencent.gcloud.plugin.PluginUtils");
            Method loadLibraryMethod = pluginUtilsClass.getDeclaredMethod("loadLibrary", String.class);
            loadLibraryMethod.invoke(pluginUtilsClass, libName);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                System.loadLibrary(libName);
            } catch (Exception | UnsatisfiedLinkError ex) {
                ex.printStackTrace();
            }
        }
    }

    static {
        // Runs once when the class is initialised, before any instance exists, loading the
        // libraries in this order.
        loadPluginByReflection("PluginCrosCurl");
        loadPluginByReflection("TDataMaster");
        loadPluginByReflection("GPixUI");
        loadPluginByReflection("GPM");
        loadPluginByReflection("MSDKPIXCore");
        loadPluginByReflection("gcloud");
        loadPluginByReflection("grobot");
        loadPluginByReflection("tersafe");
        loadPluginByReflection("tgpa");
    }


    private final int PermissionRequestCode = 100;

    /**
     * Keeps only permissions not yet granted, skipping null entries, and calls requestPermissions
     * only if any remain; a null activity or list does nothing. The requestCode is returned with
     * the results in onRequestPermissionsResult.
     */
    private void RequestPermission(Activity act, List<String> permissions, int requestCode) {
        if (act == null) {
            return;
        }
        if (permissions == null) {
            return;
        }
        List<String> permissionsToRequest = new ArrayList<String>();
        for (int i = 0; i < permissions.size(); i++) {
            String perm = permissions.get(i);
            if (perm == null) continue;
            int hasPermission = ContextCompat.checkSelfPermission(act.getApplicationContext(), perm);
            if (hasPermission != PackageManager.PERMISSION_GRANTED) {
                permissionsToRequest.add(perm);
            }
        }
        if (permissionsToRequest.size() > 0) {
            String[] permArray = permissionsToRequest.toArray(new String[permissionsToRequest.size()]);
            ActivityCompat.requestPermissions(act, permArray, requestCode);
        }
    }

    private void GCloudSDKRequestDynamicPermissions() {
        List<String> permissions = new ArrayList<String>();

        RequestPermission(this, permissions, PermissionRequestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //添加公共观察者
        GCloudAppLifecycle.Instance.addObserverByName("com.itop.gcloud.msdk.core.lifecycle.PluginMSDKLifecycle");
        GCloudAppLifecycle.Instance.addObserverByName("com.tencent.gcloud.GCloudAppLifecycleListener");
        GCloudAppLifecycle.Instance.addObserverByName("com.tdatamaster.tdm.gcloud.lifecycle.PluginReportLifecycle");
        GCloudAppLifecycle.Instance.addObserverByName("com.tencent.grobot.gcloud.GRobotLifecycleListener");

        GCloudSDKRequestDynamicPermissions();

        // Forwarded only after the observers above are registered, so they are in place to receive
        // the create event.
        GCloudAppLifecycle.Instance.onCreate(this, savedInstanceState);
    }

    /**start**/

    @Override
    public void onStart() {
        super.onStart();
        GCloudAppLifecycle.Instance.onStart();
    }

    /**stop**/

    @Override
    public void onStop() {
        super.onStop();
        GCloudAppLifecycle.Instance.onStop();
    }

    /**destroy**/

    @Override
    public void onDestroy() {
        super.onDestroy();
        GCloudAppLifecycle.Instance.onDestroy();
    }

    @Override
    public void onRestart() {
        super.onRestart();
        GCloudAppLifecycle.Instance.onRestart();
    }

    @Override
    public void onResume() {
        super.onResume();
        GCloudAppLifecycle.Instance.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        GCloudAppLifecycle.Instance.onPause();
    }

    /**
     * @param intent onNewIntent used when SingleTop set in manifest
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        GCloudAppLifecycle.Instance.onNewIntent(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        GCloudAppLifecycle.Instance.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results for PermissionRequestCode arrive here and are passed on unchanged to the
        // dispatcher.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        GCloudAppLifecycle.Instance.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
