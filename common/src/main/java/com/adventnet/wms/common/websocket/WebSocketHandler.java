package com.adventnet.wms.common.websocket;

/**
 * Receives what happens on a client WebSocket. The calls come from the socket's own threads
 * (onOpen from the thread that connects, the others from its reader thread).
 */
public interface WebSocketHandler
{
    /**
     * The handshake succeeded; writes are possible from now on.
     */
    public void onOpen();

    /**
     * A complete text message arrived.
     */
    public void onMessage(String message);

    /**
     * The connection is gone, or could not be made. Called once per socket.
     * @param statusCode the close code the peer sent (RFC 6455 section 7.4, e.g. 1000 normal,
     * 1001 going away), 1005 when its close frame had none, or 1006 when the connection failed or
     * dropped without a close frame
     */
    public void onClose(int statusCode);
}
