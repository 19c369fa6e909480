/*
 * Sets up and applies SDK patches, and shares the active patch directory across processes through
 * the "settings_grobot" preferences. init builds an SdkInfo from the full SDK version, the
 * caller's params, device fields and the manifest game id, then initialises PatchManager. The main
 * process then clears the recorded directory and other processes apply it. applyHotfix, which
 * GRobot.getImpl calls before loading the implementation, runs only in the main process: it
 * updates and applies the patch, then records the active directory. A secondary process therefore
 * applies whatever the main process last recorded, or nothing if the main process has not yet
 * loaded the implementation since it started.
 */
package com.tencent.grobot.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.tencent.grobot.api.common.ApiLog;
import com.tencent.grobot.api.common.Utils;
import com.tencent.grobot.api.system.AppContexts;
import com.tencent.grobot.sdkfix.PatchManager;
import com.tencent.grobot.sdkfix.bean.SdkInfo;

public class SdkfixHelper {
    private static final String TAG = "SdkfixHelper";

    public static void init(Context context, GRobot.SdkInitExParams sdkInitExParams, boolean isMainProcess) {
        final SdkInfo sdkInfo = new SdkInfo(context, "GRobotSDK");
        // The full build version is reported, both here and in fetchExt below.
        sdkInfo.sdkVersion = BuildConfig.FULL_VERSION_NAME;
        sdkInfo.isDebugEnv = sdkInitExParams.isDebugEnv;

        sdkInfo.fetchExt.msdkGameId = getGCloudGameId();
        sdkInfo.fetchExt.gameId = sdkInitExParams.gameId;
        sdkInfo.fetchExt.sdkVersion = sdkInfo.sdkVersion;
        sdkInfo.fetchExt.osVersion = Build.VERSION.RELEASE;
        sdkInfo.fetchExt.osSdkInt = String.valueOf(Build.VERSION.SDK_INT);
        sdkInfo.fetchExt.deviceBrand = Build.BRAND;
        sdkInfo.fetchExt.deviceManufacture = Build.MANUFACTURER;
        sdkInfo.fetchExt.deviceModel = Build.MODEL;
        sdkInfo.fetchExt.userOpenId = sdkInitExParams.openId;

        // PatchManager must be set up before applyPatch or updateAndApplyPatch is used.
        PatchManager.init(context, sdkInfo, isMainProcess);

        // 主进程清除记录的补丁目录；子进程直接应用主进程记录的补丁
        if (isMainProcess) {
            SharedPreferences sp = context.getSharedPreferences("settings_grobot", Context.MODE_PRIVATE);
            // commit() writes at once, so secondary processes started before applyHotfix records a
            // new directory find none rather than one left from an earlier run.
            sp.edit().remove("cur_active_patch_path").commit();
        } else {
            SharedPreferences sp = context.getSharedPreferences("settings_grobot", Context.MODE_PRIVATE);
            // An empty default means nothing recorded, which leads to the "no active patch"
            // branch.
            String activePatchDir = sp.getString("cur_active_patch_path", "");
            if (!activePatchDir.isEmpty()) {
                PatchManager.applyPatch(activePatchDir);
                // Logged through GRobot.printLog, which falls back to ApiLog while the
                // implementation is not yet loaded.
                GRobot.printLog(android.util.Log.INFO, TAG, "apply patch with: " + activePatchDir);
            } else {
                GRobot.printLog(android.util.Log.INFO, TAG, "no active patch");
            }
        }
    }

    // 在第一次加载GRobotImpl之前直接应用补丁
    public static void applyHotfix() {
        final Context context = AppContexts.host();
        // Secondary processes never update patches here; they only apply the directory the main
        // process recorded.
        if (context != null && Utils.isMainProcess(context)) {
            PatchManager.updateAndApplyPatch();

            // 记录当前补丁目录，其余子进程启动时直接apply
            SharedPreferences sp = context.getSharedPreferences("settings_grobot", Context.MODE_PRIVATE);
            // Written with commit() so the directory is on disk before the implementation loads
            // and before later processes read it.
            sp.edit().putString("cur_active_patch_path", PatchManager.getActivePatchDir()).commit();
        }
    }

    /**
     * Reads the manifest game-id meta-data: first as any object via toString, then as int, then as
     * long. For an integer 1234, toString gives "1234". Any exception, for example from a missing
     * host context or meta-data bundle inside the try, is logged and leaves the empty string.
     */
    public static String getGCloudGameId() {
        String gGameId = "";
        final Context context = AppContexts.host();
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            Object o = appInfo.metaData.get("GCloud.GCloud.GameId");
            if (o != null) {
                gGameId = o.toString();
            }
            if (TextUtils.isEmpty(gGameId)) {
                gGameId = String.valueOf(appInfo.metaData.getInt("GCloud.GCloud.GameId"));
            }
            if (TextUtils.isEmpty(gGameId)) {
                gGameId = String.valueOf(appInfo.metaData.getLong("GCloud.GCloud.GameId"));
            }
        } catch (Exception e) {
            ApiLog.e(TAG, "get gameid fail.", e);
        }
        return gGameId;
    }
}
