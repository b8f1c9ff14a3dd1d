package com.adventnet.wms.servercommon.cassandra.datastax;

import com.datastax.driver.core.Cluster;
import com.datastax.driver.core.Session;

/**
 * One driver session of a cluster, bound to the keyspace it was connected with.
 */
public class DatastaxSession {

	private final Cluster cluster;
	private final Session session;

	public DatastaxSession(Cluster cluster, Session session) {
		this.cluster = cluster;
		this.session = session;
	}

	public Session getSession() {
		return session;
	}

	public String getClusterName() {
		return cluster.getClusterName();
	}

	public String getKeyspace() {
		return session.getLoggedKeyspace();
	}
}
