/*
 * Stand-in for the outside NIO HTTP/WebSocket client library ("nioclient"): its named contexts
 * (the thread pools a group of connections uses). This replacement runs over the JDK's
 * java.net.http: each context is one shared HttpClient whose callbacks run on the context's
 * threads.
 */
package com.adventnet.wms.nioclient.http;

import java.net.http.HttpClient;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

import com.adventnet.wms.nioclient.SSLManager;

/**
 * Named client contexts. Connections made with a context name share its client and threads; an
 * unknown name gets a context with default sizes on first use.
 */
public class ContextManager
{
    private static final Logger LOGGER = Logger.getLogger(ContextManager.class.getName());
    private static final Map<String, HttpClient> CLIENTS = new ConcurrentHashMap<String, HttpClient>();

    static final int CONNECT_TIMEOUT_MS = 10 * 1000;

    /**
     * Sets up the context. The JDK client has one kind of worker thread, so the callback thread
     * bounds (minCB..maxCB, raised by the high-priority bounds) size it; the network, read and
     * write bounds have no separate threads here. A context set up before is kept.
     */
    public static void initialize(String context, int minNetEvent, int maxNetEvent, int minRead, int maxRead, int minWrite, int maxWrite, int minCB, int maxCB, int minHpCB, int maxHpCB)
    {
        int core = Math.max(1, minCB + minHpCB);
        int max = Math.max(core, maxCB + maxHpCB);
        if(CLIENTS.putIfAbsent(context, newClient(context, core, max)) == null)
        {
            LOGGER.info("NIO--> context initialised. context=" + context + " callbackThreads=" + core + ".." + max);
        }
    }

    /**
     * The shared client of the context.
     */
    public static HttpClient getClient(String context)
    {
        String name = context != null ? context : "default";
        return CLIENTS.computeIfAbsent(name, n -> newClient(n, 1, 20));
    }

    /**
     * A builder for a client of its own with the context's default sizes, for connections that
     * need settings of their own (a proxy).
     */
    public static HttpClient.Builder getClientBuilder(String context)
    {
        return builder(context != null ? context : "default", 1, 5);
    }

    static HttpClient newClient(String context, int core, int max)
    {
        return builder(context, core, max).build();
    }

    /**
     * A client builder for the context, with up to max callback threads of its own (idle ones end
     * after a minute); work beyond that waits in a queue.
     */
    static HttpClient.Builder builder(String context, int core, int max)
    {
        AtomicInteger count = new AtomicInteger();
        int threads = Math.max(core, max);
        ThreadPoolExecutor executor = new ThreadPoolExecutor(threads, threads, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), r -> {
            Thread t = new Thread(r, "NIO-" + context + "-" + count.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
        executor.allowCoreThreadTimeOut(true);
        HttpClient.Builder builder = HttpClient.newBuilder().executor(executor).connectTimeout(Duration.ofMillis(CONNECT_TIMEOUT_MS)).version(HttpClient.Version.HTTP_1_1);
        try
        {
            builder.sslContext(SSLManager.getClientContext());
        }
        catch(Exception e)
        {
            LOGGER.warning("NIO--> no SSL context for context " + context + " : " + e.getMessage());
        }
        return builder;
    }
}
