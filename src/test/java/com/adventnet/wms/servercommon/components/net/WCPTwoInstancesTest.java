/*
 * Runs two instances on loopback and checks WCP traffic between them. start() first builds
 * instance B's server home from the shipped conf plus generated files, then launches WCPPeer in a
 * child JVM and waits for its ready line. Only after that does it initialise this JVM as cluster
 * wms-test, register the listeners and create pool "peer". Both sides are initialised from one RSA
 * key-pair security conf. Each test then sends requests, data, forwards or broadcasts through
 * WCPDispatcher and checks the answers, response codes or the entries of the two static queues.
 * These queues are shared by all tests and are read in arrival order.
 */
package com.adventnet.wms.servercommon.components.net;

import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.servercommon.components.net.callback.WCPBrdCstCBListnr;
import com.adventnet.wms.servercommon.components.net.callback.WCPResponseCBListener;
import com.adventnet.wms.servercommon.components.net.security.ServerAccessTokenProviderImpl;
import com.adventnet.wms.servercommon.components.net.servlet.WCPBroadcastFuture;
import com.adventnet.wms.servercommon.components.net.servlet.WCPFuture;
import com.adventnet.wms.servercommon.components.net.servlet.WCPRequest;
import com.adventnet.wms.servercommon.components.net.servlet.WCPResponse;
import com.adventnet.wms.servercommon.components.net.util.WCPPacketizer;
import com.adventnet.wms.servercommon.components.security.WMSSecurityUtil;
import com.adventnet.wms.servercommon.dc.DC;
import com.zoho.wms.security.common.WMSKeyPair;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Two instances on loopback: instance B (cluster wms-peer) is the program started in a second JVM
 * (WCPPeer) from a server home whose WCP endpoint listens on a free port, with WCP security on;
 * instance A (cluster wms-test) is this JVM, whose pool "peer" names B's address and port.
 */
public class WCPTwoInstancesTest {

    /**
     * Used as the seed key of every pool and as the key under which broadcast answers come back,
     * since both instances run on this address.
     */
    private static final String LOOPBACK = InetAddress.getLoopbackAddress().getHostAddress();
    private static Process peer;
    private static Path home;
    private static int peerPort;
    /**
     * Filled by the callback listener of context "test" with each "got:..." string that B's
     * TestListener sends back.
     */
    private static final LinkedBlockingQueue<String> notified = new LinkedBlockingQueue<>();
    /**
     * Each entry is "metaType:data", so B's "meta" servlet call arrives here as "1:seeds-changed".
     */
    private static final LinkedBlockingQueue<String> meta = new LinkedBlockingQueue<>();

    @BeforeClass
    public static void start() throws Exception {
        // Sets a fresh temp home only when the caller gave none, so this JVM's server code has a
        // home of its own, apart from B's.
        if (System.getProperty("server.home") == null) {
            System.setProperty("server.home", Files.createTempDirectory("wcphomea").toString());
        }
        // A short tracker interval lets the requests with 1000 and 3000 ms timeouts be answered
        // 408 well within the 20 seconds each test waits on get.
        WCPConfManager.setWCPRequestTimeOutTrackerIntervalInMillis(500);
        // Binding port 0 yields a free port; the socket is closed at once so B's server can bind
        // that port.
        try (ServerSocket probe = new ServerSocket(0)) {
            peerPort = probe.getLocalPort();
        }
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048);
        KeyPair rsa = gen.generateKeyPair();
        // The public and private keys go in Base64 of their encoded forms, under product
        // "server2server" and function "wcp".
        String keyPair = new WMSKeyPair("wms", "server2server", Base64.getEncoder().encodeToString(rsa.getPublic().getEncoded()),
                Base64.getEncoder().encodeToString(rsa.getPrivate().getEncoded()), "wcp", 1).toString();
        Hashtable<String, Object> funcs = new Hashtable<>();
        funcs.put("wcp", keyPair);
        Hashtable<String, Object> prds = new Hashtable<>();
        prds.put("server2server", funcs);
        // The nesting is api-func-keys, then server2server, then wcp, then the key-pair string; A
        // and B are both initialised from this one conf.
        Hashtable<String, Object> securityConf = new Hashtable<>();
        securityConf.put("api-func-keys", prds);

