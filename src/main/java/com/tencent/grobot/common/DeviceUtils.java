/*
 * Holds static SDK identity values and reads device properties from android.os.Build.
 */
package com.tencent.grobot.common;

import android.os.Build;
import android.text.TextUtils;

import com.tencent.grobot.system.Devices;

public class DeviceUtils {

    public static final String BuildNo = "2025/09/25 11:03";                      // 构建时间 (年/月/日 时:分)

    public static String verName = "3.1.0";                                     // 版本号

    public static String guid = "";                                            // 设备GUID

    public static void setGUID(String id) {
        // Null or empty ids are ignored, so the GUID keeps its last non-empty value and starts as
        // an empty string.
        if (!TextUtils.isEmpty(id)) {
            guid = id;
        }
    }

    public static String getGUID() {
        return guid;
    }

    public static String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getDeviceBrand() {
        return Build.BRAND;
    }

    public static String getSystemModel() {
        return Build.MODEL;
    }

    /**
     * Joins the version name and the build time with an underscore.
     */
    public static String getVersion() {
        return verName + "_" + BuildNo;
    }

    public static String getDeviceInfo() {
        return Devices.getDeviceInfo();
    }
}
