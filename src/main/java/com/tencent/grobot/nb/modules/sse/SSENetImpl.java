/*
 * Facade used by callers. It validates arguments, builds the options map and creates connections
 * through one SSEConnectionManager, acting as the SSECallback of each connection it creates. Each
 * callback becomes a flat Map event for one optional SSEEventListener: status events carry the
 * connection id, type, state and, for errors, a message; data events carry the raw block under
 * "data". Error and close callbacks also drop the id from the manager, so later state or activity
 * lookups return null or false. Callbacks run on the connection's pool thread, or on the caller's
 * thread when the caller disconnects.
 */
package com.tencent.grobot.nb.modules.sse;

import android.text.TextUtils;

import com.tencent.up.nb.core.utils.TLog;

import java.util.HashMap;
import java.util.Map;

/**
 * SSE网络模块实现
 */
public class SSENetImpl implements SSEConnection.SSECallback {
    private static final String TAG = "SSENetImpl";
    private final SSEConnectionManager connectionManager;
    private SSEEventListener eventListener;

    /**
     * 回调接口定义
     */
    public interface SSEEventListener {
        void onSSEStatusChanged(Map<String, Object> statusData);
        void onSSEDataReceived(Map<String, Object> dataMap);
    }

    // 事件类型定义
    public static final String EVENT_SSE_STATUS_CHANGED = "SSEStatusChanged";
    public static final String EVENT_SSE_DATA_RECEIVED = "SSEDataReceived";

    // 字段名定义
    public static final String FIELD_TYPE = "type";
    public static final String FIELD_CONNECTION_ID = "connectionId";
    public static final String FIELD_DATA = "data";
    public static final String FIELD_STATE = "state";
    public static final String FIELD_ERROR = "error";

    // 连接类型定义
    public static final String TYPE_CONNECTING = "connecting";
    public static final String TYPE_CONNECTED = "connected";
    public static final String TYPE_RAW_DATA = "rawData";
    public static final String TYPE_ERROR = "error";
    public static final String TYPE_CLOSED = "closed";

    // 连接状态定义
    public static final String STATE_CONNECTING = "connecting";
    public static final String STATE_CONNECTED = "connected";
    public static final String STATE_DISCONNECTED = "disconnected";
    public static final String STATE_ERROR = "error";

    public SSENetImpl() {
        this.connectionManager = new SSEConnectionManager();
    }

    public void setEventListener(SSEEventListener listener) {
        this.eventListener = listener;
    }

    /**
     * 建立SSE连接并开始监听事件
     * @param url 必要参数：SSE连接URL（NonNull）
     * @param httpHeaders 可选参数：HTTP请求头（可为null）
     * @return 连接ID（成功非null，失败null）
     */
    public String connect(String url, Map<String, String> httpHeaders) {
       return connect(url, httpHeaders, "GET");
    }

    public String connect(String url, Map<String, String> httpHeaders, String method) {
        Map<String, Object> options = new HashMap<>();
        // Null or empty becomes GET, and anything else is uppercased, so "post" becomes "POST".
        options.put("method", TextUtils.isEmpty(method) ? "GET" : method.toUpperCase());
        return connect(url, httpHeaders, options);
    }

    /**
     * 建立SSE连接并开始监听事件（支持完整配置选项）
     * @param url 必要参数：SSE连接URL（NonNull）
     * @param httpHeaders 可选参数：HTTP请求头（可为null）
     * @param options 配置选项
     *   - method: 可选，取值 GET/POST/PUT/DELETE，默认 GET
     *   - body: 可选，请求体（Map 将自动转换为 JSON 字符串），仅 POST/PUT/PATCH 生效
     *   - connectTimeout: 可选，连接超时（秒，默认 0 表示不超时）
     *   - readTimeout: 可选，读取超时（秒，默认 0 表示不超时）
     * @return 连接ID（成功非null，失败null）
     */
    public String connect(String url, Map<String, String> httpHeaders, Map<String, Object> options) {
        try {
            // Failures return null instead of throwing. The catch also turns the
            // IllegalStateException thrown after destroy() into null.
            if (TextUtils.isEmpty(url)) {
                TLog.e(TAG, "URL is required");
                return null;
            }

            // 处理 options 为空的情况（初始化空 Map 避免 NPE）. A copy, so an unmodifiable map can take the
            // default method below.
            options = options == null ? new HashMap<>() : new HashMap<>(options);
            // 确保 method 有默认值
            if (!options.containsKey("method") || options.get("method") == null) {
                // Covers a missing key and a key mapped to null.
                options.put("method", "GET");
            }

            // Passing this makes the facade the callback for every connection it creates.
            String connectionId = connectionManager.createConnection(url, httpHeaders, options, this);
            TLog.i(TAG, "Connection created: " + connectionId + " -> " + url);
            return connectionId;
        } catch (Exception e) {
            TLog.e(TAG, "Failed to create SSE connection", e);
            return null;
        }
    }

    /**
     * 兼容旧版本connect方法
     * @deprecated 建议使用新的connect(url, headers, options)方法
     */
    @Deprecated
    public String connect(String url, Map<String, String> httpHeaders, String method, Map<String, Object> bodyParams) {
        Map<String, Object> options = new HashMap<>();
        // bodyParams is a Map, so it is sent as JSON with content-type application/json, but only
        // for POST, PUT or PATCH.
        options.put("method", TextUtils.isEmpty(method) ? "GET" : method.toUpperCase());
        if (bodyParams != null) {
            options.put("body", bodyParams);
        }
        return connect(url, httpHeaders, options);
    }

