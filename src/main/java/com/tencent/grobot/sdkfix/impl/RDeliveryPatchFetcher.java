/*
 * Fetches the "hotfix" resource through the RDelivery ResHub service and reports where its local
 * copy is. init runs once per process. It sets up ResHubCenter with the default downloader, an
 * HTTPS network and a report hook that only logs, then builds the ResHub instance from SdkInfo and
 * a persisted random device id. It then starts fetchHotfix. loadLocalHotfix reads the path of a
 * resource already on disk. Both it and fetchHotfix use resHub, which is set only during init.
 */
package com.tencent.grobot.sdkfix.impl;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.tencent.grobot.sdkfix.bean.SdkInfo;
import com.tencent.raft.standard.report.BaseEvent;
import com.tencent.raft.standard.report.IRReport;
import com.tencent.rdelivery.RDeliverySetting;
import com.tencent.rdelivery.dependencyimpl.HttpsURLConnectionNetwork;
import com.tencent.rdelivery.reshub.api.IRes;
import com.tencent.rdelivery.reshub.api.IResCallback;
import com.tencent.rdelivery.reshub.api.IResHub;
import com.tencent.rdelivery.reshub.api.IResLoadError;
import com.tencent.rdelivery.reshub.api.ResHubInstanceExtraParams;
import com.tencent.rdelivery.reshub.api.ResHubParams;
import com.tencent.rdelivery.reshub.api.TargetType;
import com.tencent.rdelivery.reshub.core.ResHubCenter;
import com.tencent.rdelivery.reshub.net.ResHubDefaultDownloadImpl;

import java.util.HashMap;
import java.util.UUID;

public class RDeliveryPatchFetcher {

    private static final String TAG = "RDeliveryPatchFetcher";
    private static IResHub resHub;
    private static boolean initialized = false;
    /**
     * Set while the instance is being built, so getLastResHubParams returns an empty string until
     * init has reached that step.
     */
    private static ResHubParams lastResHubParams;

    public static String getLastResHubParams() {
        return lastResHubParams == null ? "" : lastResHubParams.toString();
    }

    /**
     * Only the first call does anything. initialized is set only after the instance has been
     * created, so a call that throws earlier leaves it false.
     */
    public static void init(Context context, SdkInfo sdkInfo) {
        if (initialized) {
            return;
        }
        // Both report callbacks only log the event and return true.
        ResHubCenter.INSTANCE.initWithoutResHubParams(
                (Application) context.getApplicationContext(), new ResHubDefaultDownloadImpl(), new HttpsURLConnectionNetwork(context), new IRReport() {
                    @Override
                    public boolean report(BaseEvent baseEvent) {
                        PatchLog.i(TAG, "report event:%s", baseEvent.toString());
                        return true;
                    }

                    @Override
                    public boolean reportToBeacon(String appId, BaseEvent baseEvent) {
                        PatchLog.i(TAG, "report to beacon, appid:%s, event:%s", appId, baseEvent.toString());
                        return true;
                    }
                }, null, null, null
        );
        ResHubCenter.INSTANCE.setLogDelegate(new LoggerForResHub());
        // The center has to be initialised, and its log delegate set, before getResHub is asked
        // for an instance.
        initResHubInstance(context, sdkInfo);
        initialized = true;
        // fetch hotfix
        fetchHotfix();
    }

    private static void initResHubInstance(Context context, SdkInfo sdkInfo) {
        String deviceId = getDeviceId(context);
        ResHubInstanceExtraParams resHubInstanceExtraParams = getResHubInstanceExtraParams(sdkInfo, deviceId);

        // A debug environment passes "1", and any other environment passes an empty string.
        String env = sdkInfo.isDebugEnv ? "1" : "";
        resHub = ResHubCenter.INSTANCE.getResHub(
                "YOUR_APP_ID",
                "YOUR_APP_KEY",
                TargetType.AndroidApp,
                env,
                null,
                null,
                resHubInstanceExtraParams
        );

        String msg = "RDelivery GRobot UUID:" + deviceId + " env:" + env;
        Log.i(TAG, msg);
        PatchLog.i(TAG, msg);
    }

    private static ResHubInstanceExtraParams getResHubInstanceExtraParams(SdkInfo sdkInfo, String deviceId) {
        HashMap<String, String> extra = new HashMap<>();
        // Copies the fetchExt fields into the extra map that goes into the request parameters.
        sdkInfo.fetchExt.toMap(extra);

        ResHubParams resHubParams = new ResHubParams(
                sdkInfo.appVersion,
                deviceId,
                sdkInfo.isDebugEnv,
                "res_hub",
                true,
                false,
                "store",
                extra,
                RDeliverySetting.UpdateStrategy.START_UP.getValue() | RDeliverySetting.UpdateStrategy.PERIODIC.getValue(),
                10800,
                false,
                sdkInfo.is64bit,
                null,
                false,
                true,
                false,
                sdkInfo.fetchExt.deviceModel,
                sdkInfo.fetchExt.deviceManufacture,
                "",
                sdkInfo.fetchExt.osSdkInt,
                null,
                true
        );
        ResHubInstanceExtraParams resHubInstanceExtraParams = new ResHubInstanceExtraParams();
        resHubInstanceExtraParams.setResHubParams(resHubParams);
        // Kept so that getLastResHubParams can show what the instance was built with.
        lastResHubParams = resHubParams;
        return resHubInstanceExtraParams;
    }

    /**
     * A random UUID is created on the first call and stored in the private "sdk_fix" preferences.
     * Later calls return the stored value, so the id stays the same across launches until app data
     * is cleared. apply writes the value in the background.
     */
    private static String getDeviceId(Context context) {
        SharedPreferences sp = context.getSharedPreferences("sdk_fix", Context.MODE_PRIVATE);
        String uuid = sp.getString("sdk_fix_device_id", null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            sp.edit().putString("sdk_fix_device_id", uuid).apply();
        }
        return uuid;
    }

    /**
     * resHub is assigned in init, so call this only after init. Returns null when there is no
     * local "hotfix" resource.
     */
    public static String loadLocalHotfix() {
        IRes res = resHub.get("hotfix", true);
        if (res == null) {
            return null;
        } else {
            return res.getLocalPath();
        }
    }

    public static void fetchHotfix() {
        PatchLog.i(TAG, "start fetch patch");
        resHub.loadLatest("hotfix", new IResCallback() {
            @Override
            public void onComplete(boolean success, IRes res, IResLoadError error) {
                // A null res is logged as an empty path. The callback only logs and changes no
                // state.
                String path = res != null ? res.getLocalPath() : "";
                Integer subErrorCode = error.subErrorCode();
                PatchLog.i(TAG, "fetch patch result:%b, path:%s, errCode:%d(%s), errMsg:%s",
                        success, path, error.code(), subErrorCode == null ? "null" : String.valueOf(subErrorCode),
                        error.message());
            }

            @Override
            public void onProgress(float progress) {

            }
        });
    }

    /**
     * Report hook that accepts every event with true and logs nothing.
     */
    private static class Reporter implements IRReport {
        @Override
        public boolean report(BaseEvent baseEvent) {
            return true;
        }

        @Override
        public boolean reportToBeacon(String appId, BaseEvent baseEvent) {
            return true;
        }
    }

}
