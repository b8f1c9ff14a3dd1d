package com.zoho.wms.security.common.util;

/**
 * One byte of flags telling how the secret key of a WMSSecureMessage travels.
 */
public class AlgorithmProperties {

    public enum Property {
        // The message carries a secret key (AES key + IV).
        containsSecKey(0x01),
        // The secret key is XOR-masked with the entity id.
        isEncoded(0x02),
        // The secret key is RSA-encrypted with the receiver's public key.
        isSecKeyEncrypted(0x04);

        private final int mask;

        Property(int mask) {
            this.mask = mask;
        }
    }

    private byte value;

    public AlgorithmProperties(byte value) {
        this.value = value;
    }

    public void setValue(Property property) {
        value = (byte) (value | property.mask);
    }

    public void clearValue(Property property) {
        value = (byte) (value & ~property.mask);
    }

    public boolean getProperty(Property property) {
        return (value & property.mask) != 0;
    }

    public byte getValue() {
        return value;
    }
}
