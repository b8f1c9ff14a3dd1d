/*
 * Stores ownership records as Redis hashes in database index 5 through one shared static
 * JedisPool. Each record becomes a hash of six named fields, with follower DCs joined by commas,
 * and reading converts the hash back. initialize must run before add, remove or lookup, or the
 * pool field is null. Each operation borrows a connection and returns it in finally through
 * returnRedis.
 */
package com.adventnet.wms.servercommon.components.mdckms;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

/**
 * RedisManager for add, lookup and remove 
 */
public class RedisManager {

    private static final Logger LOGGER = Logger.getLogger(RedisManager.class.getName());
    private static final int DB_INDEX = 5;

    /**
     * Shared by every operation; reInitialize swaps it for a new pool.
     */
    private static JedisPool jedisPool = null;

    private static final String SEQUENCE_ID = "SEQUENCEID";

    private static final String STATE_CHANGE_TIME = "STATECHANGETIME";

    private static final String APP_UUID = "APPUUID";

    private static final String STATE = "STATE";

    private static final String OWNER_DC = "OWNERDC";

    private static final String FOLLOWER_DC = "FOLLOWERDC";

    private static final String FOLLOWER_DC_DELIMITER = ",";


    protected static void initialize(final Properties jedisProp) throws Exception { 
        try
        {
            LOGGER.log(Level.INFO, "RedisManager sc, jedisProp: {0}",new Object[]{jedisProp.keySet()});
            JedisPoolConfig jpc=new JedisPoolConfig();
            // No password is passed. A missing port or timeout makes parseInt throw
            // NumberFormatException, which is logged and rethrown.
            jedisPool=new JedisPool(jpc, jedisProp.getProperty(MultiDCKeyMgmtConfHandler.REDIS_CLUSTERIP), Integer.parseInt(jedisProp.getProperty(MultiDCKeyMgmtConfHandler.REDIS_PORT)), Integer.parseInt(jedisProp.getProperty(MultiDCKeyMgmtConfHandler.REDIS_TIMEOUT)), null, DB_INDEX);
        }
        catch(Exception  e)
        {
            LOGGER.log(Level.SEVERE, "Error while initializing RedisConnection pool", e);
            throw e;
        }
    } 

    protected static void reInitialize(Properties jedisProp) throws Exception {
        // The old pool is destroyed only after the new one is built. If initialize fails, the
        // field still points to the old, usable pool.
        JedisPool oldPool = jedisPool;
        initialize(jedisProp);
        if(oldPool != null && oldPool != jedisPool) oldPool.destroy();
    }

    protected static void add(String key, final OwnershipObject ownershipObject) throws Exception
    {
        Map<String, String> mapValues = getMapValues(ownershipObject);
        // an object with no followers writes an empty follower field, so no older followers stay
        mapValues.putIfAbsent(FOLLOWER_DC, "");
        add(key, mapValues);
    }

    protected static void add(String key, Map<String,String> ownershipObjectMap)  throws Exception {
        Jedis jedis = jedisPool.getResource();
        try {
            // hmset writes only the given fields; any other fields already in the hash stay.
            jedis.hmset(key, ownershipObjectMap);
        } finally {
            returnRedis(jedis);
        }
    }

    public static void remove(final String key) throws Exception  {
        Jedis jedis = jedisPool.getResource();
        try {
            // Deletes the whole hash; a missing key is not an error.
            jedis.del(key);
        } finally {
            returnRedis(jedis);
        }
    }

    protected static OwnershipObject lookup(String key) throws Exception
    {
        Jedis jedis = jedisPool.getResource();
        Map<String, String> mapValues;
        try {
            // hgetAll gives an empty map for a missing key, which converts to null below.
            mapValues = jedis.hgetAll(key);
        } finally {
            returnRedis(jedis);
        }
        return convertMapToOwnershipObject(mapValues);
    }

    protected static OwnershipObject convertMapToOwnershipObject( Map<String, String> mapValues) {
        // A hash missing any numeric field throws NumberFormatException. appUUIDBeforeStateChange
        // is not stored, so read-back objects hold 0 there.
        if(mapValues.size() == 0) return null;
        return new OwnershipObject(Long.parseLong(mapValues.get(SEQUENCE_ID)),Long.parseLong(mapValues.get(STATE_CHANGE_TIME)),Long.parseLong(mapValues.get(APP_UUID)),OwnershipObject.getOwnershipState(mapValues.get(STATE)),mapValues.get(OWNER_DC),getFollowerDC(mapValues.get(FOLLOWER_DC)));
    }

    protected static Map<String, String> getMapValues(final OwnershipObject ownershipObject) {
        Map<String, String> mapValues = new HashMap<>(6);
        mapValues.put(OWNER_DC, ownershipObject.getOwnerDC());
        mapValues.put(SEQUENCE_ID, String.valueOf(ownershipObject.getSequenceID()));
        mapValues.put(STATE_CHANGE_TIME, String.valueOf(ownershipObject.getStateChangeTime()));
        mapValues.put(APP_UUID, String.valueOf(ownershipObject.getAppUUID()));
        mapValues.put(STATE, ownershipObject.getState().name());
        // Null followers leave the field out; the object form of add then writes it as empty.
        if(ownershipObject.getFollowerDC() != null) mapValues.put(FOLLOWER_DC, getFollowerDcAsString(ownershipObject.getFollowerDC()));
        return mapValues;
    }

    private static Set<String> getFollowerDC(final String followerDCList) {
        if(followerDCList == null || followerDCList.isEmpty()) return null;
        // Example: "dc1,dc2" gives {dc1, dc2}; null or empty gives null, so no followers read back
        // as null rather than an empty set.
        return Stream.of(followerDCList.split(FOLLOWER_DC_DELIMITER)).collect(Collectors.toSet());
    }

    private static String getFollowerDcAsString(final Set<String> followerDC) {
        // An empty set joins to "", which reads back as null.
        return String.join(FOLLOWER_DC_DELIMITER, followerDC);
    }

    public static void returnRedis(Jedis jedis) {
        try {
            if(jedis != null) {
                // Closing a pooled Jedis hands it back to its pool. Failures are logged, not
                // thrown, so they never replace the operation's own result or exception.
                jedis.close();
            }
        } catch(Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception returning redis connection to pool mdckms:",ex);
        }
    }
}
