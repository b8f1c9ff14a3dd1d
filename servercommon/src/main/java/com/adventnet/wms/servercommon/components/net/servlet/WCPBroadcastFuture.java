package com.adventnet.wms.servercommon.components.net.servlet;

import com.adventnet.wms.servercommon.components.net.callback.WCPBrdCstCBListnr;

import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Gathers the answers of one request broadcast to several targets (ips or DCs). It is complete
 * when every target has answered (a timeout answers with 408) or its request was cancelled; then
 * the listener gets the answers by target.
 */
public class WCPBroadcastFuture {

    private static final Logger LOGGER = Logger.getLogger(WCPBroadcastFuture.class.getName());

    private final WCPRequest request;
    private final WCPBrdCstCBListnr listener;
    private final String poolName;
    private final int targetCount;
    private final LinkedHashMap<String, WCPFuture> futures = new LinkedHashMap<>();
    private final Hashtable<String, WCPResponse> responses = new Hashtable<>();
    private int cancelledCount = 0;
    private boolean completed = false;

    public WCPBroadcastFuture(WCPRequest request, WCPResponse response, WCPBrdCstCBListnr listener, String poolName, int targetCount) {
        this.request = request;
        this.listener = listener;
        this.poolName = poolName;
        this.targetCount = targetCount;
    }

    public synchronized void addFuture(String target, WCPFuture future) {
        futures.put(target, future);
    }

    public void setResponse(String target, WCPResponse response) {
        synchronized (this) {
            responses.put(target, response);
        }
        checkComplete();
    }

    public void futureCancelled(String target) {
        synchronized (this) {
            cancelledCount++;
        }
        checkComplete();
    }

    private void checkComplete() {
        synchronized (this) {
            if (completed || futures.isEmpty() || responses.size() + cancelledCount < targetCount) {
                return;
            }
            completed = true;
            notifyAll();
        }
        if (listener != null) {
            try {
                listener.onComplete(request, new Hashtable<String, WCPResponse>(responses));
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "WCPERR--> Exception in broadcast listener. poolName=" + poolName + " servlet=" + request.getURI(), e);
            }
        }
    }

    /**
     * Waits until every target has answered or been cancelled; returns the answers by target.
     */
    public synchronized Hashtable<String, WCPResponse> get() throws InterruptedException {
        while (!completed) {
            wait();
        }
        return new Hashtable<String, WCPResponse>(responses);
    }
}
