package com.adventnet.wms.common;

/**
 * Told about every routing step of an event (WmsEvent.trackOpr), so usage per operation can be
 * counted. One listener is registered with WmsEvent.registerEventListner.
 */
public interface WmsEventMetricListener
{
    /**
     * @param event the event being routed
     * @param type the routing step, e.g. "d" (delegated to a queue) or "c" (chained in the caller)
     */
    public void trackOpr(WmsEvent event, String type);
}
