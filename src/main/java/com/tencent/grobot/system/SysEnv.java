/*
 * Reads Android system properties through the hidden SystemProperties.get, called by reflection,
 * and falls back to the caller's default when the value is empty or the lookup fails. getInt
 * parses that same string as an integer.
 */
package com.tencent.grobot.system;

import android.content.Context;
import android.text.TextUtils;

import java.lang.reflect.Method;

/**
 * Reads the device's system properties (ro.*).
 */
public class SysEnv {

    public static String getString(Context context, String key, String defaultValue) {
        try {
            Method get = Class.forName("android.os.SystemProperties").getMethod("get", String.class);
            String value = (String) get.invoke(null, key);
            return TextUtils.isEmpty(value) ? defaultValue : value;
        } catch (ReflectiveOperationException e) {
            return defaultValue;
        }
    }

    public static Integer getInt(Context context, String key, int defaultValue) {
        try {
            // An empty property becomes String.valueOf(defaultValue), which parses back to the
            // default. A value like " 42 " is trimmed to 42, and "abc" falls through to the catch.
            return Integer.valueOf(getString(context, key, String.valueOf(defaultValue)).trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    private SysEnv() {
    }
}
