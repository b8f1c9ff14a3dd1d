/*
 * Holds the connection settings for one named Redis pool: the cluster IP, looked up once in
 * TPInventory when the object is built, plus port, pool sizing, wait, eviction, database index and
 * an instrumentation flag, which start at fixed defaults. Setters return the same object, so
 * overrides can be chained after construction. WMSRedisConnectionPoolHandler reads these values
 * when it builds a pool and keys its registry by the pool name, so changes made after create reach
 * the pool only through reInitialize.
 */
package com.adventnet.wms.servercommon.redis;

import com.adventnet.wms.common.CommonUtil;
import com.adventnet.wms.common.exception.WMSException;
import com.adventnet.wms.servercommon.grid.TPInventoryManager;
import com.adventnet.wms.servercommon.grid.tpinventory.RedisCluster;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WMSRedisCluster {
    private static final Logger LOGGER = Logger.getLogger(WMSRedisCluster.class.getName());
    /**
     * Both names are fixed at construction; poolName is the key the handler uses in both of its
     * maps, so create rejects a second object with the same pool name.
     */
    private final String clusterName;
    private final String poolName;
    /**
     * Set only by the constructor from the first inventory entry; with no setter, it stays the
     * same for the object's life.
     */
    private String ip;
    private int port;                     /* default Redis Port */
    private int noOfConnections;           /* default Connection Pool Size */
    private int maxWaitMillis;             /* default Max Wait Millis for Jedis Connection */
    private int minIdleConn;           /* default Min Idle Conn */
    private int maxIdleConn;           /* default Max Idle Conn */
    private long timeBetweenEvictionRunsMillis; /* default Time Between Eviction Runs Millis */
    private long minEvictableIdleTimeMillis;    /* default Min Evict Idle Time Millis */
    private int dbName;                 /* default Redis DB index */
    private boolean instrumentationEnabled;
    /**
     * Creates the cluster with default pool settings and resolves its IP from TPInventory.
     */
    public WMSRedisCluster(String clusterName, String poolName) throws WMSException {
        // Defaults are assigned before the inventory lookup; with these values a pool allows 50
        // connections, waits up to 10000 ms to borrow, and targets 10 minimum and 20 maximum idle
        // connections.
        this.port = 26379;
        this.noOfConnections = 50;
        this.maxWaitMillis = 10000;
        this.minIdleConn = 10;
        this.maxIdleConn = 20;
        // In the commons-pool config that JedisPoolConfig extends, a non-positive interval means
        // no idle evictor thread runs; the 1800000 ms on the next line is 30 minutes.
        this.timeBetweenEvictionRunsMillis = -1L;
        this.minEvictableIdleTimeMillis = 1800000L;
        // Passed as the database index to JedisPool, so connections from the pool use database 2
        // unless this is overridden before create.
        this.dbName = 2;
        this.instrumentationEnabled = false;
        this.clusterName = clusterName;
        this.poolName = poolName;
        try {
            // Only the first cluster returned for this name is used. If the list is empty, a
            // WMSException is thrown here.
            List<RedisCluster> redisClusterList = TPInventoryManager.Redis.getClusters(clusterName);
            if (!CommonUtil.isEmpty(redisClusterList)) {
                RedisCluster cluster = redisClusterList.get(0);
                this.ip = cluster.getClusterIP();
            } else {
                throw new WMSException(clusterName + " cluster not found in TPInventory");
            }
        }
        catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "WMS_JEDIS_ISSUE --> [Error during creatingRedisCluster][clusterName : " + clusterName + "][poolName : " + poolName + "]", ex);
            throw new WMSException(clusterName + " cluster not found in TPInventory");
        }
    }
    
    public String getClusterName() {
        return this.clusterName;
    }
    
    public String getPoolName() {
        return this.poolName;
    }
    
    /**
     * Returns the IP resolved from the inventory at construction.
     */
    public String getIP() {
        return ip;
    }
    
    public int getPort() {
        return this.port;
    }
    
    /**
     * Setters like this one change only this object; a pool already built by create keeps its old
     * settings until reInitialize rebuilds it.
     */
    public WMSRedisCluster setPort(int port) {
        this.port = port;
        return this;
    }
    
    public int getNoOfConnections() {
        return this.noOfConnections;
    }
    
    public WMSRedisCluster setNoOfConnections(int noOfConnections) {
        this.noOfConnections = noOfConnections;
        return this;
    }
    
    public int getMaxWaitMillis() {
        return this.maxWaitMillis;
    }
    
    public WMSRedisCluster setMaxWaitMillis(int maxWaitMillis) {
        this.maxWaitMillis = maxWaitMillis;
        return this;
    }
    
    public int getMinIdleConn() {
        return this.minIdleConn;
    }
    
    public WMSRedisCluster setMinIdleConn(int minIdleConn) {
        this.minIdleConn = minIdleConn;
        return this;
    }
    
    public int getMaxIdleConn() {
        return this.maxIdleConn;
    }
    
    public WMSRedisCluster setMaxIdleConn(int maxIdleConn) {
        this.maxIdleConn = maxIdleConn;
        return this;
    }
    
    public long getTimeBetweenEvictionRunsMillis() {
        return this.timeBetweenEvictionRunsMillis;
    }
    
    public WMSRedisCluster setTimeBetweenEvictionRunsMillis(long timeBetweenEvictionRunsMillis) {
        this.timeBetweenEvictionRunsMillis = timeBetweenEvictionRunsMillis;
        return this;
    }
    
    public long getMinEvictableIdleTimeMillis() {
        return this.minEvictableIdleTimeMillis;
    }
    
    public WMSRedisCluster setMinEvictableIdleTimeMillis(long minEvictableIdleTimeMillis) {
        this.minEvictableIdleTimeMillis = minEvictableIdleTimeMillis;
        return this;
    }
    
    public int getDbName() {
        return this.dbName;
    }
    
    public WMSRedisCluster setDbName(int dbName) {
        this.dbName = dbName;
        return this;
    }
    
    public boolean isInstrumentationEnabled() {
        return this.instrumentationEnabled;
    }
    
    /**
     * Read by getRedisConnection on every call, so toggling it affects the next borrowed
     * connection without rebuilding the pool.
     */
    public WMSRedisCluster setInstrumentationEnabled(boolean instrumentationEnabled) {
        this.instrumentationEnabled = instrumentationEnabled;
        return this;
    }
    
    @Override
    public String toString() {
        // Lists ten settings; the database index and instrumentation flag are left out, and the
        // two eviction values appear in the opposite order to getHash.
        return "Redis Cluster"
                + "\ncluster_name\t\t: " +  this.getClusterName()
                + "\npool_name\t\t: " + this.getPoolName()
                + "\nip\t\t\t: " + this.getIP()
                + "\nport\t\t\t: " + this.getPort()
                + "\nno_of_connections\t: " + this.getNoOfConnections()
                + "\nmax_wait_millis\t: " + this.getMaxWaitMillis()
                + "\nmin_idle_connection\t: " + this.getMinIdleConn()
                + "\nmax_idle_connection\t: " + this.getMaxIdleConn()
                + "\nmin_evict_idle_time    : " + this.getMinEvictableIdleTimeMillis()
                + "\ntime_bet_evict_runs\t: " + this.getTimeBetweenEvictionRunsMillis();
    }
    
    /**
     * Hashtable representation of Redis Cluster.
     *
     * @return Hashtable
     */
    public Hashtable<String, Object> getHash() {
        // Hashtable rejects null values, so a null cluster name, pool name or IP makes the
        // matching put throw NullPointerException.
        final Hashtable<String, Object> hash = new Hashtable<>();
        hash.put("cluster_name", this.getClusterName());
        hash.put("pool_name", this.getPoolName());
        hash.put("ip", this.getIP());
        hash.put("port", this.getPort());
        hash.put("no_of_connections", this.getNoOfConnections());
        hash.put("max_wait_millis", this.getMaxWaitMillis());
        hash.put("min_idle_connection", this.getMinIdleConn());
        hash.put("max_idle_connection", this.getMaxIdleConn());
        hash.put("time_bet_evict_runs", this.getTimeBetweenEvictionRunsMillis());
        hash.put("min_evict_idle_time", this.getMinEvictableIdleTimeMillis());
        // Hashtable keeps no iteration order, so _order carries the display order of the ten other
        // keys, making eleven entries in all.
        hash.put("_order", Arrays.asList(new String[] { "cluster_name", "pool_name", "ip", "port", "no_of_connections", "max_wait_millis", "min_idle_connection", "max_idle_connection", "time_bet_evict_runs", "min_evict_idle_time" }));
        return hash;
    }
}
