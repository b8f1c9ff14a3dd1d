/*
 * Checks end to end that session and usage records made in this JVM reach a separate
 * session-quality server process. start() builds a temporary server home from the shipped conf and
 * gives it a free WCP port. It then launches SQMServerStandIn as a child JVM that writes to
 * out.txt, and waits for that process to report it is ready. Only then does it set this JVM up as
 * cluster wmsrec-main, with two WCP pools aimed at that port, before initialising both recorders.
 * Each test records through the static recorder methods, and await polls out.txt until the text
 * the child prints for a received batch appears.
 */
package com.adventnet.wms.servercommon.components.sqm;

import com.adventnet.wms.servercommon.components.net.WCPConnPoolConfig;
import com.adventnet.wms.servercommon.components.net.WCPDispatcher;
import com.adventnet.wms.servercommon.components.net.WCPSessionManager;
import com.adventnet.wms.servercommon.components.sqm.sessions.AbsGSRListener;
import com.adventnet.wms.servercommon.components.sqm.sessions.GlobalSessionRecorder;
import com.adventnet.wms.servercommon.components.sqm.usages.GlobalFunctionalUsageRecorder;
import com.adventnet.wms.servercommon.dc.DC;
import com.adventnet.wms.stubs.sqm.SQMServerStandIn;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * This JVM records sessions and usages (GlobalSessionRecorder, GlobalFunctionalUsageRecorder)
 * and the session-quality server stand-in (SQMServerStandIn, on the program's start in its own
 * JVM, cluster sqmserver-main) receives the batches over WCP.
 */
public class SQMRecordersTest {

    /**
     * The only seed of both pools, so every batch goes to the child process on this host.
     */
    private static final String LOOPBACK = InetAddress.getLoopbackAddress().getHostAddress();
    /**
     * The child JVM; the server-down test destroys it and stores a fresh process here, which
     * stopping at class end then ends.
     */
    private static Process sqm;
    /**
     * Output is appended, so a restarted child adds to the same file, and await searches the whole
     * file, text from earlier tests included.
     */
    private static Path out;
    /**
     * Kept so the restart reuses the same home, port and contexts, and the pools in this JVM need
     * no change.
     */
    private static ProcessBuilder sqmStart;

    /**
     * Listener handed to GlobalSessionRecorder.init: it reports no live sessions and ignores any
     * resync request.
     */
    public static class Sessions extends AbsGSRListener {
        public ArrayList<String> getAllSessionIds() {
            return new ArrayList<>();
        }

        public void reSyncSessions(ArrayList<String> sids) {
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        int port;
        // Binding to port 0 lets the OS pick a free port; the socket is closed at once so the
        // child can bind that port.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        Path home = Files.createTempDirectory("sqmhome");
        Path shipped = Paths.get("serverhome", "conf");
        // Files.walk yields a directory before its contents, so each directory is created before
        // the files copied into it.
        for (String name : new String[]{"runtime.properties", "awsruntime.properties", "webengine", "cli", "wcpprops.properties", "wcpservlet.properties"}) {
            try (Stream<Path> files = Files.walk(shipped.resolve(name))) {
                for (Path p : (Iterable<Path>) files::iterator) {
                    // Relativizing against serverhome/conf keeps each entry's layout under the new
                    // home's conf directory.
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
        // The child runs as cluster sqmserver-main in DC 1, the cluster the pools below name as
        // their target.
        Files.write(home.resolve("conf/dc.conf"), "dcid=1\ncluster=sqmserver-main\n".getBytes());
        // The child's WCP listener port; the same value is set on both pools, so records reach it.
        Files.write(home.resolve("conf/webengine.properties"), ("wcp=" + port + "\n").getBytes());
        out = home.resolve("out.txt");
        // Same Java binary and classpath as this test, so the child can load SQMServerStandIn; the
        // last argument lists the two contexts it serves.
        sqmStart = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java", "-Dserver.home=" + home,
                "-cp", System.getProperty("java.class.path"), SQMServerStandIn.class.getName(), "wmsrec_sqm_gsr,wmsrec_sqm_gur")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(out.toFile()));
        sqm = sqmStart.start();
        // Blocks until the child has printed SQM-READY, so the pools created below find a
        // listening server.
        await("SQM-READY");

        // A separate temporary home for this JVM, set only when none was given, so it never shares
        // the child's conf directory.
        if (System.getProperty("server.home") == null) {
            System.setProperty("server.home", Files.createTempDirectory("sqmrecorder").toString());
        }
        Map<String, String> dc = new HashMap<>();
        dc.put("dcid", "1");
        dc.put("cluster", "wmsrec-main");
        DC.initialise(dc);
        // The dispatcher and session manager are started before the pools below are created.
        WCPDispatcher.initialize(false);
        WCPSessionManager.initialize();
        // Standalone, so the pools name the stand-in, as SQMInitializer makes them from conf.
        Hashtable<String, String> seeds = new Hashtable<>();
        seeds.put(LOOPBACK, "1");
        new WCPConnPoolConfig(GlobalSessionRecorder.GSR_POOL_NAME, "wmsrec", "sqmserver", "sqmserver-main").setContext("wmsrec_sqm_gsr").setPort(port).setSeedsMap(seeds).create();
        // Gets its own copy of the seeds table, so the two pools never share one map.
        new WCPConnPoolConfig(GlobalFunctionalUsageRecorder.GUR_POOL_NAME, "wmsrec", "sqmserver", "sqmserver-main").setContext("wmsrec_sqm_gur").setPort(port).setSeedsMap(new Hashtable<>(seeds)).create();
        // Initialised after both pools exist, so the recorders find their pool names registered.
        GlobalSessionRecorder.init(new Sessions());
        GlobalFunctionalUsageRecorder.init();
    }

    @AfterClass
    public static void stop() throws Exception {
        // Null when start() failed before launching the child.
        if (sqm != null) {
            sqm.destroy();
            // Waits for the process to exit, so no child outlives the test run.
            sqm.waitFor();
        }
    }

    /**
     * Re-reads out.txt every 200 ms for up to 60 s and fails at once if the child has died. For
     * example, a marker printed 1 s after the call is seen on about the sixth read.
     */
    private static void await(String text) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!new String(Files.readAllBytes(out), StandardCharsets.UTF_8).contains(text)) {
            if (!sqm.isAlive() || System.currentTimeMillis() > end) {
                throw new AssertionError("no \"" + text + "\" from the SQM stand-in, see " + out);
            }
            Thread.sleep(200);
        }
    }

