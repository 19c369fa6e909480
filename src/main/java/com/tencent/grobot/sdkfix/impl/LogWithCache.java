/*
 * Writes messages to the Android log and keeps them in a bounded in-memory history until a
 * delegator is registered. While no delegator is set, printLog writes to logcat as requested and
 * appends each entry to logList, dropping the oldest beyond 1000. Registering a delegator replays
 * that history to it with timestamps and then clears it. From then on printLog hands every message
 * only to the delegator, with no logcat output or buffering. The level helpers all route through
 * printLog with console output enabled.
 */
package com.tencent.grobot.sdkfix.impl;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/**
 * 带缓存的日志类
 */
public class LogWithCache {

    public interface LogDelegator {

        /**
         * @param priority  日志优先级级别
         * @param tag       日志 tag
         * @param msg       日志内容
         * @param throwable 异常堆栈，无异常则为 null
         */
        void onLog(int priority, String tag, String msg,
                   Throwable throwable);
    }

    /**
     * One buffered entry; the timestamp is taken at creation, so the replay shows when the message
     * was logged, not when it was dumped.
     */
    private static class LogItem {
        boolean showToConsole;
        long timestamp;
        int priority;
        String tag;
        String msg;
        Throwable throwable;

        LogItem(int priority, boolean showToConsole, String tag, String msg,
                Throwable throwable) {
            this.showToConsole = showToConsole;
            this.timestamp = System.currentTimeMillis();
            this.priority = priority;
            this.tag = tag;
            this.msg = msg;
            this.throwable = throwable;
        }
    }

    private final static int MAX_LOG_COUNT = 1000;
    /**
     * Also serves as the lock for both appending and replaying, so a dump and a concurrent append
     * never interleave inside the list.
     */
    private final ArrayList<LogItem> logList = new ArrayList<>();
    /**
     * Used only as the tag of the start and end markers of a history dump; each message keeps the
     * tag passed to printLog.
     */
    private String tag;
    private LogDelegator logDelegator;

    public LogWithCache(String tag) {
        this.tag = tag;
    }

    /**
     * 设置日志代理，设置时会把缓存的日志记录输出，
     * 当传入 null 表示取消设置日志代理。
     */
    public void setLogDelegator(LogDelegator logDelegator) {
        this.logDelegator = logDelegator;
        if (logDelegator == null) {
            return;
        }

        synchronized (logList) {
            if (logList.isEmpty()) {
                return;
            }

            // 将之前的日志记录输出
            logDelegator.onLog(Log.INFO, tag, "---Start dump log history", null);
            // SimpleDateFormat is not thread-safe, so a new one is made for each dump; the pattern
            // keeps only the time of day to the millisecond, e.g. 14:03:07.250.
            SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US);
            for (LogItem item : logList) {
                logDelegator.onLog(item.priority, item.tag,
                        "---" + timeFormat.format(new Date(item.timestamp)) + " " + item.msg,
                        item.throwable);
            }
            logDelegator.onLog(Log.INFO, tag, "---End dump log history", null);
            // Clearing after the dump means a later delegator, or the same one set again, does not
            // receive these entries twice.
            logList.clear();
        }
    }

    /**
     * 输出调试日志
     *
     * @param priority       日志优先级
     * @param showToConsole  是否向终端输出日志
     * @param e              异常堆栈，没有异常传 null
     * @param tag            日志 TAG，用于终端日志过滤
     * @param formatString   日志内容
     * @param formatArgument 格式化参数
     */
    public void printLog(int priority, boolean showToConsole, Throwable e, String tag,
                  String formatString, Object... formatArgument) {
        // Formatting happens only when arguments are given, so a message with a literal % and no
        // arguments passes through untouched.
        String msg = formatString;
        // 有格式化参数时才进行格式化，格式化失败则原样输出
        if (formatArgument.length > 0) {
            try {
                msg = String.format(formatString, formatArgument);
            } catch (Throwable error) {
                // Example: formatString "%d" with argument "x" throws on conversion and yields
                // "format error: %d [x]", so a bad format never stops the message from being
                // logged.
                msg = "format error: " + formatString + " " + Arrays.toString(formatArgument);
            }
        }
        // Read once into a local so that a concurrent setLogDelegator(null) between the check and
        // the call cannot cause a null dereference.
        LogDelegator logDelegator = this.logDelegator;
        if (logDelegator != null) {
            logDelegator.onLog(priority, tag, msg, e);
            return;
        }
        // An exception is written here with its stack trace and, when showToConsole is set,
        // written again below as the plain message; WARN uses Log.w and every other priority uses
        // Log.e.
        if (e != null) {
            if (priority == Log.WARN) {
                Log.w(tag, msg, e);
            } else {
                Log.e(tag, msg, e);
            }
        }
        if (showToConsole) {
            // tag的过滤交给调用者传入的 TAG
            Log.println(priority, tag, msg);
        }

        LogItem item = new LogItem(priority, showToConsole, tag, msg, e);

        synchronized (logList) {
            logList.add(item);
            // Trims after adding, so the list never holds more than MAX_LOG_COUNT entries;
            // removing index 0 shifts every remaining entry down.
            if (logList.size() > MAX_LOG_COUNT) {
                logList.remove(0);
            }
        }
    }

    /** 向终端输出日志（verbose），同时记录日志 */
    public void v(String tag, String formatString, Object... formatArgument) {
        printLog(Log.VERBOSE, true, null, tag, formatString, formatArgument);
    }

    /** 向终端输出日志（debug），同时记录日志 */
    public void d(String tag, String formatString, Object... formatArgument) {
        printLog(Log.DEBUG, true, null, tag, formatString, formatArgument);
    }

    /** 向终端输出日志（info），同时记录日志 */
    public void i(String tag, String formatString, Object... formatArgument) {
        printLog(Log.INFO, true, null, tag, formatString, formatArgument);
    }

    /** 向终端输出日志（warn），同时记录日志 */
    public void w(String tag, String formatString, Object... formatArgument) {
        printLog(Log.WARN, true, null, tag, formatString, formatArgument);
    }

    /** 向终端输出日志（error），同时记录日志 */
    public void e(String tag, String formatString, Object... formatArgument) {
        printLog(Log.ERROR, true, null, tag, formatString, formatArgument);
    }

    /** 记录异常堆栈日志 */
    public void e(String tag, String msg, Throwable throwable) {
        // Passes msg as the argument to "%s", so any % characters inside msg are printed literally
        // instead of being read as format specifiers.
        printLog(Log.ERROR, true, throwable, tag, "%s", msg);
    }
}
