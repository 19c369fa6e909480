/*
 * Converts between Hippy's map/array model and org.json objects in both directions, recursing into
 * nested containers. parseHippyMap and parseHippyArray call each other to turn nested HippyMap and
 * HippyArray values into JSONObject and JSONArray, and parseJson and parseJsonArray do the
 * reverse. Leaf values are passed through without type conversion. The class holds no state and is
 * used only through its static methods.
 */
package com.tencent.grobot.common;

import com.tencent.mtt.hippy.common.HippyArray;
import com.tencent.mtt.hippy.common.HippyMap;
import com.tencent.up.nb.core.utils.TLog;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 数据转换工具（用于Hippy数据模型和JSON数据模型相互转换）
 */
public final class DataParseUtils {
    private static final String TAG = "DataParseUtils";

    /**
     * Throws if invoked, so no instance can be created through this constructor.
     */
    private DataParseUtils() {
        throw new UnsupportedOperationException("Can not create an object.");
    }

    public static JSONObject parseHippyMap(HippyMap hippyMap) throws JSONException {
        JSONObject rootJson = new JSONObject();
        for (Map.Entry<String, Object> entry : hippyMap.entrySet()) {
            Object value = entry.getValue();
            // Nested containers are converted before insertion, so the JSON tree holds no Hippy
            // containers; any other value goes to put() as it is.
            if (value instanceof HippyArray) {
                value = parseHippyArray((HippyArray) value);
            } else if (value instanceof HippyMap) {
                value = parseHippyMap((HippyMap) value);
            }
            rootJson.put(entry.getKey(), value);
        }
        return rootJson;
    }

    public static JSONArray parseHippyArray(HippyArray hippyArray) throws JSONException {
        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < hippyArray.size(); i++) {
            Object value = hippyArray.get(i);
            if (value instanceof HippyArray) {
                value = parseHippyArray((HippyArray) value);
            } else if (value instanceof HippyMap) {
                value = parseHippyMap((HippyMap) value);
            }
            // Elements keep their index order; nested containers are converted recursively in the
            // same way as in parseHippyMap.
            jsonArray.put(value);
        }
        return jsonArray;
    }

    public static HippyMap parseJson(JSONObject jsonObject) throws JSONException {
        HippyMap result = new HippyMap();
        Iterator<String> iterator = jsonObject.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            Object value = jsonObject.get(key);
            // Recursion happens before the NULL check, so a nested object or array is kept even
            // when it is empty.
            if (value instanceof JSONArray) {
                value = parseJsonArray((JSONArray) value);
            } else if (value instanceof JSONObject) {
                value = parseJson((JSONObject) value);
            }

            // JSONObject.NULL marks an explicit JSON null; such keys are left out of the result,
            // so callers see them as absent.
            if (value != JSONObject.NULL) {
                // 需要做对象有效性判断，防止在json中存了null数据导致崩溃
                TLog.d(TAG, "parseJSON object, key=" + key + ", clazz=" + value.getClass());
                result.pushObject(key, value);
            } else {
                TLog.d(TAG, "parseJSON null, key=" + key);
            }
        }
        return result;
    }

    public static HippyArray parseJsonArray(JSONArray jsonArray) throws JSONException {
        HippyArray hippyArray = new HippyArray();
        for (int i = 0; i < jsonArray.length(); i++) {
            Object value = jsonArray.get(i);
            if (value instanceof JSONArray) {
                value = parseJsonArray((JSONArray) value);
            } else if (value instanceof JSONObject) {
                value = parseJson((JSONObject) value);
            }
            // Unlike parseJson, elements are pushed with no NULL check, so every array position is
            // kept.
            hippyArray.pushObject(value);
        }
        return hippyArray;
    }
}
