/*
 * Opens one HTTP request that expects a text/event-stream reply and, on whichever thread calls
 * run(), reads the reply line by line, handing each blank-line-terminated block of raw lines to an
 * SSECallback. run() drives connect() and then processEventStream(). disconnect() may be called
 * from another thread and shares the connection, the reader and the two atomic flags with run(),
 * which is why closeConnection() is synchronized. Callbacks go connecting, connected, zero or more
 * raw blocks, then onError before onClosed on failure, or onClosed alone. Method, body and
 * timeouts come from the options map through small typed getters that fall back to defaults.
 */
package com.tencent.grobot.nb.modules.sse;

import com.tencent.up.nb.core.utils.TLog;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class SSEConnection implements Runnable {
    private final String TAG = "SSEConnection";
    private final String connectionId;
    private final String url;
    private final Map<String, String> headers;
    private final Map<String, Object> options;
    private final SSECallback callback;
    
    /**
     * True only from the end of a successful connect() until closeConnection(); isConnected() and
     * the read loop both depend on it. shouldStop is set only by disconnect() and is never reset
     * in this class.
     */
    private final AtomicBoolean isRunning = new AtomicBoolean(false);
    private final AtomicBoolean shouldStop = new AtomicBoolean(false);
    private final String method; // 请求方法（GET、POST、PUT等）
    
    private HttpURLConnection connection;
    private BufferedReader reader;
    /**
     * Volatile so getState() on another thread sees the latest value written by setState().
     */
    private volatile SSEConnectionState state = SSEConnectionState.DISCONNECTED;

    /**
     * SSE回调接口
     */
    public interface SSECallback {
        void onConnecting(String connectionId);               // 连接中
        void onConnected(String connectionId);                // 连接成功
        void onRawData(String connectionId, String rawData);  // 原始SSE数据（未解析的event字符串）
        void onError(String connectionId, Throwable error);   // 错误
        void onClosed(String connectionId);                   // 连接关闭
    }

    /**
     * 构造函数
     * @param connectionId 连接ID
     * @param url 连接URL
     * @param headers 请求头
     * @param options 配置选项（包含method、body、connectTimeout、readTimeout等）
     * @param callback 事件回调
     */
    public SSEConnection(String connectionId, String url, Map<String, String> headers, 
                        Map<String, Object> options, SSECallback callback) {
        this.connectionId = connectionId;
        this.url = url;
        this.headers = headers;
        this.options = options != null ? options : new HashMap<>();
        this.callback = callback;
        
        // 解析method
        this.method = getStringOption("method", "GET").toUpperCase();
    }

    @Override
    public void run() {
        TLog.i(TAG, "Starting SSE connection: " + connectionId + " to " + url);
        
        try {
            connect();
            processEventStream();
        } catch (Exception e) {
            // On failure the order is onError, then resources are released and the state becomes
            // DISCONNECTED, then onClosed. Listeners see "error" before "closed". After disconnect()
            // the failed read is no error, and disconnect() has already reported "closed".
            if (!shouldStop.get()) handleError(e);
        }
        closeConnection();
        if (shouldStop.get()) return;
        setState(SSEConnectionState.DISCONNECTED);
        callback.onClosed(connectionId);
    }

    /**
     * 建立连接
     */
    private void connect() throws IOException {
        setState(SSEConnectionState.CONNECTING);
        callback.onConnecting(connectionId);

        URL urlObj = new URL(url);
        connection = (HttpURLConnection) urlObj.openConnection();
        
        // 设置请求方法
        connection.setRequestMethod(method);
        // Only these three methods enable output, so a body passed with GET or DELETE is never
        // written (see the getDoOutput() check below).
        if ("POST".equals(method) || "PUT".equals(method) || "PATCH".equals(method)) {
            connection.setDoOutput(true);
        }

        // Timeouts are given in seconds and may be fractional: 2.5 becomes 2500 ms, while 0.0004
        // truncates to 0. HttpURLConnection treats 0 as no timeout and rejects negative values,
        // hence the clamping.
        double connectTimeout = getDoubleOption("connectTimeout", 0);
        double readTimeout = getDoubleOption("readTimeout", 0);

        if (connectTimeout <= 0) {
            connectTimeout = 0;
        }
        if (readTimeout < 0) {
            readTimeout = 0;
        }

        connection.setConnectTimeout((int)(connectTimeout * 1000));
        connection.setReadTimeout((int)(readTimeout * 1000));

        // 设置通用请求头
        connection.setRequestProperty("Accept", "text/event-stream");
        connection.setRequestProperty("Cache-Control", "no-cache");
        connection.setRequestProperty("Connection", "keep-alive");
        // These defaults are set before the custom headers. setRequestProperty replaces any
        // earlier value, so a caller header with the same name wins. A Map body is sent as JSON.
        connection.setRequestProperty("content-type", options.get("body") instanceof Map ? "application/json" : "text/event-stream");

        // 设置自定义请求头
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
        }

        // 发送请求体（POST等方法需要body）
        Object body = options.get("body");
        if (body != null && connection.getDoOutput()) {
            String bodyStr = body instanceof Map ? 
                    mapToJsonString((Map<?, ?>) body) : body.toString();
            try (OutputStream os = connection.getOutputStream();
                 BufferedWriter writer = new BufferedWriter(
                         new OutputStreamWriter(os, StandardCharsets.UTF_8))) {
                writer.write(bodyStr);
                writer.flush();
            }
        }

        // Writing the body through getOutputStream() already opens the connection; connect() has
        // no effect when it is already connected.
        connection.connect();

        // 检查响应
        int responseCode = connection.getResponseCode();
        // Only 200 is accepted. Any other code throws here, reaches the catch in run() and is
        // reported through onError.
        if (responseCode != HttpURLConnection.HTTP_OK) {
            TLog.e(TAG, "HTTP connection failed: " + responseCode + " for " + connectionId);
            throw new IOException("HTTP response code: " + responseCode);
        }

        String contentType = connection.getHeaderField("Content-Type");
        // A substring test, so "text/event-stream; charset=utf-8" passes, but the test is
        // case-sensitive.
        if (contentType == null || !contentType.contains("text/event-stream")) {
            TLog.e(TAG, "Invalid Content-Type: " + contentType + " for " + connectionId);
            throw new IOException("Unexpected Content-Type: " + contentType);
        }

        TLog.i(TAG, "HTTP connection established: " + connectionId);

        // 建立连接成功后，创建读取器并开始流处理
        InputStream inputStream = connection.getInputStream();
        this.reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
        // Set only after the reader exists. If any check above throws, the flag stays false and
        // the read loop never starts.
        isRunning.set(true);
        setState(SSEConnectionState.CONNECTED);
        callback.onConnected(connectionId);
    }

    /**
     * 处理事件流（直接把获取到的每条原始event通过onRawData发给上层）
     */
    private void processEventStream() throws IOException {
        // 复用一个StringBuilder收集单条event的所有行
        StringBuilder eventBuffer = new StringBuilder();

        // The flags are checked only between lines. A blocked readLine() returns only on new data,
        // end of stream, a read timeout or a closed connection.
        while (isRunning.get() && !shouldStop.get()) {
            // readLine() strips the \n, \r or \r\n terminator, so a blank line reads as "".
            String line = reader.readLine();
            if (line == null) {
                break; // 流结束
            }

            // Example: the lines "event: msg", "data: hi", "" produce one onRawData call with
            // "event: msg\ndata: hi\n". A run of several blank lines leaves the buffer empty, so
            // no extra calls are made. Lines such as ": ping" are passed on unparsed.
            if (line.isEmpty()) {
                // 空行表示event结束，发送原始数据后重置缓冲区
                String rawDataStr = eventBuffer.toString();
                if (!rawDataStr.isEmpty()) { // 只发送非空数据（避免无效空行）
                    callback.onRawData(connectionId, rawDataStr);
                }
                // 重置缓冲区（清空内容但保留对象）
                eventBuffer.setLength(0);
            } else {
                // 不是空行，将原始行添加到缓冲区
                // 为了保持可读性，可在行末添加换行符
                eventBuffer.append(line).append('\n');
            }
        }

        // 处理最后可能未完成的event（如果流结束时缓冲区有数据）
        String remainingData = eventBuffer.toString();
        // Reached only when the loop exits without an exception, for example at end of stream with
        // no trailing blank line. The partial block is still delivered.
        if (!remainingData.isEmpty()) {
            callback.onRawData(connectionId, remainingData);
        }

        TLog.i(TAG, "Event stream ended: " + connectionId);
    }

    /**
     * 处理错误
     */
    private void handleError(Throwable error) {
        // getMessage() may be null; it is then logged as "null".
        TLog.e(TAG, "Error in SSE connection " + connectionId + ": " + error.getMessage(), error);
        setState(SSEConnectionState.ERROR);
        callback.onError(connectionId, error);
    }

    /**
     * 设置连接状态
     */
    private void setState(SSEConnectionState newState) {
        // Repeated writes of the same state are skipped, so the log shows only real changes.
        // Callers fire the matching callbacks themselves.
        if (this.state != newState) {
            this.state = newState;
            TLog.i(TAG, "Connection " + connectionId + " state changed to: " + newState);
        }
    }

    /**
     * 关闭连接资源
     */
    private synchronized void closeConnection() {
        // Each field is nulled after release, so a second call skips work already done. The
        // connection goes first: that ends a readLine() blocked in run(), which the reader's close
        // would wait for.
        isRunning.set(false);
        
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }
        
        if (reader != null) {
            try {
                reader.close();
            } catch (IOException e) {
                TLog.e(TAG, "Error closing reader: " + e.getMessage());
            } finally {
                reader = null;
            }
        }
    }

    /**
     * 断开连接
     */
    public void disconnect() {
        TLog.i(TAG, "Disconnecting: " + connectionId);
        // Setting shouldStop first makes run() treat the read failure caused by the close as a
        // stop: it skips onError and returns before its own onClosed. The onClosed call below runs
        // on the caller's thread.
        shouldStop.set(true);
        isRunning.set(false);
        closeConnection();
        setState(SSEConnectionState.DISCONNECTED);
        callback.onClosed(connectionId);
    }

    /**
     * 获取当前状态
     */
    public SSEConnectionState getState() {
        return state;
    }

    /**
     * 获取连接ID
     */
    public String getConnectionId() {
        return connectionId;
    }

    /**
     * 检查连接是否活跃
     */
    public boolean isConnected() {
        // Both checks are needed, because during run()'s cleanup isRunning is already false while
        // state still reads CONNECTED.
        return state == SSEConnectionState.CONNECTED && isRunning.get();
    }

    // 工具方法：安全获取配置项（整数）
    private int getIntOption(String key, int defaultValue) {
        // An Integer is returned directly, and any other Number is truncated by intValue() (2.9
        // gives 2). Any other type yields the default.
        Object value = options.get(key);
        if (value instanceof Integer) {
            return (int) value;
        } else if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        return defaultValue;
    }

    // 工具方法：安全获取配置项（字符串）
    private String getStringOption(String key, String defaultValue) {
        Object value = options.get(key);
        if (value instanceof String) {
            return (String) value;
        } else if (value != null) {
            return value.toString();
        }
        return defaultValue;
    }

    // 工具方法：安全获取配置项（双精度浮点数）
    private double getDoubleOption(String key, double defaultValue) {
        Object value = options.get(key);
        // Accepts numbers or numeric strings such as "1.5". An unparsable string is logged and
        // yields the default; any other type also yields the default.
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        } else if (value instanceof String) {
            try {
                return Double.parseDouble((String) value);
            } catch (NumberFormatException e) {
                TLog.w(TAG, "Invalid number format for option " + key + ": " + value);
                return defaultValue;
            }
        }
        return defaultValue;
    }

    // 工具方法：Map转JSON字符串（简单处理，嵌套对象按字符串输出）
    private String mapToJsonString(Map<?, ?> map) {
        // Builds a flat JSON object. Example: {a=1, b="x", c=null} gives {"a":1,"b":"x","c":null}.
        // Nested maps or lists are written as the quoted text of their toString().
        StringBuilder json = new StringBuilder("{");
        boolean first = true;
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            if (!first) {
                json.append(",");
            }
            // JSONObject.quote escapes quotes, backslashes and control characters.
            json.append(JSONObject.quote(entry.getKey().toString())).append(":");
            
            Object value = entry.getValue();
            if (value == null) {
                json.append("null");
            } else if (value instanceof String) {
                json.append(JSONObject.quote(value.toString()));
            } else if (value instanceof Number || value instanceof Boolean) {
                json.append(value.toString());
            } else {
                json.append(JSONObject.quote(value.toString()));
            }
            first = false;
        }
        json.append("}");
        return json.toString();
    }
}
