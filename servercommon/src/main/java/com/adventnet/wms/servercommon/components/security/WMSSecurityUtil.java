/*
 * Loads the key stores from the security conf and encrypts or decrypts text with the api-func-keys
 * pair chosen by type and functionality. initialize builds a fresh store table and a
 * CryptoProcessor agent, then publishes them through volatile fields. Until initialize succeeds,
 * every encrypt and decrypt call fails with WMS_SEC_104. Each encrypt or decrypt call records a
 * process stat in its finally block, and also records an error stat when a WMSSecurityException
 * escapes.
 */
package com.adventnet.wms.servercommon.components.security;

import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.servercommon.dc.DC;
import com.adventnet.wms.servercommon.stats.influx.StatsDB;
import com.zoho.wms.security.common.WMSKeyPair;
import com.zoho.wms.security.common.WMSKeyStore;
import com.zoho.wms.security.common.exception.WMSSecurityException;
import com.zoho.wms.security.common.stats.WMSSecurityStats;
import com.zoho.wms.security.common.util.AlgorithmType;
import com.zoho.wms.security.common.util.CryptoProcessor;
import com.zoho.wms.security.common.util.WMSSecureMessage;
import com.zoho.wms.security.common.util.WMSSecurityConstants;

import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The server's security: the key stores of the _wmssecurityconf conf and text encryption with
 * them.
 *
 * The conf (HttpDataWraper text) maps each key store type of WMSSecurityConstants.KeyStoreConstants
 * to its table, in the shape WMSKeyStore reads; types not present are not loaded. A conf that fails
 * to load leaves the stores loaded before in place.
 *
 * encrypt/decrypt use the api-func-keys pair of product = type (e.g. "server2server") and the
 * functionality (e.g. "fts"), or of the "default" product. The secret key is masked with dc, so
 * the text opens only with the same dc. The text is URL-safe Base64, fit for headers.
 */
public class WMSSecurityUtil {

    private static final Logger LOGGER = Logger.getLogger(WMSSecurityUtil.class.getName());

    /**
     * Only these conf keys are read; any other key in the conf table is ignored.
     */
    private static final String[] KEY_STORE_TYPES = {
        WMSSecurityConstants.KeyStoreConstants.API_FUNC_KEYS,
        WMSSecurityConstants.KeyStoreConstants.API_CLUSTER_KEYS,
        WMSSecurityConstants.KeyStoreConstants.CLIENT_CLUSTER_KEYS,
        WMSSecurityConstants.KeyStoreConstants.SERVER_CLUSTER_KEYS,
        WMSSecurityConstants.KeyStoreConstants.CLIENT_IDC_KEYS,
        WMSSecurityConstants.KeyStoreConstants.SERVER_IDC_KEYS
    };

    /**
     * Both fields are replaced as a whole on each successful initialize and are never changed in
     * place; isInitialized tests keyStores.
     */
    private static volatile Hashtable<String, WMSKeyStore> keyStores = null;
    private static volatile Agent agent = null;

    /** The server's CryptoProcessor (WSM agent). */
    private static class Agent extends CryptoProcessor {
        Agent(String cluster, String dc, WMSSecurityStats stats) {
            super(cluster, dc, stats);
        }

        /**
         * entityId receives the dc argument of encrypt, and the key pair's version and public key
         * go to the default payload encryption; toString gives the text form of the message.
         */
        String seal(String data, String entityId, WMSKeyPair keyPair, Hashtable<String, Object> headers) throws WMSSecurityException {
            return encrypt(data, entityId, AlgorithmType.WMSAlgorithm.DEFAULT_PAYLOAD_ENCRYPTION, keyPair.getVersion(), keyPair.getPublicKey(), headers).toString();
        }

        /**
         * The text is parsed back into a WMSSecureMessage and opened with the private key of the
         * same pair, using the dc as entityId.
         */
        String open(String text, String entityId, WMSKeyPair keyPair) throws WMSSecurityException {
            return decrypt(WMSSecureMessage.parse(text), entityId, keyPair.getPrivateKey());
        }
    }

    /** Writes the security operations to StatsDB (keys wms_security_process, wms_security_error). */
    private static class Stats implements WMSSecurityStats {
        public void addErrorStats(String op, String errorCode, String message) {
            StatsDB.addData("wms_security_error", DC.getServertype(), DC.getCluster(), op, errorCode, String.valueOf(message), 1);
        }

        public void addProcessStats(String functionality, String op, String subOp, String status, long rawPayloadLen, long encPayloadLen, long timeTaken) {
            // Without a product or API name the call delegates with nulls, which String.valueOf
            // records as "null".
            addApiServerProcessStats(null, null, functionality, op, subOp, status, rawPayloadLen, encPayloadLen, timeTaken);
        }

        public void addApiServerProcessStats(String prd, String apiName, String functionality, String op, String subOp, String status, long rawPayloadLen, long encPayloadLen, long timeTaken) {
            StatsDB.addData("wms_security_process", DC.getServertype(), DC.getCluster(), String.valueOf(prd), String.valueOf(apiName), String.valueOf(functionality),
                    op, subOp, status, rawPayloadLen, encPayloadLen, timeTaken, 1);
        }
    }

    private static final Stats STATS = new Stats();

