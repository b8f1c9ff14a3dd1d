/*
 * Runs one RocksDB database end to end through RocksDBManager. conf writes a .cf file that maps
 * the column family "files" to BackupObjectBinding and then initialises the manager. The main test
 * stores and reads BackupObject records, applies a raw write batch, takes and restores a backup,
 * and reopens the database. cleanup closes the database and deletes its conf and data directories.
 * The name ends in System.nanoTime so each run gets fresh directories.
 */
package com.adventnet.wms.servercommon.rocksdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.adventnet.wms.common.exception.WMSException;
import com.adventnet.wms.servercommon.ServerUtil;
import com.adventnet.wms.servercommon.components.backup.wdb.BackupObject;
import com.adventnet.wms.servercommon.components.backup.wdb.BackupObjectBinding;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.rocksdb.BackupEngine;
import org.rocksdb.BackupEngineOptions;
import org.rocksdb.Env;
import org.rocksdb.RestoreOptions;
import org.rocksdb.WriteBatch;

/**
 * A database named in conf/rocksdb/&lt;db&gt;/&lt;db&gt;.cf opened through RocksDBManager: records in a
 * column family, write batches, a backup, and a reopen.
 */
public class RocksDBManagerTest {

    /**
     * The time suffix keeps runs from meeting an earlier run's conf or data.
     */
    private static final String DB = "rockstest" + System.nanoTime();
    private static Path confDir;

    @BeforeClass
    public static void conf() throws Exception {
        // Keeps a server.home that is already set, otherwise uses a temporary one.
        if (System.getProperty("server.home") == null) {
            System.setProperty("server.home", Files.createTempDirectory("rockshome").toString());
        }
        // The conf directory must exist before initialize, which opens the databases it finds
        // there.
        confDir = Files.createDirectories(new File(RocksDBManager.ROCKSDB_CONF_FILE_DIR, DB).toPath());
        // Declares only the family "files"; unknownColumnFamilyFails expects any other name to be
        // refused.
        Files.write(confDir.resolve(DB + ".cf"), ("files=" + BackupObjectBinding.class.getName() + "\n").getBytes());
        assertTrue(RocksDBManager.initialize(false));
    }

    @AfterClass
    public static void cleanup() throws Exception {
        // Can be null if a test closed the database and did not reopen it.
        RocksDBInstance db = RocksDBManager.getInstance(DB);
        if (db != null) {
            db.close();
        }
        delete(confDir);
        // The data lives under dataHome/rocksdb/<DB>.
        delete(new File(ServerUtil.dataHome, "rocksdb" + File.separator + DB).toPath());
    }

    private static void delete(Path path) throws Exception {
        if (Files.exists(path)) {
            try (Stream<Path> walk = Files.walk(path)) {
                // Reverse order deletes children before their parents; failures to delete are
                // ignored.
                walk.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
    }

    @Test
    public void putGetDeleteBatchBackupAndReopen() throws Exception {
        RocksDBInstance db = RocksDBManager.getInstance(DB);
        assertNotNull(db);
        // Non-ASCII paths check that keys and values keep their characters.
        BackupObject obj = new BackupObject("ent1", "/r/ü.txt");
        db.put("files", "/local/ü.txt", obj);
        BackupObject back = (BackupObject) db.get("files", "/local/ü.txt");
        assertEquals("ent1", back.getEntityID());
        assertEquals("/r/ü.txt", back.getRemoteFilePath());
        // ctime is stored and read back, not reset.
        assertEquals(obj.getCtime(), back.getCtime());
        assertNull(db.get("files", "absent"));

        // A batch built against the adapter's column family applies atomically through write.
        String verify = db.putVerificationRecord();
        assertEquals(verify, db.getVerificationRecord());
        // Puts without a column family go to the adapter's default family, read back below with
        // the single-argument get.
        try (WriteBatch batch = new WriteBatch()) {
            batch.put("k1".getBytes(), "v1".getBytes());
            batch.put("k2".getBytes(), "v2".getBytes());
            // batch.data() hands over the serialized batch, which write applies in one step.
            assertTrue(db.write(batch.data()));
        }
        assertEquals("v2", new String(db.getDBAdaptor().get("k2".getBytes()), StandardCharsets.UTF_8));

        db.delete("files", "/local/ü.txt");
        assertNull(db.get("files", "/local/ü.txt"));
        db.put("files", "/local/kept", new BackupObject("ent2", "/r/kept"));

        Path backupDir = Files.createTempDirectory("rocksbackup");
        try (BackupEngine engine = BackupEngine.open(Env.getDefault(), new BackupEngineOptions(backupDir.toString()))) {
            db.createBackup(engine);
            // One createBackup gives exactly one backup.
            assertEquals(1, engine.getBackupInfo().size());
            Path restored = Files.createTempDirectory("rocksrestore");
            engine.restoreDbFromLatestBackup(restored.toString(), restored.toString(), new RestoreOptions(false));
            // A separate adapter on the restored directory shows the backup is complete, apart
            // from the live database.
            RocksDBAdapter copy = new RocksDBAdapter(false);
            assertTrue(copy.open(restored.toString()));
            assertEquals(verify, new String(copy.get("verification".getBytes()), StandardCharsets.UTF_8));
            assertNotNull(copy.get("files", "/local/kept".getBytes(StandardCharsets.UTF_8)));
            copy.close();
            delete(restored);
        }
        delete(backupDir);

        // Closed and opened again by the manager: the data is still there.
        db.close();
        // After close the manager no longer hands out the instance.
        assertNull(RocksDBManager.getInstance(DB));
        // initialize opens the database again from the same .cf file.
        assertTrue(RocksDBManager.initialize(false));
        db = RocksDBManager.getInstance(DB);
        assertEquals("ent2", ((BackupObject) db.get("files", "/local/kept")).getEntityID());
        // The batch write from before the close survived the reopen.
        assertEquals("v1", new String(db.getDBAdaptor().get("k1".getBytes()), StandardCharsets.UTF_8));
    }

    @Test
    public void unknownColumnFamilyFails() throws Exception {
        try {
            // "nocf" is not in the .cf file, so put throws WMSException.
            RocksDBManager.getInstance(DB).put("nocf", "k", new BackupObject("e", "p"));
            fail("a column family missing from the .cf file is refused");
        } catch (WMSException expected) {
        }
    }
}
