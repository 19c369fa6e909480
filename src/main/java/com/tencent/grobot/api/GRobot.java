/*
 * A static front for the SDK: it loads the implementation class by reflection, preferring a
 * patched class loader, caches it, and forwards each public call to it. The native library is
 * loaded when the class is first used. setActivity is expected first: it records the host context,
 * loads saved SdkInitExParams and sets up the patch system once. The first getImpl then applies
 * the hotfix in the main process, loads the implementation and calls initFFI, in the main process
 * only. Forwarding methods log an error and return false, 0 or nothing when no implementation can
 * be loaded. SdkInitExParams are saved to SharedPreferences so later launches read them back.
 */
package com.tencent.grobot.api;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.tencent.grobot.api.common.ApiLog;
import com.tencent.grobot.api.common.Utils;
import com.tencent.grobot.api.preload.LogConfigPreloader;
import com.tencent.grobot.api.preload.NBPreloader;
import com.tencent.grobot.api.system.AppContexts;
import com.tencent.grobot.sdkfix.PatchManager;

import java.util.concurrent.atomic.AtomicBoolean;

public class GRobot {
    public static final String TAG = "GRobot";

    /**
     * Cached implementation; while null, each getImpl call tries the whole load sequence again.
     */
    private static IGRobot impl;

    /**
     * Set only once initSdkFix has had a non-null context, so patch setup runs at most once per
     * process.
     */
    private static final AtomicBoolean sdkFixInited = new AtomicBoolean(false);

    /**
     * Empty defaults until setSdkInitExParams replaces them or setActivity loads saved values.
     */
    private static SdkInitExParams sdkInitExParams = new SdkInitExParams("", "", false);

    static {
        // Runs when the class is first used, before any native method here such as
        // getStringFromRemote can be called.
        System.loadLibrary("grobot");
    }

    private GRobot() {
        // Throws even if the private constructor is reached by reflection, so the class stays
        // purely static.
        throw new UnsupportedOperationException("Can not create an object.");
    }

    private static IGRobot tryLoadImpl() {
        Class<?> clazz;
        try {
            clazz = loadClass("com.tencent.grobot.GRobotImpl");
            // Needs a public no-argument constructor; any failure, such as class not found,
            // instantiation or cast, is logged and gives null.
            return (IGRobot) clazz.newInstance();
        } catch (Exception e) {
            Log.e(TAG, "Failed to load GRobotImpl", e);
        }
        return null;
    }

    /**
     * Returns the cached instance straight away; the hotfix, class load and initFFI run only on a
     * call that finds impl null.
     */
    private static synchronized IGRobot getImpl() {
        if (impl != null) {
            return impl;
        }
        ApiLog.i(GRobot.TAG, "impl is null, load now");

        synchronized (GRobot.class) {
            if (impl == null) {
                // The hotfix runs before the class is looked up, so loadClass can find the
                // implementation in the patched class loader.
                SdkfixHelper.applyHotfix();
                impl = tryLoadImpl();
                if (impl == null) {
                    // One retry; if both attempts fail, impl stays null and the next call starts
                    // over, hotfix included.
                    impl = tryLoadImpl();
                }
            }
            if (impl != null) {
                // initFFI runs once per successful load and only in the main process, as judged by
                // Utils.isMainProcess on the host context.
                if (Utils.isMainProcess(AppContexts.host())) {
                    impl.initFFI(); // native init.
                } else {
                    Log.i(TAG, "setActivity: skip initFFI because not in main process");
                }
            }
        }
        return impl;
    }

    public static void showNativeView(String request) {
        IGRobot grobotImpl = getImpl();
        if (grobotImpl != null) {
            grobotImpl.showNativeView(request);
        } else {
            Log.e(TAG, "showNativeView: Failed to load GRobotImpl");
        }
    }

    public static void showNativeView(int brokerPort, String accessKey) {
        IGRobot grobotImpl = getImpl();
        if (grobotImpl != null) {
            grobotImpl.showNativeView(brokerPort, accessKey);
        } else {
            Log.e(TAG, "showNativeView: Failed to load GRobotImpl");
        }
    }

