package com.adventnet.wms.servercommon.components.net.timeoutlistener;

import com.adventnet.wms.servercommon.components.net.WCPDispatcher;

import java.util.ArrayList;

/**
 * Tracks the WCPRequests sent on the pools, with ids pool@reqId@expiry; expired ones get their
 * 408 from WCPDispatcher.invalidateWCPRequest.
 */
public class WCPReqTimeOutListener extends WCPTimeOutTracker {

    public static final WCPReqTimeOutListener TRACKER = new WCPReqTimeOutListener();

    private WCPReqTimeOutListener() {
        super("WCP/ReqTimeOutTracker");
    }

    @Override
    protected void handleExpired(ArrayList<Object> ids) {
        WCPDispatcher.invalidateWCPRequest(ids);
    }
}
