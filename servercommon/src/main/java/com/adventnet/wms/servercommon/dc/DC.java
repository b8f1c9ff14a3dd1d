/*
 * Holds this server's data-centre identity and acts as its client of the admin server. A static
 * initializer reads dc.conf and blog/version.txt under the server.home system property, filling
 * static fields such as the DC ids, cluster, admin URLs and retry settings. loadConf then
 * optionally associates with the grid, starts the QOS dispatcher and pulls the initial server
 * conf, which handleConfChange fans out to trace, mitigation, stats, security, VIP and registered
 * conf handlers. Operations pushed by the admin arrive through handleGridOperation, which checks
 * the grid access key before dispatching by opr code. Every outbound request goes through
 * getDataFromAdmin, which attaches either the server secret key or the grid access key. Handlers
 * registered by other components, together with gridAccessKey and serverSecKey, are shared static
 * state that takeover and re-association can replace at runtime.
 */
package com.adventnet.wms.servercommon.dc;

import com.adventnet.wms.common.CommonUtil;
import com.adventnet.wms.common.HttpConnection;
import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.common.WmsService;
import com.adventnet.wms.common.dc.WMSDC;
import com.adventnet.wms.servercommon.components.backup.NBMHandler;
import com.adventnet.wms.servercommon.components.constants.ComponentConstants;
import com.adventnet.wms.servercommon.components.logging.WmsLogger;
import com.adventnet.wms.servercommon.components.logging.util.CassandraUtil;
import com.adventnet.wms.servercommon.components.mdckms.MultiDCKeyMgmtConfHandler;
import com.adventnet.wms.servercommon.components.net.WCPConfManager;
import com.adventnet.wms.servercommon.components.security.WMSSecurityUtil;
import com.adventnet.wms.servercommon.components.sqm.activitymonitor.ActivityMonitorRuntime;
import com.adventnet.wms.servercommon.grid.BundleOprHandler;
import com.adventnet.wms.servercommon.grid.CommandExecutionInfo;
import com.adventnet.wms.servercommon.grid.ConfHandler;
import com.adventnet.wms.servercommon.grid.DistributionManager;
import com.adventnet.wms.servercommon.grid.GeoMap;
import com.adventnet.wms.servercommon.grid.GridEventHandler;
import com.adventnet.wms.servercommon.grid.IPMap;
import com.adventnet.wms.servercommon.grid.ProvisionHandler;
import com.adventnet.wms.servercommon.grid.ServingMode;
import com.adventnet.wms.servercommon.grid.SharedConf;
import com.adventnet.wms.servercommon.grid.TPInventoryHandler;
import com.adventnet.wms.servercommon.grid.TPInventoryManager;
import com.adventnet.wms.servercommon.grid.VerifyIDCAccessKeyInfo;
import com.adventnet.wms.servercommon.grid.Version;
import com.adventnet.wms.servercommon.grid.VersioningHandler;
import com.adventnet.wms.servercommon.grid.WCH;
import com.adventnet.wms.servercommon.grid.ar.ARHandler;
import com.adventnet.wms.servercommon.grid.ar.ARManager;
import com.adventnet.wms.servercommon.logging.TraceLogger;
import com.adventnet.wms.servercommon.mitigation.MitigationEngine;
import com.adventnet.wms.servercommon.proxy.ProxyConfManager;
import com.adventnet.wms.servercommon.qos.QOSClient;
import com.adventnet.wms.servercommon.stats.influx.StatsDB;
import com.adventnet.wms.servercommon.stats.influx.StatsDispatchManager;
import com.adventnet.wms.servercommon.stats.influx.conf.StatsConf;
import com.adventnet.wms.servercommon.util.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * All members are static, so every caller in the process shares one set of identity fields,
 * registered handlers and keys; the nested QOSMessageHandler is the only type here that gets
 * instantiated, and that happens in startQOSDispatcher.
 */
public class DC
{
    private static final Logger LOGGER = Logger.getLogger(DC.class.getName());
    
    /**
     * Read from the "dcid" key of dc.conf, overwritten by initialise and by a takeover response;
     * getDCId turns null into "" so callers can compare against it without a null check.
     */
    private static String dcId = null;
    /**
     * Disaster-recovery DC id from "drdcid", also replaced on takeover; getPrimaryDC returns it
     * when this cluster is not primary.
     */
    private static String drDCID = null;
    private static String qosurl = null;
    private static String qosport = null;
    /**
     * Sent as the "cluster" parameter on almost every admin request; because Hashtable rejects
     * null values, a null cluster makes those requests throw while their parameters are being
     * built.
     */
    private static String cluster = null;
    private static String country = null;
    private static String region = null;
    private static String adminurl = null;
    private static String dradminurl = null;
    /**
     * Value "dcid/cluster/serverIp", set only when dc.conf names a cluster; initialise does not
     * set it, and getDataFromAdmin sends the cluster name rather than this value in its
     * x-req-origin header.
     */
    private static String reqOrigin = null;
    private static String servertype = null;
    /**
     * Loaded from the "serverid" key; sent as x-serverseckey on SERVERAUTHID requests and
     * temporarily replaced by validateAuthKey while it checks a candidate key pair.
     */
    private static String serverSecKey = null;
    /**
     * Null until the admin supplies it through a PROVISION, GO_GACKEY or REASSOCIATE operation or
     * a takeover reply; verifyGridAccessKey compares against it and getDataFromAdmin sends it on
     * GACAUTHID requests.
     */
    private static String gridAccessKey = null;
    /**
     * When true, loadConf runs associateWithGrid first, and a PROVISION operation stores the new
     * key but returns true without handing the request to the provision handler.
     */
    private static boolean isAssociated = false;
    /**
     * True only when dctype is exactly "external"; it switches admin calls to https, skips the QOS
     * dispatcher and makes GO_GACKEY also store a stats access key.
     */
    private static boolean isExternal = false;
    /**
     * Stays -1 until setServerStartStatus records the current time in milliseconds.
     */
    private static long machineUpTime = -1;
    /**
     * Stays 0, the int default, when dc.conf has no "weight" or it does not parse.
     */
    private static int weight;
    /**
     * Stays 0 when dc.conf has no "position" or it does not parse.
     */
    private static int position;
    private static String idbUrl = null;
    private static String drIDBUrl = null;
    /**
     * Parsed from "pid"; names the <pid>.properties file that changeProvisionStatus rewrites, is
     * sent in attachToGrid and is passed to the provision handler when it registers.
     */
    private static long provisionId = -1;

    /**
     * Number of attempts made by attachToGrid, detachFromGrid, notifyPreparedState and abortAR
     * before they give up.
     */
    private static int gaRetryCount = 10;
    /**
     * Milliseconds to pause between those attempts; with the defaults a call that keeps failing
     * makes 10 attempts separated by 9 pauses, about 45 seconds of waiting.
     */
    private static long gaRetryInterval = 5000;

    /**
     * Each handler field below is null until its register method runs; some callers check for null
     * and others assume the handler is present.
     */
    private static NBMHandler nbmHandler;
    private static ConfHandler confHandler;
    private static GridEventHandler geHandler;
    private static ProvisionHandler provisionHandler;
    private static BundleOprHandler bundleHandler;
    private static ARHandler arHandler;

    /**
     * Keyed by distribution name; handleCDChange looks up the manager named by the payload's
     * "cdname" and skips a cluster entry when no manager is registered, while registering a name
     * again replaces the earlier manager.
     */
    private static Map<String, DistributionManager> cdManagerMap = new HashMap<String, DistributionManager>();
    /**
     * Keyed by label; handleVersioningChange refuses a change whose label has no handler here.
     */
    private static Map<String, VersioningHandler> versionHandlerMap = new HashMap<String, VersioningHandler>();

    /**
     * JVM input arguments captured while dc.conf loads; only the agent check below reads them.
     */
    private static List<String> arguments = null;

    /**
     * Starts true and turns false only when a -javaagent argument names the instrumentation jar;
     * the value is reported to stats each time an "all" conf load finds stats enabled.
     */
    private static boolean bciDisabled = true; 

    /**
     * Replaced by the contents of blog/version.txt; if that read throws, the initial empty
     * Properties is kept. startQOSDispatcher sends it to the admin.
     */
    private static Properties buildLog = new Properties();
    
    /**
     * Kept in step with servingMode by setReadOnlyMode, but a "mode" entry in dc.conf sets
     * servingMode alone and leaves this flag false.
     */
    private static boolean readonly = false;
    private static String servingMode = "RW";
    private static String startupArgs = "";
    
    /**
     * Cleared after the first successful pid report so the pid is recorded only once per process.
     */
    private static boolean isPidStatsNeeded = true;
    private static boolean serverStartStatus = false;
    /**
     * Replaced as a whole by the _vipinfo conf; while it is empty the domain lookups return the
     * VIP passed in unchanged.
     */
    private static Map<String, Object> vipInfo = new HashMap<String, Object>();

    /**
     * Runs on first use of the class; loadDCConf goes first, and its boolean result is discarded,
     * so a missing dc.conf leaves every field at its default.
     */
    static
    {
    	loadDCConf();
    	loadBlog();
    }

    /**
     * Any failure, including a missing server.home, is swallowed and leaves buildLog untouched.
     */
    private static void loadBlog()
    {
    	try
    	{
	    	String serverHome = System.getProperty("server.home");
	    	buildLog = FileUtil.getFileAsProperties(serverHome + File.separator + "blog" + File.separator + "version.txt");
	   	}
		catch(Exception e)
        {}
    }

    /**
     * Returns true only when dc.conf is present, non-empty and processed to the end. REASSOCIATE
     * calls it again at runtime: keys assigned directly, such as dcid or adminurl, become null
     * when absent, while guarded keys such as country, region or mode keep their earlier values.
     */
    private static boolean loadDCConf()
    {
        try
        {
            String serverHome = System.getProperty("server.home");
            Properties dcProp = FileUtil.getFileAsProperties(serverHome + File.separator + "conf" + File.separator + "dc.conf");
            
            if(dcProp != null && !dcProp.isEmpty())
            {
            	dcId = dcProp.getProperty("dcid");
            	drDCID = dcProp.getProperty("drdcid");

                cluster = dcProp.getProperty("cluster");
                // The server type is the part of the cluster name before its first hyphen: "web-2"
                // gives "web", and a name without a hyphen is used whole.
                if(cluster != null)
                {
                	servertype = getCluster().split("-")[0];
                	reqOrigin = dcId + "/" + cluster + "/" + StatsConf.getServerIp();
                }

            	qosport = dcProp.getProperty("qosport");

				serverSecKey = dcProp.getProperty("serverid");

				adminurl = dcProp.getProperty("adminurl");
				if(adminurl != null && qosport != null)
				qosurl = adminurl.split(":")[0] + ":" + qosport;
	
				dradminurl = dcProp.getProperty("adminurl-dr");
				
				idbUrl = dcProp.getProperty("idburl");
				drIDBUrl = dcProp.getProperty("idburl-dr");
				
				// Boolean.parseBoolean accepts only "true", ignoring case; any other text gives
				// false.
				String isassociated = dcProp.getProperty("isAssociated");
				if(isassociated != null)
				isAssociated = Boolean.parseBoolean(isassociated);

                String provisionid = dcProp.getProperty("pid");
                // On a parse failure provisionId keeps its previous value, -1 on first load.
                if(!CommonUtil.isEmpty(provisionid))
                {
                    try
                    {
                        provisionId = Long.parseLong(provisionid);
                    }
                    catch(Exception e)
                    {
                        LOGGER.severe("NS--> Exception while parsing provisionId to long");
                    }
                }

                // Expected as "count,interval"; "3,2000" gives three attempts 2 seconds apart,
                // while a missing comma or a non-numeric part resets both values to 10 and 5000,
                // even if the count had already parsed.
                String gaRetry = dcProp.getProperty("garetry");
                if(!CommonUtil.isEmpty(gaRetry))
                {
                    try
                    {
                        gaRetryCount = Integer.parseInt(gaRetry.split(",")[0]);
                        gaRetryInterval = Long.parseLong(gaRetry.split(",")[1]);
                    }
                    catch(Exception e)
                    {
                        LOGGER.severe("NS--> Exception while parsing gaRetry key. Setting it to default values. retryCount=10; retryInterval=5000");
                        gaRetryCount = 10;
                        gaRetryInterval = 5*1000;
                    }
                }
				
				String servingmode = dcProp.getProperty("mode");
				if(servingmode != null)
				servingMode = servingmode;

				String startupargs = dcProp.getProperty("startup-args");
				if(startupargs != null)
				{
					startupArgs = startupargs;
				}

                // Any dctype other than "external", including none at all, leaves the server
                // internal.
                String dcType = dcProp.getProperty("dctype");
                isExternal = "external".equals(dcType);

				String countryName = dcProp.getProperty("country");
				if(countryName != null)
				{
					country = countryName;
				}

				String regionName = dcProp.getProperty("region");
				if(regionName != null)
				{
					region = regionName;
				}

                // A bad weight is logged and the previous value kept; position below follows the
                // same rule.
                String nodeWeight = dcProp.getProperty("weight");
                if(!CommonUtil.isEmpty(nodeWeight))
                {
                    try
                    {
                        weight = Integer.parseInt(nodeWeight);
                    }
                    catch(Exception e)
                    {
                        LOGGER.severe("NS--> Exception while parsing weight : " + nodeWeight);
                    }
                }
                String nodePosition = dcProp.getProperty("position");
                if(!CommonUtil.isEmpty(nodePosition))
                {
                    try
                    {
                        position = Integer.parseInt(nodePosition);
                    }
                    catch(Exception e)
                    {
                        LOGGER.severe("NS--> Exception while parsing position : " + nodePosition);
                    }
                }

				// "influx.clusters" lists cluster names and each name's address comes from
				// "<name>.ip", so a listed name "a" maps to the value of "a.ip". The loop variable
				// shadows the static cluster field, which is not changed here.
				Map<String, String> influxInventory = new HashMap<String, String>();
				String influxCluster = dcProp.getProperty("influx.clusters");
				for(String cluster : CommonUtil.getList(influxCluster))
				{
					influxInventory.put(cluster , dcProp.getProperty(cluster + ".ip"));
				}

				StatsConf.initialiseInfluxInventory(influxInventory);
				
				// The agent check needs an argument starting with "-javaagent:" in any letter case
				// that also contains the jar name in exactly that case.
				RuntimeMXBean runtimeMxBean = ManagementFactory.getRuntimeMXBean();
				arguments = runtimeMxBean.getInputArguments();

				for(String arg : arguments)
				{
					if(arg.toLowerCase().startsWith("-javaagent:") && arg.contains("zohowmsinstrumentation.jar"))
					{
						bciDisabled = false;
						break;
					}
				}
                
                LOGGER.info("DC Configurations loaded successfully.");
                return true;
            }
            else
            {
                LOGGER.warning("dc.conf file is missing or null");
                return false;
            }
        }
        catch(Exception e)
        {
            LOGGER.log(Level.SEVERE, "NS--> Error while loading DC Conf. \n", e);
        }

        LOGGER.severe("Failed to load DC Configurations.");
        return false;
    }

