/*
 * Checks DC's grid membership against a GridAdminServer on loopback. Setup writes the admin's
 * gridadmin.properties and the conf files it serves for cluster wms-test, then starts the admin.
 * Next it writes the server's dc.conf and provision file under a temporary server.home. It
 * registers a ConfHandler and a DistributionManager that record what DC hands them into the static
 * confs and wchs maps, then re-associates with opr 7. Tests act through gridOperation, which
 * supplies the opr and both keys, and through DC's static API; they check DC's state, those two
 * maps and the state the admin keeps. writeAdminConf can be rerun during a test to change what the
 * admin serves next, and await polls for changes that arrive asynchronously.
 */
package com.adventnet.wms.servercommon.dc;

import com.adventnet.wms.common.HttpConnection;
import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.common.WmsService;
import com.adventnet.wms.servercommon.components.net.WCPConnPoolConfig;
import com.adventnet.wms.servercommon.components.net.WCPDispatcher;
import com.adventnet.wms.servercommon.arstatus.ARStatus;
import com.adventnet.wms.servercommon.grid.ConfHandler;
import com.adventnet.wms.servercommon.grid.DistributionManager;
import com.adventnet.wms.servercommon.grid.GeoMap;
import com.adventnet.wms.servercommon.grid.IPMap;
import com.adventnet.wms.servercommon.grid.ProvisionHandler;
import com.adventnet.wms.servercommon.grid.TPInventoryManager;
import com.adventnet.wms.servercommon.grid.VerifyIDCAccessKeyInfo;
import com.adventnet.wms.servercommon.grid.Version;
import com.adventnet.wms.servercommon.grid.VersioningHandler;
import com.adventnet.wms.servercommon.grid.VersioningInfoRuntime;
import com.adventnet.wms.servercommon.grid.WCH;
import com.adventnet.wms.servercommon.grid.ar.ARHandler;
import com.adventnet.wms.servercommon.grid.ar.ARManager;
import com.adventnet.wms.servercommon.proxy.ProxyConfManager;
import com.adventnet.wms.servercommon.util.FileUtil;
import com.adventnet.wms.stubs.gridadmin.GridAdminServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * DC against the grid admin stand-in on loopback: the server (cluster wms-test) re-associates
 * (opr 7 re-reads conf/dc.conf and loads the server confs), then talks to the admin as a grid
 * member. Cluster wms-peer has two servers, 127.0.0.1 and 127.0.0.2.
 */
public class DCGridTest {

	/**
	 * Started once for the class, stopped in stopAdmin, and read by tests for its ports, QOS
	 * messages and cluster states.
	 */
	private static GridAdminServer admin;
	private static Path adminHome;
	private static Path serverHome;
	/**
	 * Each conf delivered to the ConfHandler, by conf name; a concurrent map, since tests poll it
	 * while the handler fills it.
	 */
	private static final Map<String, Hashtable> confs = new ConcurrentHashMap<String, Hashtable>();
	/**
	 * The WCH map from each handleCDChange call, by cluster; tests read its "cur" entry.
	 */
	private static final Map<String, Map<String, WCH>> wchs = new ConcurrentHashMap<String, Map<String, WCH>>();

