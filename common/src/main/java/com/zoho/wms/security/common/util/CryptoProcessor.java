/*
 * Builds and opens WMSSecureMessage payloads with a random AES key and IV, and wraps message
 * transforms with timing and error statistics. encrypt draws a key of the algorithm's size plus a
 * 12-byte IV, encrypts the payload with AES and joins key and IV. It may XOR them with the entity
 * ID and, for the default algorithm, RSA-encrypts them with the public key. decrypt undoes those
 * steps in reverse order, driven by flags stored in the message properties. The transform
 * overloads delegate to the message's own transform and report status, payload lengths and elapsed
 * time to the shared stats object, picking the reporting method from which constructor built the
 * instance.
 */
package com.zoho.wms.security.common.util;

import com.zoho.wms.security.common.algorithm.AES;
import com.zoho.wms.security.common.algorithm.RSA;
import com.zoho.wms.security.common.exception.WMSSecurityException;
import com.zoho.wms.security.common.stats.WMSSecurityStats;

import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

public class CryptoProcessor {

    private static final Logger LOGGER = Logger.getLogger(CryptoProcessor.class.getName());

    protected static final String CHARSET_NAME = "UTF-8";
    /**
     * Only the API-agent constructor sets apiName; only the WSM-agent constructor sets clusterName
     * and dcName, so the others stay null.
     */
    protected String dcName;
    protected String apiName;
    protected String clusterName;
    /**
     * Cleared only by the WSM-agent constructor; every transform overload reads it in its finally
     * block to choose between addProcessStats and addApiServerProcessStats.
     */
    private boolean isApiAgent = true;

    /**
     * Shared sink for error and process statistics; it must be non-null before any transform call,
     * since the finally block always calls it.
     */
    protected WMSSecurityStats stats;

    //Constructor for API Agent
    protected CryptoProcessor(String api, WMSSecurityStats stats) {
        apiName = api;
        this.stats = stats;
    }

    //Constructor for WSM Agent
    protected CryptoProcessor(String clusterName, String dc, WMSSecurityStats stats) {
        isApiAgent = false;
        this.clusterName = clusterName;
        dcName = dc;
        this.stats = stats;
    }

    /**
     * cipherIV should be 12 bytes.
     * Generate random cipherIV used in AES encryption
     */
    protected byte[] getRandomIV() {
        // A new SecureRandom per call; the length comes from AES_IV_LENGTH, 12 bytes, which
        // decrypt relies on when it slices bytes 32 to 44.
        SecureRandom random = new SecureRandom();
        byte[] ivBytes = new byte[WMSSecurityConstants.AES_IV_LENGTH];
        random.nextBytes(ivBytes);
        return ivBytes;
    }

    /**
     * Generate random key in bytes
     */
    protected byte[] getRandomAESKey(int keyLength) {
        SecureRandom random = new SecureRandom();
        // keyLength is in bits and reduced with integer division, so 256 gives 32 bytes and a
        // value such as 100 gives 12.
        byte[] aesKey = new byte[keyLength / 8];
        random.nextBytes(aesKey);
        return aesKey;
    }

    /**
     * Generate random AES secretKey
     */
    protected SecretKey getRandomAESSecretKey(int keyLength) throws NoSuchAlgorithmException {
        KeyGenerator kg = KeyGenerator.getInstance("AES");
        // keyLength is in bits; a size the AES provider does not support makes init throw
        // InvalidParameterException.
        kg.init(keyLength);
        return kg.generateKey();
    }

    /**
     * XORs each key byte with the id byte at the same position modulo the id length, so a 44-byte
     * key and a 2-byte id cycle id[0], id[1], id[0] and so on. Applying it twice with the same id
     * gives the key back, which is how decrypt removes it. The output always has the key's length,
     * and id must be non-empty, since a zero length makes the modulo throw ArithmeticException.
     */
    protected static byte[] xorWithKey(byte[] key, byte[] id) {
        byte[] output = new byte[key.length];
        for (int i = 0; i < key.length; i++) {
            output[i] = (byte) (key[i] ^ id[i % id.length]);
        }
        return output;
    }

    protected WMSSecureMessage encrypt(String payLoad, String entityID, AlgorithmType.WMSAlgorithm algorithm, int version, PublicKey publicKey, Hashtable<String, Object> headers) throws WMSSecurityException {
        try {
            // The payload becomes UTF-8 bytes; any exception here or from the byte overload, such
            // as one from a null payLoad, is reported only as WMS_SEC_108.
            return encrypt(payLoad.getBytes(CHARSET_NAME), entityID, algorithm, version, publicKey, headers);
        } catch (Exception exp) {
            throw new WMSSecurityException(WMSSecurityException.ErrorResponse.WMS_SEC_108);
        }
    }

