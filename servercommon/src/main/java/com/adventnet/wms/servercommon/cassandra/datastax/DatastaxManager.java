/*
 * Creates, caches and closes DataStax driver Cluster and Session objects for Cassandra, one pair
 * for each cluster id and keyspace. initialize picks each connection setting through getProp, from
 * the caller's table, then the TP inventory, then built-in defaults. It builds the Cluster,
 * connects to the keyspace, wraps both in a DatastaxSession and stores them in two shared maps
 * under the key "clusterid.keyspacename". It synchronizes on a per-pair lock object and re-checks
 * the session map inside the lock. Each connection attempt is reported to StatsDB, and the destroy
 * methods close what the maps hold.
 */
package com.adventnet.wms.servercommon.cassandra.datastax;

import com.adventnet.wms.common.CommonUtil;
import com.adventnet.wms.servercommon.LockManager;
import com.adventnet.wms.servercommon.cassandra.CassandraStatsInterface;
import com.adventnet.wms.servercommon.components.constants.ComponentConstants;
import com.adventnet.wms.servercommon.dc.DC;
import com.adventnet.wms.servercommon.grid.TPInventoryManager;
import com.adventnet.wms.servercommon.stats.influx.StatsDB;
import com.datastax.driver.core.AuthProvider;
import com.datastax.driver.core.Cluster;
import com.datastax.driver.core.ConsistencyLevel;
import com.datastax.driver.core.PlainTextAuthProvider;
import com.datastax.driver.core.PoolingOptions;
import com.datastax.driver.core.ProtocolOptions;
import com.datastax.driver.core.ProtocolVersion;
import com.datastax.driver.core.QueryLogger;
import com.datastax.driver.core.QueryOptions;
import com.datastax.driver.core.Session;
import com.datastax.driver.core.exceptions.CoordinatorException;
import com.datastax.driver.core.policies.DCAwareRoundRobinPolicy;
import com.datastax.driver.core.policies.DefaultRetryPolicy;
import com.datastax.driver.core.policies.LoadBalancingPolicy;
import com.datastax.driver.core.policies.Policies;
import com.datastax.driver.core.policies.ReconnectionPolicy;
import com.datastax.driver.core.policies.RetryPolicy;
import com.datastax.driver.core.policies.TokenAwarePolicy;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DatastaxManager {

	private static final Logger LOGGER = Logger.getLogger(DatastaxManager.class.getName());

	/**
	 * Keyed like the session map, for example cluster "c1" and keyspace "ks" give "c1.ks", so each
	 * keyspace gets its own Cluster instead of sharing one per cluster id.
	 */
	private static final Map<String, Cluster> CLUSTERMAP = new ConcurrentHashMap<>();
	private static final Map<String, DatastaxSession> CLUSTERSESSIONMAP = new ConcurrentHashMap<>();

	/**
	 * Starts as "DC1" and is overwritten from the datacenter.name system property on each
	 * initialize call, keeping the current value when the property is absent.
	 */
	private static String datacenter = "DC1";
	private static CassandraStatsInterface stats = null;
	/**
	 * Hands out the per-pair lock objects that initialize synchronizes on; each lock taken there
	 * is released in that method's outer finally.
	 */
	private static LockManager lockManager = new LockManager();
	/**
	 * Holds the first session that initialize creates, replaced later by any session created with
	 * isdefault set.
	 */
	private static DatastaxSession defaultsession = null;

	/**
	 * Set from the server.type system property on each initialize call; it stays null until that
	 * property is given.
	 */
	public static String server;
	/**
	 * Returns null when the pair was never initialized, or when its session was removed after a
	 * failed init or by destroy(clusterid, keyspacename).
	 */
	public static DatastaxSession getDatastaxSession(String clusterid,String keyspacename)
	{
	 return 	CLUSTERSESSIONMAP.get(clusterid+"."+keyspacename);
	}
	/**
	 * Keys of the property table given to initialize. The casts there expect CONTACTPOINTS as
	 * String[] and CLUSTERNAME as String, plus matching driver types for the rest. QUERYLOGGER
	 * takes a Hashtable of QueryLoggerProp values; a wrong type fails with ClassCastException.
	 */
	public static enum ClusterProp {
		CONTACTPOINTS,
		CLUSTERNAME,
		QUERYOPTIONS,//Query Level
		RETRYPOLICY,
		LOADBALANCINGPOLICY,
		RECONNECTIONPOLICY,
		COMPRESSION,
		PROTOCOLVERSION,
		POOLINGOPTIONS,//Cluster Level
		AUTHPROVIDER, //Cluster level
		QUERYLOGGER
	}
	//in case if store have only one cluster then we can set this hashtable as default cluster props
	@SuppressWarnings("Convert2Diamond")
	private static final Hashtable<ClusterProp, Object> DEFAULTPROPS = new Hashtable<ClusterProp, Object>() {
		{
			// Used only when neither the caller nor the inventory supplies a value. Splitting
			// "localhost" gives a one-element array. QUERYLOGGER has no entry here, so query
			// logging stays off unless the caller asks for it.
			put(ClusterProp.CONTACTPOINTS, "localhost".split(","));
			put(ClusterProp.CLUSTERNAME, "ACS");
			put(ClusterProp.QUERYOPTIONS,new QueryOptions().setConsistencyLevel(ConsistencyLevel.LOCAL_QUORUM));
			put(ClusterProp.RETRYPOLICY,DefaultRetryPolicy.INSTANCE);
			put(ClusterProp.LOADBALANCINGPOLICY,new TokenAwarePolicy(DCAwareRoundRobinPolicy.builder().withLocalDc("DC1").build()));
			put(ClusterProp.RECONNECTIONPOLICY,Policies.defaultReconnectionPolicy());
			put(ClusterProp.COMPRESSION,ProtocolOptions.Compression.LZ4);
			put(ClusterProp.POOLINGOPTIONS,new PoolingOptions());
			put(ClusterProp.AUTHPROVIDER,AuthProvider.NONE);
			put(ClusterProp.PROTOCOLVERSION,ProtocolVersion.NEWEST_SUPPORTED);
		}
	};

	public static enum QueryLoggerProp {
		SLOW_QUERY_THRESHOLD_MS,
		MAX_QUERY_STRING_LENGTH,
		MAX_PARAMETER_VALUE_LENGTH,
		MAX_LOGGED_PARAMETERS
	}

	/**
	 * Returns a new table on each call, so callers can change it freely. The threshold must stay a
	 * Long and the other three values Integers, because registerQueryLogger unboxes them with
	 * (long) and (int) casts.
	 */
	public static Hashtable<QueryLoggerProp, Object> getDefaultQueryLoggerProps(){
		Hashtable<QueryLoggerProp, Object> defaultqueryloggerprops = new Hashtable<>();
		defaultqueryloggerprops.put(QueryLoggerProp.SLOW_QUERY_THRESHOLD_MS, 5000L);
		defaultqueryloggerprops.put(QueryLoggerProp.MAX_QUERY_STRING_LENGTH, 500);
		defaultqueryloggerprops.put(QueryLoggerProp.MAX_PARAMETER_VALUE_LENGTH, 50);
		defaultqueryloggerprops.put(QueryLoggerProp.MAX_LOGGED_PARAMETERS, 50);
		return defaultqueryloggerprops;
	}

	/**
	 * Resolves one property by checking the caller's table first, then the inventory value
	 * computed here, then DEFAULTPROPS. Only CONTACTPOINTS, LOADBALANCINGPOLICY and AUTHPROVIDER
	 * ever query the inventory; every other key falls straight through to the defaults.
	 */
	private static Object getProp(Hashtable<ClusterProp, Object> props, ClusterProp prop) {
		// Missing contact points, load balancing policy and credentials are looked up from TP inventory for this call
		Object fromInventory = null;
		try {
			if (prop == ClusterProp.CONTACTPOINTS) {
				if (!props.containsKey(ClusterProp.CONTACTPOINTS) || props.get(ClusterProp.CONTACTPOINTS) == null) {
					// The inventory lookup is keyed by cluster name. With no CLUSTERNAME in the
					// table, String.valueOf turns the null into the text "null".
					List<String> primarySeeds = TPInventoryManager.Cassandra.getPrimarySeeds(String.valueOf(props.get(ClusterProp.CLUSTERNAME)));
					String typeCastArray[] = new String[0];
					// The zero-length array makes toArray return a String[], which the cast in
					// initialize needs.
					fromInventory = primarySeeds.toArray(typeCastArray);
				}
			} else if (prop == ClusterProp.LOADBALANCINGPOLICY) {
				if (!props.containsKey(ClusterProp.LOADBALANCINGPOLICY) || props.get(ClusterProp.LOADBALANCINGPOLICY) == null) {
					String primaryDC = TPInventoryManager.Cassandra.getPrimaryDCName(String.valueOf(props.get(ClusterProp.CLUSTERNAME)));
					// The inventory's primary DC becomes the local DC. Token awareness then routes
					// each query to a replica that holds its partition.
					fromInventory = new TokenAwarePolicy(DCAwareRoundRobinPolicy.builder().withLocalDc(primaryDC).build());
				}
			} else if (prop == ClusterProp.AUTHPROVIDER) {
				if (!props.containsKey(ClusterProp.AUTHPROVIDER) || props.get(ClusterProp.AUTHPROVIDER) == null) {
					String userName = TPInventoryManager.Cassandra.getUserName(String.valueOf(props.get(ClusterProp.CLUSTERNAME)));
					String password = TPInventoryManager.Cassandra.getPassword(String.valueOf(props.get(ClusterProp.CLUSTERNAME)));
					// Credentials are stored only when both user name and password are non-empty;
					// otherwise the auth provider stays the static default AuthProvider.NONE.
					if (!(CommonUtil.isEmpty(userName) || CommonUtil.isEmpty(password))) {
						fromInventory = new PlainTextAuthProvider(userName, password);
					}
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "QX [cassandra datastax] --> error while setting cassandra session with default values from TPInv --> ", e);
		}
		// Returns the caller's value whenever the key is present, even if that value is null; the
		// TP inventory values looked up above apply only when the caller's table lacks the key.
		// They stay local to this call, so DEFAULTPROPS keeps its static values for every cluster.
		return (props != null && props.containsKey(prop)) ? props.get(prop) : (fromInventory != null ? fromInventory : DEFAULTPROPS.get(prop));
	}

	/**
	 * Returns null when DC.isExternal() is true. Otherwise it returns the session for the pair,
	 * reusing a stored one without building anything or reporting stats. A failed build closes
	 * what it opened, removes it from the maps, reports the failure and rethrows the exception.
	 */
	public static DatastaxSession initialize(String clusterid, String keyspacename, Hashtable<ClusterProp, Object> clusterprops, boolean isdefault) throws Exception {
		if (DC.isExternal()) {
			return null;
		}
		long startTime = System.currentTimeMillis();
		boolean isInitSuccess = false;

		datacenter = System.getProperty("datacenter.name", datacenter);
		server = System.getProperty("server.type",server);

		// Runs before the lock and may replace QUERYOPTIONS in the caller's own table, so the
		// change stays visible to the caller after this returns.
		setConsistency(clusterprops);
		DatastaxSession session = null;

		try {
			synchronized (lockManager.lock(clusterid + "_" + keyspacename)) {
				// Checked again inside the lock, so a second caller for the same pair gets the
				// session the first one built.
				DatastaxSession dsession = getDatastaxSession(clusterid, keyspacename);
				if (dsession != null) {
					return dsession;
				}
				Cluster cluster =  CLUSTERMAP.get(clusterid+"."+keyspacename);
				try {
					if (cluster == null) {
						LOGGER.info("Initializing cluster " + clusterid + " with props : " + clusterprops);
						LOGGER.info("[QUILL] Testing"+getProp(clusterprops, ClusterProp.CLUSTERNAME));
						// Each builder setting comes from getProp. For example, a table holding
						// only CLUSTERNAME takes contact points, load balancing and credentials
						// from the inventory and everything else from DEFAULTPROPS.
						cluster = Cluster.builder()
								.addContactPoints((String[]) getProp(clusterprops, ClusterProp.CONTACTPOINTS)) //Contact points
								.withClusterName((String) getProp(clusterprops, ClusterProp.CLUSTERNAME))//Cluster name
								.withAuthProvider((AuthProvider)getProp(clusterprops, ClusterProp.AUTHPROVIDER)) //Authentication
								.withQueryOptions((QueryOptions) getProp(clusterprops, ClusterProp.QUERYOPTIONS))//Query options
								.withRetryPolicy((RetryPolicy)getProp(clusterprops, ClusterProp.RETRYPOLICY))//Retry policy
								.withLoadBalancingPolicy((LoadBalancingPolicy)getProp(clusterprops, ClusterProp.LOADBALANCINGPOLICY))//Load balancing policy
								.withReconnectionPolicy((ReconnectionPolicy)getProp(clusterprops, ClusterProp.RECONNECTIONPOLICY))//Reconnection policy
								.withCompression((ProtocolOptions.Compression)getProp(clusterprops, ClusterProp.COMPRESSION))//Compression
								.withProtocolVersion((ProtocolVersion)getProp(clusterprops, ClusterProp.PROTOCOLVERSION))//Protocol version
								.withPoolingOptions((PoolingOptions) getProp(clusterprops,ClusterProp.POOLINGOPTIONS))
								.build();
						LOGGER.log(Level.INFO, "Connected to cluster: {0}\n", clusterid);
						// Passes null when no QUERYLOGGER entry exists, and registerQueryLogger
						// then does nothing.
						registerQueryLogger(cluster,(Hashtable<QueryLoggerProp, Object>) getProp(clusterprops,ClusterProp.QUERYLOGGER));
					}
					LOGGER.info("Connecting to cluster: "+cluster+" keyspace: "+keyspacename);
					// The driver opens its connections here, so most network and authentication
					// failures surface at this line rather than at build().
					Session session1 = cluster.connect(keyspacename);
					LOGGER.info("[QUILL] before creating Datastax session ==>" +  session1.getCluster().getClusterName());
					dsession = new DatastaxSession(cluster, session1);
					LOGGER.info("[QUILL] After creating Datastax session ==>" +  dsession.getClusterName());
					// Both maps are written only after connect succeeded, so a failed attempt
					// leaves no entry behind for the next call to find.
					CLUSTERMAP.put(clusterid + "." + keyspacename, cluster);
					CLUSTERSESSIONMAP.put(clusterid + "." + keyspacename, dsession);
					if ((defaultsession == null) || isdefault) {
						defaultsession = dsession;
					}
					LOGGER.info("Initialized Datastax for cluster: "+cluster+" keyspace: "+keyspacename+" isdefault: "+isdefault);
					LOGGER.info("[QUILL] BF ret "+dsession.getClusterName());
					isInitSuccess = true;
					session = dsession;
				} catch (Exception e) {
					String ip = "unknown";
					String errMsg = e.getClass().getSimpleName();
					// A CoordinatorException carries the host that answered. Its IP goes into the
					// error stat, and "unknown" stays when the exception is of another kind or has
					// no address.
					if (e instanceof CoordinatorException) {
						InetSocketAddress contactedHost = ((CoordinatorException) e).getAddress();
						if (contactedHost != null) {
							ip = contactedHost.getAddress().getHostAddress();
						}
					}
					if (e instanceof IllegalStateException && e.getMessage().contains("compression is not available")) {
						errMsg = "compression JAR not present";
					}
					// A quoted keyspace such as "\"MyKs\"" is recorded as MyKs in the stat.
					// Because keyspacename is reassigned here, the map removals below also use the
					// unquoted key.
					if (keyspacename.charAt(0) == '"') {
						keyspacename = keyspacename.substring(1, keyspacename.length() - 1);
					}

					try {
						StatsDB.addData("cassandradberror", getProp(clusterprops, ClusterProp.CLUSTERNAME), keyspacename, "unknown", ip, DC.getServertype(), "init", errMsg, 1);
						StatsDB.recordError(ComponentConstants.CASSANDRADB.getModuleCode(), ComponentConstants.CASSANDRADB.SESSION_INITIALISATION_FAILED.getErrorCode(), 1L);
					} catch (Exception ex) {
						LOGGER.log(Level.WARNING, "CASS_STATS --> Error while punching stats for recording cassandra error --> ", ex);
					}
					try {
						if (dsession != null) {
							dsession.getSession().close();
							CLUSTERSESSIONMAP.remove(clusterid + "." + keyspacename);
						}
					} catch (Exception sessionExp) {
						LOGGER.log(Level.SEVERE, "CASS --> Unable to close session [clusterid : " + clusterid + "]", sessionExp);
					}
					try {
						if (cluster != null) {
							cluster.close();
							CLUSTERMAP.remove(clusterid + "." + keyspacename);
						}
					} catch (Exception clusterExp) {
						LOGGER.log(Level.SEVERE, "CASS --> Unable to close cluster connection [clusterid : " + clusterid + "]", clusterExp);
					}
					// The original exception is rethrown after cleanup, so callers still see the
					// driver's failure.
					throw e;
				} finally {
					// Runs for both success and failure. timeTaken counts from method entry, so it
					// includes any wait for the lock.
					long timeTaken = System.currentTimeMillis()-startTime;
					String consistencyLevel = "-";
					String authProviderStr = "-";
					String compressionStr = "-";
					String contactPointsStr = "-";
					try {
						// Each value starts as "-" and keeps it if reading the properties throws
						// part way through. Values already read before the throw are kept.
						consistencyLevel = ((QueryOptions) getProp(clusterprops, ClusterProp.QUERYOPTIONS)).getConsistencyLevel().name();
						AuthProvider authProvider = (AuthProvider)getProp(clusterprops, ClusterProp.AUTHPROVIDER);
						authProviderStr = "none";
						if (authProvider != AuthProvider.NONE) {
							authProviderStr = authProvider.getClass().getSimpleName();
						}
						ProtocolOptions.Compression compression = (ProtocolOptions.Compression)getProp(clusterprops, ClusterProp.COMPRESSION);
						compressionStr = "none";
						if (compression != ProtocolOptions.Compression.NONE) {
							compressionStr = compression.toString();
						}
						String[] contactPoints = (String[]) getProp(clusterprops, ClusterProp.CONTACTPOINTS);
						contactPointsStr = "-";
						if (contactPoints != null) {
							contactPointsStr = Arrays.toString(contactPoints);
							// Arrays.toString(["h1","h2"]) gives "[h1, h2]", and stripping the
							// brackets leaves "h1, h2".
							contactPointsStr = contactPointsStr.replaceAll("\\[", "");
							contactPointsStr = contactPointsStr.replaceAll("]", "");
						}

					} catch (Exception e) {
						LOGGER.log(Level.WARNING, "CASS_STATS --> Error while getting values for punching stats for create connection[clusterprops : " + clusterprops + "] --> ", e);
					}
					try {
						// The "success" or "failure" tag comes from isInitSuccess, which is set
						// only after the session was stored.
						StatsDB.addData("cassandra_connection_init", DC.getServertype(), DC.getCluster(), getProp(clusterprops, ClusterProp.CLUSTERNAME), getProp(clusterprops, ClusterProp.PROTOCOLVERSION), consistencyLevel, compressionStr, authProviderStr, getProp(clusterprops, ClusterProp.RETRYPOLICY).getClass().getSimpleName(), getProp(clusterprops, ClusterProp.RECONNECTIONPOLICY).getClass().getSimpleName(), (isInitSuccess ? "success" : "failure"), contactPointsStr, 1, timeTaken);

						// Counts an init whose cluster name is not listed among the inventory's
						// clusters.
						if (!TPInventoryManager.Cassandra.getClusters().contains(String.valueOf(clusterprops.get(ClusterProp.CLUSTERNAME)))) {
							StatsDB.recordError(ComponentConstants.CASSANDRADB.getModuleCode(), ComponentConstants.CASSANDRADB.INIT_WITHOUT_TPINV.getErrorCode(), 1L);
						}
					} catch (Exception e) {
						LOGGER.log(Level.WARNING, "CASS_STATS --> Error while punching stat for create connection/tpinv usage [clusterprops : " + clusterprops + "] --> ", e);
					}
				}
				// The lock is released by the outer finally for this return, for the early cached
				// return and for a rethrown exception.
				return session;
			}
		} finally {
			lockManager.release(clusterid + "_" + keyspacename);
		}
	}

	/**
	 * The cassandra.consistency system property overrides QUERYOPTIONS. For example, "QUORUM" maps
	 * to ConsistencyLevel.QUORUM, while a name that valueOf rejects falls back to LOCAL_QUORUM.
	 * Nothing changes when the property or the table is null.
	 */
	private static void setConsistency(Hashtable<ClusterProp, Object> clusterprops) {
		String consistencyLevel = System.getProperty("cassandra.consistency");
		if (consistencyLevel != null && clusterprops != null) {
			try {
				clusterprops.put(ClusterProp.QUERYOPTIONS, new QueryOptions().setConsistencyLevel(ConsistencyLevel.valueOf(consistencyLevel)));
			} catch (Exception ex) {
				clusterprops.put(ClusterProp.QUERYOPTIONS, new QueryOptions().setConsistencyLevel(ConsistencyLevel.LOCAL_QUORUM));
			}
		}
	}

	public static String getDatacenter() {
		return datacenter;
	}

	/**
	 * All four entries must be present. A missing one is null, and unboxing it throws
	 * NullPointerException.
	 */
	public static void registerQueryLogger(Cluster cluster, Hashtable<QueryLoggerProp, Object> queryloggerprops){
		if (queryloggerprops == null){
			return;
		}
		QueryLogger queryLogger = QueryLogger.builder()
				.withConstantThreshold((long) queryloggerprops.get(QueryLoggerProp.SLOW_QUERY_THRESHOLD_MS))
				.withMaxQueryStringLength((int) queryloggerprops.get(QueryLoggerProp.MAX_QUERY_STRING_LENGTH))
				.withMaxParameterValueLength((int) queryloggerprops.get(QueryLoggerProp.MAX_PARAMETER_VALUE_LENGTH))
				.withMaxLoggedParameters((int) queryloggerprops.get(QueryLoggerProp.MAX_LOGGED_PARAMETERS))
				.build();
		queryLogger.onRegister(cluster);
		cluster.register(queryLogger);
	}

	public static DatastaxSession getDefaultSession() {
		return defaultsession;
	}

	public static CassandraStatsInterface getStatsHandler() {
		return stats;
	}

	public static void setStatsHandler(CassandraStatsInterface statsimpl) {
		stats = statsimpl;
	}

	/**
	 * Closes every stored session before any cluster. Each close has its own try, so one failure
	 * only records an error stat and the loop goes on. The maps keep their entries afterwards.
	 */
	public static void destroy() {
		for (DatastaxSession bean : CLUSTERSESSIONMAP.values()) {
			try {
				LOGGER.info("Destroying session for keyspace: " + bean.getKeyspace());
				bean.getSession().close();
			} catch (Exception e) {
				try {
					StatsDB.recordError(ComponentConstants.CASSANDRADB.getModuleCode(), ComponentConstants.CASSANDRADB.FAILED_SESSION_CLOSE.getErrorCode(), 1L);
				} catch (Exception ex) {
					LOGGER.log(Level.SEVERE, "CASS_STATS --> Error while punching stat for recording error --> ", ex);
				}
			}
		}
		for (Cluster cluster : CLUSTERMAP.values()) {
			try {
				LOGGER.info("Destroying cluster: " + cluster.getClusterName());
				cluster.close();
			} catch (Exception e) {
				try {
					StatsDB.recordError(ComponentConstants.CASSANDRADB.getModuleCode(), ComponentConstants.CASSANDRADB.FAILED_CLUSTER_CONNECTION_CLOSE.getErrorCode(), 1L);
				} catch (Exception ex) {
					LOGGER.log(Level.SEVERE, "CASS_STATS --> Error while punching stat for recording error --> ", ex);
				}
			}
		}
	}

	/**
	 * Closes and removes one pair, session first and then its cluster. Each step has its own try,
	 * so the cluster is still closed when the session close throws. A failed step keeps its map
	 * entry and records an error stat.
	 */
	public static void destroy(String clusterid, String keyspacename) {
		DatastaxSession bean = getDatastaxSession(clusterid,keyspacename);
		try {
			LOGGER.info("Destroying session for keyspace: " + bean.getKeyspace());
			bean.getSession().close();
			CLUSTERSESSIONMAP.remove(clusterid + "." + keyspacename);
			LOGGER.info("Destroying session completed for keyspace: " + bean.getKeyspace());
		} catch (Exception e) {
			try {
				StatsDB.recordError(ComponentConstants.CASSANDRADB.getModuleCode(), ComponentConstants.CASSANDRADB.FAILED_SESSION_CLOSE.getErrorCode(), 1L);
			} catch (Exception ex) {
				LOGGER.log(Level.SEVERE, "CASS_STATS --> Error while punching stat for recording error --> ", ex);
			}
		}

		try {
			Cluster cluster = CLUSTERMAP.get(clusterid + "." + keyspacename);
			LOGGER.info("Destroying cluster: " + cluster.getClusterName());
			cluster.close();
			CLUSTERMAP.remove(clusterid + "." + keyspacename);
			LOGGER.info("Destroying cluster completed");
		} catch (Exception e) {
			try {
				StatsDB.recordError(ComponentConstants.CASSANDRADB.getModuleCode(), ComponentConstants.CASSANDRADB.FAILED_CLUSTER_CONNECTION_CLOSE.getErrorCode(), 1L);
			} catch (Exception ex) {
				LOGGER.log(Level.SEVERE, "CASS_STATS --> Error while punching stat for recording error --> ", ex);
			}
		}
	}
}
