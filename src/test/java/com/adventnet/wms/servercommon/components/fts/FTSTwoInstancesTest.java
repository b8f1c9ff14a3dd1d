/*
 * Runs FTS transfers on loopback between one in-process instance, a child-JVM peer in the same DC
 * and a child JVM in a second DC that sits behind a relay. Setup builds each server home from the
 * shipped conf plus generated files, starts B and C and waits for their WCP ports, starts the
 * relay, then boots A in this JVM and creates A's pools to B, C and the relay. The public helpers
 * freePort, securityConf, home and start are also used by other test classes to build their own
 * instances. Tests check the exact bytes that land on the other side and the status codes the
 * receivers return.
 */
package com.adventnet.wms.servercommon.components.fts;

import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.servercommon.components.fts.security.FTSecurityUtil;
import com.adventnet.wms.servercommon.components.net.WCPConnPoolConfig;
import com.adventnet.wms.servercommon.dc.DC;
import com.adventnet.wms.stubs.idbrelay.IDBRelayServer;
import com.zoho.wms.asyncweb.server.AsyncWebServer;
import com.zoho.wms.security.common.WMSKeyPair;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.Hashtable;
import java.util.Random;
import java.util.stream.Stream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/**
 * File transfer between two instances started the program's way on loopback, each from a server home whose conf
 * enables FTS, names its own WCP port (webengine.properties) and the other's (wcpprops port), and
 * holds the same server2server/fts key pair (conf/_wmssecurityconf). A (cluster wms-fa) is this JVM,
 * B (cluster wms-fb) a second one. A's pool fts-wms-fb is seeded with B's address, as the grid
 * admin would. C (cluster wms-fc) is DC 2, a third JVM, reached through the relay stand-in (in this
 * JVM: A's idbconnpool, and the FTS streams on 443 of the IDB URL, dc.conf idburl).
 */
public class FTSTwoInstancesTest {

    /**
     * Loopback address as a string, used for every host, seed and relay entry.
     */
    public static final String LOOPBACK = InetAddress.getLoopbackAddress().getHostAddress();
    private static Process peer, peerC;
    private static Path homeB, homeC;
    /**
     * B's WCP port, kept for the raw-request test.
     */
    private static int portB;
    private static IDBRelayServer relay;

