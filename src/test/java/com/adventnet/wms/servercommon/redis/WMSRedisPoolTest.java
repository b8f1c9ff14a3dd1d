/*
 * Exercises the named Redis pools against a live Redis. pools() runs once for the class and sets
 * up, in order, the data-centre settings, stats, the TP inventory and the pool conf, and each test
 * then borrows connections from WMSRedisConnectionPoolHandler by pool name. All tests share that
 * one Redis and the class-wide pool state, so keys carry the wmsredistest: prefix and stats are
 * checked as changes from a reading taken just before. count reads the per-method counters out of
 * StatsDB.
 */
package com.adventnet.wms.servercommon.redis;

import com.adventnet.wms.common.exception.WMSException;
import com.adventnet.wms.servercommon.dc.DC;
import com.adventnet.wms.servercommon.grid.TPInventoryManager;
import com.adventnet.wms.servercommon.stats.influx.StatsDB;
import com.adventnet.wms.servercommon.stats.influx.conf.StatsConf;

import java.nio.file.Files;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.exceptions.JedisConnectionException;
import redis.clients.jedis.exceptions.JedisDataException;
import redis.clients.jedis.params.ClientKillParams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Named pools from the Redis TP inventory, WMSJedis's stats, the instrumented connection and the
 * wmsredis runtime's update/re-init, against the Redis on 127.0.0.1:${redis.port} (6385, as
 * .ci/run starts it); skipped when no Redis answers there.
 */
public class WMSRedisPoolTest {

	/**
	 * Read from the redis.port system property with 6385 as the default; WMSRedisStartTest reuses
	 * this value.
	 */
	static final int PORT = Integer.getInteger("redis.port", 6385);

	/** True when a Redis answers on the test port. */
	static boolean redisUp() {
		// A 1000 ms timeout makes the probe fail fast when nothing listens.
		try (Jedis jedis = new Jedis("127.0.0.1", PORT, 1000)) {
			return "PONG".equals(jedis.ping());
		} catch (Exception e) {
			// Any failure, whether refused, timed out or an error reply, counts as no Redis, so
			// the class is skipped rather than failed.
			return false;
		}
	}

	@BeforeClass
	public static void pools() throws Exception {
		// Skips every test in the class when the probe fails.
		Assume.assumeTrue("no Redis on 127.0.0.1:" + PORT, redisUp());
		Map<String, String> dc = new Hashtable<>();
		dc.put("dcid", "1");
		dc.put("cluster", "wmstest-main");
		DC.initialise(dc);
		Hashtable<String, String> stats = new Hashtable<>();
		stats.put("statsenabled", "true");
		// Stats must be on before the pools are made, or the counts checked through count stay at
		// zero.
		StatsConf.initialize(stats, Files.createTempDirectory("statshome").toString());
		// The inventory defines group "rt" with subscriber rtsub and group "bare" with no
		// subscribers; the pool conf below refers to pools by these subscriber names.
		TPInventoryManager.handleInventoryConf("{\"redis\":{\"rt\":\"127.0.0.1\",\"rt.info\":\"{\\\"cip\\\":\\\"127.0.0.1\\\",\\\"subscribers\\\":\\\"rtsub\\\"}\","
				+ "\"bare\":\"127.0.0.1\",\"bare.info\":\"{\\\"cip\\\":\\\"127.0.0.1\\\"}\"}}", false);
		Properties conf = new Properties();
		// Each pool is a property whose value is a subscriber name, and "<pool>.<setting>" entries
		// tune it.
		conf.setProperty("rt", "rtsub");
		conf.setProperty("rt.port", "" + PORT);
		// Database 9; commandThroughPoolIsCountedAndConnectionGoesBack reads the key back from
		// database 9 to prove the setting is applied.
		conf.setProperty("rt.db_name", "9");
		conf.setProperty("rti", "rtsub");
		conf.setProperty("rti.port", "" + PORT);
		// Only "rti" is instrumented, so that test's connections go through the wrapping path.
		conf.setProperty("rti.instrumentation", "true");
		// "nosub" names an unknown subscriber and "badset" an unknown setting; the tests expect
		// neither to get a pool.
		conf.setProperty("nosub", "unknownsub");
		conf.setProperty("badset", "rtsub");
		conf.setProperty("badset.colour", "red");
		WMSRedisInitializer.createPools(conf);
	}

