package com.adventnet.wms.servercommon.components.net.security;

import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.servercommon.components.net.WCPConfManager;
import com.adventnet.wms.servercommon.components.net.util.WCPConstants;
import com.adventnet.wms.servercommon.components.security.AccessTokenProvider;
import com.adventnet.wms.servercommon.components.security.CryptoAlgorithm;
import com.adventnet.wms.servercommon.components.security.WMSSecurityUtil;
import com.zoho.wms.security.common.util.WMSSecurityConstants;

import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The default server-to-server WCP access token: the table of the connecting pool (local and
 * remote cluster, server types, pool name and expiry time), encrypted with WMSSecurityUtil under
 * the "server2server"/"wcp" key pair and bound to the remote cluster, so only that cluster opens
 * it. It lives WCPConfManager.getAccessTokenExpireTime() ms. verifyAccessToken is the peer's check.
 */
public class ServerAccessTokenProviderImpl implements AccessTokenProvider {

    private static final Logger LOGGER = Logger.getLogger(ServerAccessTokenProviderImpl.class.getName());

    private static final String FUNCTIONALITY = "wcp";

    /**
     * The token, or "" when security is not initialized or the token cannot be made (logged): the
     * connection goes on without a token, and a peer that checks tokens refuses it.
     */
    @Override
    public String getAccessToken(String poolName, String serverType, String remoteServerType, String localCluster, String remoteClusterName) {
        if (!WMSSecurityUtil.isInitialized()) {
            return "";
        }
        try {
            Hashtable<String, String> token = new Hashtable<>();
            token.put(WMSSecurityConstants.Headers.CLIENT_CLUSTER, String.valueOf(localCluster));
            token.put(WMSSecurityConstants.Headers.SERVER_CLUSTER, String.valueOf(remoteClusterName));
            token.put("poolname", String.valueOf(poolName));
            token.put("servertype", String.valueOf(serverType));
            token.put("remoteservertype", String.valueOf(remoteServerType));
            token.put(WMSSecurityConstants.WAT_EXPIRY_TIME_IN_MILLIS, String.valueOf(System.currentTimeMillis() + WCPConfManager.getAccessTokenExpireTime()));
            return WMSSecurityUtil.encrypt(CryptoAlgorithm.ALGORITHM.AES, WCPConstants.Security.SERVER_TO_SERVER_KEY, FUNCTIONALITY, String.valueOf(remoteClusterName), HttpDataWraper.getString(token));
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "HB--> getAccessToken failed. poolName=" + poolName + " remoteCluster=" + remoteClusterName, ex);
            return "";
        }
    }

    /**
     * Checks a token received by the server of localCluster: one of
     * WCPConstants.Security.AccessTokenStatus (SUCCESS, FAILED, EXPIRED).
     */
    public static int verifyAccessToken(String accessToken, String localCluster) {
        if (accessToken == null || accessToken.isEmpty()) {
            return WCPConstants.Security.AccessTokenStatus.FAILED;
        }
        try {
            String text = WMSSecurityUtil.decrypt(CryptoAlgorithm.ALGORITHM.AES, WCPConstants.Security.SERVER_TO_SERVER_KEY, FUNCTIONALITY, String.valueOf(localCluster), accessToken);
            Object token = HttpDataWraper.getObject(text);
            if (!(token instanceof Hashtable) || !String.valueOf(localCluster).equals(((Hashtable<?, ?>) token).get(WMSSecurityConstants.Headers.SERVER_CLUSTER))) {
                LOGGER.log(Level.WARNING, "HB--> accessToken not for this cluster. localCluster={0}", localCluster);
                return WCPConstants.Security.AccessTokenStatus.FAILED;
            }
            long expiry = Long.parseLong((String) ((Hashtable<?, ?>) token).get(WMSSecurityConstants.WAT_EXPIRY_TIME_IN_MILLIS));
            if (expiry < System.currentTimeMillis()) {
                return WCPConstants.Security.AccessTokenStatus.EXPIRED;
            }
            return WCPConstants.Security.AccessTokenStatus.SUCCESS;
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "HB--> accessToken verification failed. localCluster=" + localCluster, ex);
            return WCPConstants.Security.AccessTokenStatus.FAILED;
        }
    }
}
