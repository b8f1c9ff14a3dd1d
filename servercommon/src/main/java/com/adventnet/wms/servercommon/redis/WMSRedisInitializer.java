package com.adventnet.wms.servercommon.redis;

import com.adventnet.wms.servercommon.ServerUtil;
import com.adventnet.wms.servercommon.components.mdckms.MultiDCKeyMgmtHandler;
import com.adventnet.wms.servercommon.dc.DC;
import com.adventnet.wms.servercommon.grid.TPInventoryManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Joins Redis to the program's start, from the files of server.home/conf:
 * <ul>
 * <li>tpinventory.conf: the TP inventory text that the admin server otherwise pushes as
 * "_inventoryinfo" ({"redis":{"&lt;group&gt;":"&lt;ip&gt;","&lt;group&gt;.info":"{cip, subscribers}"}}); read only
 * when dc.conf names no adminurl (standalone).</li>
 * <li>wmsredis.properties: the named pools. "&lt;pool&gt;=&lt;subscriber&gt;" creates the pool from the
 * inventory's Redis group of that subscriber; "&lt;pool&gt;.&lt;setting&gt;" sets port, no_of_connections,
 * max_wait_millis, min_idle_connection, max_idle_connection, time_bet_evict_runs,
 * min_evict_idle_time, db_name or instrumentation. Each pool's stats go to redis_monitor every
 * minute.</li>
 * <li>mdckms.properties: clusterIP, port and timeout of the multi-DC key ownership Redis, which
 * the admin server otherwise pushes as "mdckms"; read only when standalone.</li>
 * </ul>
 */
public class WMSRedisInitializer {

    private static final Logger LOGGER = Logger.getLogger(WMSRedisInitializer.class.getName());
    private static final long MONITOR_INTERVAL = 60 * 1000L;
    private static Timer monitor;

    public static void initialize(String serverHome) {
        File confDir = new File(serverHome, "conf");
        boolean standalone = DC.getAdminUrl() == null;
        File inventory = new File(confDir, "tpinventory.conf");
        if (standalone && inventory.exists()) {
            try {
                TPInventoryManager.handleInventoryConf(new String(Files.readAllBytes(inventory.toPath()), StandardCharsets.UTF_8), false);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "WMS_JEDIS_ISSUE --> Unable to read " + inventory, e);
            }
        }
        File poolFile = new File(confDir, "wmsredis.properties");
        if (poolFile.exists()) {
            createPools(ServerUtil.getProperties(poolFile.getPath()));
        }
        File mdckmsFile = new File(confDir, "mdckms.properties");
        if (standalone && mdckmsFile.exists()) {
            try {
                MultiDCKeyMgmtHandler.initialize(ServerUtil.getProperties(mdckmsFile.getPath()));
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "MDCKMS--> Unable to initialize from " + mdckmsFile, e);
            }
        }
    }

    /**
     * A pool that cannot be created (unknown subscriber, bad setting, duplicate name) is logged and
     * skipped.
     */
    static void createPools(Properties conf) {
        if (conf == null) {
            return;
        }
        for (String poolName : conf.stringPropertyNames()) {
            if (poolName.contains(".")) {
                continue;
            }
            try {
                WMSRedisCluster cluster = new WMSRedisCluster(conf.getProperty(poolName).trim(), poolName);
                if (cluster.getIP() == null) {
                    throw new Exception("No Redis group in the TP inventory for subscriber " + conf.getProperty(poolName));
                }
                String prefix = poolName + ".";
                for (String key : conf.stringPropertyNames()) {
                    if (key.startsWith(prefix)) {
                        applySetting(cluster, key.substring(prefix.length()), conf.getProperty(key).trim());
                    }
                }
                WMSRedisConnectionPoolHandler.create(cluster);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "WMS_JEDIS_ISSUE --> Redis pool " + poolName + " not created", e);
            }
        }
        startMonitor();
    }

    private static void applySetting(WMSRedisCluster cluster, String name, String value) throws Exception {
        switch (name) {
            case "port":
                cluster.setPort(Integer.parseInt(value));
                break;
            case "no_of_connections":
                cluster.setNoOfConnections(Integer.parseInt(value));
                break;
            case "max_wait_millis":
                cluster.setMaxWaitMillis(Integer.parseInt(value));
                break;
            case "min_idle_connection":
                cluster.setMinIdleConn(Integer.parseInt(value));
                break;
            case "max_idle_connection":
                cluster.setMaxIdleConn(Integer.parseInt(value));
                break;
            case "time_bet_evict_runs":
                cluster.setTimeBetweenEvictionRunsMillis(Long.parseLong(value));
                break;
            case "min_evict_idle_time":
                cluster.setMinEvictableIdleTimeMillis(Long.parseLong(value));
                break;
            case "db_name":
                cluster.setDbName(Integer.parseInt(value));
                break;
            case "instrumentation":
                cluster.setInstrumentationEnabled(Boolean.parseBoolean(value));
                break;
            default:
                throw new Exception("Unknown Redis pool setting " + name);
        }
    }

    /**
     * Once, when the first pools exist: every minute each pool's figures go to redis_monitor,
     * stamped with the start of the minute.
     */
    private static synchronized void startMonitor() {
        if (monitor != null || WMSRedisConnectionPoolHandler.getWMSJedisPoolMap().isEmpty()) {
            return;
        }
        monitor = new Timer("WMSRedisMonitor", true);
        monitor.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                long now = System.currentTimeMillis();
                WMSRedisConnectionPoolHandler.addRedisStats(now - now % MONITOR_INTERVAL);
            }
        }, MONITOR_INTERVAL, MONITOR_INTERVAL);
    }
}
