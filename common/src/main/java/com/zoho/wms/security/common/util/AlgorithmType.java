package com.zoho.wms.security.common.util;

import com.zoho.wms.security.common.exception.WMSSecurityException;

/**
 * The algorithms a WMSSecureMessage can be made with. The ordinal is the id written in the
 * message; the key size (bits) and mode are those of the AES layer.
 */
public class AlgorithmType {

    public enum WMSAlgorithm {
        // The payload travels as it is, with no secret key.
        NO_ENCRYPTION(0, 0, null),
        // AES-256-GCM payload; the key+IV is RSA-wrapped with the receiver's public key.
        DEFAULT_PAYLOAD_ENCRYPTION(1, 256, "AES/GCM/NoPadding"),
        // AES-256-GCM payload; the key+IV travels in the message (masked with the entity id when one is given).
        PAYLOAD_ALONE_ENCRYPTION(2, 256, "AES/GCM/NoPadding");

        private final int ordinal;
        private final int keySize;
        private final String mode;

        WMSAlgorithm(int ordinal, int keySize, String mode) {
            this.ordinal = ordinal;
            this.keySize = keySize;
            this.mode = mode;
        }

        public int getOrdinal() {
            return ordinal;
        }

        public int getKeySize() {
            return keySize;
        }

        public String getMode() {
            return mode;
        }
    }

    /**
     * The algorithm with the given id; an unknown id fails with WMS_SEC_210.
     */
    public static WMSAlgorithm getAlgorithm(int ordinal) throws WMSSecurityException {
        for (WMSAlgorithm algorithm : WMSAlgorithm.values()) {
            if (algorithm.getOrdinal() == ordinal) {
                return algorithm;
            }
        }
        throw new WMSSecurityException(WMSSecurityException.ErrorResponse.WMS_SEC_210, "algorithm id " + ordinal);
    }
}
