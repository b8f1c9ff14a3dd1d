package com.adventnet.wms.servercommon.components.net.timeoutlistener;

import com.adventnet.wms.servercommon.components.net.WCPSessionManager;

import java.util.ArrayList;

/**
 * Tracks the callback requests sent to API clients, with ids source@reqId@expiry; expired ones
 * get their 408 from WCPSessionManager.invalidateWCPCBRequest.
 */
public class WCPCBReqTimeOutListener extends WCPTimeOutTracker {

    public static final WCPCBReqTimeOutListener TRACKER = new WCPCBReqTimeOutListener();

    private WCPCBReqTimeOutListener() {
        super("WCP/CBReqTimeOutTracker");
    }

    @Override
    protected void handleExpired(ArrayList<Object> ids) {
        WCPSessionManager.invalidateWCPCBRequest(ids);
    }
}
