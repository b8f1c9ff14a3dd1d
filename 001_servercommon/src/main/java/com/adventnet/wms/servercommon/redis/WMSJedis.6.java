package com.adventnet.wms.servercommon.redis;

import com.adventnet.wms.servercommon.dc.DC;
import com.adventnet.wms.servercommon.stats.influx.StatsDB;

import java.util.List;
import java.util.Map;
import redis.clients.jedis.ClusterReset;
import redis.clients.jedis.GeoCoordinate;
import redis.clients.jedis.GeoUnit;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPoolAbstract;
import redis.clients.jedis.ScanParams;
import redis.clients.jedis.ScanResult;
import redis.clients.jedis.Tuple;

/**
 * Wrappers around Jedis commands that time each call, record usage and
 * errors to StatsDB, and delegate to the wrapped Jedis instance.
 */
public class WMSJedis {

	/**
	 * Every wrapper below reads this instance's client host for its stats tag, so all calls on one
	 * WMSJedis are attributed to a single host.
	 */
	private final Jedis jedis;

	/**
	 * The cursor starts at "0", and a full scan ends when the returned cursor is "0" again. Each
	 * call is timed separately, so one logical scan appears as many usage entries.
	 */
	public ScanResult<String> sscan(final String key, final String cursor, final ScanParams params) {
		// The duration comes from wall-clock milliseconds, so a system clock adjustment during the
		// call can yield a skewed or negative value. Calls under one millisecond record as 0.
		long startTime = System.currentTimeMillis();
		try
		{
			return jedis.sscan(key, cursor, params);
		}
		catch(Exception ex)
		{
			// The host lookup and StatsDB call run before the rethrow. If either of them throws,
			// that exception replaces the Redis one and the caller never sees the original
			// failure.
			StatsDB.addData("redis_error", jedis.getClient().getHost(), "sscan", DC.getServertype(), ex.getMessage(), 1);
			// This rethrow compiles without a throws clause because the try body can only raise
			// unchecked exceptions. Adding a call that throws a checked exception would change
			// this method's signature.
			throw ex;
		}
		finally
		{
			// This runs on success and on failure, so a failed call is counted in both
			// "redis_usage" and "redis_error". Error rates should be computed against usage counts
			// with that overlap in mind.
			StatsDB.addData("redis_usage", jedis.getClient().getHost(), "sscan", DC.getServertype(), System.currentTimeMillis()-startTime, 1);
		}
	}

	/**
	 * Both zscan overloads report under the same "zscan" tag, so stats cannot tell them apart. The
	 * same applies to pfcount, geoadd and geodist.
	 */
	public ScanResult<Tuple> zscan(final String key, final String cursor) {
		long startTime = System.currentTimeMillis();
		try
		{
			return jedis.zscan(key, cursor);
		}
		catch(Exception ex)
		{
			StatsDB.addData("redis_error", jedis.getClient().getHost(), "zscan", DC.getServertype(), ex.getMessage(), 1);
			throw ex;
		}
		finally
		{
			StatsDB.addData("redis_usage", jedis.getClient().getHost(), "zscan", DC.getServertype(), System.currentTimeMillis()-startTime, 1);
		}
	}

	public ScanResult<Tuple> zscan(final String key, final String cursor, final ScanParams params) {
		long startTime = System.currentTimeMillis();
		try
		{
			return jedis.zscan(key, cursor, params);
		}
		catch(Exception ex)
		{
			StatsDB.addData("redis_error", jedis.getClient().getHost(), "zscan", DC.getServertype(), ex.getMessage(), 1);
			throw ex;
		}
		finally
		{
			StatsDB.addData("redis_usage", jedis.getClient().getHost(), "zscan", DC.getServertype(), System.currentTimeMillis()-startTime, 1);
		}
	}

	public String clusterNodes() {
		long startTime = System.currentTimeMillis();
		try
		{
			return jedis.clusterNodes();
		}
		catch(Exception ex)
		{
			StatsDB.addData("redis_error", jedis.getClient().getHost(), "clusterNodes", DC.getServertype(), ex.getMessage(), 1);
			throw ex;
		}
		finally
		{
			StatsDB.addData("redis_usage", jedis.getClient().getHost(), "clusterNodes", DC.getServertype(), System.currentTimeMillis()-startTime, 1);
		}
	}

