/*
 * Turns debug modes on and off from a command string and persists each flag as a boolean in the
 * preferences file given by FuncUtils.getSharedPreferences for the host context. debug() parses
 * the command and dispatches to one setter per flag. The is* getters read the same keys and report
 * false until a setter has stored a value.
 */
package com.tencent.grobot.common;

import com.tencent.grobot.api.system.AppContexts;

public class Debug {
    /**
     * Preference keys shared by the matching setter and getter; renaming one makes values already
     * stored under the old key unreadable.
     */
    public static final String DEBUG_NB_KEY = "DEBUG_NB_KEY";

    public static final String DEBUG_LOCAL_KEY = "DEBUG_LOCAL_KEY";

    public static final String DEBUG_LOG_KEY = "DEBUG_LOG_KEY";

    public static final String DEBUG_NEWACTIVITY_KEY = "DEBUG_NEWACTIVITY_KEY";

    public static void debug(String order) {
        // Expects exactly three colon-separated parts: the prefix xydebug, a target of nb, local,
        // log or newact, and a state. For example xydebug:log:enable calls setLog(true) and
        // xydebug:log:off calls setLog(false). Any other prefix, an unknown target or extra colons
        // are ignored.
        String[] args = order.split(":");
        if (args.length == 3) {
            if (args[0].equals("xydebug")) {
                if (args[1].equals("nb")) {
                    setNBDebug(args[2].equals("enable"));
                } else if (args[1].equals("local")) {
                    setLocalDebug(args[2].equals("enable"));
                } else if (args[1].equals("log")) {
                    setLog(args[2].equals("enable"));
                } else if (args[1].equals("newact")) {
                    setNewActivityDebug(args[2].equals("enable"));
                }
            }
        }
    }

    // 设置进入nb调试模式的key
    public static void setNBDebug(boolean isDebug) {
        // commit() writes to storage before returning, so the flag is persisted when this method
        // ends.
        FuncUtils.getSharedPreferences(AppContexts.host()).edit().putBoolean(DEBUG_NB_KEY, isDebug).commit();
    }

    // 设置进入本地调试模式的key
    public static void setLocalDebug(boolean isDebug) {
        FuncUtils.getSharedPreferences(AppContexts.host()).edit().putBoolean(DEBUG_LOCAL_KEY, isDebug).commit();
    }

    // 设置是否进入日志模式的key
    public static void setLog(boolean isDebug) {
        FuncUtils.getSharedPreferences(AppContexts.host()).edit().putBoolean(DEBUG_LOG_KEY, isDebug).commit();
    }

    // 设置是否进入新Activity调试模式的key
    public static void setNewActivityDebug(boolean isDebug) {
        FuncUtils.getSharedPreferences(AppContexts.host()).edit().putBoolean(DEBUG_NEWACTIVITY_KEY, isDebug).commit();
    }

    // 获取是否进入nb调试模式的key
    public static boolean isNBDebug() {
        return FuncUtils.getSharedPreferences(AppContexts.host()).getBoolean(DEBUG_NB_KEY, false);
    }

    // 获取是否进入本地调试模式的key
    public static boolean isLocalDebug() {
        return FuncUtils.getSharedPreferences(AppContexts.host()).getBoolean(DEBUG_LOCAL_KEY, false);
    }

    /**
     * 获取是否进入日志模式的key
     */
    public static boolean isLog() {
        return FuncUtils.getSharedPreferences(AppContexts.host()).getBoolean(DEBUG_LOG_KEY, false);
    }

    // 获取是否进入新Activity调试模式的key
    public static boolean isNewActivityDebug() {
        return FuncUtils.getSharedPreferences(AppContexts.host()).getBoolean(DEBUG_NEWACTIVITY_KEY, false);
    }
}
