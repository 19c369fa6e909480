/*
 * Gives each non-main process its own WebView data directory by using the process name as the
 * suffix. The class has only static methods, and its constructor throws.
 */
package com.tencent.grobot.embed.webview;

import android.app.ActivityManager;
import android.content.Context;
import android.text.TextUtils;
import android.webkit.WebView;

public class WebViews{
    private static boolean sHasSetDataDir;

    private WebViews() {
        throw new UnsupportedOperationException("Can not create an object.");
    }

    public static void init(Context context, boolean needIsolate){
    }

    /**
     * 初始化WebView环境，非主进程时设置数据目录后缀
     * @param context ApplicationContext
     */
    public static void initFromOtherProcess(Context context){
        String processName = getProcessName(context);

        // The main process, whose name equals the package name, keeps the default directory. The
        // flag stops a second call in the same process.
        if (!TextUtils.isEmpty(processName) && !TextUtils.equals(context.getPackageName(), processName) && !sHasSetDataDir) {
            WebView.setDataDirectorySuffix(processName);
            sHasSetDataDir = true;
        }
    }

    private static String getProcessName(Context context) {
        int pid = android.os.Process.myPid();
        ActivityManager manager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        // Finds this process by its pid among the running app processes, and returns null if it is
        // not listed.
        for (ActivityManager.RunningAppProcessInfo processInfo : manager.getRunningAppProcesses()) {
            if (processInfo.pid == pid) {
                return processInfo.processName;
            }
        }
        return null;
    }
}
