/*
 * Enables stats under a server home named serverhome and feeds hit records to
 * MethodCallStatsCounter. It then reads the summed fields back out of StatsDB by walking its
 * nested maps. setUp has to succeed before any hit is added, because StatsConf.initialize sets up
 * where the stats go. label reads the BuildLabel that a path level is expected to carry, and sum
 * walks down a path of tag values to return one AtomicLong field.
 */
package com.adventnet.wms.servercommon.instrumentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.wms.servercommon.blog.ComponentsBlogRuntime;
import com.adventnet.wms.servercommon.dc.DC;
import com.adventnet.wms.servercommon.stats.influx.StatsDB;
import com.adventnet.wms.servercommon.stats.influx.conf.StatsConf;

import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Method-call hits reported by instrumented code, recorded as bci_server_hits and
 * bci_component_hits say (the line number is a string field, so each call site is summed apart),
 * with the build labels of the shipped server home (blog/version.txt, blog/zohowms_*.txt), read
 * from what StatsDB holds for the interval.
 */
public class MethodCallStatsCounterTest {

    @BeforeClass
    public static void setUp() throws Exception {
        // A relative home, so both the stats conf and the blog files read by label resolve under
        // serverhome in the working directory.
        System.setProperty("server.home", "serverhome");
        Hashtable<String, String> conf = new Hashtable<>();
        conf.put("statsenabled", "true");
        conf.put("directory", Files.createTempDirectory("bcistats").toString());
        conf.put("profilerinterval", "3600000");
        conf.put("periodiccollector", "false");
        // If initialize failed here, every later sum would fail with missing data instead of a
        // clear setup error.
        assertTrue(StatsConf.initialize(conf, "serverhome"));
    }

    private static String label(String blogFile) throws Exception {
        Properties blog = new Properties();
        // A missing blog file throws FileNotFoundException and fails the test.
        try (FileInputStream in = new FileInputStream("serverhome/blog/" + blogFile)) {
            blog.load(in);
        }
        // Returns null if the file has no BuildLabel entry.
        return blog.getProperty("BuildLabel");
    }

    private static long sum(String key, String field, String... path) {
        // getStats gives nested maps keyed by tag values, and each element of path selects one
        // level.
        Map node = StatsDB.getStats(key);
        for (String part : path) {
            node = (Map) node.get(part);
            if (node == null) {
                // Reports the whole map for the key, so a failure shows what actually was
                // recorded.
                throw new AssertionError("no " + key + " data under " + String.join("/", path) + " in " + StatsDB.getStats(key));
            }
        }
        // The leaf holds a "fields" map of AtomicLong counters; a counter of any other type would
        // fail this cast.
        return ((AtomicLong) ((Map) node.get("fields")).get(field)).get();
    }

    // Hits of an instrumented method in this server, by call site
    @Test
    public void serverHitsAreSummedPerCallSite() throws Exception {
        MethodCallStatsCounter.addServerHitsStats("wcp", "WCPDispatcher", "send", "120", 1, 5, 1);
        MethodCallStatsCounter.addServerHitsStats("wcp", "WCPDispatcher", "send", "120", 2, 7, 1);
        MethodCallStatsCounter.addServerHitsStats("wcp", "WCPDispatcher", "send", "130", 1, 3, 1);
        // Server hits are keyed in this order: cluster, server build label, component, class,
        // method, and then the line.
        String[] at = {DC.getCluster(), label("version.txt"), "wcp", "WCPDispatcher", "send"};
        String[] line120 = {at[0], at[1], at[2], at[3], at[4], "120"};
        assertEquals(3, sum("bci_server_hits", "hits", line120));
        assertEquals(12, sum("bci_server_hits", "duration", line120));
        assertEquals(2, sum("bci_server_hits", "count", line120));
        assertEquals(1, sum("bci_server_hits", "hits", at[0], at[1], at[2], at[3], at[4], "130"));
    }

    @Test
    public void componentHitsCarryTheBuildLabelOfTheirRepo() throws Exception {
        // Called before any component hit is added, because the hits below are expected under the
        // labels read from the blog files.
        ComponentsBlogRuntime.generateBlogInfo();
        MethodCallStatsCounter.addComponentHitsStats("servercommon", "fts", "FTS", "transferFile", "88", 1, 4, 1);
        MethodCallStatsCounter.addComponentHitsStats("common", "http", "HttpConnection", "doPost", "40", 2, 4, 1);
        // a repo without a build label is recorded under "-"; no repo is only logged
        MethodCallStatsCounter.addComponentHitsStats("other", "x", "X", "run", "1", 1, 1, 1);
        MethodCallStatsCounter.addComponentHitsStats(null, "x", "X", "run", "1", 1, 1, 1);
        String cluster = DC.getCluster();
        // Component hits are keyed in this order: cluster, repo, that repo's label, component,
        // class, method, and line.
        assertEquals(1, sum("bci_component_hits", "hits", cluster, "servercommon", label("zohowms_servercommon.txt"), "fts", "FTS", "transferFile", "88"));
        assertEquals(2, sum("bci_component_hits", "hits", cluster, "common", label("zohowms_common.txt"), "http", "HttpConnection", "doPost", "40"));
        // The repo "other" has no label, so its record sits under "-".
        assertEquals(1, sum("bci_component_hits", "count", cluster, "other", "-", "x", "X", "run", "1"));
        // Three repos sit under the cluster (servercommon, common and other); the call with a null
        // repo adds no entry.
        assertEquals(3, ((Map) StatsDB.getStats("bci_component_hits").get(cluster)).size());
    }
}
