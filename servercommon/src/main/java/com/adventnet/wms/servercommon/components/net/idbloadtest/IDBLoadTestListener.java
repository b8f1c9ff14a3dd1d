/*
 * Handles load-test messages arriving on the pool's context. Each message is decoded into a
 * Hashtable of strings and counted against its batch in the table shared with IDBLoadTest. It is
 * then recorded in WCPStats with its latency and payload size and echoed back to the sender as a
 * callback notification. Errors are at most logged, and forwards are not handled.
 */
package com.adventnet.wms.servercommon.components.net.idbloadtest;

import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.servercommon.components.net.WCPConfManager;
import com.adventnet.wms.servercommon.components.net.WCPDispatcher;
import com.adventnet.wms.servercommon.components.net.callback.WCPListener;
import com.adventnet.wms.servercommon.components.net.stats.WCPStats;

import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class IDBLoadTestListener implements WCPListener {

    private static Logger logger = Logger.getLogger(IDBLoadTestListener.class.getName());
    /**
     * Read once when this class is initialised, so IDBLoadTest.init must already have created the
     * table; a later replacement of that table would not be seen here.
     */
    private static Hashtable<String, IDBPayloadStatus> map = IDBLoadTest.getMap();

    @Override
    public void onError(String poolName, int dataType, String data, String reason) {
        if (WCPConfManager.getEnableIDBLoadtestLog()) {
            logger.log(Level.WARNING, "SH --> onError load test : poolName={0} dataType={1} data={2} reason={3}", new Object[]{poolName, dataType, data, reason});
        }
    }

    @Override
    public void onMessage(String source, int dataType, String data) {
        if (WCPConfManager.getEnableIDBLoadtestLog()) {
            logger.log(Level.INFO, "SH --> onMessage load test : source={0} dataType={1} data={2}", new Object[]{source, dataType, data});
        }
        try {

            Hashtable<String, String> idbpayload = (Hashtable<String, String>) HttpDataWraper.getObject(data);

            // Create the batch status once, on the first message of a batch
            if (!map.containsKey(idbpayload.get("batchid"))) {
                // The unlocked check skips the lock once the batch exists. It is repeated under
                // the lock so that two first messages arriving together create only one entry,
                // typed "data", with its count and start time taken from batchcount and
                // origintime.
                synchronized (map) {
                    if (!map.containsKey(idbpayload.get("batchid"))) {
                        IDBPayloadStatus st = new IDBPayloadStatus(idbpayload.get("batchid"), Long.parseLong(idbpayload.get("batchcount")), Long.parseLong(idbpayload.get("origintime")), "data");
                        st.setDC(idbpayload.get("origin_dc"));
                        st.setCluster(idbpayload.get("origin_cluster"));
                        map.put(idbpayload.get("batchid"), st);
                    }
                }
            }
            map.get(idbpayload.get("batchid")).dataRecieved();
            // Latency is the current time minus the payload's msg_starttime, in milliseconds. A
            // missing or non-numeric field makes parseLong throw, which is logged below and skips
            // the echo.
            WCPStats.addIDBLoadTestStats("data", idbpayload.get("dc"), idbpayload.get("origin_dc"), idbpayload.get("batchid"), System.currentTimeMillis() - Long.parseLong(idbpayload.get("msg_starttime")), 0, Long.parseLong(idbpayload.get("payloadsize")));

            // The unchanged data goes back to the source. responseSent is counted only after this
            // call returns, so a failed send leaves the response count short.
            WCPDispatcher.sendCBNotifyData(source, dataType, data);
            map.get(idbpayload.get("batchid")).responseSent();

        } catch (Exception e) {
            logger.log(Level.SEVERE, "SH --> Exception while sending CB Notify ==> source=" + source + " dataType=" + dataType + " data=" + data, e);
        }

    }

    @Override
    public Hashtable handleForward(String source, Hashtable header) {
        // Returns null for every forward.
        return null;
    }

}
