/*
 * Keeps a process-wide registry of Jedis pools in two concurrent maps keyed by pool name, one
 * holding the WMSRedisCluster settings and one the WMSJedisPool built from them. create must run
 * for a pool before getRedisConnection, which borrows a connection and, when instrumentation is
 * on, wraps it and times the borrow; returnRedis closes it to hand it back. reInitialize rebuilds
 * a registered pool, and addRedisStats sends each pool's usage counters to StatsDB.
 */
package com.adventnet.wms.servercommon.redis;

import com.adventnet.wms.common.exception.WMSException;
import com.adventnet.wms.servercommon.dc.DC;
import com.adventnet.wms.servercommon.stats.influx.StatsDB;
import com.zoho.instrument.redis.RedisConnectionCall;
import com.zoho.redis.instrument.WrappedJedis;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

public class WMSRedisConnectionPoolHandler {
    private static final Logger LOGGER = Logger.getLogger(WMSRedisConnectionPoolHandler.class.getName());
    /**
     * create fills both maps and reInitialize empties both, so a settled pool name has an entry in
     * each.
     */
    private static final Map<String , WMSJedisPool> POOLNAME_VS_JEDISPOOL = new ConcurrentHashMap<>();
    private static final Map<String , WMSRedisCluster> POOLNAME_VS_REDISCLUSTER = new ConcurrentHashMap<>();

    public static void create(WMSRedisCluster wmsRedisCluster) throws WMSException {
        // A null cluster is ignored: no pool is built and no exception is thrown.
        if(wmsRedisCluster!=null) {
            String poolName = wmsRedisCluster.getPoolName();
            int noOfConnections = wmsRedisCluster.getNoOfConnections();
            int maxWaitMillis = wmsRedisCluster.getMaxWaitMillis();
            int dbName = wmsRedisCluster.getDbName();

            JedisPoolConfig jpc = new JedisPoolConfig();
            // With the defaults this caps the pool at 50 connections; a borrow beyond that waits
            // up to maxWaitMillis before it fails.
            jpc.setMaxTotal(noOfConnections);

            jpc.setMaxWaitMillis(maxWaitMillis);
            jpc.setMinIdle(wmsRedisCluster.getMinIdleConn());
            jpc.setMaxIdle(wmsRedisCluster.getMaxIdleConn());
            jpc.setTimeBetweenEvictionRunsMillis(wmsRedisCluster.getTimeBetweenEvictionRunsMillis());
            jpc.setMinEvictableIdleTimeMillis(wmsRedisCluster.getMinEvictableIdleTimeMillis());
            // In this Jedis constructor the fourth argument is the socket timeout, so
            // maxWaitMillis serves as both borrow wait and read timeout (logged as readTimeoutMS);
            // the null password sends no AUTH.
            JedisPool jedisPool =new JedisPool(jpc, wmsRedisCluster.getIP(), wmsRedisCluster.getPort(), maxWaitMillis,null, dbName);
            WMSJedisPool wmsJedisPool = new WMSJedisPool(jedisPool);
            // The check runs after the JedisPool is built, so a duplicate name destroys that new
            // pool before throwing. The check and the puts are not atomic, so
            // concurrent calls with the same name can both pass.
            if (POOLNAME_VS_REDISCLUSTER.containsKey(poolName) || POOLNAME_VS_JEDISPOOL.containsKey(poolName)) {
                wmsJedisPool.destroy();
                throw new WMSException("poolName : ["+poolName+"] already exists, while creating WMSRedisConnectionPool");
            }

            // The settings object is stored as given, so later setter calls on it show up in
            // lookups and stats but not in the pool already built.
            POOLNAME_VS_REDISCLUSTER.put(poolName, wmsRedisCluster);
            POOLNAME_VS_JEDISPOOL.put(poolName, wmsJedisPool);
            LOGGER.log(Level.INFO, "Initialising Redis Cluster [cluster : {0}][wnet : {1}:{2}][noOfConnections : {3}][readTimeoutMS : {4}][minIdleTime : {5}][maxIdleTime : {6}]", new Object[] { wmsRedisCluster.getClusterName(), wmsRedisCluster.getIP(), wmsRedisCluster.getPort(), noOfConnections, maxWaitMillis, wmsRedisCluster.getMinIdleConn(), wmsRedisCluster.getMaxIdleConn() });
        }
    }

    protected static void reInitialize(WMSRedisCluster wmsRedisCluster) throws Exception {
        // Acts only when both maps hold the name; otherwise the call does nothing.
        if(POOLNAME_VS_REDISCLUSTER.containsKey(wmsRedisCluster.getPoolName()) && POOLNAME_VS_JEDISPOOL.containsKey(wmsRedisCluster.getPoolName()) ){
            POOLNAME_VS_REDISCLUSTER.remove(wmsRedisCluster.getPoolName());
            WMSJedisPool wmsJedisPool =  POOLNAME_VS_JEDISPOOL.remove(wmsRedisCluster.getPoolName());
            // The old pool is destroyed before create runs, so in between getRedisConnection for
            // this name throws, and if create fails the name stays unregistered.
            wmsJedisPool.destroy();
            create(wmsRedisCluster);
        }
    }

