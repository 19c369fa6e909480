/*
 * Static entry point that loads a patch directory into the SDK and exposes the results. init
 * stores the application context and SdkInfo and can start RDeliveryPatchFetcher; it must run
 * before applyPatch, which reads sdkInfo.sdkVersion. updateAndApplyPatch prefers a test patch
 * copied from external storage, otherwise the fetcher's local patch, and applies it through
 * PatchLoader. Only after a successful apply do getPatchSoPath and getActivePatchDir return
 * patched results, while classes come from PatchLoader through getPatchedClassLoader.
 */
package com.tencent.grobot.sdkfix;

import android.content.Context;

import com.tencent.grobot.sdkfix.bean.SdkInfo;
import com.tencent.grobot.sdkfix.impl.PatchLoader;
import com.tencent.grobot.sdkfix.impl.PatchLog;
import com.tencent.grobot.sdkfix.impl.PatchNative;
import com.tencent.grobot.sdkfix.impl.PatchUtil;
import com.tencent.grobot.sdkfix.impl.RDeliveryPatchFetcher;

import java.io.File;

public class PatchManager {

    private static final String TAG = "PatchManager";

    private static Context appContext;
    private static SdkInfo sdkInfo;

    // 是否已应用补丁
    private static boolean patchApplied;

    private static PatchListener patchListener;

    // 被使用的补丁包的目录
    private static String activePatchDir;

    public static ClassLoader getPatchedClassLoader() {
        return PatchLoader.getPatchedClassLoader();
    }


    /**
     * 初始化
     * checkUpdate为true时初始化远程补丁拉取
     */
    public synchronized static void init(Context context, SdkInfo sdkInfo, boolean checkUpdate) {
        // A second call is ignored, so the first context and SdkInfo stay in effect.
        if (isInitialized()) {
            PatchLog.w(TAG, "PatchManager already initialized");
            return;
        }

        PatchLog.i(TAG, "PatchManager init");

        // Storing the application context rather than the given one keeps no short-lived component
        // in a static field.
        PatchManager.appContext = context.getApplicationContext();
        PatchManager.sdkInfo = sdkInfo;
        PatchManager.patchApplied = false;

        if (checkUpdate) {
            RDeliveryPatchFetcher.init(PatchManager.appContext, sdkInfo);
        }
    }

    /**
     * 用于监听hotfix失败的原因
     */
    public static void setPatchListener(PatchListener listener) {
        PatchManager.patchListener = listener;
    }

    /**
     * 获取补丁库路径
     *
     * @param origin 原始so路径
     * @return 若有补丁包，则返回补丁包路径；否则返回原始路径
     */
    public static String getPatchSoPath(String origin) {
        // Until a patch has been applied successfully, callers get the original path back
        // unchanged.
        if (!patchApplied) {
            return origin;
        }

        return PatchNative.replaceSo(origin);
    }

    /**
     * Looks for test_hotfix with a metadata.json under the external files dir and copies it into
     * the cache dir. It returns the copy's path, or null if any step fails.
     */
    private static String loadTestHotfix() {
        Context context = appContext;
        if (context == null) {
            PatchLog.e(TAG, "app context is null");
            return null;
        }
        File externalDir = context.getExternalFilesDir(null);
        if (externalDir == null) {
            PatchLog.e(TAG, "getExternalFilesDir is null");
            return null;
        }
        File localDir = new File(externalDir, "test_hotfix");
        File metaData = new File(localDir, "metadata.json");
        if (!metaData.exists()) {
            return null;
        }
        File cacheHotfix = new File(PatchManager.appContext.getCacheDir(), "test_hotfix");
        // The old copy is deleted first so files absent from the new test patch do not linger.
        if (cacheHotfix.exists()) {
            PatchUtil.deleteRecursively(cacheHotfix);
        }
        cacheHotfix.mkdirs();
        if (!PatchUtil.copyFileOrDir(localDir, cacheHotfix)) {
            return null;
        }
        return cacheHotfix.getAbsolutePath();
    }

    /**
     * 获取补丁并加载，加载后{getPatchSoPath}、{getPatchedClassLoader}返回补丁结果
     *
     * @return 执行结果
     */
    public static boolean updateAndApplyPatch() {
        String patchDir = loadTestHotfix();
        if (patchDir != null) {
            // 测试补丁包
            PatchLog.i(TAG, "Load patch from test");
        } else {
            // 本地的补丁包
            patchDir = RDeliveryPatchFetcher.loadLocalHotfix();
        }

        if (patchDir == null) {
            PatchLog.i(TAG, "No patch");
            return false;
        }

        boolean success = applyPatch(patchDir);
        PatchLog.i(TAG, "patch apply success:%b", success);
        // 当前patch是否可用
        patchApplied = success;
        return patchApplied;
    }

    /**
     * 加载指定目录作为补丁包，且更新 {activePatchDir}
     *
     * @return 是否成功使用补丁
     */
    public static boolean applyPatch(String patchDir) {
        PatchLog.i(TAG, "Apply Patch:%s", patchDir);
        // Requires init to have run, since sdkInfo is dereferenced here.
        PatchLoader.ApplyPatchCode code = PatchLoader.applyPatch(sdkInfo.sdkVersion, patchDir, patchListener);
        // activePatchDir changes only on OK, so a failed apply keeps the previous directory.
        if (code == PatchLoader.ApplyPatchCode.OK) {
            activePatchDir = patchDir;
        }
        return code == PatchLoader.ApplyPatchCode.OK;
    }

    /**
     * 获取当前使用的补丁包目录
     *
     * @return 已初始化且有正常使用的patch时返回patch目录，否则返回空
     */
    public static String getActivePatchDir() {
        // Returns an empty string rather than null when no patch is active.
        if (patchApplied && activePatchDir != null && !activePatchDir.isEmpty()) {
            return activePatchDir;
        }
        return "";
    }

    public static Context getAppContext() {
        if (appContext == null) {
            throw new IllegalStateException("PatchManager not initialized");
        }
        return appContext;
    }

    private static boolean isInitialized() {
        return appContext != null && sdkInfo != null;
    }
}
