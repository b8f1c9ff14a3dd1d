/*
 * Parses one version record from a raw table. It reads the version number, label and lock time,
 * then decodes the serialized "iplist" (cluster to country to region to id to IP) into several
 * views: the cluster names, a flat IP list, per-IP country and region lookups, and a country to
 * region to IP-list table merged across clusters. All derived state is built once in the
 * constructor, and the getters hand back those same collections. A failure during parsing is
 * logged rather than thrown, so the object may be only partly filled.
 */
package com.adventnet.wms.servercommon.grid;

import com.adventnet.wms.common.HttpDataWraper;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Version {

    private static final Logger LOGGER = Logger.getLogger(Version.class.getName());

    private long version;
    protected String label;
    protected String lockedAt;
    private List<String> clusterList;
    private List<String> ipList;
    /**
     * Maps each IP to the country it was last seen under. getIpsOfCountry and getCountry both read
     * from this map.
     */
    private Hashtable<String, String> ipCountryMap;
    private Hashtable<String, String> ipRegionMap;
    /**
     * Country to region to IPs, combined over every cluster. It stays null if the constructor
     * fails before its final assignments.
     */
    private Hashtable<String, Hashtable<String, List<String>>> ipListDetails;
    /**
     * Kept only for toString. It is an empty table or null when parsing fails, depending on how
     * far the constructor got.
     */
    private Hashtable<String, Object> rawData;

    public Version(Hashtable<String, Object> rawData) {
        try {

            // The version number comes as the text of an int and is read as unsigned, so -1 becomes 4294967295.
            version = Integer.toUnsignedLong(Integer.parseInt(String.valueOf(rawData.get("versionname"))));
            label = (String) rawData.get("label");
            lockedAt = (String) rawData.get("lockedtime");
            clusterList = new ArrayList<>();
            ipList = new ArrayList<>();
            ipCountryMap = new Hashtable<>();
            ipRegionMap = new Hashtable<>();
            this.rawData = new Hashtable<>();

            List<String> ips = null;
            List<String> ips2 = null;
            Hashtable<String, List<String>> finalRegionMap = null;
            Hashtable<String, Hashtable<String, List<String>>> finalCountryMap = new Hashtable<>();
            Hashtable<String, Hashtable<String, List<String>>> ipListDetails = new Hashtable<>();
            Map.Entry<String, Hashtable<String, Hashtable<Long, String>>> countryMapEntry = null;
            Map.Entry<String, Hashtable<Long, String>> regionMapEntry = null;
            Hashtable<Long, String> ipIdMap = null;
            Hashtable<String, Hashtable<Long, String>> regionMap = new Hashtable<>();
            Hashtable<String, Hashtable<String, Hashtable<Long, String>>> countryMap = null;
            // cluster -> country -> region -> (id -> ip)
            Hashtable<String, Hashtable<String, Hashtable<String, Hashtable<Long, String>>>> ipDetailsMap = (Hashtable) HttpDataWraper.getObject((String) rawData.get("iplist"));

            // The cluster order follows the Hashtable's key iteration, so clusterList is not
            // sorted and its order can differ from the input text.
            for (String cluster : ipDetailsMap.keySet()) {
                clusterList.add(cluster);

            }

            // Flattens each cluster into country to region to IP list, while also filling the flat
            // IP list and the per-IP country and region maps.
            for (String cluster : clusterList) {
                // Both maps are rebuilt for each cluster. Countries are first grouped within one
                // cluster and only then merged into ipListDetails below.
                finalCountryMap = new Hashtable<>();
                regionMap = new Hashtable<>();
                countryMap = ipDetailsMap.get(cluster);
                for (Iterator<Map.Entry<String, Hashtable<String, Hashtable<Long, String>>>> itr = countryMap.entrySet().iterator(); itr.hasNext();) {

                    countryMapEntry = itr.next();
                    finalRegionMap = new Hashtable<>();
                    regionMap = countryMapEntry.getValue();
                    ipIdMap = new Hashtable<>();

                    for (Iterator<Map.Entry<String, Hashtable<Long, String>>> itr2 = regionMap.entrySet().iterator(); itr2.hasNext();) {
                        regionMapEntry = itr2.next();
                        ipIdMap = regionMapEntry.getValue();

                        // Each region gets its own new list. That list object can end up inside
                        // ipListDetails, where later clusters extend it in place.
                        ips = new ArrayList<>();
                        for (Iterator<Map.Entry<Long, String>> itr3 = ipIdMap.entrySet().iterator(); itr3.hasNext();) {

                            Map.Entry<Long, String> ipIdEntry = itr3.next();
                            String ip = ipIdEntry.getValue();
                            ips.add(ip);
                            ipList.add(ip);
                            // If the same IP appears under several countries or regions, the last
                            // one iterated wins in these lookup maps, but it is still added once
                            // per occurrence to ipList.
                            ipCountryMap.put(ip, countryMapEntry.getKey());
                            ipRegionMap.put(ip, regionMapEntry.getKey());

                        }

                        if (finalRegionMap.containsKey(regionMapEntry.getKey())) {
                            ips2 = finalRegionMap.get(regionMapEntry.getKey());
                            ips2.addAll(ips);
                            finalRegionMap.put(regionMapEntry.getKey(), ips2);
                        } else {
                            finalRegionMap.put(regionMapEntry.getKey(), ips);
                        }
                    }

                    if (finalCountryMap.containsKey(countryMapEntry.getKey())) {
                        Hashtable<String, List<String>> finalRegionMap2 = finalCountryMap.get(countryMapEntry.getKey());
                        if (finalRegionMap2.containsKey(regionMapEntry.getKey())) {
                            ips2 = finalRegionMap2.get(regionMapEntry.getKey());
                            ips2.addAll(ips);
                            finalRegionMap2.put(regionMapEntry.getKey(), ips2);
                        } else {
                            finalRegionMap2 = new Hashtable<>();
                            finalRegionMap2.put(regionMapEntry.getKey(), ips);
                        }
                        finalCountryMap.put(countryMapEntry.getKey(), finalRegionMap2);
                    } else {
                        finalCountryMap.put(countryMapEntry.getKey(), finalRegionMap);
                    }
                }

                // This merge runs for every country seen in the loop for this cluster.
                for (Map.Entry<String, Hashtable<String, List<String>>> countryEntry : finalCountryMap.entrySet()) {
                // Example: cluster A gives IN to {south: [a]} and cluster B gives IN to {south:
                // [b], north: [c]}. After A, ipListDetails holds IN to {south: [a]}. For B, IN
                // already exists and south exists, so the list becomes [a, b], and north is added
                // as [c].
                if (ipListDetails.containsKey(countryEntry.getKey())) {
                    finalRegionMap = countryEntry.getValue();
                    Hashtable<String, List<String>> finalRegionMap2 = ipListDetails.get(countryEntry.getKey());
                    for (Iterator<Map.Entry<String, List<String>>> itr2 = finalRegionMap.entrySet().iterator(); itr2.hasNext();) {
                        Map.Entry<String, List<String>> finalRegionEntry = itr2.next();
                        if (finalRegionMap2.containsKey(finalRegionEntry.getKey())) {
                            ips2 = finalRegionMap2.get(finalRegionEntry.getKey());
                            ips2.addAll(finalRegionEntry.getValue());
                            finalRegionMap2.put(finalRegionEntry.getKey(), ips2);
                        } else {
                            finalRegionMap2.put(finalRegionEntry.getKey(), finalRegionEntry.getValue());
                        }
                        ipListDetails.put(countryEntry.getKey(), finalRegionMap2);
                    }

                } else {
                    // This stores the cluster's own region map object, not a copy. A later cluster
                    // with the same country adds to these same maps and lists.
                    ipListDetails.put(countryEntry.getKey(), countryEntry.getValue());

                }
                }
            }
            // These fields are assigned only after every cluster is processed. If an earlier step
            // throws, ipListDetails stays null while clusterList, ipList and the IP maps may
            // already hold entries from the clusters handled so far.
            this.ipListDetails = ipListDetails;
            // The caller's table is kept as is, so later changes to it show up in toString.
            this.rawData = rawData;
        } catch (Exception e) {
            // Nothing is rethrown. Callers get a Version whose fields may be defaults, empty or
            // partly filled, with no signal other than this log entry.
            LOGGER.log(Level.SEVERE, "VD--> Error while using Version Details in constructor. \nrawData: " + rawData, e);
        }
    }
        
    /**
     * This is 0 when the version text could not be parsed, because parsing is the constructor's
     * first step.
     */
    public long getVersion() {
        return version;
    }

    public String getLockedAt() {
        return lockedAt;
    }

    public String getLabel() {
        return label;
    }

    /**
     * This getter and the ones after it return the internal collections themselves, so a caller
     * that modifies them changes this Version.
     */
    public List<String> getClusterList() {
        return clusterList;
    }

    public List<String> getIpList() {
        return ipList;
    }

    public Hashtable<String, String> getIpCountryMap() {
        return ipCountryMap;
    }

    /**
     * Linear scan over all IPs. Returns an empty list when nothing matches, and throws if country
     * is null but the map is not empty.
     */
    public List<String> getIpsOfCountry(String country) {
        List<String> ipListForCountry = new ArrayList<String>();
        Map.Entry<String, String> itrValue = null;
        for (Iterator<Map.Entry<String, String>> itr = ipCountryMap.entrySet().iterator(); itr.hasNext();) {
            itrValue = itr.next();
            if (country.equals(itrValue.getValue())) {
                ipListForCountry.add(itrValue.getKey());
            }
        }
        return ipListForCountry;
    }

    /**
     * This works like getIpsOfCountry but matches region names. Each IP keeps only its last-seen
     * region, so an IP listed under two regions is found under just one of them. A null region
     * throws once the map is non-empty.
     */
    public List<String> getIpsOfRegion(String region) {
        List<String> ipListForRegion = new ArrayList<String>();
        Map.Entry<String, String> itrValue = null;
        for (Iterator<Map.Entry<String, String>> itr = ipRegionMap.entrySet().iterator(); itr.hasNext();) {
            itrValue = itr.next();
            if (region.equals(itrValue.getValue())) {
                ipListForRegion.add(itrValue.getKey());
            }
        }
        return ipListForRegion;
    }

    /**
     * Linear scan that returns null for an unknown IP.
     */
    public String getCountry(String ip) {
        Map.Entry<String, String> itrValue = null;
        for (Iterator<Map.Entry<String, String>> itr = ipCountryMap.entrySet().iterator(); itr.hasNext();) {
            itrValue = itr.next();
            if (ip.equals(itrValue.getKey())) {
                return itrValue.getValue();
            }
        }
        return null;
    }

    /**
     * The loop scans every entry. For a non-null ip, the result equals ipRegionMap.get(ip), which
     * is null for an unknown IP. A null ip throws if the map has any entry.
     */
    public String getRegion(String ip) {
        Map.Entry<String, String> itrValue = null;
        for (Iterator<Map.Entry<String, String>> itr = ipRegionMap.entrySet().iterator(); itr.hasNext();) {
            itrValue = itr.next();
            if (ip.equals(itrValue.getKey())) {
                return itrValue.getValue();
            }
        }
        return null;
    }

    @Override
    public String toString() {
        // This serializes the stored input record, not the derived views. It passes null to
        // HttpDataWraper.getString when the constructor failed before rawData was set.
        return HttpDataWraper.getString(rawData);
    }

}
