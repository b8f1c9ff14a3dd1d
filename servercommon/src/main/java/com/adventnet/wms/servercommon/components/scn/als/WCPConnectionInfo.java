/*
 * Tracks in Redis which server holds a connection for each prd, ip and poolName triple, and keeps
 * a local cache for this server. Three kinds of keys share the prefix. A hash per prd_ip_poolName
 * maps server IP to a timestamp. A hash per server IP and process ID maps prd_ip_poolName to a
 * timestamp. A pid_of string per server IP records that server's current process ID. initialise
 * must run before add, remove or isConnPresent, which read connMap's entry for currentServerIP.
 * getALSIP uses these keys to find a live holding server, and on the way it deletes entries of
 * servers that are absent or no longer hold the connection.
 */
package com.adventnet.wms.servercommon.components.scn.als;

import com.adventnet.wms.common.CommonUtil;
import com.adventnet.wms.servercommon.components.scn.als.redis.SCBRedisUtil;
import com.adventnet.wms.servercommon.dc.DC;
import com.adventnet.wms.servercommon.grid.DistributionManager;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

public class WCPConnectionInfo {

    private static final Logger LOGGER = Logger.getLogger(WCPConnectionInfo.class.getName());
    private static final String SCB_REDIS_PREFIX = "SCB_WCP_" + DC.getDCId() + "_" + DC.getCluster() + "_"; // Redis Hash map prefix
    private static String currentServerIP;
    /**
     * Holds one entry, keyed by currentServerIP and created by initialise; its inner keys are
     * prd_ip_poolName and its values the time each connection was added.
     */
    private static HashMap<String, HashMap<String, String>> connMap = new HashMap<>();
    private static final String PROCESS_ID;
    private static final String ALS_REDIS_KEY;
    private static String cluster = null;

    static {
        currentServerIP = SCNDistributionManager.getServerIp();
        cluster = DC.getCluster();
        RuntimeMXBean bean = ManagementFactory.getRuntimeMXBean();
        // Takes the part of the JVM runtime name before @, which ties ALS_REDIS_KEY to this
        // process as well as to the server IP.
        PROCESS_ID = bean.getName().split("@")[0];
        StringBuffer alsBuffer = new StringBuffer();
        alsBuffer.append(SCB_REDIS_PREFIX).append(currentServerIP).append("_").append(PROCESS_ID);
        ALS_REDIS_KEY = alsBuffer.toString();
    }

    public static void initialise() {
        connMap.put(currentServerIP, new HashMap<String, String>());
        String preProcessID = getProcessID(currentServerIP);
        // When the stored process ID differs, data left by an earlier process on this IP is
        // removed before the new ID overwrites pid_of. Once pid_of is overwritten, the old process
        // hash could no longer be found.
        if (preProcessID != null && !preProcessID.equals(PROCESS_ID)) {
            deletePreviousData(currentServerIP); // Deleting previous process id
        }
        StringBuffer pidBuffer = new StringBuffer();
        pidBuffer.append(SCB_REDIS_PREFIX).append("pid_of").append(currentServerIP);
        SCBRedisUtil.set(pidBuffer.toString(), PROCESS_ID);
        LOGGER.info("WCPConnectionInfo initialised successfully");
    }

    public static void addConnectionDetails(String prd, String ip, String poolName) {
        StringBuffer ipBuffer = new StringBuffer();
        ipBuffer.append(SCB_REDIS_PREFIX).append(prd).append("_").append(ip).append("_").append(poolName);
        // Writes both sides of the link: the connection hash names this server, and this process's
        // hash names the connection. deletePreviousData needs the second side to find every
        // connection hash it must clean.
        SCBRedisUtil.hset(ipBuffer.toString(), currentServerIP, Long.toString(System.currentTimeMillis()));
        StringBuffer prdBuffer = new StringBuffer();
        prdBuffer.append(prd).append("_").append(ip).append("_").append(poolName);
        String time = Long.toString(System.currentTimeMillis());
        SCBRedisUtil.hset(ALS_REDIS_KEY, prdBuffer.toString(), time);
        connMap.get(currentServerIP).put(prdBuffer.toString(), time);
        LOGGER.info("WCPConnectionInfo addConnectionDetails called prd = " + prd + " ip = " + ip + " poolName = " + poolName);
    }

    public static void removeConnectionDetails(String prd, String ip, String poolName) {
        StringBuffer ipBuffer = new StringBuffer();
        ipBuffer.append(SCB_REDIS_PREFIX).append(prd).append("_").append(ip).append("_").append(poolName);
        SCBRedisUtil.hdel(ipBuffer.toString(), currentServerIP);
        StringBuffer prdBuffer = new StringBuffer();
        prdBuffer.append(prd).append("_").append(ip).append("_").append(poolName);
        SCBRedisUtil.hdel(ALS_REDIS_KEY, prdBuffer.toString());
        connMap.get(currentServerIP).remove(prdBuffer.toString());
        LOGGER.info("WCPConnectionInfo removeConnectionDetails called prd = " + prd + " ip = " + ip + " poolName = " + poolName);
    }

    public static boolean isConnPresent(String prd, String ip, String poolName) {
        StringBuffer prdBuffer = new StringBuffer();
        prdBuffer.append(prd).append("_").append(ip).append("_").append(poolName);
        if (connMap.get(currentServerIP).containsKey(prdBuffer.toString())) {
            return true;
        }
        return false;
    }

