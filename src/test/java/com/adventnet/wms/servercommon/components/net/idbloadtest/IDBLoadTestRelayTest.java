/*
 * Sends the idbloadtest batches of DC 1 to DC 2 through the relay and checks how many answers
 * return. start() launches DC 2 in a child JVM from a small home and waits until it prints that
 * its load-test init succeeded. It then starts the relay, mapping "2.wms-main" to DC 2's WCP port,
 * and initialises this JVM as DC 1 with the load-test pool and the relay pool "idbconnpool". Each
 * test starts a batch of 3 through IDBLoadTest.getInfo and polls its status until responses plus
 * errors reach 3.
 */
package com.adventnet.wms.servercommon.components.net.idbloadtest;

import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.servercommon.components.net.WCPConfManager;
import com.adventnet.wms.servercommon.components.net.WCPConnPoolConfig;
import com.adventnet.wms.servercommon.components.net.WCPDispatcher;
import com.adventnet.wms.servercommon.components.net.WCPSessionManager;
import com.adventnet.wms.servercommon.dc.DC;
import com.adventnet.wms.stubs.idbrelay.IDBRelayServer;
import com.zoho.wms.asyncweb.server.AsyncWebServer;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * Two DCs through the relay stand-in: this JVM is DC 1 (cluster wms-main) and the relay; DC 2 is
 * the program started in a second JVM (Peer) whose /idb endpoint the relay delivers to. The
 * idbloadtest runtime of DC 1 sends its batches to DC 2 and counts what comes back.
 */
public class IDBLoadTestRelayTest {

    /**
     * The address of every seed here and the host of DC 2 in the relay map.
     */
    private static final String LOOPBACK = InetAddress.getLoopbackAddress().getHostAddress();
    private static IDBRelayServer relay;
    private static Process peer;

    /** The load test's own pool, with this seed instead of the admin server's (as in init). */
    private static void loadTestPool(int port) throws Exception {
        // Servertype and cluster come from DC, so DC must be initialised first; in Peer the server
        // start does that.
        Hashtable<String, String> seeds = new Hashtable<>();
        seeds.put(LOOPBACK, "1");
        new WCPConnPoolConfig("idb-load-test-pool", DC.getServertype(), DC.getServertype(), DC.getCluster()).setContext("idb-load-test-context")
                .setPort(port).setSeedsMap(seeds).create();
    }

    /** DC 2: the program's start, then the load test's pool and its init. */
    public static class Peer {
        public static void main(String[] args) throws Exception {
            AsyncWebServer.main(args);
            // In DC 2 the seed is its own WCP port; in DC 1 it is DC 2's port.
            loadTestPool(WCPConfManager.getWCPPort());
            new IDBLoadTest().getInfo(new Hashtable<>());
            // The parent waits for "IDB-PEER-READY true", so a false init keeps it waiting until
            // its 60 seconds end.
            System.out.println("IDB-PEER-READY " + IDBLoadTest.init());
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        if (System.getProperty("server.home") == null) {
            System.setProperty("server.home", Files.createTempDirectory("idbhomea").toString());
        }
        int peerPort;
        // Binding port 0 yields a free port, which is freed again for DC 2 to bind.
        try (ServerSocket probe = new ServerSocket(0)) {
            peerPort = probe.getLocalPort();
        }
        Path home = Files.createTempDirectory("idbhomeb");
        // Returns conf/webengine; resolveSibling below places the other files in conf.
        Path conf = Files.createDirectories(home.resolve("conf").resolve("webengine"));
        // Unlike the other test, these copies do not check that the file exists, so a missing
        // shipped file fails start.
        Files.copy(Paths.get("serverhome", "conf", "webengine", "wcp.properties"), conf.resolve("wcp.properties"));
        for (String name : new String[]{"runtime.properties", "awsruntime.properties"}) {
            Files.copy(Paths.get("serverhome", "conf", name), conf.resolveSibling(name));
        }
        // Both DCs use cluster wms-main and differ by dcid; DC 2 is the "dc_name" of the batches.
        Files.write(conf.resolveSibling("dc.conf"), "dcid=2\ncluster=wms-main\n".getBytes());
        Files.write(conf.resolveSibling("webengine.properties"), ("wcp=" + peerPort + "\n").getBytes());
        Files.write(conf.resolveSibling("wcpprops.properties"), ("port=" + peerPort + "\n").getBytes());
        peer = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java", "-Dserver.home=" + home,
                "-cp", System.getProperty("java.class.path"), Peer.class.getName())
                .redirectErrorStream(true).redirectOutput(home.resolve("out.txt").toFile()).start();
        long end = System.currentTimeMillis() + 60000;
        // Polls every 200 ms for up to 60 seconds and fails early if the child exits.
        while (!new String(Files.readAllBytes(home.resolve("out.txt")), StandardCharsets.UTF_8).contains("IDB-PEER-READY true")) {
            if (!peer.isAlive() || System.currentTimeMillis() > end) {
                throw new AssertionError("peer did not start, see " + home.resolve("out.txt"));
            }
            Thread.sleep(200);
        }