	/**
	 * Sets only dcId, cluster and servertype from a caller-supplied map, leaving every other field
	 * as dc.conf left it; a null map throws inside the try and gives false.
	 */
	public static boolean initialise(Map<String, String> dcProp)
	{
		try
		{
			dcId = dcProp.get("dcid");

			cluster = dcProp.get("cluster");
			if(cluster != null)
			{
				servertype = getCluster().split("-")[0];
			}

			return true;
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "NS--> Error while inside initialise. \n", e);
		}
		return false;
	}

    public static String getAdminUrl()
    {
    	return adminurl;
    }

    public static String getDrAdminUrl()
    {
    	return dradminurl;
    }

	public static String getIDBUrl()
    {
    	return idbUrl;
    }

    public static String getDrIDBUrl()
    {
    	return drIDBUrl;
    }

	public static String getCluster()
    {
    	return cluster;
    }

    public static String getServertype()
    {
    	return servertype;	
    }

	/**
	 * Header name only; getDataFromAdmin sets this header itself, using the cluster name as its
	 * value.
	 */
	public static String getReqOriginKey()
	{
		return "x-req-origin";
	}

	public static String getReqOriginValue()
	{
		return reqOrigin;
	}

	/**
	 * Returns "" when no DC id is loaded, so dcid.equals(getDCId()) in handleCDChange is false for
	 * any real id.
	 */
	public static String getDCId()
    {
	    if(dcId != null)
	    return dcId;
		
		return "";
    }

    public static String getDrDCId()
    {
        if(drDCID != null)
        return drDCID;
        
        return "";
    }

	/**
	 * Converts the id string from getDCId, which may be "", through DCUtil.
	 */
	public static int getDCIdAsInt()
	{
		return DCUtil.getDCIdAsInt(getDCId());
	}

    public static int getDrDCIdAsInt()
    {
        return DCUtil.getDCIdAsInt(getDrDCId());
    }

	public static String getServingMode()
	{
		return servingMode;
	}

	public static Properties getBuildLog()
	{
		return buildLog;
	}

	public static String getBLogValue(String key)
	{
		return buildLog.getProperty(key);
	}

	/**
	 * Returns -1 until a provision handler registers.
	 */
	public static int getProvisionType()
	{
		if(provisionHandler != null)
		{
			return provisionHandler.getProvType();
		}
		return -1;
	}

	public static String getStartupArgs()
	{
		return startupArgs;
	}

	public static String getCountry()
	{
		return country;	
	}

	public static String getRegion()
	{
		return region;
	}

	public static boolean isReadOnlyMode()
	{
		return readonly;
	}

    public static boolean isExternal()
    {
        return isExternal;
    }

    public static long getMachineUpTime()
    {
         return machineUpTime;
    }
    
    public static int getWeight()
    {
    	return weight;
    }

    public static int getPosition()
    {
    	return position;
    }

	/**
	 * Changes only local state; use setAndUpdateToAdmin to report the new mode as well.
	 */
	public static void setReadOnlyMode(boolean readonlyMode)
	{
		readonly = readonlyMode;
		if(readonly)
		{
			servingMode = "RO";
		}
		else
		{
			servingMode = "RW";
		}
	}

	/**
	 * Sends {"servingmode": "RO"} or {"servingmode": "RW"} over the QOS channel that
	 * startQOSDispatcher opened.
	 */
	public static void setAndUpdateToAdmin(boolean readonlyMode)
	{
		setReadOnlyMode(readonlyMode);
		Map<String, String> data = new HashMap<String, String>();
		data.put("servingmode", servingMode);
		QOSClient.send(HttpDataWraper.getString(data));
	}

    /**
     * A later registration replaces the earlier handler; the same holds for the other
     * single-handler register methods except registerBundleHandler.
     */
    public static void registerNBMHandler(NBMHandler handler)
    {
        try
        {
            nbmHandler = handler;
        }
        catch(Exception e)
        {
            LOGGER.log(Level.SEVERE, "NS--> Error while registering NBM handler. \n", e);
        }
    }

	/**
	 * The handler is stored before initialise runs, so it stays registered even when initialise
	 * throws and the error is only logged. It receives the provisionId from dc.conf, which the
	 * static initializer has already loaded by the time any method of this class runs.
	 */
	public static void registerProvisionHandler(ProvisionHandler pobj)
	{
		try
		{
			provisionHandler = pobj;
			provisionHandler.initialise(provisionId);
            
            LOGGER.info("Provision handler initialized.");
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "NS--> Error while registering provision handler. \n", e);
		}
	}

	public static void registerConfHandler(ConfHandler cobj)
	{
		try
		{
			confHandler = cobj;
            LOGGER.info("Conf handler initialized.");
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "NS--> Error while registering configuration handler. \n", e);
		}
	}

	public static void registerGridEventHandler(GridEventHandler gobj)
	{
		try
		{
			geHandler = gobj;
            LOGGER.info("GridEvent handler initialized.");
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "NS--> Error while registering GridEvent handler. \n", e);
		}
	}

	/**
	 * Registering the same cdName again replaces the previous manager.
	 */
	public static void registerDistributionManager(String cdName, DistributionManager cdobj)
	{
		try
		{
			cdManagerMap.put(cdName, cdobj);
            LOGGER.info("NS--> Distribution Manager initialized. cdName=" + cdName);
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "NS--> Error while registering distribution handler. \n", e);
		}
	}

	public static void registerVersioningHandler(String label,  VersioningHandler vHandler)
	{
		try
		{
			versionHandlerMap.put(label, vHandler);
			LOGGER.info("VD--> Versioning Handler initialized. label="+label);
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "VD--> Error while registering versioning handler. \nlabel="+label+"\n", e);
		}
	}

	public static boolean isRegisteredCD(String cdName)
    {
		return cdManagerMap.containsKey(cdName);
	}

	public static void registerARHandler(ARHandler arObj)
	{
		try
		{
			arHandler = arObj;
            LOGGER.info("ActiveReplacement handler initialized.");
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "NS--> Error while registering ActiveReplacement handler. \n", e);
		}
	}

	/**
	 * Delegates storage entirely to TPInventoryManager; nothing is kept in this class.
	 */
	public static void registerTPInventoryHandler(TPInventoryHandler tpInvObj)
	{
		TPInventoryManager.registerTPInventoryHandler(tpInvObj);
	}

	/**
	 * An unregistered cdName fails on the null manager inside the try and returns null after
	 * logging.
	 */
	public static List<String> getRecentCDList(String cluster,String cdName)
	{
		try
		{
			DistributionManager dManager = cdManagerMap.get(cdName);
			return dManager.getRecentCDList(cluster);
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "NS--> Error while getting RecentRCDList for cd: " + cdName + ". \n", e);
			return null;
		}
	}

    /**
     * Associates first when configured; associateWithGrid starts the dispatcher itself, and
     * startQOSDispatcher stops before it starts, so the second call restarts it. The initial conf
     * is fetched with the server secret key because no grid access key may be known yet, and the
     * reply goes through handleConfChange as "all".
     */
    public static boolean loadConf()
    {
        try
        {
			if(isAssociated)
			associateWithGrid();

			startQOSDispatcher();

			Hashtable<String, String> params = new Hashtable<String, String>();
			params.put("conf-type", "initial");
			params.put("cluster", cluster);

            String confValue = HttpDataWraper.getString(getDataFromAdmin("/getServerConf.do", params, DCConstants.SERVERAUTHID));
            if(confValue != null)
			{
                return handleConfChange("all", confValue);
            }
            LOGGER.info("NS--> GetServerConf response is null inside DC.");
            return false;
        }
        catch(Exception e)
        {
            LOGGER.log(Level.SEVERE, "NS--> Error while loading conf inside loadConf(). \n", e);
        }
        return false;
    }

	/**
	 * Expects a map with "tracklist" and an optional "taillist"; a missing taillist becomes an
	 * empty map, so TraceLogger always receives a non-null tail map.
	 */
	private static boolean updateTraceConf(String traceConf)
	{
        try
        {
            Map<String, Object> traceConfMap = (Map) HttpDataWraper.getObject(traceConf);

            Map<String, List<String>> trackMap = (Map<String, List<String>>)traceConfMap.get("tracklist");

            Map<String, List<String>> tailMap = new HashMap<String, List<String>>();
            
            if(traceConfMap.containsKey("taillist"))
            tailMap = (Map<String, List<String>>)traceConfMap.get("taillist");

            return TraceLogger.updateTraceConf(trackMap, tailMap);
        }
        catch(Exception e)
        {
            LOGGER.log(Level.SEVERE, "NS--> Error while updating trace conf. \n", e);
        }
		return false;
	}

	/**
	 * A null parse result becomes an empty list, so MitigationEngine.initialise receives an empty
	 * list rather than null.
	 */
	private static boolean updateMitigationConf(String mitigationConf)
	{
        try
        {
            List<Map<String, String>> mitigationConfMap = (List<Map<String, String>>) HttpDataWraper.getObject(mitigationConf);
            
			if(mitigationConfMap == null)
			mitigationConfMap = new ArrayList<Map<String, String>>();
            
            return MitigationEngine.initialise(mitigationConfMap);
        }
        catch(Exception e)
        {
            LOGGER.log(Level.SEVERE, "NS--> Error while updating mitigation conf. MitigationConf string: " + mitigationConf + " \n", e);
        }
		return false;
	}

    /**
     * A null parse result becomes an empty map before SharedConf.initialise.
     */
    private static boolean updateSharedConf(String sharedConf)
    {
        try
        {
            Map<String, Map<String, String>> sharedConfMap = (Map<String , Map<String, String>>) HttpDataWraper.getObject(sharedConf);
            if(sharedConfMap == null)
            sharedConfMap = new HashMap<String, Map<String ,String>>();

            return SharedConf.initialise(sharedConfMap);
        }
        catch(Exception e)
        {
            LOGGER.log(Level.SEVERE, "NS--> Error while updating shared conf. SharedConf string: " + sharedConf + " \n", e);
        }
        return false;
    }

	/**
	 * Fetches one named conf with the grid access key and passes its Hashtable to the registered
	 * conf handler; with no handler registered the call fails inside the try and is only logged.
	 */
	public static void updateServerConf(String confName)
    {
        try
        {
			Hashtable<String, String> params = new Hashtable<String, String>();
			params.put("conf-type", confName);
			params.put("cluster", cluster);

            String response = HttpDataWraper.getString(getDataFromAdmin("/getServerConf.do", params, DCConstants.GACAUTHID));
            Hashtable confValue = (Hashtable)HttpDataWraper.getObject(response);
            confHandler.handleConfChange(confName, confValue);
        }
        catch(Exception e)
        {
            LOGGER.log(Level.SEVERE, "NS--> Error inside updateServerConf for confName: " + confName + " \n", e);
        }
    }

	/**
	 * Uses this server's own DC id.
	 */
	public static boolean updateClusterDistribution(String cluster, String version) throws Exception
	{
		return updateClusterDistribution(dcId, cluster, version);
	}

	/**
	 * A null cluster throws before any request and a null dcid falls back to this DC. A Hashtable
	 * reply goes to handleCDChange, a String reply is logged as an error and returns false, a null
	 * reply returns false. Exceptions from processing are logged and rethrown to the caller.
	 */
	public static boolean updateClusterDistribution(String dcid, String cluster, String version) throws Exception
    {
		if(cluster == null)
		throw new Exception("Cluster cannot be null");

		if(dcid == null)
		dcid = dcId;

        try
        {
			Hashtable<String, String> params = new Hashtable<String, String>();
			params.put("cluster", cluster);
			params.put("dcid", dcid);
			// The version parameter is sent only when non-empty, leaving the choice of version to
			// the admin otherwise.
			if(version != null && !version.isEmpty())
			params.put("version", version);

			Object dataObject = getDataFromAdmin("/getClusterDistribution.do", params, DCConstants.GACAUTHID);

			if(dataObject instanceof Hashtable)
			{
            	Hashtable cdData = (Hashtable)getDataFromAdmin("/getClusterDistribution.do", params, DCConstants.GACAUTHID);
            	return handleCDChange(cdData);
			}
			else if(dataObject instanceof String)
			{
				LOGGER.severe("NS--> Error in DC - updateClusterDistribution for cdData : " + dataObject + " for cluster=" + cluster + " dcid=" + dcid);
			}
        }
        catch(Exception e)
        {
            LOGGER.log(Level.SEVERE, "NS--> Error inside updateClusterDistribution for version: " + version + " cluster=" + cluster + " dcid=" + dcid, e);
			throw e;
        }
		return false;
    }
    
    private static void startQOSDispatcher()
    {
		if(isExternal())
		return;
		
        try
        {
            QOSClient.init("ws://" + qosurl + "/qos", true, new QOSMessageHandler());
            LOGGER.info("NS--> QOS Connection made succcessfully");

            QOSClient.stopQOSDispatcher();
            QOSClient.startQOSDispatcher();
            LOGGER.info("NS--> QOS Dispatcher started successfully");
			Map<String, Object> data = new HashMap<String, Object>();
			
			data.put("blog", buildLog);

			if(provisionHandler != null)
			{
				data.put("prov_type", provisionHandler.getProvType());
			}

			QOSClient.send(HttpDataWraper.getString(data));
        }
        catch(Exception e)
        {
            LOGGER.log(Level.SEVERE, "NS--> Error while starting QOSDispatcher. \n", e);
        }
    }

	/**
	 * Has no null check, so a provision handler must be registered first.
	 */
	public static boolean startProvisioning()
	{
		return provisionHandler.startProvisioning();
	}

    /**
     * Rewrites <server.home>/conf/<provisionId>.properties with status "false" and provtype "4".
     * The properties are fully loaded before the FileOutputStream opens, because opening it
     * truncates the file; reversing the steps would load an empty file.
     */
    private static void changeProvisionStatus()
    {
        FileInputStream in = null;
        FileOutputStream out = null;
        try
        {
            String provisionConfPath = System.getProperty("server.home") + File.separator + "conf" + File.separator + provisionId + ".properties";
            in = new FileInputStream(provisionConfPath);
            Properties props = new Properties();
            props.load(in);
            out = new FileOutputStream(provisionConfPath);
            props.setProperty("status", "false");
            props.setProperty("provtype", "4");
            props.store(out, null);
        }
        catch(Exception e)
        {
            LOGGER.log(Level.SEVERE, "NS--> Error while changing Provision status. \n", e);
        }
        finally
        {
            try{if(in != null)in.close();}catch(Exception e){}
            try{if(out != null)out.close();}catch(Exception e){}
        }
    }

	/**
	 * Also needs a registered provision handler, since its provisioning map is handed to the AR
	 * handler's onStart.
	 */
	public static boolean notifyARStart(int serverMode)
	{
		if(arHandler != null)
		{
			return arHandler.onStart(serverMode, provisionHandler.getProvMap());
		}
		return false;
	}

	public static boolean notifyARComplete(int serverMode)
	{
		return notifyARComplete(serverMode, null);
	}

	/**
	 * For SERVER_MODE_REPLACED, onComplete runs; for SERVER_MODE_REPLACEMENT, takeOver runs, or
	 * takeOverForSwitch when operation is "switch". The first two notify ARManager only on
	 * success. The switch path returns the handler's result without notifying ARManager, and every
	 * other mode returns false.
	 */
	public static boolean notifyARComplete(int serverMode, String operation)
	{
        if(arHandler == null)
        {
            LOGGER.warning("ARWARN--> ARHandler not registered with DC. servermode=" + serverMode);
            return false;
        }

        boolean onCompleteStatus;
        boolean takeOverStatus;

        switch(serverMode)
        {
            case ARManager.SERVER_MODE_REPLACED:
                onCompleteStatus = arHandler.onComplete();
                if(onCompleteStatus)
                {
                    ARManager.notifyOnComplete();
                    return onCompleteStatus;
                }
                break;

            case ARManager.SERVER_MODE_REPLACEMENT:
				if(!CommonUtil.isEmpty(operation) && "switch".equals(operation))
				{
					return arHandler.takeOverForSwitch();
				}
				
                takeOverStatus = arHandler.takeOver();
                if(takeOverStatus)
                {
                    ARManager.notifyOnComplete();
                    return takeOverStatus;
                }
                break;

            default:
                LOGGER.warning("ARWARN--> Invalid serverMode inside notifyARComplete; servermode=" + serverMode);
        }
        return false;
	}

	public static boolean notifyARFailure(int serverMode, int moduleId, int errorCode)
	{
		if(arHandler != null)
		{
			return arHandler.onFailure(serverMode, moduleId, errorCode);
		}
		return false;
	}

	/**
	 * Posts the cluster with the server secret key and ignores the reply body; since
	 * getDataFromAdmin handles its own errors, only a failure while building parameters, such as a
	 * null cluster, leads to false.
	 */
	private static boolean associateWithGrid()
    {
        try
        {
			Hashtable<String, String> params = new Hashtable<String, String>();
			params.put("cluster", cluster);

            getDataFromAdmin("/associateWithGrid.do", params, DCConstants.SERVERAUTHID);

            LOGGER.info("NS--> Successfully associated to grid.");

			startQOSDispatcher();

            return true;
        }
        catch(Exception e)
        {
            LOGGER.log(Level.SEVERE, "NS--> Error inside associateWithGrid. \n", e);
        }
        return false;
    }

	/**
	 * Succeeds only on the exact reply "Success" with a capital S; an empty, null or other reply
	 * returns false.
	 */
	public static boolean reAssociate(String ip)
	{
		try
		{
			Hashtable<String, String> params = new Hashtable<String, String>();
			params.put("ip", ip);

			String response = (String) getDataFromAdmin("/reAssociate.do", params, DCConstants.GACAUTHID);

			if(CommonUtil.isEmpty(response))
			{
				LOGGER.info("NS--> Response is empty | null inside reAssociateWithGrid");
				return false;
			}
			else if(response.equals("Success"))
			{
				LOGGER.info("NS--> Successfully reAssociated IP: "+ ip);
				return true;
			}
			else
			{
				LOGGER.info("NS--> Invalid response inside reAssociateWithGrid. Response--> " + response);
			}
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "NS--> Error inside reAssociateWithGrid. \n", e);
		}
		return false;
	}

    /**
     * Reads the provision type and map from the provision handler; if that fails, -1 and a null
     * map are sent instead. Each attempt posts with the server secret key and on the reply
     * "success" rewrites the provision properties file before returning true. Any other reply, a
     * non-String reply that fails the cast, or an exception is logged and retried.
     */
    public static boolean attachToGrid()
    {
        int type = -1;
        Map<String, String> provMap = null;

        try
        {
            type = provisionHandler.getProvType();
            provMap = provisionHandler.getProvMap();
        }
        catch(Exception e)
        {
            LOGGER.log(Level.SEVERE, "NS--> Error while getting provType and provMap inside attachToGrid. \n", e);
        }

        try
        {
            Hashtable<String, String> params = new Hashtable<String, String>();
            params.put("cluster", cluster);
            params.put("prov-type", Integer.toString(type));
            params.put("prov-map", HttpDataWraper.getString(provMap));
            params.put("provid", Long.toString(provisionId));

            // With gaRetryCount 3 the attempts are i = 0, 1 and 2, and only after the first two
            // does the loop pause.
            for(int i=0 ; i < gaRetryCount ;i++)
            {
                LOGGER.info("NS--> AttachToGrid retry=" + i);
                try
                {
                    String response = (String) getDataFromAdmin("/attachToGrid.do", params, DCConstants.SERVERAUTHID);

                    if(!CommonUtil.isEmpty(response))
                    {
                        if(response.equals("success"))
                        {
                            LOGGER.info("NS--> Successfully attached to grid.");
                            changeProvisionStatus();
                            return true;
                        }
                        else if(response.equals("falied"))
                        {
                            LOGGER.severe("NS--> Response from admin server for attachToGrid is " + response);
                        }
                        else
                        {
                            LOGGER.severe("NS--> Invalid response from admin server for attachToGrid. Response:" + response);
                        }
                    }
                    else
                    {
                        LOGGER.severe("NS--> Response for attachToGrid is null | empty.");
                    }
                }
                catch(Exception e)
                {
                    LOGGER.log(Level.SEVERE, "NS--> Error while calling attachToGrid. \n", e);
                }
                // Every failed try waits: getDataFromAdmin answers null rather than throwing
                if(i < gaRetryCount - 1)
                try{Thread.sleep(gaRetryInterval);}catch(Exception e1){}
            }
        }
        catch(Exception e)
        {
            LOGGER.log(Level.SEVERE, "NS--> Error inside attachToGrid. \n", e);
        }
        return false;
    }

	/**
	 * Sends only the cluster, authenticated with the grid access key, and returns true on the
	 * first reply exactly "success"; otherwise the retry pattern matches attachToGrid.
	 */
	public static boolean detachFromGrid(int type, Map<String, String> provMap)
	{
        try
        {
            Hashtable<String, String> params = new Hashtable<String, String>();
            params.put("cluster", cluster);

            for(int i=0 ; i < gaRetryCount ; i++)
            {
                try
                {
                    String response = (String) getDataFromAdmin("/detachFromGrid.do", params, DCConstants.GACAUTHID);

                    if(!CommonUtil.isEmpty(response))
                    {
                        if(response.equals("success"))
                        {
                            LOGGER.severe("NS--> Successfully detached from grid.");
                            return true;
                        }
                        else if(response.equals("falied"))
                        {
                            LOGGER.severe("NS--> Response from admin server for detachFromGrid is " + response);
                        }
                        else
                        {
                            LOGGER.severe("NS--> Invalid response from admin server for detachFromGrid. Response:" + response);
                        }
                    }
                    else
                    {
                        LOGGER.severe("NS--> Response for detachFromGrid is null | empty.");
                    }
                }
                catch(Exception e)
                {
                    LOGGER.log(Level.SEVERE, "NS--> Error inside detachFromGrid. \n", e);
                }
                // Every failed try waits: getDataFromAdmin answers null rather than throwing
                if(i < gaRetryCount - 1)
                try{Thread.sleep(gaRetryInterval);}catch(Exception e1){}
            }
        }
        catch(Exception e)
        {
            LOGGER.log(Level.SEVERE, "NS--> Error inside detachFromGrid. \n", e);
        }
        return false;
    }

	/**
	 * Same retry loop as detachFromGrid against the prepared-state endpoint; true only on a
	 * "success" reply within gaRetryCount attempts.
	 */
	public static boolean notifyPreparedState()
	{
        try
        {
            Hashtable<String, String> params = new Hashtable<String, String>();
            params.put("cluster", cluster);

            for(int i=0 ; i < gaRetryCount ;i++)
            {
                try
                {
					String response = (String) getDataFromAdmin("/notifyPreparedState.do", params, DCConstants.GACAUTHID);

                    if(!CommonUtil.isEmpty(response))
                    {
                        if(response.equals("success"))
                        {
                            LOGGER.info("NS--> Successfully changed to prepared state.");
                            return true;
                        }
                        else if(response.equals("falied"))
                        {
                            LOGGER.severe("NS--> Response from admin server for notifyPreparedState is " + response);
                        }
                        else
                        {
                            LOGGER.severe("NS--> Invalid response from admin server for notifyPreparedState. Response:" + response);
                        }
                    }
                    else
                    {
                        LOGGER.severe("NS--> Response for notifyPrepareState is null | empty.");
                    }
                }
                catch(Exception e)
                {
                    LOGGER.log(Level.SEVERE, "NS--> Error inside notifyPreparedState. \n", e);
                }
                // Every failed try waits: getDataFromAdmin answers null rather than throwing
                if(i < gaRetryCount - 1)
                try{Thread.sleep(gaRetryInterval);}catch(Exception e1){}
            }
        }
        catch(Exception e)
        {
            LOGGER.log(Level.SEVERE, "NS--> Error inside notifyPreparedState. \n", e);
        }
        return false;
    }

	/**
	 * Defaults to addresses without ports.
	 */
	public static Hashtable<String, List<String>> getIpsOfACluster(String clusterName)
    {
		return getIpsOfACluster(clusterName, false);
    }

	/**
	 * The result starts as an empty Hashtable and is replaced only by a Hashtable reply, so
	 * callers get an empty table, not null, on a String reply, a null reply or an error.
	 */
	public static Hashtable<String, List<String>> getIpsOfACluster(String clusterName, boolean withPort)
	{
		Hashtable<String, List<String>> ips = new Hashtable<String, List<String>>();
		try
		{
			Hashtable<String, String> params = new Hashtable<String, String>();
			params.put("withport", ""+withPort);
			params.put("clustername", clusterName);
			params.put("cluster", getCluster());
			Object response = getDataFromAdmin("/getserverips.do", params, DCConstants.GACAUTHID);

			if(response instanceof Hashtable)
			{
				ips = (Hashtable)response;
			}
			else if(response instanceof String)
			{
				LOGGER.info("NS--> Invalid response for getIpsOfACluster. Response: " + response);
			}
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "NS--> Error inside getIpsOfACluster. Cluster: " + clusterName + ". \n", e);
		}
		return ips;
	}

    public static Hashtable<String, Hashtable<String, String>> getIpsOfAClusterWithPosition(String clusterName)
    {
        return getIpsOfAClusterWithPosition(clusterName, false, true);
    }

    public static Hashtable<String, Hashtable<String, String>> getIpsOfAClusterWithPosition(String clusterName, boolean withPort)
    {
        return getIpsOfAClusterWithPosition(clusterName, withPort, true);
    }
    
    /**
     * Adds opr=getposition and the selfconn flag to the same endpoint that getIpsOfACluster uses;
     * as there, a reply that is not a Hashtable leaves the empty table.
     */
    public static Hashtable<String, Hashtable<String, String>> getIpsOfAClusterWithPosition(String clusterName, boolean withPort, boolean isSelfConnEnabled)
    {
       Hashtable<String, Hashtable<String, String>> ipsWithPosition = new Hashtable<String, Hashtable<String, String>>();
        try
        {
            Hashtable<String, String> params = new Hashtable<String, String>();
            params.put("opr", "getposition");
            params.put("withport", String.valueOf(withPort));
            params.put("clustername", clusterName);
            params.put("selfconn", String.valueOf(isSelfConnEnabled));
            params.put("cluster", getCluster());
            Object response = getDataFromAdmin("/getserverips.do", params, DCConstants.GACAUTHID);

            if(response instanceof Hashtable)
            {
                ipsWithPosition = (Hashtable)response;
            }
            else if(response instanceof String)
            {
                LOGGER.info("NS--> Invalid response for getIpsOfAClusterWithPosition. Response: " + response);
            }
        }
        catch(Exception e)
        {
            LOGGER.log(Level.SEVERE, "NS--> Error inside getIpsOfAClusterWithPosition. Cluster: " + clusterName + ". \n", e);
        }
        return ipsWithPosition;
	}

	public static Hashtable<String, List<String>> getIpsOfAServer(String servertype)
    {
		return getIpsOfAServer(servertype, false);
    }

	/**
	 * The servertype parameter shadows the static field of the same name, so the requested type is
	 * what is sent.
	 */
	public static Hashtable<String, List<String>> getIpsOfAServer(String servertype, boolean withPort)
	{
		Hashtable<String, List<String>> ips = new Hashtable<String, List<String>>();
		try
		{
			Hashtable<String, String> params = new Hashtable<String, String>();
			params.put("withport", ""+withPort);
			params.put("cluster", cluster);
			params.put("servertype", servertype);

			Object response = getDataFromAdmin("/getserverips.do", params, DCConstants.GACAUTHID);

			if(response instanceof Hashtable)
			{
				ips = (Hashtable<String, List<String>>)response;
			}
			else if(response instanceof String)
			{
				LOGGER.info("NS--> Invalid response for getIpsOfAServer. Response: " + response);
			}
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "NS--> Error inside getIpsOfAServer. Servertype: " + servertype + ". \n", e);
		}
		return ips;
	}

	/**
	 * Returns an empty list unless the admin replies with a List.
	 */
	public static List<String> getAllowedIpsOfACluster(String clusterName)
    {
		List<String> ips = new ArrayList<String>();
		try
		{
			Hashtable<String, String> params = new Hashtable<String, String>();
			params.put("cluster", getCluster());
			params.put("clustername", clusterName);
			Object response = getDataFromAdmin("/getallowedips.do", params, DCConstants.GACAUTHID);

			if(response instanceof List)
			{
				ips = (List) response;
			}
			else if(response instanceof String)
			{
				LOGGER.info("NS--> Invalid response for getAllowedIpsOfACluster. Response: " + response);
			}
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "NS--> Error inside getAllowedIpsOfACluster. Servertype: " + servertype + ". \n", e);
		}
		return ips;
    }

	public static Hashtable<String, Object> getIpsOfAServerWithPosition(String serverType)
    {
		return getIpsOfAServerWithPosition(serverType, false);
    }

	/**
	 * Returns an empty table unless the admin replies with a Hashtable.
	 */
	public static Hashtable<String, Object> getIpsOfAServerWithPosition(String serverType, boolean withPort)
	{
		Hashtable<String, Object> ipsWithPosition = new Hashtable<String, Object>();
		try
		{
			Hashtable<String, String> params = new Hashtable<String, String>();
			params.put("opr", "getposition");
			params.put("withport", ""+withPort);
			params.put("cluster", getCluster());
			params.put("servertype", serverType);
			Object response = getDataFromAdmin("/getserverips.do", params, DCConstants.GACAUTHID);

			if(response instanceof Hashtable)
			{
				ipsWithPosition = (Hashtable)response;
			}
			else if(response instanceof String)
			{
				LOGGER.info("NS--> Invalid response for getIpsOfAServerWithPosition. Response: " + response);
			}
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "NS--> Error inside getIpsOfAServerWithPosition. ServerType: " + serverType + ". \n", e);
		}
		return ipsWithPosition;
	}

	/**
	 * Retries like attachToGrid, with the grid access key; the success reply is "success" and any
	 * other reply is logged and retried.
	 */
	public static boolean abortAR(String activeReplacementIp)
    {
        try
        {
            Hashtable<String, String> params = new Hashtable<String, String>();
            params.put("cluster", cluster);
            params.put("ip", activeReplacementIp);

            for(int i=0 ; i < gaRetryCount ;i++)
            {
                try
                {
					String response = (String) getDataFromAdmin("/abortar.do", params, DCConstants.GACAUTHID);

                    if(!CommonUtil.isEmpty(response))
                    {
                        if(response.equals("success"))
                        {
                            LOGGER.severe("NS--> Successfully notified active replacement abort.");
                            return true;
                        }
                        else if(response.equals("failed"))
                        {
                            LOGGER.severe("NS--> Response from admin server for active replacement abort is " + response);
                        }
                        else
                        {
                            LOGGER.severe("NS--> Invalid response from admin server for active replacement abort. Response:" + response);
                        }
                    }
                    else
                    {
                        LOGGER.severe("NS--> Response for active replacement abort is null | empty.");
                    }
                }
                catch(Exception e)
                {
                    LOGGER.log(Level.SEVERE, "NS--> Error inside active replacement abort. \n", e);
                }
                // Every failed try waits: getDataFromAdmin answers null rather than throwing
                if(i < gaRetryCount - 1)
                try{Thread.sleep(gaRetryInterval);}catch(Exception e1){}
            }
        }
        catch(Exception e)
        {
            LOGGER.log(Level.SEVERE, "NS--> Error inside active replacement abort. \n", e);
        }
        return false;
    }
    
    /**
     * Dispatches admin-pushed operations by the numeric opr header. PROVISION, GO_GACKEY and
     * REASSOCIATE check the offered key by asking the admin, because the key may not be stored
     * yet; most other operations compare the x-gackey header against the stored key.
     * ACTIVITY_MONITOR and TAKEOVER_OPERATION do not consult the stored key, and takeover forwards
     * the caller's server key to the DR admin instead. Unless a branch returns, the result is
     * false.
     */
    public static boolean handleGridOperation(Map<String, String> header, Map<String, String> params)
    {
        int opr = 0;
        int eventType = 0;
        long stime = System.currentTimeMillis();

        try
        {
            // A missing or non-numeric opr throws here, leaving opr at 0, so the finally block
            // records the operation as 0.
            opr = Integer.parseInt(header.get("opr"));

            if(opr == DCConstants.PROVISION)
            {
                String serverKey = header.get("x-serverseckey");

                if(validateAuthKey(params.get("x-gackey"), serverKey))
                {
                    // The key is stored before the isAssociated check, so an associated server
                    // keeps the new key while skipping provisioning.
                    gridAccessKey = params.get("x-gackey");

                    if(isAssociated)
                    {
                        return true;
                    }

                    int provType = Integer.parseInt(params.get("prov-type"));
                    String provMap = params.get("prov-map");
                    return provisionHandler.handleProvision(opr, provType, provMap);
                }
                else
                {
                    LOGGER.severe("NS--> GridAccessKey is not valid. Terminating provision operation.");
                }
            }
            else if(opr == DCConstants.GO_GACKEY)
            {
                String serverKey = header.get("x-serverseckey");

                if(validateAuthKey(params.get("x-gackey"), serverKey))
                {
                    gridAccessKey = params.get("x-gackey");

                    LOGGER.info("NS--> Successfully stored GACKey");

                    // External DCs also receive a stats access key here; an empty one is only
                    // logged and the operation still succeeds.
                    if(isExternal())
                    {
                        String statsAccessKey = params.get("x-statsackey");
                        if(!CommonUtil.isEmpty(statsAccessKey))
                        {
                            StatsDispatchManager.setStatsAccessKey(statsAccessKey);
                            LOGGER.info("NS--> Successfully stored Stats AccessKey");
                        }
                        else
                        {
                            LOGGER.info("NS--> Stats AccessKey is empty.");
                            return true;
                        }
                    }
                    return true;
                }
                else
                {
                    LOGGER.severe("NS--> GridAccessKey is not valid.");
                }
            }
            else if(opr == DCConstants.GRIDEVENT)
            {
                if(verifyGridAccessKey(header.get("x-gackey")))
                {
                    eventType = Integer.parseInt(params.get("event-type"));
                    String eventValue = params.get("event-value");

                    return handleGridEvent(eventType, eventValue);
                }
                else
                {
                    LOGGER.severe("NS--> GridAccessKey is not valid. Terminating GridEvent operation.");
                }
            }
            else if(opr == DCConstants.CONFCHANGE)
            {
                if(verifyGridAccessKey(header.get("x-gackey")))
                {
                    return handleConfChange(params.get("conf-type"), params.get("conf-value"));
                }
                else
                {
                    LOGGER.severe("NS--> GridAccessKey is not valid. Terminating confchange operation.");
                }
            }
            else if(opr == DCConstants.DEPROVISION)
            {
                if(verifyGridAccessKey(header.get("x-gackey")))
                {
                    int provType = Integer.parseInt(params.get("deprov-type"));
                    String provMap = params.get("deprov-map");
                    return provisionHandler.handleProvision(opr, provType, provMap);
                }
                else
                {
                    LOGGER.severe("NS--> GridAccessKey is not valid. Terminating deprovision operation.");
                }
            }
            else if(opr == DCConstants.TRACECONF)
            {
                if(verifyGridAccessKey(header.get("x-gackey")))
                {
                    return updateTraceConf(params.get("trace"));
                }
                else
                {
                    LOGGER.severe("NS--> GridAccessKey is not valid. Terminating traceconf operation.");
                }
            }
			else if(opr == DCConstants.DISSOCIATE)
			{
				if(verifyGridAccessKey(header.get("x-gackey")))
				{
					// Only the QOS dispatcher stops; the stored keys and registered handlers stay
					// as they are.
					QOSClient.stopQOSDispatcher();
					return true;
				}
	            else
	            {
	                LOGGER.severe("NS--> GridAccessKey is not valid. Terminating dissociate operation.");
	            }
			}
			else if(opr == DCConstants.REASSOCIATE)
			{
				// dc.conf is reloaded first so the server key checked below is the value now in
				// the file; after the key is accepted, loadConf repeats the full startup sequence
				// of association, dispatcher start and conf load.
				if(loadDCConf())
				{
					if(validateAuthKey(params.get("x-gackey"), serverSecKey))
					{
						gridAccessKey = params.get("x-gackey");
						return loadConf();
					}
					else
					{
						LOGGER.severe("NS--> GridAccessKey is not valid. Terminating re-associate operation.");
					}
				}
                else
                {
                    LOGGER.severe("NS--> Failed to load DC Conf. Unable to re-associate with admin server.");
                }
			}
			else if(opr == DCConstants.MITIGATION)
			{
				if(verifyGridAccessKey(header.get("x-gackey")))
				{
					return updateMitigationConf(params.get("mitigationconf"));
				}
                else
                {
                    LOGGER.severe("NS--> GridAccessKey is not valid. Terminating mitigation operation.");
                }
			}
            else if(opr == DCConstants.SHAREDCONF)
            {
                if(verifyGridAccessKey(header.get("x-gackey")))
                {
                    return updateSharedConf(params.get("sharedconf"));
                }
                else
                {
                    LOGGER.severe("NS--> GridAccessKey is not valid. Terminating sharedconf operation.");
                }
            }
			else if(opr == DCConstants.IMPORTCONF)
			{
				if(verifyGridAccessKey(header.get("x-gackey")))
				{
					return handleImportConf(params.get("conflist"), params.get("username"));
				}
	            else
	            {
	                LOGGER.severe("NS--> GridAccessKey is not valid. Terminating importconf operation.");
	            }
			}
			else if(opr == DCConstants.PREPAREFORKILL)
			{
                if(verifyGridAccessKey(header.get("x-gackey")))
                {
                    int provType = Integer.parseInt(params.get("prov-type"));
                    String provMap = params.get("prov-map");
                    return provisionHandler.handleProvision(opr, provType, provMap);
                }
	            else
	            {
	                LOGGER.severe("NS--> GridAccessKey is not valid. Terminating prepare for kill operation.");
	            }
			}
            else if(opr == DCConstants.GO_SERVICESMAP)
            {
                if(verifyGridAccessKey(header.get("x-gackey")))
                {
                    // The service map arrives as serialized text and is decoded into per-service
                    // tables before conversion.
                    return handleServicesMap((Map<String, Hashtable<String, Object>>)HttpDataWraper.getObject(params.get("servicemap")));
                }
                else
                {
                    LOGGER.severe("NS--> GridAccessKey is not valid. Terminating servicemap operation.");
                }
            }
			else if(opr == DCConstants.INFLUXCONF)
			{
				if(verifyGridAccessKey(header.get("x-gackey")))
				{
					String influxInventory = params.get("influxinventory");	
					// The decoded map replaces the influx inventory that loadDCConf built from
					// dc.conf.
					Map<String , String> influxInventoryMap = (Map<String, String>) HttpDataWraper.getObject(influxInventory);
					return StatsConf.initialiseInfluxInventory(influxInventoryMap);
				}
				else
				{
					LOGGER.severe("NS--> GridAccessKey is not valid for influx conf update operation.");
				}
			}
			else if(opr == DCConstants.WMSLOGGER_CF_OPERATION)
            {
                if(verifyGridAccessKey(header.get("x-gackey")))
                {
                    return CassandraUtil.cleanup();
                }
                else    
                {
					// A rejected key on this path is also counted as an error in stats, besides
					// being logged.
					StatsDB.recordError(ComponentConstants.WMSLOGGER_ENUM.getModuleCode(), ComponentConstants.WMSLOGGER_ENUM.ERROR_VALIDATE_GACKEY.getErrorCode(), 1L);
                    LOGGER.severe("YG --> Grid Access Key is not valid for cassandra cf cleanup operation.");
                } 
			}
			else if(opr == DCConstants.GO_VERSION_CHANGE)
            {
                if(verifyGridAccessKey(header.get("x-gackey")))
                {
                    return handleVersioningChange(params.get("label"), params.get("versiondata"));
                }
                else
                {
					LOGGER.severe("NS--> GridAccessKey is not valid for Versioning operation.");
				}
			}
			else if(opr == DCConstants.ACTIVITY_MONITOR)
			{
				LOGGER.info("PS --> Trigger Activity Stats From Admin. Opr: " + opr);
				// Runs without a grid access key check.
				return ActivityMonitorRuntime.triggerActivityStatsFromAdmin();
			}
            else if(opr == DCConstants.TAKEOVER_OPERATION)
            {
                LOGGER.info("TakeOver--> TakeOver Initiated.");
                return handleTakeOver(header.get("x-serverseckey"));
            }
			else if(opr == DCConstants.GO_BUNDLE_OPERATION)
			{
				// Both a registered bundle handler and a matching key are needed; if either is
				// missing the operation returns false.
				if(bundleHandler != null && verifyGridAccessKey(header.get("x-gackey")))
				{
					return bundleHandler.handleBundleEvent(params);
				}
                else
                {
					LOGGER.severe("MK --> BundleHandler is not initialized");
				}
			}
			else
			{
				LOGGER.severe("NS--> Invalid operation. Opr: " + opr);
			}
        }
        catch(Exception e)
        {
            LOGGER.log(Level.SEVERE, "NS--> Error inside handleGridOperation. ", e);
        }
		finally
		{
			// Runs on every path, including failures, recording one count per call with its
			// duration in milliseconds; eventType is non-zero only when a GRIDEVENT parsed its
			// event type.
			StatsDB.addData("gridoperation", DCConstants.getGridOprString(opr, eventType), getCluster(), 1, System.currentTimeMillis() - stime);
		}

        return false;
    }

	/**
	 * For "all", serverconf-list names the confs to apply in order; "_traceconf,stats" applies
	 * trace first, then stats. The per-conf results are ignored and true is returned once the loop
	 * finishes, but an exception thrown by any conf stops the rest and returns false. "stats"
	 * alone returns StatsConf's status, and any other conf name returns false.
	 */
	private static boolean handleConfChange(String confName, String confValue)
	{
		try
		{
			Map<String, Object> confProp = (Map<String, Object>)HttpDataWraper.getObject(confValue);

			if(confName.equals("all"))
			{
				// The list is split on commas without trimming, so "a, b" yields a second name "
				// b" that matches no branch and goes to the conf handler.
				String[] confList = ((String)confProp.get("serverconf-list")).split(",");
				for(String confname : confList)
				{
					String props = (String)confProp.get(confname);

					if(confname.equals("_traceconf"))
					{
						updateTraceConf(props);
					}
					else if(confname.equals("_mitigationconf"))
					{
						updateMitigationConf(props);
					}
                    else if(confname.equals("_sharedconf"))
                    {
                        updateSharedConf(props);
                    }
					else if(confname.equals("stats"))
					{
						// Stats storage is initialized and the pid reported only when the new
						// stats conf enables stats.
						StatsConf.initialize((Hashtable)HttpDataWraper.getObject(props));

						if(StatsConf.isStatsEnabled())
						{
							StatsDB.initialize();
							punchPidStats();

							if(bciDisabled)
							{
								LOGGER.info("SH BCI --> BCI Disabled");
								StatsDB.addData("bci_disabled", getCluster(), "Disabled", 1);
							}
							else
							{
								LOGGER.info("SH BCI --> BCI enabled");
								StatsDB.addData("bci_disabled", getCluster(), "Enabled", 1);
							}
						}
					}
					else if(confname.equals("_wmssecurityconf"))
					{
						WMSSecurityUtil.initialize(props);
						LOGGER.log(Level.INFO, "NS--> WMSSecurityUtil conf initialized.");
					}
					else if(confname.equals("wcpprops"))
					{
						WCPConfManager.setWCPProps(props);
						LOGGER.log(Level.INFO, "NS--> WCPSecurity conf initialized.");
					}
					else if(confname.equals("mdckms"))
					{
						MultiDCKeyMgmtConfHandler.setProps(props);
						LOGGER.log(Level.INFO, "NS--> MultiDCKeyMgmtHandler conf initialized");
					}
					else if(confname.equals("wmslogger"))
					{
						WmsLogger.handleConfChanges(props);
					}
					else if(confname.equals("_proxyconf"))
					{
						ProxyConfManager.initialise(props);
					}
					else if(confname.equals("_inventoryinfo"))
					{
						// The isdynamicchange flag is read from the outer conf map, not from the
						// inventory conf text.
						TPInventoryManager.handleInventoryConf(props, Boolean.parseBoolean((String) confProp.get("isdynamicchange")));
					}
					else if(confname.equals("_vipinfo"))
					{
						storeVipInfo(props);
					}
					else if(confname.equals("_wmsdcinfo"))
                    {
                        try
                        {
                            Hashtable<String, Hashtable<String,ArrayList<String>>> wmsDCMap = (Hashtable<String, Hashtable<String, ArrayList<String>>>)HttpDataWraper.getObject(props);
                            updateWMSDCInfo(wmsDCMap);

                            LOGGER.log(Level.INFO, "WMSDC--> WMSDC updated.");
                        }
                        catch(Exception e)
                        {
                            LOGGER.log(Level.SEVERE, "WMSDC--> Exception while updating WMSDC Info. props: " + props, e);
                        }
                    }
					else if(confHandler != null)
					{
						// A conf name of the form "name=path" also carries the file path of the conf
						String[] confNameArray = confname.split("=");
						// Only a name with exactly one "=" is split; "app.conf=sub/app.conf"
						// registers path "sub/app.conf" for "app.conf", while a name with two "="
						// is used whole.
						if(confNameArray.length == 2)
						{
							String filePath = confNameArray[1];
							confname = confNameArray[0];
							confHandler.setFilePath(confname, filePath);
						}

						// An empty conf text gives an empty Hashtable, so the handler is still
						// told about the conf.
						Hashtable propsMap = !CommonUtil.isEmpty(props) ? (Hashtable)HttpDataWraper.getObject(props) : new Hashtable();
						confHandler.handleConfChange(confname, propsMap);
						// The path is removed right after the call, so it applies only to this
						// conf change.
						confHandler.removeFilePath(confname);
					}
				}
				return true;
			}
			else if(confName.equals("stats"))
			{
				// In this form the stats conf sits under the "stats" key of the decoded map as a
				// Hashtable.
				boolean status = StatsConf.initialize((Hashtable) confProp.get(confName));
				if(StatsConf.isStatsEnabled())
				{
					StatsDB.initialize();
					punchPidStats();
				}
				return status;
			}
		}
		catch(Exception e)
        {
            LOGGER.log(Level.SEVERE, "NS--> Error inside handleConfChange. ConfName: " + confName + "  ConfValue: " + confValue + "\n", e);
        }
        return false;
	}

	/**
	 * A value that fails to parse or cast leaves the previous vipInfo in place.
	 */
	private static void storeVipInfo(String props)
	{
		try
		{
			LOGGER.info("VIP--> vipInfo: " + props);
			vipInfo = (Map<String,Object>) HttpDataWraper.getObject(props);
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "VIP--> Exception while storing VIP Info, vipInfo: " + vipInfo, e);
		}
	}

	/**
	 * Returns null when no "vip_list" entry exists.
	 */
	public static List<String> getVipList()
	{
		try
		{
			return (List<String>) vipInfo.get("vip_list");
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "VIP--> Exception while getting VIP List for cluster: " + getCluster(), e);
		}
		return null;
	}

	public static List<String> getPbrVipList()
	{
		try
		{
			return (List<String>) vipInfo.get("pbrvip_list");
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "VIP--> Exception while getting PBR VIP List for cluster: " + getCluster(), e);
		}
		return null;
	}

	/**
	 * Falls back to returning the VIP itself when vipInfo is empty, when the VIP has no domain, or
	 * on any error such as a missing vip_domain_info map; with vip_domain_info {"v1": "d1"}, "v1"
	 * gives "d1" and "v2" gives "v2".
	 */
	public static String getDomain(String vip)
	{
		try
		{
			if(CommonUtil.isEmpty(vipInfo))
			{
				LOGGER.warning("VIP--> vipInfo: Empty");
				return vip;
			}

			Map<String, String> vipDomainInfo = (Map<String,String>) vipInfo.get("vip_domain_info");
			if(vipDomainInfo.containsKey(vip))
			{
				return vipDomainInfo.get(vip);
			}
			LOGGER.warning("VIP--> Domain not found for VIP: " + vip);
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "VIP--> Exception while getting Domain for VIP: " + vip, e);
		}
		return vip;
	}

	/**
	 * Same lookup and fallbacks as getDomain, using pbrvip_domain_info.
	 */
	public static String getPbrDomain(String pbrVip)
	{
		try
		{
			if(CommonUtil.isEmpty(vipInfo))
			{
				LOGGER.warning("VIP--> vipInfo: Empty");
				return pbrVip;
			}

			Map<String, String> vipDomainInfo = (Map<String,String>) vipInfo.get("pbrvip_domain_info");
			if(vipDomainInfo.containsKey(pbrVip))
			{
				return vipDomainInfo.get(pbrVip);
			}
			LOGGER.warning("VIP--> Domain not found for PBR VIP: " + pbrVip);
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "VIP--> Exception while getting Domain for PBR VIP: " + pbrVip, e);
		}
		return pbrVip;
	}

	/**
	 * Takes the text before "@" in the runtime bean's name, so "1234@host" reports pid "1234". On
	 * failure "ERR" is recorded and the flag stays set, so the next stats initialization tries
	 * again.
	 */
	private static void punchPidStats()
	{
		if(isPidStatsNeeded)
		{
			try
			{
				RuntimeMXBean bean = ManagementFactory.getRuntimeMXBean();
				String pid = bean.getName().split("@")[0]; 
				StatsDB.addDataInstant(System.currentTimeMillis(), "pidstats", getServertype(), pid);
				isPidStatsNeeded = false;
			}
			catch(Exception e)
			{
				StatsDB.addDataInstant(System.currentTimeMillis(), "pidstats", getServertype(), "ERR");
				LOGGER.log(Level.SEVERE, "PS --> Exception while finding pid", e);
			}
		}
	}
	
    /**
     * Wraps each entry in a WmsService and passes the table to the conf handler, which must be
     * registered; a failure propagates to handleGridOperation, which logs it and returns false.
     */
    private static boolean handleServicesMap(Map<String, Hashtable<String, Object>> servicesMap)
    {
        Hashtable<String, WmsService> servicesData = new Hashtable<String, WmsService>();
        for(Map.Entry<String, Hashtable<String, Object>> serviceSet : servicesMap.entrySet())
        {
            servicesData.put(serviceSet.getKey(), new WmsService(serviceSet.getValue()));
        }
        return confHandler.handleServicesMap(servicesData);
    }

	/**
	 * Names without "/" are read from <server.home>/conf, so "a.conf" reads conf/a.conf while
	 * "x/b.conf" reads <server.home>/x/b.conf. Files that fail to load are skipped with a warning,
	 * the rest are sent as conf-map, and true is returned whatever the admin replies.
	 */
	private static boolean handleImportConf(String confList, String userName)
	{
		FileInputStream input = null;
		Map<String,Properties> totalConfMap = new HashMap<String,Properties>();

		try
		{
			List<String> serverConfList = CommonUtil.getList(confList);
			String serverHome = System.getProperty("server.home");

			for(String confName : serverConfList)
			{
				try
				{
					Properties prop = new Properties();

					if(!confName.contains("/"))
					{
						input = new FileInputStream(serverHome + File.separator + "conf" + File.separator + confName);
					}
					else
					{
						input = new FileInputStream(serverHome + File.separator + confName);
					}

					prop.load(input);
					totalConfMap.put(confName,prop);
				}
				catch(Exception e)
				{
					LOGGER.warning("NS--> Error while laoding this file: "+confName);
				}
				finally
				{
					if(input != null)
					{
						try
						{
							input.close();
						}
						catch(Exception e)
						{
							LOGGER.log(Level.SEVERE, "", e);
						}
					}
				}
			}

			Hashtable<String, String> params = new Hashtable<String, String>();
			params.put("cluster", cluster);
			params.put("username", userName);
			params.put("conf-map", HttpDataWraper.getString(totalConfMap));
			String response = (String) getDataFromAdmin("/importConf.do", params, DCConstants.GACAUTHID);
			LOGGER.info("NS--> Response from admin for import conf call; confList="+ confList+ " response=" + response);
			return true;
		}
		catch(Exception e)
        {
            LOGGER.log(Level.SEVERE, "NS--> Error inside handle import conf. ConfList: " + confList + " \n", e);
        }
        finally
        {
            if(input != null)
            {
                try{input.close();}catch (Exception e){}
            }
        }
		return false;
	}

	/**
	 * Routes a grid event by type: CDCHANGE to the distribution managers, NOTIFICATION and
	 * SWITCHMODE to the grid event handler, NBMCHANGE to the NBM handler; events whose handler is
	 * missing are dropped with a log entry.
	 */
	private static boolean handleGridEvent(int eventType, String eventValue)
	{
		try
		{
			if(eventType == DCConstants.CDCHANGE)
			{
				return handleCDChange(eventValue);
			}
			else if(eventType == DCConstants.NOTIFICATION)
			{
				if(geHandler != null)
				{
					return geHandler.handleNotification(eventValue);
				}
				else
				{
					LOGGER.info("NS--> GridEventHandler is null. Dropping the event for NOTIFICATION");
				}
			}
			else if(eventType == DCConstants.SWITCHMODE)
			{
                if(geHandler != null)
                {
                    Map<String, String> message = (Map<String, String>)HttpDataWraper.getObject(eventValue);
                    return geHandler.handleSwitch(message);
                }
				else
				{
					LOGGER.info("NS--> GridEventHandler is null. Dropping the event for SWITCHMODE;");
				}
			}
            else if(eventType == DCConstants.NBMCHANGE)
            {
                if(nbmHandler != null)
                {
                    nbmHandler.updateNBM((Map<String, Map<String, Map<String, Long>>>)HttpDataWraper.getObject(eventValue));
                    LOGGER.info("NS--> Update NBM for --> "+eventValue);
                }
                else
                {
                    LOGGER.severe("NS--> nbmHandler is not registered");
                }
            }
			else
			{
				LOGGER.severe("NS--> Invalid GridEvent type. Type: " + eventType);
			}
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "NS--> Error inside handle GridEvent. \n", e);
		}
		return false;
	}

	/**
	 * Decodes the serialized distribution payload before handing it to the Hashtable form.
	 */
	private static boolean handleCDChange(String cdData)
	{
		Hashtable cdDetailsMap = (Hashtable) HttpDataWraper.getObject(cdData);
		return handleCDChange(cdDetailsMap);
	}

	/**
	 * The payload carries dcid, cdname, servingmode and cddetails, the last mapping each cluster
	 * to serialized details whose "type" is wch, ipm or geo. Current state is set on the manager
	 * only for this DC's own payloads, while the change callbacks run for any DC. Returns true
	 * once every cluster is processed, and an exception in one entry stops the rest and returns
	 * false.
	 */
	private static boolean handleCDChange(Hashtable cdDetailsMap)
	{
		try
        {
			LOGGER.info("UM-->CD  : " + cdDetailsMap + " clusterName : " + cdDetailsMap.get("cluster"));
        	String dcid = (String) cdDetailsMap.get("dcid");
            String cdName = (String) cdDetailsMap.get("cdname");

			try
			{
			    // Serving-mode failures are caught separately so they do not stop the distribution
			    // update below.
			    Hashtable<String, String> servingModeMap = (Hashtable<String, String>) cdDetailsMap.get("servingmode");	
				if(dcid.equals(getDCId()))
				{
					ServingMode.addRecords(servingModeMap);
				}
			}
			catch(Exception ex)
			{
				LOGGER.log(Level.SEVERE, "NS--> Error while handling serving mode. cdData="+cdDetailsMap+"\n", ex);
			}

            Map<String, String> cdDetails = (Hashtable<String, String>) cdDetailsMap.get("cddetails");
		    for(String clusterName : cdDetails.keySet())
            {
				Hashtable cdDetail = (Hashtable) HttpDataWraper.getObject(cdDetails.get(clusterName));
				String dType = (String) cdDetail.get("type");
				String filter = null;
				if(cdDetail.containsKey("filter"))
				{
					filter = (String) cdDetail.get("filter");
				}
				if("wch".equals(dType))
				{
					Map<String, WCH> wchMap = new HashMap<String, WCH>();
					// The "cur" map is required, while "prv" is added only when present, so
					// handlers may receive a map without a previous entry.
					JSONObject curRCDMap = new JSONObject((Hashtable)cdDetail.get("cur"));
					WCH curWCH =  new WCH(curRCDMap);
                    wchMap.put("cur",curWCH);

					if(cdDetail != null && cdDetail.containsKey("prv"))
					{
						JSONObject prvRCDMap = new JSONObject((Hashtable)cdDetail.get("prv"));
						WCH prvWCH = new WCH(prvRCDMap);
						wchMap.put("prv",prvWCH);
					}

                    DistributionManager dManager = cdManagerMap.get(cdName);
					if(dManager == null)
					{
					    LOGGER.severe("DistributionManager is not registered for the cdname="+cdName);
					    continue;
					}
					if(dcid.equals(getDCId()))
					{
						dManager.setCurrentWCH(clusterName, curWCH);
					}
					dManager.addRecentCDList(clusterName, cdDetails.get(clusterName));
					dManager.handleCDChange(dcid, clusterName, wchMap, filter);
				}
				else if("ipm".equals(dType))
				{
					// Concatenating with "" accepts the version whether it arrived as a number or
					// as text.
					long version = Long.parseLong(""+cdDetail.get("rcv"));
					Map<String, Integer> ipMap = (Map<String, Integer>)cdDetail.get("ips");
					IPMap ipMapObj = null;
					// The reason is optional and picks which IPMap constructor is used.
					Integer reason = cdDetail.get("reason") == null ? null : Integer.valueOf(String.valueOf(cdDetail.get("reason")));
					if(reason == null)
					{
						ipMapObj = new IPMap(version, ipMap);
					}
					else
					{
						ipMapObj = new IPMap(version, ipMap, reason);
					}
			
                    DistributionManager dManager = cdManagerMap.get(cdName);
					if(dManager == null)
					{
					    LOGGER.severe("DistributionManager is not registered for the cdname=" + cdName);
					    continue;
					}
					if(dcid.equals(getDCId()))
					{
						dManager.setCurrentIPMap(clusterName, ipMapObj);
					}
					dManager.handleIPMChange(dcid, clusterName, ipMapObj);
				}
				else if("geo".equals(dType))
				{
					long version = Long.parseLong(""+cdDetail.get("version"));
					GeoMap geoObj = new GeoMap(version, cdDetail);
					DistributionManager dManager = cdManagerMap.get(cdName);
					if(dManager == null)
					{
						LOGGER.severe("DistributionManager is not registered for the cdname=" + cdName);
						continue;
					}
					dManager.handleGeoChange(dcid, clusterName, geoObj);				
				}
				else
				{
					LOGGER.info("NS--> Un-supported distribution logic dtype="+ dType+" for cluster="+clusterName);
				}
            }
            return true;
        }
        catch(Exception e)
        {
            LOGGER.log(Level.SEVERE, "NS--> Error while handling CD Change. cdData="+cdDetailsMap+"\n", e);
        }
        return false;
	}

	/**
	 * Compares locally against the stored key; a null argument throws inside the try and returns
	 * false, and before any key is stored a non-null argument also fails.
	 */
	public static boolean verifyGridAccessKey(String gacKey)
	{
		try
		{
			if(gacKey.equals(gridAccessKey))
			{
				return true;
			}
			LOGGER.severe("NS--> GridAccessKey is not valid.");
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "NS--> Error while verifying grid access key. \n", e);
		}
		return false;
	}

	/**
	 * Asks the admin with the grid access key; only the exact reply "valid" passes, and a null
	 * reply fails inside the try and returns false.
	 */
	public static boolean verifySecondarySecKey(String secondarySecretKey)
	{
		if(CommonUtil.isEmpty(secondarySecretKey))
		{
		    LOGGER.severe("NS--> SecondarySecKey inside DC is null | empty.");
			return false;
		}

		try
		{
			Hashtable<String, String> params = new Hashtable<String, String>();
			params.put("cluster", cluster);
			params.put("x-secondaryseckey", secondarySecretKey);

			String response = (String) getDataFromAdmin("/verifyAccessKey.do", params, DCConstants.GACAUTHID);
			if(response.equals("valid"))
			{
				return true;
			}
			LOGGER.log(Level.SEVERE, "NS--> HACK attempt. Invalid SecondarySecKey.");
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "NS--> Error while verifying secondary secret key. \n", e);
		}
		return false;
	}

    /**
     * Checks a candidate grid access key by calling the admin with the candidate server key in
     * place; only the exact reply "valid" passes, and a null reply fails inside the try.
     */
    private static boolean validateAuthKey(String gacKey, String serSecKey)
    {
		String tempSSK = "";
        try
        {
			Hashtable<String, String> params = new Hashtable<String, String>();
			params.put("x-gackey", gacKey);
			params.put("cluster", cluster);
			// The given server key is used for the call and kept only if the admin accepts it
			tempSSK = serverSecKey;
			serverSecKey = serSecKey;
			
			String response = (String) getDataFromAdmin("/verifyAccessKey.do", params, DCConstants.SERVERAUTHID);
			if(response.equals("valid"))
			{
				return true;
			}
			LOGGER.log(Level.SEVERE, "NS--> HACK attempt. Provison request has been made with an invalid GAC key.");
        }
        catch(Exception e)
        {
            LOGGER.log(Level.SEVERE, "NS--> Error while validating AuthKey. \n", e);
        }
		serverSecKey = tempSSK;
        return false;
    }

	/**
	 * Records the current time on every call, whichever status is passed.
	 */
	public static void setServerStartStatus(boolean status)
	{
		serverStartStatus = status;
		machineUpTime = System.currentTimeMillis();
	}

	public static boolean getServerStartStatus()
	{
		return serverStartStatus;
	}

	/**
	 * The LinkedHashMap keeps the results in the order the commands were given, and the commands
	 * run one at a time.
	 */
	public static LinkedHashMap<String, CommandExecutionInfo> executeCommand(LinkedHashMap<String, Hashtable<String, String>> exeCommandDetails)
	{
		LinkedHashMap<String, CommandExecutionInfo> responseMap = new LinkedHashMap<String, CommandExecutionInfo>();
		for(String command : exeCommandDetails.keySet())
		{
			responseMap.put(command, executeCommand(command, exeCommandDetails.get(command)));
		}
		return responseMap;
	}

	/**
	 * A null reply gives a result built with code 2 and an exception one built with code 1, so the
	 * caller always gets a CommandExecutionInfo.
	 */
	public static CommandExecutionInfo executeCommand(String command, Hashtable<String, String> replaceMap)
	{
    	try
    	{
    	    Hashtable<String, String> params = new Hashtable<String, String>();
			params.put("cluster", cluster);
    	    params.put("command", command);
    	    params.put("replace-map", HttpDataWraper.getString(replaceMap));
			Object response = getDataFromAdmin("/executecommand.do", params, DCConstants.GACAUTHID);
			if(response == null)
    	    {
    	        return new CommandExecutionInfo(command, replaceMap, 2, "Response from Admin is Null");
    	    }
    	    return new CommandExecutionInfo((Hashtable)response);
    	}
    	catch(Exception e)
    	{
			String result = "Error While getting data from admin for command : " +  command + " Error Msg : " + e.getMessage();
    	    LOGGER.log(Level.SEVERE, "DK--> Error inside execute command method for command : " + command, e);
    	    return new CommandExecutionInfo(command, replaceMap, 1, result);
    	}
	}

	/**
	 * Requests a cluster-scoped key without a source IP.
	 */
	public static String getIDCAccessKey(long duration, TimeUnit timeUnit)
	{
		return getIDCAccessKey(duration, timeUnit, null);
	}

	/**
	 * The duration is converted to milliseconds, so 5 MINUTES is sent as 300000. The key is
	 * returned only when the reply's status is "100"; every other outcome is logged and gives
	 * null.
	 */
	public static String getIDCAccessKey(long duration, TimeUnit timeUnit, String sourceIP)
	{
		try
		{
			long expiryTime = TimeUnit.MILLISECONDS.convert(duration, timeUnit);
			Hashtable<String, String> params = new Hashtable<String, String>();
			params.put("opr", "getIDCkey");
			params.put("cluster", cluster);
			params.put("accesskeytype", "cluster");
			params.put("expirytime", Long.toString(expiryTime));
			if(sourceIP != null)
			{
				params.put("ip", sourceIP);
			}

			Map<String, String> statusMap = (Map<String, String>) getDataFromAdmin("/verifyAccessKey.do", params, 1);
			if(!CommonUtil.isEmpty(statusMap))
            {
				if("100".equals(statusMap.get("status")))
				{
					return statusMap.get("accesskey");
				}
				LOGGER.log(Level.SEVERE, "NS--> Error while getting IDC Access key for the DC - Error : " + statusMap.get("err-msg"));
			}
			else
			{
				LOGGER.info("NS--> [IDCAccessKey Error] StatusMap is empty!");
			}
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "NS--> Error while getting IDC Access key. Duration:  " + duration + ".\n", e);
		}
		return null;
	}

	public static String getIDCAccessKey(String destDC, long duration, TimeUnit timeUnit)
	{
		return getIDCAccessKey(null, destDC, duration, timeUnit);
	}

	/**
	 * Requests a DC-scoped key for destDC; a null destDC makes the parameter insert throw and the
	 * method return null.
	 */
	public static String getIDCAccessKey(String sourceIP, String destDC, long duration, TimeUnit timeUnit)
	{
		try
		{
			long expiryTime = TimeUnit.MILLISECONDS.convert(duration, timeUnit);
			Hashtable<String, String> params = new Hashtable<String, String>();
			params.put("dcid", destDC);
			params.put("opr", "getIDCkey");
			params.put("cluster", cluster);
			params.put("accesskeytype", "dc");
			params.put("expirytime", Long.toString(expiryTime));
			if(sourceIP != null)
			{
				params.put("ip", sourceIP);
			}

			Map<String, String> statusMap = (Map<String, String>) getDataFromAdmin("/verifyAccessKey.do", params, 1);
			if(!CommonUtil.isEmpty(statusMap))
            {
				if("100".equals(statusMap.get("status")))
				{
					return statusMap.get("accesskey");
				}
				LOGGER.log(Level.SEVERE, "NS--> Error while getting IDC Access key for the DC - Error : " + statusMap.get("err-msg"));
			}
			else
			{
				LOGGER.info("NS--> [IDCAccessKey Error] StatusMap is empty!");
			}
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "NS--> Error while getting IDC Access key for the DC : " + destDC + ".\n" + (sourceIP != null ? " and sourceIP : " + sourceIP : ""), e);
		}
		return null;
	}

	/**
	 * Like the DC-scoped request, but the access key type is "data" and the caller's data travels
	 * with it.
	 */
	public static String getIDCAccessKeyWithData(String data, String destDC, long duration, TimeUnit timeUnit)
	{
		try
		{
			long expiryTime = TimeUnit.MILLISECONDS.convert(duration, timeUnit);
			Hashtable<String, String> params = new Hashtable<String, String>();
			params.put("dcid", destDC);
			params.put("opr", "getIDCkey");
			params.put("cluster", cluster);
			params.put("accesskeytype", "data");
			params.put("expirytime", Long.toString(expiryTime));
			params.put("data", data);

			Map<String, String> statusMap = (Map<String, String>) getDataFromAdmin("/verifyAccessKey.do", params, 1);
			if(!CommonUtil.isEmpty(statusMap))
            {
				if("100".equals(statusMap.get("status")))
				{
					return statusMap.get("accesskey");
				}
				LOGGER.info("NS--> Error while getting IDC Access key for the DC - Error : " + statusMap.get("err-msg"));
			}
			else
			{
				LOGGER.info("NS--> [IDCAccessKey Error] StatusMap is empty!");
			}
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "NS--> Error while getting IDC Access key for the DC : " + destDC + ".\n", e);
		}
		return null;
	}

	/**
	 * The admin's numeric reply is normalised: 200 and 201 are returned as they are, any other
	 * number becomes 202, and a null or non-numeric reply, or any exception, gives 203. For
	 * example "500" gives 202 and "abc" gives 203.
	 */
	public static int verifyIDCAccessKeyWithSrcIP(String accessKey, String sourceDC, String sourceIP)
	{
		try
		{
			Hashtable<String, String> params = new Hashtable<String, String>();
			params.put("dcid", sourceDC);
			params.put("cluster", cluster);
			params.put("opr", "verifyIDCkey");
			params.put("x-idcacckey", accessKey);
			params.put("accesskeytype", "cluster");
			params.put("ip", sourceIP);

			String response = (String) getDataFromAdmin("/verifyAccessKey.do", params, 1);
			int status = Integer.parseInt(response);
			
			if(status == 200)
			return 200;

			if(status != 201)
			return 202;

			return 201;
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "NS--> Error while verifing IDC Access key for the DC : " + sourceDC + " and sourceIP : " + sourceIP + ".\n", e);
		}
		return 203;
	}

	/**
	 * Same status normalisation, with a cluster-scoped key and no source IP.
	 */
	public static int verifyIDCAccessKey(String accessKey, String sourceDC)
	{
		try
		{
			Hashtable<String, String> params = new Hashtable<String, String>();
			params.put("dcid", sourceDC);
			params.put("cluster", cluster);
			params.put("opr", "verifyIDCkey");
			params.put("x-idcacckey", accessKey);
			params.put("accesskeytype", "cluster");

			String response = (String) getDataFromAdmin("/verifyAccessKey.do", params, 1);
			int status = Integer.parseInt(response);
			
			if(status == 200)
			return 200;

			if(status != 201)
			return 202;

			return 201;
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "NS--> Error while verifing IDC Access key for the DC : " + sourceDC + ".\n", e);
		}
		return 203;
	}

	/**
	 * Same status normalisation, but the key is checked as DC-scoped and the source IP is sent.
	 */
	public static int verifyIDCAccessKey(String accessKey, String sourceDC, String sourceIP)
	{
		try
		{
			Hashtable<String, String> params = new Hashtable<String, String>();
			params.put("ip", sourceIP);
			params.put("dcid", sourceDC);
			params.put("cluster", cluster);
			params.put("opr", "verifyIDCkey");
			params.put("accesskeytype", "dc");
			params.put("x-idcacckey", accessKey);

			String response = (String) getDataFromAdmin("/verifyAccessKey.do", params, 1);
			int status = Integer.parseInt(response);
			
			if(status == 200)
			return 200;

			if(status != 201)
			return 202;

			return 201;
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "NS--> Error while verifing IDC Access key for the DC : " + sourceDC + " and IP : " + sourceIP + ".\n", e);
		}
		return 203;
	}

	/**
	 * A null reply or an exception still yields a VerifyIDCAccessKeyInfo, built with code 1 and a
	 * message, so callers always get an object back.
	 */
	public static VerifyIDCAccessKeyInfo verifyIDCAccessKeyAndGetData(String accessKey, String sourceDC)
	{
    	try
    	{
			Hashtable<String, String> params = new Hashtable<String, String>();
			params.put("dcid", sourceDC);
			params.put("cluster", cluster);
			params.put("opr", "verifyIDCkey");
			params.put("accesskeytype", "data");
			params.put("x-idcacckey", accessKey);

			Object response = getDataFromAdmin("/verifyAccessKey.do", params, 1);
            if(response == null)
            {
                return new VerifyIDCAccessKeyInfo("", 1, "Response from Admin is Null");
            }
            return new VerifyIDCAccessKeyInfo((Map<String, Object>)response);
    	}
    	catch(Exception e)
    	{
    	    LOGGER.log(Level.SEVERE, "NS--> Error while verifing IDC Access key for the DC : " + sourceDC, e);
    	    return new VerifyIDCAccessKeyInfo("", 1, "Error while verifing IDC Access key for the DC : " + sourceDC + " Exception : " + e);
    	}
	}

	/**
	 * Returns the version number issued by the admin, or -1 when the reply is missing or not
	 * numeric; pass that value to endGridOperation to close the same record.
	 */
	public static long startGridOperation(String msg, String user)
	{
		long version = -1;
		try
		{
			Hashtable<String, String> params = new Hashtable<String, String>();
			params.put("msg", msg);
			params.put("user", user);
			params.put("opr", "start");
			params.put("cluster", getCluster());
			String versionStr = (String) getDataFromAdmin("/goaudit.do", params, DCConstants.GACAUTHID);
			try { version = Long.parseLong(versionStr); }catch(NumberFormatException nfe){LOGGER.log(Level.SEVERE, "NS--> Error while invoking start grid operation; NumberFormatException; version=" + versionStr, nfe);}
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "NS--> Error while invoking start grid operation; user="+user, e);
		}
		return version;
	}

	/**
	 * Sends the version from startGridOperation with opr=stop; the reply is ignored.
	 */
	public static void endGridOperation(String msg, String user, long version)
	{
		try
		{
			Hashtable<String, String> params = new Hashtable<String, String>();
			params.put("msg", msg);
			params.put("opr", "stop");
			params.put("user", user);
			params.put("cluster", getCluster());
			params.put("version", String.valueOf(version));
			getDataFromAdmin("/goaudit.do", params, DCConstants.GACAUTHID);
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "NS--> Error while invoking start grid operation; user="+user, e);
		}
	}

	public static boolean isPrimary(String cluster) throws Exception
	{
		return ServingMode.isPrimary(cluster);
	}

	/**
	 * Returns this DC's id when ServingMode marks the cluster primary, otherwise the DR DC id,
	 * which is "" when none is loaded.
	 */
	public static String getPrimaryDC(String cluster) throws Exception
	{
		if(ServingMode.isPrimary(cluster))
		{
			return getDCId();
		}
		return getDrDCId();
	}

	/**
	 * Unlike the IP lookups, this returns null rather than an empty table when the reply is not a
	 * Hashtable.
	 */
	public static Hashtable<String, String> checkVulnerability(String cluster)
	{
		Hashtable<String, String> vulnerabilityDetails = null;
		try
		{
			Hashtable<String, String> params = new Hashtable<String, String>();
			params.put("cluster", cluster);
			Object response = getDataFromAdmin("/checkvulnerability.do", params, DCConstants.GACAUTHID);

			if(response instanceof Hashtable)
			{
				vulnerabilityDetails = (Hashtable)response;
			}
			else if(response instanceof String)
			{
				LOGGER.info("HR--> Invalid response for checkVulnerability. Response: " + response + " For Cluster :" + cluster);
			}
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "HR--> Error inside vulnerabilityDetails. Cluster: " + cluster + ". \n", e);
		}
		return vulnerabilityDetails;
	}

	/**
	 * Posts the parameters to adminurl, over https for external DCs and http otherwise, and
	 * returns whatever doPost produced, or null after any exception. An authID matching neither
	 * constant sends only the x-req-origin header.
	 */
	private static Object getDataFromAdmin(String url, Hashtable<String, String> params, int authID)
	{
		Object response = null;
		Hashtable<String, String> headers = new Hashtable<String, String>();
		try
		{
			// authID 2 authenticates with the server secret key, 1 with the grid access key
			if(authID == DCConstants.SERVERAUTHID)
			{
				// Hashtable rejects null values, so a missing key makes this put throw and the
				// call return null before anything is sent; until a grid access key arrives, every
				// GACAUTHID request therefore returns null.
				headers.put("x-serverseckey", serverSecKey);
			}
			else if(authID == DCConstants.GACAUTHID)
			{
				headers.put("x-gackey", gridAccessKey);
			}

			// The origin header carries the cluster name; a null cluster also ends the call here
			// with null.
			headers.put("x-req-origin", getCluster());

            String protocol = isExternal() ? "https://" : "http://";
			HttpConnection con = new HttpConnection(protocol + adminurl + url, DCConstants.readTimeOut, DCConstants.connectTimeOut);
			response = con.doPost(params, headers);

			LOGGER.info("NS--> Status code for the connected url ( " + url + " ) is " + con.getStatusCode());
		}
		catch(Exception e)
		{ 
			LOGGER.log(Level.SEVERE, "NS--> Error while getting data from admin server for the url call: " + url + " \n", e);
		}
		return response;
	}

	/**
	 * Always uses https and the DR admin URL, with headers built entirely by the caller, so no
	 * stored key is added.
	 */
	private static Object getTakeOverDetailsFromAdmin(String url, Hashtable<String, String> headers, Hashtable<String, String> params)
	{
		Object response = null;

		try
		{
			HttpConnection con = new HttpConnection("https://" + dradminurl + url, DCConstants.readTimeOut, DCConstants.connectTimeOut);
			response = con.doPost(params, headers);
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "TakeOver--> Error while getting take over details from admin", e);
		}

		return response;
	}

	/**
	 * Each element of the list is itself a serialized table turned into a Version. The label's
	 * handler is looked up only after parsing, and the static processAndGetNewVersion runs before
	 * the handler's handleChange sees the list.
	 */
	private static boolean handleVersioningChange(String label, String versioningData)
	{
		try
		{
			List<String> versionJSONString = (List<String>) HttpDataWraper.getObject(versioningData);
			List<Version> versionList = new ArrayList<Version>();

			for(String version :versionJSONString)
			{
				versionList.add(new Version((Hashtable) HttpDataWraper.getObject(version)));
			}
			
			VersioningHandler versioningHandler = versionHandlerMap.get(label);
			
			if(versioningHandler == null)
			{
				LOGGER.severe("VD--> Error versioningHandlerMap is null.\n label: "+label+"  Version Details: "+versioningData);
				return false;
			}		
			
			VersioningHandler.processAndGetNewVersion(label, versionList);
			versioningHandler.handleChange(versionList);
			
			return true;
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "VD--> Error inside handleVersioningChange. label: "+label+"  Version Details: "+versioningData+"\n", e);
		}
		return false;
	}

    /**
     * The parameter shadows the serverSecKey field, so the caller's key is sent to the DR admin
     * and the stored key is left unchanged. A non-empty reply replaces the grid access key even
     * when it is empty, stores a stats key when one is given, and overwrites the DC ids and admin
     * URLs with the reply's values. The influx prefix is updated last so that it uses the new DC
     * id.
     */
    private static boolean handleTakeOver(String serverSecKey)
    {
        try
        {
            Hashtable<String, String> headers = new Hashtable<String, String>();
            headers.put("x-serverseckey", serverSecKey);
			headers.put("x-req-origin", getCluster());

            Hashtable<String, String> params = new Hashtable<String, String>();
            params.put("opr","takeover");
            params.put("cluster", getCluster());
			params.put("country", getCountry());
			params.put("region", getRegion());

            Hashtable<String, String> response = (Hashtable<String, String>)getTakeOverDetailsFromAdmin("/takeover.do", headers, params);
            if(!CommonUtil.isEmpty(response))
            {
				gridAccessKey = response.get("x-gackey");
				if(CommonUtil.isEmpty(gridAccessKey))
				{
					LOGGER.severe("TakeOver--> Grid Access key is empty while takeover");
				}
				else
				{
					LOGGER.info("TakeOver--> Successfully Updated GACKey in TakeOver");
				}
				
				String statsAccessKey = response.get("x-statsackey");
                if(CommonUtil.isEmpty(statsAccessKey))
                {   
					LOGGER.severe("TakeOver--> Stats AccessKey is empty while takeover.");
                }
                else
                {
                    StatsDispatchManager.setStatsAccessKey(statsAccessKey);
                    LOGGER.info("TakeOver--> Successfully Updated Stats AccessKey in TakeOver");
                }

                dcId = response.get("dcid");
                drDCID = response.get("drdcid");

                adminurl = response.get("adminurl");
                dradminurl = response.get("dradminurl");
                
				StatsDB.setInfluxPrefix(dcId);
                StatsDB.updateInfluxPrefix(); 
            }
            else
            {
                LOGGER.severe("TakeOver--> Response is empty from admin in takeover operation");
                return false;
            }
            return true;
        }
        catch(Exception e)
        {
            LOGGER.log(Level.SEVERE, "TakeOver--> Error while handling Takeover operation", e);
        }
        return false;
    }

	/**
	 * Returns a FAILURE result instead of throwing when no grid event handler is registered.
	 */
	protected static ERCInfo getExternalReachabilityCheckerStatus(String failedIp, String port, String country, String region, String cluster)
	{
		if(geHandler == null)
		{
			LOGGER.severe("ERC--> GridEventHandler is not registered. Dropping the event for External Reachability checker failedIp: "+failedIp+" port: "+port+" country: "+country+" region: "+region+" cluster: "+cluster);
			return new ERCInfo(ERCInfo.ERC_STATUS.FAILURE, "GridEventHandler is not registered");
		}
		return geHandler.ercChecker(failedIp, port, country, region, cluster);
	}

	/**
	 * When no provision handler is registered this only logs; the caller still exits the process
	 * afterwards.
	 */
	private static void prepareForForceKill(Map<String, String> provMap)
	{
		if(provisionHandler !=  null)
		{
			provisionHandler.prepareForForceKill(provMap);
		}
		else
		{
			LOGGER.severe("Forcekill--> Provision handler is not registered or null, Forcekill failed.");
		}
	}

    /**
     * The top-level region keys only group the lists: for each listed DC known to WMSDC whose
     * serving mode differs, the mode is set and WMSDC.DC.init runs after each change. Unknown DCs
     * are skipped, and a failure on one DC does not stop the others.
     */
    public static void updateWMSDCInfo(Hashtable<String, Hashtable<String, ArrayList<String>>> wmsDCMap)
    {
        try
        {
            for(String region : wmsDCMap.keySet())
            {
                Hashtable<String, ArrayList<String>> smDCListMap = wmsDCMap.get(region);
                for(String servingMode : smDCListMap.keySet())
                {
                    ArrayList<String> dcList = smDCListMap.get(servingMode);
                    for(String dc : dcList)
                    {
                        try
                        {
                            WMSDC.DC dcObj = WMSDC.getDC(dc);
	
                            if(dcObj != null && !servingMode.equals(dcObj.getServingMode()))
                            {
                                dcObj.setServingMode(servingMode);
                                WMSDC.DC.init();
                            }
                        }
                        catch(Exception ex)
                        {
                            LOGGER.log(Level.SEVERE, "WMSDC--> Exception while updating WMSDC Info for DC:"+dc, ex);
                        }
                    }
                }
            }
        }
        catch(Exception e)
        {
            LOGGER.log(Level.SEVERE, "WMSDC--> Exception while updating WMSDC Info. wmsDCMap: " + wmsDCMap, e);
        }
    }

	/**
	 * Receives messages pushed over the QOS channel; the keys refreshCD, forcekill and wmsdcinfo
	 * are checked in that order and only the first one present is acted on.
	 */
	public static class QOSMessageHandler
	{
		/**
		 * Created by startQOSDispatcher when it sets up the QOS client.
		 */
		protected QOSMessageHandler()
        {
		}
		
		public void handleMessage(Map<String, Object> message)
		{
			if(message.containsKey("refreshCD"))
			{
				// Only the "cluster" entry of the refreshCD data is used.
				Map<String, String> dataMap = (Map<String, String>) message.get("refreshCD");
				String cluster = dataMap.get("cluster");
				DistributionManager.refreshClusterVersion(cluster);
			}
			else if(message.containsKey("forcekill"))
			{
				// Errors as well as exceptions are caught so the failure is logged, and the
				// finally block exits with status 1 whatever the preparation did.
				try
				{
					Map<String, String> provMap = (Map<String, String>)message.get("forcekill");
					LOGGER.info("Forcekill--> Force Kill initiated for the server. details : " + provMap);
					prepareForForceKill(provMap);
				}
                catch(Exception e)
                {
                    LOGGER.log(Level.SEVERE, "Forcekill--> Exception while preparing for force kill : " + message, e);
                }
				catch(Error err)
				{
					LOGGER.log(Level.SEVERE, "Forcekill--> Error while preparing for force kill : " + message, err);
				}
				finally
                {
					System.exit(1);//NOOWASP
                }
			}
            else if(message.containsKey("wmsdcinfo"))
            {
                try
                {
                    // The same update is also reachable through the _wmsdcinfo server conf.
                    Hashtable<String, Hashtable<String,ArrayList<String>>> wmsDCMap = (Hashtable<String, Hashtable<String,ArrayList<String>>>)message.get("wmsdcinfo");
                    updateWMSDCInfo(wmsDCMap);
                }
				catch(Exception e)
                {
                    LOGGER.log(Level.SEVERE, "WMSDC--> Exception while updating WMSDC Info. wmsDCMap: " + message, e);
                }
            }
			
		}
	}

	/**
	 * Only the first registration takes effect, and later handlers are ignored; the log line is
	 * written either way.
	 */
	public static void registerBundleHandler(BundleOprHandler bundleHandlerObj)
	{
		try
        {
			if(bundleHandler == null)
			{
				bundleHandler = bundleHandlerObj;
			}
            LOGGER.info("Bundle handler initialized.");
        }
        catch(Exception e)
        {
            LOGGER.log(Level.SEVERE, "NS--> Error while registering provision handler. \n", e);
        }
	}

}
