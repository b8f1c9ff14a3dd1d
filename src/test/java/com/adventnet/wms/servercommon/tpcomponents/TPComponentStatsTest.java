/*
 * Checks that IAMStatsUtil and EARStatsUtil record call timings in StatsDB by reading StatsDB's
 * in-memory sums for the current interval, not anything written out. setUp loads the shipped
 * definitions from serverhome with a 3600000 interval so that the sums stay in place while the
 * tests read them. fields walks the nested maps that StatsDB.getStats returns, one level per tag
 * value, down to the "fields" map, and sum reads an AtomicLong total from that map. The tag path
 * is cluster and server type from DC, then api or operation, then method name or outcome.
 */
package com.adventnet.wms.servercommon.tpcomponents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.wms.servercommon.dc.DC;
import com.adventnet.wms.servercommon.stats.influx.StatsDB;
import com.adventnet.wms.servercommon.stats.influx.conf.StatsConf;
import com.adventnet.wms.servercommon.tpcomponents.EARStatsUtil.EARStatsConstants;
import com.adventnet.wms.servercommon.tpcomponents.IAMStatsUtil.IAMStatsConstants;

import java.nio.file.Files;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * IAM and EAR call timings recorded as the shipped stat definitions iam_stats and ear_stats say
 * (tags cluster, servertype, api|opr, method_name|status; fields time_taken, count), read from
 * what StatsDB holds for the interval.
 */
public class TPComponentStatsTest {

    @BeforeClass
    public static void setUp() throws Exception {
        // The path is relative, so the tests run from the project root.
        System.setProperty("server.home", "serverhome");
        Hashtable<String, String> conf = new Hashtable<>();
        conf.put("statsenabled", "true");
        conf.put("directory", Files.createTempDirectory("tpstats").toString());
        // one long interval: the sums stay in StatsDB while the test reads them
        conf.put("profilerinterval", "3600000");
        conf.put("periodiccollector", "false");
        assertTrue(StatsConf.initialize(conf, "serverhome"));
    }

    /** The sums of one tag set: field name to its total. */
    static Map<String, ?> fields(String key, String... tags) {
        // Each tag value is one map level, and the leaf holds its totals under "fields".
        Map node = StatsDB.getStats(key);
        for (String tag : tags) {
            node = (Map) node.get(tag);
            if (node == null) {
                // The message carries the whole tree so that a wrong tag path can be seen.
                throw new AssertionError("no " + key + " data under " + String.join("/", tags) + " in " + StatsDB.getStats(key));
            }
        }
        return (Map<String, ?>) node.get("fields");
    }

    static long sum(Map<String, ?> fields, String name) {
        // Field totals are held as AtomicLong, so the cast reads the live total.
        return ((AtomicLong) fields.get(name)).get();
    }

    // IAM calls timed by api and method
    @Test
    public void iamCallsAreTimedAndCountedPerApiAndMethod() {
        // Starting 40 ms back makes each call's time_taken at least 40, so two calls sum to at
        // least 80.
        long start = System.currentTimeMillis() - 40;
        IAMStatsUtil.addStats(IAMStatsConstants.ORG_API, "createOrgUser", start);
        IAMStatsUtil.addStats(IAMStatsConstants.ORG_API, "createOrgUser", start);
        Map<String, ?> org = fields("iam_stats", DC.getCluster(), DC.getServertype(), "ORG_API", "createOrgUser");
        assertEquals(2, sum(org, "count"));
        long taken = sum(org, "time_taken");
        assertTrue("two calls of at least 40 ms: " + taken, taken >= 80 && taken < 10000);

        // no method name, or an empty one, is "-"; no api records nothing
        IAMStatsUtil.addStats(IAMStatsConstants.SCHEDULER_USER_API, start);
        IAMStatsUtil.addStats(IAMStatsConstants.SCHEDULER_USER_API, "", start);
        IAMStatsUtil.addStats(null, "lost", start);
        assertEquals(2, sum(fields("iam_stats", DC.getCluster(), DC.getServertype(), "SCHEDULER_USER_API", "-"), "count"));
        // Only ORG_API and SCHEDULER_USER_API are under this server type, so the call with a null
        // api added no third key.
        assertEquals(2, ((Map) ((Map) StatsDB.getStats("iam_stats").get(DC.getCluster())).get(DC.getServertype())).size());
    }

    @Test
    public void earOperationsAreTaggedWithTheirOutcome() {
        // 5 ms back, so the two failures together have a time_taken of at least 10.
        long start = System.currentTimeMillis() - 5;
        EARStatsUtil.addStats(EARStatsConstants.ENCRYPT, start, true);
        EARStatsUtil.addStats(EARStatsConstants.ENCRYPT, start, false);
        EARStatsUtil.addStats(EARStatsConstants.ENCRYPT, start, false);
        // Without an outcome argument the status tag is "-".
        EARStatsUtil.addStats(EARStatsConstants.SET_AUTH_TOKEN, start);
        EARStatsUtil.addStats(null, start, true);
        String[] at = {DC.getCluster(), DC.getServertype(), "ENCRYPT"};
        assertEquals(1, sum(fields("ear_stats", at[0], at[1], at[2], "success"), "count"));
        assertEquals(2, sum(fields("ear_stats", at[0], at[1], at[2], "failure"), "count"));
        assertTrue(sum(fields("ear_stats", at[0], at[1], at[2], "failure"), "time_taken") >= 10);
        assertEquals(1, sum(fields("ear_stats", at[0], at[1], "SET_AUTH_TOKEN", "-"), "count"));
        // Only ENCRYPT and SET_AUTH_TOKEN are present, so the call with a null operation recorded
        // nothing.
        assertEquals(2, ((Map) ((Map) StatsDB.getStats("ear_stats").get(at[0])).get(at[1])).size());
    }
}
