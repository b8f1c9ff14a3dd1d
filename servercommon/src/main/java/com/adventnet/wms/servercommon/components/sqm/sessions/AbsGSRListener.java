/*
 * Serves the session-sync endpoint, with subclasses supplying their own session store through the
 * two abstract methods. The type parameter picks between returning every session id, serialized
 * through HttpDataWraper, and re-syncing the list of ids sent in the request body. The response is
 * sent in every case, including failure.
 */
package com.adventnet.wms.servercommon.components.sqm.sessions;

import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.servercommon.components.net.servlet.WCPRequest;
import com.adventnet.wms.servercommon.components.net.servlet.WCPResponse;
import com.adventnet.wms.servercommon.components.net.servlet.WCPServlet;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class AbsGSRListener implements WCPServlet {

    private static final Logger LOGGER = Logger.getLogger(AbsGSRListener.class.getName());

    public static final String GET_ALL_SIDS = "get_all_sids";
    public static final String REQUEST_MISSING_SIDS = "request_missing_sids";

    @Override
    public void wcpService(WCPRequest req, WCPResponse res) throws Exception {
        try {

            // A missing type parameter makes the switch throw NullPointerException, which is
            // caught and logged. An unknown type matches no case, so the response goes out with no
            // data set.
            switch (req.getParam("type")) {
                case GET_ALL_SIDS:
                    res.setResponseData(HttpDataWraper.getString(getAllSessionIds()));
                    break;
                case REQUEST_MISSING_SIDS:
                    reSyncSessions((ArrayList<String>) HttpDataWraper.getObject(req.getData()));
                    break;
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "PS --> Error in AbsGSRecSidListener", e);
        } finally {
            res.sendResponse();
        }
    }

    public abstract ArrayList<String> getAllSessionIds();

    public abstract void reSyncSessions(ArrayList<String> sids);
}
