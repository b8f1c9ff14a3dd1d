package com.adventnet.wms.servercommon.components.scn;

import com.adventnet.wms.servercommon.ServerUtil;
import com.adventnet.wms.servercommon.components.net.WCPConnPoolConfig;
import com.adventnet.wms.servercommon.components.scn.als.SCBRedisHandler;
import com.adventnet.wms.servercommon.components.scn.als.SCNRuntime;
import com.adventnet.wms.servercommon.dc.DC;
import com.adventnet.wms.servercommon.redis.WMSJedis;
import com.adventnet.wms.servercommon.redis.WMSRedisCluster;
import com.adventnet.wms.servercommon.redis.WMSRedisConnectionPoolHandler;
import com.adventnet.wms.servercommon.runtime.RuntimeAdmin;

import java.io.File;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The start of service callback notifications from conf/scn.properties (no file, or no
 * enabled=true: not started):
 * redispool names the Redis pool (of conf/wmsredis.properties) that holds the subscriber and
 * connection records; timeout (ms, optional) is the period at which an unreachable subscriber is checked
 * again (dropped after 4 checks); alscluster (optional) starts the older NotificationEngine path towards that SCN
 * cluster. Registers the "scn" runtime. A standalone server (no admin server) has no peers, so
 * its "scn-isc" pool to the servers of its cluster starts without seeds.
 */
public class SCNInitializer {

    private static final Logger LOGGER = Logger.getLogger(SCNInitializer.class.getName());

    /** The connections of one named pool of WMSRedisConnectionPoolHandler. */
    static class PoolRedisHandler implements SCBRedisHandler {
        private final String poolName;

        PoolRedisHandler(String poolName) {
            this.poolName = poolName;
        }

        private WMSRedisCluster cluster() throws Exception {
            WMSRedisCluster cluster = WMSRedisConnectionPoolHandler.getWMSRedisClusterObj(poolName);
            if (cluster == null) {
                throw new Exception("No Redis pool " + poolName);
            }
            return cluster;
        }

        @Override
        public WMSJedis getRedisConnection() throws Exception {
            return WMSRedisConnectionPoolHandler.getRedisConnection(cluster());
        }

        @Override
        public void returnRedisConnection(WMSJedis jedis) {
            WMSRedisConnectionPoolHandler.returnRedis(WMSRedisConnectionPoolHandler.getWMSRedisClusterObj(poolName), jedis);
        }
    }

    public static boolean initialize(String serverHome) {
        File file = new File(serverHome + File.separator + "conf" + File.separator + "scn.properties");
        if (!file.isFile()) {
            return false;
        }
        Properties conf = ServerUtil.getProperties(file.getPath());
        if (!Boolean.parseBoolean(conf.getProperty("enabled", "false").trim())) {
            return false;
        }
        String pool = conf.getProperty("redispool", "").trim();
        if (pool.isEmpty()) {
            LOGGER.severe("SCN --> redispool is not set in " + file);
            return false;
        }
        if (conf.getProperty("timeout") != null) {
            ServiceCBNotificationManager.setDefaultTimeOut(Long.parseLong(conf.getProperty("timeout").trim()));
        }
        if (DC.getAdminUrl() == null) {
            try {
                new WCPConnPoolConfig("scn-isc", DC.getServertype(), DC.getServertype(), DC.getCluster()).setContext("scn/callback")
                        .setSeedsMap(new Hashtable<String, String>()).create();
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "SCN --> Unable to create the scn-isc pool", e);
            }
        }
        boolean started = ServiceCBNotificationManager.initialise(new PoolRedisHandler(pool));
        RuntimeAdmin.registerRuntime("scn", new SCNRuntime());
        String alsCluster = conf.getProperty("alscluster", "").trim();
        if (!alsCluster.isEmpty()) {
            started &= NotificationExecutorService.initialise(alsCluster);
        }
        return started;
    }
}
