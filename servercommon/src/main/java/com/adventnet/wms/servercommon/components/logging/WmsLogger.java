package com.adventnet.wms.servercommon.components.logging;

import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.servercommon.cassandra.CassandraStats;
import com.adventnet.wms.servercommon.cassandra.datastax.DatastaxManager;
import com.adventnet.wms.servercommon.cassandra.datastax.DatastaxSession;
import com.adventnet.wms.servercommon.cassandra.datastax.QueryExecutor;
import com.adventnet.wms.servercommon.components.constants.ComponentConstants;
import com.adventnet.wms.servercommon.components.logging.util.LoggingUtil;
import com.adventnet.wms.servercommon.stats.influx.StatsDB;
import com.adventnet.wms.servercommon.stats.influx.conf.StatsConf;

import com.datastax.driver.core.PreparedStatement;
import com.datastax.driver.core.Row;
import com.datastax.driver.core.SimpleStatement;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Business logs (service, product, entity, category ...): each record becomes a WmsLog, is checked
 * (service, prd, category and entityid are required) and written to the "wmslogger" log with its
 * level. When Cassandra is on (the default Datastax session), each valid record is also stored
 * in the column family of its day (LoggingUtil.getCFName), created on the first record of the
 * day, in the default session's keyspace; getLogs reads them back and CassandraUtil drops the day
 * column families older than the retention. Every record is counted per
 * service/prd/category/status, in the "sst_server_side_usage" stat when StatsConf enables it and
 * in the counts the wmslogger runtime shows.
 * <p>
 * The conf comes from the admin (DC, conf "wmslogger"), as the HttpDataWraper text of a map;
 * "retentiondays" is the number of days of logs kept (default 7).
 */
public class WmsLogger {

	private static final Logger LOGGER = Logger.getLogger(WmsLogger.class.getName());
	private static final Logger BUSINESS_LOGGER = Logger.getLogger("wmslogger");
	private static final int DEFAULT_RETENTION_DAYS = 7;

	private static volatile Hashtable<String, String> conf = new Hashtable<String, String>();
	private static final ConcurrentHashMap<String, AtomicLong> COUNTS = new ConcurrentHashMap<String, AtomicLong>();
	private static final String[] COLUMNS = {"category", "subcategory", "reqid", "message", "milestone", "addlinfo1", "addlinfo2", "addlinfo3", "level"};
	/** Prepared inserts per session and day column family (made on first use). */
	private static final ConcurrentHashMap<String, PreparedStatement> INSERTS = new ConcurrentHashMap<String, PreparedStatement>();

	public static void log(String service, String prd, String entityId, String category, String subCategory, String reqId, String message, String milestone, String addlInfo1, String addlInfo2, String addlInfo3, long time) {
		write(Level.INFO, service, prd, entityId, category, subCategory, reqId, message, milestone, addlInfo1, addlInfo2, addlInfo3, time);
	}

	public static void severeLog(String service, String prd, String entityId, String category, String subCategory, String reqId, String message, String milestone, String addlInfo1, String addlInfo2, String addlInfo3, long time) {
		write(Level.SEVERE, service, prd, entityId, category, subCategory, reqId, message, milestone, addlInfo1, addlInfo2, addlInfo3, time);
	}

	/**
	 * Takes a new conf; text that is not a map is refused (counted as FAILED_TO_LOAD_CONF) and the
	 * conf in force stays.
	 */
	public static boolean handleConfChanges(String props) {
		Object parsed = props == null ? null : HttpDataWraper.getObject(props);
		if (!(parsed instanceof Map)) {
			LOGGER.severe("NS--> invalid wmslogger conf: " + props);
			StatsDB.recordError(ComponentConstants.WMSLOGGER_ENUM.getModuleCode(), ComponentConstants.WMSLOGGER_ENUM.FAILED_TO_LOAD_CONF.getErrorCode(), 1);
			return false;
		}
		Hashtable<String, String> newConf = new Hashtable<String, String>();
		for (Map.Entry<?, ?> entry : ((Map<?, ?>) parsed).entrySet()) {
			if (entry.getKey() != null && entry.getValue() != null) {
				newConf.put(entry.getKey().toString(), entry.getValue().toString());
			}
		}
		conf = newConf;
		LOGGER.info("NS--> wmslogger conf updated: " + newConf);
		return true;
	}

	public static Hashtable<String, String> getConf() {
		return new Hashtable<String, String>(conf);
	}

	public static int getRetentionDays() {
		String days = conf.get("retentiondays");
		try {
			return days == null ? DEFAULT_RETENTION_DAYS : Math.max(1, Integer.parseInt(days.trim()));
		} catch (NumberFormatException e) {
			return DEFAULT_RETENTION_DAYS;
		}
	}

	/** service/prd/category/status to the number of records. */
	public static Hashtable<String, Long> getCounts() {
		Hashtable<String, Long> counts = new Hashtable<String, Long>();
		for (Map.Entry<String, AtomicLong> entry : COUNTS.entrySet()) {
			counts.put(entry.getKey(), entry.getValue().get());
		}
		return counts;
	}

	public static void resetCounts() {
		COUNTS.clear();
	}

