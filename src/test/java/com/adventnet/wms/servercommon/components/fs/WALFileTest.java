/*
 * Tests the local write-ahead log on its own: only entries appended after the latest checkpoint
 * come back from iterate, even when read through a freshly built WALFile for the same name. Class
 * setup gives the JVM a server home and a DC only when none exists yet, so the class runs either
 * alone or after other tests in the same JVM. Every test writes into one shared temporary
 * directory, kept apart by WAL name, and reads results back through open(), which builds a new
 * object each time, as after a restart.
 */
package com.adventnet.wms.servercommon.components.fs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.adventnet.wms.servercommon.dc.DC;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Local-only WAL files (no backup server, no WCP): append, checkpoint, iterate from a new object
 * as after a restart, delete.
 */
public class WALFileTest {

    /**
     * Directory shared by every test; each test uses its own WAL name.
     */
    private static Path home;

    @BeforeClass
    public static void setUp() throws Exception {
        // Left unchanged when another class has already set it, so an earlier server home is not
        // replaced.
        if (System.getProperty("server.home") == null) {
            System.setProperty("server.home", Files.createTempDirectory("walsrvhome").toString());
        }
        // Initialises DC only when no server type is set yet.
        if (DC.getServertype() == null) {
            Hashtable<String, String> dc = new Hashtable<>();
            dc.put("dcid", "1");
            dc.put("cluster", "wms-main");
            DC.initialise(dc);
        }
        home = Files.createTempDirectory("walhome");
    }

    private static WALFile open(String name) throws Exception {
        // A new object on every call, as after a restart.
        WALFile wal = new WALFile("ent1", name, true, false);
        wal.setWalHome(home.toString());
        return wal;
    }

    private static List<String> data(List<Hashtable> entries) {
        List<String> out = new ArrayList<>();
        for (Hashtable entry : entries) {
            // Every entry must carry opr "1"; any other value fails the test here.
            assertEquals("1", entry.get("opr"));
            out.add((String) entry.get("data"));
        }
        return out;
    }

    @Test
    public void appendCheckpointAppendIterateAfterReopen() throws Exception {
        WALFile wal = open("orders");
        // append returns the WAL, so calls can chain.
        wal.append("first").append("zwei ü € 二");
        wal.checkPoint();
        wal.append("drei ß").append("vier");
        // Non-ASCII bodies are counted in bytes, so every later header stays aligned.
        assertEquals(Arrays.asList("drei ß", "vier"), data(open("orders").iterate()));
    }

    @Test
    public void checkpointOnNewWalAndAppendAfterDelete() throws Exception {
        WALFile wal = open("fresh");
        // Checkpointing a WAL that has never been written must still create its .meta file.
        wal.checkPoint();
        assertTrue(new File(home.toFile(), "fresh.wal.meta").exists());
        wal.append("after checkpoint");
        assertEquals(Arrays.asList("after checkpoint"), data(open("fresh").iterate()));

        // delete removes the meta file; an append after it must start a log that holds only the
        // new entry.
        wal.delete();
        assertFalse(new File(home.toFile(), "fresh.wal.meta").exists());
        // The old parts and checkpoint are forgotten, not reused from the cache.
        wal.append("new life");
        assertEquals(Arrays.asList("new life"), data(open("fresh").iterate()));
    }

    @Test
    public void checkpointInRolledOverPart() throws Exception {
        WALFile wal = open("big");
        // 10 MiB + 10 'x' characters, which is 10,485,770 bytes as ASCII, so this single entry is
        // over 10 MiB.
        char[] big = new char[10 * 1024 * 1024 + 10];
        Arrays.fill(big, 'x');
        wal.append(new String(big));
        // A 2 ms pause, so the next append happens at a later millisecond than the big one.
        Thread.sleep(2);
        wal.append("in second part");
        wal.checkPoint();
        wal.append("after");
        // Exactly two part files, not counting .meta: the big entry's part and a second one that
        // takes the later entries and the checkpoint.
        assertEquals(2, home.toFile().list((dir, name) -> name.startsWith("big.wal") && !name.endsWith(".meta")).length);
        // Only the entry after the checkpoint comes back, so reading has to start inside the
        // second part.
        assertEquals(Arrays.asList("after"), data(open("big").iterate()));
    }

    @Test
    public void aFailedLocalWriteThrowsAndKeepsTheEarlierEntries() throws Exception {
        WALFile wal = open("blocked");
        wal.append("kept");
        // After one small append there is a single part file, and [0] takes it.
        File part = home.toFile().listFiles((dir, name) -> name.startsWith("blocked.wal") && !name.endsWith(".meta"))[0];
        File aside = new File(home.toFile(), "aside");
        // A directory in place of the part file makes the next write fail.
        assertTrue(part.renameTo(aside) && part.mkdir());
        // The append must throw; reaching fail means the write was counted as done.
        try {
            wal.append("lost");
            fail("a failed local write must not count as appended");
        } catch (Exception expected) {
        }
        // Removes the empty directory and puts the real part back before reading, so iterate sees
        // the file as it was.
        assertTrue(part.delete() && aside.renameTo(part));
        // Only "kept" survives; the failed append left no entry behind.
        assertEquals(Arrays.asList("kept"), data(open("blocked").iterate()));
    }
}
