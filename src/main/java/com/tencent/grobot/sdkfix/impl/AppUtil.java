/*
 * Reads the host package's PackageInfo from PackageManager. When the package is not found, it logs
 * the error and falls back to an empty name or code 0.
 */
package com.tencent.grobot.sdkfix.impl;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * The host app's version, as the patch fetch reports it.
 */
public class AppUtil {

    public static String getVersionName(Context context) {
        PackageInfo info = packageInfo(context);
        // A null versionName also yields an empty string.
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    public static long getVersionCode(Context context) {
        PackageInfo info = packageInfo(context);
        // getLongVersionCode needs API 28 and puts versionCodeMajor in the upper 32 bits.
        return info == null ? 0 : info.getLongVersionCode();
    }

    private static PackageInfo packageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            PatchLog.e("AppUtil", "package info not found", e);
            return null;
        }
    }

    private AppUtil() {
    }
}
