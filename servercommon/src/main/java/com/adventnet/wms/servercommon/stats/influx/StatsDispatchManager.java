/*
 * Keeps one StatsDispatcher thread per stat type in a static map, created on the first dispatch
 * for that type under a per-type lock and only if a server is configured for it. Each dispatch
 * records a usage count through StatsDB and then hands the payload to that type's dispatcher. The
 * class also reports dispatcher status, network and error details, pushes config and prefix
 * changes to every dispatcher, and runs a drain in which interrupt waits until notifyComplete has
 * been called for each interrupted stat type or 15 seconds pass.
 */
package com.adventnet.wms.servercommon.stats.influx;

import com.adventnet.wms.servercommon.LockManager;
import com.adventnet.wms.servercommon.dc.DC;
import com.adventnet.wms.servercommon.stats.influx.conf.StatsConf;
import com.adventnet.wms.servercommon.util.WMSUtil;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Manages one dispatcher thread per stat type through static methods
 *
 */
public class StatsDispatchManager {

    private static final Logger LOGGER = Logger.getLogger(StatsDispatchManager.class.getName());
    private static Hashtable<String, StatsDispatcher> dispatcherMap = new Hashtable<String, StatsDispatcher>();
    /**
     * Each list holds the running flag at index 0 and its timestamp at index 1, as written by
     * addDispatcherThreadStatus and read by getDispatcherThreadStatus.
     */
    private static ConcurrentHashMap<String, ArrayList<Object>> dispatcherStatusMap = new ConcurrentHashMap();
    private static LockManager statTypeLock = new LockManager();
    /**
     * Recreated on every drain with one permit per dispatcher known at that moment.
     */
    private static Semaphore semaphore;
    private static final ReentrantLock MODULE_LOCK = new ReentrantLock();
    private static final Condition MODULE_COMPLETED = MODULE_LOCK.newCondition();

    public static void setStatsAccessKey(String statsAccessKey) {
        StatsDispatcher.setStatsAccessKey(statsAccessKey);
    }

