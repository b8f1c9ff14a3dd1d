/*
 * Answers a runtime info request by passing five string parameters from the request table to DC
 * for an external reachability check. It returns the result as a status and message table.
 */
package com.adventnet.wms.servercommon.dc;

import com.adventnet.wms.servercommon.runtime.WmsRuntime;

import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ExternalReachabilityCheckerRuntime extends WmsRuntime
{
	private static final Logger LOGGER = Logger.getLogger(ExternalReachabilityCheckerRuntime.class.getName());
	
	@Override
	@SuppressWarnings("rawtypes")
	public Hashtable<String, Object> getInfo(Hashtable params)
	{
		ERCInfo ercinfo = null;
		try
		{
			ercinfo = DC.getExternalReachabilityCheckerStatus((String) params.get("failedip"), (String) params.get("port"), (String) params.get("country"), (String) params.get("region"), (String) params.get("cluster"));
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "ERC--> Error while handling data inside External Reachability Checker Runtime. data: " + params,e); // NO I18N
			// Any exception thrown here becomes a FAILURE result, so the caller gets a table
			// instead of the exception. That includes a ClassCastException from a parameter that
			// is not a String.
			ercinfo = new ERCInfo(ERCInfo.ERC_STATUS.FAILURE,"Error while handling data inside External Reachability Checker Runtime");
		}
		return ercinfo.wrap();
	}
}
