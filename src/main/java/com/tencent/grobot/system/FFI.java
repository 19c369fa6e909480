/*
 * Bridges the Java side to the native "grobot_dynamic" library and owns the SDK's logging setup:
 * parsing the parameter string, deciding on console output, starting and stopping the native
 * logger, and routing Android-priority log calls into it. init must run before logging is set up,
 * and release undoes it. setMsdkParams stores the raw parameters and persists their debug flag, so
 * a later start without parameters reuses the last choice. fetchLogConfig asks the logger for
 * remote config, whose callback fills the open mode and fallback URL read by the two getters.
 */
package com.tencent.grobot.system;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import com.solrenix.Salmons;
import com.tencent.grobot.Logger;
import com.tencent.grobot.Logger.LogLevel;
import com.tencent.grobot.api.common.ApiLog;
import com.tencent.grobot.api.system.AppContexts;
import com.tencent.grobot.api.system.Files;
import com.tencent.grobot.sdkfix.impl.LogWithCache;
import com.tencent.grobot.sdkfix.impl.PatchLog;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class FFI {
    private static final String TAG = "FFI";

    static {
        Log.i(TAG, "FFI class init");
        // Runs on first use of the class; if the library cannot be loaded, the load throws and the
        // class cannot be used.
        System.loadLibrary("grobot_dynamic");
    }

    /**
     * Log files go under the app's inner files dir at grobot/log; "" is returned when there is no
     * host context.
     */
    static private String logDir() {
        Context context = AppContexts.host();
        if (context != null) {
            return Files.getInnerFilesDir("grobot" + File.separator + "log");
        } else {
            return "";
        }
    }


    // msdkparams string
    static private String msdkParams;

    static private final AtomicBoolean sIsInit = new AtomicBoolean(false);

    /**
     * 当前打开模式，由日志配置拉取回调更新。
     */
    public static Logger.GalateaOpenMode GetCurOpenMode() {
        return curOpenMode;
    }

    /**
     * 当前fallback url，由日志配置拉取回调更新。
     */
    public static String GetCurFallbackH5Url() {
        return curFallbackH5Url;
    }

    private static Logger.GalateaOpenMode curOpenMode = Logger.GalateaOpenMode.Default;
    private static String curFallbackH5Url = "";

    /**
     * With params set, only a "debugLog" value of exactly "1" enables console output; "0", a
     * missing key or unparsable JSON give false. With no params yet, the flag persisted by the
     * last setMsdkParams call is used, defaulting to false.
     */
    static private boolean getEnableLogFromParam() {
        if (msdkParams == null) {
            Context context = AppContexts.host();
            if (context != null) {
                SharedPreferences prefs = context.getSharedPreferences("settings_grobot", Context.MODE_PRIVATE);
                return prefs.getBoolean("grobot_last_param_enable_console_log", false);
            }
            return false;
        }
        try {
            JSONObject jsonObject = new JSONObject(msdkParams);
            String debugLog = jsonObject.optString("debugLog", "");
            return debugLog.equals("1");
        } catch (Exception e) {
            Log.e(TAG, "Failed to parse params: " + e.getMessage());
            return false;
        }
    }

    static private boolean isAppDebuggable() {
        Context context = AppContexts.host();
        if (context == null) {
            return false;
        }
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    static public void init(String params) {
        Log.i(TAG, "FFI init, sdk version:5.0.6.94");
        // Params are stored before the already-initialized check, so a repeated init still updates
        // them and the persisted debug flag.
        if (params != null) {
            setMsdkParams(params);
        }
        if (sIsInit.get()) {
            Log.i(TAG, "FFI init, already init");
            return;
        }


        // sIsInit is set only after every step succeeds, so returning here for a null context
        // leaves it false and a later init can retry.
        Context context = AppContexts.host();
        if (context == null) {
            Log.e(TAG, "FFI init with null context!");
            return;
        }
        Salmons.attachContext(context.getApplicationContext());
        boolean enableConsole = getEnableLogFromParam() || isAppDebuggable();
        // 初始化本地日志写文件的系统
        Log.i(TAG, "init logger, enableConsole:" + enableConsole);
        Logger.InitLog(context, "settings_grobot", logDir(), enableConsole);

        // Shared by PatchLog and ApiLog: each message goes to the native logger, with the
        // throwable's message and stack appended. When console output is off, the message without
        // the throwable is also printed to logcat.
        LogWithCache.LogDelegator logDelegator = (priority, tag, msg, throwable) -> {
            if (throwable != null) {
                String err = android.util.Log.getStackTraceString(throwable);
                String logMsg = msg + "\nthrowable:" + throwable.getMessage() + "\n" + err;
                log(priority, tag, logMsg);
            } else {
                log(priority, tag, msg);
            }
            if (!enableConsole) {
                // 本地日志系统自己记录了，如果控制台不输出这里就打印到标准日志系统
                android.util.Log.println(priority, tag, msg);
            }
        };
        PatchLog.setLogDelegator(logDelegator);
        ApiLog.setLogDelegator(logDelegator);

        sIsInit.set(true);
        Log.i(TAG, "init logger, set isInit to true");
    }

    static public void setMsdkParams(String msdkParamsStr) {
        msdkParams = msdkParamsStr;
        Context context = AppContexts.host();
        if (context != null) {
            boolean enableLog = getEnableLogFromParam();
            SharedPreferences prefs = context.getSharedPreferences("settings_grobot", Context.MODE_PRIVATE);
            prefs.edit().putBoolean("grobot_last_param_enable_console_log", enableLog).apply();
        }
    }


    /**
     * Does nothing unless init completed; clearing the flag lets a later init set the logger up
     * again.
     */
    static public void release() {
        if (!sIsInit.get()) {
            return;
        }
        Logger.StopLog();

        Log.i(TAG, "release logger, set isInit to false");
        sIsInit.set(false);
    }

    /**
     * Indexed by android.util.Log priority (VERBOSE 2 to ASSERT 7); the fill leaves indexes 0, 1,
     * 8 and 9 at Info.
     */
    static private final LogLevel[] logLevels = new LogLevel[10];
    static {
        Arrays.fill(logLevels, LogLevel.Info);
        logLevels[Log.VERBOSE] = LogLevel.Verbose;
        logLevels[Log.DEBUG] = LogLevel.Debug;
        logLevels[Log.INFO] = LogLevel.Info;
        logLevels[Log.WARN] = LogLevel.Warn;
        logLevels[Log.ERROR] = LogLevel.Error;
        logLevels[Log.ASSERT] = LogLevel.Error;
    }
    static public void log(int priority, String tag, String msg) {
        // For example, priority 5 (WARN) maps to Warn, while 12 is beyond the table and falls back
        // to Info.
        LogLevel level = priority >= logLevels.length ? LogLevel.Info : logLevels[priority];
        Logger.Log(level, tag, msg);
    }

    /**
     * 预拉取配置。
     * @param sdkParams SDK参数
     */
    static public void prefetchConfig(String sdkParams) {
        Logger.PrefetchLogger(sdkParams);
    }

    /**
     * 拉取日志配置，仅在已设置msdkParams时生效。
     *
     * @param appLogEnable 是否启用日志
     * @param realTimeLogLevel 是否开启实时日志
     */
    static public void fetchLogConfig(boolean appLogEnable, boolean realTimeLogLevel) {
        // Without non-empty params, nothing is fetched and the open mode and fallback URL keep
        // their current values.
        if (msdkParams != null && !msdkParams.isEmpty()) {
            fetchLogConfigInner(msdkParams, appLogEnable, realTimeLogLevel);
        }
    }

    static private void fetchLogConfigInner(String msdkParams, boolean enableLog, boolean realTimeLogLevel) {
        String osType = "Android";
        String sdkVersion = "5.0.6";
        // The callback overwrites both fields, and loggerUpdated is ignored.
        Logger.UpdateLogger(msdkParams, osType, enableLog, sdkVersion, realTimeLogLevel, (openMode, fallbackH5Url, loggerUpdated) -> {
            FFI.curOpenMode = openMode;
            FFI.curFallbackH5Url = fallbackH5Url;
        });
    }
}