    protected WMSSecureMessage encrypt(byte[] payLoad, String entityID, AlgorithmType.WMSAlgorithm algorithm, int version, PublicKey publicKey, Hashtable<String, Object> headers) throws WMSSecurityException {

        WMSSecureMessage encData = null;
        try {

            switch (algorithm) {
                // The payload goes out unchanged with version 1 whatever the version argument, no
                // secret key and all property flags clear.
                case NO_ENCRYPTION: {
                    //No secKey is included
                    AlgorithmProperties props = new AlgorithmProperties((byte) 0);

                    //seckey is null.
                    encData = new WMSSecureMessage(
                            1,
                            algorithm.getOrdinal(),
                            payLoad.length,
                            null,
                            payLoad,
                            0,
                            props, headers
                    );
                    break;
                }
                case DEFAULT_PAYLOAD_ENCRYPTION: {

                    AlgorithmProperties props = new AlgorithmProperties((byte) 0);
                    // getKeySize is passed as bits, so 256 yields a 32-byte key; each message gets
                    // its own freshly drawn key and IV.
                    byte[] key = getRandomAESKey(algorithm.getKeySize());
                    byte[] iv = getRandomIV();

                    props.setValue(AlgorithmProperties.Property.containsSecKey);
                    byte[] rawEncData = AES.encrypt(key, iv, algorithm.getMode(), payLoad);

                    //Final key is key+iv
                    byte[] keyIV = new byte[key.length + iv.length];
                    System.arraycopy(key, 0, keyIV, 0, key.length);
                    System.arraycopy(iv, 0, keyIV, key.length, iv.length);

                    byte[] encodedKey = null, encKeys = null;
                    // XOR comes before RSA here, so decrypt must RSA-decrypt first and XOR second;
                    // the isEncoded flag tells it whether the XOR step applies.
                    if (entityID != null) {

                        //xor key
                        encodedKey = xorWithKey(keyIV, entityID.getBytes(CHARSET_NAME));
                        props.setValue(AlgorithmProperties.Property.isEncoded);

                        // encodedKeys is encrypted using RSA public key
                        encKeys = RSA.encrypt(encodedKey, publicKey);
                    } else {
                        encKeys = RSA.encrypt(keyIV, publicKey);
                    }

                    //Key is alwz encrypted using RSA public key
                    props.setValue(AlgorithmProperties.Property.isSecKeyEncrypted);
                    // The caller's version and the plaintext length go into the message along with
                    // the RSA-wrapped key and the AES output.
                    encData = new WMSSecureMessage(
                            version,
                            algorithm.getOrdinal(),
                            payLoad.length,
                            encKeys,
                            rawEncData,
                            0,
                            props, headers
                    );
                    break;
                }
                // Like the default case, except the joined key and IV are stored without RSA, only
                // XORed when an entity ID is given, the version is fixed at 0 and
                // isSecKeyEncrypted stays clear.
                case PAYLOAD_ALONE_ENCRYPTION: {
                    AlgorithmProperties props = new AlgorithmProperties((byte) 0);
                    byte[] key = getRandomAESKey(algorithm.getKeySize());
                    byte[] iv = getRandomIV();

                    props.setValue(AlgorithmProperties.Property.containsSecKey);
                    byte[] rawEncData = AES.encrypt(key, iv, algorithm.getMode(), payLoad);

                    //Final key is key+cipherIV
                    byte[] keyIV = new byte[key.length + iv.length];
                    System.arraycopy(key, 0, keyIV, 0, key.length);
                    System.arraycopy(iv, 0, keyIV, key.length, iv.length);
                    byte[] encodedKey = keyIV;
                    if (entityID != null) {

                        encodedKey = xorWithKey(keyIV, entityID.getBytes(CHARSET_NAME));
                        props.setValue(AlgorithmProperties.Property.isEncoded);
                    }

                    encData = new WMSSecureMessage(
                            0,
                            algorithm.getOrdinal(),
                            payLoad.length,
                            encodedKey,
                            rawEncData,
                            0,
                            props, headers
                    );
                    break;
                }
                default:
                    // Any other algorithm value is refused with WMS_SEC_209.
                    throw new WMSSecurityException(WMSSecurityException.ErrorResponse.WMS_SEC_209);
            }
        } catch (WMSSecurityException ex) {
            // Rethrown untouched so its specific code is not replaced by the generic WMS_SEC_201
            // below, which wraps every other exception together with its message.
            throw ex;
        } catch (Exception ex) {
            throw new WMSSecurityException(WMSSecurityException.ErrorResponse.WMS_SEC_201, ex.getMessage());
        }

        return encData;
    }