    public static void onGlobalCallback(int nResultCode, String strTicket) {
        IGRobot grobotImpl = getImpl();
        if (grobotImpl != null) {
            grobotImpl.onGlobalCallback(nResultCode, strTicket);
        } else {
            Log.e(TAG, "onGlobalCallback: Failed to load GRobotImpl");
        }
    }

    public static void init(String config) {
        IGRobot grobotImpl = getImpl();
        if (grobotImpl != null) {
            grobotImpl.init(config);
        } else {
            Log.e(TAG, "init: Failed to load GRobotImpl");
        }
    }

    public static void preload() {
        // Preloading goes straight to the preloaders and does not load the implementation.
        NBPreloader.preload();
        LogConfigPreloader.Preload();
    }

    public static void closeNativeView() {
        IGRobot grobotImpl = getImpl();
        if (grobotImpl != null) {
            grobotImpl.closeNativeView();
        } else {
            Log.e(TAG, "closeNativeView: Failed to load GRobotImpl");
        }
    }

    public static void closeGCloudView() {
        IGRobot grobotImpl = getImpl();
        if (grobotImpl != null) {
            grobotImpl.closeGCloudView();
        } else {
            Log.e(TAG, "closeGCloudView: Failed to load GRobotImpl");
        }
    }

    public static void OnSpeechToText(String text, int isFinal) {
        IGRobot grobotImpl = getImpl();
        if (grobotImpl != null) {
            grobotImpl.OnSpeechToText(text, isFinal);
        } else {
            Log.e(TAG, "OnSpeechToText: Failed to load GRobotImpl");
        }
    }

    public static boolean isShowing() {
        IGRobot grobotImpl = getImpl();
        if (grobotImpl != null) {
            return grobotImpl.isShowing();
        } else {
            Log.e(TAG, "isShowing: Failed to load GRobotImpl");
        }
        return false;
    }

    public static String getSoPath(String soName) {
        // Called only for its side effects, the hotfix and the implementation load, before the
        // patch path is looked up; the result is ignored.
        getImpl();
        // SDKFix: 优先加载patch目录的so
        String soPath = PatchManager.getPatchSoPath(soName);
        // The unchanged name means no patched library. For soName "foo" the result is
        // nativeLibraryDir + "/libfoo.so".
        if (soPath.equals(soName)) {
            final Context context = AppContexts.host();
            if (context == null) {
                // Without a host context, set by setActivity, no path can be built, so this throws
                // rather than returning a guess.
                throw new IllegalStateException("get context fail!");
            }
            return context.getApplicationInfo().nativeLibraryDir + "/lib" + soName + ".so";
        }
        return soPath;
    }

    public static long loadSo(String soPath, int flag) {
        IGRobot grobotImpl = getImpl();
        if (grobotImpl != null) {
            return grobotImpl.loadSo(soPath, flag);
        } else {
            Log.e(TAG, "loadSo: Failed to load GRobotImpl");
        }
        return 0;
    }

    public static void setActivity(Activity activity) {
        // The activity becomes the host context that getImpl, getSoPath, setSdkInitExParams and
        // SdkfixHelper read through AppContexts.host().
        AppContexts.put(AppContexts.TYPE_HOST, activity);
        // Saved values override the in-memory ones; keys never saved keep their current values.
        sdkInitExParams.load(activity);
        if (!sdkFixInited.get()) {
            initSdkFix(activity);
        }
        ApiLog.i(GRobot.TAG, "setActivity:" + activity);
    }

    public static void printLog(int logLevel, String logTag, String logMsg) {
        // Before the implementation is loaded, messages go to ApiLog and no load is started, so
        // logging from SdkfixHelper during patch setup never starts a load.
        if (impl == null) {
            ApiLog.log(logLevel, logTag, logMsg);
            return;
        }

        IGRobot grobotImpl = getImpl();
        if (grobotImpl != null) {
            grobotImpl.printLog(logLevel, logTag, logMsg);
        } else {
            Log.e(TAG, "printLog: Failed to load GRobotImpl");
        }
    }