	@BeforeClass
	public static void startAdminAndAssociate() throws Exception {
		adminHome = Files.createTempDirectory("gridadmin");
		// Cluster wms-peer starts at distribution version 1 with two servers.
		writeAdminConf("1", "127.0.0.1:1,127.0.0.2:1");
		// Each file in serverconf/wms-test is a server conf that the admin serves under its file
		// name.
		Path confDir = Files.createDirectories(adminHome.resolve("serverconf").resolve("wms-test"));
		Files.write(confDir.resolve("appconf"), "{\"limit\":\"5\"}".getBytes());
		Files.write(confDir.resolve("_vipinfo"), "{\"vip_list\":[\"vip-a\"]}".getBytes());
		Files.write(confDir.resolve("_proxyconf"), "{\"host\":\"proxy.local\",\"port\":3128}".getBytes());
		Files.write(confDir.resolve("_inventoryinfo"), "{\"iam\":{\"rwurl\":\"http://accounts.local\"}}".getBytes());
		admin = new GridAdminServer(adminHome.toFile());
		admin.start();

		serverHome = Files.createTempDirectory("gridserver");
		Path conf = Files.createDirectories(serverHome.resolve("conf"));
		// garetry=3,100 is read back by noAdminIsNotALoadedConf as three tries with 100 ms between
		// them; adminurl and qosport name the ports the admin just bound.
		Files.write(conf.resolve("dc.conf"), ("dcid=1\ncluster=wms-test\nserverid=sk-test\npid=77\ngaretry=3,100\n"
				+ "adminurl=127.0.0.1:" + admin.getPort() + "\nqosport=" + admin.getQOSPort() + "\n").getBytes());
		// pid=77 in dc.conf names this file; status true with provtype 1 is the state that
		// attachToGrid rewrites.
		Files.write(conf.resolve("77.properties"), "status=true\nprovtype=1\nprovmap={\"opr\":\"new\"}\n".getBytes());
		// Set before association, since opr 7 reads dc.conf from this home.
		System.setProperty("server.home", serverHome.toString());

		DC.registerConfHandler(new ConfHandler() {
			// Stores each conf by name, replacing any earlier value.
			public void handleConfChange(String confName, Hashtable confValue) {
				confs.put(confName, confValue);
			}

			public boolean handleServicesMap(Hashtable<String, WmsService> servicesMap) {
				return true;
			}
		});
		// Registered under testcd, the cdname the admin conf gives wms-peer, so wms-peer's
		// distribution is delivered here.
		DC.registerDistributionManager("testcd", new DistributionManager() {
			public boolean handleCDChange(String dcid, String cluster, Map<String, WCH> wchMap, String filter) {
				// Keeps only the latest map per cluster, so tests see the newest distribution.
				wchs.put(cluster, wchMap);
				return true;
			}

			public boolean handleIPMChange(String dcid, String cluster, IPMap ipMap) {
				return true;
			}

			public boolean handleGeoChange(String dcid, String cluster, GeoMap geoMap) {
				return true;
			}
		});
		// Every test depends on this association: opr 7 re-reads dc.conf and loads the admin's
		// confs through the handlers above.
		assertTrue("re-associate with the stand-in", gridOperation("7", "gac-test", new HashMap<String, String>()));
	}

	@AfterClass
	public static void stopAdmin() {
		admin.stop();
	}

	private static void writeAdminConf(String peerVersion, String peerServers) throws Exception {
		// Port 0 lets the admin pick free ports; wms-test has no servers and wms-peer's version
		// and list come from the arguments.
		Files.write(adminHome.resolve("gridadmin.properties"), ("port=0\nqosport=0\ndcid=1\ngackey=gac-test\nclusters=wms-test,wms-peer\n"
				+ "wms-test.serverkey=sk-test\nwms-test.servers=\nwms-peer.servers=" + peerServers + "\nwms-peer.cdname=testcd\nwms-peer.cdversion=" + peerVersion + "\n").getBytes());
	}

	/**
	 * Builds the grid header with the given opr and access key plus the server key sk-test; opr 7
	 * also needs the access key among the params.
	 */
	private static boolean gridOperation(String opr, String gacKey, Map<String, String> params) {
		Map<String, String> header = new HashMap<String, String>();
		header.put("opr", opr);
		header.put("x-gackey", gacKey);
		header.put("x-serverseckey", "sk-test");
		if ("7".equals(opr)) {
			params.put("x-gackey", gacKey);
		}
		return DC.handleGridOperation(header, params);
	}

