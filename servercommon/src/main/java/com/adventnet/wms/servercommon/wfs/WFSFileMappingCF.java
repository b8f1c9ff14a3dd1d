package com.adventnet.wms.servercommon.wfs;

import com.adventnet.wms.servercommon.cassandra.CassandraStats;
import com.adventnet.wms.servercommon.cassandra.datastax.DatastaxSession;
import com.adventnet.wms.servercommon.cassandra.datastax.QueryExecutor;
import com.adventnet.wms.servercommon.components.constants.ComponentConstants;
import com.adventnet.wms.servercommon.stats.influx.StatsDB;
import com.datastax.driver.core.ResultSet;
import com.datastax.driver.core.Row;
import com.datastax.driver.core.SimpleStatement;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The mapping of WFS files to their DFS blocks: one row per saved version, its WFD text as data.
 * <pre>wfsfilemapping (storage text, entityid text, foldername text, filepath text, ctime timeuuid,
 * data text, PRIMARY KEY ((storage, entityid), foldername, filepath, ctime))
 * WITH CLUSTERING ORDER BY (foldername ASC, filepath ASC, ctime DESC)</pre>
 * Versions of one file come newest first. Rows are returned as Hashtables with "foldername",
 * "filepath", "ctime" (the time UUID as text) and "data". Reads log and count a failure and give
 * no rows; an insert lets the driver's exception through.
 */
class WFSFileMappingCF {

	private static Logger logger = Logger.getLogger(WFSFileMappingCF.class.getName());

	private static final String CF = "wfsfilemapping";
	private static final String COLUMNS = "storage, entityid, foldername, filepath, ctime, data";

	private static DatastaxSession session() {
		DatastaxSession session = WFSCassandraManager.getSession();
		if (session == null) {
			throw new IllegalStateException("WFS cassandra session not initialized");
		}
		return session;
	}

	static boolean insertData(String storage, String entityID, String folderName, String sourcePath, UUID tuuid, String wfdString) {
		SimpleStatement insert = new SimpleStatement("INSERT INTO " + CF + " (" + COLUMNS + ") VALUES (?, ?, ?, ?, ?, ?)", storage, entityID, folderName, sourcePath, tuuid, wfdString);
		try {
			QueryExecutor.execute(session(), CassandraStats.PUT, CF, insert);
			return true;
		} catch (RuntimeException e) {
			logger.log(Level.SEVERE, "WFSERR--> mapping insert failed " + storage + "/" + entityID + "/" + folderName + "/" + sourcePath, e);
			StatsDB.recordError(ComponentConstants.WFS_ENUM.getModuleCode(), ComponentConstants.WFS_ENUM.WFS_CASSANDRA_INSERT_FAILED.getErrorCode(), 1L);
			throw e;
		}
	}

	/** Versions of one file, newest first, from the version "from" (included) back to "to" (included). */
	static List getList(String storage, String entityID, String folderName, String sourcePath, int limit, UUID from, UUID to) {
		return getData(storage, entityID, folderName, sourcePath, limit, from, to);
	}

	/** The given version of the file, or its latest when tuuid is null; null when there is none. */
	static Hashtable<String, String> getData(String storage, String entityID, String folderName, String path, UUID tuuid) {
		if (folderName == null || path == null) {
			return null;
		}
		List<Hashtable> rows = getData(storage, entityID, folderName, path, 1, tuuid, tuuid);
		return rows.isEmpty() ? null : rows.get(0);
	}

	/**
	 * Rows of the entity, at most limit: of the folder when folderName is set, of the file when
	 * path is set too, with ctime between to and from (each bound optional). A bound that the
	 * table cannot take in its query (a path or time without the folder before it) is applied to
	 * the rows read.
	 */
	static List<Hashtable> getData(String storage, String entityID, String folderName, String path, int limit, UUID from, UUID to) {
		List<Hashtable> rows = new ArrayList<>();
		if (storage == null || entityID == null || limit <= 0) {
			return rows;
		}
		StringBuilder query = new StringBuilder("SELECT " + COLUMNS + " FROM " + CF + " WHERE storage = ? AND entityid = ?");
		List<Object> values = new ArrayList<>();
		values.add(storage);
		values.add(entityID);
		boolean inQuery = folderName != null;
		if (inQuery) {
			query.append(" AND foldername = ?");
			values.add(folderName);
			inQuery = path != null;
			if (inQuery) {
				query.append(" AND filepath = ?");
				values.add(path);
				if (from != null) {
					query.append(" AND ctime <= ?");
					values.add(from);
				}
				if (to != null) {
					query.append(" AND ctime >= ?");
					values.add(to);
				}
			}
		}
		boolean filtered = !inQuery && (path != null || from != null || to != null);
		if (!filtered) {
			query.append(" LIMIT ").append(limit);
		}
		try {
			ResultSet rs = QueryExecutor.execute(session(), CassandraStats.GET, CF, new SimpleStatement(query.toString(), values.toArray()));
			for (Row row : rs) {
				if (filtered) {
					UUID ctime = row.getUUID("ctime");
					if ((path != null && !path.equals(row.getString("filepath"))) || (from != null && ctime.timestamp() > from.timestamp()) || (to != null && ctime.timestamp() < to.timestamp())) {
						continue;
					}
				}
				rows.add(toHash(row));
				if (rows.size() >= limit) {
					break;
				}
			}
		} catch (Exception e) {
			readFailed("getData " + storage + "/" + entityID + "/" + folderName + "/" + path, e);
		}
		return rows;
	}

