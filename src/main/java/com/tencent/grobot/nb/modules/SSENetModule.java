/*
 * Bridges JavaScript to an SSENetImpl owned by each module instance: connect and disconnect turn
 * Hippy maps into calls on it, and the module registers itself as its listener so data and status
 * callbacks are relayed to JavaScript as native events. Promises resolve with a result map or
 * reject through rejectWithError with a code and message; codes 1001 to 1003 come from connect and
 * 2001 to 2004 from disconnect. destroy runs the base class cleanup first and then releases the
 * SSENetImpl.
 */
package com.tencent.grobot.nb.modules;

import android.text.TextUtils;

import com.tencent.grobot.nb.modules.sse.SSENetImpl;
import com.tencent.mtt.hippy.HippyEngineContext;
import com.tencent.mtt.hippy.annotation.HippyMethod;
import com.tencent.mtt.hippy.annotation.HippyNativeModule;
import com.tencent.mtt.hippy.common.HippyMap;
import com.tencent.mtt.hippy.modules.Promise;
import com.tencent.mtt.hippy.modules.javascriptmodules.EventDispatcher;
import com.tencent.mtt.hippy.modules.nativemodules.HippyNativeModuleBase;
import com.tencent.up.nb.core.utils.TLog;

import java.util.HashMap;
import java.util.Map;

/**
 * Server-Sent Events网络模块
 */
@HippyNativeModule(name = "SSENetModule")
public class SSENetModule extends HippyNativeModuleBase implements SSENetImpl.SSEEventListener {
    
    public static final String TAG = "SSENetModule";
    
    /**
     * Kept so the listener callbacks can look up the EventDispatcher when relaying events.
     */
    private final HippyEngineContext hippyContext;
    private final SSENetImpl sseNetImpl;
    
    public SSENetModule(HippyEngineContext context) {
        super(context);
        this.hippyContext = context;
        this.sseNetImpl = new SSENetImpl();
        // Registered in the constructor so events from every connection opened through this module
        // come back to this instance.
        this.sseNetImpl.setEventListener(this);
    }
    
    @Override
    public void destroy() {
        super.destroy();
        // Runs after the base class cleanup, shutting down the connection object this module
        // created.
        sseNetImpl.destroy();
    }
    
    @HippyMethod(name = "connect")
    public void connect(HippyMap options, Promise promise) {
        try {
            if (options == null) {
                rejectWithError(promise, "1001", "Options cannot be null");
                return;
            }
                
            // A null options map rejects with 1001 and a missing or empty url with 1002, before
            // any connection work.
            String url = options.getString("url");
            if (TextUtils.isEmpty(url)) {
                rejectWithError(promise, "1002", "URL is required");
                return;
            }
                
            // 获取headers
            Map<String, String> headers = null;
            HippyMap headersMap = options.getMap("headers");
            if (headersMap != null) {
                headers = new HashMap<>();
                // Values are converted with toString and null values are skipped, so a numeric 30
                // is sent as the header text "30".
                for (String key : headersMap.keySet()) {
                    Object value = headersMap.get(key);
                    if (value != null) {
                        headers.put(key, value.toString());
                    }
                }
            }
                
            // 获取HTTP请求选项
            String method = options.getString("method");
            // A missing or empty method falls back to "GET".
            if (TextUtils.isEmpty(method)) {
                method = "GET";
            }
                
            // 获取body
            Map<String, Object> body = null;
            HippyMap bodyMap = options.getMap("body");
            if (bodyMap != null) {
                body = new HashMap<>();
                // Unlike headers, body values keep their original types; only nulls are dropped.
                for (String key : bodyMap.keySet()) {
                    Object value = bodyMap.get(key);
                    if (value != null) {
                        body.put(key, value);
                    }
                }
            }
                
            // 构建请求选项
            Map<String, Object> requestOptions = new HashMap<>();
            requestOptions.put("method", method);
            if (body != null) {
                requestOptions.put("body", body);
            }
            // Timeouts are copied in whatever type JavaScript sent, and absent keys are simply
            // left out of requestOptions.
            if (options.get("connectTimeout") != null) {
                requestOptions.put("connectTimeout", options.get("connectTimeout"));
            }
            if (options.get("readTimeout") != null) {
                requestOptions.put("readTimeout", options.get("readTimeout"));
            }
                
            // A null id is treated as failure (1003); any exception thrown in this try also maps
            // to 1003 with its message appended.
            String connectionId = sseNetImpl.connect(url, headers, requestOptions);
            if (connectionId != null) {
                // 成功时立即resolve，不等待事件
                HippyMap resultMap = new HippyMap();
                resultMap.pushString("connectionId", connectionId);
                // JavaScript receives only the connectionId, which it must keep to call
                // disconnect; stream data arrives later as events.
                promise.resolve(resultMap);
                TLog.i(TAG, "JS connect request completed: " + connectionId + " -> " + url);
            } else {
                TLog.e(TAG, "Failed to create connection for: " + url);
                rejectWithError(promise, "1003", "Failed to create connection");
            }
        } catch (Exception e) {
            TLog.e(TAG, "Connect request failed", e);
            rejectWithError(promise, "1003", "Failed to create connection: " + e.getMessage());
        }
    }
    
