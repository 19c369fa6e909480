package com.tencent.grobot.nb.modules.sse;

/**
 * States of one SSE connection, as SSEConnection moves through them.
 */
public enum SSEConnectionState {
    CONNECTING,
    CONNECTED,
    DISCONNECTED,
    ERROR
}
