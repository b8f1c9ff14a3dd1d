package com.adventnet.wms.servercommon.grid;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Configuration shared by the grid with every server (conf "_sharedconf" and grid operation
 * SHAREDCONF): conf name -> key -> value. Each initialise replaces the whole set.
 */
public class SharedConf
{
    private static final Logger LOGGER = Logger.getLogger(SharedConf.class.getName());

    private static volatile Map<String, Map<String, String>> sharedConf = Collections.emptyMap();

    public static boolean initialise(Map<String, Map<String, String>> conf)
    {
        if(conf == null)
        {
            LOGGER.severe("NS--> Shared conf is null; keeping the previous one.");
            return false;
        }
        Map<String, Map<String, String>> copy = new HashMap<String, Map<String, String>>();
        for(Map.Entry<String, Map<String, String>> entry : conf.entrySet())
        {
            Map<String, String> values = entry.getValue() == null ? new HashMap<String, String>() : new HashMap<String, String>(entry.getValue());
            copy.put(entry.getKey(), Collections.unmodifiableMap(values));
        }
        sharedConf = Collections.unmodifiableMap(copy);
        LOGGER.info("NS--> Shared conf initialised. confs=" + copy.keySet());
        return true;
    }

    /**
     * The key/value map of the named shared conf, or null when the grid has not sent it.
     */
    public static Map<String, String> getConf(String confName)
    {
        return sharedConf.get(confName);
    }
}
