/*
 * Checks DC 1's key registration against a DR DC: a key that DC 2 already owns is adopted with DC
 * 2's owner and sequence, while a key that neither side knows becomes owned by DC 1 without being
 * written on DC 2. This JVM never runs AsyncWebServer; setup gives it a home holding only dc.conf,
 * initialises the key handler on the first Redis and the WCP dispatcher and session manager
 * directly, and creates the two pools by hand. DC 2 is a child JVM whose home holds just enough
 * conf to listen on a chosen WCP port and use the second Redis, and the relay forwards DC 2
 * traffic to that port. The test reads both Redis servers directly in db 5.
 */
package com.adventnet.wms.servercommon.components.mdckms;

import com.adventnet.wms.servercommon.components.net.WCPConnPoolConfig;
import com.adventnet.wms.servercommon.components.net.WCPDispatcher;
import com.adventnet.wms.servercommon.components.net.WCPSessionManager;
import com.adventnet.wms.servercommon.dc.DC;
import com.adventnet.wms.stubs.idbrelay.IDBRelayServer;
import com.zoho.wms.asyncweb.server.AsyncWebServer;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

import redis.clients.jedis.Jedis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * Registration with the DR DC over WCP between two DCs (dc.conf drdcid naming each other): this
 * JVM is DC 1 (Redis 127.0.0.1:${redis.port}, 6385) and the relay stand-in; DC 2 is the program
 * started in a second JVM on its own Redis (127.0.0.1:${redis.port2}, 6386, as .ci/run starts
 * them), whose RegisterMDCkey answers through the relay. Skipped when either Redis is absent.
 */
public class MultiDCKeyMgmtDRTest {

    private static final String LOOPBACK = InetAddress.getLoopbackAddress().getHostAddress();
    /**
     * Both Redis ports can be overridden with -Dredis.port and -Dredis.port2.
     */
    private static final int REDIS = Integer.getInteger("redis.port", 6385);
    private static final int REDIS_DR = Integer.getInteger("redis.port2", 6386);
    private static IDBRelayServer relay;
    private static Process peer;

    /**
     * True only when a PING gets PONG within the 1 s timeout; any connection error counts as down.
     */
    private static boolean up(int port) {
        try (Jedis jedis = new Jedis(LOOPBACK, port, 1000)) {
            return "PONG".equals(jedis.ping());
        } catch (Exception e) {
            return false;
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        // Both servers must answer, or every test is skipped.
        Assume.assumeTrue("no Redis on " + LOOPBACK + ":" + REDIS + " and " + REDIS_DR, up(REDIS) && up(REDIS_DR));
        Path homeA = Files.createTempDirectory("mdcdr1");
        Files.createDirectories(homeA.resolve("conf"));
        // DC 1's dc.conf names DC 2 as its DR DC; it is the only conf this JVM's home holds.
        Files.write(homeA.resolve("conf/dc.conf"), "dcid=1\ndrdcid=2\ncluster=wms-main\n".getBytes());
        System.setProperty("server.home", homeA.toString());

        int peerPort;
        // A free port for DC 2's WCP listener, released before the child binds it.
        try (ServerSocket probe = new ServerSocket(0)) {
            peerPort = probe.getLocalPort();
        }
        Path home = Files.createTempDirectory("mdcdr2");
        // DC 2's home: wcp.properties under conf/webengine, and the other shipped files beside it
        // in conf.
        Path conf = Files.createDirectories(home.resolve("conf").resolve("webengine"));
        Files.copy(Paths.get("serverhome", "conf", "webengine", "wcp.properties"), conf.resolve("wcp.properties"));
        for (String name : new String[]{"runtime.properties", "awsruntime.properties", "wcpprops.properties"}) {
            Files.copy(Paths.get("serverhome", "conf", name), conf.resolveSibling(name));
        }
        // The mirror of DC 1: dcid 2 with DC 1 as its DR DC, in the same cluster wms-main.
        Files.write(conf.resolveSibling("dc.conf"), "dcid=2\ndrdcid=1\ncluster=wms-main\n".getBytes());
        // Only the wcp port is set in webengine.properties.
        Files.write(conf.resolveSibling("webengine.properties"), ("wcp=" + peerPort + "\n").getBytes());
        // DC 2's handler uses the second Redis.
        Files.write(conf.resolveSibling("mdckms.properties"), ("clusterIP=" + LOOPBACK + "\nport=" + REDIS_DR + "\ntimeout=2000\n").getBytes());
        peer = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java", "-Dserver.home=" + home,
                "-cp", System.getProperty("java.class.path"), AsyncWebServer.class.getName())
                .redirectErrorStream(true).redirectOutput(home.resolve("out.txt").toFile()).start();
        // Connects every 200 ms and gives up after 60 s or when the child has died.
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            try (Socket s = new Socket(LOOPBACK, peerPort)) {
                break;
            } catch (Exception e) {
                if (!peer.isAlive() || System.currentTimeMillis() > end) {
                    throw new AssertionError("DC 2 did not start, see " + home.resolve("out.txt"));
                }
                Thread.sleep(200);
            }
        }

