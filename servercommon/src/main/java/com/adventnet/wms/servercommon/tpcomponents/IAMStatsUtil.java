package com.adventnet.wms.servercommon.tpcomponents;

import com.adventnet.wms.common.CommonUtil;
import com.adventnet.wms.servercommon.dc.DC;
import com.adventnet.wms.servercommon.stats.influx.StatsDB;

/**
 * Usage:
 * ------------------
 * long startTime = System.currentTimeMillis();
 * IAMStatsUtil.addStats(IAMStatsConstants.ORG_API,"getDetailsOfOrganizationByDC",startTime);
 * 
 * String methodName = "createOrgUser";
 * IAMStatsUtil.addStats(IAMStatsConstants.ORG_API,methodName,startTime);
 */
public class IAMStatsUtil {
	
	/**
	 * Call categories used as a tag in iam_stats; several entries differ only by a SCHEDULER_
	 * prefix, which keeps those calls in separate series.
	 */
	public enum IAMStatsConstants{
		
		/**Organization*/
		ORG_API ,
		/**Organization*/
		SCHEDULER_ORG_API,
		/**Group*/
		GROUP_API ,
		/**Group*/
		SCHEDULER_GROUP_API,
		/**User*/
		USER_API,
		/**User*/
		SCHEDULER_USER_API,
		/**Search*/
		SEARCH_API,
		/**Service*/
  		SERVICE_API ,
  		/**Auth*/
		AUTH_API,
		/**OAuth*/
		OAUTH_API,
		/**Event*/
		EVENT_API,
		/**Contact*/
		CONTACT_API,
		/**Cryptography*/
		CRYPTO_API,
		/**Photo*/
		PHOTO_API,
		/**ServiceOrg*/
		SERVICE_ORG_API,
		/**SchedulerServiceOrg*/
		SCHEDULER_SERVICE_ORG_API,
		/**AuthDomain*/
		AUTH_DOMAIN_API,
		/**AuthDomain*/
		SCHEDULER_AUTH_DOMAIN_API,
		/**AppAccount*/
		APP_ACCOUNT_API,
		/**AppAccount*/
		SCHEDULER_APP_ACCOUNT_API,
		/**AppAccount*/
		SCHEDULER_APP_ACCOUNT_VOAPI,
		/**AppAccount*/
		APP_ACCOUNT_VOAPI,
		/**ClientPortal*/
		CLIENT_PORTAL_API,
		/**ORG AUDIT LOGS*/
		AUDIT_API,
		RARN_API
		
		
	}
	/**
	 * @param api - The constant of IAM Calling Class
	 * @param startTime - Start time of the API execution
	 */
	public static void addStats(IAMStatsConstants api,long startTime){
		// Records under method "-" when the caller gives no method name.
		addStats(api,"-",startTime);
	}
	
	/**
	 * @param api - The constant of IAM Calling Class
	 * @param methodName - The Method that Calling from Interface
	 * @param startTime - Start time of the API execution
	 */
	public static void addStats(IAMStatsConstants api,String methodName,long startTime){
		if(api == null) {
			return;
		}
		// Empty names become "-" so the method tag always has a value.
		if(CommonUtil.isEmpty(methodName)) {
			methodName = "-";
		}
		// Duration is milliseconds since startTime, e.g. start 2000 and now 2040 gives 40, with
		// one call counted.
		StatsDB.addData("iam_stats",DC.getCluster(),DC.getServertype(),api,methodName,System.currentTimeMillis()-startTime,1);
	}

}
