package com.adventnet.wms.servercommon.grid;

import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

/**
 * Serving mode of this DC for each cluster, as given by the "servingmode" map of a cluster
 * distribution: cluster -> "RW" (this DC is primary for the cluster) or "RO" (this DC serves it as
 * the DR copy).
 */
public class ServingMode
{
    private static final Logger LOGGER = Logger.getLogger(ServingMode.class.getName());

    public static final String PRIMARY = "RW";

    private static final Map<String, String> clusterModes = new ConcurrentHashMap<String, String>();

    /**
     * Adds or replaces the modes of the clusters in the map; other clusters keep theirs.
     */
    public static void addRecords(Hashtable<String, String> records)
    {
        if(records == null)
        {
            LOGGER.info("NS--> No serving mode records in the cluster distribution.");
            return;
        }
        clusterModes.putAll(records);
        LOGGER.info("NS--> Serving mode records updated: " + records);
    }

    /**
     * Throws when no serving mode has been received for the cluster.
     */
    public static boolean isPrimary(String cluster) throws Exception
    {
        String mode = cluster == null ? null : clusterModes.get(cluster);
        if(mode == null)
        {
            throw new Exception("Serving mode is not known for cluster=" + cluster);
        }
        return PRIMARY.equalsIgnoreCase(mode.trim());
    }
}
