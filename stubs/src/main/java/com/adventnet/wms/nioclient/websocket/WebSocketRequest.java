/*
 * Stand-in for the outside NIO HTTP/WebSocket client library ("nioclient"): a client WebSocket
 * connection driven by listeners. This replacement runs over the JDK's java.net.http WebSocket.
 * One difference: the JDK does not expose the headers of a successful upgrade reply, so the
 * response given to onWSUpgrade has status 101 and no headers.
 */
package com.adventnet.wms.nioclient.websocket;

import com.adventnet.wms.nioclient.http.ContextManager;
import com.adventnet.wms.nioclient.http.HttpRequestEventListener;
import com.adventnet.wms.nioclient.http.HttpRequestWrapper;
import com.adventnet.wms.nioclient.http.HttpResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.net.http.WebSocketHandshakeException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A client WebSocket to ws://host:port/uri?params (wss for TLS).
 *
 * connect opens it in the background: onConnect and onWSUpgrade follow when it is open,
 * onConnectError when it could not be opened. Each received message (text or binary) is one
 * onResponse. registerWrite sends everything the write listener gives until it returns null, one
 * message per item, in order. With invokePingFrame(true) and a ping interval, a ping goes out
 * every interval. When the connection ends other than by close(), onDisconnect is called once.
 */
