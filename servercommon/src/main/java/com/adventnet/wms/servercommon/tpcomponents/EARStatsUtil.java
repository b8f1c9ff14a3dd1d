/*
 * Records how long encryption-related operations take, in the "ear_stats" series through StatsDB,
 * tagged with cluster, server type and operation, with a count of one per call.
 */
package com.adventnet.wms.servercommon.tpcomponents;

import com.adventnet.wms.servercommon.dc.DC;
import com.adventnet.wms.servercommon.stats.influx.StatsDB;

/**
 * Usage:
 * ------------------
 * EARStatsUtil.addStats(EARStatsConstants.SET_AUTH_TOKEN,startTime);
 * 
 * EARStatsUtil.addStats(EARStatsConstants.ENCRYPT,startTime,true);
 */
public class EARStatsUtil { 

	public enum EARStatsConstants { 
		SET_AUTH_TOKEN,
		ENCRYPT,
	 	ENCRYPT_WITH_COMMON_KEY,
		DECRYPT,
	 	DECRYPT_WITH_COMMON_KEY,
		
    }
    
    
    /**
     * @param opr - The EAR operation being measured
     * @param startTime - Start time of the operation
     */
    public static void addStats(EARStatsConstants opr,long startTime){
    	// A null operation records nothing.
    	if(opr == null) {
    		return;
    	}
    	// The duration is now minus startTime, and the outcome tag is "-" because no success flag
    	// is given.
    	StatsDB.addData("ear_stats",DC.getCluster(),DC.getServertype(),opr,"-",System.currentTimeMillis()-startTime,1);
    }
    
    public static void addStats(EARStatsConstants opr,long startTime,boolean isOperationSuccess){
    	if(opr == null) {
    		return;
    	}
    	// The success flag selects the "success" or "failure" tag.
    	StatsDB.addData("ear_stats",DC.getCluster(),DC.getServertype(),opr,isOperationSuccess ? "success" : "failure",System.currentTimeMillis()-startTime,1);
    }

}
