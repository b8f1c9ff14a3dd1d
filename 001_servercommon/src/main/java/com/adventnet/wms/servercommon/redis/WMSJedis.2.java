package com.adventnet.wms.servercommon.redis;

import com.adventnet.wms.servercommon.dc.DC;
import com.adventnet.wms.servercommon.stats.influx.StatsDB;

import java.util.List;
import java.util.Map;
import java.util.Set;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.params.ZAddParams;

/**
 * Wraps Redis hash, list, set and sorted-set commands on a Jedis connection,
 * recording the duration and any error of each call through StatsDB.
 */
public class WMSJedis {
	/**
	 * The wrapper holds one connection for its whole life and issues every command on it; the same
	 * host is reported in every stats entry, taken from this connection's client at the moment of
	 * recording.
	 */
	private final Jedis jedis;
	/**
	 * Each method below follows the same pattern: time the call, record the exception message
	 * under "redis_error" if it fails, rethrow it, and always record the elapsed time under
	 * "redis_usage" with the command name as the tag.
	 */
	public Double hincrByFloat(String key, String field, double value) {
		// Duration is measured in wall-clock milliseconds from before the command to the finally
		// block; a call of 0.4 ms is recorded as 0 and a clock adjustment during the call can skew
		// the value.
		long startTime = System.currentTimeMillis();
		try {
			return jedis.hincrByFloat(key, field, value);
		} catch (Exception e) {
			// The error is recorded before the rethrow, and the usage sample in finally is
			// recorded after it, so an error entry is always written ahead of the usage entry for
			// the same call.
			StatsDB.addData("redis_error", jedis.getClient().getHost(), "hincrByFloat",
					DC.getServertype(), e.getMessage(), 1);
			// Rethrowing the same exception keeps callers' error handling unchanged; the wrapper
			// only observes failures and never swallows them.
			throw e;
		} finally {
			// The finally block runs on both success and failure, so every call, including a
			// failed one, records one usage sample; a failed call therefore yields both an error
			// entry and a usage entry.
			StatsDB.addData("redis_usage", jedis.getClient().getHost(), "hincrByFloat",
					DC.getServertype(), System.currentTimeMillis() - startTime, 1);
		}
	}

	public Boolean hexists(String key, String field) {
		long startTime = System.currentTimeMillis();
		try {
			return jedis.hexists(key, field);
		} catch (Exception e) {
			StatsDB.addData("redis_error", jedis.getClient().getHost(), "hexists",
					DC.getServertype(), e.getMessage(), 1);
			throw e;
		} finally {
			StatsDB.addData("redis_usage", jedis.getClient().getHost(), "hexists",
					DC.getServertype(), System.currentTimeMillis() - startTime, 1);
		}
	}

	/**
	 * All given fields are passed in one command, so the returned count covers only fields that
	 * existed and were removed; fields that were absent add nothing to it.
	 */
	public Long hdel(String key, String... field) {
		long startTime = System.currentTimeMillis();
		try {
			return jedis.hdel(key, field);
		} catch (Exception e) {
			StatsDB.addData("redis_error", jedis.getClient().getHost(), "hdel",
					DC.getServertype(), e.getMessage(), 1);
			throw e;
		} finally {
			StatsDB.addData("redis_usage", jedis.getClient().getHost(), "hdel",
					DC.getServertype(), System.currentTimeMillis() - startTime, 1);
		}
	}

	public Long hlen(String key) {
		long startTime = System.currentTimeMillis();
		try {
			return jedis.hlen(key);
		} catch (Exception e) {
			StatsDB.addData("redis_error", jedis.getClient().getHost(), "hlen",
					DC.getServertype(), e.getMessage(), 1);
			throw e;
		} finally {
			StatsDB.addData("redis_usage", jedis.getClient().getHost(), "hlen",
					DC.getServertype(), System.currentTimeMillis() - startTime, 1);
		}
	}

	public Set<String> hkeys(String key) {
		long startTime = System.currentTimeMillis();
		try {
			return jedis.hkeys(key);
		} catch (Exception e) {
			StatsDB.addData("redis_error", jedis.getClient().getHost(), "hkeys",
					DC.getServertype(), e.getMessage(), 1);
			throw e;
		} finally {
			StatsDB.addData("redis_usage", jedis.getClient().getHost(), "hkeys",
					DC.getServertype(), System.currentTimeMillis() - startTime, 1);
		}
	}

