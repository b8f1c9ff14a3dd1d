package com.adventnet.wms.servercommon.components.scn.als.redis;

import com.adventnet.wms.servercommon.components.scn.als.SCBRedisHandler;
import com.adventnet.wms.servercommon.redis.WMSJedis;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The Redis commands of SCN (SCB_SUBINFO_* subscriber hashes, SCB_WCP_* connection hashes and
 * pid keys), each on a connection borrowed from the handler given to initialize and returned
 * after it. A command that fails, or one made before initialize, throws IllegalStateException.
 */
public class SCBRedisUtil {

    private static final Logger LOGGER = Logger.getLogger(SCBRedisUtil.class.getName());
    private static volatile SCBRedisHandler redisHandler;

    public static void initialize(SCBRedisHandler handler) {
        if (handler == null) {
            throw new IllegalArgumentException("SCBRedisHandler is null");
        }
        redisHandler = handler;
    }

    private interface Command<T> {
        T run(WMSJedis jedis);
    }

    private static <T> T execute(String name, String key, Command<T> command) {
        SCBRedisHandler handler = redisHandler;
        if (handler == null) {
            throw new IllegalStateException("SCBRedisUtil is not initialized");
        }
        WMSJedis jedis = null;
        try {
            jedis = handler.getRedisConnection();
            return command.run(jedis);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "SCN --> Redis " + name + " failed key = " + key, e);
            throw new IllegalStateException("SCN Redis " + name + " failed for " + key, e);
        } finally {
            if (jedis != null) {
                handler.returnRedisConnection(jedis);
            }
        }
    }

    public static void hset(String key, String field, String value) {
        execute("hset", key, jedis -> jedis.hset(key, field, value));
    }

    public static void hdel(String key, String field) {
        execute("hdel", key, jedis -> jedis.hdel(key, field));
    }

    /** Every field of the hash; empty when the key is not there. */
    public static Map<String, String> hgetALL(String key) {
        return execute("hgetAll", key, jedis -> jedis.hgetAll(key));
    }

    public static void set(String key, String value) {
        execute("set", key, jedis -> jedis.set(key, value));
    }

    /** Null when the key is not there. */
    public static String get(String key) {
        return execute("get", key, jedis -> jedis.get(key));
    }

    public static void delete(String key) {
        execute("del", key, jedis -> jedis.del(key));
    }
}
