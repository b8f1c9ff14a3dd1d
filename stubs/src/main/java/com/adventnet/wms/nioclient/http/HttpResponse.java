/*
 * Stand-in for the outside NIO HTTP/WebSocket client library ("nioclient"): what a callback
 * reports (status, headers, data). This replacement runs over the JDK's java.net.http.
 */
package com.adventnet.wms.nioclient.http;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * Status, headers and data reported to one callback. Header names are kept in lower case.
 */
public class HttpResponse
{
    private final int responseCode;
    private final String responseMessage;
    private final Hashtable<String, String> responseHeaders = new Hashtable<String, String>();
    private final byte[] rawResponseData;

    public HttpResponse(int responseCode, String responseMessage, Map<String, List<String>> headers, byte[] rawResponseData)
    {
        this.responseCode = responseCode;
        this.responseMessage = responseMessage;
        this.rawResponseData = rawResponseData;
        if(headers != null)
        {
            for(Map.Entry<String, List<String>> header : headers.entrySet())
            {
                if(header.getKey() != null && header.getValue() != null && !header.getValue().isEmpty())
                {
                    responseHeaders.put(header.getKey().toLowerCase(), String.join(",", header.getValue()));
                }
            }
        }
    }

    /**
     * The data of a received message or body chunk, or null.
     */
    public byte[] getRawResponseData()
    {
        return rawResponseData;
    }

    public Hashtable<String, String> getResponseHeaders()
    {
        return responseHeaders;
    }

    public String getResponseHeader(String name)
    {
        return name == null ? null : responseHeaders.get(name.toLowerCase());
    }

    public boolean isResponseHeaderContains(String name)
    {
        return name != null && responseHeaders.containsKey(name.toLowerCase());
    }

    /**
     * The HTTP status, or -1 when the server sent none.
     */
    public int getResponseCode()
    {
        return responseCode;
    }

    public String getResponseMessage()
    {
        return responseMessage;
    }

    @Override
    public String toString()
    {
        return "[" + responseCode + (responseMessage != null ? " " + responseMessage : "") + "]" + responseHeaders;
    }
}
