/*
 * Holds one encrypted message and moves its secret key between two forms: RSA-wrapped for the
 * key-pair holder, and plain or entity-masked for an entity that opens the payload itself. Each
 * transform copies the flags into a new AlgorithmProperties and returns a new message, sharing the
 * same payload array and headers table as this one. toString writes a fixed binary layout and
 * parse reads it back, checking lengths.
 */
package com.zoho.wms.security.common.util;

import com.adventnet.wms.common.HttpDataWraper;
import com.zoho.wms.security.common.algorithm.RSA;
import com.zoho.wms.security.common.exception.WMSSecurityException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Base64;
import java.util.Hashtable;

/**
 * An encrypted payload with the secret key (AES key + IV) that opens it, the version of the key
 * pair the secret key is wrapped for, the flags telling how the secret key travels, and headers.
 * toString gives the message as URL-safe Base64 text (for headers and query parameters), which
 * parse reads back.
 */
public class WMSSecureMessage {

    private final int version;
    private final int algorithmType;
    private final int rawPayloadLen;
    private final byte[] secKey;
    private final byte[] payloadData;
    /**
     * Never interpreted here, only carried through transforms and the text form.
     */
    private final int reserved;
    private final AlgorithmProperties properties;
    private final Hashtable<String, Object> headers;

    /**
     * Stores the arrays, flags and headers by reference with no checks; algorithmType is not
     * validated against AlgorithmType.
     */
    public WMSSecureMessage(int version, int algorithmType, int rawPayloadLen, byte[] secKey, byte[] payloadData, int reserved, AlgorithmProperties properties, Hashtable<String, Object> headers) {
        this.version = version;
        this.algorithmType = algorithmType;
        this.rawPayloadLen = rawPayloadLen;
        this.secKey = secKey;
        this.payloadData = payloadData;
        this.reserved = reserved;
        this.properties = properties;
        this.headers = headers;
    }

    public int getVersion() {
        return version;
    }

    public int getAlgorithmType() {
        return algorithmType;
    }

    public int getRawPayloadLen() {
        return rawPayloadLen;
    }

    /**
     * A payload block written as absent (length -1) parses to null, so this gives 0 for it.
     */
    public int getEncPayloadLen() {
        return payloadData == null ? 0 : payloadData.length;
    }

    public byte[] getSecKey() {
        return secKey;
    }

    public byte[] getPayLoadData() {
        return payloadData;
    }

    public AlgorithmProperties getProperties() {
        return properties;
    }

    public Hashtable<String, Object> getHeaders() {
        return headers;
    }

    /**
     * Decode: unwraps the RSA-encrypted secret key with the private key, giving a
     * PAYLOAD_ALONE_ENCRYPTION message that the entity opens without the private key. A secret key
     * not yet masked is masked with entityId (when given); one already masked stays masked with
     * the id it was made for.
     */
    public WMSSecureMessage transform(String entityId, PrivateKey privateKey) throws WMSSecurityException {
        checkSecKey(true);
        try {
            // Works on a copy so that clearing and masking flags never alters this message, whose
            // properties object may be shared.
            AlgorithmProperties props = new AlgorithmProperties(properties.getValue());
            byte[] keyIV = RSA.decrypt(secKey, privateKey);
            props.clearValue(AlgorithmProperties.Property.isSecKeyEncrypted);
            // Masking is done on the unwrapped key+IV; when isEncoded is already set the bytes
            // come back unchanged.
            keyIV = mask(keyIV, entityId, props);
            // The result's version is 0 and its algorithm PAYLOAD_ALONE_ENCRYPTION, whatever this
            // message carried.
            return new WMSSecureMessage(0, AlgorithmType.WMSAlgorithm.PAYLOAD_ALONE_ENCRYPTION.getOrdinal(), rawPayloadLen, keyIV, payloadData, reserved, props, headers);
        } catch (Exception ex) {
            // Any failure, such as the wrong private key, becomes WMS_SEC_302 prefixed "decode: ";
            // the cause's message is kept but not the cause itself.
            throw new WMSSecurityException(WMSSecurityException.ErrorResponse.WMS_SEC_302, "decode: " + ex.getMessage());
        }
    }

    /**
     * Encode: masks a secret key not yet masked with entityId (when given) and RSA-encrypts it with
     * the public key, giving a DEFAULT_PAYLOAD_ENCRYPTION message for the holder of the private key.
     */
    public WMSSecureMessage transform(String entityId, PublicKey publicKey) throws WMSSecurityException {
        checkSecKey(false);
        try {
            AlgorithmProperties props = new AlgorithmProperties(properties.getValue());
            // The key is masked before RSA wrapping, so decode later removes only the RSA layer
            // and the result still needs the entity id.
            byte[] keyIV = mask(secKey, entityId, props);
            // OAEP with SHA-256 takes at most the key's byte length minus 66, e.g. 190 bytes for a
            // 2048-bit key; a 32-byte AES-256 key plus 12-byte IV is 44 bytes.
            byte[] encKey = RSA.encrypt(keyIV, publicKey);
            props.setValue(AlgorithmProperties.Property.isSecKeyEncrypted);
            return new WMSSecureMessage(version, AlgorithmType.WMSAlgorithm.DEFAULT_PAYLOAD_ENCRYPTION.getOrdinal(), rawPayloadLen, encKey, payloadData, reserved, props, headers);
        } catch (Exception ex) {
            throw new WMSSecurityException(WMSSecurityException.ErrorResponse.WMS_SEC_302, "encode: " + ex.getMessage());
        }
    }

