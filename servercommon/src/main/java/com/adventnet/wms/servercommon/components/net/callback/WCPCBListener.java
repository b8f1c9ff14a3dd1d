package com.adventnet.wms.servercommon.components.net.callback;

/**
 * Receives notify data that a peer's session manager sends back over a pool; registered per
 * context.
 */
public interface WCPCBListener {

    public void onNotify(String source, String ip, String data);
}