	private static void write(Level level, String service, String prd, String entityId, String category, String subCategory, String reqId, String message, String milestone, String addlInfo1, String addlInfo2, String addlInfo3, long time) {
		WmsLog log = new WmsLog(time);
		log.putHeader("level", level.getName());
		String[] keys = {"service", "prd", "entityid", "category", "subcategory", "reqid", "message", "milestone", "addlinfo1", "addlinfo2", "addlinfo3"};
		String[] values = {service, prd, entityId, category, subCategory, reqId, message, milestone, addlInfo1, addlInfo2, addlInfo3};
		for (int i = 0; i < keys.length; i++) {
			if (values[i] != null) {
				log.putData(keys[i], values[i]);
			}
		}
		String status;
		if (log.isValidLog()) {
			BUSINESS_LOGGER.log(level, log.toString());
			status = store(log) ? "success" : "failed";
		} else {
			LOGGER.warning("WMSLOGGER_ERR --> log without service, prd, category or entityid dropped: " + log);
			StatsDB.recordError(ComponentConstants.WMSLOGGER_ENUM.getModuleCode(), ComponentConstants.WMSLOGGER_ENUM.MISSING_PARAM.getErrorCode(), 1);
			status = "failed";
		}
		COUNTS.computeIfAbsent(service + "/" + prd + "/" + category + "/" + status, k -> new AtomicLong()).incrementAndGet();
		if (StatsConf.isWmsLoggerStatsEnabled()) {
			StatsDB.addData("sst_server_side_usage", String.valueOf(service), String.valueOf(prd), String.valueOf(category), status, 1);
		}
	}

	/**
	 * Stores the record in its day column family when there is a default Cassandra session; true
	 * when stored or when Cassandra is off.
	 */
	private static boolean store(WmsLog log) {
		DatastaxSession dsession = DatastaxManager.getDefaultSession();
		if (dsession == null) {
			return true;
		}
		String cfname = LoggingUtil.getCFName(log.getCreatedTime());
		try {
			PreparedStatement insert = getInsert(dsession, cfname);
			Object[] values = new Object[6 + COLUMNS.length];
			values[0] = log.getData("service");
			values[1] = log.getData("prd");
			values[2] = log.getData("entityid");
			values[3] = log.getCreatedTime();
			values[4] = LoggingUtil.getUUID();
			for (int i = 0; i < COLUMNS.length; i++) {
				values[5 + i] = "level".equals(COLUMNS[i]) ? log.getHeader("level") : log.getData(COLUMNS[i]);
			}
			values[values.length - 1] = getRetentionDays() * 86400;
			QueryExecutor.execute(dsession, CassandraStats.PUT, cfname, insert.bind(values));
			return true;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "WMSLOGGER_ERR --> unable to store log in " + cfname, e);
			LoggingUtil.recordException(e);
			return false;
		}
	}

	private static PreparedStatement getInsert(DatastaxSession dsession, String cfname) {
		String key = dsession.getClusterName() + "." + dsession.getKeyspace() + "." + cfname;
		PreparedStatement insert = INSERTS.get(key);
		if (insert == null) {
			StringBuilder create = new StringBuilder("CREATE TABLE IF NOT EXISTS " + cfname + " (service text, prd text, entityid text, ctime bigint, logid text");
			StringBuilder columns = new StringBuilder("service, prd, entityid, ctime, logid");
			StringBuilder marks = new StringBuilder("?, ?, ?, ?, ?");
			for (String column : COLUMNS) {
				create.append(", ").append(column).append(" text");
				columns.append(", ").append(column);
				marks.append(", ?");
			}
			create.append(", PRIMARY KEY ((service, prd, entityid), ctime, logid)) WITH CLUSTERING ORDER BY (ctime DESC, logid ASC)");
			QueryExecutor.execute(dsession, CassandraStats.CREATE, cfname, new SimpleStatement(create.toString()));
			insert = QueryExecutor.prepare(dsession, cfname, "INSERT INTO " + cfname + " (" + columns + ") VALUES (" + marks + ") USING TTL ?");
			INSERTS.put(key, insert);
		}
		return insert;
	}

	/**
	 * The stored records of one entity between stime and etime (millis, both included), newest
	 * first, at most limit; each as WmsLog.wrap() gives it. Day column families that do not exist
	 * are skipped. Empty when Cassandra is off.
	 */
	public static ArrayList<Hashtable> getLogs(String service, String prd, String entityId, long stime, long etime, int limit) {
		ArrayList<Hashtable> logs = new ArrayList<Hashtable>();
		DatastaxSession dsession = DatastaxManager.getDefaultSession();
		if (dsession == null) {
			return logs;
		}
		for (String cfname : LoggingUtil.getCFList(stime, etime)) {
			if (logs.size() >= limit) {
				break;
			}
			if (dsession.getSession().getCluster().getMetadata().getKeyspace(dsession.getKeyspace()).getTable(cfname) == null) {
				continue;
			}
			SimpleStatement select = new SimpleStatement("SELECT * FROM " + cfname + " WHERE service = ? AND prd = ? AND entityid = ? AND ctime >= ? AND ctime <= ? LIMIT ?", service, prd, entityId, stime, etime, limit - logs.size());
			for (Row row : QueryExecutor.execute(dsession, CassandraStats.GET, cfname, select)) {
				WmsLog log = new WmsLog(row.getLong("ctime"));
				log.putHeader("level", row.getString("level"));
				log.putData("service", service);
				log.putData("prd", prd);
				log.putData("entityid", entityId);
				for (String column : COLUMNS) {
					String value = row.getString(column);
					if (value != null && !"level".equals(column)) {
						log.putData(column, value);
					}
				}
				logs.add(log.wrap());
			}
		}
		return logs;
	}
}
