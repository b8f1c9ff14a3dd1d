package com.adventnet.wms.servercommon.stats.influx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import com.adventnet.wms.servercommon.components.constants.ComponentConstants;
import com.adventnet.wms.servercommon.components.threadinfo.ThreadsMonitorRuntime;
import com.adventnet.wms.servercommon.stats.influx.conf.StatsConf;

import java.io.File;
import java.io.FileInputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * StatsDB with the shipped conf (serverhome/conf) against the real InfluxDB 1.x that .ci/run
 * starts on 127.0.0.1:8086; skipped when none answers there. Every point is read back through
 * StatsDB.doFetchAsStatement.
 */
public class StatsInfluxTest {

    /**
     * Both inventory entries in setUp point at this address.
     */
    private static final String INFLUX = "127.0.0.1:8086";
    /** Tags the points of this run apart from earlier runs on the same server. */
    private static final String RUN = "run" + System.currentTimeMillis();
    private static File dir;

    /**
     * Any exception, including a connect or read timeout after 1 s, counts as no server.
     */
    private static boolean ping(String address) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL("http://" + address + "/ping").openConnection();
            conn.setConnectTimeout(1000);
            conn.setReadTimeout(1000);
            // InfluxDB 1.x answers /ping with 204 No Content.
            return conn.getResponseCode() == 204;
        } catch (Exception e) {
            return false;
        }
    }

    private static int freePort() throws Exception {
        // The socket is closed on return, so the caller gets a port that was free when checked,
        // not one that is reserved.
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return free.getLocalPort();
        }
    }

    @BeforeClass
    public static void setUp() throws Exception {
        // assumeTrue in @BeforeClass marks every test skipped instead of failed.
        assumeTrue("no InfluxDB on " + INFLUX, ping(INFLUX));
        dir = Files.createTempDirectory("statsinflux").toFile();
        Map<String, String> inventory = new HashMap<>();
        inventory.put("qos", INFLUX);
        inventory.put("metric", INFLUX);
        StatsConf.initialiseInfluxInventory(inventory);
        Properties shipped = new Properties();
        // The path is relative, so the tests must run with the project root as the working
        // directory.
        try (FileInputStream in = new FileInputStream("serverhome/conf/stats.properties")) {
            shipped.load(in);
        }
        Hashtable<String, String> conf = new Hashtable<>();
        for (String name : shipped.stringPropertyNames()) {
            conf.put(name, shipped.getProperty(name));
        }
        // These are put after the shipped values and so override them: the queue goes to the temp
        // directory and the intervals shrink.
        conf.put("directory", dir.getPath());
        conf.put("profilerinterval", "500");
        conf.put("networkcheckerinterval", "300");
        conf.put("periodiccollector", "false");
        // StatsDB.initialize runs only after StatsConf has taken this conf.
        assertTrue(StatsConf.initialize(conf, "serverhome"));
        StatsDB.initialize();
    }

    /** Runs the query until it gives a result (the writes are asynchronous), at most 20 s. */
    private static StatementResult await(String statType, String db, String query) throws Exception {
        // 200 tries 100 ms apart, about 20 s. An empty list covers both data not yet written and a
        // failed query, since doFetchAsStatement returns an empty list in both cases.
        for (int i = 0; i < 200; i++) {
            ArrayList<StatementResult> results = StatsDB.doFetchAsStatement(statType, db, query);
            if (!results.isEmpty()) {
                return results.get(0);
            }
            Thread.sleep(100);
        }
        throw new AssertionError("nothing in " + db + " for " + query);
    }

    @Test
    public void addDataIsSummedIntoOnePointOfTheInterval() throws Exception {
        // the shipped definition WMSSecurityUtil writes: 4 tags, a string field, a count
        StatsDB.addData("wms_security_error", "wms", RUN + " a,b", "decrypt", "WMS_SEC_1", "first", 2);
        // Same tags as the call before, so both fall into one point of the interval: count is
        // 2+3=5 and message keeps the later text. The space and comma in the tag and the quotes
        // and comma in the field must survive escaping.
        StatsDB.addData("wms_security_error", "wms", RUN + " a,b", "decrypt", "WMS_SEC_1", "key \"k1\", bad", 3);
        // InfluxQL puts tag values in single quotes and identifiers in double quotes.
        StatementResult result = await("qos", "qos_wmssecurity", "SELECT \"count\", message FROM wms_security_error WHERE \"cluster\" = '" + RUN + " a,b' AND opr = 'decrypt'");
        assertEquals(1, result.getFieldSeries("count").size());
        assertEquals(5.0, ((Number) result.getFieldValue("count")).doubleValue(), 0);
        assertEquals("key \"k1\", bad", result.getFieldValue("message"));
    }

    @Test
    public void recordErrorLandsUnderItsModuleAndCode() throws Exception {
        // measurement "<server type when StatsConf loaded>_error"
        int module = (int) (System.currentTimeMillis() % 1000000000L);
        StatsDB.recordError(module, ComponentConstants.StatsDB.STATRECORD_MALFORMED.getErrorCode(), 4);
        // /_error$/ is a regex over measurement names, because the prefix depends on the server
        // type that was loaded.
        StatementResult result = await("metric", "errorinfo", "SELECT \"count\" FROM /_error$/ WHERE modulecode = '" + module + "' AND errorcode = '" + ComponentConstants.StatsDB.STATRECORD_MALFORMED.getErrorCode() + "'");
        assertEquals(4.0, ((Number) result.getFieldValue("count")).doubleValue(), 0);
    }

    @Test
    public void instantDataLandsAtOnceWithItsOwnTime() throws Exception {
        // RUN goes in as the servertype tag of meminfo, with fields total=100 and used=40.
        StatsDB.addDataInstant(1700000000123L, "meminfo", RUN, 100, 40);
        StatementResult result = await("qos", "qos_gridandsysteminfo", "SELECT total, used FROM meminfo WHERE servertype = '" + RUN + "'");
        // The row is [time, total, used]; with no GROUP BY the result map holds one entry under
        // "default".
        assertEquals("[1700000000123, 100, 40]", result.getResultMap().get("default").get(0).toString());
    }

    @Test
    public void threadStatsCarryTheProcessLimit() throws Exception {
        // The lower time bound for the query, so that only threads_info points from this run
        // match.
        long start = System.currentTimeMillis();
        Hashtable<String, String> minuteRun = new Hashtable<>();
        minuteRun.put("opr", "start");
        minuteRun.put("reset", "true");
        // The query below waits for the threads_info point that this call leads to.
        new ThreadsMonitorRuntime().getInfo(minuteRun);
        String limit = null;
        // On Linux, /proc/self/limits has a "Max processes" row whose third whitespace-separated
        // token is the soft limit.
        for (String line : Files.readAllLines(new File("/proc/self/limits").toPath())) {
            if (line.startsWith("Max processes")) {
                limit = line.split("\\s+")[2];
            }
        }
        StatementResult result = await("qos", "qos_gridandsysteminfo", "SELECT max_allowed FROM threads_info WHERE time >= " + start + "ms");
        // max_allowed is the last column, so the row must end with the limit read above.
        assertTrue(result.getResultMap().get("default").get(0).toString().endsWith(", " + limit + "]"));
    }

    @Test
    public void rangeDataIsCountedIntoBuckets() throws Exception {
        // range from 10, doubling: 0-10, 10-20, ..., 80-160
        for (int size : new int[]{5, 15, 17, 100}) {
            // Sizes 5, 15, 17 and 100 fall into 0-10, 10-20 twice and 80-160, so there are three
            // range tag values.
            StatsDB.addData("cassandra_read_range", RUN, "c1", "ks", "cf", "ip", size);
        }
        StatementResult result = await("qos", "qos_cassandra", "SELECT sum(\"count\") FROM read_usage_range WHERE servertype = '" + RUN + "' GROUP BY \"range\"");
        assertEquals(3, result.getResultMap().size());
        assertEquals(2.0, ((Number) ((List) result.getResultMap().get("10-20").get(0)).get(1)).doubleValue(), 0);
        assertEquals(1.0, ((Number) ((List) result.getResultMap().get("80-160").get(0)).get(1)).doubleValue(), 0);
    }

    @Test
    public void dataWaitsOnDiskWhileTheServerIsDownAndArrivesWhenItStarts() throws Exception {
        File influxd = null;
        // The last PATH entry that holds an executable influxd wins; with none the test is
        // skipped.
        for (String path : System.getenv("PATH").split(File.pathSeparator)) {
            influxd = new File(path, "influxd").canExecute() ? new File(path, "influxd") : influxd;
        }
        assumeTrue("no influxd to start", influxd != null);
        // Nothing listens on this port yet, so the first send fails and the data goes to the disk
        // queue.
        int port = freePort();
        Map<String, String> inventory = new HashMap<>();
        inventory.put("later", "127.0.0.1:" + port);
        StatsConf.initialiseInfluxInventory(inventory);
        Hashtable<String, String> defs = new Hashtable<>();
        defs.put("t_later", "[[later,qos_later,,t_later,true],[run],[],[n]]");
        StatsConf.loadStatsKeyDef(defs);

        StatsDB.addDataInstant(1000L, "t_later", RUN, 7);
        // The queue directory sits under the conf directory and is named
        // <stattype>_<database>_default.
        File queueDir = new File(dir, "statsqueue/later_qos_later_default");
        // Waits up to 5 s for the network stats of this address to report one disconnection, which
        // marks the failed send.
        for (int i = 0; i < 50 && !String.valueOf(StatsDispatchManager.getNetworkStats().get("127.0.0.1:" + port)).contains("disconnected=1 times"); i++) {
            Thread.sleep(100);
        }
        assertFalse(StatsDispatchManager.isReachable("later"));
        // Queued data shows up as at least one file ending in .bbq.
        assertTrue("queued on disk", queueDir.listFiles((d, n) -> n.endsWith(".bbq")).length > 0);

        File home = Files.createTempDirectory("influxd").toFile();
        File conf = new File(home, "influxdb.conf");
        // A minimal config that keeps everything under the temp home: its own free port for the
        // top-level bind address, the HTTP API on the queued port, and no reporting or monitor
        // store.
        Files.writeString(conf.toPath(), "reporting-disabled = true\nbind-address = \"127.0.0.1:" + freePort() + "\"\n"
                + "[meta]\n  dir = \"" + home + "/meta\"\n[data]\n  dir = \"" + home + "/data\"\n  wal-dir = \"" + home + "/wal\"\n"
                + "[http]\n  bind-address = \"127.0.0.1:" + port + "\"\n  log-enabled = false\n[monitor]\n  store-enabled = false\n");
        // Output goes to influxd.log in the temp home so that a failed start can be read
        // afterwards.
        Process server = new ProcessBuilder(influxd.getPath(), "-config", conf.getPath()).redirectErrorStream(true)
                .redirectOutput(new File(home, "influxd.log")).start();
        try {
            StatementResult result = await("later", "qos_later", "SELECT n FROM t_later WHERE run = '" + RUN + "'");
            // The queued point keeps its own time of 1000 ms.
            assertEquals("[1000, 7]", result.getResultMap().get("default").get(0).toString());
            // the point can be read before the answer to its write has come back
            for (int i = 0; i < 50 && !StatsDispatchManager.isReachable("later"); i++) {
                Thread.sleep(100);
            }
            assertTrue(StatsDispatchManager.isReachable("later"));
        } finally {
            // waitFor after destroy makes sure the process is gone before the next test.
            server.destroy();
            server.waitFor();
        }
    }

    @Test
    public void statsdbRuntimeShowsRemovesAndResetsDispatchers() throws Exception {
        Map<String, String> inventory = new HashMap<>();
        // A new stat type on the same live server, so the runtime checks below act on it alone.
        inventory.put("rt", INFLUX);
        StatsConf.initialiseInfluxInventory(inventory);
        Hashtable<String, String> defs = new Hashtable<>();
        defs.put("t_rt_num", "[[rt,qos_rt,,t_rt,true],[run],[],[v]]");
        defs.put("t_rt_text", "[[rt,qos_rt,,t_rt,true],[run],[v],[]]");
        StatsConf.loadStatsKeyDef(defs);
        StatsDB.addDataInstant(1000L, "t_rt_num", RUN, 1);
        await("rt", "qos_rt", "SELECT v FROM t_rt WHERE run = '" + RUN + "'");
        // a string into a number field: InfluxDB refuses the batch (400), which is counted
        StatsDB.addDataInstant(2000L, "t_rt_text", RUN, "x");
        StatsCLIRuntime runtime = new StatsCLIRuntime();
        Hashtable<String, String> params = new Hashtable<>();
        // Polls the error view for up to 10 s until a 400 count for stat type rt shows up.
        for (int i = 0; i < 100 && !runtime.getInfo(params("error")).toString().contains("rt:400"); i++) {
            Thread.sleep(100);
        }
        assertTrue(runtime.getInfo(params("error")).toString(), runtime.getInfo(params("error")).toString().contains("rt:400={"));
        // A table without "operation" gives the general view, whose stattypes lists rt.
        assertTrue(runtime.getInfo(params).get("stattypes").toString().contains("rt"));

        // reset: the dispatcher takes the address the conf now gives
        inventory.put("rt", "127.0.0.1:1");
        StatsConf.initialiseInfluxInventory(inventory);
        runtime.getInfo(params("reset"));
        assertTrue(String.valueOf(runtime.getInfo(params("network"))), String.valueOf(((Hashtable) runtime.getInfo(params("network")).get("network")).get("127.0.0.1:1")).contains("stattype=rt"));

        Hashtable<String, String> remove = params("remove");
        remove.put("stattype", "rt");
        // The first remove answers with a result key; the second finds no dispatcher left and
        // answers with an error key.
        assertTrue(runtime.getInfo(remove).containsKey("result"));
        assertFalse(StatsDispatchManager.listStatTypeFromDispatcher().contains("rt"));
        assertTrue(runtime.getInfo(remove).containsKey("error"));
    }

    private static Hashtable<String, String> params(String operation) {
        // A fresh table for each call, because the remove case adds stattype to it.
        Hashtable<String, String> params = new Hashtable<>();
        params.put("operation", operation);
        return params;
    }
}
