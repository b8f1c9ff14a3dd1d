/*
 * Exercises CryptoProcessor end to end: encrypting for a stored key, passing a message through its
 * string form, transform and decrypt, and the error codes of misuse. transform either encodes a
 * message's secret key with a public key or decodes it with a private key for one entity, and
 * decrypt then opens the payload for that entity. Recorder captures every stats call, so tests can
 * assert which operations were reported and in what order. One RSA key pair serves every test,
 * while each test gets a fresh Recorder and agent.
 */
package com.zoho.wms.security.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zoho.wms.security.common.WMSKeyPair;
import com.zoho.wms.security.common.WMSKeyStore;
import com.zoho.wms.security.common.exception.WMSSecurityException;
import com.zoho.wms.security.common.stats.WMSSecurityStats;
import com.zoho.wms.security.common.util.AlgorithmProperties.Property;
import com.zoho.wms.security.common.util.AlgorithmType.WMSAlgorithm;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Hashtable;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class CryptoProcessorTest {

    /**
     * Generated once in keys() and shared read-only by every test.
     */
    private static KeyPair rsa;

    /** Records each stats call as "op subOp status" or "error op code". */
    static class Recorder implements WMSSecurityStats {
        /**
         * JUnit builds a new test instance per test method, so this list only holds the calls of
         * the current test.
         */
        final List<String> calls = new ArrayList<>();

        public void addErrorStats(String op, String errorCode, String message) {
            calls.add("error " + op + " " + errorCode);
        }

        public void addProcessStats(String functionality, String op, String subOp, String status, long rawLen, long encLen, long millis) {
            calls.add(op + " " + subOp + " " + status);
        }

        /**
         * Folded into addProcessStats so that API-server calls are recorded in the same "op subOp
         * status" form.
         */
        public void addApiServerProcessStats(String prd, String api, String functionality, String op, String subOp, String status, long rawLen, long encLen, long millis) {
            addProcessStats(functionality, op, subOp, status, rawLen, encLen, millis);
        }
    }

    private final Recorder stats = new Recorder();
    /**
     * Anonymous subclass built with the cluster "wms-b", the DC "DC1" and the recorder.
     */
    private final CryptoProcessor agent = new CryptoProcessor("wms-b", "DC1", stats) { };

    @BeforeClass
    public static void keys() throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048);
        rsa = gen.generateKeyPair();
    }

    @Test
    public void encryptsForAStoredKeyTransformsAndDecrypts() throws Exception {
        // The key pair's string form is what the store keeps, under cluster "wms-a" and then
        // version "3" in the nested tables below.
        String record = new WMSKeyPair(3, "wms-a", "wms-b", Base64.getEncoder().encodeToString(rsa.getPublic().getEncoded()),
                Base64.getEncoder().encodeToString(rsa.getPrivate().getEncoded())).toString();
        Hashtable<String, Object> versions = new Hashtable<>();
        versions.put("3", record);
        Hashtable<String, Object> table = new Hashtable<>();
        table.put("wms-a", versions);
        // Reading the key back through WMSKeyStore tests that the stored record round-trips,
        // instead of using rsa directly.
        WMSKeyPair key = new WMSKeyStore("server-cluster-keys", table).getKeyPairForServerCluster("wms-a", 3);
        Hashtable<String, Object> headers = new Hashtable<>();
        headers.put(WMSSecurityConstants.Headers.CLIENT_CLUSTER, "wms-a");

        WMSSecureMessage sent = agent.encrypt("hello wms", "user-42", WMSAlgorithm.DEFAULT_PAYLOAD_ENCRYPTION, key.getVersion(), key.getPublicKey(), headers);
        // Parsing the string form checks that version and headers survive serialisation, as they
        // would on the wire.
        WMSSecureMessage received = WMSSecureMessage.parse(sent.toString());
        assertEquals(3, received.getVersion());
        assertEquals(headers, received.getHeaders());
        // Decodes the secret key for "user-42" with the private key; decrypt then needs no key
        // (null).
        WMSSecureMessage forEntity = agent.transform(received, "user-42", key.getPrivateKey());

        assertEquals("hello wms", agent.decrypt(forEntity, "user-42", null));
        // encrypt and decrypt report nothing here. The only stats call is one successful decode by
        // transform.
        assertEquals("[transform WMSSecureMessage-decode SUCCESS]", stats.calls.toString());
    }

    @Test
    public void eachAlgorithmRoundTripsAndOnlyTheRightEntityOpensIt() throws Exception {
        for (WMSAlgorithm algorithm : WMSAlgorithm.values()) {
            String payload = "payload of " + algorithm;
            // Each algorithm is encrypted for entity "user-42" with key version 1, then parsed
            // back from its string form before decrypting.
            WMSSecureMessage m = WMSSecureMessage.parse(agent.encrypt(payload, "user-42", algorithm, 1, rsa.getPublic(), null).toString());
            assertEquals(algorithm.getOrdinal(), m.getAlgorithmType());
            assertEquals(payload, agent.decrypt(m, "user-42", rsa.getPrivate()));
            if (algorithm != WMSAlgorithm.NO_ENCRYPTION) {
                // Except for NO_ENCRYPTION, the plaintext must not appear in the payload bytes.
                assertFalse(new String(m.getPayLoadData(), StandardCharsets.UTF_8).contains(payload));
                // A message encrypted for "user-42" cannot be opened for another entity or for no
                // entity at all.
                expect("WMS_SEC_202", () -> agent.decrypt(m, "user-7", rsa.getPrivate()));
                expect("WMS_SEC_202", () -> agent.decrypt(m, null, rsa.getPrivate()));
            }
        }
        // A null message gives WMS_SEC_301; text that is not a message gives WMS_SEC_303 from
        // parse.
        expect("WMS_SEC_301", () -> agent.decrypt(null, "user-42", rsa.getPrivate()));
        expect("WMS_SEC_303", () -> WMSSecureMessage.parse("not a message"));
    }

    @Test
    @SuppressWarnings("deprecation")
    public void transformEncodesThenDecodesAndGroupMessagesGoPerEntity() throws Exception {
        // Encrypted with no entity and no key, so the secret key starts out unprotected.
        WMSSecureMessage alone = agent.encrypt("secret", null, WMSAlgorithm.PAYLOAD_ALONE_ENCRYPTION, 0, null, null);
        // With a public key, transform encodes: the type becomes DEFAULT_PAYLOAD_ENCRYPTION and
        // isSecKeyEncrypted is set.
        WMSSecureMessage encoded = agent.transform(alone, "user-42", rsa.getPublic());
        assertEquals(WMSAlgorithm.DEFAULT_PAYLOAD_ENCRYPTION.getOrdinal(), encoded.getAlgorithmType());
        assertTrue(encoded.getProperties().getProperty(Property.isSecKeyEncrypted));
        // With the private key it decodes for "user-42" and clears isSecKeyEncrypted.
        WMSSecureMessage decoded = agent.transform(encoded, "user-42", rsa.getPrivate());
        assertFalse(decoded.getProperties().getProperty(Property.isSecKeyEncrypted));
        assertEquals("secret", agent.decrypt(decoded, "user-42", null));
        // The key left in the message is masked with the entity id, not the bare key+IV.
        assertFalse(Arrays.equals(alone.getSecKey(), decoded.getSecKey()));

        // A message that is already decoded cannot be decoded again.
        expect("WMS_SEC_302", () -> agent.transform(decoded, "user-42", rsa.getPrivate()));
        // A failed transform records the error first and then a FAILURE process entry, so these
        // are the last two calls.
        assertEquals("error transform WMS_SEC_302", stats.calls.get(stats.calls.size() - 2));
        assertEquals("transform WMSSecureMessage-decode FAILURE", stats.calls.get(stats.calls.size() - 1));

        // A group message is built from one encrypted with no entity; each member then gets its
        // own copy through transform.
        WMSSecureGroupMsg group = new WMSSecureGroupMsg(agent.encrypt("to all", null, WMSAlgorithm.DEFAULT_PAYLOAD_ENCRYPTION, 1, rsa.getPublic(), null));
        WMSSecureMessage forU1 = agent.transform(group, "u1", rsa.getPrivate());
        assertEquals("to all", agent.decrypt(forU1, "u1", null));
        // The copy decoded for u1 is bound to u1, so u2 cannot open it.
        expect("WMS_SEC_202", () -> agent.decrypt(forU1, "u2", null));
        // A group message built from the unprotected message is encoded for u2 with the public
        // key, then opened with the private key.
        assertEquals("secret", agent.decrypt(agent.transform(new WMSSecureGroupMsg(alone), "u2", rsa.getPublic()), "u2", rsa.getPrivate()));
        // A message already bound to an entity cannot become a group message.
        expect("WMS_SEC_302", () -> new WMSSecureGroupMsg(agent.encrypt("x", "u1", WMSAlgorithm.DEFAULT_PAYLOAD_ENCRYPTION, 1, rsa.getPublic(), null)));
    }

    /**
     * Unlike Runnable, run may throw checked exceptions, so lambdas can call methods that declare
     * them.
     */
    interface Call {
        void run() throws Exception;
    }

    /**
     * Passes only if call throws a WMSSecurityException carrying exactly this code.
     */
    private static void expect(String code, Call call) {
        try {
            call.run();
            // fail throws an AssertionError, which is an Error and not an Exception, so neither
            // catch below intercepts it.
            fail("no " + code);
        } catch (WMSSecurityException ex) {
            assertEquals(code, ex.getErrorCode());
        } catch (Exception ex) {
            // Any other exception fails the test, with the thrown exception kept as the cause.
            throw new AssertionError("expected " + code + " but got " + ex, ex);
        }
    }
}
