package com.adventnet.wms.servercommon.components.scn;

import com.adventnet.wms.common.service.callback.CallBackSubscriber;
import com.adventnet.wms.servercommon.components.scn.als.SCBRedisHandler;
import com.adventnet.wms.servercommon.components.scn.als.SCNSubscriberInfo;
import com.adventnet.wms.servercommon.components.scn.als.redis.SCBRedisUtil;
import com.adventnet.wms.servercommon.dc.DC;
import com.adventnet.wms.servercommon.grid.DefaultDistributionManager;
import com.adventnet.wms.servercommon.grid.WCH;
import com.adventnet.wms.servercommon.redis.WMSJedis;
import com.adventnet.wms.stubs.appserver.SCNAppServer;
import com.adventnet.wms.stubs.gridadmin.GridAdminServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Map;
import java.util.stream.Stream;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

import redis.clients.jedis.Jedis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Service callback notifications through the program's start: the shipped conf of WCP, Redis and SCN (Redis pool "wms" on
 * the test Redis, 127.0.0.1:${redis.port}, 6385 as .ci/run starts it; skipped when none answers),
 * the SCN server started in its own JVM (SCNPeer), and the application-server stand-in
 * (SCNAppServer) subscribed over WCP. Each event is sent by ServiceCBNotificationManager.sendCBEvent
 * and its outcome read from the registered CallBackListener.
 */
public class SCNTest {

    /**
     * Read from the redis.port system property, 6385 when it is not set; used for both the skip
     * check and each server's wms.port.
     */
    static final int REDIS = Integer.getInteger("redis.port", 6385);
    private static final String LOOPBACK = InetAddress.getLoopbackAddress().getHostAddress();
    private static Process server;
    private static Path out;
    private static OutputStream commands;
    private static SCNAppServer app;

    /**
     * Asks the OS for a free port; the socket is closed before returning, so the server can bind
     * the port itself.
     */
    private static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** A server home from the shipped conf of WCP, Redis and SCN (on), with its own cluster. */
    private static Path home(String webengine, int wcpPort, String dc) throws Exception {
        Path home = Files.createTempDirectory("scnhome");
        Path shipped = Paths.get("serverhome", "conf");
        for (String name : new String[]{"dc.conf", "runtime.properties", "awsruntime.properties", "webengine", "cli", "wcpprops.properties", "wcpservlet.properties",
                "tpinventory.conf", "wmsredis.properties", "scn.properties"}) {
            try (Stream<Path> files = Files.walk(shipped.resolve(name))) {
                for (Path p : (Iterable<Path>) files::iterator) {
                    Path target = home.resolve("conf").resolve(shipped.relativize(p).toString());
                    if (Files.isDirectory(p)) {
                        Files.createDirectories(target);
                    } else {
                        Files.createDirectories(target.getParent());
                        Files.copy(p, target);
                    }
                }
            }
        }
        // Each setting is appended after a newline so that it starts on its own line even if the
        // shipped file lacks a final newline.
        Files.write(home.resolve("conf/dc.conf"), ("\n" + dc).getBytes(), StandardOpenOption.APPEND);
        // Replaces the shipped webengine.properties: the given text (empty, or a default web port)
        // followed by the WCP port.
        Files.write(home.resolve("conf/webengine.properties"), (webengine + "wcp=" + wcpPort + "\n").getBytes());
        Files.write(home.resolve("conf/wcpprops.properties"), ("\nport=" + wcpPort + "\n").getBytes(), StandardOpenOption.APPEND);
        Files.write(home.resolve("conf/wmsredis.properties"), ("\nwms.port=" + REDIS + "\n").getBytes(), StandardOpenOption.APPEND);
        // Turns SCN on and sets timeout=500 after the shipped values.
        Files.write(home.resolve("conf/scn.properties"), "\nenabled=true\ntimeout=500\n".getBytes(), StandardOpenOption.APPEND);
        return home;
    }

