/*
 * Exercises WFS versioned file storage end to end: metadata rows in Cassandra read through
 * WFSFileMappingCF, file bytes in a DFS folder and EAR settings, all homed in a class-wide
 * TemporaryFolder. startWFS skips the class when LocalCassandra.isUp is false, builds a server
 * home from three shipped conf files and starts Cassandra. It then sets dfs.home, ear.home and
 * server.dir before calling WFS.initialize. Each test uses a fresh entity built from
 * System.nanoTime, so rows from other tests or runs never mix. save and load fix the first two
 * arguments to "FS" and "docs", and load writes to a new temp file and reads it back.
 */
package com.adventnet.wms.servercommon.wfs;

import com.adventnet.wms.servercommon.cassandra.LocalCassandra;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.List;
import java.util.UUID;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** WFS versioned storage against the Cassandra of .ci/run (skipped when it is not up), DFS and EAR in temp folders. */
public class WFSJobTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Kept so that the encryption test can find the stored file under it.
	 */
	private static File dfsHome;

	@BeforeClass
	public static void startWFS() throws Exception {
		Assume.assumeTrue("no Cassandra on the loopback CQL port", LocalCassandra.isUp());
		File home = LocalCassandra.serverHome(tmp.newFolder(), "cassandra.conf", "cassandra-schema.cql", "wfs.conf");
		LocalCassandra.start(home);
		dfsHome = tmp.newFolder("dfs");
		System.setProperty("dfs.home", dfsHome.getPath());
		System.setProperty("ear.home", tmp.newFolder("ear").getPath());
		System.setProperty("server.dir", home.getPath());
		assertTrue(WFS.initialize());
	}

	private static byte[] bytes(String text) {
		return text.getBytes(StandardCharsets.UTF_8);
	}

	private static WFD save(String entity, String path, byte[] data) throws Exception {
		// The length passed is the exact byte count of the stream.
		return WFS.save("FS", "docs", entity, path, new ByteArrayInputStream(data), data.length);
	}

	private static byte[] load(String entity, String path, UUID tuuid) throws Exception {
		File out = tmp.newFile();
		// A null tuuid loads the latest version, and a given tuuid loads that version.
		assertTrue(WFS.load("FS", "docs", entity, path, tuuid, out));
		return Files.readAllBytes(out.toPath());
	}

	@Test
	public void savedTwiceBothListedLatestLoadedOneDeleted() throws Exception {
		String entity = "e-" + System.nanoTime();
		WFD v1 = save(entity, "a.txt", bytes("first version"));
		WFD v2 = save(entity, "a.txt", bytes("second, longer version"));

		// Versions are listed newest first, up to 10, so the first entry's ctime is the second
		// save's tuuid.
		List versions = WFSFileMappingCF.getList("FS", entity, "docs", "a.txt", 10, null, null);
		assertEquals(2, versions.size());
		assertEquals(v2.getTuuid(), ((Hashtable) versions.get(0)).get("ctime"));
		// getFileList gives one entry per path, which is its latest version.
		List<WFD> files = WFS.getFileList("FS", entity, "docs", 10, null);
		assertEquals(1, files.size());
		assertEquals(v2.getTuuid(), files.get(0).getTuuid());

		assertArrayEquals(bytes("second, longer version"), load(entity, "a.txt", null));
		assertArrayEquals(bytes("first version"), load(entity, "a.txt", UUID.fromString(v1.getTuuid())));

		// Deleting by tuuid removes that version only, and the other stays.
		assertTrue(WFS.delete("FS", entity, "docs", "a.txt", UUID.fromString(v1.getTuuid())));
		versions = WFSFileMappingCF.getList("FS", entity, "docs", "a.txt", 10, null, null);
		assertEquals(1, versions.size());
		assertFalse(WFS.isFileExists("FS", entity, "docs", "a.txt", UUID.fromString(v1.getTuuid())));
		// not a force delete: the DFS file stays, kept in the attic
		assertTrue(WFSAtticCF.getList(WFSUtil.getDateFormat(System.currentTimeMillis())).stream().anyMatch(e -> e[1].contains(v1.getTuuid())));
	}

	@Test
	public void versionsPastTheCountAreTrimmedOnSaveOrByCleanup() throws Exception {
		String entity = "e-" + System.nanoTime();
		// Four saves of b.txt, v0 to v3, one more than the kept count.
		for (int i = 0; i < 4; i++) {
			save(entity, "b.txt", bytes("v" + i));
		}
		// versioncount=3 in the shipped wfs.conf
		assertEquals(3, WFSFileMappingCF.getList("FS", entity, "docs", "b.txt", 10, null, null).size());

		Hashtable<String, String> off = new Hashtable<>();
		off.put("cleanup", "false");
		// With cleanup=false a save does not trim, so the fifth version stays and the count
		// becomes 4; finally turns cleanup back on even if the assert fails.
		assertTrue(WFS.updateWFSConf(off));
		try {
			save(entity, "b.txt", bytes("v4"));
			assertEquals(4, WFSFileMappingCF.getList("FS", entity, "docs", "b.txt", 10, null, null).size());
		} finally {
			off.put("cleanup", "true");
			WFS.updateWFSConf(off);
		}
		// With a limit of 10, cleanup returns the cursor {"FS", entity} and trims back to three
		// versions, which keep the newest, v4.
		String[] cursor = WFS.cleanup("FS", entity, 10);
		assertArrayEquals(new String[]{"FS", entity}, cursor);
		assertEquals(3, WFSFileMappingCF.getList("FS", entity, "docs", "b.txt", 10, null, null).size());
		assertArrayEquals(bytes("v4"), load(entity, "b.txt", null));
	}

	@Test
	public void encryptionOnStoresCipherTextAndLoadsPlainAfterItIsOff() throws Exception {
		String entity = "e-" + System.nanoTime();
		byte[] plain = bytes("a secret that must not be stored as is");
		Hashtable<String, String> ear = new Hashtable<>();
		ear.put("fileencryption", "true");
		ear.put("earrefreshtoken", "");
		assertTrue(WFS.updateEARConfiguration(ear));
		// no token: the agent refuses, nothing is saved
		assertNull(save(entity, "c.txt", plain));

		// With a token set the save goes through encrypted; finally turns encryption off for later
		// saves even if save throws.
		ear.put("earrefreshtoken", "token");
		WFS.updateEARConfiguration(ear);
		WFD wfd;
		try {
			wfd = save(entity, "c.txt", plain);
		} finally {
			ear.put("fileencryption", "false");
			WFS.updateEARConfiguration(ear);
		}
		assertNotNull(wfd);
		assertTrue(wfd.isEncrypt());
		// The stored file is dfsHome/wms/<scope>/<block>/<dfs path>, built from the fields of the
		// returned WFD.
		File stored = new File(dfsHome, "wms" + File.separator + wfd.getScopeID() + File.separator + wfd.getBlockID() + File.separator + wfd.getDfsFilePath());
		// The stored bytes must not contain the plain word.
		assertFalse(new String(Files.readAllBytes(stored.toPath()), StandardCharsets.UTF_8).contains("secret"));
		// load still returns the plain bytes although encryption is now off.
		assertArrayEquals(plain, load(entity, "c.txt", null));

		// Saved after encryption was turned off, d.txt is stored in the clear.
		WFD clear = save(entity, "d.txt", plain);
		assertFalse(clear.isEncrypt());
		assertArrayEquals(plain, load(entity, "d.txt", null));
	}

	/**
	 * The timeout makes a delete that never ends fail the test instead of hanging it.
	 */
	@Test(timeout = 60000)
	public void deleteOfARowThatCannotGoEnds() throws Exception {
		String entity = "e-" + System.nanoTime();
		// Built by hand with fixed path, block and size values, and inserted straight into the
		// mapping table below.
		WFD broken = new WFD("FS", entity, "e.txt", "docs", "path", "block", 1, WFSUtil.getTimeUUID().toString(), "1", false);
		// a row without its DFS scope can be neither deleted from DFS nor put in the attic
		broken.getData().remove("scopeID");
		WFSFileMappingCF.insertData("FS", entity, "docs", "e.txt", UUID.fromString(broken.getTuuid()), broken.toString());
		// Deleting the whole entity fails, and the row stays.
		assertFalse(WFS.delete("FS", entity));
		assertEquals(1, WFSFileMappingCF.getList("FS", entity, "docs", "e.txt", 10, null, null).size());
	}
}