        Path relayHome = Files.createTempDirectory("mdcdrrelay");
        // The relay listens on an ephemeral port and maps 2.wms-main to DC 2's WCP port.
        Files.write(relayHome.resolve("idbrelay.properties"), ("port=0\n2.wms-main=" + LOOPBACK + ":" + peerPort + "\n").getBytes());
        relay = new IDBRelayServer(relayHome.toFile());
        relay.start();

        Properties props = new Properties();
        props.setProperty("clusterIP", LOOPBACK);
        props.setProperty("port", "" + REDIS);
        props.setProperty("timeout", "2000");
        // DC 1's handler runs on the first Redis with a 2 s timeout.
        MultiDCKeyMgmtHandler.initialize(props);
        // What a grid would give: the seeds of DC 1's own cluster (none but this server) for the
        // mdckmsreq pool as WCPManager makes it, and the relay for the idbconnpool pool.
        WCPDispatcher.initialize();
        // The dispatcher and session manager come up before any pool is created.
        WCPSessionManager.initialize();
        new WCPConnPoolConfig("mdckmsreq", DC.getServertype(), DC.getServertype(), DC.getCluster()).setContext("mdckms")
                .enableAR(true).setSeedsMap(new Hashtable<>()).create();
        Hashtable<String, String> relaySeeds = new Hashtable<>();
        relaySeeds.put(LOOPBACK, "1");
        new WCPConnPoolConfig("idbconnpool", DC.getServertype(), "idbserver", "idbserver-main").setContext("intra_dc").setURI("/idb")
                .setPort(relay.getPort()).setSeedsMap(relaySeeds).create();
    }

    @AfterClass
    public static void stop() throws Exception {
        if (peer != null) {
            peer.destroy();
            peer.waitFor();
        }
        if (relay != null) {
            relay.stop();
        }
    }

    @Test
    public void aKeyTheDRDCOwnsIsTakenFromItAndAnUnknownKeyIsOwnedHere() throws Exception {
        // nanoTime suffixes keep the keys unique across runs, so leftover keys never collide with
        // new ones.
        String held = "mdckmsdr:held:" + System.nanoTime();
        String fresh = "mdckmsdr:fresh:" + System.nanoTime();
        // The ownership record as DC 2 holds it: owner DC 2, sequence 4, DC 1 as follower.
        Map<String, String> owner2 = new HashMap<>();
        owner2.put("OWNERDC", "2");
        owner2.put("SEQUENCEID", "4");
        owner2.put("STATECHANGETIME", "5");
        owner2.put("APPUUID", "0");
        owner2.put("STATE", "owner");
        owner2.put("FOLLOWERDC", "1");
        // One plain client on each Redis server.
        try (Jedis dr = new Jedis(LOOPBACK, REDIS_DR); Jedis local = new Jedis(LOOPBACK, REDIS)) {
            // db 5, where the handler's keys are checked.
            dr.select(5);
            local.select(5);
            // Before register runs, only DC 2's Redis holds the key.
            dr.hmset(held, owner2);
            try {
                // DC 1's Redis has no entry for the key, so the answer comes from DC 2; the third
                // assertion shows it was copied into DC 1's Redis.
                OwnershipObject owner = MultiDCKeyMgmtHandler.register(held);
                assertEquals("2", owner.getOwnerDC());
                assertEquals(4, owner.getSequenceID());
                assertEquals("2", local.hget(held, "OWNERDC"));

                // A key unknown on both sides becomes owned by DC 1, and nothing is written to DC
                // 2's Redis.
                assertEquals("1", MultiDCKeyMgmtHandler.register(fresh).getOwnerDC());
                assertNull(dr.hget(fresh, "OWNERDC"));
            } finally {
                // Removes the test keys from both servers even when an assertion fails.
                dr.del(held);
                local.del(held, fresh);
            }
        }
    }
}
