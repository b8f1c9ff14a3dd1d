package com.adventnet.wms.servercommon.components.fs;

import com.adventnet.wms.servercommon.components.backup.BackupAPI;
import com.adventnet.wms.servercommon.components.backup.BackupClient;
import com.adventnet.wms.servercommon.components.backup.wdb.BackupObject;
import com.adventnet.wms.servercommon.components.fts.FTSTwoInstancesTest;
import com.adventnet.wms.servercommon.components.net.WCPConnPoolConfig;
import com.adventnet.wms.servercommon.dc.DC;
import com.adventnet.wms.stubs.backup.BackupServerStandIn;
import com.zoho.wms.asyncweb.server.AsyncWebServer;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Hashtable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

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
 * fs.File backups and WAL files in backup mode: this JVM is a started instance (cluster wms-bc, FTS and the backup
 * client on); the backup-server stand-in runs this program's start in a second JVM (cluster
 * bkpserver-main, HTTP on 6060, the port the clients name; skipped when taken), with the shipped
 * wcpprops (request-processing pool on). The pools to bkpserver-main are seeded with its address,
 * as the grid admin would; the stand-in registers its address with the client (RegisterBkpServer).
 */
public class FSBackupTest {

    private static Process standIn;
    private static Path store;
    /**
     * Listener messages in arrival order, shaped "ok <entity> <path>" or "failed <entity> <path>
     * <message>"; tests compare whole strings against them.
     */
    private static final LinkedBlockingQueue<String> acks = new LinkedBlockingQueue<>();

    @BeforeClass
    public static void start() throws Exception {
        // If binding the fixed port throws, Assume marks every test in the class as skipped
        // instead of failed.
        try (ServerSocket probe = new ServerSocket(6060)) {
            probe.close();
        } catch (Exception busy) {
            Assume.assumeTrue("port 6060 is taken", false);
        }
        int portC = FTSTwoInstancesTest.freePort();
        int portS = FTSTwoInstancesTest.freePort();
        // One key-pair string is written into both homes, so both sides hold the same keys.
        String security = FTSTwoInstancesTest.securityConf();
        Path homeS = FTSTwoInstancesTest.home("bkps", "bkpserver-main", portS, portC, security);
        store = Files.createTempDirectory("bkpstore");
        standIn = FTSTwoInstancesTest.start(homeS, BackupServerStandIn.class.getName(), portS, store.toString(), "6060", "wms-bc=" + LOOPBACK);
        // Polls out.txt every 100 ms for the ready marker, for at most about 10 s; if the marker
        // never shows up, the loop simply ends and setup carries on.
        for (int i = 0; i < 100 && !new String(Files.readAllBytes(homeS.resolve("out.txt"))).contains("BKP-STANDIN-READY"); i++) {
            Thread.sleep(100);
        }
        Path homeC = FTSTwoInstancesTest.home("bkpc", "wms-bc", portC, portS, security);
        // Creates or truncates the client's properties so they hold only enabled=true.
        Files.write(homeC.resolve("conf/backupclient.properties"), "enabled=true\n".getBytes());
        Files.createDirectories(homeC.resolve("conf/rocksdb/backupclient"));
        // The backupclient RocksDB config is copied from the shipped serverhome tree, so the test
        // has to run with the project root as its working directory.
        Files.copy(Paths.get("serverhome/conf/rocksdb/backupclient/backupclient.cf"), homeC.resolve("conf/rocksdb/backupclient/backupclient.cf"));
        // Set before main runs, so the in-process server starts from homeC.
        System.setProperty("server.home", homeC.toString());
        AsyncWebServer.main(new String[0]);
        // Seed map with the loopback address as its only key (value "1"), reused for all three
        // pools.
        Hashtable<String, String> seeds = new Hashtable<>();
        seeds.put(LOOPBACK, "1");
        new WCPConnPoolConfig("bkpfsconnpool", DC.getServertype(), "bkpserver", "bkpserver-main").setContext("bkpfs").setSeedsMap(seeds).create();
        new WCPConnPoolConfig("walconnpool", DC.getServertype(), "bkpserver", "bkpserver-main").setContext("wal").setSeedsMap(seeds).create();
        new WCPConnPoolConfig("fts-bkpserver-main", DC.getServertype(), "bkpserver", "bkpserver-main").setContext("fts").setSeedsMap(seeds).create();
        // Waits up to about 10 s for the server IP to be set; the assertion below fails the setup
        // if it never arrives.
        for (int i = 0; i < 100 && BackupClient.getBkpServerIP() == null; i++) {
            Thread.sleep(100);
        }
        assertEquals(LOOPBACK, BackupClient.getBkpServerIP());
        // Registered once for the whole class; both callbacks only enqueue, so all checking stays
        // on the test thread.
        FileSystem.registerNotifyListener(new FSNotifyListener() {
            public void handleSuccess(String entityID, String remoteFilePath, Hashtable params) {
                acks.add("ok " + entityID + " " + remoteFilePath);
            }

            public void handleFailure(String entityID, String remoteFilePath, Hashtable params) {
                // The failure text comes from the params table's "message" entry, so it shows up
                // in the assertion diff when an ack reports a failure.
                acks.add("failed " + entityID + " " + remoteFilePath + " " + params.get("message"));
            }
        });
    }

