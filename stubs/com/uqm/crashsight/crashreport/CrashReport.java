// Stand-in for the CrashSight crash-reporting SDK: keeps what the game gives it (server, app id,
// version, strategy with its callback) so that it can be read back.
package com.uqm.crashsight.crashreport;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class CrashReport {
    public static String serverUrl;
    public static String appId;
    public static String appVersion;
    public static UserStrategy strategy;

    public static void setServerUrl(String url) {
        serverUrl = url;
    }

    public static void initCrashReport(Context context, String id, boolean debug, UserStrategy userStrategy) {
        appId = id;
        strategy = userStrategy;
        // This stub only records the id and strategy and installs no crash handler, unlike
        // CrashSight, whose init starts catching crashes.
        Log.i("CrashSight", "initCrashReport appId=" + id + " debug=" + debug);
    }

    public static void setAppVersion(String version) {
        appVersion = version;
    }

    public static class UserStrategy {
        private final Context context;
        private CrashHandleCallback callback;

        public UserStrategy(Context context) {
            this.context = context;
        }

        public void setCrashHandleCallback(CrashHandleCallback callback) {
            this.callback = callback;
        }

        public CrashHandleCallback getCrashHandleCallback() {
            return callback;
        }
    }

    public static class CrashHandleCallback {
        public synchronized Map<String, String> onCrashHandleStart(int crashType, String errorType, String errorMessage, String errorStack) {
            return new HashMap<>();
        }

        public byte[] onCrashHandleStart2GetExtraDatas(int crashType, String errorType, String errorMessage, String errorStack) {
            return null;
        }

        public synchronized String onCrashHandleStart2GetLogPath(int crashType, String errorType, String errorMessage, String errorStack) {
            return null;
        }
    }
}
