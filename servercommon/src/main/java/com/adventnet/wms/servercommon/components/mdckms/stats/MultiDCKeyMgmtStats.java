/*
 * Defines two stats keys and records one count and the time taken per multi-DC key request. If
 * StatsConf rejects the definitions, StatsDB is not initialised. If loading throws, the error is
 * logged and the class still loads, so later addData calls go ahead either way.
 */
package com.adventnet.wms.servercommon.components.mdckms.stats;

import com.adventnet.wms.servercommon.dc.DC;
import com.adventnet.wms.servercommon.stats.influx.StatsDB;
import com.adventnet.wms.servercommon.stats.influx.conf.StatsConf;

import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Counts and times of multi-DC key management requests, sent to the Influx stats store.
 */
public class MultiDCKeyMgmtStats
{
    private static final Logger LOGGER = Logger.getLogger(MultiDCKeyMgmtStats.class.getName());

    private static final String LOOKUP = "mdckms_lookup";
    private static final String WCP_REGISTER = "mdckms_wcp_register";

    static
    {
        try
        {
            Hashtable<String, String> statsDefs = new Hashtable<String, String>();
            // Each definition names the values that addData passes after the key. The lookup key
            // takes servertype and cluster; the register key also takes drdc. Both end with a
            // count and an exec time.
            statsDefs.put(LOOKUP, "[[\"qos\",\"qos_mdckms\",\"\",\"mdckms_lookup\",false],[\"servertype\",\"cluster\"],[],[\"count\",\"exectime\"]]");
            statsDefs.put(WCP_REGISTER, "[[\"qos\",\"qos_mdckms\",\"\",\"mdckms_wcp_register\",false],[\"servertype\",\"cluster\",\"drdc\"],[],[\"count\",\"exectime\"]]");
            if(StatsConf.loadStatsKeyDef(statsDefs))
            {
                StatsDB.initialize();
            }
        }
        catch(Exception e)
        {
            LOGGER.log(Level.SEVERE, "MDCKMS--> Error while loading stats keys", e);
        }
    }

    /**
     * The key itself is only logged at FINE; the stats carry this server's type and cluster with a
     * count of 1.
     */
    public static void addLookupRequest(String key, long timeTaken)
    {
        LOGGER.log(Level.FINE, "MDCKMS--> lookup key={0} time={1}ms", new Object[]{key, timeTaken});
        StatsDB.addData(LOOKUP, DC.getServertype(), DC.getCluster(), 1, timeTaken);
    }

    /**
     * Same as a lookup, with the remote DC as an extra value, so register times can be split per
     * DR DC.
     */
    public static void addWCPRegisterRequest(String key, String drDC, long timeTaken)
    {
        LOGGER.log(Level.FINE, "MDCKMS--> register over WCP key={0} drdc={1} time={2}ms", new Object[]{key, drDC, timeTaken});
        StatsDB.addData(WCP_REGISTER, DC.getServertype(), DC.getCluster(), drDC, 1, timeTaken);
    }
}