        home = Files.createTempDirectory("wcphomeb");
        Path shipped = Paths.get("serverhome", "conf");
        // Copies only the listed entries and skips any that are missing; webengine and cli are
        // directories, and the walk copies their whole trees.
        for (String name : new String[]{"awsruntime.properties", "runtime.properties", "webengine", "cli", "wcpservlet.properties"}) {
            if (!Files.exists(shipped.resolve(name))) {
                continue;
            }
            try (Stream<Path> files = Files.walk(shipped.resolve(name))) {
                for (Path p : (Iterable<Path>) files::iterator) {
                    // Relativizing against serverhome/conf keeps the sub-path, so
                    // serverhome/conf/webengine/wcp.properties lands at
                    // home/conf/webengine/wcp.properties.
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
        Path conf = home.resolve("conf");
        // B gets cluster wms-peer, the name every pool here targets; its dcid is 1, the same as
        // A's.
        Files.write(conf.resolve("dc.conf"), "dcid=1\ncluster=wms-peer\n".getBytes());
        Files.write(conf.resolve("webengine.properties"), ("wcp=" + peerPort + "\n").getBytes());
        // APPEND without CREATE needs the file copied from webengine above, or the write throws.
        // The added /runtime mapping is what the last test posts to.
        Files.write(conf.resolve("webengine").resolve("wcp.properties"), "/runtime=com.zoho.wms.asyncweb.server.runtime.RuntimeServlet\n".getBytes(), java.nio.file.StandardOpenOption.APPEND);
        // With security on and only wms-test allowed, B accepts A's cluster; the wrongcluster test
        // depends on this.
        Files.write(conf.resolve("wcpprops.properties"), ("iswcpsecurity-enabled=true\nallowedclusters=wms-test\nreq-proc-bq-enabled=true\n").getBytes());
        // Registers the ctl servlet by class name; like the wcp.properties write, this append
        // needs the shipped file to have been copied.
        Files.write(conf.resolve("wcpservlet.properties"), ("ctl=" + WCPPeer.CtlServlet.class.getName() + "\n").getBytes(), java.nio.file.StandardOpenOption.APPEND);
        Files.write(home.resolve("security.json"), HttpDataWraper.getString(securityConf).getBytes(StandardCharsets.UTF_8));
        // The child uses this JVM's java binary and classpath; its stderr is merged into out.txt,
        // which the wait loop reads.
        peer = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java", "-Dserver.home=" + home,
                "-Dwcp.security.conf=" + home.resolve("security.json"), "-cp", System.getProperty("java.class.path"), WCPPeer.class.getName())
                .redirectErrorStream(true).redirectOutput(home.resolve("out.txt").toFile()).start();
        // Re-reads the whole of out.txt every 200 ms for up to 60 seconds, and fails at once if
        // the child has exited.
        long end = System.currentTimeMillis() + 60000;
        while (!new String(Files.readAllBytes(home.resolve("out.txt")), StandardCharsets.UTF_8).contains("WCP-PEER-READY")) {
            if (!peer.isAlive() || System.currentTimeMillis() > end) {
                throw new AssertionError("peer did not start, see " + home.resolve("out.txt"));
            }
            Thread.sleep(200);
        }

        Map<String, String> dc = new HashMap<>();
        dc.put("dcid", "1");
        dc.put("cluster", "wms-test");
        // A's cluster wms-test is the one B's allowedclusters names, and the cluster that the
        // servlet's "echo from" answers report.
        DC.initialise(dc);
        WMSSecurityUtil.initialize(HttpDataWraper.getString(securityConf));
        WCPDispatcher.initialize(false);
        WCPSessionManager.initialize();
        // B's TestListener answers each data or forward of context "test" with sendCBNotifyData,
        // and those answers end here.
        WCPSessionManager.registerCBListener("test", (source, ip, data) -> notified.add(data));
        // Registered for pool "peer" only, since the "meta" servlet sends to the calling pool.
        WCPSessionManager.registerMetaListener("peer", (poolName, source, metaType, data) -> meta.add(metaType + ":" + data));
        pool("peer", "wms-peer").create();
    }

    /** A pool to B's cluster whose seeds are B (loopback, B's port, position 1) and the others (positions 2, 3, ...). */
    private static WCPConnPoolConfig pool(String name, String cluster, String... others) throws Exception {
        Hashtable<String, String> seeds = new Hashtable<>();
        seeds.put(LOOPBACK, "1");
        for (String ip : others) {
            seeds.put(ip, String.valueOf(seeds.size() + 1));
        }
        // Every pool uses servertype "wms" on both ends, context "test" and B's port; only its
        // name, cluster and seeds differ.
        return new WCPConnPoolConfig(name, "wms", "wms", cluster).setContext("test").setPort(peerPort).setSeedsMap(seeds);
    }

    @AfterClass
    public static void stop() throws Exception {
        // peer stays null when start failed before the child was launched.
        if (peer != null) {
            peer.destroy();
            // Blocks until the child has exited, so the class does not finish while B is still
            // running.
            peer.waitFor();
        }
    }

    private static WCPRequest request(String servlet, String data, long timeoutMillis) {
        WCPRequest req = new WCPRequest(servlet);
        req.setData(data);
        req.setTimeOutInMillis(timeoutMillis);
        return req;
    }

    @Test
    public void requestGetsTheServletsResponseByFutureAndCallback() throws Exception {
        // The latch and one-slot array let the anonymous callback, which may run on another
        // thread, hand its response to the test.
        CountDownLatch called = new CountDownLatch(1);
        WCPResponse[] byCallback = new WCPResponse[1];
        WCPFuture future = WCPDispatcher.sendRequest("peer", request("ctl", "echo", 20000), new WCPResponseCBListener() {
            public void onResponse(WCPRequest request, WCPResponse response) {
                byCallback[0] = response;
                called.countDown();
            }

            // onError also counts down, so a failed request shows up as a wrong response rather
            // than a wait on the latch.
            public void onError(WCPRequest request, WCPResponse response) {
                byCallback[0] = response;
                called.countDown();
            }
        });
        WCPResponse res = future.get(20, TimeUnit.SECONDS);
        // The servlet answers "echo:" plus the op plus " from " plus the caller's cluster, so
        // "echo" from A gives this string.
        assertEquals("echo:echo from wms-test", res.getResponseData());
        assertTrue(called.await(5, TimeUnit.SECONDS));
        assertEquals("echo:echo from wms-test", byCallback[0].getResponseData());
    }

    @Test
    public void anNIOPoolGetsItsAnswerInBinaryFrames() throws Exception {
        // Same seeds and port as "peer", but with an NIO client.
        pool("peernio", "wms-peer").setClientAsNIO().create();
        assertEquals("echo:echo from wms-test", WCPDispatcher.sendRequest("peernio", request("ctl", "echo", 20000), null).get(20, TimeUnit.SECONDS).getResponseData());
    }

    @Test
    public void unknownServletIs404AndALateAnswerIs408() throws Exception {
        // No servlet is registered under this name on B, so the answer is 404.
        WCPResponse missing = WCPDispatcher.sendRequest("peer", request("nosuchservlet", "x", 20000), null).get(20, TimeUnit.SECONDS);
        assertEquals("404", missing.getResponseCode());
        // The servlet sleeps 3000 ms but the request allows 1000 ms, so it is answered 408 even
        // though B does answer later.
        WCPResponse late = WCPDispatcher.sendRequest("peer", request("ctl", "sleep:3000", 1000), null).get(20, TimeUnit.SECONDS);
        assertEquals("408", late.getResponseCode());
    }

    @Test
    public void aServletThatThrowsIsAnswered500() throws Exception {
        // "fail" makes the servlet throw, which B answers with 500.
        assertEquals("500", WCPDispatcher.sendRequest("peer", request("ctl", "fail", 3000), null).get(20, TimeUnit.SECONDS).getResponseCode());
    }

    @Test
    public void aPeerWithoutAValidAccessTokenIsRefused() throws Exception {
        // The token of this pool is made for cluster wms-other, so B cannot open it.
        pool("wrongcluster", "wms-other").create();
        // B never opens the session, so the request is never served and ends as 408 after its 3000
        // ms. The next line shows that pool "peer" is not affected.
        WCPResponse res = WCPDispatcher.sendRequest("wrongcluster", request("ctl", "echo", 3000), null).get(20, TimeUnit.SECONDS);
        assertEquals("408", res.getResponseCode());
        assertEquals("echo:echo from wms-test", WCPDispatcher.sendRequest("peer", request("ctl", "echo", 20000), null).get(20, TimeUnit.SECONDS).getResponseData());
    }

    @Test
    public void dataAndForwardReachTheContextAndNotifyComesBack() throws Exception {
        // Type 5 "hello" reaches TestListener.onMessage, which sends back "got:hello".
        WCPDispatcher.sendData("peer", 5, "hello");
        assertEquals("got:hello", notified.poll(20, TimeUnit.SECONDS));
        Hashtable<String, String> frwdinfo = new Hashtable<>();
        frwdinfo.put("k", "v");
        // handleForward notifies "frwdinfo:" plus frwdinfo's "k" before the data itself, and the
        // two asserts below check that order.
        WCPDispatcher.frwdData("peer", 0, "fw", frwdinfo);
        assertEquals("got:frwdinfo:v", notified.poll(20, TimeUnit.SECONDS));
        assertEquals("got:fw", notified.poll(20, TimeUnit.SECONDS));
    }

    @Test
    public void metaPauseResumeAndBroadcast() throws Exception {
        // The answer is ignored; only the meta packet the servlet sends to pool "peer" is checked.
        WCPDispatcher.sendRequest("peer", request("ctl", "meta", 20000), null).get(20, TimeUnit.SECONDS);
        assertEquals("1:seeds-changed", meta.poll(20, TimeUnit.SECONDS));

        // B answers pause with its clock plus 1000 ms. Both JVMs share one clock, so if pause is
        // answered at T, the echo below must return at or after T+1000.
        long resumeAt = Long.parseLong(WCPDispatcher.sendRequest("peer", request("ctl", "pause", 20000), null).get(20, TimeUnit.SECONDS).getResponseData());
        WCPResponse afterPause = WCPDispatcher.sendRequest("peer", request("ctl", "echo", 20000), null).get(20, TimeUnit.SECONDS);
        assertEquals("echo:echo from wms-test", afterPause.getResponseData());
        assertTrue("held while paused " + (System.currentTimeMillis() - resumeAt), System.currentTimeMillis() >= resumeAt);

        CountDownLatch done = new CountDownLatch(1);
        // The pool has one seed, so exactly one response, keyed by LOOPBACK, is expected; get()
        // has no timeout.
        WCPBroadcastFuture all = WCPDispatcher.sendBroadCastRequest("peer", request("ctl", "echo", 20000), new WCPBrdCstCBListnr() {
            public void onComplete(WCPRequest request, Hashtable<String, WCPResponse> responses) {
                done.countDown();
            }
        });
        Hashtable<String, WCPResponse> responses = all.get();
        assertEquals(1, responses.size());
        assertEquals("echo:echo from wms-test", responses.get(LOOPBACK).getResponseData());
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void aBroadcastWhoseFirstTargetsFailKeepsTheOthersAnswers() throws Exception {
        // 192.0.2.1 is no seed of the pool, so its send fails; no_host is one, but a name with '_'
        // is no URI host, so its connection cannot be made and its send throws. Both come before B.
        pool("bcast", "wms-peer", "no_host").create();
        // The LinkedHashSet keeps the order, so both failing targets are tried before B; only B's
        // answer is checked.
        Hashtable<String, WCPResponse> responses = WCPDispatcher.sendBroadCastRequest("bcast", new LinkedHashSet<>(Arrays.asList("192.0.2.1", "no_host", LOOPBACK)), request("ctl", "echo", 20000), null).get();
        assertEquals("echo:echo from wms-test", responses.get(LOOPBACK).getResponseData());
    }

    @Test
    public void defaultModeGoesOnToTheNextSeedWhenTheFirstQueueIsFull() throws Exception {
        // 192.0.2.1 comes first in the seeds and has no server, so its queue stays full after one packet.
        pool("df", "wms-peer", "192.0.2.1").setLbTech("df").setMaxDataPerConn(1).create();
        WCPDispatcher.sendData("df", 5, "df-1");
        WCPDispatcher.sendData("df", 5, "df-2");
        assertEquals("got:df-2", notified.poll(20, TimeUnit.SECONDS));
    }

    @Test
    public void aDroppedSeedWhoseConnectionClosedHasItsQueueDrainedToB() throws Exception {
        // 192.0.2.3 has no server, so its data stays queued; its connection closing (as when its
        // retries end) keeps the queue, and seeds without it then drain that queue to B.
        WCPServerConnPool gone = new WCPServerConnPool(pool("gone", "wms-peer", "192.0.2.3"));
        // Data type 5 "gone-1" is sent to the seed that has no server, so it stays queued there.
        gone.sendPacket(WCPPacketizer.getPacketFromData(-1, 1, 0, new Hashtable<>(), 5, "gone-1"), "192.0.2.3");
        gone.closeUnnecessaryConn("192.0.2.3");
        // The new seed map holds only LOOPBACK, so the queued packet is drained to B and comes
        // back as "got:gone-1".
        gone.manageConnections(new Hashtable<>(Map.of(LOOPBACK, "1")));
        assertEquals("got:gone-1", notified.poll(20, TimeUnit.SECONDS));
    }

    @Test
    public void theKeepAliveOfABlockingClientIsAnswered() throws Exception {
        // A blocking client's session (its url, the token in the query), its "-" keep-alive frame,
        // and B's answer read with a short timeout: the client's read (2 minutes) does not time out.
        String token = new ServerAccessTokenProviderImpl().getAccessToken("ka", "wms", "wms", "wms-test", "wms-peer");
        // The 3-second read timeout makes a missing answer fail the test rather than leave it
        // waiting.
        try (Socket s = new Socket(LOOPBACK, peerPort)) {
            s.setSoTimeout(3000);
            // A WebSocket upgrade to /wcpsrv; the access token is URL-encoded because it travels
            // in the query string.
            s.getOutputStream().write(("GET /wcpsrv?rst=wms&sid=ka1&pname=ka&sourcecluster=wms-test&x-wcp-accesstoken=" + URLEncoder.encode(token, "UTF-8") + " HTTP/1.1\r\n"
                    + "Host: b\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Version: 13\r\nSec-WebSocket-Key: AAAAAAAAAAAAAAAAAAAAAA==\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            InputStream in = s.getInputStream();
            StringBuilder head = new StringBuilder();
            int c;
            // Reads one byte at a time until the blank line that ends the headers, or end of
            // stream.
            while (head.indexOf("\r\n\r\n") < 0 && (c = in.read()) != -1) {
                head.append((char) c);
            }
            // Status 101 means B accepted the session and switched to WebSocket.
            assertTrue(head.toString(), head.toString().startsWith("HTTP/1.1 101"));
            // A WebSocket frame: 0x82 is a final binary frame and 0x81 marks it masked with a
            // one-byte payload. Four mask bytes and the payload '-' follow, since client frames
            // must be masked.
            s.getOutputStream().write(new byte[]{(byte) 0x82, (byte) 0x81, 0, 0, 0, 0, '-'});
            // B's answer is an unmasked final binary frame of length 1 carrying '-'.
            assertEquals(0x82, in.read());
            assertEquals(1, in.read());
            assertEquals('-', in.read());
        }
    }

    @Test
    public void drainbqWithALimitThatIsNoNumberDrainsNothing() throws Exception {
        Hashtable<String, String> params = new Hashtable<>();
        params.put("operation", "drainbq");
        params.put("poolname", "peer");
        // "ten" is not a number, so the drain is refused.
        params.put("drainlimit", "ten");
        Hashtable result = new WCPCLIRuntime().getInfo(params);
        // The error key is present and the " WCP " key, leading spaces and all, is absent, so
        // nothing was drained.
        assertTrue(String.valueOf(result), result.containsKey(" WCP - DrainBQ Error"));
        assertFalse(String.valueOf(result), result.containsKey(" WCP "));
    }

    @Test
    public void wcpRuntimeShowsThePoolAndThePeerShowsTheSession() throws Exception {
        Hashtable<String, String> params = new Hashtable<>();
        params.put("operation", "info");
        // The "info" operation has one entry per pool, and pool "peer" names its remote cluster.
        Hashtable info = new WCPCLIRuntime().getInfo(params);
        assertTrue(String.valueOf(info.get("peer")), String.valueOf(info.get("peer")).contains("Remote Cluster:wms-peer"));

        // A request first makes sure B holds a session from A before its runtime is queried.
        WCPDispatcher.sendRequest("peer", request("ctl", "echo", 20000), null).get(20, TimeUnit.SECONDS);
        Hashtable<String, String> status = new Hashtable<>();
        status.put("name", "wcp");
        Hashtable<String, Object> details = new Hashtable<>();
        details.put("status", status);
        // /runtime is the mapping appended to B's wcp.properties in start.
        HttpURLConnection con = (HttpURLConnection) new URL("http", LOOPBACK, peerPort, "/runtime").openConnection();
        con.setDoOutput(true);
        con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        // A form body of opr=getinfo and details, which is the JSON {"status":{"name":"wcp"}}.
        con.getOutputStream().write(("opr=getinfo&details=" + URLEncoder.encode(HttpDataWraper.getString(details), "UTF-8")).getBytes());
        assertEquals(200, con.getResponseCode());
        String body = new String(con.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // Walks status, then wcp, then Servers; the session shows under "srv" and cluster wms-test
        // with A's address.
        Map servers = (Map) ((Map) ((Map) ((Map) HttpDataWraper.getObject(body)).get("status")).get("wcp")).get("Servers");
        assertNotNull(body, servers);
        assertTrue(body, String.valueOf(((Map) servers.get("srv")).get("wms-test")).contains(LOOPBACK));
    }
}
