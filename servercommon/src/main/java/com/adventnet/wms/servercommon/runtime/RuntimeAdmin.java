package com.adventnet.wms.servercommon.runtime;

import com.adventnet.wms.common.HttpConnection;
import com.adventnet.wms.servercommon.ServerUtil;
import com.adventnet.wms.servercommon.arstatus.ARStatus;
import com.adventnet.wms.servercommon.blog.ComponentsBlogRuntime;
import com.adventnet.wms.servercommon.components.executor.DESRuntime;
import com.adventnet.wms.servercommon.components.executor.LogLevelRuntime;
import com.adventnet.wms.servercommon.components.executor.SequentialIsolationHandler;
import com.adventnet.wms.servercommon.components.executor.StatusCollectorRuntime;
import com.adventnet.wms.servercommon.components.executor.TESBlockingHandler;
import com.adventnet.wms.servercommon.components.executor.TESDebugHandler;
import com.adventnet.wms.servercommon.components.executor.TESIsolationRuntime;
import com.adventnet.wms.servercommon.components.executor.TEThreadAllocationstats;
import com.adventnet.wms.servercommon.components.executor.TPInfoRuntime;
import com.adventnet.wms.servercommon.components.executor.TaskQueueDrainManager;
import com.adventnet.wms.servercommon.components.executor.WmsLoggerRuntime;
import com.adventnet.wms.servercommon.components.fts.ftsloadtest.FTSLoadTest;
import com.adventnet.wms.servercommon.components.net.WCPCLIRuntime;
import com.adventnet.wms.servercommon.components.net.idbloadtest.IDBLoadTest;
import com.adventnet.wms.servercommon.components.queue.BQCLIRuntime;
import com.adventnet.wms.servercommon.components.scn.als.SCNRuntime;
import com.adventnet.wms.servercommon.dc.ExternalReachabilityCheckerRuntime;
import com.adventnet.wms.servercommon.grid.VersioningInfoRuntime;
import com.adventnet.wms.servercommon.redis.WMSRedisCLIRuntime;
import com.adventnet.wms.servercommon.stats.influx.StatsCLIRuntime;

import java.io.File;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Timer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * RuntimeAdmin facilitates the allocation or registration of WmsRuntime objects
 * for the RuntimeAdmin. Runtime is invoked for collecting the object details
 * that were initialized. WmsRuntime objects are stored and retrieved with
 * a unique key.
 *
 */
public class RuntimeAdmin {