	public List<String> hvals(String key) {
		long startTime = System.currentTimeMillis();
		try {
			return jedis.hvals(key);
		} catch (Exception e) {
			StatsDB.addData("redis_error", jedis.getClient().getHost(), "hvals",
					DC.getServertype(), e.getMessage(), 1);
			throw e;
		} finally {
			StatsDB.addData("redis_usage", jedis.getClient().getHost(), "hvals",
					DC.getServertype(), System.currentTimeMillis() - startTime, 1);
		}
	}

	public Map<String, String> hgetAll(String key) {
		long startTime = System.currentTimeMillis();
		try {
			return jedis.hgetAll(key);
		} catch (Exception e) {
			StatsDB.addData("redis_error", jedis.getClient().getHost(), "hgetAll",
					DC.getServertype(), e.getMessage(), 1);
			throw e;
		} finally {
			StatsDB.addData("redis_usage", jedis.getClient().getHost(), "hgetAll",
					DC.getServertype(), System.currentTimeMillis() - startTime, 1);
		}
	}

	/**
	 * All values are appended in one command in the order given; the result is the list length
	 * after the push.
	 */
	public Long rpush(String key, String... string) {
		long startTime = System.currentTimeMillis();
		try {
			return jedis.rpush(key, string);
		} catch (Exception e) {
			StatsDB.addData("redis_error", jedis.getClient().getHost(), "rpush",
					DC.getServertype(), e.getMessage(), 1);
			throw e;
		} finally {
			StatsDB.addData("redis_usage", jedis.getClient().getHost(), "rpush",
					DC.getServertype(), System.currentTimeMillis() - startTime, 1);
		}
	}

	/**
	 * Values are pushed to the head one after another, so after pushing "a", "b" the list starts
	 * with "b", "a".
	 */
	public Long lpush(String key, String... string) {
		long startTime = System.currentTimeMillis();
		try {
			return jedis.lpush(key, string);
		} catch (Exception e) {
			StatsDB.addData("redis_error", jedis.getClient().getHost(), "lpush",
					DC.getServertype(), e.getMessage(), 1);
			throw e;
		} finally {
			StatsDB.addData("redis_usage", jedis.getClient().getHost(), "lpush",
					DC.getServertype(), System.currentTimeMillis() - startTime, 1);
		}
	}

	public Long llen(String key) {
		long startTime = System.currentTimeMillis();
		try {
			return jedis.llen(key);
		} catch (Exception e) {
			StatsDB.addData("redis_error", jedis.getClient().getHost(), "llen",
					DC.getServertype(), e.getMessage(), 1);
			throw e;
		} finally {
			StatsDB.addData("redis_usage", jedis.getClient().getHost(), "llen",
					DC.getServertype(), System.currentTimeMillis() - startTime, 1);
		}
	}

	/**
	 * Start and end are inclusive and may be negative to count from the tail, so 0 and -1 return
	 * the whole list.
	 */
	public List<String> lrange(String key, long start, long end) {
		long startTime = System.currentTimeMillis();
		try {
			return jedis.lrange(key, start, end);
		} catch (Exception e) {
			StatsDB.addData("redis_error", jedis.getClient().getHost(), "lrange",
					DC.getServertype(), e.getMessage(), 1);
			throw e;
		} finally {
			StatsDB.addData("redis_usage", jedis.getClient().getHost(), "lrange",
					DC.getServertype(), System.currentTimeMillis() - startTime, 1);
		}
	}

	/**
	 * Elements outside the inclusive range are deleted, so 0 and 99 keep at most the first 100
	 * elements.
	 */
	public String ltrim(String key, long start, long end) {
		long startTime = System.currentTimeMillis();
		try {
			return jedis.ltrim(key, start, end);
		} catch (Exception e) {
			StatsDB.addData("redis_error", jedis.getClient().getHost(), "ltrim",
					DC.getServertype(), e.getMessage(), 1);
			throw e;
		} finally {
			StatsDB.addData("redis_usage", jedis.getClient().getHost(), "ltrim",
					DC.getServertype(), System.currentTimeMillis() - startTime, 1);
		}

	}