	/**
	 * READONLY applies to this connection only, so it must be issued on the same underlying Jedis
	 * that later serves the reads.
	 */
	public String readonly() {
		long startTime = System.currentTimeMillis();
		try
		{
			return jedis.readonly();
		}
		catch(Exception ex)
		{
			StatsDB.addData("redis_error", jedis.getClient().getHost(), "readonly", DC.getServertype(), ex.getMessage(), 1);
			throw ex;
		}
		finally
		{
			StatsDB.addData("redis_usage", jedis.getClient().getHost(), "readonly", DC.getServertype(), System.currentTimeMillis()-startTime, 1);
		}
	}

	public String clusterMeet(final String ip, final int port) {
		long startTime = System.currentTimeMillis();
		try
		{
			return jedis.clusterMeet(ip, port);
		}
		catch(Exception ex)
		{
			StatsDB.addData("redis_error", jedis.getClient().getHost(), "clusterMeet", DC.getServertype(), ex.getMessage(), 1);
			throw ex;
		}
		finally
		{
			StatsDB.addData("redis_usage", jedis.getClient().getHost(), "clusterMeet", DC.getServertype(), System.currentTimeMillis()-startTime, 1);
		}
	}

	/**
	 * This delegates directly, and a reset on the wrong node is still recorded only as ordinary
	 * usage.
	 */
	public String clusterReset(final ClusterReset resetType) {
		long startTime = System.currentTimeMillis();
		try
		{
			return jedis.clusterReset(resetType);
		}
		catch(Exception ex)
		{
			StatsDB.addData("redis_error", jedis.getClient().getHost(), "clusterReset", DC.getServertype(), ex.getMessage(), 1);
			throw ex;
		}
		finally
		{
			StatsDB.addData("redis_usage", jedis.getClient().getHost(), "clusterReset", DC.getServertype(), System.currentTimeMillis()-startTime, 1);
		}
	}

	/**
	 * The slot array is forwarded unchanged. An empty varargs call still reaches Redis, and any
	 * rejection is recorded as an error and rethrown.
	 */
	public String clusterAddSlots(final int ... slots) {
		long startTime = System.currentTimeMillis();
		try
		{
			return jedis.clusterAddSlots(slots);
		}
		catch(Exception ex)
		{
			StatsDB.addData("redis_error", jedis.getClient().getHost(), "clusterAddSlots", DC.getServertype(), ex.getMessage(), 1);
			throw ex;
		}
		finally
		{
			StatsDB.addData("redis_usage", jedis.getClient().getHost(), "clusterAddSlots", DC.getServertype(), System.currentTimeMillis()-startTime, 1);
		}
	}

	public String clusterDelSlots(final int ... slots) {
		long startTime = System.currentTimeMillis();
		try
		{
			return jedis.clusterDelSlots(slots);
		}
		catch(Exception ex)
		{
			StatsDB.addData("redis_error", jedis.getClient().getHost(), "clusterDelSlots", DC.getServertype(), ex.getMessage(), 1);
			throw ex;
		}
		finally
		{
			StatsDB.addData("redis_usage", jedis.getClient().getHost(), "clusterDelSlots", DC.getServertype(), System.currentTimeMillis()-startTime, 1);
		}
	}

	public String clusterInfo() {
		long startTime = System.currentTimeMillis();
		try
		{
			return jedis.clusterInfo();
		}
		catch(Exception ex)
		{
			StatsDB.addData("redis_error", jedis.getClient().getHost(), "clusterInfo", DC.getServertype(), ex.getMessage(), 1);
			throw ex;
		}
		finally
		{
			StatsDB.addData("redis_usage", jedis.getClient().getHost(), "clusterInfo", DC.getServertype(), System.currentTimeMillis()-startTime, 1);
		}
	}

	public List<String> clusterGetKeysInSlot(final int slot, final int count) {
		long startTime = System.currentTimeMillis();
		try
		{
			return jedis.clusterGetKeysInSlot(slot, count);
		}
		catch(Exception ex)
		{
			StatsDB.addData("redis_error", jedis.getClient().getHost(), "clusterGetKeysInSlot", DC.getServertype(), ex.getMessage(), 1);
			throw ex;
		}
		finally
		{
			StatsDB.addData("redis_usage", jedis.getClient().getHost(), "clusterGetKeysInSlot", DC.getServertype(), System.currentTimeMillis()-startTime, 1);
		}
	}

