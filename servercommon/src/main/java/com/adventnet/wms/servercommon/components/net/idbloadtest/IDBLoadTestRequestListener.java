/*
 * Callback for the request form of the load test. Each answer to a load-test WCPRequest is matched
 * to its batch through the batchid header and IDBLoadTest.getMap(). A successful answer counts a
 * response and records the round trip from the msg_starttime header in WCPStats. An error answer
 * counts an error, so isEnded still sees the batch finish when requests fail. Answers for an
 * unknown batch are logged by getStatus and otherwise ignored.
 */
package com.adventnet.wms.servercommon.components.net.idbloadtest;

import com.adventnet.wms.servercommon.components.net.WCPConfManager;
import com.adventnet.wms.servercommon.components.net.callback.WCPResponseCBListener;
import com.adventnet.wms.servercommon.components.net.servlet.WCPRequest;
import com.adventnet.wms.servercommon.components.net.servlet.WCPResponse;
import com.adventnet.wms.servercommon.components.net.stats.WCPStats;

import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Sending side of the request load test: counts the responses and errors of each batch.
 */
public class IDBLoadTestRequestListener implements WCPResponseCBListener {

    private static final Logger LOGGER = Logger.getLogger(IDBLoadTestRequestListener.class.getName());

    @Override
    public void onResponse(WCPRequest request, WCPResponse response) {
        IDBPayloadStatus status = getStatus(request);
        if (status == null) {
            return;
        }
        // Counted outside the try, so bad timing headers lose only the stats entry, not the count.
        status.responseReceived();
        try {
            // Sent at 1000 and answered at 1180 gives a round trip of 180 ms. A missing or
            // non-numeric header throws and is logged below.
            long roundTrip = System.currentTimeMillis() - Long.parseLong(request.getHeader("msg_starttime"));
            WCPStats.addIDBLoadTestStats("req-response", request.getHeader("dc"), request.getHeader("origin_dc"), request.getHeader("batchid"), 0L, roundTrip, Long.parseLong(request.getHeader("payloadsize")));
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "SH --> Exception in load test stats. batchid=" + request.getHeader("batchid"), e);
        }
    }

    @Override
    public void onError(WCPRequest request, WCPResponse response) {
        if (WCPConfManager.getEnableIDBLoadtestLog()) {
            LOGGER.log(Level.INFO, "SH --> load test request failed. batchid={0} code={1} str={2}", new Object[]{request.getHeader("batchid"), response.getResponseCode(), response.getResponseStr()});
        }
        // Errors count toward the end of the batch but not toward responseReceived, so failed
        // requests show up in the response loss percentage.
        IDBPayloadStatus status = getStatus(request);
        if (status != null) {
            status.errorReceived();
        }
    }

    /**
     * Lookup shared by both callbacks. It returns null when the map is absent, the batchid header
     * is missing or the batch is not in the map.
     */
    private static IDBPayloadStatus getStatus(WCPRequest request) {
        String batchId = request.getHeader("batchid");
        Hashtable<String, IDBPayloadStatus> map = IDBLoadTest.getMap();
        IDBPayloadStatus status = (map == null || batchId == null) ? null : map.get(batchId);
        if (status == null) {
            LOGGER.log(Level.INFO, "SH --> Response for an unknown batch. batchid={0}", batchId);
        }
        return status;
    }
}
