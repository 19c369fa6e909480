// Stand-in for the JS UI engine's map passed between Java and JS.
package com.tencent.mtt.hippy.common;

import java.util.HashMap;

public class HippyMap {
    private final HashMap<String, Object> map = new HashMap<>();

    public void pushString(String key, String value) {
        map.put(key, value);
    }

    @Override
    public String toString() {
        return map.toString();
    }
}
