package com.adventnet.wms.servercommon.components.net.callback;

import com.adventnet.wms.servercommon.components.net.servlet.WCPBroadcastFuture;
import com.adventnet.wms.servercommon.components.net.servlet.WCPRequest;
import com.adventnet.wms.servercommon.components.net.servlet.WCPResponse;

/**
 * Reports the answer of one broadcast target to its WCPBroadcastFuture.
 */
public class BroadcastResponceCBListener implements WCPResponseCBListener {

    private final String target;
    private final WCPBroadcastFuture broadcastFuture;

    public BroadcastResponceCBListener(String target, WCPBroadcastFuture broadcastFuture) {
        this.target = target;
        this.broadcastFuture = broadcastFuture;
    }

    @Override
    public void onResponse(WCPRequest request, WCPResponse response) {
        broadcastFuture.setResponse(target, response);
    }

    @Override
    public void onError(WCPRequest request, WCPResponse response) {
        broadcastFuture.setResponse(target, response);
    }

    /**
     * The request to this target was cancelled and will never be answered.
     */
    public void onCancel(WCPRequest request) {
        broadcastFuture.futureCancelled(target);
    }
}
