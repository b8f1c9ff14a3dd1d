/*
 * Keeps WCPConnectionInfo in step with WCP sessions: each connect adds, and each close removes,
 * the prd, ip and pool. The prd is taken from the session's source name. With the filter on, only
 * pools whose name ends in servicecb are tracked.
 */
package com.adventnet.wms.servercommon.components.scn.als.wcp.listener;

import com.adventnet.wms.servercommon.components.net.WCPSessionListener;
import com.adventnet.wms.servercommon.components.scn.als.WCPConnectionInfo;

import java.util.logging.Logger;

public class WCPAPISessionListener implements WCPSessionListener {
  
    private static Logger logger = Logger.getLogger(WCPAPISessionListener.class.getName());
	/**
	 * Static, so the value set by either constructor applies to every instance.
	 */
	private static boolean isSCNFilterNeeded = true;

    public WCPAPISessionListener() {

    }

	/**
	 * Writes the shared static flag, so creating one instance with false turns the filter off for
	 * all instances.
	 */
	public WCPAPISessionListener(boolean isscnFilterNeeded) {
		this.isSCNFilterNeeded=isscnFilterNeeded;
	}

	public void onConnect(String source, String ip, String poolName, String context) {
		String prd = getPrdFromAPIName(source);
		logger.info("On Connect triggerred for " + source + " ip " + ip + "  poolname " + poolName + " context " + context + " prd is " + prd);
		// with the filter on, only pools ending in servicecb are tracked
		if(isSCNFilterNeeded){	
		    if(poolName.endsWith("servicecb")) {
			   WCPConnectionInfo.addConnectionDetails(prd, ip,poolName);
			   logger.info("allowed nf service connect "+prd+"ip "+ip+" with scn filter");
		    }
		}else{
			WCPConnectionInfo.addConnectionDetails(prd, ip,poolName);
			logger.info("allowed nf service connect "+prd+"ip "+ip+" without scn filter");
		}
	}

	public void onClose(String source, String ip, String poolName, String context) {
		logger.info("On Close triggerred for " + source + " ip " + ip + "  poolname " + poolName + " context " + context);
		String prd = getPrdFromAPIName(source);
		// with the filter on, only pools ending in servicecb are tracked
		if(isSCNFilterNeeded){
			if(poolName.endsWith("servicecb")) {
			   WCPConnectionInfo.removeConnectionDetails(prd, ip,poolName);
		    	 logger.info("allowed nf service close  "+prd+" ip "+ip+" with scn filter");
			}
		}else{
			WCPConnectionInfo.removeConnectionDetails(prd, ip,poolName);
			logger.info("allowed nf service close  "+prd+" ip "+ip+" without scn filter");
		}  
	}
	
	/**
	 * Returns the second '-'-separated part of source, so "a-b-c" gives "b"; source must contain
	 * at least one '-'.
	 */
	public static String getPrdFromAPIName(String source) {
		String[] nodeArr = source.split("-");
		return nodeArr[1];
	}

}
