/*
 * Handles each data centre's reply to the daily activity-status request. On success the reply
 * payload is stored under the dc parameter of the request that produced it. Both the success and
 * the error path decrement the shared DailyStatus counter, so a failed data centre still counts as
 * answered.
 */
package com.adventnet.wms.servercommon.components.sqm.activitymonitor.wcp.listener;

import com.adventnet.wms.servercommon.components.net.callback.WCPResponseCBListener;
import com.adventnet.wms.servercommon.components.net.servlet.WCPRequest;
import com.adventnet.wms.servercommon.components.net.servlet.WCPResponse;
import com.adventnet.wms.servercommon.components.sqm.activitymonitor.ActivityMonitorReport;

import java.util.logging.Logger;

public class ActivityMonitorDailyStatusCBListener implements WCPResponseCBListener {
    private static final Logger LOGGER = Logger.getLogger(ActivityMonitorDailyStatusCBListener.class.getName());

    @Override
    public void onResponse(WCPRequest req, WCPResponse res) {
        String dc = req.getParam("dc");
        String responseData = res.getResponseData();
        ActivityMonitorReport.DailyStatus.addDailyStatusResponseData(dc, responseData);
        ActivityMonitorReport.DailyStatus.responseCountDown();
        LOGGER.info("ACT_MONITOR --> [dc : "+dc+"][responseData : "+responseData+"]");
    }

    @Override
    public void onError(WCPRequest req, WCPResponse res) {
        String dc = req.getParam("dc");
        // No response data is added on error, so this listener stores no entry for the dc, yet the
        // countdown still runs.
        ActivityMonitorReport.DailyStatus.responseCountDown();
        LOGGER.info("ACT_MONITOR_ERROR --> [dc : "+dc+"][ERROR_OCCURRED]"
                + "[ErrorCode : "+res.getResponseCode()+"][ErrorStr : " + res.getResponseStr() + "]");
    }
}
