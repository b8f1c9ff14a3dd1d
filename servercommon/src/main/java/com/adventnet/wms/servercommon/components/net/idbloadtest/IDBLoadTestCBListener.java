/*
 * Handles the notify that echoes a load-test data message back. It decodes the HttpDataWraper text
 * into a table, finds the batch's IDBPayloadStatus in IDBLoadTest.getMap() by its batchid, counts
 * one response on it and records the round trip in WCPStats. A notify for a batch not in the map
 * is logged and dropped. Any failure to decode or parse is logged rather than thrown to the
 * caller.
 */
package com.adventnet.wms.servercommon.components.net.idbloadtest;

import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.servercommon.components.net.WCPConfManager;
import com.adventnet.wms.servercommon.components.net.callback.WCPCBListener;
import com.adventnet.wms.servercommon.components.net.stats.WCPStats;

import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Sending side of the data load test: counts each message the receiving side echoes back as a
 * notify, with its round-trip time.
 */
public class IDBLoadTestCBListener implements WCPCBListener {

    private static final Logger LOGGER = Logger.getLogger(IDBLoadTestCBListener.class.getName());

    @Override
    public void onNotify(String source, String ip, String data) {
        if (WCPConfManager.getEnableIDBLoadtestLog()) {
            LOGGER.log(Level.INFO, "SH --> onNotify load test : source={0} ip={1} data={2}", new Object[]{source, ip, data});
        }
        try {
            Hashtable<String, String> payload = (Hashtable<String, String>) HttpDataWraper.getObject(data);
            String batchId = payload.get("batchid");
            Hashtable<String, IDBPayloadStatus> map = IDBLoadTest.getMap();
            // The map may be null or may lack the batch, and a notify may carry no batchid; each
            // of these counts as an unknown batch.
            IDBPayloadStatus status = (map == null || batchId == null) ? null : map.get(batchId);
            if (status == null) {
                LOGGER.log(Level.INFO, "SH --> Notify for an unknown batch. batchid={0} source={1}", new Object[]{batchId, source});
                return;
            }
            // Counted before the stats values are parsed, so a message with a bad msg_starttime or
            // payloadsize still moves the batch toward isEnded.
            status.responseReceived();
            // Round trip from the msg_starttime the sender stamped: stamped at 1000 and received
            // at 1250 gives 250 ms. A missing or non-numeric value throws here and is logged
            // below.
            long roundTrip = System.currentTimeMillis() - Long.parseLong(payload.get("msg_starttime"));
            WCPStats.addIDBLoadTestStats("data-response", payload.get("dc"), payload.get("origin_dc"), batchId, 0L, roundTrip, Long.parseLong(payload.get("payloadsize")));
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "SH --> Exception in load test notify. source=" + source + " data=" + data, e);
        }
    }
}