	/**
	 * Polls up to 100 times at 100 ms (about 10 s), then asserts once more so a failure names what
	 * never happened.
	 */
	private static void await(String what, java.util.function.BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		assertTrue(what, condition.getAsBoolean());
	}

	// The admin's server confs reach DC's parts and the application's ConfHandler.
	@Test
	public void loadConfHandsEachServerConfToItsOwner() {
		// appconf reached the registered ConfHandler, while the vip, inventory and proxy confs
		// were taken by DC's own parts.
		assertEquals("5", confs.get("appconf").get("limit"));
		assertEquals(Arrays.asList("vip-a"), DC.getVipList());
		assertEquals("http://accounts.local", TPInventoryManager.IAM.getURL());
		assertEquals("proxy.local", ProxyConfManager.getHost());
		assertEquals(3128, ProxyConfManager.getPort());
	}

	@Test
	public void noAdminIsNotALoadedConf() throws Exception {
		// Started and stopped at once, giving a port on which no admin listens any more.
		GridAdminServer gone = new GridAdminServer(adminHome.toFile());
		gone.start();
		gone.stop();
		String conf = new String(Files.readAllBytes(serverHome.resolve("conf").resolve("dc.conf")));
		// Points dc.conf at the dead port, so the next association reads it and cannot reach an
		// admin.
		Files.write(serverHome.resolve("conf").resolve("dc.conf"), conf.replace("adminurl=127.0.0.1:" + admin.getPort(), "adminurl=127.0.0.1:" + gone.getPort()).getBytes());
		try {
			// Association fails when the admin named in dc.conf does not answer.
			assertFalse(gridOperation("7", "gac-test", new HashMap<String, String>()));
			// dc.conf is read again before the key check, so DC now names the gone admin
			assertFalse(DC.loadConf());
			DC.registerProvisionHandler(new TestProvisionHandler());
			long start = System.currentTimeMillis();
			// garetry=3,100 gives three tries with two 100 ms waits between them, hence at least
			// 200 ms before false comes back.
			assertFalse(DC.attachToGrid());
			assertTrue("waits between its 3 tries", System.currentTimeMillis() - start >= 200);
		} finally {
			// Restores dc.conf and re-associates with the live admin, so later tests are not left
			// without one.
			Files.write(serverHome.resolve("conf").resolve("dc.conf"), conf.getBytes());
			assertTrue(gridOperation("7", "gac-test", new HashMap<String, String>()));
		}
	}

	@Test
	public void attachToGridMarksTheProvisionDone() throws Exception {
		DC.registerProvisionHandler(new TestProvisionHandler());
		// Attaching rewrites 77.properties and reports the provision to the admin.
		assertTrue(DC.attachToGrid());
		Properties prov = FileUtil.getFileAsProperties(serverHome.resolve("conf").resolve("77.properties").toString());
		// After attaching, status is false and provtype 4, replacing the true and 1 written in
		// setup.
		assertEquals("false", prov.getProperty("status"));
		assertEquals("4", prov.getProperty("provtype"));
		// The admin records the attach together with the provision type and id read from dc.conf
		// and 77.properties.
		assertEquals("attached prov-type=1 provid=77", admin.getClusterState("wms-test"));
	}

	@Test
	public void serverIpsComeFromTheAdmin() {
		// The IPs follow the order of wms-peer.servers in the admin conf.
		assertEquals(Arrays.asList("127.0.0.1", "127.0.0.2"), DC.getIpsOfACluster("wms-peer").get("ips"));
		Hashtable<String, String> byPosition = DC.getIpsOfAClusterWithPosition("wms-peer", true, true).get("wms-peer");
		assertEquals("127.0.0.2:1", byPosition.get("2"));
	}