	public String clusterSetSlotNode(final int slot, final String nodeId) {
		long startTime = System.currentTimeMillis();
		try
		{
			return jedis.clusterSetSlotNode(slot, nodeId);
		}
		catch(Exception ex)
		{
			StatsDB.addData("redis_error", jedis.getClient().getHost(), "clusterSetSlotNode", DC.getServertype(), ex.getMessage(), 1);
			throw ex;
		}
		finally
		{
			StatsDB.addData("redis_usage", jedis.getClient().getHost(), "clusterSetSlotNode", DC.getServertype(), System.currentTimeMillis()-startTime, 1);
		}
	}

	public String clusterSetSlotMigrating(final int slot, final String nodeId) {
		long startTime = System.currentTimeMillis();
		try
		{
			return jedis.clusterSetSlotMigrating(slot, nodeId);
		}
		catch(Exception ex)
		{
			StatsDB.addData("redis_error", jedis.getClient().getHost(), "clusterSetSlotMigrating", DC.getServertype(), ex.getMessage(), 1);
			throw ex;
		}
		finally
		{
			StatsDB.addData("redis_usage", jedis.getClient().getHost(), "clusterSetSlotMigrating", DC.getServertype(), System.currentTimeMillis()-startTime, 1);
		}
	}

	public String clusterSetSlotImporting(final int slot, final String nodeId) {
		long startTime = System.currentTimeMillis();
		try
		{
			return jedis.clusterSetSlotImporting(slot, nodeId);
		}
		catch(Exception ex)
		{
			StatsDB.addData("redis_error", jedis.getClient().getHost(), "clusterSetSlotImporting", DC.getServertype(), ex.getMessage(), 1);
			throw ex;
		}
		finally
		{
			StatsDB.addData("redis_usage", jedis.getClient().getHost(), "clusterSetSlotImporting", DC.getServertype(), System.currentTimeMillis()-startTime, 1);
		}
	}

	public String clusterSetSlotStable(final int slot) {
		long startTime = System.currentTimeMillis();
		try
		{
			return jedis.clusterSetSlotStable(slot);
		}
		catch(Exception ex)
		{
			StatsDB.addData("redis_error", jedis.getClient().getHost(), "clusterSetSlotStable", DC.getServertype(), ex.getMessage(), 1);
			throw ex;
		}
		finally
		{
			StatsDB.addData("redis_usage", jedis.getClient().getHost(), "clusterSetSlotStable", DC.getServertype(), System.currentTimeMillis()-startTime, 1);
		}
	}

	public String clusterForget(final String nodeId) {
		long startTime = System.currentTimeMillis();
		try
		{
			return jedis.clusterForget(nodeId);
		}
		catch(Exception ex)
		{
			StatsDB.addData("redis_error", jedis.getClient().getHost(), "clusterForget", DC.getServertype(), ex.getMessage(), 1);
			throw ex;
		}
		finally
		{
			StatsDB.addData("redis_usage", jedis.getClient().getHost(), "clusterForget", DC.getServertype(), System.currentTimeMillis()-startTime, 1);
		}
	}

	public String clusterFlushSlots() {
		long startTime = System.currentTimeMillis();
		try
		{
			return jedis.clusterFlushSlots();
		}
		catch(Exception ex)
		{
			StatsDB.addData("redis_error", jedis.getClient().getHost(), "clusterFlushSlots", DC.getServertype(), ex.getMessage(), 1);
			throw ex;
		}
		finally
		{
			StatsDB.addData("redis_usage", jedis.getClient().getHost(), "clusterFlushSlots", DC.getServertype(), System.currentTimeMillis()-startTime, 1);
		}
	}

	/**
	 * This asks the server for the key's slot instead of computing it locally, so every lookup
	 * costs a round trip and a usage entry.
	 */
	public Long clusterKeySlot(final String key) {
		long startTime = System.currentTimeMillis();
		try
		{
			return jedis.clusterKeySlot(key);
		}
		catch(Exception ex)
		{
			StatsDB.addData("redis_error", jedis.getClient().getHost(), "clusterKeySlot", DC.getServertype(), ex.getMessage(), 1);
			throw ex;
		}
		finally
		{
			StatsDB.addData("redis_usage", jedis.getClient().getHost(), "clusterKeySlot", DC.getServertype(), System.currentTimeMillis()-startTime, 1);
		}
	}

	public Long clusterCountKeysInSlot(final int slot) {
		long startTime = System.currentTimeMillis();
		try
		{
			return jedis.clusterCountKeysInSlot(slot);
		}
		catch(Exception ex)
		{
			StatsDB.addData("redis_error", jedis.getClient().getHost(), "clusterCountKeysInSlot", DC.getServertype(), ex.getMessage(), 1);
			throw ex;
		}
		finally
		{
			StatsDB.addData("redis_usage", jedis.getClient().getHost(), "clusterCountKeysInSlot", DC.getServertype(), System.currentTimeMillis()-startTime, 1);
		}
	}

