package com.adventnet.wms.servercommon.components.backup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.adventnet.wms.servercommon.components.backup.wdb.BackupObject;
import com.adventnet.wms.servercommon.rocksdb.RocksDBManager;
import com.adventnet.wms.stubs.backup.BackupServerStandIn;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Hashtable;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The backup client: its RocksDB queue, and restore/delete against the backup-server stand-in on
 * loopback port 6060 (the port the client names).
 */
public class BackupClientTest {

    private static boolean standIn = false;

    @BeforeClass
    public static void setUp() throws Exception {
        // A temporary home is made only when none was given, so a server.home set by the build is
        // kept.
        if (System.getProperty("server.home") == null) {
            System.setProperty("server.home", Files.createTempDirectory("bkphome").toString());
        }
        Path cf = Paths.get(RocksDBManager.ROCKSDB_CONF_FILE_DIR, "backupclient", "backupclient.cf");
        // The shipped conf is copied only when it is absent, so a conf already in place is left
        // untouched.
        if (!Files.exists(cf)) {
            Files.createDirectories(cf.getParent());
            Files.copy(Paths.get("serverhome/conf/rocksdb/backupclient/backupclient.cf"), cf, StandardCopyOption.REPLACE_EXISTING);
        }
        assertTrue(BackupClient.initialize());
        try (ServerSocket probe = new ServerSocket(6060)) {
            standIn = true;
        } catch (Exception busy) {
            standIn = false;
        }
        if (standIn) {
            BackupServerStandIn.start(Files.createTempDirectory("bkpstore"), 6060);
        }
    }

    @AfterClass
    public static void tearDown() {
        BackupServerStandIn.stop();
    }

    @Test
    public void queuedFilesComeOffTheHeadOnce() {
        // "/q/one" is queued twice, and the read below expects the later e2 object for it; the
        // entry with a null key is expected never to come out.
        BackupAPI.takeBackup("/q/one", new BackupObject("e1", "/r/one"));
        BackupAPI.takeBackup("/q/two", new BackupObject("e1", "/r/two"));
        BackupAPI.takeBackup("/q/one", new BackupObject("e2", "/r/one-again"));
        BackupAPI.takeBackup(null, new BackupObject("e3", "/r/x"));
        // Each read removes what it returns. The first read, capped at 1, gives "/q/one"; the
        // second allows 10 but gets only "/q/two"; the third finds the queue empty, so each path
        // is handed out once.
        Hashtable<String, BackupObject> head = BackupClient.getBackupList(1);
        assertEquals(1, head.size());
        assertEquals("/r/one-again", head.get("/q/one").getRemoteFilePath());
        head = BackupClient.getBackupList(10);
        assertEquals(1, head.size());
        assertEquals("e1", head.get("/q/two").getEntityID());
        assertTrue(BackupClient.getBackupList(10).isEmpty());
    }

    @Test
    public void restoreKeepsLongerOldFileAndDeleteRemovesBackup() throws Exception {
        Assume.assumeTrue("port 6060 is taken", standIn);
        BackupClient.setBkpServerIP("127.0.0.1");
        Path dir = Files.createTempDirectory("bkprestore");
        Path src = dir.resolve("src.bin");
        // Random bytes from a fixed seed of 7, so every run restores the same 70000 bytes.
        byte[] content = new byte[70000];
        new java.util.Random(7).nextBytes(content);
        Files.write(src, content);
        BackupServerStandIn.store("chat1", "/data/f.bin", src);

        Path dest = dir.resolve("out/f.bin");
        assertTrue(BackupAPI.restoreFileFromBackup("chat1", "/data/f.bin", dest.toString()));
        assertArrayEquals(content, Files.readAllBytes(dest));

        // A shorter backup replaces the file, and the longer local one is kept beside it.
        Files.write(src, "short".getBytes());
        BackupServerStandIn.store("chat1", "/data/f.bin", src);
        assertTrue(BackupAPI.restoreFileFromBackup("chat1", "/data/f.bin", dest.toString()));
        assertEquals("short", new String(Files.readAllBytes(dest)));
        // The kept copy is named f.bin.<suffix>; names ending in .tmp are left out so only a
        // finished copy is counted.
        String[] kept = dest.getParent().toFile().list((d, n) -> n.startsWith("f.bin.") && !n.endsWith(".tmp"));
        assertEquals(1, kept.length);
        assertEquals(content.length, new File(dest.getParent().toFile(), kept[0]).length());

        assertTrue(BackupAPI.deleteFromBackup("wms", "chat1", "/data/f.bin"));
        // Once deleted, restoring the same entity and path returns false.
        assertFalse(BackupAPI.restoreFileFromBackup("chat1", "/data/f.bin", dir.resolve("gone").toString()));
    }
}