	public String lindex(String key, long index) {
		long startTime = System.currentTimeMillis();
		try {
			return jedis.lindex(key, index);
		} catch (Exception e) {
			StatsDB.addData("redis_error", jedis.getClient().getHost(), "lindex",
					DC.getServertype(), e.getMessage(), 1);
			throw e;
		} finally {
			StatsDB.addData("redis_usage", jedis.getClient().getHost(), "lindex",
					DC.getServertype(), System.currentTimeMillis() - startTime, 1);
		}
	}

	public String lset(String key, long index, String value) {
		long startTime = System.currentTimeMillis();
		try {
			return jedis.lset(key, index, value);
		} catch (Exception e) {
			StatsDB.addData("redis_error", jedis.getClient().getHost(), "lset",
					DC.getServertype(), e.getMessage(), 1);
			throw e;
		} finally {
			StatsDB.addData("redis_usage", jedis.getClient().getHost(), "lset",
					DC.getServertype(), System.currentTimeMillis() - startTime, 1);
		}
	}

	/**
	 * The sign of count picks the direction: positive removes from the head, negative from the
	 * tail, and 0 removes every match.
	 */
	public Long lrem(String key, long count, String value) {
		long startTime = System.currentTimeMillis();
		try {
			return jedis.lrem(key, count, value);
		} catch (Exception e) {
			StatsDB.addData("redis_error", jedis.getClient().getHost(), "lrem",
					DC.getServertype(), e.getMessage(), 1);
			throw e;
		} finally {
			StatsDB.addData("redis_usage", jedis.getClient().getHost(), "lrem",
					DC.getServertype(), System.currentTimeMillis() - startTime, 1);
		}
	}

	public String lpop(String key) {
		long startTime = System.currentTimeMillis();
		try {
			return jedis.lpop(key);
		} catch (Exception e) {
			StatsDB.addData("redis_error", jedis.getClient().getHost(), "lpop",
					DC.getServertype(), e.getMessage(), 1);
			throw e;
		} finally {
			StatsDB.addData("redis_usage", jedis.getClient().getHost(), "lpop",
					DC.getServertype(), System.currentTimeMillis() - startTime, 1);
		}

	}

	public String rpop(String key) {
		long startTime = System.currentTimeMillis();
		try {
			return jedis.rpop(key);
		} catch (Exception e) {
			StatsDB.addData("redis_error", jedis.getClient().getHost(), "rpop",
					DC.getServertype(), e.getMessage(), 1);
			throw e;
		} finally {
			StatsDB.addData("redis_usage", jedis.getClient().getHost(), "rpop",
					DC.getServertype(), System.currentTimeMillis() - startTime, 1);
		}
	}

	/**
	 * Pop from the source tail and push to the destination head happen as one command on the
	 * server, so the element is never absent from both lists.
	 */
	public String rpoplpush(String stringKey, String stringKey2) {
		long startTime = System.currentTimeMillis();
		try {
			return jedis.rpoplpush(stringKey, stringKey2);
		} catch (Exception e) {
			StatsDB.addData("redis_error", jedis.getClient().getHost(), "rpoplpush",
					DC.getServertype(), e.getMessage(), 1);
			throw e;
		} finally {
			StatsDB.addData("redis_usage", jedis.getClient().getHost(), "rpoplpush",
					DC.getServertype(), System.currentTimeMillis() - startTime, 1);
		}

	}

	public Long sadd(String key, String... string) {
		long startTime = System.currentTimeMillis();
		try {
			return jedis.sadd(key, string);
		} catch (Exception e) {
			StatsDB.addData("redis_error", jedis.getClient().getHost(), "sadd",
					DC.getServertype(), e.getMessage(), 1);
			throw e;
		} finally {
			StatsDB.addData("redis_usage", jedis.getClient().getHost(), "sadd",
					DC.getServertype(), System.currentTimeMillis() - startTime, 1);
		}
	}