        Path relayHome = Files.createTempDirectory("idbrelay");
        // The relay's port comes from relay.getPort() below; only DC 2 of wms-main is mapped, so
        // DC 9 has no destination.
        Files.write(relayHome.resolve("idbrelay.properties"), ("port=0\n2.wms-main=" + LOOPBACK + ":" + peerPort + "\n").getBytes());
        relay = new IDBRelayServer(relayHome.toFile());
        relay.start();

        Map<String, String> dc = new HashMap<>();
        dc.put("dcid", "1");
        dc.put("cluster", "wms-main");
        // DC 1 is set before loadTestPool reads DC's servertype and cluster.
        DC.initialise(dc);
        WCPConfManager.setWCPRequestTimeOutTrackerIntervalInMillis(500);
        WCPDispatcher.initialize(false);
        WCPSessionManager.initialize();
        loadTestPool(peerPort);
        // The relay pool as sendPacketToIDB makes it, with the relay as its seed and port.
        Hashtable<String, String> relaySeeds = new Hashtable<>();
        relaySeeds.put(LOOPBACK, "1");
        // Requests for other DCs go to the relay at /idb with context intra_dc, as remote
        // servertype idbserver of cluster idbserver-main.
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

    /**
     * Takes keys and values in pairs; an odd count throws ArrayIndexOutOfBoundsException.
     */
    private static Hashtable params(String... keyValues) {
        Hashtable<String, String> params = new Hashtable<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            params.put(keyValues[i], keyValues[i + 1]);
        }
        return params;
    }

    /** Starts a batch and waits until all its answers (responses or errors) are counted. */
    private static Hashtable<String, String> runBatch(String dc, String... keyValues) throws Exception {
        Hashtable started = new IDBLoadTest().getInfo(params(keyValues));
        // The batch id is the value stored under this message key.
        String batchId = (String) started.get("Request has been started. Check with batch id : ");
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            // The status is keyed by DC name and is null until that DC has counts.
            Hashtable<String, String> status = (Hashtable<String, String>) new IDBLoadTest().getInfo(params("operation", "status", "batchid", batchId)).get(dc);
            // Every batch here sends 3, so completion is responses plus errors equal to 3; a batch
            // of any other size would end in the 30-second failure.
            if (status != null && status.containsKey("Response Received") && Integer.parseInt(status.get("Response Received")) + Integer.parseInt(status.get("Error Received")) == 3) {
                return status;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("batch not answered: " + HttpDataWraper.getString(status));
            }
            Thread.sleep(200);
        }
    }

    @Test
    public void requestsAndDataReachTheOtherDCAndTheirAnswersComeBack() throws Exception {
        // A request batch with a 20-second timeout and then a data batch, each needing all 3
        // responses.
        assertEquals("3", runBatch("2", "operation", "req", "count", "3", "dc_name", "2", "timeout", "20000").get("Response Received"));
        assertEquals("3", runBatch("2", "operation", "data", "count", "3", "dc_name", "2").get("Response Received"));
    }

    @Test
    public void requestsToADCTheRelayDoesNotKnowTimeOut() throws Exception {
        // The relay knows no DC 9, so all 3 requests end as errors after their 1000 ms timeout.
        Hashtable<String, String> status = runBatch("9", "operation", "req", "count", "3", "dc_name", "9", "timeout", "1000");
        assertEquals("0", status.get("Response Received"));
        assertEquals("3", status.get("Error Received"));
    }
}