    private static WMSJedis instrumentJedis(final Jedis jedis,String ip, String poolName){        
        WrappedJedis wrappedJedis = new WrappedJedis(jedis,ip, poolName);
        return new WMSJedis(wrappedJedis);
    }
    public static WMSJedis getRedisConnection(final WMSRedisCluster wmsRedisCluster) throws Exception {
        final String poolName = wmsRedisCluster.getPoolName();
        WMSJedis wmsJedis;
        if (!POOLNAME_VS_JEDISPOOL.containsKey(poolName)) {
            throw new Exception("Redis connection pool is not initialized. Initialize it and get the connection. Pool:" + poolName);
        }
        final WMSJedisPool wmsJedisPool = POOLNAME_VS_JEDISPOOL.get(wmsRedisCluster.getPoolName());
        // Instrumentation, IP and database come from the object passed in, not the registered one.
        if(!wmsRedisCluster.isInstrumentationEnabled()){
            wmsJedis = wmsJedisPool.getWMSResource();
            return wmsJedis;
        }
        RedisConnectionCall call = RedisConnectionCall.newInstance(wmsRedisCluster.getIP(), poolName, wmsRedisCluster.getDbName());
        try {
            call.start();
            // Takes the underlying Jedis of a pooled WMSJedis and wraps it with the IP and pool
            // name; the timing covers only the borrow and wrap, and a failure is recorded through
            // complete(ex) before being rethrown.
            wmsJedis = instrumentJedis(wmsJedisPool.getWMSResource().getJResource(),wmsRedisCluster.getIP(), wmsRedisCluster.getPoolName());
    	   call.complete();
            return  wmsJedis;
        }
        catch(Exception ex){
            call.complete(ex);
            throw ex;
        }
    }
    
    
    //When we close an Jedis instance, it is returned to the pool which it borrowed from.
    public static void returnRedis(WMSRedisCluster wmsRedisCluster, WMSJedis wmsJedis) {
        try {
            // A null connection is skipped, and close failures are logged rather than thrown.
            if (wmsJedis != null) {
                wmsJedis.close();
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception returning redis connection to pool:" + wmsRedisCluster.getPoolName(), ex);
        }
    }

    public static WMSRedisCluster getWMSRedisClusterObj(String poolName) {
        return POOLNAME_VS_REDISCLUSTER.getOrDefault(poolName, null);
    }

    public static Map<String , WMSRedisCluster> getWMSRedisClusterMap(){
        // Returns the live map rather than a copy, so changes made through it alter the registry.
        return POOLNAME_VS_REDISCLUSTER;
    }

    public static WMSJedisPool getWMSJedisPoolObj(String poolName) {
        return POOLNAME_VS_JEDISPOOL.getOrDefault(poolName, null);
    }

    public static Map<String, WMSJedisPool> getWMSJedisPoolMap(){
        return POOLNAME_VS_JEDISPOOL;
    }

    public static void addRedisStats(long timeKey) {

        // ConcurrentHashMap key iteration is weakly consistent, so pools created or removed during
        // the loop may or may not be visited, and no ConcurrentModificationException is thrown.
        for (String pName : POOLNAME_VS_JEDISPOOL.keySet()) {
            WMSRedisCluster wmsRedisCluster = getWMSRedisClusterObj(pName);
            WMSJedisPool wmsJedisPool = getWMSJedisPoolObj(pName);

            if (wmsRedisCluster != null && wmsJedisPool != null) {
                try {
                    JedisPool jedisPool = wmsJedisPool.getJedisPool();

                    // Each pool yields one point with its IP, server type, idle limits, active,
                    // idle and waiting counts, max and mean borrow wait and database index; an
                    // exception here is logged and the loop moves on.
                    StatsDB.addDataInstant(timeKey,"redis_monitor",wmsRedisCluster.getIP(),DC.getServertype(),wmsRedisCluster.getMaxIdleConn(),wmsRedisCluster.getMinIdleConn(),jedisPool.getNumActive(),jedisPool.getNumIdle(),jedisPool.getNumWaiters(),jedisPool.getMaxBorrowWaitTimeMillis(),jedisPool.getMeanBorrowWaitTimeMillis(),wmsRedisCluster.getDbName(),1);
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE,"REDIS_MONITOR --> addRedisStats [Exception][pName : "+pName+"]",e);
                }

            } else {
                LOGGER.info("REDIS_MONITOR --> [pName : " + pName + "] not found");
                // A missing counterpart, for example during reInitialize, skips only this pool;
                // the remaining pools still get stats for this time key.
                continue;
            }
        }
    }

}
