// Stand-in for CrashSight's native loader: the native crash handler has nothing to load here.
package com.uqm.crashsight.core.tools;

public class NDKHelper {
    public static boolean loadSO() {
        return true;
    }
}