    public static native String getStringFromRemote(String key);

    public static void initFFI() {
        IGRobot grobotImpl = getImpl();
        if (grobotImpl != null) {
            grobotImpl.initFFI();
        } else {
            Log.e(TAG, "initFFI: Failed to load GRobotImpl");
        }
    }

    public static void prefetchLogConfig(String processName) {
        IGRobot grobotImpl = getImpl();
        if (grobotImpl != null) {
            grobotImpl.prefetchLogConfig(processName);
        } else {
            Log.e(TAG, "prefetchLogConfig: Failed to load GRobotImpl");
        }
    }

    public static SdkInitExParams getSdkInitExParams() {
        return sdkInitExParams;
    }

    // 设置SdkInitExParams参数。用于获取补丁。所以需要在初始化插件前调用。
    public static void setSdkInitExParams(SdkInitExParams params) {
        // A null argument keeps the current params.
        if (params == null) {
            return;
        }

        sdkInitExParams = params;

        Context context = AppContexts.host();
        // Without a host context the params live only in memory and are not saved.
        if (context != null) {
            sdkInitExParams.save(context);
        }
    }

    private static void initSdkFix(Context context) {
        if (sdkFixInited.get()) {
            return;
        }
        // A null context leaves the flag false, so a later setActivity can still run the setup.
        if (context != null) {
            SdkfixHelper.init(context, sdkInitExParams, Utils.isMainProcess(context));
            // The flag is set after init returns, so a throwing init leaves it unset.
            sdkFixInited.set(true);
        }
    }

    /**
     * Game id, open id and debug flag used to fetch patches; they persist in the "grobot_sdkfix"
     * preference file.
     */
    public static class SdkInitExParams {
        private static final String SP_SDK_FIX = "grobot_sdkfix";
        private static final String KEY_GAME_ID = "game_id";
        private static final String KEY_OPEN_ID = "open_id";
        private static final String KEY_DEBUG_ENV = "debug_env";

        public String gameId;
        public String openId;
        public boolean isDebugEnv;

        public SdkInitExParams(String gameId, String openId, boolean isDebugEnv) {
            this.gameId = gameId;
            this.openId = openId;
            this.isDebugEnv = isDebugEnv;
        }

        public void save(Context context) {
            final SharedPreferences sp = context.getSharedPreferences(SP_SDK_FIX, Context.MODE_PRIVATE);
            sp.edit()
                .putString(KEY_GAME_ID, gameId)
                .putString(KEY_OPEN_ID, openId)
                .putBoolean(KEY_DEBUG_ENV, isDebugEnv)
                .apply();
        }

        public void load(Context context) {
            final SharedPreferences sp = context.getSharedPreferences(SP_SDK_FIX, Context.MODE_PRIVATE);
            // The current field values serve as defaults, so a field whose key was never saved
            // keeps its in-memory value.
            gameId = sp.getString(KEY_GAME_ID, gameId);
            openId = sp.getString(KEY_OPEN_ID, openId);
            isDebugEnv = sp.getBoolean(KEY_DEBUG_ENV, isDebugEnv);
        }
    }

    public static Class<?> loadClass(final String className) throws ClassNotFoundException {
        // Slash-separated names are accepted, so "com/a/B" becomes "com.a.B".
        final String fixedClassName = className.replace('/', '.');
        ClassLoader classLoader = PatchManager.getPatchedClassLoader();
        if (classLoader != null) {
            try {
                // The patched loader is tried first; if the class is missing there, Class.forName
                // falls back to the loader that loaded GRobot.
                return classLoader.loadClass(fixedClassName);
            } catch (ClassNotFoundException e) {
                Log.e(TAG, "find class by patch fail: " + fixedClassName + " classloader:" + classLoader);
            }
        }
        return Class.forName(fixedClassName);
    }
}
