package com.adventnet.wms.servercommon.components.scn.als;

import com.adventnet.wms.servercommon.components.net.WCPConfManager;
import com.adventnet.wms.servercommon.dc.DC;
import com.adventnet.wms.servercommon.grid.DistributionManager;
import com.adventnet.wms.servercommon.grid.WCH;

import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.logging.Logger;

/**
 * Which server of this server's cluster owns an SCN rkey, through the cluster's current WCH.
 * Without a cluster distribution (a standalone server) every rkey belongs to this server.
 *
 * Static only. It extends DistributionManager solely to read the current WCH of the cluster,
 * which DistributionManager keeps for every distribution manager.
 */
public abstract class SCNDistributionManager extends DistributionManager
{
    private static final Logger LOGGER = Logger.getLogger(SCNDistributionManager.class.getName());

    /**
     * Weights of servers that left the cluster ring and were not replaced at the same weight: the
     * SCN subscribers stored under these weights now belong to other servers.
     */
    private static final Set<Integer> departedWeights = new ConcurrentSkipListSet<Integer>();

    private SCNDistributionManager()
    {
    }

    public static String getServerIp()
    {
        return WCPConfManager.getServerIp();
    }

    public static String getServer(String rkey)
    {
        WCH wch = getCurrentWCH();
        if(wch == null)
        {
            return getServerIp();
        }
        return wch.getServer(rkey);
    }

    /**
     * Weight of the server following this server's weight on the cluster ring; -1 when there is
     * no cluster distribution or no other server.
     */
    public static int getSuccessor()
    {
        WCH wch = getCurrentWCH();
        if(wch == null)
        {
            return -1;
        }
        return wch.getSuccessor(DC.getWeight());
    }

    /**
     * Called by DistributionManager when the WCH of a cluster changes. For this server's cluster
     * it records the weights of the servers that left without a replacement at their weight, and
     * forgets a weight that is back in the ring.
     */
    public static void handleCDChange(String cluster, WCH newWCH, WCH oldWCH)
    {
        if(cluster == null || !cluster.equals(DC.getCluster()) || newWCH == null)
        {
            return;
        }
        Set<Integer> newWeights = new TreeSet<Integer>();
        for(String ip : newWCH.getServers())
        {
            newWeights.add(newWCH.getWeight(ip));
        }
        departedWeights.removeAll(newWeights);
        if(oldWCH != null)
        {
            for(String ip : oldWCH.getServers())
            {
                int weight = oldWCH.getWeight(ip);
                if(!newWeights.contains(weight))
                {
                    departedWeights.add(weight);
                    LOGGER.info("SCN --> server ip=" + ip + " weight=" + weight + " left cluster=" + cluster + " version=" + newWCH.getVersion());
                }
            }
        }
        LOGGER.info("SCN --> CD change cluster=" + cluster + " newServers=" + newWCH.getServers() + " departedWeights=" + departedWeights);
    }

    public static Set<Integer> getDepartedWeights()
    {
        return new TreeSet<Integer>(departedWeights);
    }

    /** The current WCH of this server's cluster, null when none has been received. */
    public static WCH getCurrentWCH()
    {
        String cluster = DC.getCluster();
        return cluster == null ? null : cdMap.get(cluster);
    }
}
