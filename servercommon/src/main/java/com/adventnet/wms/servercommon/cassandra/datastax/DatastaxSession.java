package com.adventnet.wms.servercommon.cassandra.datastax;

import com.adventnet.wms.servercommon.cassandra.datastax.tablemodels.TimeSeriesModel;
import com.datastax.driver.core.Cluster;
import com.datastax.driver.core.Session;

import java.util.EnumSet;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One driver session of a cluster, bound to the keyspace it was connected with, and the table
 * models made on it (by column family name).
 */
public class DatastaxSession {

	private final Cluster cluster;
	private final Session session;
	private final ConcurrentHashMap<String, Object> models = new ConcurrentHashMap<>();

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

	/** The model made for the column family, or null. */
	public Object getModel(String cfname) {
		return models.get(cfname);
	}

	/**
	 * Makes (once) the time-series model of the column family, preparing the given statements;
	 * with createTable the table is created if missing, with a time window of windowDays days.
	 */
	public TimeSeriesModel createTimeSeriesModelFor(String cfname, boolean createTable, String keyColumn, String nameColumn, String valueColumn, int windowDays, EnumSet<TimeSeriesModel.PreparableId> preparableIds) {
		synchronized (models) {
			Object model = models.get(cfname);
			if (model == null) {
				model = new TimeSeriesModel(this, cfname, createTable, keyColumn, nameColumn, valueColumn, windowDays, preparableIds);
				models.put(cfname, model);
			}
			return (TimeSeriesModel) model;
		}
	}
}
