package com.adventnet.wms.servercommon.components.scn;

import com.adventnet.wms.common.HttpConnection;
import com.adventnet.wms.servercommon.grid.WCH;
import com.adventnet.wms.stubs.appserver.SCNAppServer;
import com.adventnet.wms.stubs.gridadmin.GridAdminServer;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Service callback notifications across two hosts: the program knows a server by its address (InetAddress.getLocalHost()),
 * so its two SCN servers (SCNPeer, cluster scn-hosts) run in two network namespaces, each with
 * /etc/netns/<ns>/hosts giving this machine's host name the namespace's address, joined by a
 * bridge whose address in the root namespace holds the shared Redis and the grid admin stand-in.
 * A third host (.13, cluster nfe-hosts, alscluster=scn-hosts) sends by the older NotificationEngine path.
 * Addresses: <scnhosts.net>.1 (bridge), .11 and .12 (servers); scnhosts.net is 10.213.7 unless
 * set. Needs root, ip and redis-server; skipped otherwise.
 */
public class SCNHostsTest {

    /**
     * First three octets of the test network. The bridge and the three server addresses are built
     * from this prefix, so it can be changed with a system property when the default range is
     * already in use.
     */
    private static final String NET = System.getProperty("scnhosts.net", "10.213.7");
    private static final String BRIDGE = NET + ".1";
    private static final String[] NS = {"scnh1", "scnh2", "scnh3"};
    private static final String[] IP = {NET + ".11", NET + ".12", NET + ".13"};
    private static final int REDIS = 6390;
    /**
     * Redis is added first and the three servers after it, so server i is processes.get(i + 1),
     * which await relies on.
     */
    private static final List<Process> processes = new ArrayList<>();
    private static final Path[] out = new Path[3];
    private static final OutputStream[] commands = new OutputStream[3];
    private static final Path[] dcConf = new Path[3];
    private static Path adminHome;
    private static GridAdminServer admin;
    private static SCNAppServer app;
    /**
     * Index into IP of the SCN server that owns cbListener's key, found in start; it is 0 or 1.
     */
    private static int owner;
    /**
     * Changed in start until its key belongs to a server other than the one an unset key maps to.
     */
    private static String cbListener = "msg";

    /**
     * Runs a command with all its output thrown away; true only when it exits with status 0.
     */
    private static boolean run(String... cmd) throws Exception {
        return new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor() == 0;
    }

