package com.adventnet.wms.servercommon.components.net.util;

import com.adventnet.wms.servercommon.components.net.WCPConfManager;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * Helpers shared by the WCP classes: null checks, number parsing, debug logs and per-key lock
 * objects with reference counts.
 */
public class WCPUtil {

    private static final Logger LOGGER = Logger.getLogger(WCPUtil.class.getName());
    private static final Pattern IP_PATTERN = Pattern.compile(WCPConstants.IPADDRESS_PATTERN);

    private static final ConcurrentHashMap<String, KeyLock> OBJ_LOCKS = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<String, KeyLock> REGISTER_LOCKS = new ConcurrentHashMap<>();

    /**
     * Lock object for one key; holders counts the callers that took it and have not released it.
     */
    private static final class KeyLock {
        private final AtomicInteger holders = new AtomicInteger(0);
    }

    public static boolean isNull(String str) {
        return str == null || str.trim().isEmpty() || "null".equalsIgnoreCase(str.trim());
    }

    public static void printDebugLogs(String msg) {
        if (WCPConfManager.isDebugLogsEnabled()) {
            LOGGER.log(Level.INFO, msg);
        }
    }

    public static void printDebugLogs(String msg, Throwable t) {
        if (WCPConfManager.isDebugLogsEnabled()) {
            LOGGER.log(Level.INFO, msg, t);
        }
    }

    /**
     * Returns the same object for the same key until every taker has released it; callers
     * synchronize on it and call releaseObjLock(key) afterwards.
     */
    public static Object getObjLock(String key) {
        return take(OBJ_LOCKS, key);
    }

    public static void releaseObjLock(String key) {
        release(OBJ_LOCKS, key);
    }

    /**
     * Same as getObjLock, from a separate set of keys used around session and pool registration.
     */
    public static Object getObjLockForRegister(String key) {
        return take(REGISTER_LOCKS, key);
    }

    public static void releaseObjForRegister(String key) {
        release(REGISTER_LOCKS, key);
    }

    private static Object take(ConcurrentHashMap<String, KeyLock> locks, String key) {
        return locks.compute(String.valueOf(key), (k, lock) -> {
            if (lock == null) {
                lock = new KeyLock();
            }
            lock.holders.incrementAndGet();
            return lock;
        });
    }

    /**
     * A release without a matching take (some callers release in finally on every path) is
     * ignored once the count is zero.
     */
    private static void release(ConcurrentHashMap<String, KeyLock> locks, String key) {
        locks.computeIfPresent(String.valueOf(key), (k, lock) -> (lock.holders.decrementAndGet() <= 0) ? null : lock);
    }

    /**
     * The server type is the part of a cluster name before the first '-', e.g. "wms-main" gives
     * "wms".
     */
    public static String getServerType(String clusterName) {
        if (clusterName == null) {
            return null;
        }
        int index = clusterName.indexOf('-');
        return (index < 0) ? clusterName : clusterName.substring(0, index);
    }

    public static long calculateAverage(LimitedQueue<Long> values) {
        if (values == null) {
            return 0;
        }
        synchronized (values) {
            if (values.isEmpty()) {
                return 0;
            }
            long sum = 0;
            for (Long value : values) {
                sum += (value == null) ? 0 : value;
            }
            return sum / values.size();
        }
    }

    public static boolean isRTCPCBPacket(WCPPacket packet) {
        return packet != null && packet.getHeader("x-rtcp-cb-packet-type") != null;
    }

    public static boolean isValidIPAddress(String ip) {
        return ip != null && IP_PATTERN.matcher(ip.trim()).matches();
    }

    public static long parseLong(String value, long defaultValue) {
        try {
            return Long.parseLong(value.trim());
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static int parseInt(String value, int defaultValue) {
        try {
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return defaultValue;
        }
    }
}