    public static String getALSIP(String prd, String ip, String poolName) {
        StringBuffer ipBuffer = new StringBuffer();
        ipBuffer.append(SCB_REDIS_PREFIX).append(prd).append("_").append(ip).append("_").append(poolName);
        Map<String, String> map = SCBRedisUtil.hgetALL(ipBuffer.toString());
        String alsIP = null;
        // Tries at most three candidates. Example: if the first two servers found are absent from
        // the cluster, both are deleted and a third is checked; if it is absent too, null is
        // returned even when more entries remain.
        for (int i = 0; i < 3; i++) {
            if (CommonUtil.isEmpty(map)) {
                return null;
            }
            // Takes whichever entry the map iterates first, so the choice among several holding
            // servers follows the map's order, not the timestamps.
            alsIP = map.entrySet().iterator().next().getKey(); // first server in the map
            if (currentServerIP.equals(alsIP)) { // if this server is the one found, verify the local connMap
                if (!isConnPresent(prd, ip, poolName)) {// if conn not present deleting from Redis 
                    LOGGER.info("WCPConnectionInfo removing connection details in redis as connection not present prd = " + prd + " ip = " + ip + " poolName = " + poolName);
                    removeConnectionDetails(prd, ip, poolName);
                    // Dropping the candidate from the local copy lets the next pass pick another
                    // server; if this was the last pass, null is returned.
                    map.remove(alsIP);
                    alsIP = null;
                    continue;
                }
            }
            // A stale local entry moves on to the next candidate, so alsIP is not null here.
            if (DistributionManager.isServerPresent(cluster, alsIP)) {
                break; // success
            }
            // Walks that absent server's process hash and removes every connection it recorded,
            // not just this triple.
            deletePreviousData(alsIP);
            LOGGER.info("WCPConnectionInfo removing connection details for a ip is not active alsIP = " + alsIP);
            map.remove(alsIP);
            alsIP = null;
        }

        return alsIP;
    }

    public static Map<String, String> getALLConnnnectionDetails() {
        return getALLConnnnectionDetails(PROCESS_ID);
    }

    public static Map<String, String> getALLConnnnectionDetails(String processID) {
        StringBuffer alsBuffer = new StringBuffer();
        alsBuffer.append(SCB_REDIS_PREFIX).append(currentServerIP).append("_").append(processID);
        Map<String, String> map = SCBRedisUtil.hgetALL(alsBuffer.toString());
        return map;
    }

    /**
     * Returns the cache itself, so changes made by a caller alter what isConnPresent sees.
     */
    public static HashMap<String, HashMap<String, String>> getCacheConnectionDetails() {
        return connMap;
    }

    private static void deletePreviousData(String alsip) {
        String preProcessID = getProcessID(alsip);
        Map<String, String> map = SCBRedisUtil.hgetALL(SCB_REDIS_PREFIX + alsip + "_" + preProcessID);
        for (Map.Entry<String, String> entry : map.entrySet()) {
            String key = entry.getKey(); // prd_ip_poolName
            String keySplit[] = key.split("_", 3);
            String prd = keySplit[0];
            String ip = keySplit[1];
            String poolName = null;
            if (keySplit.length > 2) {
                poolName = keySplit[2];
            }
            StringBuffer ipBuffer = new StringBuffer();
            ipBuffer.append(SCB_REDIS_PREFIX).append(prd).append("_").append(ip);
            if (poolName != null) {
                ipBuffer.append("_").append(poolName);
            }
            // Only this server's field is removed, so other servers holding the same connection
            // keep their entries.
            SCBRedisUtil.hdel(ipBuffer.toString(), alsip);
        }
        StringBuffer alsBuffer = new StringBuffer();
        alsBuffer.append(SCB_REDIS_PREFIX).append(alsip).append("_").append(preProcessID);
        SCBRedisUtil.delete(alsBuffer.toString());
        LOGGER.info("WCPConnectionInfo Deleted previous process id " + preProcessID);
    }

    /**
     * This method should not be called from outside unless required
     */
    protected static void deleteCompleteData(String alsip) {
        String preProcessID = getProcessID(alsip);
        Map<String, String> map = SCBRedisUtil.hgetALL(SCB_REDIS_PREFIX + alsip + "_" + preProcessID);
        for (Map.Entry<String, String> entry : map.entrySet()) {
            String key = entry.getKey(); // prd_ip_poolName
            String keySplit[] = key.split("_", 3);
            String prd = keySplit[0];
            String ip = keySplit[1];
            String poolName = null;
            if (keySplit.length > 2) {
                poolName = keySplit[2];
            }
            StringBuffer ipBuffer = new StringBuffer();
            ipBuffer.append(SCB_REDIS_PREFIX).append(prd).append("_").append(ip);
            if (poolName != null) {
                ipBuffer.append("_").append(poolName);
            }
            // Deletes the whole connection hash, which drops every server's entry for that
            // connection, not just alsip's.
            SCBRedisUtil.delete(ipBuffer.toString());
        }
        StringBuffer alsBuffer = new StringBuffer();
        alsBuffer.append(SCB_REDIS_PREFIX).append(alsip).append("_").append(preProcessID);
        SCBRedisUtil.delete(alsBuffer.toString());
    }

    private static String getProcessID(String ip) {
        StringBuffer pidBuffer = new StringBuffer();
        // No separator is put between pid_of and the IP, so the key reads prefix + pid_of10.0.0.5.
        pidBuffer.append(SCB_REDIS_PREFIX).append("pid_of").append(ip);
        return SCBRedisUtil.get(pidBuffer.toString());
    }

}
