/*
 * Keeps the connection settings of several external services (IAM, IP location, Cassandra, Redis,
 * Influx and an encryption service) in static fields of nested holder classes, so every caller in
 * the JVM reads the same values through their static getters. handleInventoryConf decodes one
 * serialized payload into a map keyed by service type and hands each section to the matching
 * holder, which overwrites or replaces its stored entries. When the change is marked dynamic, the
 * registered TPInventoryHandler is then called for that type, after the holder has been updated.
 * The encryption holder also merges its subscribed service's properties into a configuration file
 * on disk, so subscribeTo must be called before a conf arrives for that write to happen.
 */
package com.adventnet.wms.servercommon.grid;

import com.adventnet.wms.common.CommonUtil;
import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.servercommon.grid.tpinventory.CassCluster;
import com.adventnet.wms.servercommon.grid.tpinventory.EARServiceConf;
import com.adventnet.wms.servercommon.grid.tpinventory.InfluxCluster;
import com.adventnet.wms.servercommon.grid.tpinventory.RedisCluster;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Manager class for Third Party Inventories. This class provides methods for handling inventories, getters for inventories, registration for handler for dynamic inventory activity and handlers for each inventory to handle action performed on inventories.
 */
public class TPInventoryManager {

    private static final Logger LOGGER = Logger.getLogger(TPInventoryManager.class.getName());
    /**
     * Starts as a plain TPInventoryHandler, so change callbacks go to that default instance until
     * registerTPInventoryHandler replaces it.
     */
    private static TPInventoryHandler tpInvHandler = new TPInventoryHandler();
    /**
     * Starts true and is only ever set to true in the code shown, so the checks in
     * handleInventoryConf pass even before any handler is registered.
     */
    private static boolean isRegistered = true;

