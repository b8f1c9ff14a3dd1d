package com.zoho.wms.security.common.util;

import com.zoho.wms.security.common.exception.WMSSecurityException;

import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * One encrypted payload for many entities: its secret key is not masked with any entity id, and
 * each transform makes the message of one entity, whose secret key is masked with that entity's
 * id (see WMSSecureMessage.transform).
 */
public class WMSSecureGroupMsg {

    private final WMSSecureMessage message;

    /**
     * message must carry a secret key that is not masked, i.e. be encrypted with a null entity id.
     */
    public WMSSecureGroupMsg(WMSSecureMessage message) throws WMSSecurityException {
        if (message == null) {
            throw new WMSSecurityException(WMSSecurityException.ErrorResponse.WMS_SEC_301);
        }
        if (message.getProperties().getProperty(AlgorithmProperties.Property.isEncoded)) {
            throw new WMSSecurityException(WMSSecurityException.ErrorResponse.WMS_SEC_302, "group message key is masked with an entity id");
        }
        this.message = message;
    }

    public WMSSecureMessage transform(String entityId, PublicKey publicKey) throws WMSSecurityException {
        return message.transform(requireEntity(entityId), publicKey);
    }

    public WMSSecureMessage transform(String entityId, PrivateKey privateKey) throws WMSSecurityException {
        return message.transform(requireEntity(entityId), privateKey);
    }

    private static String requireEntity(String entityId) throws WMSSecurityException {
        if (entityId == null || entityId.isEmpty()) {
            throw new WMSSecurityException(WMSSecurityException.ErrorResponse.WMS_SEC_302, "group message needs an entity id");
        }
        return entityId;
    }

    public int getRawPayloadLen() {
        return message.getRawPayloadLen();
    }

    public int getEncPayloadLen() {
        return message.getEncPayloadLen();
    }
}
