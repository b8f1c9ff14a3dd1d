package com.adventnet.wms.servercommon.components.net;

import com.adventnet.wms.servercommon.components.executor.StatusCollector;

import java.util.LinkedHashMap;

/**
 * Status of WCP (listening sessions and client pools), registered by WCPDispatcher.initialize.
 */
public class WCPStatusCollector extends StatusCollector {

    @Override
    public String getName() {
        return "wcp";
    }

    @Override
    public LinkedHashMap<String, Object> getStatus() {
        return WCPDispatcher.getStatus();
    }

    /**
     * A null name gives every pool's details, otherwise those of the named pool.
     */
    @Override
    public LinkedHashMap<String, Object> getDetailedStatus(String poolName) {
        if (poolName == null) {
            return WCPDispatcher.getDetailedStatus();
        }
        return WCPDispatcher.getDetailedStatus(poolName);
    }
}
