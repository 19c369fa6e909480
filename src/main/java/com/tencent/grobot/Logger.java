/*
 * Passes log messages and logger-config requests from Java to native code, and keeps one
 * SharedPreferences store per process. InitLog must run first: it keeps the application context
 * that prefetch and update calls pass to native code, and opens the preference file named after
 * the process. UpdateLogger stores the caller's callback in a static field, so each call replaces
 * the one before. InvokeUpdateResultCallback, which no Java code here calls, turns an integer open
 * mode into the enum and hands it to that stored callback.
 */
package com.tencent.grobot;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * 统一日志类
 */
public class Logger {

    public interface UpdateResultCallback {
        void invoke(GalateaOpenMode openMode, String webViewUrl, boolean loggerUpdated);
    }

    // 打开模式：默认、web页面打开，还是weblayer打开
    public enum GalateaOpenMode {
        /**
         * Order matters: InvokeUpdateResultCallback maps integers by position, so 0 is Default, 1
         * WebPage and 2 WebLayer.
         */
        Default, WebPage, WebLayer
    }

    // 日志等级，按ordinal传给native
    public enum LogLevel {
        /**
         * Reordering these changes the integers native code receives; for example, Warn is 3 and
         * Error is 4.
         */
        Verbose, Debug, Info, Warn, Error
    }

    private static void InvokeUpdateResultCallback(int openMode, String webViewUrl, boolean isLoggerUpdated) {
        // Only values 0 to 2 pass with the current three modes; a 3 or a negative value logs an
        // error and fires no callback.
        if (openMode >= 0 && openMode < GalateaOpenMode.values().length) {
            // A result that arrives before any UpdateLogger call, or with a null callback, is
            // dropped without a log.
            if (updateResultCallback != null) {
                updateResultCallback.invoke(GalateaOpenMode.values()[openMode], webViewUrl, isLoggerUpdated);
            }
        } else {
            Log(LogLevel.Error, "Logger", "Unknown open mode:" + openMode);
        }
    }

    // 预加载日志配置
    public static void PrefetchLogger(String processName){
        // Before InitLog, appContext is null, so the prefetch is skipped and only a logcat error
        // is written.
        if (appContext != null)
            PrefetchLoggerNative(appContext, processName);
        else
            Log.e("Logger", "PrefetchLogger error, null context");
    }
    // 实际更新动作
    public static void UpdateLogger(String processName, String loggerKey, boolean forceUpdate, String md5sum, boolean doWifiOnly, UpdateResultCallback callback) {
        updateResultCallback = callback;
        UpdateLoggerNative(appContext, processName, loggerKey, forceUpdate, doWifiOnly, md5sum);
    }
    
    public static void InitLog(Context context, String processName, String lua_path, boolean isFilterDebug) {
        appContext = context.getApplicationContext();
        // The file is named after the process, so each process reads and writes its own config
        // values.
        prefs = appContext.getSharedPreferences(processName, Context.MODE_PRIVATE);
        InitLogNative(lua_path, isFilterDebug);
    }

    public static void Log(LogLevel level, String tag, String lpszString) {
        LogNative(level.ordinal(), tag, lpszString);
    }

    /**
     * 保存配置值到SharedPreferences
     */
    public static void saveConfigValue(String key, String value) {
        if (prefs != null) {
            // apply() writes to disk asynchronously; before InitLog the call does nothing.
            prefs.edit().putString(key, value).apply();
        }
    }

    public static String getConfigValue(String key) {
        if (prefs != null) {
            // A missing key and an uninitialised store both give the empty string.
            return prefs.getString(key, "");
        }
        return "";
    }

    private static SharedPreferences prefs;
    private static Context appContext;
    private static UpdateResultCallback updateResultCallback;

    private static native void LogNative(int level, String tag, String lpszString);

    public static native void PrefetchLoggerNative(Context context, String key);

    private static native void UpdateLoggerNative(Context context, String processName, String loggerKey, boolean forceUpdate, boolean doWifiOnly, String md5sum);

    public static native String GetMergedLogsNative(String processName, String tempPath);

    public static native void InitLogNative(String lua_path, boolean isFilterDebug);

    public static native void StopLog();

    public static native void ReportFeedbackNative(String description, String category);
}
