// Stand-in for CrashSight's logger: to android.util.Log.
package com.uqm.crashsight.core.tools;

import android.util.Log;

public class UQMLog {
    public static void d(String format, Object... args) {
        Log.d("CrashSight", String.format(format, args));
    }

    public static void e(String format, Object... args) {
        Log.e("CrashSight", String.format(format, args));
    }
}
