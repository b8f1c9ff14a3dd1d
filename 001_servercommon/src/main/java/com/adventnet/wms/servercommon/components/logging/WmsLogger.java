package com.adventnet.wms.servercommon.components.logging;

import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.servercommon.components.constants.ComponentConstants;
import com.adventnet.wms.servercommon.stats.influx.StatsDB;
import com.adventnet.wms.servercommon.stats.influx.conf.StatsConf;

import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Business logs (service, product, entity, category ...): each record becomes a WmsLog, is checked
 * (service, prd, category and entityid are required) and written to the "wmslogger" log with its
 * level. Every record is counted per service/prd/category/status, in the "sst_server_side_usage"
 * stat when StatsConf enables it and in the counts the wmslogger runtime shows. Its storage in
 * day column families on Cassandra (see LoggingUtil.getCFName) is still to come; CassandraUtil
 * already drops the day column families older than the retention.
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
			status = "success";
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
}
