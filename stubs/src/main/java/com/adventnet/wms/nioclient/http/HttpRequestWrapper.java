/*
 * Stand-in for the outside NIO HTTP/WebSocket client library ("nioclient"): what every callback
 * gets. This replacement runs over the JDK's java.net.http.
 */
package com.adventnet.wms.nioclient.http;

/**
 * The request a callback is about, with the response part of that callback.
 */
public class HttpRequestWrapper
{
    private final String url;
    private final HttpResponse response;

    public HttpRequestWrapper(String url, HttpResponse response)
    {
        this.url = url;
        this.response = response;
    }

    public HttpResponse getResponse()
    {
        return response;
    }

    @Override
    public String toString()
    {
        return url + (response != null ? " " + response : "");
    }
}
