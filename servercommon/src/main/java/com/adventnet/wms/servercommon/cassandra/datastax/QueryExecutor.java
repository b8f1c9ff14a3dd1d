package com.adventnet.wms.servercommon.cassandra.datastax;

import com.adventnet.wms.servercommon.cassandra.CassandraStats;
import com.datastax.driver.core.PreparedStatement;
import com.datastax.driver.core.ResultSet;
import com.datastax.driver.core.Statement;

/**
 * Runs the statements of the table models on a DatastaxSession and records each one in
 * CassandraStats: start before it runs, then hit, or hitFailure with the exception.
 */
public class QueryExecutor {

	public static enum Operation {
		PREPARE("prepare");

		private final String value;

		Operation(String value) {
			this.value = value;
		}

		public String value() {
			return value;
		}
	}

	public static PreparedStatement prepare(DatastaxSession dsession, String cfname, String query) {
		Object reference = CassandraStats.start(Operation.PREPARE.value(), cfname);
		long startTime = System.currentTimeMillis();
		try {
			PreparedStatement prepared = dsession.getSession().prepare(query);
			CassandraStats.hit(dsession, Operation.PREPARE.value(), cfname, startTime, reference, prepared);
			return prepared;
		} catch (RuntimeException e) {
			CassandraStats.hitFailure(dsession, Operation.PREPARE.value(), cfname, startTime, reference, (PreparedStatement) null, e);
			throw e;
		}
	}

	/**
	 * opr is one of the CassandraStats operations (PUT, GET, DEL, CREATE, DROP ...).
	 */
	public static ResultSet execute(DatastaxSession dsession, String opr, String cfname, Statement statement) {
		Object reference = CassandraStats.start(opr, cfname);
		long startTime = System.currentTimeMillis();
		try {
			ResultSet rs = dsession.getSession().execute(statement);
			CassandraStats.hit(dsession, opr, cfname, startTime, reference, rs, statement);
			return rs;
		} catch (RuntimeException e) {
			CassandraStats.hitFailure(dsession, opr, cfname, startTime, reference, statement, e);
			throw e;
		}
	}
}