    /**
     * rsaEncrypted is the state the caller needs, so encoding an already wrapped key fails instead
     * of wrapping it twice, and decoding a plain key fails instead of calling RSA on it.
     */
    private void checkSecKey(boolean rsaEncrypted) throws WMSSecurityException {
        if (secKey == null || !properties.getProperty(AlgorithmProperties.Property.containsSecKey)) {
            throw new WMSSecurityException(WMSSecurityException.ErrorResponse.WMS_SEC_302, "message carries no secret key");
        }
        if (properties.getProperty(AlgorithmProperties.Property.isSecKeyEncrypted) != rsaEncrypted) {
            throw new WMSSecurityException(WMSSecurityException.ErrorResponse.WMS_SEC_302, rsaEncrypted ? "secret key is not RSA-encrypted" : "secret key is already RSA-encrypted");
        }
    }

    private static byte[] mask(byte[] keyIV, String entityId, AlgorithmProperties props) {
        // A null entity id leaves the key unmasked, as group messages need; an already masked key
        // keeps only its first mask.
        if (entityId == null || props.getProperty(AlgorithmProperties.Property.isEncoded)) {
            return keyIV;
        }
        props.setValue(AlgorithmProperties.Property.isEncoded);
        return CryptoProcessor.xorWithKey(keyIV, entityId.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public String toString() {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bos);
            // Big-endian layout: int version, int algorithm, one flags byte, int raw length, int
            // reserved, then length-prefixed key, headers and payload; with all three absent this
            // is 29 bytes.
            out.writeInt(version);
            out.writeInt(algorithmType);
            out.writeByte(properties.getValue());
            out.writeInt(rawPayloadLen);
            out.writeInt(reserved);
            writeBytes(out, secKey);
            writeBytes(out, headers == null ? null : HttpDataWraper.getString(headers).getBytes(StandardCharsets.UTF_8));
            writeBytes(out, payloadData);
            out.flush();
            // URL-safe alphabet without padding, so 29 bytes give 39 characters; Java's URL
            // decoder accepts the missing padding.
            return Base64.getUrlEncoder().withoutPadding().encodeToString(bos.toByteArray());
        } catch (IOException ex) {
            // A ByteArrayOutputStream does not fail.
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Reads the text toString gives; anything else fails with WMS_SEC_303.
     */
    @SuppressWarnings("unchecked")
    public static WMSSecureMessage parse(String text) throws WMSSecurityException {
        if (text == null) {
            throw new WMSSecurityException(WMSSecurityException.ErrorResponse.WMS_SEC_301);
        }
        try {
            // Text outside the URL-safe alphabet throws IllegalArgumentException here, and a short
            // input throws EOFException on the reads; both end as WMS_SEC_303.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(Base64.getUrlDecoder().decode(text)));
            int version = in.readInt();
            int algorithmType = in.readInt();
            AlgorithmProperties props = new AlgorithmProperties(in.readByte());
            int rawPayloadLen = in.readInt();
            int reserved = in.readInt();
            byte[] secKey = readBytes(in);
            byte[] headerBytes = readBytes(in);
            byte[] payloadData = readBytes(in);
            // On a ByteArrayInputStream available() is the exact count left, so any bytes after
            // the payload block are rejected.
            if (in.available() > 0) {
                throw new IOException("trailing bytes");
            }
            // The cast checks only Hashtable at run time; any other object type throws
            // ClassCastException, reported as WMS_SEC_303.
            Hashtable<String, Object> headers = headerBytes == null ? null : (Hashtable<String, Object>) HttpDataWraper.getObject(new String(headerBytes, StandardCharsets.UTF_8));
            // Algorithm id and flags are kept as read; they are checked only when a transform or a
            // decrypt uses them.
            return new WMSSecureMessage(version, algorithmType, rawPayloadLen, secKey, payloadData, reserved, props, headers);
        } catch (Exception ex) {
            // String.valueOf turns a cause with no message into "null".
            throw new WMSSecurityException(WMSSecurityException.ErrorResponse.WMS_SEC_303, String.valueOf(ex.getMessage()));
        }
    }

    private static void writeBytes(DataOutputStream out, byte[] data) throws IOException {
        if (data == null) {
            // -1 marks null, distinct from an empty array, which is written as length 0.
            out.writeInt(-1);
            return;
        }
        out.writeInt(data.length);
        out.write(data);
    }

    private static byte[] readBytes(DataInputStream in) throws IOException {
        int len = in.readInt();
        if (len < 0) {
            return null;
        }
        // Checking against the bytes left stops a corrupt length such as 2,000,000,000 from
        // allocating a huge array.
        if (len > in.available()) {
            throw new IOException("length " + len + " past the end");
        }
        byte[] data = new byte[len];
        in.readFully(data);
        return data;
    }
}
