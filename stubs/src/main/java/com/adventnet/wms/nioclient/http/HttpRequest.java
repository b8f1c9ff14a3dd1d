/*
 * Stand-in for the outside NIO HTTP/WebSocket client library ("nioclient"): an HTTP request whose
 * response body is handed to a listener chunk by chunk. This replacement runs over the JDK's
 * java.net.http.
 */
package com.adventnet.wms.nioclient.http;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpConnectTimeoutException;
import java.net.http.HttpTimeoutException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * An HTTP request (no body) to url:port/uri whose response body is streamed to the listener:
 * onSubmit when the reply headers arrive, onData per chunk of up to the read buffer size,
 * onComplete at the end. A failure ends with onDisconnect after the callback that names it;
 * a reply without the headers within the read timeout gives onReadTimeout. After close() no
 * callback follows.
 */
public class HttpRequest
{
    private static final Logger LOGGER = Logger.getLogger(HttpRequest.class.getName());
    // Framing headers are set by the JDK client itself and may not be set by hand.
    private static final Set<String> FRAMING_HEADERS = new HashSet<String>(Arrays.asList("content-length", "transfer-encoding", "connection", "host", "upgrade", "expect"));

    private final String baseUrl;
    private final int port;
    private final String method;
    private final HttpStreamRequestEventListener listener;
    private String requestURI = "/";
    private final Map<String, String> headers = new LinkedHashMap<String, String>();
    private int sendBufferSize = -1;
    private int receiveBufferSize = -1;
    private int readBufferSize = 64 * 1024;
    private int readTimeout = -1;

    private volatile boolean closed = false;
    private volatile InputStream body = null;
    private volatile CompletableFuture<?> pending = null;
    private String url;

    /**
     * @param baseUrl "http://host" or "https://host"
     * @param method the HTTP method, e.g. "POST"
     */
    public HttpRequest(String baseUrl, int port, String method, HttpStreamRequestEventListener listener)
    {
        this.baseUrl = baseUrl;
        this.port = port;
        this.method = method;
        this.listener = listener;
        this.url = baseUrl + ":" + port;
    }

    public void setRequestURI(String uri)
    {
        if(uri == null || uri.isEmpty())
        {
            this.requestURI = "/";
        }
        else
        {
            this.requestURI = uri.startsWith("/") ? uri : "/" + uri;
        }
    }

    /**
     * Socket buffer sizes have no counterpart in the JDK client; they are kept only.
     */
    public void setSendBufferSize(int size)
    {
        this.sendBufferSize = size;
    }

    public void setReceiveBufferSize(int size)
    {
        this.receiveBufferSize = size;
    }

    /**
     * The largest chunk handed to one onData.
     */
    public void setReadBufferSize(int size)
    {
        if(size > 0)
        {
            this.readBufferSize = size;
        }
    }

    /**
     * How long (ms) to wait for the reply headers.
     */
    public void setReadTimeout(int timeout)
    {
        this.readTimeout = timeout;
    }

    public void addHeader(String name, String value)
    {
        addHeader(name, value, false);
    }

    /**
     * @param encode whether the value is sent URL-encoded (UTF-8)
     */
    public void addHeader(String name, String value, boolean encode)
    {
        if(name != null && value != null)
        {
            headers.put(name, encode ? URLEncoder.encode(value, StandardCharsets.UTF_8) : value);
        }
    }

    /**
     * Sends the request in the background; the outcome comes through the listener.
     * @throws IOException when the url is not valid
     */
    public void connect() throws IOException
    {
        url = baseUrl + ":" + port + requestURI;
        java.net.http.HttpRequest.Builder builder;
        try
        {
            builder = java.net.http.HttpRequest.newBuilder(new URI(url)).method(method, java.net.http.HttpRequest.BodyPublishers.noBody());
        }
        catch(Exception e)
        {
            throw new IOException("Invalid url : " + url, e);
        }
        if(readTimeout > 0)
        {
            builder.timeout(Duration.ofMillis(readTimeout));
        }
        for(Map.Entry<String, String> header : headers.entrySet())
        {
            if(FRAMING_HEADERS.contains(header.getKey().toLowerCase()))
            {
                continue;
            }
            builder.header(header.getKey(), header.getValue());
        }
        CompletableFuture<java.net.http.HttpResponse<InputStream>> sent = ContextManager.getClient("default").sendAsync(builder.build(), java.net.http.HttpResponse.BodyHandlers.ofInputStream());
        pending = sent;
        sent.whenComplete((response, error) -> {
                    Thread reader = new Thread(() -> handle(response, error), "NIO-HttpRequest-Reader");
                    reader.setDaemon(true);
                    reader.start();
                });
    }

    private void handle(java.net.http.HttpResponse<InputStream> response, Throwable error)
    {
        if(error != null)
        {
            Throwable cause = error instanceof CompletionException && error.getCause() != null ? error.getCause() : error;
            if(closed)
            {
                return;
            }
            HttpRequestWrapper wrapper = wrap(-1, String.valueOf(cause), null, null);
            LOGGER.log(Level.INFO, "NIO--> request failed. url={0} error={1}", new Object[]{url, cause});
            if(cause instanceof HttpConnectTimeoutException || cause instanceof ConnectException)
            {
                listener.onConnectError(wrapper);
                listener.onDisconnect(wrapper);
            }
            else if(cause instanceof HttpTimeoutException)
            {
                listener.onReadTimeout(wrapper);
            }
            else
            {
                listener.onSubmitError(wrapper);
                listener.onDisconnect(wrapper);
            }
            return;
        }
        InputStream in = response.body();
        body = in;
        Map<String, List<String>> responseHeaders = response.headers().map();
        int status = response.statusCode();
        try
        {
            if(closed)
            {
                return;
            }
            if(status >= 300)
            {
                HttpRequestWrapper wrapper = wrap(status, null, responseHeaders, in.readAllBytes());
                listener.onResponseError(wrapper);
                listener.onDisconnect(wrapper);
                return;
            }
            listener.onSubmit(wrap(status, null, responseHeaders, null));
            byte[] buffer = new byte[readBufferSize];
            while(!closed)
            {
                int n = in.readNBytes(buffer, 0, buffer.length);
                if(n <= 0)
                {
                    break;
                }
                listener.onData(wrap(status, null, responseHeaders, Arrays.copyOf(buffer, n)));
                if(n < buffer.length)
                {
                    break;
                }
            }
            if(!closed)
            {
                listener.onComplete(wrap(status, null, responseHeaders, null));
            }
        }
        catch(IOException e)
        {
            if(!closed)
            {
                LOGGER.log(Level.INFO, "NIO--> response read failed. url={0} error={1}", new Object[]{url, e});
                listener.onDisconnect(wrap(status, String.valueOf(e), responseHeaders, null));
            }
        }
        finally
        {
            try
            {
                in.close();
            }
            catch(IOException e)
            {
                LOGGER.log(Level.FINE, "NIO--> close failed. url=" + url, e);
            }
        }
    }

    /**
     * Ends the request; no listener call follows.
     */
    public void close()
    {
        closed = true;
        CompletableFuture<?> future = pending;
        if(future != null)
        {
            future.cancel(true);
        }
        InputStream in = body;
        if(in != null)
        {
            try
            {
                in.close();
            }
            catch(IOException e)
            {
                LOGGER.log(Level.FINE, "NIO--> close failed. url=" + url, e);
            }
        }
    }

    private HttpRequestWrapper wrap(int code, String message, Map<String, List<String>> responseHeaders, byte[] data)
    {
        return new HttpRequestWrapper(url, new HttpResponse(code, message, responseHeaders, data));
    }
}
