// Stand-in for the JS UI engine's module provider.
package com.tencent.mtt.hippy.common;

public interface Provider<T> {
    T get();
}
