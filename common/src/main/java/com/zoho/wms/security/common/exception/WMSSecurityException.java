/*
 * Builds checked exceptions whose message is the code's name, a space and the code's fixed text,
 * plus " : " and a detail when one is given, while getErrorCode returns just the name for callers
 * that branch or record stats on it.
 */
package com.zoho.wms.security.common.exception;

/**
 * A failure of the security library. Carries one of the ErrorResponse codes, and optionally a
 * detail that is put after the code's message.
 */
public class WMSSecurityException extends Exception {

    public enum ErrorResponse {
        WMS_SEC_103("Key store load failed"),
        WMS_SEC_104("No key pair found"),
        WMS_SEC_108("Payload could not be encoded for encryption"),
        WMS_SEC_201("Encryption failed"),
        WMS_SEC_202("Decryption failed"),
        WMS_SEC_209("Unsupported algorithm for encryption"),
        WMS_SEC_210("Unsupported algorithm for decryption"),
        WMS_SEC_301("Secure message is null"),
        WMS_SEC_302("Secure message cannot be transformed"),
        WMS_SEC_303("Secure message is malformed");

        private final String message;

        ErrorResponse(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }

    private final ErrorResponse errorResponse;

    public WMSSecurityException(ErrorResponse errorResponse) {
        // For example WMS_SEC_301 gives the message "WMS_SEC_301 Secure message is null".
        super(errorResponse.name() + " " + errorResponse.getMessage());
        this.errorResponse = errorResponse;
    }

    public WMSSecurityException(ErrorResponse errorResponse, String detail) {
        // For example AlgorithmType.getAlgorithm(7) gives "WMS_SEC_210 Unsupported algorithm for
        // decryption : algorithm id 7"; a null detail appears as the text "null".
        super(errorResponse.name() + " " + errorResponse.getMessage() + " : " + detail);
        this.errorResponse = errorResponse;
    }

    /**
     * The code's name, e.g. "WMS_SEC_103".
     */
    public String getErrorCode() {
        return errorResponse.name();
    }
}
