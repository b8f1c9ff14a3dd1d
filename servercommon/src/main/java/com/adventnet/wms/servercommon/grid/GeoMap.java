package com.adventnet.wms.servercommon.grid;

import java.util.Collections;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Versioned geo distribution of one cluster (cluster distribution type "geo"): the admin's
 * entries other than "type" and "version", kept as they came.
 */
public class GeoMap
{
    private final long version;
    private final Map<String, Object> details;

    public GeoMap(long version, Hashtable cdDetail)
    {
        this.version = version;
        Map<String, Object> copy = new LinkedHashMap<String, Object>();
        if(cdDetail != null)
        {
            for(Object key : cdDetail.keySet())
            {
                if(!"type".equals(key) && !"version".equals(key))
                {
                    copy.put(String.valueOf(key), cdDetail.get(key));
                }
            }
        }
        this.details = Collections.unmodifiableMap(copy);
    }

    public long getVersion()
    {
        return version;
    }

    @Override
    public String toString()
    {
        return "GeoMap[version=" + version + " details=" + details + "]";
    }
}
