package com.adventnet.wms.servercommon.components.logging.util;

import com.adventnet.wms.servercommon.cassandra.datastax.DatastaxManager;
import com.adventnet.wms.servercommon.cassandra.datastax.DatastaxSession;
import com.adventnet.wms.servercommon.components.constants.ComponentConstants;
import com.adventnet.wms.servercommon.components.logging.WmsLogger;
import com.adventnet.wms.servercommon.stats.influx.StatsDB;
import com.datastax.driver.core.KeyspaceMetadata;
import com.datastax.driver.core.Session;
import com.datastax.driver.core.TableMetadata;
import com.datastax.driver.core.schemabuilder.SchemaBuilder;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Housekeeping of the WmsLogger column families on Cassandra: one per day, named by
 * LoggingUtil.getCFName.
 */
public class CassandraUtil {

	private static final Logger LOGGER = Logger.getLogger(CassandraUtil.class.getName());
	/** The prefix LoggingUtil gives the day column families. */
	private static final String CF_PREFIX = "wmslog_day";

	/**
	 * Drops, in the keyspace of the default Cassandra session, the day column families older than
	 * WmsLogger's retention (today counts as one of the kept days). False when there is no session
	 * or a drop failed.
	 */
	public static boolean cleanup() {
		DatastaxSession dsession = DatastaxManager.getDefaultSession();
		if (dsession == null) {
			LOGGER.severe("WMSLOGGER_ERR --> cf cleanup: no cassandra session");
			StatsDB.recordError(ComponentConstants.WMSLOGGER_ENUM.getModuleCode(), ComponentConstants.WMSLOGGER_ENUM.WMSLOGGER_NOT_INITIALIZED.getErrorCode(), 1);
			return false;
		}
		Session session = dsession.getSession();
		String keyspace = dsession.getKeyspace();
		KeyspaceMetadata meta = session.getCluster().getMetadata().getKeyspace(keyspace);
		if (meta == null) {
			LOGGER.severe("WMSLOGGER_ERR --> cf cleanup: keyspace not found " + keyspace);
			return false;
		}
		long oldestKept = dayOf(LoggingUtil.getCFName(System.currentTimeMillis())) - (WmsLogger.getRetentionDays() - 1);
		boolean success = true;
		for (TableMetadata table : meta.getTables()) {
			String name = table.getName();
			if (!name.startsWith(CF_PREFIX)) {
				continue;
			}
			long day;
			try {
				day = dayOf(name);
			} catch (NumberFormatException e) {
				continue;
			}
			if (day < oldestKept) {
				try {
					session.execute(SchemaBuilder.dropTable(keyspace, name).ifExists());
					LOGGER.info("WMSLOGGER --> dropped column family " + keyspace + "." + name);
				} catch (Exception e) {
					LOGGER.log(Level.SEVERE, "WMSLOGGER_ERR --> unable to drop column family " + keyspace + "." + name, e);
					LoggingUtil.recordException(e);
					success = false;
				}
			}
		}
		return success;
	}

	private static long dayOf(String cfName) {
		return Long.parseLong(cfName.substring(CF_PREFIX.length()));
	}
}
