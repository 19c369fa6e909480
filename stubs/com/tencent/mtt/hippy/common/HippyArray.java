// Stand-in for the JS UI engine's array passed between Java and JS.
package com.tencent.mtt.hippy.common;

import java.util.ArrayList;

/**
 * Typed getters never throw on a wrong type: getString and getMap give null, getDouble gives 0.
 */
public class HippyArray {
    private final ArrayList<Object> list = new ArrayList<>();

    public void pushObject(Object value) {
        list.add(value);
    }

    public void pushInt(int value) {
        list.add(value);
    }

    public int size() {
        return list.size();
    }

    public Object get(int index) {
        return list.get(index);
    }

    public String getString(int index) {
        Object value = list.get(index);
        return value instanceof String ? (String) value : null;
    }

    public HippyMap getMap(int index) {
        Object value = list.get(index);
        return value instanceof HippyMap ? (HippyMap) value : null;
    }

    public double getDouble(int index) {
        Object value = list.get(index);
        return value instanceof Number ? ((Number) value).doubleValue() : 0;
    }

    @Override
    public String toString() {
        return list.toString();
    }
}
