package com.adventnet.wms.servercommon.wfs;

import com.adventnet.wms.servercommon.cassandra.CassandraStats;
import com.adventnet.wms.servercommon.cassandra.datastax.QueryExecutor;
import com.adventnet.wms.servercommon.components.constants.ComponentConstants;
import com.adventnet.wms.servercommon.stats.influx.StatsDB;
import com.datastax.driver.core.Row;
import com.datastax.driver.core.SimpleStatement;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The attic: WFDs of deleted versions whose DFS files are kept for a while (soft delete), by day
 * of deletion; WFSCleanupManager removes the files once 180 days have passed.
 * <pre>wfsattic (day text, ctime timeuuid, data text, PRIMARY KEY ((day), ctime))</pre>
 * day is WFSUtil.getDateFormat of the deletion time and ctime a time UUID of it.
 */
class WFSAtticCF {

	private static Logger logger = Logger.getLogger(WFSAtticCF.class.getName());

	private static final String CF = "wfsattic";

	static boolean insert(WFD wfd) {
		try {
			UUID ctime = WFSUtil.getTimeUUID();
			SimpleStatement insert = new SimpleStatement("INSERT INTO " + CF + " (day, ctime, data) VALUES (?, ?, ?)", WFSUtil.getDateFormat(WFSUtil.getTimeFromUUID(ctime)), ctime, wfd.toString());
			QueryExecutor.execute(WFSCassandraManager.getSession(), CassandraStats.PUT, CF, insert);
			return true;
		} catch (Exception e) {
			logger.log(Level.SEVERE, "WFSERR--> attic insert failed " + wfd, e);
			StatsDB.recordError(ComponentConstants.WFS_ENUM.getModuleCode(), ComponentConstants.WFS_ENUM.WFS_CASSANDRA_ATTIC_INSERT_FAILED.getErrorCode(), 1L);
			return false;
		}
	}

	/** The entries of one day: [ctime, WFD text] each. */
	static List<String[]> getList(String day) {
		List<String[]> entries = new ArrayList<>();
		try {
			SimpleStatement select = new SimpleStatement("SELECT ctime, data FROM " + CF + " WHERE day = ?", day);
			for (Row row : QueryExecutor.execute(WFSCassandraManager.getSession(), CassandraStats.GET, CF, select)) {
				entries.add(new String[]{row.getUUID("ctime").toString(), row.getString("data")});
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "WFSERR--> attic list failed for day " + day, e);
			StatsDB.recordError(ComponentConstants.WFS_ENUM.getModuleCode(), ComponentConstants.WFS_ENUM.WFS_CASSANDRA_GETATTICLIST_FAILED.getErrorCode(), 1L);
		}
		return entries;
	}

	static boolean delete(String day, UUID ctime) {
		try {
			QueryExecutor.execute(WFSCassandraManager.getSession(), CassandraStats.DEL, CF, new SimpleStatement("DELETE FROM " + CF + " WHERE day = ? AND ctime = ?", day, ctime));
			return true;
		} catch (Exception e) {
			logger.log(Level.SEVERE, "WFSERR--> attic delete failed " + day + "/" + ctime, e);
			StatsDB.recordError(ComponentConstants.WFS_ENUM.getModuleCode(), ComponentConstants.WFS_ENUM.WFS_CASSANDRA_ATTIC_DELETE_FAILED.getErrorCode(), 1L);
			return false;
		}
	}
}