    public static void initialize(String props) throws WMSSecurityException {
        // A conf that does not parse to a table is rejected before any field changes, so the
        // earlier stores stay in use.
        Object conf = HttpDataWraper.getObject(props);
        if (!(conf instanceof Hashtable)) {
            throw new WMSSecurityException(WMSSecurityException.ErrorResponse.WMS_SEC_103, "_wmssecurityconf is not a table");
        }
        Hashtable<String, WMSKeyStore> stores = new Hashtable<>();
        for (String type : KEY_STORE_TYPES) {
            Object table = ((Hashtable<?, ?>) conf).get(type);
            // A type whose value is missing or is not a table is skipped rather than failing the
            // load.
            if (table instanceof Hashtable) {
                stores.put(type, new WMSKeyStore(type, (Hashtable<?, ?>) table));
            }
        }
        // agent is set before keyStores, so any reader that sees keyStores set through the
        // volatile read also sees the agent.
        agent = new Agent(DC.getCluster(), DC.getDCId(), STATS);
        keyStores = stores;
        LOGGER.log(Level.INFO, "WMSSecurity --> key stores loaded: {0}", stores.keySet());
    }

    public static boolean isInitialized() {
        return keyStores != null;
    }

    public static String encrypt(CryptoAlgorithm.ALGORITHM algorithm, String type, String functionality, String dc, String data) throws Exception {
        long start = System.currentTimeMillis();
        // Status stays FAILURE_STATUS unless the method reaches its return, so the finally block
        // records failure for any exception.
        String status = WMSSecurityConstants.FAILURE_STATUS;
        String result = null;
        try {
            WMSKeyPair keyPair = getFuncKeyPair(type, functionality);
            switch (algorithm) {
                case AES:
                    Hashtable<String, Object> headers = new Hashtable<>();
                    // The KEYPAIR_PRD header is added only when the key pair names a product; the
                    // functionality header is always sent.
                    if (keyPair.getPrd() != null) {
                        headers.put(WMSSecurityConstants.Headers.KEYPAIR_PRD, keyPair.getPrd());
                    }
                    headers.put(WMSSecurityConstants.Headers.FUNCTIONALITY, functionality);
                    result = agent.seal(data, dc, keyPair, headers);
                    break;
                default:
                    throw new WMSSecurityException(WMSSecurityException.ErrorResponse.WMS_SEC_209, String.valueOf(algorithm));
            }
            status = WMSSecurityConstants.SUCCESS_STATUS;
            return result;
        } catch (WMSSecurityException ex) {
            STATS.addErrorStats(WMSSecurityConstants.Stats.ENCRYPT, ex.getErrorCode(), ex.getMessage());
            throw ex;
        } finally {
            // For encrypt, the raw length is the input and the encrypted length is the result; a
            // null counts as 0.
            STATS.addApiServerProcessStats(type, null, functionality, WMSSecurityConstants.Stats.ENCRYPT, String.valueOf(algorithm), status,
                    data == null ? 0 : data.length(), result == null ? 0 : result.length(), System.currentTimeMillis() - start);
        }
    }

    public static String decrypt(CryptoAlgorithm.ALGORITHM algorithm, String type, String functionality, String dc, String data) throws Exception {
        long start = System.currentTimeMillis();
        String status = WMSSecurityConstants.FAILURE_STATUS;
        String result = null;
        try {
            WMSKeyPair keyPair = getFuncKeyPair(type, functionality);
            switch (algorithm) {
                case AES:
                    result = agent.open(data, dc, keyPair);
                    break;
                default:
                    throw new WMSSecurityException(WMSSecurityException.ErrorResponse.WMS_SEC_210, String.valueOf(algorithm));
            }
            status = WMSSecurityConstants.SUCCESS_STATUS;
            return result;
        } catch (WMSSecurityException ex) {
            STATS.addErrorStats(WMSSecurityConstants.Stats.DECRYPT, ex.getErrorCode(), ex.getMessage());
            throw ex;
        } finally {
            // The lengths are swapped here, with raw taken from the result and encrypted from the
            // input, so both operations report plaintext first and ciphertext second.
            STATS.addApiServerProcessStats(type, null, functionality, WMSSecurityConstants.Stats.DECRYPT, String.valueOf(algorithm), status,
                    result == null ? 0 : result.length(), data == null ? 0 : data.length(), System.currentTimeMillis() - start);
        }
    }

    private static WMSKeyPair getFuncKeyPair(String type, String functionality) throws WMSSecurityException {
        // The field is read once into a local, so a concurrent initialize cannot swap the table
        // partway through a lookup.
        Hashtable<String, WMSKeyStore> stores = keyStores;
        if (stores == null) {
            throw new WMSSecurityException(WMSSecurityException.ErrorResponse.WMS_SEC_104, "security conf not initialized");
        }
        WMSKeyStore store = stores.get(WMSSecurityConstants.KeyStoreConstants.API_FUNC_KEYS);
        WMSKeyPair keyPair = store == null ? null : store.getKeyPair(type, functionality);
        // A missing api-func-keys store and a missing pair both give WMS_SEC_104, with
        // "type/functionality" as the message.
        if (keyPair == null) {
            throw new WMSSecurityException(WMSSecurityException.ErrorResponse.WMS_SEC_104, type + "/" + functionality);
        }
        return keyPair;
    }
}
