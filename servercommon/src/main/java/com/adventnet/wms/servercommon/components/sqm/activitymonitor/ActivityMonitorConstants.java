/*
 * Holds the stat keys, servlet and pool names, row labels and cluster registry used by
 * ActivityMonitor. Activity and the monitor's own failures are counted under the stat keys,
 * initialise uses the servlet path, pool and context, the labels key the rows returned by lookups,
 * and the Clusters enum pairs each cluster name with its numeric code.
 */
package com.adventnet.wms.servercommon.components.sqm.activitymonitor;

public class ActivityMonitorConstants
{	
	/**
	 * ACTV_MONITOR counts recorded activity, ISSUE_ACTV_MONITOR counts the monitor's own failures,
	 * and ERROR_DB_ACTV_MONITOR counts activity recorded from a cluster other than the enum's own.
	 */
	public static final String ACTV_MONITOR = "server_actv_monitor";
	public static final String ISSUE_ACTV_MONITOR = "issue_actv_monitor";
	public static final String ERROR_DB_ACTV_MONITOR = "error_db_actv_monitor";
	
	public static final String ACT_MONITOR_SERVLET_URL = "act/activitymonitor";
	public static final String ACT_MONITOR_POOL_NAME = "act-monitor-pool";
	public static final String ACT_MONITOR_CONTEXT = "act-monitor-context";
	
	/**
	 * Keys of the rows returned by ActivityMonitor.getServerEnumData.
	 */
	public static final String CLUSTER = "Cluster";
	public static final String MODULE_NAME = "Module Name";
	public static final String SUB_MODULE_NAME = "Sub Module Name";
	public static final String COUNT = "Count";
	public static final String ERROR = "Error";
	public static final String DAILY_REPORT = "Daily Report";
	public static final String WEEKLY_REPORT = "Weekly Report";
	public static final String DEBUG_ORDER = "_order";
	
	public static class ChannelConstants
	{
		public static final String BOT_NAME ="_bot_name";
		public static final String TITLE = "title";
		public static final String TEXT = "text";
		public static final String CHAT_SLIDES= "chat_slides";
		public static final String TYPE = "_SLIDE_TYPE";
		public static final String API_ENDPOINT = "_api_endpoint_key";
		public static final String TABLE = "table";
		public static final String HEADERS = "headers";
		public static final String ROWS = "rows";
		public static final String DATA ="data";
		/**
		 * Also keys the name-order lists inside the code maps, so no module or sub-module code may
		 * equal it.
		 */
		public static final String ORDER ="order";
	}
		
	/**
	 * getClusterCode looks names up here, so a name must match DC.getCluster() exactly; codes are
	 * also mapped back to names, so a duplicate code would keep only the last name.
	 */
	public enum Clusters
	{
		SQMSERVER_MAIN("sqmserver-main", 1),
		SQMSERVER_ZVP("sqmserver-zvp",2),
		PNSERVER_MAIN("pnserver-main",3),
		RTCPSERVER_MAIN("rtcpserver-main",4),
		RSERVER_DEVMAIN("rserver-devmain",5),
		RSERVER_MAIN("rserver-main",6),
		ZVPMEDIASERVER_MAIN("zvpmediaserver-main",7),
		SAMPLESERVER_MAIN("sampleServer-main",-1),
		SAMPLESERVER_PRE("sampleServer-pre",-2);
		
		private final String clusterName;
		private final int clusterCode;
		
		Clusters(String clusterName, int clusterCode)
		{
			this.clusterName=clusterName;
			this.clusterCode=clusterCode;
		}
		
		public String getClusterName()
		{
			return clusterName;
		}
		
		public int getClusterCode()
		{
			return clusterCode;
		}
	}
}