	public Set<String> smembers(String key) {
		long startTime = System.currentTimeMillis();
		try {
			return jedis.smembers(key);
		} catch (Exception e) {
			StatsDB.addData("redis_error", jedis.getClient().getHost(), "smembers",
					DC.getServertype(), e.getMessage(), 1);
			throw e;
		} finally {
			StatsDB.addData("redis_usage", jedis.getClient().getHost(), "smembers",
					DC.getServertype(), System.currentTimeMillis() - startTime, 1);
		}
	}

	public Long srem(String key, String... string) {
		long startTime = System.currentTimeMillis();
		try {
			return jedis.srem(key, string);
		} catch (Exception e) {
			StatsDB.addData("redis_error", jedis.getClient().getHost(), "srem",
					DC.getServertype(), e.getMessage(), 1);
			throw e;
		} finally {
			StatsDB.addData("redis_usage", jedis.getClient().getHost(), "srem",
					DC.getServertype(), System.currentTimeMillis() - startTime, 1);
		}
	}

	public String spop(String key) {
		long startTime = System.currentTimeMillis();
		try {
			return jedis.spop(key);
		} catch (Exception e) {
			StatsDB.addData("redis_error", jedis.getClient().getHost(), "spop",
					DC.getServertype(), e.getMessage(), 1);
			throw e;
		} finally {
			StatsDB.addData("redis_usage", jedis.getClient().getHost(), "spop",
					DC.getServertype(), System.currentTimeMillis() - startTime, 1);
		}
	}

	/**
	 * Stats are recorded under the same "spop" name as the single-member form, so the two
	 * overloads are not told apart in the usage and error data.
	 */
	public Set<String> spop(String key, long count) {
		long startTime = System.currentTimeMillis();
		try {
			return jedis.spop(key, count);
		} catch (Exception e) {
			StatsDB.addData("redis_error", jedis.getClient().getHost(), "spop",
					DC.getServertype(), e.getMessage(), 1);
			throw e;
		} finally {
			StatsDB.addData("redis_usage", jedis.getClient().getHost(), "spop",
					DC.getServertype(), System.currentTimeMillis() - startTime, 1);
		}
	}

	/**
	 * The result is 1 when the member was moved and 0 when it was not in the source set.
	 */
	public Long smove(String srckey, String dstkey, String member) {
		long startTime = System.currentTimeMillis();
		try {
			return jedis.smove(srckey, dstkey, member);
		} catch (Exception e) {
			StatsDB.addData("redis_error", jedis.getClient().getHost(), "smove",
					DC.getServertype(), e.getMessage(), 1);
			throw e;
		} finally {
			StatsDB.addData("redis_usage", jedis.getClient().getHost(), "smove",
					DC.getServertype(), System.currentTimeMillis() - startTime, 1);
		}
	}

	public Long scard(String key) {
		long startTime = System.currentTimeMillis();
		try {
			return jedis.scard(key);
		} catch (Exception e) {
			StatsDB.addData("redis_error", jedis.getClient().getHost(), "scard",
					DC.getServertype(), e.getMessage(), 1);
			throw e;
		} finally {
			StatsDB.addData("redis_usage", jedis.getClient().getHost(), "scard",
					DC.getServertype(), System.currentTimeMillis() - startTime, 1);
		}
	}

	public Boolean sismember(String key, String member) {
		long startTime = System.currentTimeMillis();
		try {
			return jedis.sismember(key, member);
		} catch (Exception e) {
			StatsDB.addData("redis_error", jedis.getClient().getHost(), "sismember",
					DC.getServertype(), e.getMessage(), 1);
			throw e;
		} finally {
			StatsDB.addData("redis_usage", jedis.getClient().getHost(), "sismember",
					DC.getServertype(), System.currentTimeMillis() - startTime, 1);
		}
	}

	public Set<String> sinter(String... keys) {
		long startTime = System.currentTimeMillis();
		try {
			return jedis.sinter(keys);
		} catch (Exception e) {
			StatsDB.addData("redis_error", jedis.getClient().getHost(), "sinter",
					DC.getServertype(), e.getMessage(), 1);
			throw e;
		} finally {
			StatsDB.addData("redis_usage", jedis.getClient().getHost(), "sinter",
					DC.getServertype(), System.currentTimeMillis() - startTime, 1);
		}
	}

