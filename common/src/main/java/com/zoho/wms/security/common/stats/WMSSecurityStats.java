package com.zoho.wms.security.common.stats;

/**
 * Where a CryptoProcessor records its operations: op is one of WMSSecurityConstants.Stats
 * (encrypt, decrypt, transform, getkeypair), status SUCCESS or FAILURE, the lengths are of the
 * raw and the encrypted payload, and time is in milliseconds. An API agent records through
 * addProcessStats, a WSM agent (server side) through addApiServerProcessStats, whose first three
 * arguments name the product, API and functionality when known (null otherwise).
 */
public interface WMSSecurityStats {

    void addErrorStats(String op, String errorCode, String message);

    void addProcessStats(String functionality, String op, String subOp, String status, long rawPayloadLen, long encPayloadLen, long timeTaken);

    void addApiServerProcessStats(String prd, String apiName, String functionality, String op, String subOp, String status, long rawPayloadLen, long encPayloadLen, long timeTaken);
}
