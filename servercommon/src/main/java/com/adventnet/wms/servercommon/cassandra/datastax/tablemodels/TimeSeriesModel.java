package com.adventnet.wms.servercommon.cassandra.datastax.tablemodels;

import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.servercommon.cassandra.CassandraStats;
import com.adventnet.wms.servercommon.cassandra.datastax.DatastaxSession;
import com.adventnet.wms.servercommon.cassandra.datastax.QueryExecutor;
import com.datastax.driver.core.BoundStatement;
import com.datastax.driver.core.ConsistencyLevel;
import com.datastax.driver.core.PreparedStatement;
import com.datastax.driver.core.ResultSet;
import com.datastax.driver.core.Row;
import com.datastax.driver.core.SimpleStatement;
import com.eaio.uuid.UUIDGen;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Hashtable;
import java.util.UUID;

/**
 * A time-series table: per row key, one column per write, named by a time UUID made from the write
 * timestamp, newest first; the value is the HttpDataWraper text of the Hashtable written.
 * <pre>CREATE TABLE "cf" (key text, column1 timeuuid, value text, PRIMARY KEY ((key), column1))
 * WITH CLUSTERING ORDER BY (column1 DESC)</pre>
 */
public class TimeSeriesModel {

	public static enum PreparableId {
		ADD, GET_FIRST_N
	}

	private static final long UUID_EPOCH_OFFSET = 0x01b21dd213814000L;

	private final DatastaxSession dsession;
	private final String cfname;
	private final String keyColumn;
	private final String nameColumn;
	private final String valueColumn;
	private final EnumMap<PreparableId, PreparedStatement> prepared = new EnumMap<>(PreparableId.class);

	public static EnumSet<PreparableId> allPreparableIds() {
		return EnumSet.allOf(PreparableId.class);
	}

	public TimeSeriesModel(DatastaxSession dsession, String cfname, boolean createTable, String keyColumn, String nameColumn, String valueColumn, int windowDays, EnumSet<PreparableId> preparableIds) {
		this.dsession = dsession;
		this.cfname = cfname;
		this.keyColumn = keyColumn;
		this.nameColumn = nameColumn;
		this.valueColumn = valueColumn;
		if (createTable) {
			String create = "CREATE TABLE IF NOT EXISTS \"" + cfname + "\" (" + keyColumn + " text, " + nameColumn + " timeuuid, " + valueColumn + " text, PRIMARY KEY ((" + keyColumn + "), " + nameColumn + ")) WITH CLUSTERING ORDER BY (" + nameColumn + " DESC) AND compaction = {'class': 'TimeWindowCompactionStrategy', 'compaction_window_unit': 'DAYS', 'compaction_window_size': " + Math.max(1, windowDays) + "}";
			QueryExecutor.execute(dsession, CassandraStats.CREATE, cfname, new SimpleStatement(create));
		}
		for (PreparableId id : preparableIds) {
			getStatement(id);
		}
	}

	private synchronized PreparedStatement getStatement(PreparableId id) {
		PreparedStatement statement = prepared.get(id);
		if (statement == null) {
			String query;
			if (id == PreparableId.ADD) {
				query = "INSERT INTO \"" + cfname + "\" (" + keyColumn + ", " + nameColumn + ", " + valueColumn + ") VALUES (?, ?, ?) USING TTL ? AND TIMESTAMP ?";
			} else {
				query = "SELECT " + nameColumn + ", " + valueColumn + " FROM \"" + cfname + "\" WHERE " + keyColumn + " = ? LIMIT ?";
			}
			statement = QueryExecutor.prepare(dsession, cfname, query);
			prepared.put(id, statement);
		}
		return statement;
	}

	/**
	 * Writes data as a new column of the row, named by writeTimestamp (microseconds), kept for
	 * ttlSec seconds.
	 */
	public void add(String rowKey, Hashtable data, int ttlSec, ConsistencyLevel consistency, long writeTimestamp) {
		BoundStatement bound = getStatement(PreparableId.ADD).bind(rowKey, timeUUID(writeTimestamp), HttpDataWraper.getString(data), ttlSec, writeTimestamp);
		bound.setConsistencyLevel(consistency);
		QueryExecutor.execute(dsession, CassandraStats.PUT, cfname, bound);
	}

	/** The newest limit values of the row, newest first. */
	public ArrayList getFirstN(String rowKey, int limit, ConsistencyLevel consistency) {
		BoundStatement bound = getStatement(PreparableId.GET_FIRST_N).bind(rowKey, limit);
		bound.setConsistencyLevel(consistency);
		ResultSet rs = QueryExecutor.execute(dsession, CassandraStats.GET, cfname, bound);
		ArrayList<Hashtable> values = new ArrayList<>();
		for (Row row : rs) {
			Object value = HttpDataWraper.getObject(row.getString(valueColumn));
			if (value instanceof Hashtable) {
				values.add((Hashtable) value);
			}
		}
		return values;
	}

	/** The newest value of the row, or null when the row is empty. */
	public Hashtable getFirstColumn(String rowKey, ConsistencyLevel consistency) {
		ArrayList first = getFirstN(rowKey, 1, consistency);
		return first.isEmpty() ? null : (Hashtable) first.get(0);
	}

	/** A version 1 UUID carrying the given time in microseconds. */
	private static UUID timeUUID(long micros) {
		long ticks = micros * 10 + UUID_EPOCH_OFFSET;
		long msb = ticks << 32;
		msb |= (ticks & 0xFFFF00000000L) >> 16;
		msb |= 0x1000 | ((ticks >> 48) & 0x0FFF);
		return new UUID(msb, UUIDGen.getClockSeqAndNode());
	}
}