    /**
     * 断开连接
     */
    @HippyMethod(name = "disconnect")
    public void disconnect(HippyMap options, Promise promise) {
        try {
            if (options == null) {
                rejectWithError(promise, "2001", "Options cannot be null");
                return;
            }
                
            String connectionId = options.getString("connectionId");
            if (TextUtils.isEmpty(connectionId)) {
                rejectWithError(promise, "2002", "Connection ID is required");
                return;
            }
                
            // False is reported as an unknown connection (2003), while exceptions become 2004.
            boolean success = sseNetImpl.disconnect(connectionId);
            if (success) {
                HippyMap resultMap = new HippyMap();
                resultMap.pushString("connectionId", connectionId);
                resultMap.pushBoolean("success", true);
                promise.resolve(resultMap);
                TLog.i(TAG, "JS disconnect request completed: " + connectionId);
            } else {
                TLog.e(TAG, "Disconnect failed - connection not found: " + connectionId);
                rejectWithError(promise, "2003", "Connection not found: " + connectionId);
            }
        } catch (Exception e) {
            TLog.e(TAG, "Disconnect request failed", e);
            rejectWithError(promise, "2004", "Failed to disconnect: " + e.getMessage());
        }
    }
    
    @Override
    public void onSSEDataReceived(Map<String, Object> data) {
        // 直接转发数据事件到JS层
        HashMap<String, Object> eventData = new HashMap<>(data);
        // The dispatcher is looked up on each event rather than cached.
        EventDispatcher eventDispatcher = hippyContext.getModuleManager().getJavaScriptModule(EventDispatcher.class);
        // JavaScript listeners subscribe under the event name held in
        // SSENetImpl.EVENT_SSE_DATA_RECEIVED.
        eventDispatcher.receiveNativeEvent(SSENetImpl.EVENT_SSE_DATA_RECEIVED, eventData);
    }

    @Override
    public void onSSEStatusChanged(Map<String, Object> data) {
        // 转发状态变化事件到JS层
        HashMap<String, Object> eventData = new HashMap<>(data);
        EventDispatcher eventDispatcher = hippyContext.getModuleManager().getJavaScriptModule(EventDispatcher.class);
        // Status events go out under SSENetImpl.EVENT_SSE_STATUS_CHANGED, kept apart from data
        // events.
        eventDispatcher.receiveNativeEvent(SSENetImpl.EVENT_SSE_STATUS_CHANGED, eventData);
    }

    /**
     * Every rejection carries a map with string "code" and "message" entries, so JavaScript can
     * branch on the numeric code text.
     */
    private void rejectWithError(Promise promise, String code, String message) {
        HippyMap errorMap = new HippyMap();
        errorMap.pushString("code", code);
        errorMap.pushString("message", message);
        promise.reject(errorMap);
    }
}
