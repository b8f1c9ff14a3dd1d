package com.adventnet.wms.servercommon.components.net.callback;

import com.adventnet.wms.servercommon.components.net.servlet.WCPRequest;
import com.adventnet.wms.servercommon.components.net.servlet.WCPResponse;

import java.util.Hashtable;

/**
 * Told once every target of a broadcast request has answered or been cancelled.
 */
public interface WCPBrdCstCBListnr {

    /**
     * @param responses the answers by target (ip or DC name); cancelled targets are absent
     */
    public void onComplete(WCPRequest request, Hashtable<String, WCPResponse> responses);
}
