package com.adventnet.wms.servercommon.components.sqm;

import com.adventnet.wms.servercommon.ServerUtil;
import com.adventnet.wms.servercommon.components.net.WCPConnPoolConfig;
import com.adventnet.wms.servercommon.components.sqm.activitymonitor.ActivityMonitor;
import com.adventnet.wms.servercommon.components.sqm.activitymonitor.ActivityMonitorConstants;
import com.adventnet.wms.servercommon.components.sqm.sessions.AbsGSRListener;
import com.adventnet.wms.servercommon.components.sqm.sessions.GlobalSessionRecorder;
import com.adventnet.wms.servercommon.components.sqm.usages.GlobalFunctionalUsageRecorder;
import com.adventnet.wms.servercommon.dc.DC;

import java.io.File;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The start of the session-quality parts from conf/sqm.properties (no file: none started):
 * activitymonitor = the ActivityMonitor class of this server's cluster (e.g.
 * ...activitymonitor.clusters.SQMServer$Main) with dailystats / weeklystats (true|false);
 * usagerecorder=true starts the functional usage recorder; gsrlistener = the AbsGSRListener class
 * that lists this server's sessions starts the global session recorder. A standalone server (no
 * admin server) finds the session-quality server at sqmserver=host:port.
 */
public class SQMInitializer {

    private static final Logger LOGGER = Logger.getLogger(SQMInitializer.class.getName());

    public static boolean initialize(String serverHome) {
        File file = new File(serverHome + File.separator + "conf" + File.separator + "sqm.properties");
        if (!file.isFile()) {
            return false;
        }
        Properties conf = ServerUtil.getProperties(file.getPath());
        boolean started = true;
        String monitor = conf.getProperty("activitymonitor", "").trim();
        if (!monitor.isEmpty()) {
            try {
                ActivityMonitor am = (ActivityMonitor) Class.forName(monitor).getDeclaredConstructor().newInstance();
                if (DC.getAdminUrl() == null) {
                    // Standalone: no other servers of the cluster, so the monitor's pool has no seeds.
                    new WCPConnPoolConfig(ActivityMonitorConstants.ACT_MONITOR_POOL_NAME, DC.getServertype(), DC.getServertype(), DC.getCluster())
                            .setContext(ActivityMonitorConstants.ACT_MONITOR_CONTEXT).setSeedsMap(new Hashtable<String, String>()).create();
                }
                am.initialise(Boolean.parseBoolean(conf.getProperty("dailystats", "true").trim()), Boolean.parseBoolean(conf.getProperty("weeklystats", "false").trim()));
                started &= ActivityMonitor.isInitialised();
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "PS --> Unable to start the activity monitor " + monitor, e);
                started = false;
            }
        }
        String sqmServer = conf.getProperty("sqmserver", "").trim();
        boolean usages = Boolean.parseBoolean(conf.getProperty("usagerecorder", "false").trim());
        String gsrListener = conf.getProperty("gsrlistener", "").trim();
        try {
            if (usages) {
                standalonePool(GlobalFunctionalUsageRecorder.GUR_POOL_NAME, "_sqm_gur", sqmServer);
                GlobalFunctionalUsageRecorder.init();
            }
            if (!gsrListener.isEmpty()) {
                standalonePool(GlobalSessionRecorder.GSR_POOL_NAME, "_sqm_gsr", sqmServer);
                GlobalSessionRecorder.init((AbsGSRListener) Class.forName(gsrListener).getDeclaredConstructor().newInstance());
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "PS --> Unable to start the session-quality recorders", e);
            started = false;
        }
        return started;
    }

    /**
     * Without an admin server to name the session-quality servers, the recorder's pool is made
     * first with the one of conf (the recorder then keeps it).
     */
    private static void standalonePool(String poolName, String contextSuffix, String sqmServer) throws Exception {
        if (DC.getAdminUrl() != null || sqmServer.isEmpty()) {
            return;
        }
        int colon = sqmServer.lastIndexOf(':');
        Hashtable<String, String> seeds = new Hashtable<>();
        seeds.put(sqmServer.substring(0, colon), "1");
        new WCPConnPoolConfig(poolName, DC.getServertype(), "sqmserver", GlobalSessionRecorder.GSR_SQM_CLUSTER).setContext(DC.getServertype() + contextSuffix)
                .setPort(Integer.parseInt(sqmServer.substring(colon + 1))).setSeedsMap(seeds).create();
    }
}
