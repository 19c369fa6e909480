/*
 * Thin static wrappers over android.util.Log using one fixed tag; since enableLog is a constant
 * true, every call is logged at the matching level.
 */
package com.dalrizo.soc;

import android.util.Log;

//Log 系统•统一 LOG，方便调试
public class SocLogger {
    private static final String tag = "SocScreenShot";
    private static final boolean enableLog = true;

    public static void Debug(String msg){
        if (enableLog){
            Log.d(tag, msg);
        }
    }

    public static void Info(String msg){
        if (enableLog){
            Log.i(tag, msg);
        }
    }

    public static void Warn(String msg){
        if (enableLog){
            Log.w(tag, msg);
        }
    }

    public static void Error(String msg){
        if (enableLog){
            Log.e(tag, msg);
        }
    }
}
