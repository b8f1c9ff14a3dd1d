package com.adventnet.wms.servercommon.components.scn.als;

import com.adventnet.wms.servercommon.redis.WMSJedis;

/**
 * The Redis connections SCN keeps its subscriber and WCP connection records in, supplied by the
 * application to ServiceCBNotificationManager.initialise: a connection is borrowed for each
 * command and returned after it.
 */
public interface SCBRedisHandler {

    WMSJedis getRedisConnection() throws Exception;

    void returnRedisConnection(WMSJedis jedis);
}