    @Test
    public void sessionRecordsReachTheSessionQualityServer() throws Exception {
        GlobalSessionRecorder.recordRegister("sid1", "127.0.0.21", "chat", "z1", "o1");
        // Same sid, address, service and zone as the register above, so both records can go out
        // together.
        GlobalSessionRecorder.recordUnRegister("sid1", "127.0.0.21", "chat", "z1", "o1", "logout");
        // The sid text appears once the gsr batch has been printed, so the line checked next is
        // present.
        await("\"sid\":\"sid1\"");
        String log = new String(Files.readAllBytes(out), StandardCharsets.UTF_8);
        // one batch holds both records
        String line = log.substring(log.indexOf("SQM-DATA wmsrec_sqm_gsr"));
        // Keeps only the first gsr batch line in the log; the assertion message shows that line
        // when a check fails.
        line = line.substring(0, line.indexOf('\n'));
        org.junit.Assert.assertTrue(line, line.contains("\"opr\":\"register\"") && line.contains("\"reason\":\"logout\""));
    }

    @Test
    public void equalUsagesGoAsOneCountedRecord() throws Exception {
        // The two calls are identical, so the recorder sends them as a single record whose count
        // is 2 rather than as two records.
        GlobalFunctionalUsageRecorder.recordRegister("127.0.0.22", "chat", "file", "upload");
        GlobalFunctionalUsageRecorder.recordRegister("127.0.0.22", "chat", "file", "upload");
        await("SQM-DATA wmsrec_sqm_gur");
        String log = new String(Files.readAllBytes(out), StandardCharsets.UTF_8);
        String line = log.substring(log.indexOf("SQM-DATA wmsrec_sqm_gur"));
        line = line.substring(0, line.indexOf('\n'));
        // count 2 shows that the two equal usages were merged into one record.
        org.junit.Assert.assertTrue(line, line.contains("\"count\":\"2\"") && line.contains("\"sub_category\":\"upload\""));
    }

    @Test
    public void recordsMadeWhileTheServerIsDownArriveOnceItIsBack() throws Exception {
        // Stops the child before recording, so both recorders' sends fail while it is down.
        sqm.destroy();
        sqm.waitFor();
        GlobalSessionRecorder.recordRegister("sid-down", "127.0.0.23", "chat", "z1", "o1");
        GlobalFunctionalUsageRecorder.recordRegister("127.0.0.23", "chat", "down", "usage");
        // past a send of both recorders (every 5 s) while the server is down
        Thread.sleep(6000);
        // Restarts the child from the same builder, on the same port, with output appended to the
        // same out.txt.
        sqm = sqmStart.start();
        // Both awaits pass only when the records kept during the outage are sent again after the
        // restart.
        await("\"sid\":\"sid-down\"");
        await("\"sub_category\":\"usage\"");
    }
}