    /**
     * 关闭SSE连接
     * @param connectionId 必要参数：建立连接时返回的连接ID（非null）
     * @return 结果（true=成功，false=失败）
     */
    public boolean disconnect(String connectionId) {
        try {
            // Returns false for an empty id, for an id no longer registered (already closed, or
            // ended with an error) and on any exception.
            if (TextUtils.isEmpty(connectionId)) {
                TLog.e(TAG, "Connection ID is required");
                return false;
            }

            boolean closed = connectionManager.closeConnection(connectionId);
            if (closed) {
                TLog.i(TAG, "SSE connection closed: " + connectionId);
            } else {
                TLog.w(TAG, "Connection not found: " + connectionId);
            }
            return closed;
        } catch (Exception e) {
            TLog.e(TAG, "Failed to disconnect SSE connection", e);
            return false;
        }
    }

    /**
     * 获取连接状态
     */
    public SSEConnectionState getConnectionState(String connectionId) {
        // Null also for ids the manager has dropped after an error or close.
        if (TextUtils.isEmpty(connectionId)) return null;
        return connectionManager.getConnectionState(connectionId);
    }

    /**
     * 检查连接是否活跃
     */
    public boolean isConnectionActive(String connectionId) {
        if (TextUtils.isEmpty(connectionId)) return false;
        return connectionManager.isConnectionActive(connectionId);
    }

    /**
     * 获取当前连接数量
     */
    public int getConnectionCount() {
        return connectionManager.getConnectionCount();
    }

    /**
     * 销毁模块实例并清理所有连接
     */
    public void destroy() {
        TLog.i(TAG, "Destroying SSENetImpl [active connections: " + connectionManager.getConnectionCount() + "]");
        // shutdown() disconnects each connection, so their onClosed events reach the listener
        // before it is cleared below. Later callbacks from pool threads find no listener and are
        // only logged.
        connectionManager.shutdown();
        eventListener = null;
    }


    @Override
    public void onConnecting(String connectionId) {
        TLog.i(TAG, "SSE connecting: " + connectionId);
        // Read once into a local, so a concurrent setEventListener(null) or destroy() cannot null
        // it between the check and the call.
        SSEEventListener listener = eventListener;
        if (listener != null) {
            Map<String, Object> event = new HashMap<>();
            event.put(FIELD_CONNECTION_ID, connectionId);
            event.put(FIELD_TYPE, TYPE_CONNECTING);
            event.put(FIELD_STATE, STATE_CONNECTING);
            listener.onSSEStatusChanged(event);
        }
    }

    @Override
    public void onConnected(String connectionId) {
        TLog.i(TAG, "Connection established: " + connectionId);

        SSEEventListener listener = eventListener;
        if (listener != null) {
            Map<String, Object> event = new HashMap<>();
            event.put(FIELD_CONNECTION_ID, connectionId);
            event.put(FIELD_TYPE, TYPE_CONNECTED);
            event.put(FIELD_STATE, STATE_CONNECTED);
            listener.onSSEStatusChanged(event);
        }
    }

    @Override
    public void onRawData(String connectionId, String rawData) {
        // rawData is never empty here, because SSEConnection only reports non-empty blocks.
        TLog.i(TAG, "SSE raw data received: " + connectionId + " -> " + rawData.length() + " chars");

        SSEEventListener listener = eventListener;
        if (listener != null) {
            // 上报原始数据给上层
            Map<String, Object> event = new HashMap<>();
            event.put(FIELD_CONNECTION_ID, connectionId);
            event.put(FIELD_TYPE, TYPE_RAW_DATA);
            event.put(FIELD_DATA, rawData);  // 原始SSE数据（未解析）
            listener.onSSEDataReceived(event);
        }
    }

    @Override
    public void onError(String connectionId, Throwable error) {
        TLog.e(TAG, "SSE error: " + connectionId, error);
        // Removal happens before notifying, so a listener that queries isConnectionActive sees
        // false. The onClosed that follows in run() removes again, and that second removal just
        // returns false.
        connectionManager.removeConnection(connectionId);
        
        SSEEventListener listener = eventListener;
        if (listener != null) {
            Map<String, Object> event = new HashMap<>();
            event.put(FIELD_CONNECTION_ID, connectionId);
            event.put(FIELD_TYPE, TYPE_ERROR);
            event.put(FIELD_STATE, STATE_ERROR);
            // The message can be null, for example for an exception created without one.
            event.put(FIELD_ERROR, error.getMessage());
            listener.onSSEStatusChanged(event);
        }
    }

    @Override
    public void onClosed(String connectionId) {
        TLog.i(TAG, "Connection closed: " + connectionId);
        // On a caller-initiated close the manager has already removed this id, so this removal
        // simply returns false.
        connectionManager.removeConnection(connectionId);
        
        SSEEventListener listener = eventListener;
        if (listener != null) {
            Map<String, Object> event = new HashMap<>();
            event.put(FIELD_CONNECTION_ID, connectionId);
            event.put(FIELD_TYPE, TYPE_CLOSED);
            event.put(FIELD_STATE, STATE_DISCONNECTED);
            listener.onSSEStatusChanged(event);
        }
    }
}
