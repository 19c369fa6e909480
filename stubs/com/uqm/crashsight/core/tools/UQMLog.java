// Stand-in for CrashSight's logger: to android.util.Log.
package com.uqm.crashsight.core.tools;

import android.util.Log;

public class UQMLog {
    public static void d(String format, Object... args) {
        Log.d("CrashSight", args.length == 0 ? format : String.format(format, args));
    }

    public static void e(String format, Object... args) {
        Log.e("CrashSight", args.length == 0 ? format : String.format(format, args));
    }
}