    protected String decrypt(WMSSecureMessage wsm, String entityID, PrivateKey privateKey) throws WMSSecurityException {

        byte[] decodedKey = null;
        String decPayLoad = null;
        try {

            if (wsm == null) {
                LOGGER.log(Level.WARNING, "WMSSMError -- > WMSSecureMessage is null. Unable to process.");
                // Thrown inside the try, this passes through the first catch unchanged, so callers
                // see WMS_SEC_301.
                throw new WMSSecurityException(WMSSecurityException.ErrorResponse.WMS_SEC_301);
            } else {
                AlgorithmProperties algo_props = wsm.getProperties();
                // The algorithm is read from the message rather than supplied by the caller, and
                // the message's property flags decide which key steps run.
                AlgorithmType.WMSAlgorithm algorithm = AlgorithmType.getAlgorithm(wsm.getAlgorithmType());

                switch (algorithm) {
                    case NO_ENCRYPTION:
                        //decPayload is representation of plain payload. since no encrpty is invoked in encrypt().
                        decPayLoad = new String(wsm.getPayLoadData(), CHARSET_NAME);
                        break;
                    case DEFAULT_PAYLOAD_ENCRYPTION:
                        //Fall through...
                    case PAYLOAD_ALONE_ENCRYPTION: {

                        decodedKey = wsm.getSecKey();
                        // Steps run in the reverse order of encrypt: RSA unwrap first when the
                        // flag is set, then the XOR. PAYLOAD_ALONE messages skip the RSA step
                        // because their flag is clear.
                        if (algo_props.getProperty(AlgorithmProperties.Property.isSecKeyEncrypted)) {
                            decodedKey = RSA.decrypt(wsm.getSecKey(), privateKey);
                        }

                        if (algo_props.getProperty(AlgorithmProperties.Property.isEncoded)) {
                            if (entityID == null) {
                                // An XOR-encoded key can only be recovered with the entity ID used
                                // at encryption, so a null ID fails here with WMS_SEC_202.
                                throw new WMSSecurityException(WMSSecurityException.ErrorResponse.WMS_SEC_202, "ENTITY_ID_NULL");
                            }

                            decodedKey = xorWithKey(decodedKey, entityID.getBytes(CHARSET_NAME));
                        }

                        // Bytes 0 to 31 are taken as the AES key and 32 to 43 as the 12-byte IV,
                        // matching the 44 bytes built from a 256-bit key; copyOfRange pads with
                        // zeros past the end of a shorter array and throws when the start index
                        // exceeds its length.
                        byte[] secKey = Arrays.copyOfRange(decodedKey, 0, 32);
                        byte[] ivKey = Arrays.copyOfRange(decodedKey, 32, 44);

                        decPayLoad = new String(AES.decrypt(secKey, ivKey, algorithm.getMode(), wsm.getPayLoadData()), CHARSET_NAME);
                        break;
                    }
                    default:
                        // Other algorithm codes fail with WMS_SEC_210; any other exception, such
                        // as an AES or RSA failure, becomes WMS_SEC_202 with its message.
                        throw new WMSSecurityException(WMSSecurityException.ErrorResponse.WMS_SEC_210);
                }
            }
        } catch (WMSSecurityException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new WMSSecurityException(WMSSecurityException.ErrorResponse.WMS_SEC_202, ex.getMessage());
        }

        return decPayLoad;
    }

    public WMSSecureMessage transform(WMSSecureMessage wsm, String entityId, PrivateKey privateKey) throws WMSSecurityException {
        // Convenience form with no functionality label, so the stats entry records it as null.
        return transform(wsm, entityId, privateKey, null);
    }

    protected WMSSecureMessage transform(WMSSecureMessage wsm, String entityId, PrivateKey privateKey, String functionality) throws WMSSecurityException {

        // Status starts as success and only the catch flips it, so the finally block reports the
        // outcome of this call along with its elapsed milliseconds.
        String status = WMSSecurityConstants.SUCCESS_STATUS;
        long startTime = System.currentTimeMillis();
        try {
            return wsm.transform(entityId, privateKey);
        } catch (WMSSecurityException ex) {
            status = WMSSecurityConstants.FAILURE_STATUS;
            stats.addErrorStats(WMSSecurityConstants.Stats.TRANSFORM, ex.getErrorCode(), ex.getMessage());
            throw ex;
        } finally {
            // API agents report with the functionality label; WSM agents use the API-server method
            // with three null fields. The operation name, decode for private keys and encode for
            // public keys, tells the entries apart.
            if (isApiAgent) {
                stats.addProcessStats(functionality, WMSSecurityConstants.Stats.TRANSFORM, "WMSSecureMessage-decode", status, wsm.getRawPayloadLen(), wsm.getEncPayloadLen(), System.currentTimeMillis() - startTime);
            } else {
                stats.addApiServerProcessStats(null, null, null, WMSSecurityConstants.Stats.TRANSFORM, "WMSSecureMessage-decode", status, wsm.getRawPayloadLen(), wsm.getEncPayloadLen(), System.currentTimeMillis() - startTime);
            }
        }
    }

