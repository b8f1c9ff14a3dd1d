/*
 * Stand-in for the outside NIO HTTP/WebSocket client library ("nioclient"): its per-port selector
 * pools. In this replacement the JDK's java.net.http client owns the selector, so only the
 * settings are kept.
 */
package com.adventnet.wms.nioclient.http;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

/**
 * Selector pool settings per remote port.
 */
public class SelectorPoolFactory
{
    private static final Logger LOGGER = Logger.getLogger(SelectorPoolFactory.class.getName());
    private static final Map<Integer, int[]> POOLS = new ConcurrentHashMap<Integer, int[]>();

    /**
     * @param port remote port the pool serves
     * @param threads selector threads
     * @param maxConnections connections per selector (-1 no limit)
     * @param priority pool priority
     */
    public static void init(int port, int threads, int maxConnections, int priority)
    {
        POOLS.put(port, new int[]{threads, maxConnections, priority});
        LOGGER.info("NIO--> selector pool set. port=" + port + " threads=" + threads + " maxConnections=" + maxConnections + " priority=" + priority);
    }

    public static boolean isInitialized(int port)
    {
        return POOLS.containsKey(port);
    }
}
