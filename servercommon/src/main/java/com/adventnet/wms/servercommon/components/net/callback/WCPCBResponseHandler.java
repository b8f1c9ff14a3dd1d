/*
 * Completes pending callback-request futures from response packets, using one shared executor
 * backed by a BufferedQueue. putData wraps each packet in an event tagged "cbrequest" and submits
 * it. On a worker thread, WCPCBResponseNotifier reads the reqid header of type-15 packets and
 * removes the matching WCPFuture from WCPSessionManager. It then decodes the UTF-8 payload into a
 * Hashtable and sets it on that future as a WCPResponse. start prestarts the workers, and closing
 * only stops new submissions.
 */
package com.adventnet.wms.servercommon.components.net.callback;

import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.servercommon.components.executor.WMSThreadPoolExecutor;
import com.adventnet.wms.servercommon.components.executor.WmsTask;
import com.adventnet.wms.servercommon.components.net.WCPSessionManager;
import com.adventnet.wms.servercommon.components.net.servlet.WCPFuture;
import com.adventnet.wms.servercommon.components.net.servlet.WCPResponse;
import com.adventnet.wms.servercommon.components.net.stats.WCPStats;
import com.adventnet.wms.servercommon.components.net.util.WCPPacket;
import com.adventnet.wms.servercommon.components.queue.BufferedQueue;

import java.util.Hashtable;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WCPCBResponseHandler {

    private Logger logger = Logger.getLogger(WCPCBResponseHandler.class.getName());
    private boolean closed = false;
    private BufferedQueue bq = null;
    private WMSThreadPoolExecutor wmsTPE = null;

    public WCPCBResponseHandler(String dir, String prefix, int maxSize) {

        bq = new BufferedQueue(dir, prefix, maxSize, false, "WCP", "CBResponseHandler");
        // Uses a single worker thread by default, so responses are handled in queue order until
        // the pool is resized.
        wmsTPE = new WMSThreadPoolExecutor("WCP/-CBResponseHandler", 1, 1, 5, TimeUnit.SECONDS, bq, new WCPCBResponseNotifier());
    }

    public void putData(String remoteServerip, WCPPacket wcpPacket) {

        try {
            if (!closed) {
                // Every event gets the fixed source label "cbrequest"; only the IP varies.
                wmsTPE.execute(new WCPCBEvent("cbrequest", remoteServerip, wcpPacket));
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "WCPERR--> putData exception with prd. ip=" + remoteServerip, ex);
        }
    }

    public synchronized void setCorePoolSize(int size) {
        wmsTPE.setCorePoolSize(size);
    }

    public synchronized void setMaximumPoolSize(int size) {
        wmsTPE.setMaximumPoolSize(size);
    }

    public synchronized void setPoolSize(int coreSize, int maxSize) {
        wmsTPE.setPoolSize(coreSize, maxSize);
    }

    public void start() {
        wmsTPE.prestartAllCoreThreads();
    }

    public void closeCBNotifyHandler() {
        // Already queued responses are still processed after this.
        closed = true;
    }

    public long getQueueSize() {
        return bq.size();
    }

    public int getActiveThreadsCount() {
        return wmsTPE.getActivePoolSize();
    }

    public int getMaxThreadsCount() {
        return wmsTPE.getMaximumPoolSize();
    }

    class WCPCBResponseNotifier implements WmsTask {

        public WCPCBResponseNotifier() {
        };

        public void handle(Object wcpCBEvent) {
            long processTime = System.currentTimeMillis();

            WCPCBEvent cbe = (WCPCBEvent) wcpCBEvent;
            if (cbe != null) {
                try {
                    if (cbe.getWCPPacket().getPacketType() == 15) {
                        String id = cbe.getWCPPacket().getHeaderAsTable().get("reqid");
                        // request id has the form source@sid@reqId
                        String[] splt = id.split("@");
                        String reqSource = splt[0];
                        String sid = splt[1];
                        String reqId = splt[2];

                        // Removing the future means each one is completed at most once; a
                        // duplicate response finds nothing and is only logged.
                        WCPFuture future = WCPSessionManager.removeWCPFutureObj(reqId);
                        if (future != null) {
                            String data = new String(cbe.getWCPPacket().getPayLoadData(), "UTF-8");
                            // The payload must decode to a string-keyed Hashtable, or the cast
                            // fails and the error is logged.
                            Hashtable<String, String> ht = (Hashtable<String, String>) HttpDataWraper.getObject(data);
                            WCPResponse res = new WCPResponse(ht);
                            future.setResponse(res);
                        } else {
                            logger.info("[WCP][No WCPFutureObject CBRequest][" + reqSource + "][" + sid + "][" + reqId + "]");
                        }
                    } else {
                        logger.warning("Invalid packet inside WCPCBResponse-Handler; packettype=" + cbe.getWCPPacket().getPacketType());
                    }
                } catch (Exception ex) {
                    logger.log(Level.SEVERE, "WCPERR--> Error while executing WCPCBReponse inside", ex);
                }
            }
            // Statistics are keyed only by handler name, because this handler is not tied to a
            // pool.
            WCPStats.addWCPHandlerProcessingTime("CBResponseHandler", (System.currentTimeMillis() - processTime));
        }
    }
}
