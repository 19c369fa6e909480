package com.tencent.up.nb.core.utils;

/**
 * Where the host sends NB logs instead of android.util.Log.
 */
public interface LogInterface {
    void v(String tag, String msg);

    void i(String tag, String msg);

    void d(String tag, String msg);

    void w(String tag, String msg);

    void e(String tag, String msg);
}
