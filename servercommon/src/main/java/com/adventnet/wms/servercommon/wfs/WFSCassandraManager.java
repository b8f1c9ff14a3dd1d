package com.adventnet.wms.servercommon.wfs;

import com.adventnet.wms.servercommon.cassandra.CassandraConfManager;
import com.adventnet.wms.servercommon.cassandra.datastax.DatastaxManager;
import com.adventnet.wms.servercommon.cassandra.datastax.DatastaxSession;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The Cassandra session of the WFS tables: the cluster of cassandra.conf, the keyspace of the WFS
 * conf (its tables come with the shipped schema, conf/cassandra-schema.cql).
 */
class WFSCassandraManager {

	private static Logger logger = Logger.getLogger(WFSCassandraManager.class.getName());

	private static volatile DatastaxSession session = null;

	static boolean initialize() {
		String cluster = CassandraConfManager.getClusterName();
		if (cluster == null) {
			logger.log(Level.SEVERE, "WFSERR--> cassandra is not initialized (conf/cassandra.conf)");
			return false;
		}
		try {
			session = DatastaxManager.initialize(cluster, WFSConfManager.getKeyspace(), CassandraConfManager.getClusterProps(cluster), false);
			return session != null;
		} catch (Exception e) {
			logger.log(Level.SEVERE, "WFSERR--> unable to open the WFS keyspace " + WFSConfManager.getKeyspace(), e);
			return false;
		}
	}

	static DatastaxSession getSession() {
		return session;
	}
}
