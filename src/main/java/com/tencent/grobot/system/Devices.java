/*
 * Reads device facts (model, OS version, brand, cloud-platform flag) and a per-install random ID,
 * keeping each in the "settings_grobot" preferences so the first lookup is reused on later calls
 * and later process starts. Every lookup except isRunningOnCloudSystem goes through the host
 * context from AppContexts and falls back when that context is null. getDeviceInfo joins the
 * cached values into one summary string that is kept in memory for the life of the process.
 */
package com.tencent.grobot.system;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import com.tencent.grobot.api.system.AppContexts;
import com.tencent.grobot.common.DeviceUtils;

import java.util.UUID;

public class Devices {
    public static final String UNKNOWN = "unknown";

    /**
     * Returns "" when there is no host context. An empty Build.MODEL is stored as "" and so is
     * read again from Build on each call.
     */
    public static String model() {
        Context context = AppContexts.host();
        String model = "";
        if (context != null) {
            SharedPreferences prefs = context.getSharedPreferences("settings_grobot", Context.MODE_PRIVATE);
            model = prefs.getString("system_model", "");
            if (TextUtils.isEmpty(model)) {
                model = android.os.Build.MODEL;
                prefs.edit().putString("system_model", model).apply();
            }
        }
        return model;
    }

    /**
     * Returns a random UUID string that is generated once and stored, so the same ID comes back
     * across calls and restarts. Without a host context a fresh UUID is returned on every call and
     * nothing is stored.
     */
    public static String deviceId() {
        Context context = AppContexts.host();
        if (context != null) {
            SharedPreferences prefs = context.getSharedPreferences("settings_grobot", Context.MODE_PRIVATE);
            String deviceId = prefs.getString("device_id", "");
            if (TextUtils.isEmpty(deviceId)) {
                deviceId = UUID.randomUUID().toString();
                prefs.edit().putString("device_id", deviceId).apply();
            }
            return deviceId;
        }
        return UUID.randomUUID().toString();
    }

    /**
     * Returns "" with no host context; otherwise it caches DeviceUtils.getSystemVersion() on first
     * use, and an empty result is fetched again next time.
     */
    public static String systemVersion() {
        Context context = AppContexts.host();
        if (context == null) {
            return "";
        }
        SharedPreferences prefs = context.getSharedPreferences("settings_grobot", Context.MODE_PRIVATE);
        String systemVersion = prefs.getString("system_version", "");
        if (TextUtils.isEmpty(systemVersion)) {
            systemVersion = DeviceUtils.getSystemVersion();
            prefs.edit().putString("system_version", systemVersion).apply();
        }
        return systemVersion;
    }

    /**
     * Same caching pattern as systemVersion, keyed by "device_brand".
     */
    public static String deviceBrand() {
        Context context = AppContexts.host();
        if (context == null) {
            return "";
        }
        SharedPreferences prefs = context.getSharedPreferences("settings_grobot", Context.MODE_PRIVATE);
        String deviceBrand = prefs.getString("device_brand", "");
        if (TextUtils.isEmpty(deviceBrand)) {
            deviceBrand = DeviceUtils.getDeviceBrand();
            prefs.edit().putString("device_brand", deviceBrand).apply();
        }
        return deviceBrand;
    }

    /**
     * Built once per process by initDeviceInfo; the "Android" prefix keeps it non-empty
     * afterwards, even when some parts were empty.
     */
    private static String deviceInfo = "";

    public static String getDeviceInfo() {
        if (TextUtils.isEmpty(deviceInfo)) {
            initDeviceInfo();
        }
        return deviceInfo;
    }

    private static void initDeviceInfo() {
        String osType = "Android";
        String osVersion = systemVersion();
        String deviceType = deviceBrand();
        String deviceName = model();
        String appVersion = DeviceUtils.verName;
        //初始化deviceInfo
        deviceInfo = osType + "_" + osVersion + "_" + appVersion + "_(" + deviceType + "_" + deviceName + ")";
    }

    /**
     * The context must be non-null. The platform property is read once with UNKNOWN as its
     * fallback, and the non-empty result is cached, so later calls never query it again. Only the
     * three listed platform names return true.
     */
    public static boolean isRunningOnCloudSystem(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("settings_grobot", Context.MODE_PRIVATE);
        String runningSystem = prefs.getString("running_system", "");
        if (TextUtils.isEmpty(runningSystem)) {
            runningSystem = SysEnv.getString(context, "ro.vendor.platform", UNKNOWN);
            prefs.edit().putString("running_system", runningSystem).apply();
        }
        return "cloudmatrix".equals(runningSystem) || "cloudmatrix1".equals(runningSystem) || "gamematrix".equals(runningSystem);
    }
}
