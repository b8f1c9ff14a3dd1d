package com.adventnet.wms.servercommon.components.security;

/**
 * The algorithms WMSSecurityUtil encrypts with.
 */
public class CryptoAlgorithm {

    public enum ALGORITHM {
        // AES-256-GCM payload whose secret key is RSA-wrapped with the key pair of the product and
        // functionality (a WMSSecureMessage, DEFAULT_PAYLOAD_ENCRYPTION).
        AES
    }
}
