package com.adventnet.wms.servercommon.components.net.callback;

/**
 * Receives the encoded packets that come back through the cross-DC relay; set on a pool's config.
 */
public interface WCPIDBCBListener {

    public void onNotify(String source, String ip, byte[] data);
}
