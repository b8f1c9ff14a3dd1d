package com.adventnet.wms.servercommon.components.net.callback;

import com.adventnet.wms.servercommon.components.net.servlet.WCPRequest;
import com.adventnet.wms.servercommon.components.net.servlet.WCPResponse;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Answers a request that this server forwarded to another: the answer of the next hop is copied
 * into the original response, which is then sent back to the original requester.
 */
public class ForwardCBListener implements WCPResponseCBListener {

    private static final Logger LOGGER = Logger.getLogger(ForwardCBListener.class.getName());
    private final WCPResponse res;

    public ForwardCBListener(WCPResponse res) {
        this.res = res;
    }

    @Override
    public void onResponse(WCPRequest request, WCPResponse response) {
        reply(request, response);
    }

    @Override
    public void onError(WCPRequest request, WCPResponse response) {
        reply(request, response);
    }

    private void reply(WCPRequest request, WCPResponse response) {
        try {
            res.setResponseCode(response.getResponseCode());
            res.setResponseStr(response.getResponseStr());
            res.setResponseData(response.getResponseData());
            // Headers of the original response win, so it still routes back the way it came.
            for (Map.Entry<String, String> header : response.getHeaders().entrySet()) {
                if (res.getHeader(header.getKey()) == null) {
                    res.addHeader(header.getKey(), header.getValue());
                }
            }
            res.sendResponse();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "WCPERR--> Unable to send the forwarded response. servlet=" + request.getURI() + " reqid=" + res.getRequestId(), e);
        }
    }
}
