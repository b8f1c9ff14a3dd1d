/*
 * Keeps each cluster's current WCH distribution and IPMap in static maps that every instance
 * shares, and answers version, server-presence and key-to-server lookups from them. Setting a new
 * WCH or IPMap for a cluster that already has one compares versions first. When they differ, it
 * notifies the WCP distribution manager (and, for a WCH, also the SCN one) before it stores the
 * new value. refreshClusterVersion asks DC to reload a cluster's distribution on a background
 * thread. refreshStatus marks each cluster whose reload is running, so only one reload works on a
 * cluster at a time.
 */
package com.adventnet.wms.servercommon.grid;

import com.adventnet.wms.servercommon.components.net.WCPDistributionManager;
import com.adventnet.wms.servercommon.components.scn.als.SCNDistributionManager;
import com.adventnet.wms.servercommon.dc.DC;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class DistributionManager {
    
    private static final Logger LOGGER = Logger.getLogger(DistributionManager.class.getName());
    
    /**
     * Maps a cluster to the recent CD strings added through addRecentCDList, in insertion order;
     * 30 is only the initial capacity of each list.
     */
    protected static Map<String, List<String>> recentCDMap = new HashMap();
    
    /**
     * Maps a cluster to its current WCH; the static lookups below consult this map before ipMap.
     */
    protected static Map<String, WCH> cdMap = new ConcurrentHashMap();
    protected static Map<String, IPMap> ipMap = new ConcurrentHashMap();

    /**
     * Only the presence of a cluster key matters here, because isRefreshInProgress checks
     * containsKey and RefreshClusterVersion adds and removes the key around its work.
     */
    protected static Map<String, String> refreshStatus = new ConcurrentHashMap();
    /**
     * Holds one monitor per cluster, created on first use, which refreshClusterVersion
     * synchronizes on.
     */
    protected static Map<String, Object> refreshLockObject = new ConcurrentHashMap();
    
    public abstract boolean handleCDChange(String dcid, String cluster, Map<String, WCH> wchMap, String filter);
    
    public abstract boolean handleIPMChange(String dcid, String cluster, IPMap newIPMap);
    public abstract boolean handleGeoChange(String dcid, String cluster, GeoMap newGeoMap);
    
    public List<String> getRecentCDList(String cluster) {
        return recentCDMap.get(cluster);
    }
    
    /**
     * Appends to the existing list, or starts a new one for the first entry, and puts the list
     * back under the cluster.
     */
    public void addRecentCDList(String cluster, String rcd) {
        List<String> cdList = recentCDMap.get(cluster);
        if(cdList == null) {
            cdList = new ArrayList(30);
        }
        cdList.add(rcd);
        recentCDMap.put(cluster, cdList);
        
    }
    
    /**
     * The first WCH stored for a cluster never triggers a notification, because oldWCH is null;
     * later ones notify only when isVersionChanged sees a different version.
     */
    public void setCurrentWCH(String cluster, WCH wch) {
        Object lockObject = refreshLockObject.get(cluster);
        if(lockObject == null) {
            lockObject = new Object();
            refreshLockObject.put(cluster, lockObject);
        }
        WCH oldWCH = cdMap.get(cluster);
        
        if(oldWCH != null && isVersionChanged(cluster, wch)) {
            // This runs while cdMap still holds the old WCH, because isVersionChanged compares
            // against the stored value; an exception from the WCP handler propagates and leaves
            // the old WCH stored.
            notifyCDChangeToComponents(cluster, wch, oldWCH);
        }
        cdMap.put(cluster, wch);
    }
    
    /**
     * Follows the same steps as setCurrentWCH: no notification on the first IPMap, and
     * notification only on a version change, before the map is replaced.
     */
    public void setCurrentIPMap(String cluster, IPMap ipmap) {
        Object lockObject = refreshLockObject.get(cluster);
        if(lockObject == null) {
            lockObject = new Object();
            refreshLockObject.put(cluster, lockObject);
        }
        IPMap oldIPMap = ipMap.get(cluster);
        
        if(oldIPMap != null && isVersionChanged(cluster, ipmap)) {
            notifyIPMapChangeToComponents(cluster, ipmap, oldIPMap);
        }
        ipMap.put(cluster, ipmap);
    }
        
    /**
     * A WCH version takes precedence; otherwise the IPMap's long version is turned into text, e.g.
     * 42 becomes "42", and an unknown cluster gives null.
     */
    public static String getClusterVersion(String cluster) {
        if(cdMap.containsKey(cluster)) {
            return cdMap.get(cluster).getVersion();
        }
        if(ipMap.containsKey(cluster)) {
           return Long.toString(ipMap.get(cluster).getVersion());
        }
        return null;
    }
    
    /**
     * For an IPMap the version text must parse as a long; a value such as "abc" throws
     * NumberFormatException to the caller instead of returning false.
     */
    public static boolean isSameClusterVersion(String cluster, String version) throws Exception {
        if(cdMap.containsKey(cluster)) {
            return cdMap.get(cluster).isSameVersion(version);
        }
        if(ipMap.containsKey(cluster)) {
           return ipMap.get(cluster).getVersion() == Long.parseLong(version);
        }
        return false;
    }
    
    /**
     * The unsynchronized check returns early in the common case, and the second check under the
     * cluster's lock keeps concurrent callers from both starting a thread once one has been marked
     * in progress.
     */
    public static void refreshClusterVersion(String cluster) {
        if(isRefreshInProgress(cluster)){
            return;
        }
        Object lockObject = refreshLockObject.get(cluster);
        if(lockObject == null) {
            lockObject = new Object();
            refreshLockObject.put(cluster, lockObject);
        }
        synchronized(lockObject) {
            if(isRefreshInProgress(cluster)){
                return;
            }
            new RefreshClusterVersion(cluster).start();
        }
    }
    
    public static boolean isRefreshInProgress(String cluster) {
        return refreshStatus.containsKey(cluster);
    }
    
    /**
     * Only the WCH is consulted, so a cluster known only through an IPMap gives false and a
     * warning.
     */
    public static boolean isServerPresent(String cluster, String ip) {
        if(cdMap.containsKey(cluster)) {
            return cdMap.get(cluster).isServerPresent(ip);
        } else {
            LOGGER.warning("Distribution Manager --> Cluster not present cluster = "+cluster);
        }
        return false;
    }
    
    /**
     * Any failure, including a cluster with no WCH (NullPointerException), is logged and turned
     * into a null result.
     */
    public static String getServer(String cluster, String rkey) {
        try {
           return cdMap.get(cluster).getServer(rkey); 
        } catch (Exception e) { 
            LOGGER.warning("Distribution Manager --> Exception in getServer cluster = "+cluster);
        }
        return null;
    }

    /**
     * Returns true unless both the stored and the new WCH exist and have equal non-null versions,
     * so a null new WCH or a null stored version counts as a change.
     */
    private static boolean isVersionChanged(String cluster, WCH newWCH) {
        if(cdMap.containsKey(cluster) && newWCH != null) {
            String currentVersion = cdMap.get(cluster).getVersion();
            if(currentVersion != null && currentVersion.equals(newWCH.getVersion())) {
                return false;
            }
        }
        return true;
    }

    private static boolean isVersionChanged(String cluster, IPMap newIPMap) {
        if(ipMap.containsKey(cluster) && newIPMap != null) {
            long currentVersion = ipMap.get(cluster).getVersion();
            if(currentVersion == newIPMap.getVersion()) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * SCN failures are logged and swallowed, but WCP failures are not caught here.
     */
    private void notifyCDChangeToComponents(String cluster, WCH newWCH, WCH oldWCH) {
        LOGGER.info("notifyCDChangeToComponents newIps="+newWCH.getServers()+" oldIps="+oldWCH.getServers());
        WCPDistributionManager.handleCDChange(cluster, newWCH, oldWCH);        
        try {
            SCNDistributionManager.handleCDChange(cluster, newWCH, oldWCH);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "VS --> Exception in notifyCDChangeToComponents ",ex);
        }
    }
    
     /**
      * Only the WCP manager is told of IP-map changes, and any exception is logged rather than
      * rethrown.
      */
     private void notifyIPMapChangeToComponents(String cluster, IPMap newIPMap, IPMap oldIPMap) {
        try {
            WCPDistributionManager.handleIPMapChange(cluster, newIPMap, oldIPMap);
            LOGGER.info("notifyIPMapChangeToComponents newIPMap="+newIPMap+" oldIPMap"+oldIPMap);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "VS --> Exception in notifyCDChangeToComponents ",ex);
        }
    }
    
    static class RefreshClusterVersion extends Thread {
        private String cluster;
        public RefreshClusterVersion (String cluster) {
            super("RefreshCV/RefreshClusterVersion-"+cluster);
            this.cluster = cluster;
        }
        
        public void run() {
            // putIfAbsent claims the cluster atomically, so a second thread that starts before the
            // first one finishes exits without calling DC.
            if(refreshStatus.putIfAbsent(cluster, "") != null){
                return;
            }
            try{
                LOGGER.info("RefreshClusterVersion thread started for cluster = "+cluster);
                if(DC.updateClusterDistribution(cluster, null)) {
                    LOGGER.info("RefreshClusterVersion--> ClusterVersion updated successfully for cluster = "+cluster);
                    // The five-second sleep runs before finally clears the status, so further
                    // refresh requests for this cluster are ignored for that time after a
                    // successful reload.
                    Thread.sleep(5000);
                } else {
                    LOGGER.warning("RefreshClusterVersion--> Failed to update ClusterVersion for cluster = "+cluster);
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE,"RefreshClusterVersion--> Exception while updating ClusterVersion for cluster = "+cluster, e);
                return;
            } finally {
                // Clearing in finally lets a later refresh start after success, failure or an
                // exception alike.
                refreshStatus.remove(cluster);
            }            
        }
    }
    /**
     * Integer codes 1 to 7 for the reason a cluster changed, each one distinct.
     */
    public static class ClusterChangeReason { 
        public static final int ADDITION = 1;
        public static final int DETACH = 2;
        public static final int FAILED = 3;
        public static final int ACTIVE_REPLACEMENT = 4;
        public static final int FAILED_REPLACEMENT = 5;
        public static final int DUMMY = 6;
        public static final int SWITCH = 7;
    }
}