	@Test
	public void idcKeysAreIssuedVerifiedAndRefused() throws Exception {
		// The key is valid for a minute; a changed key and a different DC id are both refused as
		// invalid.
		String key = DC.getIDCAccessKey(1, TimeUnit.MINUTES);
		assertNotNull(key);
		assertEquals(DCConstants.IDC_VALID, DC.verifyIDCAccessKey(key, "1"));
		assertEquals(DCConstants.IDC_INVALID, DC.verifyIDCAccessKey(key + "x", "1"));
		assertEquals(DCConstants.IDC_INVALID, DC.verifyIDCAccessKey(key, "2"));

		// A 1 ms lifetime has passed after the 20 ms sleep, so the key reads as expired rather
		// than invalid.
		String shortKey = DC.getIDCAccessKey(1, TimeUnit.MILLISECONDS);
		Thread.sleep(20);
		assertEquals(DCConstants.IDC_EXPIRED, DC.verifyIDCAccessKey(shortKey, "1"));

		// A key issued with data returns that data when it verifies as valid.
		VerifyIDCAccessKeyInfo info = DC.verifyIDCAccessKeyAndGetData(DC.getIDCAccessKeyWithData("payload", "2", 1, TimeUnit.MINUTES), "1");
		assertEquals(VerifyIDCAccessKeyInfo.VALID, info.getStatus());
		assertEquals("payload", info.getData());
	}

