package com.adventnet.wms.servercommon.grid;

import java.util.logging.Logger;

/**
 * Called by TPInventoryManager after a dynamic change of a third-party inventory has been stored.
 * This default one only records the change; an application that must react (reconnect, reload)
 * registers a subclass through DC.registerTPInventoryHandler.
 */
public class TPInventoryHandler
{
    private static final Logger LOGGER = Logger.getLogger(TPInventoryHandler.class.getName());

    public void handleIAMInventoryChange()
    {
        logChange("iam");
    }

    public void handleCassandraInventoryChange()
    {
        logChange("cassandra");
    }

    public void handleIPLocationInventoryChange()
    {
        logChange("iplocation");
    }

    public void handleRedisInventoryChange()
    {
        logChange("redis");
    }

    public void handleInfluxInventoryChange()
    {
        logChange("influx");
    }

    public void handleEARInventoryChange()
    {
        logChange("ear");
    }

    private void logChange(String inventory)
    {
        LOGGER.info("TP Inventory--> " + inventory + " inventory changed; handled by " + getClass().getSimpleName());
    }
}
