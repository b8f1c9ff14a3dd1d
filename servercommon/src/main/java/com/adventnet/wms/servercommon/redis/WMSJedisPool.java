/*
 * Wraps a JedisPool: each getWMSResource call borrows a new connection and wraps it in a WMSJedis,
 * and destroy shuts the pool down.
 */
package com.adventnet.wms.servercommon.redis;

import redis.clients.jedis.JedisPool;

public class WMSJedisPool {

    JedisPool jedisPool = null;

    public WMSJedisPool(JedisPool finalJedislPool){
       jedisPool = finalJedislPool;
    }

    public void destroy() {
        jedisPool.destroy();
    }

    public WMSJedis getWMSResource() {
        return new WMSJedis(jedisPool.getResource());
    }

    public JedisPool getJedisPool() {
        return jedisPool;
    }
}
