/*
 * Drives the key handler against a single Redis as DC 1 with no DR DC: register, lookup, remove,
 * forced registration, and the answer the /registermdckey servlet gives. Setup pings Redis and
 * skips the class when it does not answer, then sets the DC identity and initialises the handler.
 * Keys carry a nanoTime suffix, so each test works on keys of its own. askAsDR calls the servlet
 * in-process with a response whose send is captured, then decodes the returned data.
 */
package com.adventnet.wms.servercommon.components.mdckms;

import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.servercommon.components.mdckms.servlet.RegisterMDCkey;
import com.adventnet.wms.servercommon.components.net.servlet.WCPRequest;
import com.adventnet.wms.servercommon.components.net.servlet.WCPResponse;
import com.adventnet.wms.servercommon.components.net.servlet.WCPServlet;
import com.adventnet.wms.servercommon.components.net.servlet.WCPServletMapper;
import com.adventnet.wms.servercommon.dc.DC;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

import redis.clients.jedis.Jedis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Multi-DC key ownership on Redis db 5 of 127.0.0.1:${redis.port} (6385, as .ci/run starts it),
 * for a DC with no DR DC; skipped when no Redis answers there.
 */
public class MultiDCKeyMgmtHandlerTest {

	/**
	 * Can be overridden with -Dredis.port.
	 */
	private static final int PORT = Integer.getInteger("redis.port", 6385);

	@BeforeClass
	public static void initialize() throws Exception {
		boolean up;
		// 1 s timeout for the probe; any exception counts as no Redis.
		try (Jedis jedis = new Jedis("127.0.0.1", PORT, 1000)) {
			up = "PONG".equals(jedis.ping());
		} catch (Exception e) {
			up = false;
		}
		Assume.assumeTrue("no Redis on 127.0.0.1:" + PORT, up);
		Map<String, String> dc = new HashMap<>();
		dc.put("dcid", "1");
		dc.put("cluster", "wmstest-main");
		// This DC map has no drdcid entry.
		DC.initialise(dc);
		Properties props = new Properties();
		props.setProperty("clusterIP", "127.0.0.1");
		props.setProperty("port", "" + PORT);
		props.setProperty("timeout", "2000");
		MultiDCKeyMgmtHandler.initialize(props);
	}

	private static String key(String name) {
		// For example, key("a") gives mdckmstest:a:<nanoTime>.
		return "mdckmstest:" + name + ":" + System.nanoTime();
	}

	@Test
	public void registerLookupRemove() throws Exception {
		String key = key("a");
		// A new key is owned by this DC (1) and is in state owner.
		OwnershipObject owner = MultiDCKeyMgmtHandler.register(key);
		assertEquals("1", owner.getOwnerDC());
		assertEquals(OwnershipState.owner, owner.getState());
		// A raw client on db 5 confirms that the handler wrote OWNERDC to Redis.
		try (Jedis plain = new Jedis("127.0.0.1", PORT)) {
			plain.select(5);
			assertEquals("1", plain.hget(key, "OWNERDC"));
		}
		// lookup returns the stored fields by name.
		assertEquals("1", MultiDCKeyMgmtHandler.lookup(key).get("OWNERDC"));
		MultiDCKeyMgmtHandler.remove(key);
		// After remove, both lookups return null.
		assertNull(MultiDCKeyMgmtHandler.lookup(key));
		assertNull(MultiDCKeyMgmtHandler.localLookup(key));
	}

	@Test
	public void registerKeepsAnOwnerAlreadyHeldAndForceRegisterOverrides() throws Exception {
		String key = key("b");
		// A record owned by DC 2 with sequence 4, its followers stored as the comma list "1,3".
		Map<String, String> held = new HashMap<>();
		held.put("OWNERDC", "2");
		held.put("SEQUENCEID", "4");
		held.put("STATECHANGETIME", "5");
		held.put("APPUUID", "0");
		held.put("STATE", "owner");
		held.put("FOLLOWERDC", "1,3");
		MultiDCKeyMgmtHandler.forceRegister(key, held);
		// register keeps the existing owner instead of claiming the key.
		OwnershipObject owner = MultiDCKeyMgmtHandler.register(key);
		assertEquals("2", owner.getOwnerDC());
		assertEquals(4, owner.getSequenceID());
		// The comma list comes back as the set {1, 3}.
		assertEquals(new HashSet<>(Arrays.asList("1", "3")), owner.getFollowerDC());
		// forceRegisterAsOwner takes the key for DC 1 and leaves no follower set.
		MultiDCKeyMgmtHandler.forceRegisterAsOwner(key);
		assertEquals("1", MultiDCKeyMgmtHandler.localLookup(key).getOwnerDC());
		assertNull(MultiDCKeyMgmtHandler.localLookup(key).getFollowerDC());
		MultiDCKeyMgmtHandler.remove(key);
	}

	/** The DR DC's answer to /registermdckey, decoded as WCPManager.register decodes it. */
	private static OwnershipObject askAsDR(String key) throws Exception {
		// The servlet mapped to /registermdckey must be RegisterMDCkey.
		WCPServlet servlet = WCPServletMapper.getServlet("/registermdckey");
		assertTrue(servlet instanceof RegisterMDCkey);
		WCPRequest req = new WCPRequest("/registermdckey");
		req.setData(key);
		// An array element, so the anonymous response can record that sendResponse ran.
		final boolean[] sent = new boolean[1];
		WCPResponse res = new WCPResponse("r1", "s1") {
			@Override
			public void sendResponse() {
				sent[0] = true;
			}
		};
		// The test expects wcpService to have sent its response by the time it returns.
		servlet.wcpService(req, res);
		assertTrue(sent[0]);
		assertEquals("200", res.getResponseCode());
		// No response data means the key is unknown; otherwise the data is decoded to a Hashtable
		// and wrapped in an OwnershipObject.
		return res.getResponseData() == null ? null : new OwnershipObject((Hashtable<String, String>) HttpDataWraper.getObject(res.getResponseData()));
	}

	@Test
	public void drSideAnswersTheOwnershipItHolds() throws Exception {
		String key = key("c");
		// Unknown key: the servlet answers 200 with no data, so askAsDR returns null.
		assertNull(askAsDR(key));
		// Sequence ID 3 (the first argument, as the checks below show), owner DC 2, followers 1
		// and 3.
		MultiDCKeyMgmtHandler.forceRegister(key, new OwnershipObject(3, 7, 0, OwnershipState.owner, "2", new HashSet<>(Arrays.asList("1", "3"))));
		OwnershipObject answer = askAsDR(key);
		assertEquals("2", answer.getOwnerDC());
		assertEquals(3, answer.getSequenceID());
		assertEquals(new HashSet<>(Arrays.asList("1", "3")), answer.getFollowerDC());
		String single = key("e");
		// createOwnershipObject(null) gives a record without followers; the answer still carries
		// an empty set rather than null.
		MultiDCKeyMgmtHandler.forceRegister(single, MultiDCKeyMgmtHandler.createOwnershipObject(null));
		assertTrue("no followers", askAsDR(single).getFollowerDC().isEmpty());
		// Cleanup of both keys.
		MultiDCKeyMgmtHandler.remove(key);
		MultiDCKeyMgmtHandler.remove(single);
	}
}
