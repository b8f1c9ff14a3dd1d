package com.adventnet.wms.servercommon.components.net.util;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Ids for WCP sessions and IDB events. A sid travels in URL queries and inside composite ids
 * joined with '@', '&', ':' and '|', so it holds only letters, digits and '-'.
 */
public class WCPSessionIDGenerator {

    private static final AtomicLong COUNTER = new AtomicLong(0);

    /**
     * Unique across servers: this JVM's sequence number and a random UUID.
     */
    public static String getSid() {
        return Long.toString(COUNTER.incrementAndGet(), 36) + "-" + UUID.randomUUID().toString().replace("-", "");
    }

    public static String getIDBEventId() {
        return Long.toString(System.currentTimeMillis(), 36) + "-" + Long.toString(COUNTER.incrementAndGet(), 36) + "-" + UUID.randomUUID().toString().replace("-", "");
    }
}