	public String clusterSaveConfig() {
		long startTime = System.currentTimeMillis();
		try
		{
			return jedis.clusterSaveConfig();
		}
		catch(Exception ex)
		{
			StatsDB.addData("redis_error", jedis.getClient().getHost(), "clusterSaveConfig", DC.getServertype(), ex.getMessage(), 1);
			throw ex;
		}
		finally
		{
			StatsDB.addData("redis_usage", jedis.getClient().getHost(), "clusterSaveConfig", DC.getServertype(), System.currentTimeMillis()-startTime, 1);
		}
	}

	public String clusterReplicate(final String nodeId) {
		long startTime = System.currentTimeMillis();
		try
		{
			return jedis.clusterReplicate(nodeId);
		}
		catch(Exception ex)
		{
			StatsDB.addData("redis_error", jedis.getClient().getHost(), "clusterReplicate", DC.getServertype(), ex.getMessage(), 1);
			throw ex;
		}
		finally
		{
			StatsDB.addData("redis_usage", jedis.getClient().getHost(), "clusterReplicate", DC.getServertype(), System.currentTimeMillis()-startTime, 1);
		}
	}

	public List<String> clusterSlaves(final String nodeId) {
		long startTime = System.currentTimeMillis();
		try
		{
			return jedis.clusterSlaves(nodeId);
		}
		catch(Exception ex)
		{
			StatsDB.addData("redis_error", jedis.getClient().getHost(), "clusterSlaves", DC.getServertype(), ex.getMessage(), 1);
			throw ex;
		}
		finally
		{
			StatsDB.addData("redis_usage", jedis.getClient().getHost(), "clusterSlaves", DC.getServertype(), System.currentTimeMillis()-startTime, 1);
		}
	}

	public String clusterFailover() {
		long startTime = System.currentTimeMillis();
		try
		{
			return jedis.clusterFailover();
		}
		catch(Exception ex)
		{
			StatsDB.addData("redis_error", jedis.getClient().getHost(), "clusterFailover", DC.getServertype(), ex.getMessage(), 1);
			throw ex;
		}
		finally
		{
			StatsDB.addData("redis_usage", jedis.getClient().getHost(), "clusterFailover", DC.getServertype(), System.currentTimeMillis()-startTime, 1);
		}
	}

	public List<Object> clusterSlots() {
		long startTime = System.currentTimeMillis();
		try
		{
			return jedis.clusterSlots();
		}
		catch(Exception ex)
		{
			StatsDB.addData("redis_error", jedis.getClient().getHost(), "clusterSlots", DC.getServertype(), ex.getMessage(), 1);
			throw ex;
		}
		finally
		{
			StatsDB.addData("redis_usage", jedis.getClient().getHost(), "clusterSlots", DC.getServertype(), System.currentTimeMillis()-startTime, 1);
		}
	}

	/**
	 * ASKING affects only the next command on this same connection. A call made in between through
	 * another wrapper on this instance would consume it.
	 */
	public String asking() {
		long startTime = System.currentTimeMillis();
		try
		{
			return jedis.asking();
		}
		catch(Exception ex)
		{
			StatsDB.addData("redis_error", jedis.getClient().getHost(), "asking", DC.getServertype(), ex.getMessage(), 1);
			throw ex;
		}
		finally
		{
			StatsDB.addData("redis_usage", jedis.getClient().getHost(), "asking", DC.getServertype(), System.currentTimeMillis()-startTime, 1);
		}
	}

	public List<String> pubsubChannels(String pattern) {
		long startTime = System.currentTimeMillis();
		try
		{
			return jedis.pubsubChannels(pattern);
		}
		catch(Exception ex)
		{
			StatsDB.addData("redis_error", jedis.getClient().getHost(), "pubsubChannels", DC.getServertype(), ex.getMessage(), 1);
			throw ex;
		}
		finally
		{
			StatsDB.addData("redis_usage", jedis.getClient().getHost(), "pubsubChannels", DC.getServertype(), System.currentTimeMillis()-startTime, 1);
		}
	}

