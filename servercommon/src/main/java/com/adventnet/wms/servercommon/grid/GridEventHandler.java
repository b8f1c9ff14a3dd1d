/*
 * Defines the callbacks through which grid events reach an implementation, each returning a
 * boolean, plus an ERC check that implementations may leave to its default.
 */
package com.adventnet.wms.servercommon.grid;

import com.adventnet.wms.servercommon.dc.ERCInfo;

import java.util.Map;

public interface GridEventHandler {
    
    public boolean handleCVChange(String cv);
    
    public boolean handleNotification(String message);

    public boolean handleSwitch(Map<String,String> details);

    /**
     * By default, every check reports FAILURE unless an implementation overrides it.
     */
    public default ERCInfo ercChecker(String failedIp, String port, String country, String region, String cluster) {
        // The failed address, port, country, region and cluster are all ignored here, so only an
        // overriding implementation can act on them.
        return new ERCInfo(ERCInfo.ERC_STATUS.FAILURE, "default handler triggered");
    }
    
}
