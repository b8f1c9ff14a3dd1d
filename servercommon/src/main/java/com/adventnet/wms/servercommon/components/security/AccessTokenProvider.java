package com.adventnet.wms.servercommon.components.security;

/**
 * Makes the access token a WCP client pool sends to its peer (header and parameter
 * x-wcp-accesstoken) when it opens a connection.
 */
public interface AccessTokenProvider {

    String getAccessToken(String poolName, String serverType, String remoteServerType, String localCluster, String remoteClusterName);
}
