/*
 * Records WFS metrics into StatsDB, gated by one static switch. Error counts are always written;
 * overall-operation and file-size stats are written only while the switch is on, and any exception
 * from StatsDB in those two is logged instead of thrown. The enable and disable calls report
 * whether the state actually changed.
 */
package com.adventnet.wms.servercommon.wfs;

import com.adventnet.wms.servercommon.dc.DC;
import com.adventnet.wms.servercommon.stats.influx.StatsDB;

import java.util.logging.Logger;

@SuppressWarnings("R1.7:TryWithResources")
class WFSStats
{

	private static Logger logger = Logger.getLogger(WFSStats.class.getName());

	private static boolean wfsStats = false;

	/**
	 * Returns true only when stats were on and are now off; a repeated call returns false.
	 */
	public static boolean disableStats()
	{
		if(wfsStats)
		{
			wfsStats = false;
			return true;
		}
		return false;
	}

	public static boolean enableStats()
	{
		if(!wfsStats)
		{
			wfsStats = true;
			return true;
		}
		return false;
	}

	public static void addErrorStats(String errorType)
	{
		// Not gated by the switch and not wrapped in a try, so a StatsDB exception reaches the
		// caller.
		StatsDB.addData("wfs_monitoring_error", errorType, DC.getServertype(),DC.getCluster(), 1);
	}

	public static void addWFSOverallStat(String serverType, String storage, String folderName, String type, String opr, long timetaken)
	{
		if(wfsStats)
		{
			try
			{
				StatsDB.addData("wfs_overall_data", serverType, storage, folderName, opr, type, 1, timetaken);
			}
			catch(Exception e)
			{
				logger.info("[Exception][WFSStats - addWFSStat][wfs]["+e.getMessage()+"]");
			}
		}
	}

    public static void addWFSFileSizeStat(String storage, String folderName, String type, String opr, long fileSize)
    {
	if(wfsStats)
	{
	try
	{
		StatsDB.addData("wfsfilesize", storage, folderName, type, opr, fileSize);
	}
	catch(Exception e)
	{
		logger.info("[Exception][WFSStats - addWFSStat][wfs]["+e.getMessage()+"]");
	}
	}
}

}