    /**
     * Binds port 0 so the OS picks a free port, then releases it; the number is only known to be
     * free at the moment it is returned.
     */
    public static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** The server2server/fts key pair as the _wmssecurityconf conf; its record names no prd. */
    public static String securityConf() throws Exception {
        // A fresh 2048-bit RSA pair on each call; callers pass the single resulting string to
        // every home so all instances share it.
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048);
        KeyPair rsa = gen.generateKeyPair();
        Hashtable<String, Object> funcs = new Hashtable<>();
        // The public key as Base64 of its X.509 encoding and the private key as Base64 of its
        // PKCS#8 encoding, wrapped as the fts function's key record.
        funcs.put("fts", new WMSKeyPair("wms", null, Base64.getEncoder().encodeToString(rsa.getPublic().getEncoded()),
                Base64.getEncoder().encodeToString(rsa.getPrivate().getEncoded()), "fts", 1).toString());
        Hashtable<String, Object> prds = new Hashtable<>();
        prds.put("server2server", funcs);
        Hashtable<String, Object> conf = new Hashtable<>();
        conf.put("api-func-keys", prds);
        // The nested tables, fts inside server2server inside api-func-keys, serialised to the conf
        // string.
        return HttpDataWraper.getString(conf);
    }

    /** A server home from the shipped conf: cluster, own WCP port, the peers' WCP port, FTS on. */
    public static Path home(String prefix, String cluster, int ownPort, int peerPort, String security) throws Exception {
        Path home = Files.createTempDirectory(prefix);
        Path shipped = Paths.get("serverhome", "conf");
        // Each entry may be a file or a directory; walk also yields the start path itself, so
        // single files are copied and directories are copied as whole trees.
        for (String name : new String[]{"awsruntime.properties", "runtime.properties", "webengine", "cli", "wcpservlet.properties", "wcpprops.properties", "fts.properties"}) {
            try (Stream<Path> files = Files.walk(shipped.resolve(name))) {
                for (Path p : (Iterable<Path>) files::iterator) {
                    // Relativising against the shipped conf keeps subdirectories such as
                    // webengine/ at the same place under the new home.
                    Path target = home.resolve("conf").resolve(shipped.relativize(p).toString());
                    if (Files.isDirectory(p)) {
                        Files.createDirectories(target);
                    } else {
                        // Needed for top-level files such as awsruntime.properties, which comes
                        // first, before any conf directory has been created.
                        Files.createDirectories(target.getParent());
                        Files.copy(p, target);
                    }
                }
            }
        }
        Path conf = home.resolve("conf");
        // dc.conf is written fresh with DC 1, the given cluster and the loopback address as
        // idburl.
        Files.write(conf.resolve("dc.conf"), ("dcid=1\ncluster=" + cluster + "\nidburl=" + LOOPBACK + "\n").getBytes());
        // A spare free port for the default listener and the given WCP port for wcp.
        Files.write(conf.resolve("webengine.properties"), ("default=" + freePort() + "\nwcp=" + ownPort + "\n").getBytes());
        // Appended rather than replaced, so the shipped wcpprops settings stay; the leading
        // newline puts the new key on its own line.
        Files.write(conf.resolve("wcpprops.properties"), ("\nport=" + peerPort + "\n").getBytes(), StandardOpenOption.APPEND);
        // The same kind of append switches FTS on.
        Files.write(conf.resolve("fts.properties"), "\nenabled=true\n".getBytes(), StandardOpenOption.APPEND);
        Files.write(conf.resolve("_wmssecurityconf"), security.getBytes());
        return home;
    }

    /** Starts the program (AsyncWebServer) with the home in its own JVM; waits for its WCP port. */
    public static Process start(Path home, String mainClass, int port, String... args) throws Exception {
        // The same java binary and classpath as this JVM, with the home passed as -Dserver.home
        // ahead of the main class.
        java.util.List<String> cmd = new java.util.ArrayList<>(java.util.Arrays.asList(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-Dserver.home=" + home, "-cp", System.getProperty("java.class.path"), mainClass));
        cmd.addAll(java.util.Arrays.asList(args));
        // stdout and stderr both go to out.txt in the home, the file named in the startup error.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(home.resolve("out.txt").toFile()).start();
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            // Returns as soon as a TCP connect to the port succeeds; it retries every 200 ms and
            // fails after 60 s or once the process has exited.
            try (Socket s = new Socket(LOOPBACK, port)) {
                return p;
            } catch (Exception notYet) {
                if (!p.isAlive() || System.currentTimeMillis() > end) {
                    throw new AssertionError("instance did not start, see " + home.resolve("out.txt"));
                }
                Thread.sleep(200);
            }
        }
    }

    @BeforeClass
    public static void startBoth() throws Exception {
        int portA = freePort();
        // portB goes into a field; A's and C's ports are only needed during setup.
        portB = freePort();
        String security = securityConf();
        // B and C both name A's port as their peer, so both reach back to this JVM.
        homeB = home("ftsb", "wms-fb", portB, portA, security);
        peer = start(homeB, AsyncWebServer.class.getName(), portB);
        int portC = freePort();
        homeC = home("ftsc", "wms-fc", portC, portA, security);
        // Rewrites C's dc.conf with dcid 2, which puts C in a second DC.
        Files.write(homeC.resolve("conf/dc.conf"), ("dcid=2\ncluster=wms-fc\nidburl=" + LOOPBACK + "\n").getBytes());
        peerC = start(homeC, AsyncWebServer.class.getName(), portC);
        Path relayHome = Files.createTempDirectory("ftsrelay");
        // port=0 lets the relay choose its listening port, read back with getPort(); ftsport is
        // the fixed 443, and the two entries map DC id and cluster to each WCP endpoint.
        Files.write(relayHome.resolve("idbrelay.properties"), ("port=0\nftsport=443\n1.wms-fa=" + LOOPBACK + ":" + portA + "\n2.wms-fc=" + LOOPBACK + ":" + portC + "\n").getBytes());
        relay = new IDBRelayServer(relayHome.toFile());
        relay.start();
        // A's home is built last and installed before main, so the in-process server starts as
        // wms-fa with portB in its wcpprops.
        System.setProperty("server.home", home("ftsa", "wms-fa", portA, portB, security).toString());
        AsyncWebServer.main(new String[0]);
        Hashtable<String, String> seeds = new Hashtable<>();
        seeds.put(LOOPBACK, "1");
        new WCPConnPoolConfig("fts-wms-fb", DC.getServertype(), "wms", "wms-fb").setContext("fts").setSeedsMap(seeds).create();
        // C's pool sets portC explicitly, since A's wcpprops names portB.
        new WCPConnPoolConfig("fts-wms-fc", DC.getServertype(), "wms", "wms-fc").setContext("fts").setPort(portC).setSeedsMap(seeds).create();
        // Intra-DC traffic goes to the relay's chosen port under URI /idb.
        new WCPConnPoolConfig("idbconnpool", DC.getServertype(), "idbserver", "idbserver-main").setContext("intra_dc").setURI("/idb")
                .setPort(relay.getPort()).setSeedsMap(seeds).create();
    }

    @AfterClass
    public static void stop() throws Exception {
        // Stops both children, skipping any that never started, and waits for each one to exit.
        for (Process p : new Process[]{peer, peerC}) {
            if (p != null) {
                p.destroy();
                p.waitFor();
            }
        }
        if (relay != null) {
            relay.stop();
        }
    }

    private static byte[] random(int size) {
        byte[] b = new byte[size];
        // Seeded with the size, so a given size always yields the same bytes.
        new Random(size).nextBytes(b);
        return b;
    }

    @Test
    public void aFileIsPushedToAndFetchedFromThePeer() throws Exception {
        Path dir = Files.createTempDirectory("ftsfiles");
        // 600 KiB (614,400 bytes) pushed to a path inside B's home; the received/ directory does
        // not exist beforehand.
        byte[] content = random(600 * 1024);
        Files.write(dir.resolve("out.bin"), content);
        Path onB = homeB.resolve("received/in.bin");
        FTStatus put = FTS.transferFile(dir.resolve("out.bin").toString(), new RemoteFile("1", "wms-fb", onB.toString(), LOOPBACK, null, true), "test");
        // The status text is the assertion message, so a failure shows why the code is not 200.
        assertEquals(put.getStatus(), 200, put.getStatusCode());
        assertArrayEquals(content, Files.readAllBytes(onB));

        byte[] other = random(70000);
        Files.write(homeB.resolve("served.bin"), other);
        // The fetch writes into fetched/, which is also absent beforehand.
        FTStatus get = FTS.fetchFile(dir.resolve("fetched/got.bin").toString(), new RemoteFile("1", "wms-fb", homeB.resolve("served.bin").toString(), LOOPBACK, null, true), "test");
        assertEquals(get.getStatus(), 200, get.getStatusCode());
        assertArrayEquals(other, Files.readAllBytes(dir.resolve("fetched/got.bin")));
    }

    @Test
    public void aFileIsPushedToAndFetchedFromAnotherDCThroughTheRelay() throws Exception {
        Path dir = Files.createTempDirectory("ftsdc");
        byte[] content = random(100 * 1024);
        Files.write(dir.resolve("out.bin"), content);
        Path onC = homeC.resolve("received/in.bin");
        // The same put and fetch as the test above, with 100 KiB, to DC 2's node C, and with no IP
        // in the RemoteFile.
        FTStatus put = FTS.transferFile(dir.resolve("out.bin").toString(), new RemoteFile("2", "wms-fc", onC.toString(), null, "12345", true), "test");
        assertEquals(put.getStatus(), 200, put.getStatusCode());
        assertArrayEquals(content, Files.readAllBytes(onC));
        // Fetches back the file just written on C and compares it with the original.
        FTStatus get = FTS.fetchFile(dir.resolve("got.bin").toString(), new RemoteFile("2", "wms-fc", onC.toString(), null, "12345", true), "test");
        assertEquals(get.getStatus(), 200, get.getStatusCode());
        assertArrayEquals(content, Files.readAllBytes(dir.resolve("got.bin")));
    }

    @Test
    public void aStreamWithAWrongTokenIsRefused() throws Exception {
        // A made-up token on B's FTS put path is refused with 403.
        assertEquals(403, post(portB, "/internal/ftsput", "stream-1", "not-a-token"));
        // A good token is bound to its stream.
        assertEquals(403, post(portB, "/internal/ftsput", "stream-2", FTSecurityUtil.getInternalAccessToken("stream-1", "1")));
        // The relay checks a stream for another DC the same way.
        assertEquals(403, post(443, "/internal/ftsput", "stream-1", "not-a-token"));
    }

    private static int post(int port, String path, String streamId, String token) throws Exception {
        // Posts straight to the given port on loopback without going through FTS, so the
        // receiver's token check is hit directly.
        HttpURLConnection con = (HttpURLConnection) new URL("http", LOOPBACK, port, path).openConnection();
        con.setDoOutput(true);
        con.setRequestProperty("streamid", streamId);
        con.setRequestProperty("x-fts-accesstoken", token);
        // The same DC and remote-file headers are sent to B and to the relay alike.
        con.setRequestProperty("x-dcname", "1");
        con.setRequestProperty("remotefile", "{\"dcname\":\"2\",\"cluster\":\"wms-fc\"}");
        con.getOutputStream().write("data".getBytes());
        // getResponseCode returns 403 as a number; it does not throw for an error status.
        return con.getResponseCode();
    }
}
