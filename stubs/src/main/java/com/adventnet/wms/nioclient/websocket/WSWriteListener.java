/*
 * Stand-in for the outside NIO HTTP/WebSocket client library ("nioclient"): the source of the
 * messages a WebSocketRequest sends. This replacement runs over the JDK's java.net.http.
 */
package com.adventnet.wms.nioclient.websocket;

/**
 * Supplies outgoing messages when WebSocketRequest.registerWrite is called.
 */
public abstract class WSWriteListener
{
    /**
     * The next message to send, or null when there is none now.
     */
    public abstract byte[] getData();

    /**
     * True to send the messages as text frames (UTF-8), false for binary frames.
     */
    public abstract boolean isStringData();
}