	/**
	 * The destination key is overwritten with the result, and the return value is the size of the
	 * stored set.
	 */
	public Long sinterstore(String dstkey, String... keys) {
		long startTime = System.currentTimeMillis();
		try {
			return jedis.sinterstore(dstkey, keys);
		} catch (Exception e) {
			StatsDB.addData("redis_error", jedis.getClient().getHost(), "sinterstore",
					DC.getServertype(), e.getMessage(), 1);
			throw e;
		} finally {
			StatsDB.addData("redis_usage", jedis.getClient().getHost(), "sinterstore",
					DC.getServertype(), System.currentTimeMillis() - startTime, 1);
		}
	}

	public Set<String> sunion(String... keys) {
		long startTime = System.currentTimeMillis();
		try {
			return jedis.sunion(keys);
		} catch (Exception e) {
			StatsDB.addData("redis_error", jedis.getClient().getHost(), "sunion",
					DC.getServertype(), e.getMessage(), 1);
			throw e;
		} finally {
			StatsDB.addData("redis_usage", jedis.getClient().getHost(), "sunion",
					DC.getServertype(), System.currentTimeMillis() - startTime, 1);
		}
	}

	public Long sunionstore(String dstkey, String... keys) {
		long startTime = System.currentTimeMillis();
		try {
			return jedis.sunionstore(dstkey, keys);
		} catch (Exception e) {
			StatsDB.addData("redis_error", jedis.getClient().getHost(), "sunionstore",
					DC.getServertype(), e.getMessage(), 1);
			throw e;
		} finally {
			StatsDB.addData("redis_usage", jedis.getClient().getHost(), "sunionstore",
					DC.getServertype(), System.currentTimeMillis() - startTime, 1);
		}
	}

	public Set<String> sdiff(String... keys) {
		long startTime = System.currentTimeMillis();
		try {
			return jedis.sdiff(keys);
		} catch (Exception e) {
			StatsDB.addData("redis_error", jedis.getClient().getHost(), "sdiff",
					DC.getServertype(), e.getMessage(), 1);
			throw e;
		} finally {
			StatsDB.addData("redis_usage", jedis.getClient().getHost(), "sdiff",
					DC.getServertype(), System.currentTimeMillis() - startTime, 1);
		}
	}

	/**
	 * The first key is the base set; members of every following key are subtracted from it.
	 */
	public Long sdiffstore(String dstkey, String... keys) {
		long startTime = System.currentTimeMillis();
		try {
			return jedis.sdiffstore(dstkey, keys);
		} catch (Exception e) {
			StatsDB.addData("redis_error", jedis.getClient().getHost(), "sdiffstore",
					DC.getServertype(), e.getMessage(), 1);
			throw e;
		} finally {
			StatsDB.addData("redis_usage", jedis.getClient().getHost(), "sdiffstore",
					DC.getServertype(), System.currentTimeMillis() - startTime, 1);
		}
	}

	public String srandmember(String key) {
		long startTime = System.currentTimeMillis();
		try {
			return jedis.srandmember(key);
		} catch (Exception e) {
			StatsDB.addData("redis_error", jedis.getClient().getHost(), "srandmember",
					DC.getServertype(), e.getMessage(), 1);
			throw e;
		} finally {
			StatsDB.addData("redis_usage", jedis.getClient().getHost(), "srandmember",
					DC.getServertype(), System.currentTimeMillis() - startTime, 1);
		}
	}

	/**
	 * A positive count returns distinct members, at most the set size; a negative count may return
	 * the same member more than once.
	 */
	public List<String> srandmember(String key, int count) {
		long startTime = System.currentTimeMillis();
		try {
			return jedis.srandmember(key, count);
		} catch (Exception e) {
			StatsDB.addData("redis_error", jedis.getClient().getHost(), "srandmember",
					DC.getServertype(), e.getMessage(), 1);
			throw e;
		} finally {
			StatsDB.addData("redis_usage", jedis.getClient().getHost(), "srandmember",
					DC.getServertype(), System.currentTimeMillis() - startTime, 1);
		}
	}

