/*
 * Keeps a registry from generated ids to SSEConnection objects and runs each connection on its own
 * daemon thread from a cached pool. createConnection registers a connection before submitting it;
 * closeConnection removes an entry and then disconnects it; removeConnection only removes, for
 * callbacks reporting that a connection has ended. shutdown sets a flag that makes later creates
 * throw, closes every registered connection, then stops the pool with up to a 5-second wait.
 */
package com.tencent.grobot.nb.modules.sse;

import com.tencent.up.nb.core.utils.TLog;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class SSEConnectionManager {
    /**
     * Concurrent map, because pool threads remove entries (through callbacks) while callers add
     * and look up entries.
     */
    private final Map<String, SSEConnection> connections = new ConcurrentHashMap<>();
    private final ExecutorService executorService;
    private volatile boolean isShutdown = false;

    public SSEConnectionManager() {
        // 使用缓存线程池，根据需求自动创建和销毁线程
        this.executorService = Executors.newCachedThreadPool(r -> {
            // Daemon threads do not keep the JVM alive. The millisecond name only labels threads
            // in logs and can repeat for threads made in the same millisecond.
            Thread thread = new Thread(r, "SSE-Connection-" + System.currentTimeMillis());
            thread.setDaemon(true);
            return thread;
        });
    }

    /**
     * 创建SSE连接
     */
    public String createConnection(String url, Map<String, String> headers, 
                                 Map<String, Object> options, SSEConnection.SSECallback callback) {
        if (isShutdown) {
            throw new IllegalStateException("SSEConnectionManager is shut down.");
        }

        String connectionId = generateConnectionId();
        SSEConnection connection = new SSEConnection(connectionId, url, headers, options, callback);
        
        // Put comes before execute, so a connection that fails at once cannot have its removal run
        // before it is registered, which would leave a stale entry.
        connections.put(connectionId, connection);
        executorService.execute(connection);
        
        TLog.i("SSEConnectionManager", "Created connection: " + connectionId + " [total: " + connections.size() + "]");
        return connectionId;
    }

    /**
     * 关闭并移除连接
     */
    public boolean closeConnection(String connectionId) {
        // Removing first means a second close of the same id finds nothing and returns false, so
        // disconnect() is not called twice through this path.
        SSEConnection connection = connections.remove(connectionId);
        if (connection != null) {
            connection.disconnect();
            TLog.i("SSEConnectionManager", "Closed connection: " + connectionId + " [remaining: " + connections.size() + "]");
            return true;
        } else {
            TLog.w("SSEConnectionManager", "Connection not found for close: " + connectionId);
            return false;
        }
    }

    /**
     * 移除连接（通常在连接关闭后由回调触发）
     */
    public boolean removeConnection(String connectionId) {
        return connections.remove(connectionId) != null;
    }

    /**
     * 获取连接状态
     */
    public SSEConnectionState getConnectionState(String connectionId) {
        SSEConnection connection = connections.get(connectionId);
        return connection != null ? connection.getState() : null;
    }

    /**
     * 检查连接是否存在且活跃
     */
    public boolean isConnectionActive(String connectionId) {
        SSEConnection connection = connections.get(connectionId);
        return connection != null && connection.isConnected();
    }

    /**
     * 获取当前活跃连接数量
     */
    public int getConnectionCount() {
        return connections.size();
    }

    /**
     * 关闭所有连接并停止线程池
     */
    public void shutdown() {
        if (isShutdown) return;
        
        isShutdown = true;
        TLog.i("SSEConnectionManager", "Shutting down manager [active connections: " + connections.size() + "]");

        // 关闭所有连接
        for (String connectionId : connections.keySet()) {
            // ConcurrentHashMap iterators tolerate the removals that closeConnection makes during
            // this loop, without a ConcurrentModificationException.
            closeConnection(connectionId);
        }
        connections.clear();

        // 关闭线程池
        executorService.shutdown();
        try {
            // Disconnecting closed each socket, so pool threads should finish their run(). Those
            // still alive after 5 seconds are interrupted by shutdownNow().
            if (!executorService.awaitTermination(5, TimeUnit.SECONDS)) {
                executorService.shutdownNow();
                TLog.w("SSEConnectionManager", "Force shutdown executor service");
            }
        } catch (InterruptedException e) {
            executorService.shutdownNow();
            // Restores the interrupt flag that awaitTermination cleared, so the caller can still
            // see it.
            Thread.currentThread().interrupt();
            TLog.e("SSEConnectionManager", "Shutdown interrupted", e);
        }
        
        TLog.i("SSEConnectionManager", "Manager shutdown completed");
    }

    /**
     * 生成唯一连接ID
     */
    private String generateConnectionId() {
        // "sse_" followed by the 32 hex digits of a random UUID with its dashes removed.
        return "sse_" + UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * 检查是否已关闭
     */
    public boolean isShutdown() {
        return isShutdown;
    }
}
