// Stand-in for the JS UI engine's promise handed to native methods.
package com.tencent.mtt.hippy.modules;

public interface Promise {
    void resolve(Object value);

    void reject(Object error);
}
