package com.adventnet.wms.servercommon.grid;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Versioned ip -> weight map of one cluster (cluster distribution type "ipm"), with the reason of
 * the change when the admin gives one (see DistributionManager.ClusterChangeReason).
 */
public class IPMap
{
    /** Reason of a map sent without one. */
    public static final int NO_REASON = -1;

    private final long version;
    private final Map<String, Integer> ips;
    private final int reason;

    public IPMap(long version, Map<String, Integer> ips)
    {
        this(version, ips, NO_REASON);
    }

    public IPMap(long version, Map<String, Integer> ips, int reason)
    {
        this.version = version;
        this.reason = reason;
        Map<String, Integer> copy = new LinkedHashMap<String, Integer>();
        if(ips != null)
        {
            // The admin's map comes through HttpDataWraper, which gives every number as text.
            for(Map.Entry<String, ?> entry : ((Map<String, ?>) ips).entrySet())
            {
                copy.put(entry.getKey(), Integer.valueOf(String.valueOf(entry.getValue()).trim()));
            }
        }
        this.ips = Collections.unmodifiableMap(copy);
    }

    public long getVersion()
    {
        return version;
    }

    @Override
    public String toString()
    {
        return "IPMap[version=" + version + " reason=" + reason + " ips=" + ips + "]";
    }
}
