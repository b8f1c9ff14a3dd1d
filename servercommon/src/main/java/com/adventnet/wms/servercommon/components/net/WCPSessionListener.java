package com.adventnet.wms.servercommon.components.net;

/**
 * Told when an API client session registers with or leaves the session manager.
 */
public interface WCPSessionListener {

    public void onConnect(String source, String ip, String poolName, String context);

    public void onClose(String source, String ip, String poolName, String context);
}
