/*
 * Reacts to a cluster's WCH or IPMap change the same way. It sends a SEED_CHANGE meta packet to
 * all "api" sessions when the change concerns this server's own cluster, then asks WCPDispatcher
 * to refresh that cluster's seeds.
 */
package com.adventnet.wms.servercommon.components.net;

import com.adventnet.wms.servercommon.dc.DC;
import com.adventnet.wms.servercommon.grid.IPMap;
import com.adventnet.wms.servercommon.grid.WCH;
import com.adventnet.wms.servercommon.components.net.util.WCPConstants;

import java.util.logging.Level;
import java.util.logging.Logger;

public class WCPDistributionManager {
  private static final Logger LOGGER;
  
  static {
    LOGGER = Logger.getLogger(WCPDistributionManager.class.getName());
  }
  
  public static void handleCDChange(String cluster, WCH newWCH, WCH oldWCH) {
    // The notice goes out only for this server's own cluster and only when API connections exist.
    // The seed refresh below runs for any cluster.
    if (cluster.equals(DC.getCluster()) && WCPSessionManager.hasAPIConnections()) {
      try {
        // Returns how many sessions were sent the packet. That count is used only for the log.
        int sessions = WCPSessionManager.sendMetaPacketToAll(WCPConstants.META.SEED_CHANGE, "SeedsChange-message", "api");
        LOGGER.log(Level.INFO, "WCP--> SEED_CHANGE notified to API. cluster={0} Notified sessions count={1}", new Object[] { cluster, Integer.valueOf(sessions) });
      } catch (Exception e) {
        LOGGER.log(Level.SEVERE, "Exception while sending SEED_CHANGE metaPacket to API. cluster=" + cluster, e);
      } 
    } 
    boolean status = WCPDispatcher.refreshSeeds(cluster);
    LOGGER.log(Level.INFO, "WCP--> SEED_CHANGE refreshed Seeds of cluster={0} status={1}", new Object[] { cluster, Boolean.valueOf(status) });
  }
  
  /**
   * Does the same steps as handleCDChange. The new and old IPMap arguments are not read.
   */
  public static void handleIPMapChange(String cluster, IPMap newIPMap, IPMap oldIPMap) {
    if (cluster.equals(DC.getCluster()) && WCPSessionManager.hasAPIConnections()) {
      try {
        int sessions = WCPSessionManager.sendMetaPacketToAll(WCPConstants.META.SEED_CHANGE, "SeedsChange-message", "api");
        LOGGER.log(Level.INFO, "WCP--> SEED_CHANGE notified to API. cluster={0} Notified sessions count={1}", new Object[] { cluster, Integer.valueOf(sessions) });
      } catch (Exception e) {
        LOGGER.log(Level.SEVERE, "Exception while sending SEED_CHANGE metaPacket to API. cluster=" + cluster, e);
      } 
    } 
    boolean status = WCPDispatcher.refreshSeeds(cluster);
    LOGGER.log(Level.INFO, "WCP--> SEED_CHANGE refreshed Seeds of cluster={0} status={1}", new Object[] { cluster, Boolean.valueOf(status) });
  }
}
