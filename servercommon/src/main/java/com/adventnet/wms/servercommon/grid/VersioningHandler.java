package com.adventnet.wms.servercommon.grid;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Keeps per-label version histories in one static map shared by all subclasses.
 */
public abstract class VersioningHandler {
    private static Map<String, List<Version>> labelVersionListMap = new HashMap<>();
    private static Logger logger = Logger.getLogger(VersioningHandler.class.getName());

    public static Map<String, List<Version>> getLabelVersionListMap() {
        return labelVersionListMap;
    }

    /**
     * Appends the entries missing from the stored history, only when the incoming list is longer
     * than the stored one. Returns null when there is nothing new, and throws on an empty list for a label that
     * has no history yet.
     */
    public static Version processAndGetNewVersion(String label, List<Version> tempVersionList) {
        List<Version> versionList = labelVersionListMap.get(label);
        if (versionList != null) {
            if (tempVersionList.size() > versionList.size()) {
                versionList.addAll(tempVersionList.subList(versionList.size(), tempVersionList.size()));
                labelVersionListMap.put(label, versionList);
                return tempVersionList.get(tempVersionList.size() - 1);
            }
            return null;
        } else {
            versionList = new ArrayList<>();
            Version newVersion = tempVersionList.get(tempVersionList.size() - 1);
            versionList.addAll(tempVersionList);
            labelVersionListMap.put(label, versionList);
            return newVersion;
        }
    }

    public abstract void handleChange(List<Version> data);
}
