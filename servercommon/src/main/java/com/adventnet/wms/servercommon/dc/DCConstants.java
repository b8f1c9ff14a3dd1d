package com.adventnet.wms.servercommon.dc;

public class DCConstants
{
	/**
	 * Authentication kinds; the value 1 is shared with GRIDEVENT, CDCHANGE and EVICT, so a code is
	 * only meaningful together with the field it was read from.
	 */
	public static final int GACAUTHID		= 1;
	public static final int SERVERAUTHID	= 2;
	
	/**
	 * Grid operation codes, 1 to 19. getGridOprString maps only some of them, and 15, 17, 18 and
	 * 19 fall through to INVALID_OPR.
	 */
	public static final int GRIDEVENT 		= 1;
	public static final int CONFCHANGE 		= 2;//no i18n
	public static final int PROVISION 		= 3;
	public static final int DEPROVISION 	= 4;
	public static final int TRACECONF 		= 5;
	public static final int DISSOCIATE 		= 6;//no i18n
	public static final int REASSOCIATE 	= 7;//no i18n
	public static final int MITIGATION 		= 8;//no i18n
	public static final int SHAREDCONF 		= 9;//no i18n
	public static final int IMPORTCONF 		= 10;//no i18n
	public static final int PREPAREFORKILL 	= 11;//no i18n
	public static final int GO_GACKEY   	= 12;//no i18n
	public static final int GO_SERVICESMAP 	= 13;//no i18n
	public static final int INFLUXCONF 		= 14;//no i18n
	public static final int WMSLOGGER_CF_OPERATION 	= 15;//no i18n
	public static final int GO_VERSION_CHANGE		= 16;//no i18n
	public static final int ACTIVITY_MONITOR 	= 17;
	public static final int TAKEOVER_OPERATION  = 18;
	public static final int GO_BUNDLE_OPERATION = 19;//no i18n
	
	/**
	 * Sub-types of GRIDEVENT, passed as the eventType argument of getGridOprString.
	 */
	public static final int CDCHANGE		= 1;
	public static final int NOTIFICATION	= 2;
	public static final int SWITCHMODE 		= 3;
	public static final int NBMCHANGE 		= 4;
	
	/**
	 * Deprovision kinds, a separate code space that starts again at 1.
	 */
	public static final int EVICT	 		= 1;
	public static final int DEPROV_ACTIVE 	= 2;
	
	
	/**
	 * Not final, so these timeouts can be changed at runtime; both are in milliseconds, 20000 and
	 * 10000.
	 */
	public static int readTimeOut 		= 20 * 1000;//milli second
	public static int connectTimeOut 	= 10 * 1000;//milli second

	/**
	 * Provision kinds, read from the prov-type key; again a code space starting at 1.
	 */
	public static final int PROV_NEW		= 1;
	public static final int PROV_REPLACE_FAILED	= 2;
	public static final int PROV_REPLACE_ACTIVE	= 3;
	public static final int PROV_WARM			= 4;
	public static final int PROV_UPGRADE		= 5;
	public static final int PROV_PREPAREFORKILL	= 6;
	
	/**
	 * Header and map key names; sender and receiver must use the same spelling.
	 */
	public static final String GAC_KEY = "x-gackey";//no i18n
	public static final String SERVER_SEC_KEY = "x-serverseckey";//no i18n
	public static final String STATS_ACCESS_KEY = "x-statsackey";//no i18n
	public static final String CLUSTER = "cluster";//no i18n
	public static final String SERVERTYPE = "servertype";//no i18n
	public static final String PROVMAP = "prov-map";//no i18n
	public static final String CONFMAP = "conf-map";//no i18n
	public static final String PROVTYPE = "prov-type";//no i18n
	public static final String DEPROVMAP = "deprov-map";//no i18n
	public static final String DEPROVTYPE = "deprov-type";//no i18n
	public static final String CONFTYPE = "conf-type";//no i18n
	public static final String CONFDATA = "conf-value";//no i18n
	public static final String EVENTTYPE = "event-type";//no i18n
	public static final String EVENTVALUE = "event-value";//no i18n