    @Deprecated
    public WMSSecureMessage transform(WMSSecureMessage wsm, String entityId, PublicKey publicKey) throws WMSSecurityException {
        // Public-key counterpart of the private-key form, also passing a null functionality label.
        return transform(wsm, entityId, publicKey, null);
    }

    protected WMSSecureMessage transform(WMSSecureMessage wsm, String entityId, PublicKey publicKey, String functionality) throws WMSSecurityException {
        String status = WMSSecurityConstants.SUCCESS_STATUS;
        long startTime = System.currentTimeMillis();

        try {
            // Same timing and stats pattern as the private-key overload, recorded as
            // WMSSecureMessage-encode.
            return wsm.transform(entityId, publicKey);
        } catch (WMSSecurityException ex) {
            status = WMSSecurityConstants.FAILURE_STATUS;
            stats.addErrorStats(WMSSecurityConstants.Stats.TRANSFORM, ex.getErrorCode(), ex.getMessage());
            throw ex;
        } finally {
            if (isApiAgent) {
                stats.addProcessStats(functionality, WMSSecurityConstants.Stats.TRANSFORM, "WMSSecureMessage-encode", status, wsm.getRawPayloadLen(), wsm.getEncPayloadLen(), System.currentTimeMillis() - startTime);
            } else {
                stats.addApiServerProcessStats(null, null, null, WMSSecurityConstants.Stats.TRANSFORM, "WMSSecureMessage-encode", status, wsm.getRawPayloadLen(), wsm.getEncPayloadLen(), System.currentTimeMillis() - startTime);
            }
        }
    }

    /**
     * GroupMessage
     */
    public WMSSecureMessage transform(WMSSecureGroupMsg wsm, String entityId, PublicKey publicKey) throws WMSSecurityException {
        // Group messages follow the same pattern; the result is the WMSSecureMessage produced by
        // the group message's own transform.
        return transform(wsm, entityId, publicKey, null);
    }

    protected WMSSecureMessage transform(WMSSecureGroupMsg wsm, String entityId, PublicKey publicKey, String functionality) throws WMSSecurityException {
        String status = WMSSecurityConstants.SUCCESS_STATUS;
        long startTime = System.currentTimeMillis();

        try {
            return wsm.transform(entityId, publicKey);
        } catch (WMSSecurityException ex) {
            status = WMSSecurityConstants.FAILURE_STATUS;
            stats.addErrorStats(WMSSecurityConstants.Stats.TRANSFORM, ex.getErrorCode(), ex.getMessage());
            throw ex;
        } finally {
            if (isApiAgent) {
                stats.addProcessStats(functionality, WMSSecurityConstants.Stats.TRANSFORM, "WMSSecureGroupMsg-encode", status, wsm.getRawPayloadLen(), wsm.getEncPayloadLen(), System.currentTimeMillis() - startTime);
            } else {
                stats.addApiServerProcessStats(null, null, null, WMSSecurityConstants.Stats.TRANSFORM, "WMSSecureGroupMsg-encode", status, wsm.getRawPayloadLen(), wsm.getEncPayloadLen(), System.currentTimeMillis() - startTime);
            }
        }
    }

    public WMSSecureMessage transform(WMSSecureGroupMsg wsm, String entityId, PrivateKey privateKey) throws WMSSecurityException {
        return transform(wsm, entityId, privateKey, null);
    }

    protected WMSSecureMessage transform(WMSSecureGroupMsg wsm, String entityId, PrivateKey privateKey, String functionality) throws WMSSecurityException {

        String status = WMSSecurityConstants.SUCCESS_STATUS;
        long startTime = System.currentTimeMillis();
        try {
            // Private-key group transform, recorded as WMSSecureGroupMsg-decode with the same
            // success and failure handling.
            return wsm.transform(entityId, privateKey);
        } catch (WMSSecurityException ex) {
            status = WMSSecurityConstants.FAILURE_STATUS;
            stats.addErrorStats(WMSSecurityConstants.Stats.TRANSFORM, ex.getErrorCode(), ex.getMessage());
            throw ex;
        } finally {
            if (isApiAgent) {
                stats.addProcessStats(functionality, WMSSecurityConstants.Stats.TRANSFORM, "WMSSecureGroupMsg-decode", status, wsm.getRawPayloadLen(), wsm.getEncPayloadLen(), System.currentTimeMillis() - startTime);
            } else {
                stats.addApiServerProcessStats(null, null, null, WMSSecurityConstants.Stats.TRANSFORM, "WMSSecureGroupMsg-decode", status, wsm.getRawPayloadLen(), wsm.getEncPayloadLen(), System.currentTimeMillis() - startTime);
            }
        }
    }
}
