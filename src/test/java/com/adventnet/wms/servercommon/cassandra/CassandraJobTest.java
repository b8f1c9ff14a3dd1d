/*
 * Runs time series, stats and business-log code against a local Cassandra started once for the
 * class. startCassandra skips every test when nothing answers on the CQL port. Otherwise it starts
 * the server from a temporary home and keeps the default DatastaxSession that the tests share.
 * Keys and entity ids carry System.nanoTime so that repeated runs do not read each other's rows.
 */
package com.adventnet.wms.servercommon.cassandra;

import com.adventnet.wms.servercommon.cassandra.datastax.DatastaxManager;
import com.adventnet.wms.servercommon.cassandra.datastax.DatastaxSession;
import com.adventnet.wms.servercommon.components.executor.WmsLoggerRuntime;
import com.adventnet.wms.servercommon.components.logging.WmsLogger;
import com.adventnet.wms.servercommon.components.logging.util.CassandraUtil;
import com.adventnet.wms.servercommon.components.logging.util.LoggingUtil;
import com.adventnet.wms.servercommon.zvp.ZVPLogger;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Cassandra sessions, time series, stats and business logs against the Cassandra of .ci/run (skipped when it is not up). */
public class CassandraJobTest {

	/**
	 * Holds the temporary server home; the rule deletes it after all tests.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static DatastaxSession session;

	@BeforeClass
	public static void startCassandra() throws Exception {
		// Assume marks the class as skipped, not failed, when Cassandra is not reachable.
		Assume.assumeTrue("no Cassandra on the loopback CQL port", LocalCassandra.isUp());
		LocalCassandra.start(LocalCassandra.serverHome(tmp.newFolder(), "cassandra.conf", "cassandra-schema.cql"));
		session = DatastaxManager.getDefaultSession();
	}

	@Test
	public void timeSeriesPutGetNewestFirstAndCounted() throws Exception {
		String key = "ts-" + System.nanoTime();
		Hashtable first = new Hashtable();
		first.put("n", "1");
		Hashtable second = new Hashtable();
		second.put("n", "2");
		WMSTimeSeriesCF.put(session, key, first);
		WMSTimeSeriesCF.put(session, key, second);

		// Rows come back newest first, so the second put is at index 0.
		ArrayList got = WMSTimeSeriesCF.get(session, key, 10);
		assertEquals(2, got.size());
		assertEquals("2", ((Hashtable) got.get(0)).get("n"));
		assertEquals("1", ((Hashtable) got.get(1)).get("n"));
		assertEquals("2", WMSTimeSeriesCF.getFirstColumn(session, key).get("n"));
		// An unknown key gives null, not an empty table.
		assertNull(WMSTimeSeriesCF.getFirstColumn(session, key + "-none"));
		// the row key carries the server type, so another server type's row is apart
		assertEquals("wms:" + key, WMSBaseCF.getRowKey(key));
		// Stats are nested maps: "cf" keyed by table name, then "ops" keyed by operation.
		Map cf = (Map) ((Map) CassandraStats.getStats().get("cf")).get("TimeSeries");
		assertTrue(((Map) cf.get("ops")).containsKey(CassandraStats.PUT));
	}

	@Test
	public void businessLogStoredInItsDayAndReadBack() {
		String entity = "e-" + System.nanoTime();
		long time = System.currentTimeMillis();
		ZVPLogger.log("chat", "wms", entity, "login", "sso", "req1", "logged in", "m1", "u1", "info", "meta", time);
		// no category: refused, never stored
		WmsLogger.log("chat", "wms", entity, null, "sso", "req2", "dropped", null, null, null, null, time + 1);

		Hashtable params = new Hashtable();
		params.put("opr", "logs");
		params.put("service", "chat");
		params.put("prd", "wms");
		params.put("entityid", entity);
		// A window of one second on either side of the log time.
		params.put("stime", Long.toString(time - 1000));
		params.put("etime", Long.toString(time + 1000));
		ArrayList<Hashtable> logs = (ArrayList<Hashtable>) new WmsLoggerRuntime().getInfo(params).get("logs");
		assertEquals(1, logs.size());
		Hashtable data = (Hashtable) logs.get(0).get("data");
		assertEquals("logged in", data.get("message"));
		assertEquals("login", data.get("category"));
		// ctime comes back as the same long value that was logged.
		assertEquals(time, logs.get(0).get("ctime"));
		// The day's table is named by LoggingUtil.getCFName for the log time and must exist after
		// the write.
		assertNotNull(session.getSession().getCluster().getMetadata().getKeyspace("wms").getTable(LoggingUtil.getCFName(time)));
	}

	@Test
	public void cleanupDropsOnlyDayTablesPastTheRetention() {
		long now = System.currentTimeMillis();
		// 86400000 ms is one day. With a retention of 7 days, for example, the first name is for 9
		// days ago and must be dropped, and the second is for 6 days ago and must stay.
		String old = LoggingUtil.getCFName(now - (WmsLogger.getRetentionDays() + 2) * 86400000L);
		String kept = LoggingUtil.getCFName(now - (WmsLogger.getRetentionDays() - 1) * 86400000L);
		for (String cf : new String[]{old, kept}) {
			session.getSession().execute("CREATE TABLE IF NOT EXISTS " + cf + " (service text PRIMARY KEY)");
		}
		assertTrue(CassandraUtil.cleanup());
		assertNull(session.getSession().getCluster().getMetadata().getKeyspace("wms").getTable(old));
		assertNotNull(session.getSession().getCluster().getMetadata().getKeyspace("wms").getTable(kept));
		// Guards against both times mapping to one table name, which would make the two checks
		// contradict each other.
		assertFalse(old.equals(kept));
	}
}
