/*
 * Stand-in for the outside NIO HTTP/WebSocket client library ("nioclient"): its global settings.
 * This replacement runs over the JDK's java.net.http, which has its own threads.
 */
package com.adventnet.wms.nioclient;

/**
 * Global settings of the NIO client.
 */
public class NioConfManager
{
    private static volatile boolean useWMSThreadPool = false;

    /**
     * Whether listener callbacks run on the program's thread pools. Here they run on the threads
     * of the context (see ContextManager) either way; the setting is kept for callers that read
     * it.
     */
    public static void useWMSThreadPool(boolean use)
    {
        useWMSThreadPool = use;
    }

    public static boolean isWMSThreadPoolUsed()
    {
        return useWMSThreadPool;
    }
}
