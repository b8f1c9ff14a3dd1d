/*
 * Holds the string and integer constants shared by the security utilities: stats labels, key store
 * names, RSA key spec codes, message header names and a few top-level values such as the AES IV
 * length and status strings.
 */
package com.zoho.wms.security.common.util;

public class WMSSecurityConstants {

    /**
     * Operation labels for stats entries; CryptoProcessor passes TRANSFORM for every transform
     * call.
     */
    public class Stats {

        public static final String ENCRYPT = "encrypt";
        public static final String DECRYPT = "decrypt";
        public static final String TRANSFORM = "transform";
        public static final String GET_KEYPAIR = "getkeypair";
    }

    public class KeyStoreConstants {

        public static final String CLIENT_CLUSTER_KEYS = "client-cluster-keys";
        public static final String SERVER_CLUSTER_KEYS = "server-cluster-keys";
        public static final String API_CLUSTER_KEYS = "api-cluster-keys";
        public static final String CLIENT_IDC_KEYS = "client-idc-cluster-keys";
        public static final String SERVER_IDC_KEYS = "server-idc-cluster-keys";
        public static final String API_FUNC_KEYS = "api-func-keys";
    }

    public class RSAKeySpec {

        /*
        * 0 - PKCS8
        * 1 - X509
         */
        public static final int PKCS8 = 0;
        public static final int X509 = 1;
    }

    /**
     * Header names all carry the x-wsm- prefix; API, CLUSTER and INTER_DC are the integer codes 0,
     * 1 and 2 kept beside the encryption-type header name.
     */
    public class Headers {
        public static final String WSM_ENCRYPTION_TYPE = "x-wsm-encrypt-type";
        public static final int API = 0;
        public static final int CLUSTER = 1;
        public static final int INTER_DC = 2;

        public static final String PRD = "x-wsm-prd";
        public static final String KEYPAIR_PRD = "x-wsm-keypair-prd";
        public static final String API_NAME = "x-wsm-apiname";
        public static final String CLIENT_DC = "x-wsm-client-dc";
        public static final String SERVER_DC = "x-wsm-server-dc";
        public static final String FUNCTIONALITY = "x-wsm-functionality";
        public static final String CLIENT_CLUSTER = "x-wsm-client-cluster";
        public static final String SERVER_CLUSTER = "x-wsm-server-cluster";
    }

    /**
     * IV length in bytes read by getRandomIV; a 256-bit key plus this IV gives the 44 bytes that
     * decrypt splits at offset 32.
     */
    public static final int AES_IV_LENGTH = 12;
    /**
     * Status strings that transform reports to the stats object.
     */
    public static final String SUCCESS_STATUS = "SUCCESS";
    public static final String FAILURE_STATUS = "FAILURE";
    public static final String API_ADMIN_PRD = "api-prd";
    public static final String API_DEFAULT_PRD = "default";
    public static final String API_FUNC_KEY_PAIR = "api-key-store";
    public static final String WAT_HEADERS = "x-wat-header";
    public static final String WAT_EXPIRY_TIME_IN_MILLIS = "x-wat-expiration-in-millis";
    public static final String TOKEN_PRD_ID = "x-wat-prd-id";
}
