/*
 * Answers an activity-status request for the local cluster. It reads start_time, end_time and an
 * optional detailed_summary flag from the request, fetches the stats for DC.getCluster() through
 * DailyStatus, and returns them as the response data.
 */
package com.adventnet.wms.servercommon.components.sqm.activitymonitor.wcp.servlet;

import com.adventnet.wms.servercommon.components.net.servlet.WCPRequest;
import com.adventnet.wms.servercommon.components.net.servlet.WCPResponse;
import com.adventnet.wms.servercommon.components.net.servlet.WCPServlet;
import com.adventnet.wms.servercommon.components.sqm.activitymonitor.ActivityMonitorReport;
import com.adventnet.wms.servercommon.dc.DC;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ActivityMonitorServlet implements WCPServlet {
    private static final Logger LOGGER = Logger.getLogger(ActivityMonitorServlet.class.getName());

    @Override
    public void wcpService(WCPRequest req, WCPResponse res) throws Exception {
        String startTime = req.getParam("start_time");
        String endTime = req.getParam("end_time");
        String detailedSummary = req.getParam("detailed_summary");
        // A missing flag means a detailed summary; when the flag is present, Boolean.parseBoolean
        // gives true only for "true" in any letter case, so "yes" or "1" turns it off.
        boolean isDetailedSummary = true;
        if(detailedSummary != null){
            isDetailedSummary = Boolean.parseBoolean(detailedSummary);
        }
        try {
            String response = ActivityMonitorReport.DailyStatus.fetchActivityMonitorFromInflux(DC.getCluster(), startTime, endTime, isDetailedSummary);
            res.setResponseData(response);
            LOGGER.info("PS --> [" + DC.getDCId() + "]["+DC.getCluster()+"][ActivityStats : " + response + "]");
        }catch (Exception e){
            LOGGER.log(Level.SEVERE, "PS --> Error in ActivityMonitorServlet",e);
            // Rethrowing skips sendResponse below, so when the fetch fails this method sends no
            // response.
            throw e;
        }
        res.sendResponse();
    }
}
