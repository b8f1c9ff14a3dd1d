package com.zoho.wms.security.common.algorithm;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Symmetric AES in GCM mode: mode is the cipher transformation (e.g. "AES/GCM/NoPadding"), iv the
 * 12-byte nonce, and the output carries the 128-bit authentication tag, so a changed cipher text
 * or a wrong key fails on decrypt.
 */
public class AES {

    private static final int GCM_TAG_BITS = 128;

    public static byte[] encrypt(byte[] key, byte[] iv, String mode, byte[] data) throws Exception {
        return doFinal(Cipher.ENCRYPT_MODE, key, iv, mode, data);
    }

    public static byte[] decrypt(byte[] key, byte[] iv, String mode, byte[] data) throws Exception {
        return doFinal(Cipher.DECRYPT_MODE, key, iv, mode, data);
    }

    private static byte[] doFinal(int opMode, byte[] key, byte[] iv, String mode, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance(mode);
        cipher.init(opMode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(GCM_TAG_BITS, iv));
        return cipher.doFinal(data);
    }
}