    private static Process startPeer(Path home) throws Exception {
        Process peer = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java", "-Dserver.home=" + home,
                "-cp", System.getProperty("java.class.path"), SCNPeer.class.getName()).redirectErrorStream(true).redirectOutput(home.resolve("out.txt").toFile()).start();
        // Returns only after the peer prints SCN-PEER-READY, within 60 s.
        await(peer, home.resolve("out.txt"), "SCN-PEER-READY", 60000);
        return peer;
    }

    @BeforeClass
    public static void start() throws Exception {
        boolean redisUp;
        // A ping with a 1 s timeout; any exception counts as no Redis, and then the whole class is
        // skipped.
        try (Jedis jedis = new Jedis(LOOPBACK, REDIS, 1000)) {
            redisUp = "PONG".equals(jedis.ping());
        } catch (Exception e) {
            redisUp = false;
        }
        Assume.assumeTrue("no Redis on " + LOOPBACK + ":" + REDIS, redisUp);
        int wcpPort = freePort();
        // A cluster name unique to each run. Subscriber keys in Redis include the cluster, as the
        // recheck test's key shows, so runs sharing one Redis do not see each other's entries.
        Path home = home("", wcpPort, "cluster=scntest" + System.nanoTime() + "-main\n");
        out = home.resolve("out.txt");
        server = startPeer(home);
        commands = server.getOutputStream();
        // Answers by opr: "fail" gets 500 with no data, "late" gets no answer at all, and anything
        // else gets 200 with "done:<opr>".
        app = new SCNAppServer("scnapp", "p1", event -> "fail".equals(event.get("opr")) ? new SCNAppServer.Answer(500, null)
                : "late".equals(event.get("opr")) ? null : new SCNAppServer.Answer(200, "done:" + event.get("opr")));
        app.connect(LOOPBACK + ":" + wcpPort);
        // The p1 chat msg subscription that the tests' sends target.
        assertEquals("success", app.subscribe("register", "chat", "msg", 2));
    }

    @AfterClass
    public static void stop() throws Exception {
        if (server != null) {
            // The server is stopped before the app server is closed, so close may fail and the
            // error is ignored.
            server.destroy();
            server.waitFor();
        }
        if (app != null) {
            try {
                app.close();
            } catch (Exception e) {
                // the server is gone, and its session with it
            }
        }
    }

    /** Waits for a line of the server's output that contains text. */
    private static void await(String text, long millis) throws Exception {
        await(server, out, text, millis);
    }

    /**
     * Reads the whole output file every 100 ms, fails early if the process has exited, and
     * otherwise fails once the time is up.
     */
    private static void await(Process server, Path out, String text, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!new String(Files.readAllBytes(out), StandardCharsets.UTF_8).contains(text)) {
            if (!server.isAlive() || System.currentTimeMillis() > end) {
                throw new AssertionError("no \"" + text + "\" from the SCN server, see " + out);
            }
            Thread.sleep(100);
        }
    }

    private static void send(String prd, String category, String listener, String opr, int timeoutSecs) throws Exception {
        // One line in the six-field form SCNPeer reads: send prd category listener opr
        // timeoutSecs.
        commands.write(("send " + prd + " " + category + " " + listener + " " + opr + " " + timeoutSecs + "\n").getBytes());
        commands.flush();
    }

    @Test
    public void anEventReachesTheSubscribedAppServerAndItsAnswerTheListener() throws Exception {
        send("p1", "chat", "msg", "hello", 10);
        await("RESULT hello 200 done:hello", 20000);
    }

    @Test
    public void anUnansweredEventIsRetriedThenTimesOut() throws Exception {
        long start = System.currentTimeMillis();
        // A timeout of 1 s, and "late" is never answered.
        send("p1", "chat", "msg", "late", 1);
        await("RESULT late 408 timeout", 30000);
        // the first send and three retries, each given its 1 s
        assertTrue(System.currentTimeMillis() - start >= 4000);
        // Four deliveries in all: the first send plus three retries.
        assertEquals(4, app.callbacks("late"));
        String log = new String(Files.readAllBytes(out), StandardCharsets.UTF_8);
        // Splitting with limit -1 keeps trailing empty parts, so the number of pieces minus one is
        // the number of "RESULT late " lines; exactly one means no repeated outcome.
        assertEquals(1, log.split("RESULT late ", -1).length - 1);
    }

    @Test
    public void aFailedAnswerGoesToOnFailure() throws Exception {
        send("p1", "chat", "msg", "fail", 10);
        await("RESULT fail 500 failure", 20000);
    }

    @Test
    public void anEventWithoutSubscriberGetsNotRegistered() throws Exception {
        // No app server subscribed for p9, and none for listener "other" under p1; both get 501.
        send("p9", "chat", "msg", "noprd", 10);
        await("RESULT noprd 501 notregistered", 20000);
        send("p1", "chat", "other", "nolistener", 10);
        await("RESULT nolistener 501 notregistered", 20000);
    }

    @Test
    public void eventsRefusedByPreProcessFreeTheirSlotsOnTheOlderPath() throws Exception {
        // the engine runs 2 events of a prd at once: the two refused ones must not keep both slots
        for (String opr : new String[]{"reject1", "reject2", "afterrejects"}) {
            // All three lines are written before a single flush, so the rejected events are queued
            // right ahead of the third; if the third's PREPROCESS line appears, a slot was free
            // for it.
            commands.write(("nfe p1 chat pre " + opr + " 10\n").getBytes());
        }
        commands.flush();
        await("PREPROCESS afterrejects", 20000);
    }

    // In this JVM: a subscriber stored under this server's weight whose rKey now maps to another
    // server (the only one of the cluster's WCH) is removed from Redis by reCheckSubscriberDetails.
    @Test
    public void aRecheckRemovesTheSubscribersNowOfAnotherServer() throws Exception {
        String cluster = "scnrecheck" + System.nanoTime() + "-main";
        // Sets up DC in this JVM with its own cluster name, apart from the peer JVM's.
        DC.initialise(Map.of("dcid", "1", "cluster", cluster));
        new DefaultDistributionManager().setCurrentWCH(cluster, new WCH(new JSONObject("{\"version\":\"1\",\"servers\":{\"192.0.2.1\":1}}")));
        try (Jedis jedis = new Jedis(LOOPBACK, REDIS, 1000)) {
            // Every borrow returns a wrapper around the same Jedis, and returning a connection
            // does nothing; the Jedis is closed once by the try block.
            SCBRedisUtil.initialize(new SCBRedisHandler() {
                public WMSJedis getRedisConnection() {
                    return new WMSJedis(jedis);
                }

                public void returnRedisConnection(WMSJedis borrowed) {
                }
            });
            SCNSubscriberInfo.initialise();
            SCNSubscriberInfo.addSubscriberDetails(new CallBackSubscriber("p1", "192.0.2.9", "chat", "msg", 2, "scnapp"));
            SCNSubscriberInfo.reCheckSubscriberDetails(DC.getWeight());
            // The hash named from DC id 1, the cluster and this server's weight must be empty,
            // meaning the subscriber was removed.
            assertEquals(Map.of(), jedis.hgetAll("SCB_SUBINFO_1_" + cluster + "_" + DC.getWeight()));
        }
    }

    // Started with a grid admin (dc.conf adminurl), whose grid access key, needed for the pools'
    // seeds, comes only once the web port is open: subscribers and events are served all the same.
    @Test
    public void aServerStartedWithAGridAdminServesSubscribers() throws Exception {
        String cluster = "scnadmin" + System.nanoTime() + "-main";
        // The web port is the server's address in the admin's server list; the WCP port is where
        // app2 connects.
        int webPort = freePort();
        int wcpPort = freePort();
        Path adminHome = Files.createTempDirectory("scnadmin");
        Files.write(adminHome.resolve("gridadmin.properties"), ("port=0\nqosport=0\ngackey=gac-scn\nclusters=" + cluster + "\n" + cluster + ".serverkey=sk-scn\n"
                + cluster + ".servers=" + LOOPBACK + ":" + webPort + "\n").getBytes());
        // Gives the admin an inventory file for the new cluster, copied from the stub admin's
        // wms-main entry.
        Files.copy(Paths.get("stubs/gridadmin/serverconf/wms-main/_inventoryinfo"), Files.createDirectories(adminHome.resolve("serverconf/" + cluster)).resolve("_inventoryinfo"));
        GridAdminServer admin = new GridAdminServer(adminHome.toFile());
        admin.start();
        // dc.conf gets this cluster, the server key that matches the admin's, and the admin's
        // address and QOS port.
        Path home = home("default=" + webPort + "\n", wcpPort, "cluster=" + cluster + "\nserverid=sk-scn\nadminurl=" + LOOPBACK + ":" + admin.getPort() + "\nqosport=" + admin.getQOSPort() + "\n");
        // its own Redis db, as this server has the address of the other one
        Files.write(home.resolve("conf/wmsredis.properties"), "\nwms.db_name=3\n".getBytes(), StandardOpenOption.APPEND);
        Process peer = startPeer(home);
        // Uses prd p2 so that it does not touch the class-wide p1 subscription.
        SCNAppServer app2 = new SCNAppServer("scnapp", "p2", event -> new SCNAppServer.Answer(200, "done:" + event.get("opr")));
        try {
            app2.connect(LOOPBACK + ":" + wcpPort);
            assertEquals("success", app2.subscribe("register", "chat", "msg", 2));
            peer.getOutputStream().write("send p2 chat msg viaadmin 10\n".getBytes());
            peer.getOutputStream().flush();
            await(peer, home.resolve("out.txt"), "RESULT viaadmin 200 done:viaadmin", 20000);
        } finally {
            // Closes app2, stops the peer and then the admin even when an assertion above fails.
            app2.close();
            peer.destroy();
            peer.waitFor();
            admin.stop();
        }
    }
}