    @AfterClass
    public static void stop() throws Exception {
        if (standIn != null) {
            standIn.destroy();
            // waitFor ensures the child has exited before the next class opens its ports.
            standIn.waitFor();
        }
    }

    @Test
    public void aFileIsBackedUpOverFTSRestoredAndDeleted() throws Exception {
        Path dir = Files.createTempDirectory("bkpfiles");
        // 200,000 random bytes from fixed seed 3, so every run writes the same content.
        byte[] content = new byte[200000];
        new java.util.Random(3).nextBytes(content);
        Path path = dir.resolve("doc.bin");
        Files.write(path, content);
        File file = FileSystem.getFile("chat9", path.toString());
        // The outcome is not returned here; it is read from the listener's queue below.
        file.takeBackup();
        // poll returns null after 60 s, which fails the comparison instead of hanging the test.
        assertEquals("ok chat9 " + path, acks.poll(60, TimeUnit.SECONDS));

        // The restored/ subdirectory does not exist yet; the restore call is expected to produce
        // the file there.
        Path restored = dir.resolve("restored/doc.bin");
        assertTrue(BackupAPI.restoreFileFromBackup("chat9", path.toString(), restored.toString()));
        assertArrayEquals(content, Files.readAllBytes(restored));
        // A second restore path, through the File object, whose stream must yield the original
        // bytes.
        assertArrayEquals(content, file.restoreFromBackup().readAllBytes());

        // After deletion, a restore of the same entity and path must report false.
        file.deleteFromBackup();
        assertFalse(BackupAPI.restoreFileFromBackup("chat9", path.toString(), dir.resolve("gone").toString()));
    }

    @Test
    public void aNotifiedFileIsBackedUpRestoredAndDeleted() throws Exception {
        Path path = Files.createTempDirectory("bkpqueued").resolve("q.txt");
        Files.write(path, "queued".getBytes());
        // The backup is queued under the path and then released by notifyBackup, after which the
        // listener reports it.
        BackupAPI.takeBackup(path.toString(), new BackupObject("chat8", path.toString()));
        BackupClient.notifyBackup(path.toString());
        // Two spaces: the ack for this path carries an empty entity ID.
        assertEquals("ok  " + path, acks.poll(60, TimeUnit.SECONDS));
        // Restores through a File with a null entity ID.
        assertArrayEquals("queued".getBytes(), FileSystem.getFile(null, path.toString()).restoreFromBackup().readAllBytes());
        // Deletes by ("wms", null entity, path); the failing restore on the next line confirms the
        // removal.
        assertTrue(BackupAPI.deleteFromBackup("wms", null, path.toString()));
        assertFalse(BackupAPI.restoreFileFromBackup(null, path.toString(), path + ".gone"));
    }

    @Test
    public void backupWALsRestoreFromTheirLastCheckpointInOrder() throws Exception {
        // Several WALs: messages applied out of order leave only some of them wrong.
        for (int w = 0; w < 3; w++) {
            // A different WAL name on each pass, so three independent logs are written and checked
            // one after another.
            WALFile wal = FileSystem.getWalFile("ent9", "orders" + w, false, true);
            // Each WAL gets its own temporary local directory.
            wal.setWalHome(Files.createTempDirectory("bkpwal").toString());
            // A null entry marks a checkpoint: o-1, o-2, checkpoint, o-3, o-4, checkpoint, o-5,
            // the non-ASCII entry, o-7, so only the last three follow the final checkpoint.
            for (String entry : new String[]{"o-1", "o-2", null, "o-3", "o-4", null, "o-5", "zwei ü €", "o-7"}) {
                if (entry == null) {
                    wal.checkPoint();
                } else {
                    wal.append(entry);
                }
            }
            // The backup server's view must list exactly those three data values, in append order.
            assertEquals("[o-5, zwei ü €, o-7]", awaitWal(wal, 3).stream().map(e -> e.get("data")).collect(Collectors.toList()).toString());
            // After delete, the server side must report zero entries.
            wal.delete();
            awaitWal(wal, 0);
        }
    }

    /** The backup server's WAL entries since the last checkpoint (WALFile.iterate), once there are count of them. */
    private static java.util.List<Hashtable> awaitWal(WALFile wal, int count) throws Exception {
        // entries starts null, so the loop body runs at least once and entries is assigned before
        // the size check; there are up to 100 tries, each 100 ms apart, about 10 s in all.
        java.util.List<Hashtable> entries = null;
        for (int i = 0; i < 100 && (entries == null || entries.size() != count); i++) {
            Thread.sleep(100);
            entries = wal.iterate();
        }
        // Fails with the last list read as its message when the count never matched.
        assertEquals(String.valueOf(entries), count, entries.size());
        return entries;
    }
}
