/*
 * Stand-in for the outside NIO HTTP/WebSocket client library ("nioclient"): the callbacks of a
 * WebSocket request. This replacement runs over the JDK's java.net.http.
 */
package com.adventnet.wms.nioclient.http;

/**
 * Callbacks of a WebSocketRequest. Each gets a wrapper whose getResponse holds what the call is
 * about (the upgrade reply, one received message, a pong, an error status).
 */
public interface HttpRequestEventListener
{
    public void onConnect(HttpRequestWrapper wrapper);

    /**
     * The connection or its upgrade failed; the response holds the status when the server
     * answered with one other than 101. No other callback follows.
     */
    public void onConnectError(HttpRequestWrapper wrapper);

    /**
     * The open connection ended, not by close() on this side.
     * @param statusCode the peer's close code, or 1006 when the connection dropped
     */
    public void onDisconnect(HttpRequestWrapper wrapper, int statusCode);

    public void onPingSent(HttpRequestWrapper wrapper);

    public void onPongReceived(HttpRequestWrapper wrapper, byte[] pongData);

    public void onReadTimeout(HttpRequestWrapper wrapper);

    /**
     * One complete message arrived: getResponse().getRawResponseData().
     */
    public void onResponse(HttpRequestWrapper wrapper);

    /**
     * The WebSocket is open.
     */
    public void onWSUpgrade(HttpRequestWrapper wrapper);

    /**
     * Everything the write listener had was sent; call registerWrite again when there is more.
     */
    public void onWriteRefill(HttpRequestWrapper wrapper);
}
