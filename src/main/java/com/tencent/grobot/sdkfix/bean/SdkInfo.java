/*
 * Collects identifying details of an SDK and its host app, plus a flat set of extra string fields
 * that FetchExt.toMap copies into a map supplied by the caller. The constructor fills the app
 * version name, the process pointer width, the version code and the package name from the Context.
 * Every other FetchExt field stays an empty string until the caller sets it, so toMap never writes
 * a null unless a caller assigned one.
 */
package com.tencent.grobot.sdkfix.bean;

import android.content.Context;

import com.tencent.grobot.sdkfix.impl.AppUtil;

import java.util.Map;

public class SdkInfo {

    public final String sdkId; // sdk 唯一标识
    /**
     * Separate from fetchExt.sdkVersion; nothing here copies one into the other.
     */
    public String sdkVersion; // sdk 版本号

    public String appVersion; // 宿主版本号
    public boolean isDebugEnv; // 是否测试环境
    public boolean is64bit = true; // 是否为64位平台

    public FetchExt fetchExt = new FetchExt(); // 额外携带的字段

    public SdkInfo(Context context, String sdkId) {
        this.sdkId = sdkId;
        this.appVersion = AppUtil.getVersionName(context);
        // Replaces the field's default of true with the running process's actual pointer width.
        this.is64bit = android.os.Process.is64Bit();

        // The version code is stored as text because every FetchExt field is a String.
        fetchExt.appVersionCode = String.valueOf(AppUtil.getVersionCode(context));
        fetchExt.appPkgName = context.getPackageName();
    }

    public static class FetchExt {
        public static final String KEY_MSDK_GAME_ID = "msdk_game_id";
        public static final String KEY_GAME_ID = "game_id";
        public static final String KEY_SDK_VERSION = "sdk_version";
        public static final String KEY_OS_VERSION = "os_version"; // Android 版本
        public static final String KEY_OS_SDK_INT = "os_sdk_int"; // Android Sdk版本
        public static final String KEY_DEVICE_BRAND = "device_brand";
        public static final String KEY_DEVICE_MANUFACTURE = "device_manufacture";
        public static final String KEY_DEVICE_MODEL = "device_model";
        public static final String KEY_USER_OPEN_ID = "user_open_id";
        public static final String KEY_APP_VERSION_CODE = "app_version_code";
        public static final String KEY_APP_PKG_NAME = "app_pkg_name";
        public static final String KEY_DEVICE_FULL_NAME = "device_full_name";

        public String msdkGameId = "";

        public String gameId = "";

        public String sdkVersion = "";

        public String osVersion = "";

        public String osSdkInt = "";

        public String deviceBrand = "";

        public String deviceManufacture = "";

        public String deviceModel = "";

        public String userOpenId = "";

        public String appVersionCode = "";

        public String appPkgName = "";

        /**
         * Puts twelve entries into the given map, replacing any existing values under the same
         * keys; the map is not cleared first.
         */
        public void toMap(Map<String, String> map) {
            map.put(KEY_MSDK_GAME_ID, msdkGameId);
            map.put(KEY_GAME_ID, gameId);
            map.put(KEY_SDK_VERSION, sdkVersion);
            map.put(KEY_OS_VERSION, osVersion);
            map.put(KEY_OS_SDK_INT, osSdkInt);
            map.put(KEY_DEVICE_BRAND, deviceBrand);
            map.put(KEY_DEVICE_MANUFACTURE, deviceManufacture);
            map.put(KEY_DEVICE_MODEL, deviceModel);
            map.put(KEY_USER_OPEN_ID, userOpenId);
            map.put(KEY_APP_VERSION_CODE, appVersionCode);
            map.put(KEY_APP_PKG_NAME, appPkgName);
            // Derived rather than stored: with manufacturer "brandA", model "M1" and osSdkInt "30"
            // the value is "brandA_M1_30"; with the empty defaults it is just "__".
            map.put(KEY_DEVICE_FULL_NAME, deviceManufacture + "_" + deviceModel + "_" + osSdkInt);
        }
    }
}