	@Test
	public void pushedConfChangeNeedsTheGridAccessKey() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("conf-type", "all");
		// serverconf-list names the confs to apply, and pushedconf's value is itself a JSON string
		// holding the conf.
		params.put("conf-value", "{\"serverconf-list\":\"pushedconf\",\"pushedconf\":\"{\\\"mode\\\":\\\"on\\\"}\"}");
		// With the wrong access key the push is refused and nothing reaches the ConfHandler.
		assertFalse(gridOperation("2", "wrong-key", params));
		assertFalse(confs.containsKey("pushedconf"));
		assertTrue(gridOperation("2", "gac-test", params));
		assertEquals("on", confs.get("pushedconf").get("mode"));
	}

	// The cluster distribution, and its refresh when the admin says so over /qos.
	@Test
	public void clusterDistributionAndQOSRefresh() throws Exception {
		// A null filter loads wms-peer's whole distribution from the admin at version 1.
		assertTrue(DC.updateClusterDistribution("wms-peer", null));
		assertEquals("1", DistributionManager.getClusterVersion("wms-peer"));
		assertEquals(Arrays.asList("127.0.0.1", "127.0.0.2"), wchs.get("wms-peer").get("cur").getServers());
		// Whatever server the routing key rkey-1 maps to must be a member of the cluster.
		assertTrue(DistributionManager.isServerPresent("wms-peer", DistributionManager.getServer("wms-peer", "rkey-1")));
		WCPDispatcher.initialize(false);
		WCPConnPoolConfig pool = new WCPConnPoolConfig("peerpool", "wms", "wms", "wms-peer").setPort(1);
		pool.create();
		assertEquals("2", pool.getSeedsMapFromConnPool().get("127.0.0.2"));

		// Any message at the admin shows that the QOS link is open before the serving mode is
		// sent.
		await("QOS link open", () -> !admin.getQOSMessages().isEmpty());
		DC.setAndUpdateToAdmin(false);
		await("serving mode reported over QOS", () -> admin.getQOSMessages().contains("{\"servingmode\":\"RW\"}"));

		// Version 2 adds a third server, which the refresh below should deliver.
		writeAdminConf("2", "127.0.0.1:1,127.0.0.2:1,127.0.0.3:1");
		HttpConnection qos = new HttpConnection("http://127.0.0.1:" + admin.getPort() + "/qossend.do");
		qos.addParameter("message", "{\"refreshCD\":{\"cluster\":\"wms-peer\"}}");
		// The admin's qossend.do passes the refreshCD message to the server and returns 1.
		assertEquals("1", qos.doPost());
		await("new distribution", () -> "2".equals(DistributionManager.getClusterVersion("wms-peer")));
		assertEquals(3, wchs.get("wms-peer").get("cur").getServers().size());
		// The existing pool's seeds follow the refreshed distribution, with the new server at
		// position 3.
		await("pool seeds refreshed", () -> "3".equals(pool.getSeedsMapFromConnPool().get("127.0.0.3")));
	}

	// Dissociate (opr 6) stops the QOS dispatcher; re-associate (opr 7) sends again, over one link.
	@Test
	public void reAssociationKeepsOneWorkingQOSLink() throws Exception {
		// opr 6 dissociates from the grid and stops the QOS dispatcher.
		assertTrue(gridOperation("6", "gac-test", new HashMap<String, String>()));
		// the stopped dispatcher ends after its 4 s wait for a message
		Thread.sleep(4500);
		// Re-associates after the old dispatcher has ended.
		assertTrue(gridOperation("7", "gac-test", new HashMap<String, String>()));
		// Counts the messages so far, so the check below only looks at messages sent after
		// re-association.
		int before = admin.getQOSMessages().size();
		DC.setAndUpdateToAdmin(false);
		await("serving mode reported over QOS", () -> admin.getQOSMessages().stream().skip(before).anyMatch("{\"servingmode\":\"RW\"}"::equals));
		// The admin must end with one QOS socket, not one left over from before the dissociation.
		await("one QOS link", () -> admin.getQOSSocketCount() == 1);
	}

	@Test
	public void versionChangeShowsInGetVersionInfo() {
		// Records each list passed to the handler; exactly one call is expected after the push.
		List<List<Version>> seen = new java.util.ArrayList<List<Version>>();
		DC.registerVersioningHandler("lbl", new VersioningHandler() {
			public void handleChange(List<Version> data) {
				seen.add(data);
			}
		});
		Map<String, String> params = new HashMap<String, String>();
		params.put("label", "lbl");
		// versiondata is a JSON array of one string-encoded version object, whose iplist is itself
		// an encoded string; each level adds a layer of escaping.
		params.put("versiondata", "[\"{\\\"versionname\\\":3,\\\"label\\\":\\\"lbl\\\",\\\"lockedtime\\\":\\\"t\\\",\\\"iplist\\\":\\\"{\\\\\\\"wms-peer\\\\\\\":{\\\\\\\"IN\\\\\\\":{\\\\\\\"south\\\\\\\":{\\\\\\\"1\\\\\\\":\\\\\\\"127.0.0.1\\\\\\\"}}}}\\\"}\"]");
		// opr 16 pushes the version data for the label to its registered VersioningHandler.
		assertTrue(gridOperation("16", "gac-test", params));
		assertEquals(1, seen.size());
		Hashtable params2 = new Hashtable();
		params2.put("label", "lbl");
		Hashtable info = (Hashtable) new VersioningInfoRuntime().getInfo(params2).get("lbl");
		// The runtime adds a V prefix to the version name, so version 3 shows as V3.
		assertEquals("V3", info.get("Version Name"));
		assertEquals(Arrays.asList("127.0.0.1"), info.get("IP List"));
	}

	@Test
	public void versionListThatGrewByTwoKeepsEveryVersion() {
		// A no-op handler, so opr 16 has a handler for label hist.
		DC.registerVersioningHandler("hist", new VersioningHandler() {
			public void handleChange(List<Version> data) {
			}
		});
		List<String> versions = new java.util.ArrayList<String>();
		Map<String, String> params = new HashMap<String, String>();
		params.put("label", "hist");
		// Pushes after version 1 (one entry) and after version 3 (three entries), skipping 2, so
		// the second push grows the list by two.
		for (int n = 1; n <= 3; n++) {
			Hashtable<String, String> version = new Hashtable<String, String>();
			version.put("versionname", "" + n);
			version.put("label", "hist");
			version.put("lockedtime", "t");
			version.put("iplist", "{\"wms-peer\":{\"IN\":{\"south\":{\"1\":\"127.0.0.1\"}}}}");
			versions.add(HttpDataWraper.getString(version));
			if (n != 2) {
				params.put("versiondata", HttpDataWraper.getString(versions));
				assertTrue(gridOperation("16", "gac-test", params));
			}
		}
		Hashtable params2 = new Hashtable();
		params2.put("label", "hist");
		Hashtable info = (Hashtable) new VersioningInfoRuntime().getInfo(params2).get("hist");
		assertEquals("V3", info.get("Version Name"));
		// All three versions are kept, including version 2, which was never pushed on its own.
		assertEquals(3, info.get("Total Versions count"));
	}

	@Test
	public void activeReplacementOfThisServerTellsTheAdmin() throws Exception {
		// Both handlers accept every step, so the replacement runs to completion.
		DC.registerProvisionHandler(new TestProvisionHandler());
		DC.registerARHandler(new ARHandler() {
			public boolean onStart(int serverMode, Map<String, String> provMap) {
				return true;
			}

			public boolean onComplete() {
				return true;
			}

			public boolean takeOver() {
				return true;
			}

			public boolean takeOverForSwitch() {
				return true;
			}

			public boolean onFailure(int serverMode, int moduleId, int errorCode) {
				return true;
			}
		});
		Map<String, String> params = new HashMap<String, String>();
		params.put("deprov-type", String.valueOf(DCConstants.DEPROV_ACTIVE));
		params.put("deprov-map", "{\"arip\":\"127.0.0.2\",\"gacport\":\"1\"}");
		// opr 4 starts the deprovision, which runs on asynchronously; its state is polled next.
		assertTrue(gridOperation("4", "gac-test", params));
		await("replacement completed", () -> ARManager.COMPLETED.equals(new ARStatus().getInfo(new Hashtable()).get("state")));
		// The admin marks wms-test prepared once the replacement has completed.
		assertEquals("prepared", admin.getClusterState("wms-test"));
		assertEquals("127.0.0.2", new ARStatus().getInfo(new Hashtable()).get("arip"));
	}

	@Test
	public void extCheckerAsksTheGridEventHandler() {
		// The ercChecker answers success with the failed address and port, so the runtime's result
		// can be predicted exactly.
		DC.registerGridEventHandler(new com.adventnet.wms.servercommon.grid.GridEventHandler() {
			public boolean handleCVChange(String cv) {
				return true;
			}

			public boolean handleNotification(String message) {
				return true;
			}

			public boolean handleSwitch(Map<String, String> details) {
				return true;
			}

			public ERCInfo ercChecker(String failedIp, String port, String country, String region, String cluster) {
				return new ERCInfo(ERCInfo.ERC_STATUS.SUCCESS, failedIp + ":" + port + " reachable");
			}
		});
		Hashtable params = new Hashtable();
		params.put("failedip", "127.0.0.2");
		params.put("port", "80");
		// The runtime passes failedip and port to the handler and returns the wrapped ERCInfo
		// unchanged.
		assertEquals(new ERCInfo(ERCInfo.ERC_STATUS.SUCCESS, "127.0.0.2:80 reachable").wrap(), new ExternalReachabilityCheckerRuntime().getInfo(params));
	}

	/**
	 * Every provision step succeeds and does nothing, so only DC's own bookkeeping is tested.
	 */
	static class TestProvisionHandler extends ProvisionHandler {
		public boolean provisionAsNewNode(Map<String, String> provMap) { return true; }
		public boolean provisionAsReplaceActive(Map<String, String> provMap) { return true; }
		public boolean provisionAsReplaceFailure(Map<String, String> provMap) { return true; }
		public boolean provisionWarmly(Map<String, String> provMap) { return true; }
		public boolean provisionAsUpgrade(Map<String, String> provMap) { return true; }
		public void deprovisionInEvictMode(Map<String, String> provMap) { }
		public void prepareFor(Map<String, String> provMap) { }
	}
}