	public Long pubsubNumPat() {
		long startTime = System.currentTimeMillis();
		try
		{
			return jedis.pubsubNumPat();
		}
		catch(Exception ex)
		{
			StatsDB.addData("redis_error", jedis.getClient().getHost(), "pubsubNumPat", DC.getServertype(), ex.getMessage(), 1);
			throw ex;
		}
		finally
		{
			StatsDB.addData("redis_usage", jedis.getClient().getHost(), "pubsubNumPat", DC.getServertype(), System.currentTimeMillis()-startTime, 1);
		}
	}

	/**
	 * The channel names are forwarded as given and timed as one call, whatever the number of
	 * channels.
	 */
	public Map<String, String> pubsubNumSub(String... channels) {
		long startTime = System.currentTimeMillis();
		try
		{
			return jedis.pubsubNumSub(channels);
		}
		catch(Exception ex)
		{
			StatsDB.addData("redis_error", jedis.getClient().getHost(), "pubsubNumSub", DC.getServertype(), ex.getMessage(), 1);
			throw ex;
		}
		finally
		{
			StatsDB.addData("redis_usage", jedis.getClient().getHost(), "pubsubNumSub", DC.getServertype(), System.currentTimeMillis()-startTime, 1);
		}
	}

	/**
	 * Unlike every other method here, close is neither timed nor recorded, and any exception it
	 * throws reaches the caller without a "redis_error" entry.
	 */
	public void close() {
		jedis.close();
	}

	/**
	 * Even this local pool assignment is timed and recorded, so its usage entries measure
	 * client-side work rather than a Redis round trip.
	 */
	public void setDataSource(JedisPoolAbstract jedisPool) {
		long startTime = System.currentTimeMillis();
		try
		{
			jedis.setDataSource(jedisPool);
		}
		catch(Exception ex)
		{
			StatsDB.addData("redis_error", jedis.getClient().getHost(), "setDataSource", DC.getServertype(), ex.getMessage(), 1);
			throw ex;
		}
		finally
		{
			StatsDB.addData("redis_usage", jedis.getClient().getHost(), "setDataSource", DC.getServertype(), System.currentTimeMillis()-startTime, 1);
		}
	}

	/**
	 * The whole element list is sent in one call and recorded as one usage entry, regardless of
	 * how many elements it holds.
	 */
	public Long pfadd(String key, String... elements) {
		long startTime = System.currentTimeMillis();
		try
		{
			return jedis.pfadd(key, elements);
		}
		catch(Exception ex)
		{
			StatsDB.addData("redis_error", jedis.getClient().getHost(), "pfadd", DC.getServertype(), ex.getMessage(), 1);
			throw ex;
		}
		finally
		{
			StatsDB.addData("redis_usage", jedis.getClient().getHost(), "pfadd", DC.getServertype(), System.currentTimeMillis()-startTime, 1);
		}
	}

	/**
	 * This returns a primitive long, so the value reaches the caller already unboxed.
	 */
	public long pfcount(String key) {
		long startTime = System.currentTimeMillis();
		try
		{
			return jedis.pfcount(key);
		}
		catch(Exception ex)
		{
			StatsDB.addData("redis_error", jedis.getClient().getHost(), "pfcount", DC.getServertype(), ex.getMessage(), 1);
			throw ex;
		}
		finally
		{
			StatsDB.addData("redis_usage", jedis.getClient().getHost(), "pfcount", DC.getServertype(), System.currentTimeMillis()-startTime, 1);
		}
	}

	/**
	 * This is timed once for the whole key set, whatever the number of keys.
	 */
	public long pfcount(String... keys) {
		long startTime = System.currentTimeMillis();
		try
		{
			return jedis.pfcount(keys);
		}
		catch(Exception ex)
		{
			StatsDB.addData("redis_error", jedis.getClient().getHost(), "pfcount", DC.getServertype(), ex.getMessage(), 1);
			throw ex;
		}
		finally
		{
			StatsDB.addData("redis_usage", jedis.getClient().getHost(), "pfcount", DC.getServertype(), System.currentTimeMillis()-startTime, 1);
		}
	}

	/**
	 * The merge into destkey runs as a single call, timed as one entry whatever the number of
	 * source keys.
	 */
	public String pfmerge(String destkey, String... sourcekeys) {
		long startTime = System.currentTimeMillis();
		try
		{
			return jedis.pfmerge(destkey, sourcekeys);
		}
		catch(Exception ex)
		{
			StatsDB.addData("redis_error", jedis.getClient().getHost(), "pfmerge", DC.getServertype(), ex.getMessage(), 1);
			throw ex;
		}
		finally
		{
			StatsDB.addData("redis_usage", jedis.getClient().getHost(), "pfmerge", DC.getServertype(), System.currentTimeMillis()-startTime, 1);
		}
	}