	/** The count of a redis_usage/redis_error method in the current stats interval. */
	private static long count(String key, String method) {
		Map byIp = (Map) StatsDB.getStats(key).get("127.0.0.1");
		// The levels are IP, then method, then "wmstest", then fields.count; a missing IP or
		// method level gives 0, so a method used for the first time starts from zero.
		Map byMethod = byIp == null ? null : (Map) byIp.get(method);
		return byMethod == null ? 0 : ((Number) ((Map) ((Map) byMethod.get("wmstest")).get("fields")).get("count")).longValue();
	}

	@Test
	public void commandThroughPoolIsCountedAndConnectionGoesBack() throws Exception {
		WMSRedisCluster cluster = WMSRedisConnectionPoolHandler.getWMSRedisClusterObj("rt");
		JedisPool pool = WMSRedisConnectionPoolHandler.getWMSJedisPoolObj("rt").getJedisPool();
		long sets = count("redis_usage", "set");
		WMSJedis jedis = WMSRedisConnectionPoolHandler.getRedisConnection(cluster);
		// Borrowing takes exactly one connection out of the pool.
		assertEquals(1, pool.getNumActive());
		assertEquals("OK", jedis.set("wmsredistest:a", "1"));
		assertEquals("1", jedis.get("wmsredistest:a"));
		WMSRedisConnectionPoolHandler.returnRedis(cluster, jedis);
		// After returnRedis the connection is idle again and none is active.
		assertEquals(0, pool.getNumActive());
		assertEquals(1, pool.getNumIdle());
		// The SET through the pool added exactly one to its usage count.
		assertEquals(sets + 1, count("redis_usage", "set"));
		try (Jedis plain = new Jedis("127.0.0.1", PORT)) {
			plain.select(9);
			// Finding the value in database 9 through a separate connection shows the pool's
			// db_name is applied.
			assertEquals("the pool's db_name", "1", plain.get("wmsredistest:a"));
		}
	}

	@Test
	public void failedCommandIsCountedAsErrorAndRethrown() throws Exception {
		WMSRedisCluster cluster = WMSRedisConnectionPoolHandler.getWMSRedisClusterObj("rt");
		WMSJedis jedis = WMSRedisConnectionPoolHandler.getRedisConnection(cluster);
		long errors = count("redis_error", "incr");
		long uses = count("redis_usage", "incr");
		try {
			jedis.set("wmsredistest:text", "x");
			// INCR on a non-numeric value makes Redis reply with an error, surfaced as
			// JedisDataException.
			jedis.incr("wmsredistest:text");
			fail("INCR of text");
		} catch (JedisDataException e) {
			assertEquals(errors + 1, count("redis_error", "incr"));
			// The failed command counts as one use and one error, and the exception still reaches
			// the caller.
			assertEquals(uses + 1, count("redis_usage", "incr"));
		} finally {
			// Closing in finally gives the connection back even when the command failed.
			jedis.close();
		}
	}

	@Test
	public void instrumentedConnectionUsesThePooledSocketAndGoesBack() throws Exception {
		WMSRedisCluster cluster = WMSRedisConnectionPoolHandler.getWMSRedisClusterObj("rti");
		JedisPool pool = WMSRedisConnectionPoolHandler.getWMSJedisPoolObj("rti").getJedisPool();
		// Over three rounds the idle count stays at 1, so each new wrapper reuses the same pooled
		// connection.
		for (int i = 0; i < 3; i++) {
			WMSJedis jedis = WMSRedisConnectionPoolHandler.getRedisConnection(cluster);
			assertEquals(1, pool.getNumActive());
			jedis.set("wmsredistest:i", "" + i);
			assertEquals("" + i, jedis.get("wmsredistest:i"));
			jedis.close();
			assertEquals(0, pool.getNumActive());
			assertEquals("one pooled connection serves every wrapper", 1, pool.getNumIdle());
		}
		// A wrapper whose connection broke leaves the pooled Jedis to connect afresh.
		WMSJedis jedis = WMSRedisConnectionPoolHandler.getRedisConnection(cluster);
		// Naming the connection lets the loop below find it in CLIENT LIST.
		jedis.clientSetname("wmsredistest-wrapped");
		jedis.close();
		try (Jedis plain = new Jedis("127.0.0.1", PORT)) {
			for (String line : plain.clientList().split("\n")) {
				if (line.contains("name=wmsredistest-wrapped")) {
					// Each CLIENT LIST line starts with "id=<n> ", so the first field minus its 3
					// characters is the id; for example "id=42 addr=..." gives "42".
					plain.clientKill(new ClientKillParams().id(line.split(" ")[0].substring(3)));
				}
			}
		}
		// The next borrow gets the killed socket, so its first command fails with
		// JedisConnectionException.
		jedis = WMSRedisConnectionPoolHandler.getRedisConnection(cluster);
		try {
			jedis.get("wmsredistest:i");
			fail("connection killed");
		} catch (JedisConnectionException e) {
		} finally {
			jedis.close();
		}
		jedis = WMSRedisConnectionPoolHandler.getRedisConnection(cluster);
		try {
			// The borrow after that works again, and reads "2", the value left by the last loop
			// round (i = 2).
			assertEquals("2", jedis.get("wmsredistest:i"));
		} finally {
			jedis.close();
		}
	}

