package com.adventnet.wms.servercommon.components.net.callback;

import com.adventnet.wms.servercommon.components.net.servlet.WCPRequest;
import com.adventnet.wms.servercommon.components.net.servlet.WCPResponse;

/**
 * Told when the answer to a WCPRequest arrives: onError for codes of 400 and above (408 on
 * timeout), onResponse otherwise.
 */
public interface WCPResponseCBListener {

    public void onResponse(WCPRequest request, WCPResponse response);

    public void onError(WCPRequest request, WCPResponse response);
}