	/**
	 * Request paths, appended to a host address by the callers.
	 */
	public static final String CDURL	 			= "/getClusterDistribution.do";
	public static final String QOSURL 				= "/qos";
	public static final String CONFURL 				= "/getServerConf.do";
	public static final String IMPORTCONFURL 		= "/importConf.do";
	public static final String REASSOCIATEURL		= "/reAssociate.do";
	public static final String GETSERVERIPSURL 		= "/getserverips.do";	
	public static final String GETALLOWEDIPS 		= "/getallowedips.do";	
	public static final String ATTACHTOGRIDURL 		= "/attachToGrid.do";
	public static final String DETACHFROMGRIDURL	= "/detachFromGrid.do";
	public static final String VERIFYACCESSKEYURL 	= "/verifyAccessKey.do";
	public static final String ASSOCIATEWITHGRIDURL	= "/associateWithGrid.do";
	public static final String ABORTARURL 			= "/abortar.do";	
	public static final String EXECUTECOMMANDURL 	= "/executecommand.do";
	public static final String GRID_OPERATION_AUDIT_URL = "/goaudit.do";
	public static final String CHECK_VULNERABILITY 	= "/checkvulnerability.do";
	public static final String TAKEOVERURL = "/takeover.do";	
	
	public static final String REQORIGIN = "x-req-origin";//no i18n
	
	public class RequestHeader
	{
		/**
		 * Same value as the outer REQORIGIN; changing one without the other makes them disagree.
		 */
		public static final String REQORIGIN = "x-req-origin";//no i18n
		public static final String CLUSTERVERSION = "x-cluster-version";//no i18n
	}
	/**
	 * IDC check results use the 2xx range, while IDC_SUCCESS is the string "100", a separate
	 * value.
	 */
	public static final int IDC_VALID = 200;//No i18n
	public static final int IDC_EXPIRED = 201;//No i18n
	public static final int IDC_INVALID = 202;//No i18n
	public static final int IDC_INTERNAL_SERVER_ERROR = 203;//No i18n
	public static final String IDC_SUCCESS = "100";//No i18n

	public static final String IS_VULNERABLE = "isvulnerable";
	public static final String FREENODE_COUNT = "freenodecount";
	public static final String ACTIVENODE_COUNT = "activenodecount";
	public static final String VULNERABILITY_PERCENT = "vulnerabilitypercent";
	public static final String MACHINE_UP_TIME = "machine-up-time";

	/**
	 * Returns a name for logging or audit. eventType is read only when opr is GRIDEVENT, and any
	 * code without a case returns INVALID_OPR.
	 */
	public static String getGridOprString(int opr,int eventType)
	{
		switch(opr)
		{
		case CONFCHANGE:
			return "CONF_CHANGE";//no i18n
		case PROVISION:
			return "PROVISION";//no i18n
		case DEPROVISION:
			return "DEPROVISION";//no i18n
		case TRACECONF:
			return "TRACE_CONF";//no i18n
		case DISSOCIATE:
			return "DISSOCIATE";//no i18n
		case REASSOCIATE:
			return "REASSOCIATE";//no i18n
		case MITIGATION:
			return "MITIGATION";//no i18n
		case SHAREDCONF:
			return "SHARED_CONF";//no i18n
		case IMPORTCONF:
			return "IMPORT_CONF";//no i18n
		case PREPAREFORKILL:
			return "PREPARE_FOR_KILL";//no i18n
		case GO_GACKEY:
			return "GO_GAC_KEY";//no i18n
		case GO_SERVICESMAP:
			return "GO_SERVICES_MAP";//no i18n
		case INFLUXCONF:
			return "INFLUX_CONF";//no i18n
		case GRIDEVENT:
			return getGridEventTypeString(eventType);
        case GO_VERSION_CHANGE:
            return "GO_VERSION_CHANGE";//NO i18n
		}
		return "INVALID_OPR";//no i18n
	}
	/**
	 * Unknown event types return INVALID_GRID_EVENT rather than throwing.
	 */
	public static String getGridEventTypeString(int eventType)
	{
		switch(eventType)
		{
		case CDCHANGE:
			return "GRID_EVENT_CD_CHANGE";//no i18n
		case NOTIFICATION:
			return "GRID_EVENT_NOTIFICATION";//no i18n
		case SWITCHMODE:
			return "GRID_EVENT_SWITCH_MODE";//no i18n
		case NBMCHANGE:
			return "GRID_EVENT_NBM_CHANGE";//no i18n
		}
		return "INVALID_GRID_EVENT";//no i18n
	}
}