	@Test
	public void poolsNeedAKnownSubscriberAUniqueNameAndKnownSettings() throws Exception {
		assertNull(WMSRedisConnectionPoolHandler.getWMSJedisPoolObj("nosub"));
		assertNull(WMSRedisConnectionPoolHandler.getWMSJedisPoolObj("badset"));
		try {
			// A second pool named "rt" is refused with WMSException.
			WMSRedisConnectionPoolHandler.create(new WMSRedisCluster("rtsub", "rt"));
			fail("duplicate pool name");
		} catch (WMSException e) {
		}
		try {
			// An unknown pool name fails with a message containing "not initialized".
			WMSRedisConnectionPoolHandler.getRedisConnection(new WMSRedisCluster("rtsub", "absent"));
			fail("no such pool");
		} catch (Exception e) {
			assertTrue(e.getMessage().contains("not initialized"));
		}
		// A group whose info names no subscribers is still stored.
		assertEquals("127.0.0.1", TPInventoryManager.Redis.getClusterIP("bare"));
	}

	@Test
	public void runtimeUpdatesConfAndReInitialisesThePool() throws Exception {
		WMSRedisCLIRuntime runtime = new WMSRedisCLIRuntime();
		Hashtable update = new Hashtable();
		// The "update" key with an empty value selects the operation; poolName, key and value say
		// what to change.
		update.put("update", "");
		update.put("poolName", "rti");
		update.put("key", "db_name");
		update.put("value", "10");
		assertTrue(runtime.getInfo(update).containsKey("   Result   "));
		// The new db_name shows at once on the pool's cluster object.
		assertEquals(10, WMSRedisConnectionPoolHandler.getWMSRedisClusterObj("rti").getDbName());

		WMSJedisPool before = WMSRedisConnectionPoolHandler.getWMSJedisPoolObj("rti");
		Hashtable reinit = new Hashtable();
		reinit.put("reinit", "");
		reinit.put("poolName", "rti");
		assertTrue(runtime.getInfo(reinit).containsKey("   Result   "));
		// reinit puts a new pool object in place of the old one.
		assertNotSame(before, WMSRedisConnectionPoolHandler.getWMSJedisPoolObj("rti"));
		WMSJedis jedis = WMSRedisConnectionPoolHandler.getRedisConnection(WMSRedisConnectionPoolHandler.getWMSRedisClusterObj("rti"));
		try {
			jedis.set("wmsredistest:db", "10");
		} finally {
			jedis.close();
		}
		try (Jedis plain = new Jedis("127.0.0.1", PORT)) {
			plain.select(10);
			// A write through the re-made pool lands in database 10, so the new pool uses the
			// updated conf.
			assertEquals("10", plain.get("wmsredistest:db"));
		}

		// A request holding only poolName returns the status of that pool alone, with spaced keys
		// such as " Health ".
		Hashtable status = runtime.getInfo(new Hashtable(Collections.singletonMap("poolName", "rti")));
		Map rti = (Map) status.get("rti");
		assertEquals(" UP ", rti.get(" Health "));
		assertFalse(status.containsKey("rt"));
	}
}
