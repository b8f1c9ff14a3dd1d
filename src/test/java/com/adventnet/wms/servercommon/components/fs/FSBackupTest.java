package com.adventnet.wms.servercommon.components.fs;

import com.adventnet.wms.servercommon.components.backup.BackupAPI;
import com.adventnet.wms.servercommon.components.backup.BackupClient;
import com.adventnet.wms.servercommon.components.fts.FTSTwoInstancesTest;
import com.adventnet.wms.servercommon.components.net.WCPConnPoolConfig;
import com.adventnet.wms.servercommon.dc.DC;
import com.adventnet.wms.stubs.backup.BackupServerStandIn;
import com.zoho.wms.asyncweb.server.AsyncWebServer;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Hashtable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

import static com.adventnet.wms.servercommon.components.fts.FTSTwoInstancesTest.LOOPBACK;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * J26 and J25 in backup mode: this JVM is a started instance (cluster wms-bc, FTS on); the
 * backup-server stand-in runs this program's start in a second JVM (cluster bkpserver-main, HTTP on
 * 6060, the port the clients name; skipped when taken). The pools to bkpserver-main are seeded with
 * its address, as the grid admin would; the stand-in's address is registered as RegisterBkpServer
 * would.
 */
public class FSBackupTest {

    private static Process standIn;
    private static Path store;
    private static final LinkedBlockingQueue<String> acks = new LinkedBlockingQueue<>();

    @BeforeClass
    public static void start() throws Exception {
        try (ServerSocket probe = new ServerSocket(6060)) {
            probe.close();
        } catch (Exception busy) {
            Assume.assumeTrue("port 6060 is taken", false);
        }
        int portC = FTSTwoInstancesTest.freePort();
        int portS = FTSTwoInstancesTest.freePort();
        String security = FTSTwoInstancesTest.securityConf();
        Path homeS = FTSTwoInstancesTest.home("bkps", "bkpserver-main", portS, portC, security);
        store = Files.createTempDirectory("bkpstore");
        standIn = FTSTwoInstancesTest.start(homeS, BackupServerStandIn.class.getName(), portS, store.toString(), "6060");
        for (int i = 0; i < 100 && !new String(Files.readAllBytes(homeS.resolve("out.txt"))).contains("BKP-STANDIN-READY"); i++) {
            Thread.sleep(100);
        }
        System.setProperty("server.home", FTSTwoInstancesTest.home("bkpc", "wms-bc", portC, portS, security).toString());
        AsyncWebServer.main(new String[0]);
        Hashtable<String, String> seeds = new Hashtable<>();
        seeds.put(LOOPBACK, "1");
        new WCPConnPoolConfig("bkpfsconnpool", DC.getServertype(), "bkpserver", "bkpserver-main").setContext("bkpfs").setSeedsMap(seeds).create();
        new WCPConnPoolConfig("walconnpool", DC.getServertype(), "bkpserver", "bkpserver-main").setContext("wal").setSeedsMap(seeds).create();
        new WCPConnPoolConfig("fts-bkpserver-main", DC.getServertype(), "bkpserver", "bkpserver-main").setContext("fts").setSeedsMap(seeds).create();
        BackupClient.setBkpServerIP(LOOPBACK);
        FileSystem.registerNotifyListener(new FSNotifyListener() {
            public void handleSuccess(String entityID, String remoteFilePath, Hashtable params) {
                acks.add("ok " + entityID + " " + remoteFilePath);
            }

            public void handleFailure(String entityID, String remoteFilePath, Hashtable params) {
                acks.add("failed " + entityID + " " + remoteFilePath + " " + params.get("message"));
            }
        });
    }

    @AfterClass
    public static void stop() throws Exception {
        if (standIn != null) {
            standIn.destroy();
            standIn.waitFor();
        }
    }

    @Test
    public void aFileIsBackedUpOverFTSRestoredAndDeleted() throws Exception {
        Path dir = Files.createTempDirectory("bkpfiles");
        byte[] content = new byte[200000];
        new java.util.Random(3).nextBytes(content);
        Path path = dir.resolve("doc.bin");
        Files.write(path, content);
        File file = FileSystem.getFile("chat9", path.toString());
        file.takeBackup();
        assertEquals("ok chat9 " + path, acks.poll(60, TimeUnit.SECONDS));

        Path restored = dir.resolve("restored/doc.bin");
        assertTrue(BackupAPI.restoreFileFromBackup("chat9", path.toString(), restored.toString()));
        assertArrayEquals(content, Files.readAllBytes(restored));

        file.deleteFromBackup();
        assertFalse(BackupAPI.restoreFileFromBackup("chat9", path.toString(), dir.resolve("gone").toString()));
    }

    @Test
    public void aBackupWALReachesTheBackupServerFromItsCheckpoint() throws Exception {
        Path walHome = Files.createTempDirectory("bkpwal");
        WALFile wal = FileSystem.getWalFile("ent9", "orders", true, true);
        wal.setWalHome(walHome.toString());
        String remote = walHome.resolve("orders.wal").toString();
        // Each step is awaited, as the backup server applies WAL messages as they come.
        wal.append("first");
        assertEquals("first", awaitWal(remote, 1).get(0).get("data"));
        wal.checkPoint();
        awaitWal(remote, 0);
        wal.append("zwei ü €");
        assertEquals("zwei ü €", awaitWal(remote, 1).get(0).get("data"));
        wal.delete();
        awaitWal(remote, 0);
    }

    /** The backup server's WAL entries (/restorewal), once there are count of them. */
    private static java.util.List<java.util.Map> awaitWal(String remote, int count) throws Exception {
        java.util.List<java.util.Map> entries = null;
        for (int i = 0; i < 100 && (entries == null || entries.size() != count); i++) {
            Thread.sleep(100);
            entries = (java.util.List<java.util.Map>) com.adventnet.wms.common.HttpDataWraper.getObject(restoreWal(remote));
        }
        assertEquals(String.valueOf(entries), count, entries.size());
        return entries;
    }

    private static String restoreWal(String remote) throws Exception {
        URL url = new URL("http://" + LOOPBACK + ":6060/restorewal?servertype=" + DC.getServertype() + "&remotefilepath=" + URLEncoder.encode(remote, "UTF-8"));
        try (InputStream in = url.openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