    /**
     * Replaces the handler used for all later change callbacks; a null argument is logged and
     * ignored, keeping the previous handler.
     */
    public static void registerTPInventoryHandler(TPInventoryHandler tpInvHandlerObj) {
        try {
            if (tpInvHandlerObj == null) {
                LOGGER.info("TP Inventory handler Object is null .");
                return;
            }
            tpInvHandler = tpInvHandlerObj;
            LOGGER.info("TP Inventory handler initialized with class : " + tpInvHandlerObj.getClass().getSimpleName());
            isRegistered = true;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "NS--> Error while registering TP Inventory handler. \n", e);
        }
    }

    /**
     * Each top-level key is processed in its own try block, so a failure in one section (a bad
     * cast, an IO error) is logged and the remaining sections still run; for example {"redis":
     * ..., "foo": ...} updates Redis and logs "foo" as invalid. When isDynamicChange is false the
     * holders are updated silently with no handler callback. The method returns true whenever it
     * returns; a payload that cannot be decoded into a map fails before the loop.
     */
    public static boolean handleInventoryConf(String props, boolean isDynamicChange) {
        Map<String, Object> conf = (Map) HttpDataWraper.getObject(props);
        for (String confType : conf.keySet()) {
            try {
                switch (confType) {
                    case "iam":
                        // The holder is updated before the callback, so the handler already sees
                        // the new values through the getters; if the update throws, the callback
                        // for that type is skipped.
                        IAM.handleInventoryChange((Map) conf.get(confType));
                        if(isDynamicChange && isRegistered){
                            tpInvHandler.handleIAMInventoryChange();
                        }
                        break;
                    case "cassandra":
                        Cassandra.handleInventoryChange((Map) conf.get(confType));
                        if(isDynamicChange && isRegistered){
                            tpInvHandler.handleCassandraInventoryChange();
                        }
                        break;
                    case "iplocation":
                        IPLocation.handleInventoryChange((Map) conf.get(confType));
                        if(isDynamicChange && isRegistered){
                            tpInvHandler.handleIPLocationInventoryChange();
                        }
                        break;
                    case "redis":
                        Redis.handleInventoryChange((Map) conf.get(confType));
                        if(isDynamicChange && isRegistered){
                            tpInvHandler.handleRedisInventoryChange();
                        }
                        break;
                    case "influx":
                        Influx.handleInventoryChange((Map) conf.get(confType));
                        if(isDynamicChange && isRegistered){
                            tpInvHandler.handleInfluxInventoryChange();
                        }
                        break;
                    case "ear":
                        EAR.handleInventoryChange((Map) conf.get(confType));
                        if(isDynamicChange && isRegistered){
                            tpInvHandler.handleEARInventoryChange();
                        }
                        break;
                    default:
                        LOGGER.severe("Invalid conf type : " + confType);
                        break;
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Error while setting inventory conf, [conftype : " + confType + "]", e);
            }
        }
        return true;
    }

    public static class IAM {

        /**
         * All four URLs stay null until a conf carrying the matching key arrives.
         */
        private static String rwurl;
        private static String rourl;
        private static String internalrwurl;
        private static String internalrourl;

        /**
         * Only keys present in the map overwrite a field, so a partial update such as {"rourl": x}
         * changes rourl and keeps the other three; a key present with a null value sets that field
         * to null.
         */
        private static void handleInventoryChange(Map<String, String> props) {
            if (props.containsKey("rwurl")) {
                rwurl = props.get("rwurl");
            }
            if (props.containsKey("rourl")) {
                rourl = props.get("rourl");
            }
            if (props.containsKey("internalrwurl")) {
                internalrwurl = props.get("internalrwurl");
            }
            if (props.containsKey("internalrourl")) {
                internalrourl = props.get("internalrourl");
            }
            LOGGER.info("IAM URL changed [new conf : " + props + " ]");
        }

        public static String getURL() {
            return rwurl;
        }

        public static String getROURL() {
            return rourl;
        }

        public static String getInternalURL() {
            return internalrwurl;
        }

        public static String getInternalROURL() {
            return internalrourl;
        }

    }

    public static class IPLocation {

        /**
         * Both URLs are null until set; as with IAM, an update carrying only one key leaves the
         * other unchanged.
         */
        private static String primaryURL;
        private static String secondaryURL;

        private static void handleInventoryChange(Map<String, String> url) {
            if (url.containsKey("primaryurl")) {
                primaryURL = url.get("primaryurl");
            }
            if (url.containsKey("secondaryurl")) {
                secondaryURL = url.get("secondaryurl");
            }
            LOGGER.info("IPLocation URL changed [new conf : " + url + " ]");
        }

        public static String getURL() {
            return primaryURL;
        }

        /**
         * Returns the value stored under the "secondaryurl" key.
         */
        public static String getDRURL() {
            return secondaryURL;
        }
    }

    public static class Cassandra {

        /**
         * Maps cluster name to its settings; clusters missing from a later payload are never
         * removed and keep their earlier settings.
         */
        private static Map<String, CassCluster> cassandraData = new HashMap<>();

        /**
         * Each cluster named in the payload is rebuilt from scratch, so a field absent from its
         * inner map is passed to the builder as null rather than keeping the old value.
         */
        private static void handleInventoryChange(Map<String, Map<String, String>> cassData) {
            LOGGER.info("Cassandra conf change [clusters : " + cassData.keySet() + " ]");
            CassCluster cass = null;
            Map<String, String> clusterData = null;
            for (String cluster : cassData.keySet()) {
                cass = cassandraData.remove(cluster);
                if (cass != null) {
                    cass = null;
                }

                clusterData = cassData.get(cluster);
                cass = CassCluster.builder().setPrimaryDC(clusterData.get("primarydc"))
                        .setPrimarySeeds(clusterData.get("primaryseeds"))
                        .setSecondaryDC(clusterData.get("secondarydc"))
                        .setSecondarySeeds(clusterData.get("secondaryseeds"))
                        .setUsername(clusterData.get("username"))
                        .setPassword(clusterData.get("password")).build();
                cassandraData.put(cluster, cass);
            }
        }

        /**
         * Every getter here checks the name first and throws a plain Exception for an unknown
         * cluster, so callers must handle a checked exception even for a lookup.
         */
        public static List<String> getPrimarySeeds(String cluster) throws Exception {
            if (!cassandraData.containsKey(cluster)) {
                throw new Exception("Invalid cluster name : " + cluster);
            }
            return cassandraData.get(cluster).getPrimarySeeds();
        }

        public static String getPrimaryDCName(String cluster) throws Exception {
            if (!cassandraData.containsKey(cluster)) {
                throw new Exception("Invalid cluster name : " + cluster);
            }
            return cassandraData.get(cluster).getPrimaryDCName();
        }

        public static String getUserName(String cluster) throws Exception {
            if (!cassandraData.containsKey(cluster)) {
                throw new Exception("Invalid cluster name : " + cluster);
            }
            return cassandraData.get(cluster).getUsername();
        }

        public static String getPassword(String cluster) throws Exception {
            if (!cassandraData.containsKey(cluster)) {
                throw new Exception("Invalid cluster name : " + cluster);
            }
            return cassandraData.get(cluster).getPassword();
        }

        public static List<String> getSecondarySeeds(String cluster) throws Exception {
            if (!cassandraData.containsKey(cluster)) {
                throw new Exception("Invalid cluster name : " + cluster);
            }
            return cassandraData.get(cluster).getSecondarySeeds();
        }

        public static String getSecondaryDCName(String cluster) throws Exception {
            if (!cassandraData.containsKey(cluster)) {
                throw new Exception("Invalid cluster name : " + cluster);
            }
            return cassandraData.get(cluster).getSecondaryDCName();
        }

        /**
         * Returns the map's live key-set view, not a copy: it reflects later updates, and removing
         * from it removes the cluster from the inventory.
         */
        public static Set<String> getClusters() {
            return cassandraData.keySet();
        }
    }

    public static class Redis {

        /**
         * Maps group name to its cluster settings.
         */
        private static Map<String, RedisCluster> redisData = new HashMap<>();
        /**
         * Maps subscriber name to the set of group names it has been linked to, filled only from
         * ".info" entries.
         */
        private static Map<String, Set<String>> subscribersInfo = new HashMap<>();

        /**
         * The payload is flat: each group name maps to an IP string, and an optional
         * "<group>.info" key holds a serialized object. For {"g1": ip1, "g2": ip2, "g2.info":
         * data}, g1 gets ip1 as its address while g2 is built from the "cip" and "subscribers"
         * inside data, ignoring ip2.
         */
        private static void handleInventoryChange(Map<String, String> props) {
            LOGGER.info("Redis conf change [new conf : " + props + " ]");
            RedisCluster redisCluster = null;
            for (String cluster : props.keySet()) {
                // Uses contains, not a suffix check, so any key with ".info" anywhere in it is
                // skipped as a group.
                if (cluster.contains(".info")) {
                    continue;
                }
                redisCluster = redisData.remove(cluster);
                if (redisCluster != null) {
                    redisCluster = null;
                }

                if (props.containsKey(cluster + ".info")) {
                    // The decoded value must be a Hashtable; otherwise the cast throws, the loop
                    // stops and the groups not yet reached in this payload are left untouched,
                    // with the error logged by handleInventoryConf.
                    Map<String, String> redisClusterInfo = (Hashtable) HttpDataWraper.getObject(props.get(cluster + ".info"));
                    redisCluster = RedisCluster.builder()
                            .setClusterName(cluster)
                            .setClusterIP(redisClusterInfo.get("cip"))
                            .setSubscribers(redisClusterInfo.get("subscribers"))
                            .build();
                    // Subscriber links are only ever added, never removed, so a subscriber stays
                    // mapped to a group even after a later update drops it from that group. An
                    // info entry without subscribers links none.
                    for (String subscriberName : redisCluster.getSubscribersList() == null ? new ArrayList<String>() : redisCluster.getSubscribersList()) {
                        if (!subscribersInfo.containsKey(subscriberName)) {
                            Set<String> clusterList = new HashSet<>();
                            clusterList.add(redisCluster.getClusterName());
                            subscribersInfo.put(subscriberName, clusterList);
                        } else {
                            subscribersInfo.get(subscriberName).add(redisCluster.getClusterName());
                        }
                    }
                } else {
                    // A group without an info entry gets only a name and an IP and links no
                    // subscribers.
                    redisCluster = RedisCluster.builder()
                            .setClusterName(cluster)
                            .setClusterIP(props.get(cluster))
                            .build();
                }
                redisData.put(cluster, redisCluster);
            }
        }

        public static String getClusterName(String groupName) throws Exception {
            if (!redisData.containsKey(groupName)) {
                throw new Exception("Invalid group name : " + groupName);
            }
            return redisData.get(groupName).getClusterName();
        }

        public static String getClusterIP(String groupName) throws Exception {
            if (!redisData.containsKey(groupName)) {
                throw new Exception("Invalid group name : " + groupName);
            }
            return redisData.get(groupName).getClusterIP();
        }

        /**
         * Looks up each linked group in redisData and returns them in no particular order, since
         * the names sit in a HashSet; a subscriber never seen in any info entry throws.
         */
        public static List<RedisCluster> getClusters(String subscriberName) throws Exception {
            if (!subscribersInfo.containsKey(subscriberName)) {
                throw new Exception("Invalid subscriberName name : " + subscriberName);
            }
            List<RedisCluster> clusterIPs = new ArrayList<>();
            for (String clusterName : subscribersInfo.get(subscriberName)) {
                clusterIPs.add(redisData.get(clusterName));
            }
            return clusterIPs;
        }

        /**
         * Returns the live key-set view of the group map, not a copy.
         */
        public static Set<String> getClusters() {
            return redisData.keySet();
        }

    }

    public static class Influx {

        /**
         * Maps cluster name to its settings; like Cassandra, clusters absent from a later payload
         * are kept.
         */
        private static Map<String, InfluxCluster> influxData = new HashMap<>();

        /**
         * Each listed cluster is rebuilt from its inner map, with "ips" becoming the cluster IP;
         * missing fields are passed as null.
         */
        private static void handleInventoryChange(Map<String, Map<String, String>> conf) {
            LOGGER.info("Influx conf change [clusters : " + conf.keySet() + " ]");
            InfluxCluster influxcluster = null;
            Map<String, String> clusterData = null;
            for (String cluster : conf.keySet()) {
                influxcluster = influxData.remove(cluster);
                if (influxcluster != null) {
                    influxcluster = null;
                }

                clusterData = conf.get(cluster);
                influxcluster = InfluxCluster.builder()
                        .setClusterName(cluster)
                        .setClusterIP(clusterData.get("ips"))
                        .setUserName(clusterData.get("username"))
                        .setPassword(clusterData.get("password"))
                        .build();
                influxData.put(cluster, influxcluster);
            }
        }

        public static String getClusterName(String cluster) throws Exception {
            if (!influxData.containsKey(cluster)) {
                throw new Exception("Invalid Cluster : " + cluster);
            }
            return influxData.get(cluster).getClusterName();
        }

        public static String getClusterIP(String cluster) throws Exception {
            if (!influxData.containsKey(cluster)) {
                throw new Exception("Invalid Cluster : " + cluster);
            }
            return influxData.get(cluster).getClusterIP();
        }

        public static String getUsername(String cluster) throws Exception {
            if (!influxData.containsKey(cluster)) {
                throw new Exception("Invalid Cluster : " + cluster);
            }
            return influxData.get(cluster).getUsername();
        }

        public static String getPassword(String cluster) throws Exception {
            if (!influxData.containsKey(cluster)) {
                throw new Exception("Invalid Cluster : " + cluster);
            }
            return influxData.get(cluster).getPassword();
        }

        public static Set<String> getClusters() {
            return influxData.keySet();
        }

        /**
         * Returns the stored InfluxCluster object itself rather than a single field.
         */
        public static InfluxCluster getCluster(String clusterName) throws Exception {
            if (!influxData.containsKey(clusterName)) {
                throw new Exception("Invalid Cluster : " + clusterName);
            }
            return influxData.get(clusterName);
        }

    }

    public static class EAR {

        /**
         * Stays null until subscribeTo is called; while null, saveToFile only logs a warning.
         */
        private static String subscribedService = null;

        public static class Keys {

            public static final String KMS_CLIENT_ID = "kms.client.id";
            public static final String KMS_REDIS_PORT = "kms.redis.port";
            public static final String KMS_DB_REDIS_IP = "kms.db.redis.ip";
            public static final String KMS_CLIENT_SECRET = "kms.client.secret";
            public static final String KMS_FILE_REDIS_IP = "kms.file.redis.ip";
            public static final String KMS_COMMON_REFRESH_TOKEN = "kms.common.refreshtoken";
            public static final String EAR_INTERNAL_DOMAIN = "encryption.internal.domain";
            public static final String ACCOUNTS_INTERNAL_DOMAIN = "accounts.internal.domain";
        }

        /**
         * Maps service name to its settings; services not in a later payload are kept.
         */
        private static Map<String, EARServiceConf> earConf = new HashMap<>();

        /**
         * Replaces every listed service first and only then writes the file once. An IO failure
         * propagates to handleInventoryConf, where it is logged after earConf has already been
         * updated, and the EAR callback is not made.
         */
        private static void handleInventoryChange(Map<String, Map<String, String>> conf) throws FileNotFoundException, IOException {
            LOGGER.info("NSEAR--> Conf change [services : " + conf.keySet() + " ]");

            EARServiceConf earServiceConf = null;

            for (String service : conf.keySet()) {
                earServiceConf = earConf.remove(service);
                if (earServiceConf != null) {
                    earServiceConf = null;
                }

                earServiceConf = new EARServiceConf(service, conf.get(service));
                earConf.put(service, earServiceConf);
            }
            saveToFile();

        }

        /**
         * Only records the name; nothing is written until the next EAR conf arrives or saveToFile
         * is called directly.
         */
        public static void subscribeTo(String service) {
            subscribedService = service;
            LOGGER.info("NSEAR--> Subscribed to service " + service);
        }

        /**
         * Writes only when a service is subscribed and its conf is known, merging that service's
         * properties into server.home/conf/configuration.properties. Existing keys with the same
         * name are overwritten and all others kept. Because Properties.store rewrites the whole
         * file, comment lines from the old file are lost and entry order is not preserved.
         */
        public static void saveToFile() throws FileNotFoundException, IOException {
            if (!CommonUtil.isEmpty(subscribedService) && earConf.containsKey(subscribedService)) {
                Properties props = new Properties();
                Properties earProps = earConf.get(subscribedService).getProperties();
                // If the server.home system property is unset, string concatenation yields a path
                // beginning with the text "null".
                String pathFile = System.getProperty("server.home") + File.separator + "conf" + File.separator + "configuration.properties";
                File file = new File(pathFile);
                // When the file is missing, props starts empty and the written file holds only the
                // service's properties.
                if (file.exists() && file.isFile()) {
                    try (FileInputStream in = new FileInputStream(file)) {
                        props.load(in);
                    }
                }
                props.putAll(earProps);
                // Opened only after the old content has been read, since FileOutputStream
                // truncates the file.
                try (FileOutputStream out = new FileOutputStream(pathFile)) {
                    props.store(out, "Storing properties of " + subscribedService + " ear service. Updated at " + new Date());
                }
                LOGGER.info("NSEAR--> EAR Conf for Subscribed service " + subscribedService + " successfully written to file");
            } else {
                // Covers both a null or empty subscription and a subscribed name with no conf
                // received yet.
                LOGGER.warning("NSEARWARN--> No configuration property present for subscribed service=" + subscribedService + ". Contact Admin Team");
            }
        }

        public static Set<String> getServices() {
            // Returns the live key-set view of the service map.
            return earConf.keySet();
        }

        /**
         * Returns the Properties object held by EARServiceConf; an unknown service throws with a
         * message that does not include the name.
         */
        public static Properties getProperties(String service) throws Exception {
            if (!earConf.containsKey(service)) {
                throw new Exception("Invalid service");
            }

            return earConf.get(service).getProperties();
        }
    }

}
