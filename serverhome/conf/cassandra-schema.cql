-- Tables of this program, applied at start when cassandra.conf names this file.
-- Replication is for one node: set the replication of each keyspace to match the cluster.
-- The business logs' day tables (wmslog_day<N>) are made by WmsLogger itself.
CREATE KEYSPACE IF NOT EXISTS wms WITH replication = {'class': 'SimpleStrategy', 'replication_factor': 1};
CREATE TABLE IF NOT EXISTS wms."TimeSeries" (key text, column1 timeuuid, value text, PRIMARY KEY ((key), column1)) WITH CLUSTERING ORDER BY (column1 DESC) AND compaction = {'class': 'TimeWindowCompactionStrategy', 'compaction_window_unit': 'DAYS', 'compaction_window_size': 1};
CREATE KEYSPACE IF NOT EXISTS wfs WITH replication = {'class': 'SimpleStrategy', 'replication_factor': 1};
CREATE TABLE IF NOT EXISTS wfs.wfsfilemapping (storage text, entityid text, foldername text, filepath text, ctime timeuuid, data text, PRIMARY KEY ((storage, entityid), foldername, filepath, ctime)) WITH CLUSTERING ORDER BY (foldername ASC, filepath ASC, ctime DESC);
CREATE TABLE IF NOT EXISTS wfs.wfsattic (day text, ctime timeuuid, data text, PRIMARY KEY ((day), ctime));