    private static Logger logger = Logger.getLogger(RuntimeAdmin.class.getName());
    private static String runtimeConfFile;
    /**
     * Plain HashMaps: registerRuntime is synchronized, and execute and getInfo look up entries
     * under the same class lock.
     */
    private static HashMap<String, WmsRuntime> runtimeMap = new HashMap<String, WmsRuntime>();
    private static HashMap<String, WmsRuntime> periodicruntimeMap = new HashMap<String, WmsRuntime>();
    private static String clusterIP;
    public static boolean initialize(String clusterip)
    {
        return initialize(clusterip, null);
    }
    public static boolean initialize(String clusterip, String serverhome) {
        try {
            
            if(serverhome == null) {
                runtimeConfFile = ServerUtil.serverHome + File.separator + "conf" + File.separator + "runtime.properties";
            } else {
                runtimeConfFile = serverhome + File.separator + "conf" + File.separator + "runtime.properties";
            }
            
            Properties runtimeConf = ServerUtil.getProperties(runtimeConfFile);
            // These three entries are always added with a 1-minute period and override any
            // same-named entries in runtime.properties.
            runtimeConf.setProperty("tpestats", "com.adventnet.wms.servercommon.tpexecutor.TPEStats,1");
            runtimeConf.setProperty("threadinfo", "com.adventnet.wms.servercommon.components.threadinfo.ThreadsMonitorRuntime,1");
            runtimeConf.setProperty("wmstpe", "com.adventnet.wms.servercommon.components.executor.WmstpeRuntime,1");
            clusterIP = clusterip;
            long intdiff = 0;
            Enumeration e = runtimeConf.keys();
            while (e.hasMoreElements()) {
                String runtimeName = (String) e.nextElement();
                // Each value is "className" or "className,minutes"; only the two-part form is
                // scheduled periodically.
                String[] runtimeValues = ((String) runtimeConf.get(runtimeName)).split(",");
                // A Timer, and with it a thread, is made only for entries that are scheduled.
                WmsRuntime wrt = (WmsRuntime) Class.forName(runtimeValues[0]).newInstance();
                wrt.setName(runtimeName);
                runtimeMap.put(runtimeName, wrt);
                if (runtimeValues.length == 2) {
                    periodicruntimeMap.put(runtimeName, wrt);
                    Timer profiler = new Timer("WmsRuntimeProfiler/"+runtimeName);
                    // Example: "5" gives 5*60*1000 = 300000 ms.
                    long interval = Long.parseLong(runtimeValues[1])*60*1000L; //convert minute to milli sec
                    profiler.scheduleAtFixedRate(wrt, interval+intdiff, interval);
                    // Each further periodic runtime starts 10 s later than the one before, so
                    // runtimes with equal periods do not fire together; e.g. the third starts at
                    // interval + 20000 ms.
                    intdiff += 10000;
                }
            }
            // Fixed runtimes are put after the file entries and replace any of the same name.
            runtimeMap.put("statsdb", new StatsCLIRuntime());
            runtimeMap.put("wmsredis", new WMSRedisCLIRuntime());
            runtimeMap.put("testhreadstats", new TEThreadAllocationstats());
            runtimeMap.put("seqtes", new SequentialIsolationHandler());
            runtimeMap.put("tesdrain", new TaskQueueDrainManager());
            runtimeMap.put("desconfig", new DESRuntime());
            runtimeMap.put("tesblock", new TESBlockingHandler());
            runtimeMap.put("tesiso", new TESIsolationRuntime());
            runtimeMap.put("tesdebug", new TESDebugHandler());
            runtimeMap.put("status", new StatusCollectorRuntime());
            runtimeMap.put("arstatus", new ARStatus());
            runtimeMap.put("wcp", new WCPCLIRuntime());
            runtimeMap.put("loglevel", new LogLevelRuntime());
            runtimeMap.put("wmslogger", new WmsLoggerRuntime());
            runtimeMap.put("idbloadtest", new IDBLoadTest());
            runtimeMap.put("ftsloadtest", new FTSLoadTest());
            runtimeMap.put("bq", new BQCLIRuntime());
            runtimeMap.put("tpinfo", new TPInfoRuntime());
            runtimeMap.put("scn", new SCNRuntime());
            runtimeMap.put("componentsblog", new ComponentsBlogRuntime());
            runtimeMap.put("getversioninfo", new VersioningInfoRuntime());
            runtimeMap.put("extchecker", new ExternalReachabilityCheckerRuntime());
            logger.info("NS--> " + "WmsRuntime initialized successfully;");
            return true;
        } catch (Exception exp) {
            logger.log(Level.SEVERE, "PS --> " + "Unable to initialize RuntimeAdmin.", exp);
            return false;
        }
    }

    /**
     * Adds the WmsRuntime with the specified key
     *
     * @param runtimeName - unique key
     * @param runtime - Informer to be registered
     */
    public synchronized static boolean registerRuntime(String runtimeName, WmsRuntime runtime) {
        return registerRuntime(runtimeName, runtime, -1);
    }

    /**
     * Unlike initialize, a duplicate name is refused rather than replaced; a periodicInterval of
     * zero or less registers without scheduling.
     */
    public synchronized static boolean registerRuntime(String runtimeName, WmsRuntime runtime, long periodicInterval) {
        if (runtimeMap.containsKey(runtimeName)) {
            logger.warning("NS--> " + "WmsRuntime already exists. runtimename=" + runtimeName);
            return false;
        }
        runtimeMap.put(runtimeName, runtime);
        if (periodicInterval > 0) {
            periodicruntimeMap.put(runtimeName, runtime);
            // Example: periodicInterval 2 gives 120000 ms, and the first run also waits one full
            // interval.
            long interval = periodicInterval*60*1000L; //convert minute to milli sec
            Timer profiler = new Timer("WmsRuntimeProfiler/"+runtimeName);
            profiler.scheduleAtFixedRate(runtime, interval, interval);
        }
        return true;
    }

