package com.tencent.grobot.api.common;

import android.app.Application;
import android.content.Context;

public class Utils {

    /**
     * True when this process carries the package's own name (the main process); false without a
     * context.
     */
    public static boolean isMainProcess(Context context) {
        if (context == null) {
            return false;
        }
        return context.getPackageName().equals(Application.getProcessName());
    }

    private Utils() {
    }
}
