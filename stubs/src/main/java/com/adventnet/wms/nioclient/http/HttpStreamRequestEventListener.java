/*
 * Stand-in for the outside NIO HTTP/WebSocket client library ("nioclient"): the callbacks of an
 * HTTP request whose response body is streamed. This replacement runs over the JDK's
 * java.net.http.
 */
package com.adventnet.wms.nioclient.http;

/**
 * Callbacks of an HttpRequest. The request ends with exactly one of onComplete, onReadTimeout or
 * onDisconnect (after onConnectError, onSubmitError or onResponseError, onDisconnect follows), unless
 * it is closed on this side first.
 */
public interface HttpStreamRequestEventListener
{
    public void onConnectError(HttpRequestWrapper wrapper);

    public void onReadTimeout(HttpRequestWrapper wrapper);

    /**
     * The request was sent and the response headers (status 2xx) arrived.
     */
    public void onSubmit(HttpRequestWrapper wrapper);

    public void onSubmitError(HttpRequestWrapper wrapper);

    /**
     * The server answered with a status of 300 or more; getResponse holds it.
     */
    public void onResponseError(HttpRequestWrapper wrapper);

    public void onWriteRefill(HttpRequestWrapper wrapper);

    public void onDisconnect(HttpRequestWrapper wrapper);

    /**
     * One chunk of the response body: getResponse().getRawResponseData().
     */
    public void onData(HttpRequestWrapper wrapper);

    /**
     * The whole response body was received.
     */
    public void onComplete(HttpRequestWrapper wrapper);

    public void onPingSent(HttpRequestWrapper wrapper);

    public void onPongReceived(HttpRequestWrapper wrapper);
}