    /**
     * Hashtable contains the details required for invoking the WmsRuntime
     * mapped with the given runtime key
     *
     * @param rkey - Runtime key to retrieve the WmsRuntime
     * @param params - Details required for invoking the appropriate libraries
     *
     * @return Result of invoking the WmsRuntime's functionalities
     */
    private synchronized static WmsRuntime getRuntime(String rkey) {
        return runtimeMap.get(rkey);
    }

    public static Hashtable execute(String rkey, Hashtable params) {
        Hashtable rhash = new Hashtable();
        try {
            // An unknown key or a failing runtime yields an empty Hashtable; the exception is
            // discarded.
            rhash = getRuntime(rkey).getInfo(params);
        } catch (Exception e) {
        }
        return rhash;
    }

    /**
     * Hashtable contains the details required for invoking the WmsRuntime
     * mapped with the given runtime key
     *
     * @param rkeys - Runtime key to retrieve the WmsRuntime
     *
     * @return Result of invoking the WmsRuntime's functionalities
     */
    public static Hashtable getInfo(Hashtable rkeys) {
        Hashtable retval = new Hashtable();
        Enumeration e = rkeys.keys();
        while (e.hasMoreElements()) {
            String rkey = (String) e.nextElement();
            try {
                Hashtable params = (Hashtable) rkeys.get(rkey);
                Hashtable rhash = getRuntime(rkey).getInfo(params);
                retval.put(rkey, rhash);
            } catch (Exception exp) {
                // A failing or unknown runtime still gets an entry, an empty Hashtable, so callers
                // see every requested key.
                retval.put(rkey, new Hashtable());
            }
        }
        return retval;
    }
    
    /**
     * Collects runtime details from each server in serversHash using an HTTP GET
     *
     * @param rkeys - Runtime keys with their invocation details
     *
     * @return Results keyed by server
     */
    public static Hashtable collectInfo(Hashtable serversHash,Hashtable rkeys) {
        Hashtable retHash = new Hashtable();
        Enumeration e = serversHash.keys();
        while (e.hasMoreElements()) {
            String wnet = (String) e.nextElement();
            try {
                // Each key of serversHash is used as the host[:port] of the remote runtime
                // endpoint; the values are ignored.
                HttpConnection con = new HttpConnection("http://"+wnet+"/runtime");
                con.addParameter("opr","getinfo");
                con.addParameter("details",rkeys);
                Hashtable retval = (Hashtable)con.doGet();
                // A server that cannot be reached is logged and left out of the result instead of
                // mapping to an empty table.
                retHash.put(wnet,retval);
            } catch (Exception exp) {
                logger.info("unable to collect info from "+wnet+" details "+rkeys+""+exp.getMessage());
            }
        }
        return retHash;
    }
    
    /**
     * Collects runtime details from each server in serversHash using an HTTP POST
     *
     * @param rkeys - Runtime keys with their invocation details
     *
     * @return Results keyed by server
     */
    public static Hashtable postInfo(Hashtable serversHash,Hashtable rkeys) {
        Hashtable retHash = new Hashtable();
        Enumeration e = serversHash.keys();
        while (e.hasMoreElements()) {
            String wnet = (String) e.nextElement();
            try {
                HttpConnection con = new HttpConnection("http://"+wnet+"/runtime");
                con.addParameter("opr","getinfo");
                con.addParameter("details",rkeys);
                Hashtable retval = (Hashtable)con.doPost();
                retHash.put(wnet,retval);
            } catch (Exception exp) {
                logger.info("unable to collect info from "+wnet+" details "+rkeys+""+exp.getMessage());
            }
        }
        return retHash;
    }
    
    public static void audit(String msg) {
        try {
            // Sent to the cluster address given at initialize; before initialize the URL holds
            // "null" and the failure is only logged.
            HttpConnection con = new HttpConnection("http://"+clusterIP+"/runtime");
            con.addParameter("opr","audit");
            con.addParameter("msg",msg);
            con.doGet();
        } catch (Exception e) {
            logger.info("unable to log the message "+msg+" details "+e.getMessage());
        }
    }
}
