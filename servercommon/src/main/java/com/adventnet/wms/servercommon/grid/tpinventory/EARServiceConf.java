package com.adventnet.wms.servercommon.grid.tpinventory;

import java.util.Map;
import java.util.Properties;

/**
 * EAR (encryption service) properties of one service from the grid's third party inventory. The
 * property names are those of TPInventoryManager.EAR.Keys.
 */
public class EARServiceConf {

    private final String service;
    private final Properties properties = new Properties();

    /**
     * Entries whose name or value is null are skipped, since Properties cannot hold them.
     */
    public EARServiceConf(String service, Map<String, String> conf) {
        this.service = service;
        if (conf != null) {
            for (Map.Entry<String, String> entry : conf.entrySet()) {
                if (entry.getKey() != null && entry.getValue() != null) {
                    properties.setProperty(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /**
     * Returns a copy, so a caller that merges or changes it leaves this conf as it was.
     */
    public Properties getProperties() {
        Properties copy = new Properties();
        copy.putAll(properties);
        return copy;
    }

    @Override
    public String toString() {
        return "EARServiceConf[service=" + service + ", keys=" + properties.stringPropertyNames() + "]";
    }
}
