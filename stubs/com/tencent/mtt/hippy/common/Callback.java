// Stand-in for the JS UI engine's result callback.
package com.tencent.mtt.hippy.common;

public interface Callback<T> {
    void callback(T result, Throwable e);
}
