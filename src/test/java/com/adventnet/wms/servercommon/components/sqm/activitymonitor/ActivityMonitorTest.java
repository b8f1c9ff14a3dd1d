/*
 * Checks the activity monitor of cluster sqmserver-main against a live InfluxDB, and skips the
 * whole class when none answers the ping. setUp sets up DC, points the qos and metric Influx
 * inventories at that host, and loads the shipped stats.properties with a temporary directory, a
 * 500 ms profiler interval and no periodic collector. It then initialises StatsDB and WCP before
 * SQMInitializer reads a generated conf/sqm.properties that names SQMServer.Main as the activity
 * monitor. Tests record through ActivityMonitor's static methods and poll
 * ActivityMonitorReport.DailyStatus until the data can be read back from Influx.
 */
package com.adventnet.wms.servercommon.components.sqm.activitymonitor;

import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.servercommon.components.net.WCPDispatcher;
import com.adventnet.wms.servercommon.components.net.WCPSessionManager;
import com.adventnet.wms.servercommon.components.sqm.SQMInitializer;
import com.adventnet.wms.servercommon.components.sqm.activitymonitor.clusters.SQMServer;
import com.adventnet.wms.servercommon.dc.DC;
import com.adventnet.wms.servercommon.stats.influx.StatsDB;
import com.adventnet.wms.servercommon.stats.influx.conf.StatsConf;

import java.io.FileInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

/**
 * The activity monitor of cluster sqmserver-main, started from conf/sqm.properties, records activity and errors, shows them in
 * its current status, and its report reads them back from the InfluxDB on 127.0.0.1:8086 (as
 * .ci/run starts it; skipped when none answers there).
 */
public class ActivityMonitorTest {

    /**
     * Integer.getInteger reads the influx.port system property and falls back to 8086 when it is
     * unset.
     */
    private static final String INFLUX = "127.0.0.1:" + Integer.getInteger("influx.port", 8086);

    @BeforeClass
    public static void setUp() throws Exception {
        boolean up;
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL("http://" + INFLUX + "/ping").openConnection();
            // Only the connect timeout is set, so a host that refuses or does not answer is given
            // up on after 1 s.
            conn.setConnectTimeout(1000);
            // InfluxDB answers /ping with 204 No Content when it is up; any other code or
            // exception counts as down.
            up = conn.getResponseCode() == 204;
        } catch (Exception e) {
            up = false;
        }
        // assumeTrue turns a missing database into skipped tests rather than failures.
        assumeTrue("no InfluxDB on " + INFLUX, up);
        Map<String, String> dc = new HashMap<>();
        dc.put("dcid", "local");
        dc.put("cluster", "sqmserver-main");
        DC.initialise(dc);
        Map<String, String> inventory = new HashMap<>();
        // Both inventories name the same instance, so activity data and metrics go to one
        // database.
        inventory.put("qos", INFLUX);
        inventory.put("metric", INFLUX);
        StatsConf.initialiseInfluxInventory(inventory);
        Properties shipped = new Properties();
        try (FileInputStream in = new FileInputStream("serverhome/conf/stats.properties")) {
            shipped.load(in);
        }
        Hashtable<String, String> conf = new Hashtable<>();
        // Copies the Properties into the Hashtable form that StatsConf.initialize takes.
        for (String name : shipped.stringPropertyNames()) {
            conf.put(name, shipped.getProperty(name));
        }
        // A temporary directory for the stats files, a 500 ms profiler interval, and no periodic
        // collector running during the tests.
        conf.put("directory", Files.createTempDirectory("actmonitor").toString());
        conf.put("profilerinterval", "500");
        conf.put("periodiccollector", "false");
        StatsConf.initialize(conf, "serverhome");
        StatsDB.initialize();
        WCPDispatcher.initialize(false);
        WCPSessionManager.initialize();
        java.nio.file.Path home = Files.createTempDirectory("actmonitorhome");
        Files.createDirectories(home.resolve("conf"));
        // Names SQMServer.Main as the activity monitor and turns daily stats on, which the daily
        // report test uses.
        Files.write(home.resolve("conf/sqm.properties"), ("activitymonitor=" + SQMServer.Main.class.getName() + "\ndailystats=true\n").getBytes());
        // SQMInitializer.initialize returns false when setup fails, so the tests stop here.
        assertTrue(SQMInitializer.initialize(home.toString()));
    }

    @Test
    public void activityIsRecordedAndReportedFromInflux() throws Exception {
        // The window starts 1 s before recording and the queries below end 60 s ahead, so records
        // made now fall inside it.
        long start = System.currentTimeMillis() - 1000;
        ActivityMonitor.recordActivity(SQMServer.Main.AnomalyDetection.CACHE_BUILDER);
        ActivityMonitor.recordActivity(SQMServer.Main.AnomalyDetection.CACHE_BUILDER);
        // Two activities and one error on the same entry; the check below expects the reported
        // value 3, so the error is counted with the activities.
        ActivityMonitor.recordError(SQMServer.Main.AnomalyDetection.CACHE_BUILDER);
        String report = null;
        long end = System.currentTimeMillis() + 30000;
        // Writes reach Influx with a delay, so the report is fetched every 500 ms for up to 30 s
        // until Cache Builder shows in it.
        while (System.currentTimeMillis() < end) {
            report = ActivityMonitorReport.DailyStatus.fetchActivityMonitorFromInflux("sqmserver-main", String.valueOf(start), String.valueOf(System.currentTimeMillis() + 60000), true);
            if (report != null && report.contains("Cache Builder")) {
                break;
            }
            Thread.sleep(500);
        }
        assertNotNull(report);
        // The report text is parsed into nested tables: cluster, then module name, then entry name
        // with its count.
        Hashtable cluster = (Hashtable) ((Hashtable) HttpDataWraper.getObject(report)).get("sqmserver-main");
        Hashtable module = (Hashtable) cluster.get("Anomaly Detection");
        // The report text is the failure message, so a wrong count shows everything that was
        // fetched.
        assertEquals(report, "3", String.valueOf(module.get("Cache Builder")));
    }

    /**
     * The timeout bounds the polling loop below, which has no limit of its own.
     */
    @Test(timeout = 60000)
    public void dailyReportHoldsTheCoordinatorsOwnData() throws Exception {
        long start = System.currentTimeMillis() - 1000;
        ActivityMonitor.recordActivity(SQMServer.Main.AnomalyDetection.CACHE_BUILDER);
        String end = String.valueOf(System.currentTimeMillis() + 60000);
        // String.valueOf turns a null report into "null", so the loop keeps polling instead of
        // throwing.
        while (!String.valueOf(ActivityMonitorReport.DailyStatus.fetchActivityMonitorFromInflux("sqmserver-main", String.valueOf(start), end, false)).contains("Anomaly Detection")) {
            Thread.sleep(500);
        }
        // The other DCs of "local" are not reachable here: the report is built from this DC alone.
        Hashtable slides = ActivityMonitorReport.DailyStatus.triggerDailyStats(String.valueOf(start), end, false);
        assertNotNull(slides);
        Hashtable data = (Hashtable) ((Hashtable) slides.get("Server Activity data")).get("data");
        // The headers are Module followed by one column per DC; only local appears, since this DC
        // alone was reachable.
        assertEquals(String.valueOf(slides), Arrays.asList("Module", "local"), data.get("headers"));
    }
}
