/*
 * Records session register and unregister events. init creates a WCP connection pool to the sqm
 * server cluster, starts GSRDispatcher and maps the listener's class at sqm/gslistner. After that,
 * recordRegister and recordUnRegister each build a key-value map per event and hand it to
 * GSRDispatcher, off the caller's thread. Calls made before a successful init are logged and
 * dropped.
 */
package com.adventnet.wms.servercommon.components.sqm.sessions;

import com.adventnet.wms.servercommon.components.net.WCPConnPoolConfig;
import com.adventnet.wms.servercommon.components.net.WCPDispatcher;
import com.adventnet.wms.servercommon.components.net.WCPSessionManager;
import com.adventnet.wms.servercommon.components.net.servlet.WCPServletMapper;
import com.adventnet.wms.servercommon.dc.DC;

import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Usage:
 * 1]Init GSR --> GlobalSessionRecorder.init(abstractGSR);
 * 2]record Session --> GlobalSessionRecorder.recordRegister("sid","ipadress","prd","1","org");
 * 3]record UnRegister --> GlobalSessionRecorder.recordUnRegister("sid","ipadress","prd","1","org","logout");
 */
public class GlobalSessionRecorder {
    private static final Logger LOGGER = Logger.getLogger(GlobalSessionRecorder.class.getName());

    public static final String GSR_POOL_NAME = "gsr_sqm";
    public static final String GSR_SQM_CLUSTER = "sqmserver-main";

    private static boolean isInitialized = false;

    public static void init(AbsGSRListener listener) {
        try {
            // The check only logs: init carries on, and if pool creation then fails, the catch
            // below leaves the recorder uninitialized.
            if(!WCPDispatcher.isInitialised() || !WCPSessionManager.isInitialised()) {
                LOGGER.severe("[GSR][Not initialized][WCPDispatcher init : "+WCPDispatcher.isInitialised()+"]"
                        +"[WCPSessionManager init : "+WCPSessionManager.isInitialised()+"]");
            }
            // The pool context is the server type followed by "_sqm_gsr"; for example, a server
            // type of "chat" gives "chat_sqm_gsr".
            WCPConnPoolConfig conf = new WCPConnPoolConfig(GSR_POOL_NAME, DC.getServertype(), "sqmserver", GSR_SQM_CLUSTER).setContext(DC.getServertype() + "_sqm_gsr");
            WCPDispatcher.createWCPConnPool(conf);
            GSRDispatcher.init();
            // Only the listener's class name is registered here, not the instance passed in.
            WCPServletMapper.addServlet("sqm/gslistner", listener.getClass().getName());
            // This is reached only if every step succeeds. An exception part-way, such as in the
            // servlet mapping after GSRDispatcher.init, leaves the flag false, so record calls are
            // refused even though the dispatcher is running.
            isInitialized = true;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "[WCP_INIT][createWCPConnPool - GSR]", e);
        }
    }

    public static void recordRegister(String sid, String remoteIp, String prd, String zaid, String orgId) {
        if(!isInitialized) {
            LOGGER.severe("[GSR][Not initialized][recordRegister]");
            return;
        }
        // Hashtable.put throws NullPointerException on a null value, so any null argument fails on
        // the caller's thread before anything is queued.
        Hashtable<String, String> sessionData = new Hashtable<>();
        sessionData.put("sid", sid);
        sessionData.put("remote_ip", remoteIp);
        sessionData.put("prd", prd);
        sessionData.put("zaid", zaid);
        sessionData.put("orgid", orgId);
        sessionData.put("opr", "register");
        GSRDispatcher.recordSession(sessionData);
    }

    public static void recordUnRegister(String sid, String remoteIp, String prd, String zaid, String orgId, String unRegReason) {
        if(!isInitialized) {
            LOGGER.severe("[GSR][Not initialized][recordUnRegister]");
            return;
        }
        Hashtable<String, String> sessionData = new Hashtable<>();
        sessionData.put("sid", sid);
        sessionData.put("remote_ip", remoteIp);
        sessionData.put("prd", prd);
        sessionData.put("zaid", zaid);
        sessionData.put("orgid", orgId);
        sessionData.put("opr", "unregister");
        // The reason is the one key that register records lack, so a null unRegReason fails here
        // even when every other argument is set.
        sessionData.put("reason", unRegReason);
        GSRDispatcher.recordSession(sessionData);
    }

}
