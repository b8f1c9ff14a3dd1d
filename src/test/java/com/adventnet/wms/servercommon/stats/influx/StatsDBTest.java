/*
 * Tests StatsDB's write and query paths against an in-process HTTP server on the loopback address
 * that stands in for the two endpoints it calls. setUp registers the "qos" stat type with that
 * server's port and credentials, loads the conf and three key definitions, and only then resets
 * and initializes StatsDB. Each /write is recorded in WRITES as its decoded query string and body.
 * Writes leave asynchronously, so tests poll WRITES through awaitWrite. /query returns one canned
 * series only for database qos_am with the configured user and password, and an error result
 * otherwise.
 */
package com.adventnet.wms.servercommon.stats.influx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.wms.servercommon.stats.influx.conf.StatsConf;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * StatsDB against a loopback HTTP server standing for InfluxDB 1.x (/write and /query), which
 * sees the exact requests: line protocol, auth parameters, query statements. StatsInfluxTest runs
 * against the real server.
 */
public class StatsDBTest {

    /** "query string\nbody" of each /write received. */
    private static final List<String> WRITES = new CopyOnWriteArrayList<>();
    private static HttpServer influx;
    private static File dir;

    /**
     * Port 0 lets the OS choose a free port, and the caller reads it back from getAddress. Both
     * handlers close the exchange themselves so that the client sees the end of the response.
     */
    private static HttpServer startInflux(int port) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/write", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // The whole raw query is decoded so that assertions can match db, u and p as plain
            // text.
            WRITES.add(URLDecoder.decode(ex.getRequestURI().getRawQuery(), StandardCharsets.UTF_8) + "\n" + body);
            // 204 with length -1 sends no body, which is the answer InfluxDB 1.x gives to a
            // successful write.
            ex.sendResponseHeaders(204, -1);
            ex.close();
        });
        server.createContext("/query", ex -> {
            String q = URLDecoder.decode(ex.getRequestURI().getRawQuery(), StandardCharsets.UTF_8);
            // The canned answer holds two statements, and the second has no series, so fetch tests
            // can check that such statements are dropped.
            byte[] out = (q.contains("db=qos_am") && q.contains("u=user&p=pw")
                    ? "{\"results\":[{\"statement_id\":0,\"series\":[{\"name\":\"server_activity\",\"tags\":{\"module\":\"7\"},\"columns\":[\"time\",\"sum\"],\"values\":[[0,12]]}]},{\"statement_id\":1}]}"
                    : "{\"results\":[{\"statement_id\":0,\"error\":\"bad query\"}]}").getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        server.start();
        return server;
    }

    @BeforeClass
    public static void setUp() throws Exception {
        dir = Files.createTempDirectory("statsdbtest").toFile();
        influx = startInflux(0);
        Map<String, String> inventory = new HashMap<>();
        // The inventory value here is host:port, then == and user:pw; the user and password
        // reappear as u and p in every request.
        inventory.put("qos", "127.0.0.1:" + influx.getAddress().getPort() + "==user:pw");
        StatsConf.initialiseInfluxInventory(inventory);
        Map<String, String> conf = new HashMap<>();
        conf.put("statsenabled", "true");
        conf.put("directory", dir.getPath());
        conf.put("profilerinterval", "300");
        conf.put("networkcheckerinterval", "200");
        // intervals start at the first data point, so the few points of a test share one
        conf.put("periodiccollector", "false");
        StatsConf.loadInfluxConf(conf);
        Hashtable<String, String> defs = new Hashtable<>();
        // the styles found in the tree: JSON-quoted, bare, spaced, range with empty slots
        defs.put("t_quoted", "[[\"qos\",\"qos_t\",\"\",\"t_quoted\",false],[\"servertype\",\"opr\"],[\"last\"],[\"count\",\"time\"]]");
        defs.put("t_bare", "[[qos,qos_t,,t_bare,true],[host],[],[used]]");
        defs.put("t_spaced", "[[qos, qos_t, , t spaced, true],[host],[note],[v]]");
        StatsConf.loadStatsKeyDef(defs);
        // a dispatcher for "qos" made by another test class takes this server
        StatsDB.resetConfiguration();
        StatsDB.initialize();
    }

    @AfterClass
    public static void tearDown() {
        influx.stop(0);
    }

    /** Waits for a /write whose "query\nbody" matches the regex (DOTALL) and returns it. */
    private static String awaitWrite(String regex) throws InterruptedException {
        // Polls 100 times at 100 ms, about 10 s in all. Iterating WRITES while the server thread
        // appends to it is allowed because it is a CopyOnWriteArrayList.
        for (int i = 0; i < 100; i++) {
            for (String w : WRITES) {
                // (?s) lets . cross the newline between query and body, and matches() needs the
                // whole string to match, hence the leading and trailing .* in callers.
                if (w.matches("(?s)" + regex)) {
                    return w;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no write matching " + regex + " in " + WRITES);
    }

    @Test
    public void aggregatedDataIsSummedPerTagSetAndWrittenEachInterval() throws Exception {
        // Two points share tags servertype=web and opr=put: count is 2+3=5, with the string "3"
        // taken as a number, time is 1.5+1=2.5, and the string field keeps the later value
        // "second".
        StatsDB.addData("t_quoted", "web", "put", "first", 2, 1.5);
        StatsDB.addData("t_quoted", "web", "put", "second", "3", 1);
        // The null field is left out of the line, so the get point has count=1 and no time.
        StatsDB.addData("t_quoted", "web", "get", null, 1, null);
        // [^ ]* allows more tags after opr; db and credentials come from the definition and the
        // inventory.
        String write = awaitWrite(".*db=qos_t&precision=ms&u=user&p=pw\n.*t_quoted,servertype=web,opr=put[^ ]* last=\"second\",count=5,time=2.5 \\d+.*");
        assertTrue(write, write.matches("(?s).*t_quoted,servertype=web,opr=get[^ ]* count=1 \\d+.*"));
    }

    @Test
    public void instantDataIsWrittenAtOnceWithItsTime() throws Exception {
        StatsDB.addDataInstant(1700000000123L, "t_bare", "h1", 42);
        // In line protocol, spaces in the measurement and tag values and quotes inside a string
        // field get a backslash; each backslash appears four times in the Java regex.
        StatsDB.addData("t_spaced", "h 2", "hi \"you\"", 0.25);
        awaitWrite(".*\nt_bare,host=h1[^ ]* used=42 1700000000123.*");
        awaitWrite(".*\nt\\\\ spaced,host=h\\\\ 2[^ ]* note=\"hi \\\\\"you\\\\\"\",v=0.25 \\d+.*");
    }

    @Test
    public void fetchAsStatementRunsTheQueryAndSkipsStatementsWithoutSeries() throws Exception {
        // The statement without series yields no StatementResult, so there is one result; grouping
        // by module makes tag value 7 the key, and its first row is [0, 12].
        ArrayList<StatementResult> results = StatsDB.doFetchAsStatement("qos", "qos_am", "select sum(count) from server_activity group by module");
        assertEquals(1, results.size());
        assertEquals("[7]", results.get(0).getTagKeys().toString());
        assertEquals("12", String.valueOf(((List) results.get(0).getResultMap().get("7").get(0)).get(1)));
        // An unknown database gets the error answer and an unknown stat type has no dispatcher,
        // and both give an empty list.
        assertTrue(StatsDB.doFetchAsStatement("qos", "other", "select x from y").isEmpty());
        assertTrue(StatsDB.doFetchAsStatement("nosuchtype", "qos_am", "select x from y").isEmpty());
    }
}
