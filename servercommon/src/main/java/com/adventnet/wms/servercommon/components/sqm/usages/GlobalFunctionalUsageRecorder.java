/*
 * Sets up a named WCP connection pool toward the sqmserver-main cluster, then hands registration
 * usage records to GFURDispatcher as four-field string tables. init must run and succeed first: it
 * sets the static flag only after the pool is created and GFURDispatcher.init returns. Until then,
 * recordRegister logs and discards every record.
 */
package com.adventnet.wms.servercommon.components.sqm.usages;

import com.adventnet.wms.servercommon.components.net.WCPConnPoolConfig;
import com.adventnet.wms.servercommon.components.net.WCPDispatcher;
import com.adventnet.wms.servercommon.components.net.WCPSessionManager;
import com.adventnet.wms.servercommon.dc.DC;

import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class GlobalFunctionalUsageRecorder {

    private static final Logger LOGGER = Logger.getLogger(GlobalFunctionalUsageRecorder.class.getName());

    public static final String GUR_POOL_NAME = "gur_sqm";
    public static final String GUR_SQM_CLUSTER = "sqmserver-main";

    private static boolean isInitialized = false;

    public static void init() {
        try {
            // A missing WCPDispatcher or WCPSessionManager is only logged; pool creation is still
            // tried, and any exception it throws goes to the catch below, which leaves
            // isInitialized false.
            if (!WCPDispatcher.isInitialised() || !WCPSessionManager.isInitialised()) {
                LOGGER.severe("[GUR][Not initialized][WCPDispatcher init : " + WCPDispatcher.isInitialised() + "][WCPSessionManager init : " + WCPSessionManager.isInitialised() + "]");
            }

            // The pool context joins the server type with a fixed suffix, so each server type gets
            // its own GUR context.
            WCPConnPoolConfig conf = new WCPConnPoolConfig(GUR_POOL_NAME, DC.getServertype(), "sqmserver", GUR_SQM_CLUSTER).setContext(DC.getServertype() + "_sqm_gur");
            WCPDispatcher.createWCPConnPool(conf);

            GFURDispatcher.init();
            isInitialized = true;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "[WCP_INIT][createWCPConnPool - GUR]", e);
        }
    }

    public static void recordRegister(String remoteIp, String prd, String category, String subCategory) {
        if (!isInitialized) {
            LOGGER.severe("[GUR][Not initialized][recordRegister]");
            return;
        }

        // Hashtable rejects null values, so a null for any of the four arguments makes put throw
        // NullPointerException and the record is not sent.
        Hashtable<String, String> usageData = new Hashtable();
        usageData.put("remote_ip", remoteIp);
        usageData.put("prd", prd);
        usageData.put("category", category);
        usageData.put("sub_category", subCategory);

        GFURDispatcher.recordUsage(usageData);
    }
}
