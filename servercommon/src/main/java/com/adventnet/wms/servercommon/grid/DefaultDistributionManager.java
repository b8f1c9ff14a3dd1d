/*
 * A DistributionManager whose three change handlers only log the cluster at INFO and return true.
 * No distribution, IP map or geo map change is acted on.
 */
package com.adventnet.wms.servercommon.grid;

import com.adventnet.wms.servercommon.components.net.idb.grid.IDBDistributionManager;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DefaultDistributionManager extends DistributionManager
{
	/**
	 * Messages go to the logger named for IDBDistributionManager, so they appear under that name
	 * in log configuration and output.
	 */
	private static final Logger LOGGER = Logger.getLogger(IDBDistributionManager.class.getName());
	
	@Override
	public boolean handleCDChange(String dcid, String cluster,Map<String, WCH> wchMap,String filter) 
	{
		LOGGER.log(Level.INFO,"HB--> DefaultDistributionManager-handleCDChange cluster={0}",new Object[] {cluster});//No i18n
		return true;
	}

	@Override
	public boolean handleIPMChange(String dc, String cluster, IPMap ipMap)
	{
		LOGGER.log(Level.INFO,"HB--> DefaultDistributionManager-handleIPMChange cluster={0}",new Object[] {cluster});//No i18n
		return true;
	}
	@Override
	public boolean handleGeoChange(String dc, String cluster, GeoMap geoMap) 
	{
		LOGGER.log(Level.INFO,"HB--> DefaultDistributionManager-handleGeoChange cluster={0}",new Object[] {cluster});//No i18n
		return true;
	}

}
