/*
 * Asks the DR data center for a key's ownership record over WCP, and passes direct adds through to
 * RedisManager. register sets up the dispatcher, session manager and a connection pool config
 * once, sends the key to the register servlet path on the DR DC, waits for the reply, and records
 * the call's duration in stats. A null result tells the caller to make this DC the owner.
 */
package com.adventnet.wms.servercommon.components.mdckms;

import com.adventnet.wms.common.CommonUtil;
import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.servercommon.components.mdckms.stats.MultiDCKeyMgmtStats;
import com.adventnet.wms.servercommon.components.net.WCPConnPoolConfig;
import com.adventnet.wms.servercommon.components.net.WCPDispatcher;
import com.adventnet.wms.servercommon.components.net.WCPSessionManager;
import com.adventnet.wms.servercommon.components.net.servlet.WCPFuture;
import com.adventnet.wms.servercommon.components.net.servlet.WCPRequest;
import com.adventnet.wms.servercommon.components.net.servlet.WCPResponse;
import com.adventnet.wms.servercommon.dc.DC;

import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WCPManager {

    private static final Logger LOGGER = Logger.getLogger(WCPManager.class.getName());

    /**
     * Set only after every setup step succeeds; after a failure the next register call tries
     * again.
     */
    private static boolean isInitialized = false;

    private static final String WCP_MDC_KMS_REQ = "mdckmsreq";

    private static final String WCP_MDC_KMS_CONTEXT = "mdckms";

    /**
     * Synchronized so concurrent first calls set up the connection pool only once.
     */
    protected static synchronized void initialize() {

        if(isInitialized) return;

        try
        {
            WCPDispatcher.initialize();
            WCPSessionManager.initialize();

            WCPConnPoolConfig conf = new WCPConnPoolConfig(WCP_MDC_KMS_REQ, DC.getServertype(), DC.getServertype(), DC.getCluster());
            conf.setContext(WCP_MDC_KMS_CONTEXT);
            conf.enableAR(true);

            conf.create();
            isInitialized = true;
        }
        catch(Exception e) {
            LOGGER.log(Level.SEVERE, "Error while initializing WCP ", e);
        }
    }

    public static OwnershipObject register(String key, Set<String> dcList) throws Exception  {
        // With no DR DC there is none to ask, so this DC becomes the owner.
        if (CommonUtil.isEmpty(DC.getDrDCId())) {
            return null;
        }
        initialize();
        long startTime = System.currentTimeMillis();
        OwnershipObject ownershipObject = null;
        // Same path that MultiDCKeyMgmtConfHandler maps to the register servlet.
        WCPRequest request = new WCPRequest("/registermdckey");
        request.setData(key);
        WCPFuture futureObj = WCPDispatcher.sendRequestToDR(WCP_MDC_KMS_REQ, request, null, key);
        // Blocks until the reply arrives; no timeout is given here.
        WCPResponse wcpResponse = futureObj.get();
        // A missing reply or empty data leaves the result null, so the caller creates its own
        // ownership record.
        if(wcpResponse != null && wcpResponse.getResponseData() != null) {
                // The response is OwnershipObject's text form, decoded to its Hashtable.
                ownershipObject = new OwnershipObject((Hashtable<String, String>) HttpDataWraper.getObject(wcpResponse.getResponseData()));
        }
        // Recorded only when no exception was thrown on the way here.
        MultiDCKeyMgmtStats.addWCPRegisterRequest(key, DC.getDrDCId(), System.currentTimeMillis() - startTime);
        return ownershipObject;
    }

    public static void add(String key, final OwnershipObject ownershipObject) throws Exception
    {
        // Writes to the local Redis store only; nothing is sent over WCP.
        RedisManager.add(key, ownershipObject);
    }

    public static void add(String key, Map<String,String> ownershipObjectMap) throws Exception
    {
        RedisManager.add(key,ownershipObjectMap);
    }
}
