// Stand-in for the JS UI engine's map passed between Java and JS.
package com.tencent.mtt.hippy.common;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Typed getters return null, or 0 for getInt, when the key is absent or holds another type; getInt
 * truncates numbers such as a pushed double 2.7 to 2.
 */
public class HippyMap {
    private final HashMap<String, Object> map = new HashMap<>();

    public void pushString(String key, String value) {
        map.put(key, value);
    }

    public void pushBoolean(String key, boolean value) {
        map.put(key, value);
    }

    public void pushInt(String key, int value) {
        map.put(key, value);
    }

    public void pushLong(String key, long value) {
        map.put(key, value);
    }

    public void pushDouble(String key, double value) {
        map.put(key, value);
    }

    public void pushArray(String key, HippyArray value) {
        map.put(key, value);
    }

    public void pushObject(String key, Object value) {
        map.put(key, value);
    }

    public Object get(String key) {
        return map.get(key);
    }

    public String getString(String key) {
        Object value = map.get(key);
        return value instanceof String ? (String) value : null;
    }

    public int getInt(String key) {
        Object value = map.get(key);
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    public HippyMap getMap(String key) {
        Object value = map.get(key);
        return value instanceof HippyMap ? (HippyMap) value : null;
    }

    public boolean containsKey(String key) {
        return map.containsKey(key);
    }

    public HippyArray getArray(String key) {
        Object value = map.get(key);
        return value instanceof HippyArray ? (HippyArray) value : null;
    }

    public Set<Map.Entry<String, Object>> entrySet() {
        return map.entrySet();
    }

    public Set<String> keySet() {
        return map.keySet();
    }

    @Override
    public String toString() {
        return map.toString();
    }
}
