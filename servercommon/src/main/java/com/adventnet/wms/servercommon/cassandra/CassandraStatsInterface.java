package com.adventnet.wms.servercommon.cassandra;

/**
 * Hook that a server registers through DatastaxManager.setStatsHandler to observe each Cassandra
 * operation: handleStart before it runs (its return value comes back as the reference of the
 * completion), handleHit and handleComplete when it ends.
 */
public interface CassandraStatsInterface {

	Object handleStart(String cfname, String opr);

	void handleHit(String cfname, String opr);

	void handleComplete(String cfname, String opr, long duration, boolean success, Object reference);
}