	/**
	 * A page of the entity's files (of the folder when given): rows after the file of the cursor
	 * WFD (all its versions skipped), at most count, in folder and path order.
	 */
	static List<Hashtable> getData(String storage, String entityID, String folderName, int count, WFD after) {
		List<Hashtable> rows = new ArrayList<>();
		StringBuilder query = new StringBuilder("SELECT " + COLUMNS + " FROM " + CF + " WHERE storage = ? AND entityid = ?");
		List<Object> values = new ArrayList<>();
		values.add(storage);
		values.add(entityID);
		if (folderName != null) {
			query.append(" AND foldername = ?");
			values.add(folderName);
			if (after != null) {
				query.append(" AND filepath > ?");
				values.add(after.getSourcePath());
			}
		} else if (after != null) {
			query.append(" AND (foldername, filepath) > (?, ?)");
			values.add(after.getFolderName());
			values.add(after.getSourcePath());
		}
		query.append(" LIMIT ").append(count);
		try {
			for (Row row : QueryExecutor.execute(session(), CassandraStats.GET, CF, new SimpleStatement(query.toString(), values.toArray()))) {
				rows.add(toHash(row));
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "WFSERR--> file list failed " + storage + "/" + entityID + "/" + folderName, e);
			StatsDB.recordError(ComponentConstants.WFS_ENUM.getModuleCode(), ComponentConstants.WFS_ENUM.WFS_CASSANDRA_GETFILELIST_FAILED.getErrorCode(), 1L);
		}
		return rows;
	}

	static boolean deleteData(String storage, String entityID, String folderName, String sourcePath, UUID tuuid) {
		try {
			SimpleStatement delete = new SimpleStatement("DELETE FROM " + CF + " WHERE storage = ? AND entityid = ? AND foldername = ? AND filepath = ? AND ctime = ?", storage, entityID, folderName, sourcePath, tuuid);
			QueryExecutor.execute(session(), CassandraStats.DEL, CF, delete);
			return true;
		} catch (Exception e) {
			logger.log(Level.SEVERE, "WFSERR--> mapping delete failed " + storage + "/" + entityID + "/" + folderName + "/" + sourcePath + "/" + tuuid, e);
			StatsDB.recordError(ComponentConstants.WFS_ENUM.getModuleCode(), ComponentConstants.WFS_ENUM.WFS_CASSANDRA_DELETE_FAILED.getErrorCode(), 1L);
			return false;
		}
	}

	/**
	 * Versions past the configured version count of each file, at most limit, walking the
	 * entities in token order from the one given (included; from the first when storage or
	 * entityID is null).
	 */
	static ArrayList<WFD> getCleanupData(String storage, String entityID, int limit) {
		ArrayList<WFD> result = new ArrayList<>();
		SimpleStatement scan;
		if (storage == null || entityID == null) {
			scan = new SimpleStatement("SELECT " + COLUMNS + " FROM " + CF);
		} else {
			scan = new SimpleStatement("SELECT " + COLUMNS + " FROM " + CF + " WHERE token(storage, entityid) >= token(?, ?)", storage, entityID);
		}
		scan.setFetchSize(500);
		int keep = WFSConfManager.getVersionCount();
		String file = null;
		int versions = 0;
		try {
			for (Row row : QueryExecutor.execute(session(), CassandraStats.GET, CF, scan)) {
				String rowFile = row.getString("storage") + "\u0000" + row.getString("entityid") + "\u0000" + row.getString("foldername") + "\u0000" + row.getString("filepath");
				if (!rowFile.equals(file)) {
					file = rowFile;
					versions = 0;
				}
				versions++;
				if (versions > keep) {
					WFD wfd = new WFD(row.getString("data"));
					if (wfd.getTuuid() != null) {
						result.add(wfd);
						if (result.size() >= limit) {
							break;
						}
					}
				}
			}
		} catch (Exception e) {
			readFailed("cleanup scan from " + storage + "/" + entityID, e);
		}
		return result;
	}

	private static Hashtable<String, String> toHash(Row row) {
		Hashtable<String, String> hash = new Hashtable<>();
		hash.put("foldername", row.getString("foldername"));
		hash.put("filepath", row.getString("filepath"));
		hash.put("ctime", row.getUUID("ctime").toString());
		String data = row.getString("data");
		if (data != null) {
			hash.put("data", data);
		}
		return hash;
	}

	private static void readFailed(String what, Exception e) {
		logger.log(Level.SEVERE, "WFSERR--> mapping read failed: " + what, e);
		StatsDB.recordError(ComponentConstants.WFS_ENUM.getModuleCode(), ComponentConstants.WFS_ENUM.WFS_CASSANDRA_GETLIST_FAILED.getErrorCode(), 1L);
	}
}
