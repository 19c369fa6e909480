// Stand-in for GCloud's plugin loader: loads the named native library when java.library.path has it,
// and logs the ones this machine lacks (the game's plugins are native Android libraries).
package com.tencent.gcloud.plugin;

import android.util.Log;

public class PluginUtils {
    public static void loadLibrary(String libName) {
        try {
            System.loadLibrary(libName);
            Log.i("PluginUtils", "loaded " + libName);
        } catch (UnsatisfiedLinkError e) {
            Log.w("PluginUtils", "not available: " + libName);
        }
    }
}
