/*
 * Counts activity and errors per cluster, module and sub-module by turning enum constants into
 * numeric stats codes and back. The constructor reflects over the public nested enum types of a
 * given class. It reads each type's MODULE_CODE and optional MODULE_NAME, and each constant's
 * subModuleCode and subModuleName, then fills two static lookup maps: one keyed by server names,
 * one keyed by stats codes. initialise must follow a successful construction; it defines the stat
 * key and registers the runtime and servlet. Only after that do recordActivity, recordError and
 * the getServerEnum lookups do any work, and all of this state is static and shared by every
 * instance.
 */
package com.adventnet.wms.servercommon.components.sqm.activitymonitor;

import com.adventnet.wms.servercommon.components.net.WCPConnPoolConfig;
import com.adventnet.wms.servercommon.components.net.servlet.WCPServletMapper;
import com.adventnet.wms.servercommon.components.sqm.activitymonitor.wcp.servlet.ActivityMonitorServlet;
import com.adventnet.wms.servercommon.dc.DC;
import com.adventnet.wms.servercommon.runtime.RuntimeAdmin;
import com.adventnet.wms.servercommon.stats.influx.StatsDB;
import com.adventnet.wms.servercommon.stats.influx.conf.StatsConf;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ActivityMonitor 
{
	private static final Logger LOGGER = Logger.getLogger(ActivityMonitor.class.getName());
	private static final String CLUSTER_NAME="_cluster_name";
	private static final String MODULE_NAME="_module_name";
	/**
	 * Filled once from the Clusters enum in the static block; CLUSTER_CODE_MAP holds the same
	 * pairs inverted.
	 */
	private static final Map<String,Integer> CLUSTER_MAP = new HashMap<>();
	private static final Map<Integer,String> CLUSTER_CODE_MAP = new HashMap<>();
	/**
	 * Keyed by derived cluster name: the name leads to a map from each module type's simple name
	 * to its constant-to-code map, plus simpleName_module_name to the module code, while
	 * name_cluster_name holds the Integer cluster code.
	 */
	private static final Map<String,Object> SERVER_TO_STATS_MAP = new HashMap<>(); //server enum to stats code
	/**
	 * Keyed by cluster code as text: the code leads to a map from each module code to its
	 * sub-module code-to-name map, moduleCode_module_name to the module name and order to the
	 * module name list, while code_cluster_name holds the cluster name.
	 */
	private static final Map<String,Object> STATS_TO_SERVER_MAP = new HashMap<>(); //stats code to display for above

	/**
	 * initialised gates recordActivity and every lookup, and constructorInitialised is the
	 * precondition for initialise; both are static, so one successful construction enables
	 * initialise for the whole process.
	 */
	private static boolean initialised = false;
	private static boolean constructorInitialised = false;
	
	static
	{
		for(ActivityMonitorConstants.Clusters cluster: ActivityMonitorConstants.Clusters.values())
		{
			CLUSTER_MAP.put(cluster.getClusterName(), cluster.getClusterCode());
			CLUSTER_CODE_MAP.put(cluster.getClusterCode(), cluster.getClusterName());
		}
	}
	
	/**
	 * clusterCode is stored as given and not checked against the Clusters enum; the cluster name
	 * is derived from the enclosing class of the nested types instead.
	 */
	public ActivityMonitor(int clusterCode, Class objClass)
	{
		HashMap<String, Object> moduleServerToStatsMap = new HashMap<>();
		HashMap<String, Object> moduleStatsToServerMap = new HashMap<>();
		try 
		{
			// Ends up as the last nested type visited, whose enclosing class names the cluster
			// after the loop; it stays null when objClass has no public member classes, and then
			// nothing is stored.
			Class classObj = null;
			ArrayList<String> moduleOrder = new ArrayList<>();
			
			//fetch Module Enum classes and constants to map
			Class[] classes = objClass.getClasses();
			for (Object enumClass : classes) 
			{
				classObj = (Class) enumClass;
				
				// module name ad Code
				String moduleName = classObj.getSimpleName();
				HashMap<String, Object> componentServerToStatsMap = new HashMap<>();
				HashMap<String, Object> componentStatsToServerMap = new HashMap<>();
				// MODULE_CODE is required: a missing field throws past the loop into the outer
				// catch, abandoning the whole registration and leaving constructorInitialised as
				// it was.
				Field fModuleCode = classObj.getDeclaredField("MODULE_CODE");
				fModuleCode.setAccessible(true);
				String moduleCode = String.valueOf(fModuleCode.get(classObj));
				// MODULE_NAME is optional; without it the simple name stays the display name and
				// only an issue stat is counted.
				try 
				{
					Field fModuleName = classObj.getDeclaredField("MODULE_NAME");
					fModuleName.setAccessible(true);
					moduleName = String.valueOf(fModuleName.get(classObj));
				} 
				catch (Exception exception) 
				{
					StatsDB.addData(ActivityMonitorConstants.ISSUE_ACTV_MONITOR, DC.getServertype(), moduleCode, "INIT_EXP_MODULE_NAME", 1);
				}
				// Inserting at index 0 stores module names in the reverse of the order getClasses
				// returned the types.
				moduleOrder.add(0, moduleName);
				ArrayList<String> subModuleOrder = new ArrayList<>();
				
				// constant data 
				for (Object obj : classObj.getEnumConstants()) 
				{
					try 
					{
						// A constant lacking either field is skipped and counted as
						// INIT_EXP_SUB_MODULE, while the other constants of the same module are
						// still registered.
						Field fComponentCode = obj.getClass().getDeclaredField("subModuleCode");
						fComponentCode.setAccessible(true);
						String componentCode = String.valueOf(fComponentCode.get(obj));
						
						Field fComponentName = obj.getClass().getDeclaredField("subModuleName");
						fComponentName.setAccessible(true);
						String componentName = String.valueOf(fComponentName.get(obj));
					
						componentStatsToServerMap.put(componentCode, componentName);
						// The key is the constant's toString, the same text recordActivity looks
						// up later, so the two must agree.
						componentServerToStatsMap.put(String.valueOf(obj), componentCode);
						subModuleOrder.add(componentName);
					} 
					catch (Exception ex) 
					{
						StatsDB.addData(ActivityMonitorConstants.ISSUE_ACTV_MONITOR, DC.getServertype(), moduleCode, "INIT_EXP_SUB_MODULE", 1);
					}
				}
				// The order list shares this map with sub-module codes, so a sub-module code equal
				// to the ORDER key would overwrite it.
				componentStatsToServerMap.put(ActivityMonitorConstants.ChannelConstants.ORDER, subModuleOrder);
				moduleStatsToServerMap.put(moduleCode, componentStatsToServerMap);
				moduleStatsToServerMap.put(moduleCode+MODULE_NAME, moduleName);
				//inner map
				moduleServerToStatsMap.put(classObj.getSimpleName(), componentServerToStatsMap);
				moduleServerToStatsMap.put(classObj.getSimpleName()+MODULE_NAME, moduleCode);
	
			}
			
			//outer map
			if (classObj != null) 
			{
				// Example: an enclosing class a.b.SqmServer$Main becomes SqmServer$Main and then
				// sqmserver-main, the form DC.getCluster() is compared against.
				String className = classObj.getEnclosingClass().getName();
				className = className.substring(className.lastIndexOf('.')+1);
				String clusterName = className.replace('$', '-').toLowerCase();
				
				// Registering another class under the same cluster code or name replaces these
				// entries.
				STATS_TO_SERVER_MAP.put(clusterCode+CLUSTER_NAME,clusterName);
				moduleStatsToServerMap.put(ActivityMonitorConstants.ChannelConstants.ORDER, moduleOrder);
				STATS_TO_SERVER_MAP.put(String.valueOf(clusterCode),moduleStatsToServerMap);
				
				SERVER_TO_STATS_MAP.put(clusterName,moduleServerToStatsMap);
				SERVER_TO_STATS_MAP.put(clusterName+CLUSTER_NAME,clusterCode);
			}
			constructorInitialised = true;
		} 
		catch (Exception e) 
		{
			LOGGER.log(Level.SEVERE, "PS --> Error in Initialisation", e);
			StatsDB.addData(ActivityMonitorConstants.ISSUE_ACTV_MONITOR, DC.getServertype(), "-", "INIT_EXCEPTION_OVERALL", 1);
		}
	}
	
	/**
	 * Succeeds at most once; after success, further calls do nothing.
	 */
	public void initialise(boolean dailyStats,boolean weeklyStats)
	{
		if(!constructorInitialised)
		{
			StatsDB.addData(ActivityMonitorConstants.ISSUE_ACTV_MONITOR, DC.getServertype(), "-", "CONSTRUCTOR_NOT_INIT", 1);
			return;
		}
		if(!initialised)
		{
			//init stats
			Hashtable<String, String> statDef = new Hashtable<String, String>();
			// The keys cluster, module, sub_module and the fields count, error match the three
			// codes and two numbers recordActivity passes to StatsDB.addData.
			statDef.put(ActivityMonitorConstants.ACTV_MONITOR, "[[qos,activity_monitor,,server_activity,false],[cluster,module,sub_module],[],[count,error]]");
			StatsConf.loadStatsKeyDef(statDef);
			StatsDB.initialize();
			
			//register the activity monitor runtime
			RuntimeAdmin.registerRuntime("activitymonitor", new ActivityMonitorRuntime(dailyStats,weeklyStats), 1L);
			
			//init servlet		
			try 
			{	
				WCPServletMapper.addServlet(ActivityMonitorConstants.ACT_MONITOR_SERVLET_URL, ActivityMonitorServlet.class.getName());
				
				WCPConnPoolConfig conf = new WCPConnPoolConfig(ActivityMonitorConstants.ACT_MONITOR_POOL_NAME,
						DC.getServertype(), DC.getServertype(),DC.getCluster());
				conf.setContext(ActivityMonitorConstants.ACT_MONITOR_CONTEXT);
				conf.create();
			} 
			catch (Exception e) 
			{
				LOGGER.log(Level.SEVERE, "PS --> Error in Initialisation WCPServlet",e);
				StatsDB.addData(ActivityMonitorConstants.ISSUE_ACTV_MONITOR, DC.getServertype(), "-", "INIT_EXP_WCP_SERVLET", 1);
				// Returning here leaves initialised false, so a later call repeats every step
				// above, including the stat definition and runtime registration.
				return;
			}
			initialised = true;
		}
	}
	
	public static void recordActivity(Object enumObj)
	{
		recordActivity(enumObj,0);
	}
	
	public static void recordError(Object enumObj)
	{
		recordActivity(enumObj,1);
	}
	
	/**
	 * error is 0 for an activity and 1 for an error, always with a count of 1. Example:
	 * recordError on a constant with sub-module code 3 in module 10 of cluster sqmserver-main adds
	 * ("1", "10", "3") with count 1 and error 1.
	 */
	private static void recordActivity(Object enumObj, int error)
	{
		if(!initialised)
		{
			StatsDB.addData(ActivityMonitorConstants.ISSUE_ACTV_MONITOR, DC.getServertype(), "-", "NOT_INITIALISED", 1);
			return;
		}
		// Declared outside the try so the catch can report which module failed, or "-" if the
		// module code was never reached.
		String moduleCode = "-";
		try 
		{
			Class moduleClass = enumObj.getClass();						
			String subModuleName = enumObj.toString();
			String moduleName = moduleClass.getSimpleName();
			String className = moduleClass.getEnclosingClass().getName();
			className = className.substring(className.lastIndexOf('.')+1);
			String clusterName = className.replace('$', '-').toLowerCase();
			
			// A mismatch is only counted in the error stat; the activity is still recorded under
			// the enum's own cluster.
			if(!DC.getCluster().equals(clusterName))
			{
				StatsDB.addData(ActivityMonitorConstants.ERROR_DB_ACTV_MONITOR, DC.getCluster(), clusterName, moduleName, 1);
			}
			
			// String.valueOf turns a missing entry into the text null rather than throwing.
			String clusterCode = String.valueOf(SERVER_TO_STATS_MAP.get(clusterName+CLUSTER_NAME));//severCode
			
			// An unregistered cluster gives null here, and the following dereference throws into
			// the catch, which counts RECORD_ACTIVITY_ERROR.
			HashMap<String,Object> moduleMap = (HashMap<String, Object>) SERVER_TO_STATS_MAP.get(clusterName);
			moduleCode = (String) moduleMap.get(moduleName+MODULE_NAME);
			
			HashMap<String,Object> subModuleMap = (HashMap<String, Object>) moduleMap.get(moduleName);
			String subModuleCode = (String) subModuleMap.get(String.valueOf(subModuleName));
			
			StatsDB.addData(ActivityMonitorConstants.ACTV_MONITOR, clusterCode, moduleCode, subModuleCode, 1, error);
		} 	
		catch (Exception e) 
		{
			LOGGER.log(Level.SEVERE,"PS --> Error in recordActivity [Obj : " +enumObj + "]", e);
			StatsDB.addData(ActivityMonitorConstants.ISSUE_ACTV_MONITOR, DC.getServertype(), moduleCode, "RECORD_ACTIVITY_ERROR", 1);
		}
	}
	
	/**
	 * Returns cluster and module names for the codes, or null when not initialised or a lookup
	 * fails; Hashtable rejects null values, so an unknown module code ends in the catch rather
	 * than in a partial row.
	 */
	public static Hashtable<String,Object> getServerEnumData(String clusterCode, String moduleCode)
	{
		if(!initialised)
		{
			StatsDB.addData(ActivityMonitorConstants.ISSUE_ACTV_MONITOR, DC.getServertype(), "-", "NOT_INITIALISED", 1);
			return null;
		}
		
		try 
		{
			String clusterName = (String) STATS_TO_SERVER_MAP.get(clusterCode+CLUSTER_NAME); 
			HashMap<String,Object> moduleMap = (HashMap<String, Object>) STATS_TO_SERVER_MAP.get(clusterCode);
			String moduleName = (String) moduleMap.get(moduleCode+MODULE_NAME);
			
			Hashtable<String,Object> row = new Hashtable<>();
			row.put(ActivityMonitorConstants.CLUSTER, clusterName);
			row.put(ActivityMonitorConstants.MODULE_NAME, moduleName);
			return row;
		}
		catch (Exception e) 
		{
			LOGGER.log(Level.SEVERE, "PS --> Error in GetActMonitorData [severCode : "+clusterCode+"][moduleCode : "+moduleCode+"]", e);
			StatsDB.addData(ActivityMonitorConstants.ISSUE_ACTV_MONITOR, DC.getServertype(), moduleCode, "GET_ACT_MONITOR_DATA_WITH_MODULE", 1);
		}
		return null;
	}
	
	public static Hashtable<String,Object> getServerEnumData(int clusterCode, int moduleCode, int subModuleCode)
	{
		return getServerEnumData(String.valueOf(clusterCode), String.valueOf(moduleCode), String.valueOf(subModuleCode));
	}
	
	/**
	 * Adds the sub-module name, found by the sub-module code in that module's code-to-name map.
	 */
	public static Hashtable<String,Object> getServerEnumData(String clusterCode, String moduleCode, String subModuleCode)
	{
		if(!isInitialised())
		{
			StatsDB.addData(ActivityMonitorConstants.ISSUE_ACTV_MONITOR, DC.getServertype(), "-", "NOT_INITIALISED", 1);
			return null;
		}
		
		try 
		{
			String clusterName = (String) STATS_TO_SERVER_MAP.get(clusterCode+CLUSTER_NAME);
			HashMap<String,Object> moduleMap = (HashMap<String, Object>) STATS_TO_SERVER_MAP.get(clusterCode);
			String moduleName = (String) moduleMap.get(moduleCode+MODULE_NAME);
			HashMap<String,Object> subModuleMap = (HashMap<String, Object>) moduleMap.get(moduleCode);
			String subModuleName = (String) subModuleMap.get(subModuleCode);
		
			Hashtable<String,Object> row = new Hashtable<>();
			row.put(ActivityMonitorConstants.CLUSTER, clusterName);
			row.put(ActivityMonitorConstants.MODULE_NAME, moduleName);
			row.put(ActivityMonitorConstants.SUB_MODULE_NAME, subModuleName);
			return row;
		} 
		catch (Exception e) 
		{
			LOGGER.log(Level.SEVERE, "PS --> Error in GetActMonitorData [severCode : "+clusterCode+"][moduleCode : "+moduleCode+"]"+"[subModuleCode : "+subModuleCode+"]", e);
			StatsDB.addData(ActivityMonitorConstants.ISSUE_ACTV_MONITOR, DC.getServertype(), moduleCode, "GET_ACT_MONITOR_DATA_WITH_SUB_MODULE", 1);
		}
		return null;
	}
	
	/**
	 * Returns the cluster's module names in reverse of getClasses order, as the stored list
	 * itself, so a caller changing it alters later results.
	 */
	public static ArrayList<String> getServerEnumOrder(int clusterCode)
	{
		if(!initialised)
		{
			StatsDB.addData(ActivityMonitorConstants.ISSUE_ACTV_MONITOR, DC.getServertype(), "-", "NOT_INITIALISED", 1);
			return null;
		}
		
		try 
		{					
			HashMap<String,Object> moduleMap = (HashMap<String, Object>) STATS_TO_SERVER_MAP.get(String.valueOf(clusterCode));		
			return (ArrayList<String>) moduleMap.get(ActivityMonitorConstants.ChannelConstants.ORDER);
		} 	
		catch (Exception e) 
		{
			LOGGER.log(Level.SEVERE,"PS --> Error in GetOrder [severCode : " + clusterCode + "]", e);
			StatsDB.addData(ActivityMonitorConstants.ISSUE_ACTV_MONITOR, DC.getServertype(), "-", "GET_ORDER_ERROR", 1);
		}
		return null;
	}
	
	/**
	 * Returns one module's sub-module names in enum declaration order, without those constants
	 * that failed registration.
	 */
	public static ArrayList<String> getServerEnumOrder(int clusterCode, String moduleCode)
	{
		if(!initialised)
		{
			StatsDB.addData(ActivityMonitorConstants.ISSUE_ACTV_MONITOR, DC.getServertype(), "-", "NOT_INITIALISED", 1);
			return null;
		}
		
		try 
		{					
			HashMap<String,Object> moduleMap = (HashMap<String, Object>) STATS_TO_SERVER_MAP.get(String.valueOf(clusterCode));
			HashMap<String,Object> subModuleMap = (HashMap<String, Object>) moduleMap.get(moduleCode);	
			return (ArrayList<String>) subModuleMap.get(ActivityMonitorConstants.ChannelConstants.ORDER);
		} 	
		catch (Exception e) 
		{
			LOGGER.log(Level.SEVERE,"PS --> Error in getOrder [severCode : " + clusterCode + "][moduleCode : "+moduleCode+"]", e);
			StatsDB.addData(ActivityMonitorConstants.ISSUE_ACTV_MONITOR, DC.getServertype(), moduleCode, "GET_ORDER_ERROR", 1);
		}
		return null;
	}

	public static boolean isInitialised()
	{
		return initialised;
	}
	
	public static int getClusterCode()
	{
		return getClusterCode(DC.getCluster());
	}
	
	/**
	 * An unknown cluster name makes unboxing the missing entry throw NullPointerException, which
	 * nothing here catches.
	 */
	public static int getClusterCode(String cluster)
	{
		return CLUSTER_MAP.get(cluster);
	}
	
	/**
	 * Maps a code back to its cluster name, or null when the code is unknown.
	 */
	public static String getClusterCode(int clusterCode)
	{
		return CLUSTER_CODE_MAP.get(clusterCode);
	}
}
