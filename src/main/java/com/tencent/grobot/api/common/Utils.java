package com.tencent.grobot.api.common;

import android.app.ActivityManager;
import android.content.Context;

public class Utils {

    /**
     * True when this process carries the package's own name (the main process); false without a
     * context or when no running process matches this pid.
     */
    public static boolean isMainProcess(Context context) {
        if (context == null) {
            return false;
        }
        int pid = android.os.Process.myPid();
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo processInfo : manager.getRunningAppProcesses()) {
            if (processInfo.pid == pid) {
                return context.getPackageName().equals(processInfo.processName);
            }
        }
        return false;
    }

    private Utils() {
    }
}
