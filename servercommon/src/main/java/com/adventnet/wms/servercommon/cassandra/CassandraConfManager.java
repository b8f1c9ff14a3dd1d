package com.adventnet.wms.servercommon.cassandra;

import com.adventnet.wms.servercommon.cassandra.datastax.DatastaxManager;
import com.adventnet.wms.servercommon.cassandra.datastax.DatastaxSession;
import com.adventnet.wms.servercommon.grid.TPInventoryManager;
import com.adventnet.wms.servercommon.util.FileUtil;
import com.datastax.driver.core.SimpleStatement;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Cassandra at the start, from &lt;server home&gt;/conf/cassandra.conf (enabled, clustername,
 * keyspace, schema): the cluster's seeds, data centre and credentials come from the TP inventory
 * (pushed by the admin server, or conf/tpinventory.conf when standalone), the shipped schema is
 * applied, and the default session (business logs, TimeSeries) is opened on the conf's keyspace.
 * Nothing happens unless the conf says enabled=true.
 */
public class CassandraConfManager {

	private static final Logger LOGGER = Logger.getLogger(CassandraConfManager.class.getName());

	private static String clusterName = null;

	/**
	 * True when the default session is open; false when Cassandra is off in the conf or the conf
	 * is missing. A failure to reach Cassandra throws.
	 */
	public static boolean initialize(String serverHome) throws Exception {
		File confFile = new File(serverHome, "conf" + File.separator + "cassandra.conf");
		if (!confFile.isFile()) {
			return false;
		}
		Properties conf = FileUtil.getFileAsProperties(confFile.getPath());
		if (!Boolean.parseBoolean(conf.getProperty("enabled", "false").trim())) {
			LOGGER.info("CASS --> cassandra is off in " + confFile);
			return false;
		}
		String cluster = conf.getProperty("clustername", "wms").trim();
		if (!TPInventoryManager.Cassandra.getClusters().contains(cluster)) {
			throw new IllegalStateException("cassandra cluster " + cluster + " is not in the TP inventory (conf/tpinventory.conf when standalone)");
		}
		clusterName = cluster;

		String schema = conf.getProperty("schema");
		if (schema != null && !schema.trim().isEmpty()) {
			applySchema(cluster, new File(confFile.getParentFile(), schema.trim()));
		}
		String keyspace = conf.getProperty("keyspace", "wms").trim();
		DatastaxManager.initialize(cluster, keyspace, getClusterProps(cluster), true);
		LOGGER.info("CASS --> default session open on cluster " + cluster + " keyspace " + keyspace);
		return true;
	}

	/** The cluster of cassandra.conf, or null before initialize. */
	public static String getClusterName() {
		return clusterName;
	}

	/** Props naming only the cluster: seeds, data centre and credentials come from the TP inventory. */
	public static Hashtable<DatastaxManager.ClusterProp, Object> getClusterProps(String cluster) {
		Hashtable<DatastaxManager.ClusterProp, Object> props = new Hashtable<>();
		props.put(DatastaxManager.ClusterProp.CLUSTERNAME, cluster);
		return props;
	}

	/**
	 * Runs each statement of the schema file (separated by ';', lines starting with "--" are
	 * comments) on a session of the "system" keyspace, closed afterwards. The statements are
	 * written to be run again (IF NOT EXISTS).
	 */
	private static void applySchema(String cluster, File schemaFile) throws Exception {
		StringBuilder text = new StringBuilder();
		for (String line : Files.readAllLines(schemaFile.toPath(), StandardCharsets.UTF_8)) {
			if (!line.trim().startsWith("--")) {
				text.append(line).append('\n');
			}
		}
		DatastaxSession session = DatastaxManager.initialize(cluster, "system", getClusterProps(cluster), false);
		try {
			for (String statement : text.toString().split(";")) {
				if (!statement.trim().isEmpty()) {
					session.getSession().execute(new SimpleStatement(statement.trim()));
				}
			}
			LOGGER.info("CASS --> schema applied from " + schemaFile);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "CASS --> unable to apply the schema " + schemaFile, e);
			throw e;
		} finally {
			DatastaxManager.destroy(cluster, "system");
		}
	}
}
