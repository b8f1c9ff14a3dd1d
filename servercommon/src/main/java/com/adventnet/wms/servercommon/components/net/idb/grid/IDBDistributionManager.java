/*
 * Stubs the three distribution-change callbacks for this component: each one only logs the cluster
 * it was given at INFO level and returns true, without using the maps or the filter.
 */
package com.adventnet.wms.servercommon.components.net.idb.grid;

import com.adventnet.wms.servercommon.grid.DistributionManager;
import com.adventnet.wms.servercommon.grid.GeoMap;
import com.adventnet.wms.servercommon.grid.IPMap;
import com.adventnet.wms.servercommon.grid.WCH;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class IDBDistributionManager extends DistributionManager {
    private static final Logger LOGGER = Logger.getLogger(IDBDistributionManager.class.getName());

    /**
     * Returning true without acting on wchMap or filter means any caller that checks the result
     * sees the change as handled; the IP map and geo map callbacks below behave the same way.
     */
    @Override
    public boolean handleCDChange(String dcid, String cluster, Map<String, WCH> wchMap, String filter) {
        LOGGER.log(Level.INFO, "HB--> IDBDistributionManager-handleCDChange cluster={0}", new Object[]{cluster});
        return true;
    }

    @Override
    public boolean handleIPMChange(String dc, String cluster, IPMap ipMap) {
        LOGGER.log(Level.INFO, "HB--> IDBDistributionManager-handleIPMChange cluster={0}", new Object[]{cluster});
        return true;
    }

    @Override
    public boolean handleGeoChange(String dc, String cluster, GeoMap geoMap) {
        LOGGER.log(Level.INFO, "HB--> IDBDistributionManager-handleGeoChange cluster={0}", new Object[]{cluster});
        return true;
    }
}