public class WebSocketRequest
{
    private static final Logger LOGGER = Logger.getLogger(WebSocketRequest.class.getName());
    private static final int CLOSE_ABNORMAL = 1006;
    private static final long SEND_TIMEOUT_SECONDS = 60;
    private static final ScheduledExecutorService PINGER = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "NIO-WebSocket-Pinger");
        t.setDaemon(true);
        return t;
    });

    private final String baseUrl;
    private final int port;
    private final HttpRequestEventListener listener;
    private final WSWriteListener writeListener;
    private final String context;

    private String requestURI = "/";
    private final Map<String, String> headers = new LinkedHashMap<String, String>();
    private final Map<String, String> params = new LinkedHashMap<String, String>();
    private String proxyHost = null;
    private int proxyPort = -1;
    private String proxyUser = null;
    private String proxyPassword = null;
    private int sendBufferSize = -1;
    private int receiveBufferSize = -1;
    private int readBufferSize = -1;
    private int maxZeroReadCount = -1;
    private int pingInterval = 0;
    private boolean pingEnabled = false;

    private volatile WebSocket ws = null;
    private volatile boolean closed = false;
    private volatile boolean closedLocally = false;
    private volatile ScheduledFuture<?> pingTask = null;
    private final AtomicBoolean writeScheduled = new AtomicBoolean(false);
    private final AtomicBoolean endReported = new AtomicBoolean(false);
    private final ThreadPoolExecutor writer;
    private String url;

    /**
     * @param baseUrl "ws://host" or "wss://host"
     * @param context the ContextManager context whose client and threads the connection uses
     */
    public WebSocketRequest(String baseUrl, int port, HttpRequestEventListener listener, WSWriteListener writeListener, String context)
    {
        this.baseUrl = baseUrl;
        this.port = port;
        this.listener = listener;
        this.writeListener = writeListener;
        this.context = context;
        this.url = baseUrl + ":" + port;
        // One writer thread per connection keeps the messages in order; it ends when idle.
        this.writer = new ThreadPoolExecutor(1, 1, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), r -> {
            Thread t = new Thread(r, "NIO-WebSocket-Writer-" + url);
            t.setDaemon(true);
            return t;
        });
        this.writer.allowCoreThreadTimeOut(true);
    }

    public void setProxy(String host, int port, String user, String password)
    {
        this.proxyHost = host;
        this.proxyPort = port;
        this.proxyUser = user;
        this.proxyPassword = password;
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
     * Socket buffer sizes and the read limits of the NIO engine have no counterpart in the JDK
     * client; they are kept only.
     */
    public void setSendBufferSize(int size)
    {
        this.sendBufferSize = size;
    }

    public void setReceiveBufferSize(int size)
    {
        this.receiveBufferSize = size;
    }

    public void setReadBufferSize(int size)
    {
        this.readBufferSize = size;
    }

    public void setMaxZeroReadCount(int count)
    {
        this.maxZeroReadCount = count;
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
     * A query parameter of the upgrade request (URL-encoded when sent).
     */
    public void addParam(String name, String value)
    {
        if(name != null && value != null)
        {
            params.put(name, value);
        }
    }

    /**
     * @param seconds time between pings
     */
    public void setPingInterval(int seconds)
    {
        this.pingInterval = seconds;
    }

    public void invokePingFrame(boolean enable)
    {
        this.pingEnabled = enable;
    }

    public boolean isClosed()
    {
        return closed;
    }

    /**
     * Starts opening the connection; the outcome comes through the listener.
     * @throws IOException when the url is not a valid ws / wss url
     */
    public void connect() throws IOException
    {
        StringBuilder sb = new StringBuilder(baseUrl).append(':').append(port).append(requestURI);
        String sep = requestURI.indexOf('?') < 0 ? "?" : "&";
        for(Map.Entry<String, String> param : params.entrySet())
        {
            sb.append(sep).append(URLEncoder.encode(param.getKey(), StandardCharsets.UTF_8)).append('=').append(URLEncoder.encode(param.getValue(), StandardCharsets.UTF_8));
            sep = "&";
        }
        URI uri;
        try
        {
            uri = new URI(sb.toString());
        }
        catch(Exception e)
        {
            throw new IOException("Invalid url : " + sb, e);
        }
        url = baseUrl + ":" + port + requestURI;

        HttpClient client;
        if(proxyHost != null)
        {
            HttpClient.Builder builder = ContextManager.getClientBuilder(context).proxy(ProxySelector.of(new InetSocketAddress(proxyHost, proxyPort)));
            if(proxyUser != null)
            {
                final PasswordAuthentication auth = new PasswordAuthentication(proxyUser, proxyPassword == null ? new char[0] : proxyPassword.toCharArray());
                builder.authenticator(new Authenticator()
                {
                    @Override
                    protected PasswordAuthentication getPasswordAuthentication()
                    {
                        return getRequestorType() == RequestorType.PROXY ? auth : null;
                    }
                });
            }
            client = builder.build();
        }
        else
        {
            client = ContextManager.getClient(context);
        }

        WebSocket.Builder builder = client.newWebSocketBuilder().connectTimeout(Duration.ofSeconds(10));
        for(Map.Entry<String, String> header : headers.entrySet())
        {
            try
            {
                builder.header(header.getKey(), header.getValue());
            }
            catch(IllegalArgumentException e)
            {
                // Headers the handshake itself owns cannot be set on the JDK builder.
                LOGGER.log(Level.FINE, "NIO--> header not sent: " + header.getKey(), e);
            }
        }
        builder.buildAsync(uri, new Receiver()).whenComplete((socket, error) -> {
            if(error != null)
            {
                closed = true;
                onConnectFailed(error);
            }
        });
    }

    /**
     * The upgrade succeeded: runs before any message is handed on.
     */
    private void opened(WebSocket socket)
    {
        ws = socket;
        if(closedLocally)
        {
            socket.abort();
            return;
        }
        HttpRequestWrapper wrapper = wrap(101, null, null, null);
        listener.onConnect(wrapper);
        listener.onWSUpgrade(wrapper);
        if(pingEnabled && pingInterval > 0 && !closed)
        {
            pingTask = PINGER.scheduleAtFixedRate(this::ping, pingInterval, pingInterval, TimeUnit.SECONDS);
        }
        // Data queued before the connection opened goes out now.
        registerWrite();
    }

    private void onConnectFailed(Throwable error)
    {
        Throwable cause = error instanceof CompletionException && error.getCause() != null ? error.getCause() : error;
        HttpRequestWrapper wrapper;
        if(cause instanceof WebSocketHandshakeException)
        {
            java.net.http.HttpResponse<?> res = ((WebSocketHandshakeException) cause).getResponse();
            wrapper = wrap(res.statusCode(), "Handshake refused", res.headers().map(), null);
        }
        else
        {
            wrapper = wrap(-1, String.valueOf(cause), null, null);
        }
        LOGGER.log(Level.INFO, "NIO--> WebSocket connect failed. url={0} error={1}", new Object[]{url, cause});
        if(endReported.compareAndSet(false, true))
        {
            listener.onConnectError(wrapper);
        }
    }

    /**
     * Asks for the write listener's pending messages to be sent.
     */
    public void registerWrite()
    {
        if(closed || ws == null)
        {
            return;
        }
        if(writeScheduled.compareAndSet(false, true))
        {
            writer.execute(this::drain);
        }
    }

    private void drain()
    {
        writeScheduled.set(false);
        WebSocket socket = ws;
        while(!closed && socket != null)
        {
            byte[] data = writeListener.getData();
            if(data == null)
            {
                listener.onWriteRefill(wrap(101, null, null, null));
                return;
            }
            try
            {
                CompletionStage<WebSocket> sent = writeListener.isStringData()
                        ? socket.sendText(new String(data, StandardCharsets.UTF_8), true)
                        : socket.sendBinary(ByteBuffer.wrap(data), true);
                sent.toCompletableFuture().get(SEND_TIMEOUT_SECONDS, TimeUnit.SECONDS);
            }
            catch(Exception e)
            {
                if(!closedLocally)
                {
                    LOGGER.log(Level.INFO, "NIO--> WebSocket write failed. url=" + url, e);
                    socket.abort();
                    ended(CLOSE_ABNORMAL);
                }
                return;
            }
        }
    }

    private void ping()
    {
        writer.execute(() -> {
            WebSocket socket = ws;
            if(closed || socket == null)
            {
                return;
            }
            try
            {
                socket.sendPing(ByteBuffer.allocate(0)).toCompletableFuture().get(SEND_TIMEOUT_SECONDS, TimeUnit.SECONDS);
                listener.onPingSent(wrap(101, null, null, null));
            }
            catch(Exception e)
            {
                if(!closedLocally)
                {
                    LOGGER.log(Level.INFO, "NIO--> WebSocket ping failed. url=" + url, e);
                    socket.abort();
                    ended(CLOSE_ABNORMAL);
                }
            }
        });
    }

    /**
     * Closes the connection; no listener call follows.
     */
    public void close()
    {
        closedLocally = true;
        closed = true;
        stopPing();
        WebSocket socket = ws;
        if(socket != null && !socket.isOutputClosed())
        {
            socket.sendClose(WebSocket.NORMAL_CLOSURE, "").orTimeout(5, TimeUnit.SECONDS).whenComplete((s, e) -> socket.abort());
        }
    }

    private void stopPing()
    {
        ScheduledFuture<?> task = pingTask;
        if(task != null)
        {
            task.cancel(false);
        }
    }

    private void ended(int statusCode)
    {
        closed = true;
        stopPing();
        if(!closedLocally && endReported.compareAndSet(false, true))
        {
            listener.onDisconnect(wrap(statusCode, null, null, null), statusCode);
        }
    }

    private HttpRequestWrapper wrap(int code, String message, Map<String, java.util.List<String>> responseHeaders, byte[] data)
    {
        return new HttpRequestWrapper(url, new HttpResponse(code, message, responseHeaders, data));
    }

    /**
     * Gathers the parts of each message and hands complete messages to the listener.
     */
    private class Receiver implements WebSocket.Listener
    {
        private final ByteArrayOutputStream message = new ByteArrayOutputStream();
        private final StringBuilder text = new StringBuilder();

        @Override
        public void onOpen(WebSocket webSocket)
        {
            opened(webSocket);
            webSocket.request(1);
        }

        @Override
        public CompletionStage<?> onBinary(WebSocket webSocket, ByteBuffer data, boolean last)
        {
            byte[] part = new byte[data.remaining()];
            data.get(part);
            message.write(part, 0, part.length);
            if(last)
            {
                byte[] complete = message.toByteArray();
                message.reset();
                deliver(complete);
            }
            webSocket.request(1);
            return null;
        }

        @Override
        public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last)
        {
            text.append(data);
            if(last)
            {
                byte[] complete = text.toString().getBytes(StandardCharsets.UTF_8);
                text.setLength(0);
                deliver(complete);
            }
            webSocket.request(1);
            return null;
        }

        private void deliver(byte[] data)
        {
            if(closed)
            {
                return;
            }
            try
            {
                listener.onResponse(wrap(101, null, null, data));
            }
            catch(Exception e)
            {
                LOGGER.log(Level.SEVERE, "NIO--> Exception in onResponse. url=" + url, e);
            }
        }

        @Override
        public CompletionStage<?> onPong(WebSocket webSocket, ByteBuffer message)
        {
            byte[] data = new byte[message.remaining()];
            message.get(data);
            listener.onPongReceived(wrap(101, null, null, data), data);
            webSocket.request(1);
            return null;
        }

        @Override
        public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason)
        {
            ended(statusCode);
            return null;
        }

        @Override
        public void onError(WebSocket webSocket, Throwable error)
        {
            LOGGER.log(Level.INFO, "NIO--> WebSocket error. url={0} error={1}", new Object[]{url, error});
            ended(CLOSE_ABNORMAL);
        }
    }
}