    private static void must(String... cmd) throws Exception {
        if (!run(cmd)) {
            throw new AssertionError("failed: " + String.join(" ", cmd));
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        Assume.assumeTrue("needs root", "root".equals(System.getProperty("user.name")));
        Assume.assumeTrue("needs ip and redis-server", run("ip", "-V") && run("redis-server", "--version"));
        // Clears anything a killed earlier run left behind, so the adds below do not fail on
        // existing names.
        removeHosts();
        // Used as a check: if the bridge cannot be made, the class is skipped instead of failing.
        Assume.assumeTrue("cannot make a bridge", run("ip", "link", "add", "scnbr0", "type", "bridge"));
        String host = new String(Files.readAllBytes(Paths.get("/proc/sys/kernel/hostname"))).trim();
        must("ip", "addr", "add", BRIDGE + "/24", "dev", "scnbr0");
        must("ip", "link", "set", "scnbr0", "up");
        for (int i = 0; i < 3; i++) {
            must("ip", "netns", "add", NS[i]);
            // A veth pair per server: the "v" end stays in the root namespace on the bridge, and
            // the "p" end moves into the namespace and gets that server's address.
            must("ip", "link", "add", NS[i] + "v", "type", "veth", "peer", "name", NS[i] + "p");
            must("ip", "link", "set", NS[i] + "p", "netns", NS[i]);
            must("ip", "link", "set", NS[i] + "v", "master", "scnbr0", "up");
            must("ip", "-n", NS[i], "addr", "add", IP[i] + "/24", "dev", NS[i] + "p");
            must("ip", "-n", NS[i], "link", "set", NS[i] + "p", "up");
            must("ip", "-n", NS[i], "link", "set", "lo", "up");
            Path hosts = Files.createDirectories(Paths.get("/etc/netns", NS[i])).resolve("hosts");
            // ip netns exec shows /etc/netns/<ns>/hosts as /etc/hosts, so inside namespace i this
            // machine's host name resolves to IP[i].
            Files.write(hosts, ("127.0.0.1 localhost\n" + IP[i] + " " + host + "\n").getBytes());
        }
        // Redis listens only on the bridge address and keeps no data on disk (empty --save, no
        // append-only file).
        processes.add(new ProcessBuilder("redis-server", "--bind", BRIDGE, "--port", String.valueOf(REDIS), "--save", "", "--appendonly", "no",
                "--protected-mode", "no").redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start());
        // Pings up to 50 times, 100 ms apart, about 5 s in all; this loop does not fail by itself,
        // so a Redis that never answers shows up in the steps after it.
        for (int i = 0; !run("redis-cli", "-h", BRIDGE, "-p", String.valueOf(REDIS), "ping") && i < 50; i++) {
            Thread.sleep(100);
        }

        String cluster = "scn-hosts";
        adminHome = Files.createTempDirectory("scnadmin");
        // cdversion 1 first; it is raised to 2 before the second distribution push below.
        writeAdminConf("1");
        admin = new GridAdminServer(adminHome.toFile());
        admin.start();

        for (int i = 0; i < 3; i++) {
            Path home = Files.createTempDirectory("scnhost");
            Path shipped = Paths.get("serverhome", "conf");
            // Copies each shipped conf entry into the server home; Files.walk yields the entry
            // itself and, for a directory, everything under it, in an order that lists each
            // directory before its contents.
            for (String name : new String[]{"runtime.properties", "awsruntime.properties", "webengine", "webengine.properties", "cli", "wcpprops.properties",
                    "wcpservlet.properties", "wmsredis.properties", "scn.properties"}) {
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
            // Started standalone, then joined to the grid as a running server is (opr 7 below).
            dcConf[i] = home.resolve("conf/dc.conf");
            // Servers 0 and 1 (weights 1 and 2) form scn-hosts and server 2 is in nfe-hosts; the
            // local WCH built later uses the same weights to predict ownership.
            Files.write(dcConf[i], ("dcid=1\ncluster=" + (i < 2 ? cluster : "nfe-hosts") + "\nmode=RW\nweight=" + (i + 1) + "\nposition=" + (i + 1) + "\n").getBytes());
            Files.write(home.resolve("conf/tpinventory.conf"), ("{\"redis\":{\"wmsredis\":\"" + BRIDGE + "\",\"wmsredis.info\":\"{\\\"cip\\\":\\\"" + BRIDGE
                    + "\\\",\\\"subscribers\\\":\\\"wms\\\"}\"}}").getBytes());
            Files.write(home.resolve("conf/wmsredis.properties"), ("wms=wms\nwms.port=" + REDIS + "\n").getBytes());
            // Only the third server names an alscluster, which is what lets it send by the older
            // path.
            Files.write(home.resolve("conf/scn.properties"), ("enabled=true\nredispool=wms\ntimeout=500\n" + (i < 2 ? "" : "alscluster=" + cluster + "\n")).getBytes());
            out[i] = home.resolve("out.txt");
            // Each server runs SCNPeer inside its namespace, using this test's java and class
            // path; its output goes to out[i] and its stdin is kept in commands[i].
            Process server = new ProcessBuilder("ip", "netns", "exec", NS[i], System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                    "-Dserver.home=" + home, "-cp", System.getProperty("java.class.path"), SCNPeer.class.getName())
                    .redirectErrorStream(true).redirectOutput(out[i].toFile()).start();
            processes.add(server);
            commands[i] = server.getOutputStream();
        }
        for (int i = 0; i < 3; i++) {
            // All three must be ready before the admin settings are appended.
            await(i, "SCN-PEER-READY", 60000);
        }
        for (int i = 0; i < 3; i++) {
            Files.write(dcConf[i], ("serverid=sk-scn\nadminurl=" + BRIDGE + ":" + admin.getPort() + "\nqosport=" + admin.getQOSPort() + "\n").getBytes(), StandardOpenOption.APPEND);
        }
        // Re-associate (opr 7). A server's first loadConf has the admin hand the key (opr 12) to both
        // servers at once, and DC does not take two grid operations at a time, so try again.
        StringBuilder joined = new StringBuilder();
        // Up to five rounds, waiting 0, 1, 2, 3 and 4 s before each. A round succeeds when the two
        // clusters' answers together contain "<ip>:8080=true" for all three addresses. Only the
        // last round's answers are kept.
        for (int i = 0; i < 5 && !Arrays.stream(IP).allMatch(ip -> joined.toString().contains(ip + ":8080=true")); i++) {
            Thread.sleep(i * 1000);
            joined.setLength(0);
            joined.append(push(cluster, "opr", "7", "x-gackey", "gac-scn")).append(push("nfe-hosts", "opr", "7", "x-gackey", "gac-scn"));
        }
        // Fails with the last answers as the message.
        assertTrue(joined.toString(), Arrays.stream(IP).allMatch(ip -> joined.toString().contains(ip + ":8080=true")));
        // The cluster distribution: the first is kept, the next one (new version) reaches the pools.
        push(cluster, "opr", "1", "event-type", "1", "cdcluster", cluster);
        // The version bump between the two pushes is what makes the second distribution differ
        // from the first.
        writeAdminConf("2");
        push(cluster, "opr", "1", "event-type", "1", "cdcluster", cluster);
        for (int i = 0; i < 2; i++) {
            // Server 0 must log a websocket to IP[1], and server 1 a websocket to IP[0].
            await(i, "new websocket uri=ws://" + IP[1 - i], 20000);
        }
        // An event without an rkey belongs where its subscribers are (apiname-prd-category-listener):
        // a listener whose server is not the one an unset key would hash to; the app server subscribes there.
        WCH wch = new WCH(new JSONObject("{\"version\":\"1\",\"servers\":{\"" + IP[0] + "\":1,\"" + IP[1] + "\":2}}"));
        // Tries msg, then msg1, msg2 and so on, until the key scnapp-p1-chat-<listener> maps to a
        // different server than a null key does.
        for (int i = 1; wch.getServer("scnapp-p1-chat-" + cbListener).equals(wch.getServer(null)); i++) {
            cbListener = "msg" + i;
        }
        owner = Arrays.asList(IP).indexOf(wch.getServer("scnapp-p1-chat-" + cbListener));
        app = new SCNAppServer("scnapp", "p1", event -> new SCNAppServer.Answer(200, "done:" + event.get("opr")));
        // The app server connects on port 7070 at the owner's address, where the subscription is
        // made.
        app.connect(IP[owner] + ":7070");
        assertEquals("success", app.subscribe("register", "chat", cbListener, 2));
    }

    private static void writeAdminConf(String version) throws Exception {
        // Both clusters get server key sk-scn and their server lists; only scn-hosts gets the
        // cdversion passed in.
        Files.write(adminHome.resolve("gridadmin.properties"), ("host=" + BRIDGE + "\nport=0\nqosport=0\ndcid=1\ngackey=gac-scn\nclusters=scn-hosts,nfe-hosts\nnfe-hosts.serverkey=sk-scn\nnfe-hosts.servers=" + IP[2] + ":8080\n"
                + "scn-hosts.serverkey=sk-scn\nscn-hosts.cdversion=" + version + "\nscn-hosts.servers=" + IP[0] + ":8080," + IP[1] + ":8080\n").getBytes());
    }

    /** Has the admin push a grid operation to the servers of a cluster; their answers. */
    private static String push(String cluster, String... params) throws Exception {
        // push: params are read as name and value pairs, so an odd count throws
        // ArrayIndexOutOfBoundsException.
        HttpConnection push = new HttpConnection("http://" + BRIDGE + ":" + admin.getPort() + "/push.do");
        push.addParameter("cluster", cluster);
        for (int i = 0; i < params.length; i += 2) {
            push.addParameter(params[i], params[i + 1]);
        }
        // String.valueOf turns a null answer into "null" instead of throwing.
        return String.valueOf(push.doPost());
    }

    @AfterClass
    public static void stop() throws Exception {
        if (app != null) {
            try {
                // Closed first so the app server leaves before its server is stopped; an error
                // here is ignored.
                app.close();
            } catch (Exception e) {
                // its server may be gone already
            }
        }
        // Stops Redis and the three servers, waiting for each to exit before the admin is stopped
        // and the network removed.
        for (Process p : processes) {
            p.destroy();
            p.waitFor();
        }
        if (admin != null) {
            admin.stop();
        }
        removeHosts();
    }

    /** The namespaces, links and hosts files of this test (also those a killed run left). */
    private static void removeHosts() throws Exception {
        // Every step goes through run, so a name that does not exist is skipped without error.
        // Deleting the root-side veth end also removes its peer inside the namespace.
        for (String ns : NS) {
            run("ip", "netns", "del", ns);
            run("ip", "link", "del", ns + "v");
            Files.deleteIfExists(Paths.get("/etc/netns", ns, "hosts"));
            Files.deleteIfExists(Paths.get("/etc/netns", ns));
        }
        try {
            // /etc/netns is removed only when it is empty.
            Files.deleteIfExists(Paths.get("/etc/netns"));
        } catch (java.nio.file.DirectoryNotEmptyException e) {
            // other namespaces' files
        }
        run("ip", "link", "del", "scnbr0");
    }

    private static void await(int server, String text, long millis) throws Exception {
        // Reads the whole output file every 100 ms. It fails early if that server's process has
        // exited, and otherwise fails once the time is up.
        long end = System.currentTimeMillis() + millis;
        while (!new String(Files.readAllBytes(out[server]), StandardCharsets.UTF_8).contains(text)) {
            if (!processes.get(server + 1).isAlive() || System.currentTimeMillis() > end) {
                throw new AssertionError("no \"" + text + "\" from the server in " + NS[server] + ", see " + out[server]);
            }
            Thread.sleep(100);
        }
    }

    @Test
    public void anEventSentOnTheOtherServerIsRoutedToTheOwnerAndAnsweredBack() throws Exception {
        // The other SCN server sends, so the event has to be routed to the owner before it reaches
        // the app server.
        int sender = 1 - owner;
        commands[sender].write(("send p1 chat " + cbListener + " hello 10\n").getBytes());
        commands[sender].flush();
        await(sender, "RESULT hello 200 done:hello", 30000);
        // The app server saw exactly one callback for "hello", so the event was delivered once.
        assertEquals(1, app.callbacks("hello"));
    }

    @Test
    public void anEventOfTheOlderPathReachesTheAppServerThroughAnSCNServerAndItsAnswerTheSender() throws Exception {
        // The SCN server that takes it routes by the rkey apiname-prd-category-listener: a listener owned where the app is.
        String listener = "m0";
        WCH wch = new WCH(new JSONObject("{\"version\":\"1\",\"servers\":{\"" + IP[0] + "\":1,\"" + IP[1] + "\":2}}"));
        // Unlike cbListener, this listener is chosen so that its key maps to the owner itself.
        for (int i = 1; !IP[owner].equals(wch.getServer("scnapp-p1-chat-" + listener)); i++) {
            listener = "m" + i;
        }
        assertEquals("success", app.subscribe("register", "chat", listener, 2));
        // The third server sends only after this log line appears in its output.
        await(2, "Retry Success for ConnPool poolName=servicecb ", 30000);
        // An "nfe" command makes the third server send by the older NotificationExecutorService
        // path.
        commands[2].write(("nfe p1 chat " + listener + " older 10\n").getBytes());
        commands[2].flush();
        await(2, "RESULT older 200 done:older", 30000);
        assertEquals(1, app.callbacks("older"));
    }
}