	/**
	 * The recorded duration includes the time spent blocked waiting for an element, up to the
	 * timeout. Long "blpop" durations therefore do not by themselves mean Redis was slow.
	 */
	public List<String> blpop(int timeout, String key) {
		long startTime = System.currentTimeMillis();
		try
		{
			// In Redis the timeout is in seconds, and 0 blocks until an element arrives. In that
			// case the usage entry is written only once the call returns.
			return jedis.blpop(timeout, key);
		}
		catch(Exception ex)
		{
			StatsDB.addData("redis_error", jedis.getClient().getHost(), "blpop", DC.getServertype(), ex.getMessage(), 1);
			throw ex;
		}
		finally
		{
			StatsDB.addData("redis_usage", jedis.getClient().getHost(), "blpop", DC.getServertype(), System.currentTimeMillis()-startTime, 1);
		}
	}

	/**
	 * Like blpop, the recorded time includes the blocking wait, so it reflects queue idleness as
	 * much as server latency.
	 */
	public List<String> brpop(int timeout, String key) {
		long startTime = System.currentTimeMillis();
		try
		{
			return jedis.brpop(timeout, key);
		}
		catch(Exception ex)
		{
			StatsDB.addData("redis_error", jedis.getClient().getHost(), "brpop", DC.getServertype(), ex.getMessage(), 1);
			throw ex;
		}
		finally
		{
			StatsDB.addData("redis_usage", jedis.getClient().getHost(), "brpop", DC.getServertype(), System.currentTimeMillis()-startTime, 1);
		}
	}

	/**
	 * Longitude comes before latitude, matching the GEOADD argument order. Swapping them stores a
	 * different point without any error.
	 */
	public Long geoadd(String key, double longitude, double latitude, String member) {
		long startTime = System.currentTimeMillis();
		try
		{
			return jedis.geoadd(key, longitude, latitude, member);
		}
		catch(Exception ex)
		{
			StatsDB.addData("redis_error", jedis.getClient().getHost(), "geoadd", DC.getServertype(), ex.getMessage(), 1);
			throw ex;
		}
		finally
		{
			StatsDB.addData("redis_usage", jedis.getClient().getHost(), "geoadd", DC.getServertype(), System.currentTimeMillis()-startTime, 1);
		}
	}

	/**
	 * All entries in the map are sent in one command and timed as a single call.
	 */
	public Long geoadd(String key, Map<String, GeoCoordinate> memberCoordinateMap) {
		long startTime = System.currentTimeMillis();
		try
		{
			return jedis.geoadd(key, memberCoordinateMap);
		}
		catch(Exception ex)
		{
			StatsDB.addData("redis_error", jedis.getClient().getHost(), "geoadd", DC.getServertype(), ex.getMessage(), 1);
			throw ex;
		}
		finally
		{
			StatsDB.addData("redis_usage", jedis.getClient().getHost(), "geoadd", DC.getServertype(), System.currentTimeMillis()-startTime, 1);
		}
	}

	/**
	 * A null result is returned as-is, for example when a member is missing. No error is recorded
	 * for it because no exception occurs.
	 */
	public Double geodist(String key, String member1, String member2) {
		long startTime = System.currentTimeMillis();
		try
		{
			return jedis.geodist(key, member1, member2);
		}
		catch(Exception ex)
		{
			StatsDB.addData("redis_error", jedis.getClient().getHost(), "geodist", DC.getServertype(), ex.getMessage(), 1);
			throw ex;
		}
		finally
		{
			StatsDB.addData("redis_usage", jedis.getClient().getHost(), "geodist", DC.getServertype(), System.currentTimeMillis()-startTime, 1);
		}
	}

	public Double geodist(String key, String member1, String member2, GeoUnit unit) {
		long startTime = System.currentTimeMillis();
		try
		{
			return jedis.geodist(key, member1, member2, unit);
		}
		catch(Exception ex)
		{
			StatsDB.addData("redis_error", jedis.getClient().getHost(), "geodist", DC.getServertype(), ex.getMessage(), 1);
			throw ex;
		}
		finally
		{
			StatsDB.addData("redis_usage", jedis.getClient().getHost(), "geodist", DC.getServertype(), System.currentTimeMillis()-startTime, 1);
		}
	}

}
