/*
 * Tests WMSKeyStore with tables built from nested Hashtables. Each leaf is the string form of a
 * WMSKeyPair, and every pair uses the same RSA key pair, generated once before the tests run. The
 * first test loads each kind of table and checks hits, fallbacks to the "default" product, misses
 * on version or DC, and upper-cased DC lookup. The second test checks that one unparseable entry
 * makes the whole constructor throw WMS_SEC_103.
 */
package com.zoho.wms.security.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zoho.wms.security.common.exception.WMSSecurityException;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.Hashtable;

import org.junit.BeforeClass;
import org.junit.Test;

public class WMSKeyStoreTest {

    /**
     * Base64 of the public key's X.509 encoding and the private key's PKCS#8 encoding, shared by
     * every WMSKeyPair in these tests.
     */
    private static String pub;
    private static String prv;

    @BeforeClass
    public static void keys() throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        // Generated once in @BeforeClass, because making a 2048-bit RSA pair for each table would
        // be slow.
        gen.initialize(2048);
        KeyPair rsa = gen.generateKeyPair();
        pub = Base64.getEncoder().encodeToString(rsa.getPublic().getEncoded());
        prv = Base64.getEncoder().encodeToString(rsa.getPrivate().getEncoded());
    }

    /** A Hashtable of key, value, key, value... */
    static Hashtable<String, Object> ht(Object... kv) {
        Hashtable<String, Object> ht = new Hashtable<>();
        // kv must alternate String key and value. An odd length throws
        // ArrayIndexOutOfBoundsException, a non-String key throws ClassCastException, and
        // Hashtable throws NullPointerException on a null value.
        for (int i = 0; i < kv.length; i += 2) {
            ht.put((String) kv[i], kv[i + 1]);
        }
        return ht;
    }

    static String api(String prd, String func, int version) {
        return new WMSKeyPair("api1", prd, pub, prv, func, version).toString();
    }

    static String cluster(int version, String dc) {
        // A null dc chooses the constructor without a DC argument; any other value builds the
        // DC-scoped pair.
        return (dc == null ? new WMSKeyPair(version, "wms-a", "wms-b", pub, prv) : new WMSKeyPair(version, dc, "wms-a", "wms-b", pub, prv)).toString();
    }

    @Test
    public void loadsEachTableAndLooksUpItsKeys() throws Exception {
        // Nesting for this table is product, then function name, then the pair's string.
        WMSKeyStore func = new WMSKeyStore("api-func-keys", ht(
                "chat", ht("send", api("chat", "send", 1)),
                "default", ht("send", api("default", "send", 1), "recv", api("default", "recv", 1))));
        WMSKeyPair own = func.getKeyPair("chat", "send");
        assertEquals("chat", own.getPrd());
        assertNotNull(own.getPublicKey());
        assertNotNull(own.getPrivateKey());
        // "chat" has no "recv", so the lookup falls back to the "default" product. The unknown
        // product "mail" on the next line falls back the same way.
        assertEquals("default", func.getKeyPair("chat", "recv").getPrd());
        assertEquals("default", func.getKeyPair("mail", "send").getPrd());
        // A function that neither "chat" nor "default" has gives null.
        assertNull(func.getKeyPair("chat", "other"));

        // This table adds an outer API id and an inner version key (as a string) below the
        // function.
        WMSKeyStore apiCluster = new WMSKeyStore("api-cluster-keys", ht("api1", ht(
                "chat", ht("send", ht("2", api("chat", "send", 2))),
                "default", ht("send", ht("2", api("default", "send", 2))))));
        assertEquals("chat", apiCluster.getKeyPairForCluster("api1", "chat", "send", 2).getPrd());
        assertEquals("default", apiCluster.getKeyPairForCluster("api1", "mail", "send", 2).getPrd());
        // A missing version gives null; no other version is used in its place. An unknown API id
        // also gives null.
        assertNull(apiCluster.getKeyPairForCluster("api1", "chat", "send", 3));
        assertNull(apiCluster.getKeyPairForCluster("api2", "chat", "send", 2));

        // Client cluster keys map a cluster name directly to one pair, with no version level.
        WMSKeyStore client = new WMSKeyStore("client-cluster-keys", ht("wms-b", cluster(1, null)));
        assertEquals("wms-b", client.getKeyPairForClientCluster("wms-b").getDestCluster());

        // Server cluster keys go cluster name, then version as a string, then pair.
        WMSKeyStore server = new WMSKeyStore("server-cluster-keys", ht("wms-a", ht("1", cluster(1, null), "2", cluster(2, null))));
        assertEquals(2, server.getKeyPairForServerCluster("wms-a", 2).getVersion());
        assertNull(server.getKeyPairForServerCluster("wms-a", 3));
        assertTrue(server.containsClusterSecretKey("wms-a"));
        assertFalse(server.containsClusterSecretKey("wms-c"));

        // DC names are stored as given and looked up upper-cased.
        WMSKeyStore clientDc = new WMSKeyStore("client-idc-cluster-keys", ht("wms-b", ht("DC2", cluster(1, "DC2"))));
        // The DC is stored as "DC2" and asked for as "dc2", yet the lookup still finds it.
        assertEquals("wms-a", clientDc.getKeyPairForClientDCCluster("wms-b", "dc2").getClientCluster());
        WMSKeyStore serverDc = new WMSKeyStore("server-idc-cluster-keys", ht("wms-a", ht("DC2", ht("4", cluster(4, "DC2")))));
        assertEquals(4, serverDc.getKeyPairForServerDCCluster("wms-a", "dc2", 4).getVersion());
        // An absent DC gives null here and false from containsIDCSecretKey.
        assertNull(serverDc.getKeyPairForServerDCCluster("wms-a", "DC3", 4));
        assertTrue(serverDc.containsIDCSecretKey("wms-a", "dc2"));
        assertFalse(serverDc.containsIDCSecretKey("wms-a", "DC3"));
    }

    @Test
    public void aBadEntryFailsTheWholeLoadWith103() {
        // A pair with an unparseable public key and a null private key.
        String badKey = new WMSKeyPair(1, "wms-a", "wms-b", "not-a-key", null).toString();
        try {
            // The valid "wms-a" entry does not save the load; the bad "wms-c" entry makes the
            // constructor throw.
            new WMSKeyStore("server-cluster-keys", ht("wms-a", ht("1", cluster(1, null)), "wms-c", ht("1", badKey)));
            fail("loaded a table with a bad key");
        } catch (WMSSecurityException ex) {
            assertEquals("WMS_SEC_103", ex.getErrorCode());
        }
    }
}