    /**
     * Returns true only when the payload was handed to a dispatcher; it returns false when no
     * server is configured for stattype or on any exception, while a failure to record usage is
     * logged and does not stop the dispatch.
     */
    public static boolean dispatch(String db, String rp, String stattype, byte[] str, String msr, String statDataType, boolean fromSCStats) {
        try {
            // Unlocked lookup first, so the per-type lock is taken only when no dispatcher exists
            // yet.
            StatsDispatcher dispatcher = dispatcherMap.get(stattype);
            if (dispatcher == null) {
                try {
                    synchronized (statTypeLock.lock(stattype)) {
                        // Checked again under the lock so two threads racing on a new stat type
                        // start only one dispatcher.
                        if (!dispatcherMap.containsKey(stattype)) {
                            // Nothing is counted or queued for an unconfigured stat type.
                            if (StatsConf.getWnet(stattype) == null) {
                                LOGGER.severe("PS --> StatsDispatchManager : StatsDispatcher cannot be created , StatsServer for stattype is not configured " + stattype);
                                return false;
                            }
                            dispatcher = new StatsDispatcher(stattype);
                            dispatcherMap.put(stattype, dispatcher);
                            LOGGER.info("PS --> StatsDispatchManager : Started thread for statType : " + stattype);
                            dispatcher.start();
                        } else {
                            // Created by another thread while waiting for the lock
                            dispatcher = dispatcherMap.get(stattype);
                        }
                    }
                } finally {
                    // Runs on every path, including the early return, so the per-type lock is
                    // always given back.
                    statTypeLock.release(stattype);
                }
            }
            // Local stats are counted as influx_write_usage, with an empty rp recorded as "-";
            // other callers are counted as aws_to_sc_stats.
            if (fromSCStats) {
                try {
                    if (rp.isEmpty()) {
                        StatsDB.addData("influx_write_usage", stattype, db, "-", msr, statDataType, DC.getServertype(), 1);
                    } else {
                        StatsDB.addData("influx_write_usage", stattype, db, rp, msr, statDataType, DC.getServertype(), 1);
                    }
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "PS --> Error for influx_usage [ statType : " + stattype + " ] [ db : " + db + " ] [ rp : " + rp + " ] [ msr : " + msr + " ] [ statDataType : " + statDataType + " ]", e);
                }
            } else {
                try {
                    StatsDB.addData("aws_to_sc_stats", stattype, db, DC.getServertype(), 1);
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "PS --> Error for influx_write_usage_api [ statType : " + stattype + " ] [ db : " + db + " ]", e);
                }
            }
            if (dispatcher != null) {
                dispatcher.add(db, rp, str);
                return true;
            } else {
                LOGGER.log(Level.SEVERE, "PS --> Dispatcher is null");
                return false;
            }
        } catch (Exception e) {
            // Any failure is logged and reported as false; the payload is not queued.
            LOGGER.log(Level.SEVERE, "PS --> Error while dispatching [ statType : " + stattype + " ] [ db : " + db + " ] [ rp : " + rp + " ] [ msr : " + msr + " ]", e);
            return false;
        }
    }

    static boolean removeStatTypeFromDispatcher(String statType) {
        try {
            // If no dispatcher is registered, remove yields null and the call below throws, which
            // is logged; the method returns true either way.
            StatsDispatcher statsDispatcher = dispatcherMap.remove(statType);
            statsDispatcher.interrupt();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "PS --> Interrupt thread for : " + statType, e);
        }
        return true;
    }

    static Set<String> listStatTypeFromDispatcher() {
        // This is the live key view of the map, so later additions and removals show through it.
        return dispatcherMap.keySet();
    }

    static void resetDispatcherConfigs() {
        Enumeration<StatsDispatcher> enu = dispatcherMap.elements();
        while (enu.hasMoreElements()) {
            try {
                // Each dispatcher is updated separately, so one failure does not skip the rest.
                enu.nextElement().updateConfig();
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "PS --> Exception in resetDispatcherConfig...", e);
            }
        }
    }

    protected static Hashtable getErrorStats() {
        return StatsDispatcher.getErrorResponseCodes();
    }

    protected static Hashtable getNetworkStats() {
        Hashtable<String, Hashtable> details = new Hashtable<>();
        Enumeration<StatsDispatcher> enu = dispatcherMap.elements();
        while (enu.hasMoreElements()) {
            StatsDispatcher dispatcher = enu.nextElement();
            Hashtable<String, Object> wnetdetails = new Hashtable<>();
            wnetdetails.put("stattype", dispatcher.getStatType());
            wnetdetails.put("wnet", dispatcher.getWnetAddress());
            wnetdetails.put("disconnected", dispatcher.getDisConnectedCount() + " times");
            wnetdetails.put("status", (dispatcher.isConnected() ? "CONNECTED" : "DISCONNECTED"));
            // Entries are keyed by server address, so dispatchers sharing an address leave only
            // the last one enumerated.
            details.put(dispatcher.getWnetAddress(), wnetdetails);
        }
        return details;
    }

    static Hashtable getDispatcherThreadStatus() {
        Hashtable<String, Hashtable> statusMap = new Hashtable<>();
        for (String statType : dispatcherStatusMap.keySet()) {
            Hashtable<String, Object> status = new Hashtable();
            status.put("status", dispatcherStatusMap.get(statType).get(0));
            status.put("time", WMSUtil.HumanReadable.getTime((Long) dispatcherStatusMap.get(statType).get(1)));
            statusMap.put(statType, status);
        }
        return statusMap;
    }

    /**
     * An existing status list is updated in place, so the map keeps at most one two-element list
     * per stat type.
     */
    protected static void addDispatcherThreadStatus(String statType, boolean threadStatus, long timeStamp) {
        if (dispatcherStatusMap != null) {
            ArrayList<Object> statusList = dispatcherStatusMap.get(statType);
            if (statusList == null) {
                statusList = new ArrayList<>();
                statusList.add(threadStatus);
                statusList.add(timeStamp);
            } else {
                statusList.set(0, threadStatus);
                statusList.set(1, timeStamp);
            }
            dispatcherStatusMap.put(statType, statusList);
        } else {
            LOGGER.severe("PS --> ThreadStatusMap in StatsDispatchManager is null...");
        }
    }

    static void removeDispatcher(String statType) {
        LOGGER.info("PS --> StatsDispatchManager : removed thread for statType : " + statType);
        // Only drops the mapping; unlike removeStatTypeFromDispatcher it does not interrupt the
        // thread.
        dispatcherMap.remove(statType);
    }

    /**
     * Drain: each loop pass takes one permit and interrupts one dispatcher, leaving zero permits,
     * then the thread waits for notifyComplete to return them all.
     */
    static void interrupt() {
        try {
            MODULE_LOCK.lock();
            semaphore = new Semaphore(dispatcherMap.size());
            for (String statType : dispatcherMap.keySet()) {
                try {
                    semaphore.acquire();
                    dispatcherMap.get(statType).interrupt();
                } catch (InterruptedException e) {
                    LOGGER.severe("PS --> Got interrupt exception while drain stats for statsDispatchManager");
                }
            }
            // await releases MODULE_LOCK while waiting, which lets notifyComplete take it to
            // signal; it returns false after 15 seconds without a signal, and StatsDB is notified
            // in both cases.
            boolean status = MODULE_COMPLETED.await(15, TimeUnit.SECONDS);
            LOGGER.info("PS --> Drain statsDispatchManager status for await : " + status);
            StatsDB.notifyComplete("StatsDispatchManger");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "PS --> Exception while drain statsDispatchManger", e);
        } finally {
            MODULE_LOCK.unlock();
        }
    }

    /**
     * Example: with three dispatchers the drain leaves zero permits, and the third call here
     * brings them back to three, equal to the map size, which signals the waiting interrupt.
     */
    static void notifyComplete(String statType) {
        LOGGER.info("PS --> Release lock for statType : " + statType);
        semaphore.release();
        // Compared with the map size at this moment, so removing a dispatcher during the drain
        // changes when the signal fires.
        if (semaphore.availablePermits() == dispatcherMap.size()) {
            try {
                MODULE_LOCK.lock();
                LOGGER.info("PS --> Completed all the statType");
                MODULE_COMPLETED.signal();
            } catch (Exception exp) {
                LOGGER.log(Level.SEVERE, "PS --> Error during updateStatus for drain for Module : StatsDispatchManger", exp);
            } finally {
                MODULE_LOCK.unlock();
            }
        }
    }

    public static boolean isReachable(String statType) {
        // A stat type with no dispatcher yet counts as unreachable.
        StatsDispatcher statsDispatcher = dispatcherMap.get(statType);
        if (statsDispatcher != null) {
            return statsDispatcher.isConnected();
        }
        return false;
    }

    protected static void updateInfluxPrefix() {
        // Applies a changed Influx prefix to every running dispatcher.
        for (StatsDispatcher dispatcher : dispatcherMap.values()) {
            dispatcher.updateInfluxPrefix();
        }
    }

}