	/**
	 * All four zadd overloads share the "zadd" stats name, so the data cannot separate
	 * single-member, bulk and parameterised calls.
	 */
	public Long zadd(String key, double score, String member) {
		long startTime = System.currentTimeMillis();
		try {
			return jedis.zadd(key, score, member);
		} catch (Exception e) {
			StatsDB.addData("redis_error", jedis.getClient().getHost(), "zadd",
					DC.getServertype(), e.getMessage(), 1);
			throw e;
		} finally {
			StatsDB.addData("redis_usage", jedis.getClient().getHost(), "zadd",
					DC.getServertype(), System.currentTimeMillis() - startTime, 1);
		}
	}

	public Long zadd(String key, double score, String member, ZAddParams params) {
		long startTime = System.currentTimeMillis();
		try {
			return jedis.zadd(key, score, member, params);
		} catch (Exception e) {
			StatsDB.addData("redis_error", jedis.getClient().getHost(), "zadd",
					DC.getServertype(), e.getMessage(), 1);
			throw e;
		} finally {
			StatsDB.addData("redis_usage", jedis.getClient().getHost(), "zadd",
					DC.getServertype(), System.currentTimeMillis() - startTime, 1);
		}
	}

	public Long zadd(String key, Map<String, Double> scoreMembers) {
		long startTime = System.currentTimeMillis();
		try {
			return jedis.zadd(key, scoreMembers);
		} catch (Exception e) {
			StatsDB.addData("redis_error", jedis.getClient().getHost(), "zadd",
					DC.getServertype(), e.getMessage(), 1);
			throw e;
		} finally {
			StatsDB.addData("redis_usage", jedis.getClient().getHost(), "zadd",
					DC.getServertype(), System.currentTimeMillis() - startTime, 1);
		}
	}

	/**
	 * The params apply to every member in the map; the result follows what those params make the
	 * server report.
	 */
	public Long zadd(String key, Map<String, Double> scoreMembers, ZAddParams params) {
		long startTime = System.currentTimeMillis();
		try {
			return jedis.zadd(key, scoreMembers, params);
		} catch (Exception e) {
			StatsDB.addData("redis_error", jedis.getClient().getHost(), "zadd",
					DC.getServertype(), e.getMessage(), 1);
			throw e;
		} finally {
			StatsDB.addData("redis_usage", jedis.getClient().getHost(), "zadd",
					DC.getServertype(), System.currentTimeMillis() - startTime, 1);
		}
	}

	/**
	 * Members come back in ascending score order; start and end are inclusive ranks and may be
	 * negative.
	 */
	public Set<String> zrange(String key, long start, long end) {
		long startTime = System.currentTimeMillis();
		try {
			return jedis.zrange(key, start, end);
		} catch (Exception e) {
			StatsDB.addData("redis_error", jedis.getClient().getHost(), "zrange",
					DC.getServertype(), e.getMessage(), 1);
			throw e;
		} finally {
			StatsDB.addData("redis_usage", jedis.getClient().getHost(), "zrange",
					DC.getServertype(), System.currentTimeMillis() - startTime, 1);
		}
	}

	public Long zrem(String key, String... member) {
		long startTime = System.currentTimeMillis();
		try {
			return jedis.zrem(key, member);
		} catch (Exception e) {
			StatsDB.addData("redis_error", jedis.getClient().getHost(), "zrem",
					DC.getServertype(), e.getMessage(), 1);
			throw e;
		} finally {
			StatsDB.addData("redis_usage", jedis.getClient().getHost(), "zrem",
					DC.getServertype(), System.currentTimeMillis() - startTime, 1);
		}
	}

	/**
	 * A member that is absent is created with the given increment as its score; the new score is
	 * returned.
	 */
	public Double zincrby(String key, double score, String member) {
		long startTime = System.currentTimeMillis();
		try {
			return jedis.zincrby(key, score, member);
		} catch (Exception e) {
			StatsDB.addData("redis_error", jedis.getClient().getHost(), "zincrby",
					DC.getServertype(), e.getMessage(), 1);
			throw e;
		} finally {
			StatsDB.addData("redis_usage", jedis.getClient().getHost(), "zincrby",
					DC.getServertype(), System.currentTimeMillis() - startTime, 1);
		}
	}

}
