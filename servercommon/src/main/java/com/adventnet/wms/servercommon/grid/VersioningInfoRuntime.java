/*
 * Reports version details from VersioningHandler's map of label to version list as a Hashtable of
 * Hashtables. getInfo picks a shape from params: no "label" key summarises every label, "label"
 * alone summarises that label, and "label" with "all" lists each version of it. A summary uses the
 * last list element and adds the list size.
 */
package com.adventnet.wms.servercommon.grid;

import com.adventnet.wms.servercommon.runtime.WmsRuntime;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public class VersioningInfoRuntime extends WmsRuntime
{
    private static Logger logger = Logger.getLogger(VersioningInfoRuntime.class.getName());

    /**
     * Only logs creation; the class keeps no state, and each getInfo call reads the handler's map
     * again.
     */
    public VersioningInfoRuntime()
    {
        logger.info("VD--> VersioningInfoRuntime Initialized."); // No I18N
    }

    @Override
    public Hashtable getInfo(Hashtable params)
    {
        String label = null;
        boolean allFlag = false;
        Hashtable returnHash = new Hashtable();
        // Only the presence of "label" selects this path; its value is cast to String.
        if(params.containsKey("label"))
        {
            label = (String)params.get("label");
            // The value under "all" is never read; the key's presence alone selects the full
            // listing.
            if(params.containsKey("all"))
            {
                allFlag = true;
            }
            Iterator<Map.Entry<String, List<Version>>> itr = VersioningHandler.getLabelVersionListMap().entrySet().iterator();
            Map.Entry<String, List<Version>> itrValue = null;
            while (itr.hasNext())
            {
                itrValue = itr.next();
                // Labels match by case-sensitive equals; with no match the loop ends and an empty
                // Hashtable is returned.
                if(itrValue.getKey().equals(label))
                {
                    List<Version> versionList = itrValue.getValue();
                    if(!allFlag)
                    {
                        int count = versionList.size();
                        // For a three-version list this reports the element at index 2 and a count
                        // of 3.
                        Version version = versionList.get(count -1);
                        Hashtable<String, Object> versionDetails = new Hashtable<>();
                        versionDetails.put("Version Name","V"+version.getVersion()); // No I18N
                        versionDetails.put("IP List",version.getIpList()); // No I18N
                        versionDetails.put("Locked At",version.getLockedAt()); // No I18N
                        versionDetails.put("Total Versions count",count);
                        returnHash.put(label,versionDetails);
                        return returnHash;
                    }
                    else
                    {
                        // Entries are keyed by each version's getVersion value, so versions with
                        // equal values overwrite one another.
                        for(Version version : versionList)
                        {
                            Hashtable<String, Object> versionDetails = new Hashtable<>();
                            versionDetails.put("Version Name","V"+version.getVersion()); // No I18N
                            versionDetails.put("IP List",version.getIpList()); // No I18N
                            versionDetails.put("Locked At",version.getLockedAt()); // No I18N
                            returnHash.put(version.getVersion(),versionDetails);
                        }
                        return returnHash;
                    }
                }
            }
        }
        else
        {
            // Every label is summarised as in the single-label case, keyed by the label the last
            // Version reports rather than by the map key.
            Iterator<Map.Entry<String, List<Version>>> itr = VersioningHandler.getLabelVersionListMap().entrySet().iterator();
            Map.Entry<String, List<Version>> itrValue = null;
            while (itr.hasNext())
            {
                itrValue = itr.next();
                List<Version> versionList = itrValue.getValue();
                Hashtable<String, Object> versionDetails = new Hashtable<>();
                int count = versionList.size();
                Version version = versionList.get(count-1);
                versionDetails.put("Version Name","V"+version.getVersion()); // No I18N
                versionDetails.put("IP List",version.getIpList()); // No I18N
                versionDetails.put("Locked At",version.getLockedAt()); // No I18N
                versionDetails.put("Total Versions count",count);
                returnHash.put(version.getLabel(),versionDetails);
            }
        }
        return returnHash;
    }
}
