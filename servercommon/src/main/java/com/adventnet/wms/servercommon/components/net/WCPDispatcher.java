/*
 * Keeps a process-wide table of outbound WCP connection pools, keyed by pool name, and routes
 * every send, forward, request and broadcast call to the matching pool. initialize must run first:
 * it creates connPoolMap, loads the stats definitions, registers a status collector and the
 * "idbcd" distribution manager, and starts a ConnectionPoolMonitor. createWCPConnPool then
 * resolves each pool's seeds and adds it to the table. Traffic for another DC is wrapped in an
 * outer packet and sent through a pool named "idbconnpool", which is created on first use. The
 * drain methods poll queue sizes across all pools, and the status methods gather per-pool views
 * into ordered maps.
 */
package com.adventnet.wms.servercommon.components.net;

import com.adventnet.wms.common.CommonUtil;
import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.common.dc.WMSDC;
import com.adventnet.wms.nioclient.NioConfManager;
import com.adventnet.wms.nioclient.SSLManager;
import com.adventnet.wms.nioclient.http.SelectorPoolFactory;
import com.adventnet.wms.servercommon.WmsUIDGenerator;
import com.adventnet.wms.servercommon.components.constants.ComponentConstants;
import com.adventnet.wms.servercommon.components.executor.StatusCollector;
import com.adventnet.wms.servercommon.components.net.callback.ForwardCBListener;
import com.adventnet.wms.servercommon.components.net.callback.WCPBrdCstCBListnr;
import com.adventnet.wms.servercommon.components.net.callback.WCPCBListener;
import com.adventnet.wms.servercommon.components.net.callback.WCPListener;
import com.adventnet.wms.servercommon.components.net.callback.WCPResponseCBListener;
import com.adventnet.wms.servercommon.components.net.idb.grid.IDBDistributionManager;
import com.adventnet.wms.servercommon.components.net.servlet.WCPBroadcastFuture;
import com.adventnet.wms.servercommon.components.net.servlet.WCPFuture;
import com.adventnet.wms.servercommon.components.net.servlet.WCPRequest;
import com.adventnet.wms.servercommon.components.net.servlet.WCPResponse;
import com.adventnet.wms.servercommon.components.net.stats.WCPStats;
import com.adventnet.wms.servercommon.components.net.timeoutlistener.WCPReqTimeOutListener;
import com.adventnet.wms.servercommon.components.net.util.WCPConstants;
import com.adventnet.wms.servercommon.components.net.util.WCPPacket;
import com.adventnet.wms.servercommon.components.net.util.WCPPacketizer;
import com.adventnet.wms.servercommon.components.net.util.WCPSessionIDGenerator;
import com.adventnet.wms.servercommon.components.net.util.WCPUtil;
import com.adventnet.wms.servercommon.components.security.AccessTokenProvider;
import com.adventnet.wms.servercommon.dc.DC;
import com.adventnet.wms.servercommon.stats.influx.StatsDB;
import com.adventnet.wms.servercommon.stats.influx.conf.StatsConf;
import com.adventnet.wms.servercommon.util.WMSUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Everything here is static, so there is one dispatcher state per class loader. Callers reach
 * pools only by name, never by holding a WCPServerConnPool reference.
 */
public class WCPDispatcher {

	private static Logger logger = Logger.getLogger(WCPDispatcher.class.getName());
	/**
	 * Set to true by initialize and never reset in this class. The create, send, request and
	 * broadcast paths check it before they touch connPoolMap.
	 */
	private static boolean isInitialized = false;
	/**
	 * Makes the selector-pool and SSL client setup in initNIOConf run only once, for the first
	 * pool that asks for an NIO client. It is set only after initNIOConf returns normally, so a
	 * failed setup is tried again by the next NIO pool.
	 */
	private static boolean isNIOConfInitialised = false;
	/**
	 * Holds -1 until initialize records the start time. getInfo reads it only when isInitialized
	 * is true, so the -1 never reaches the human-readable formatters.
	 */
	private static long initTime = -1;
	/**
	 * Stays null until initialize runs. Methods that read it without checking isInitialized
	 * therefore need initialize to have been called. As a Hashtable, each single get or put is
	 * synchronized, but a check followed by an action is not atomic.
	 */
	private static Hashtable<String, WCPServerConnPool> connPoolMap;
	/**
	 * Cache from "destinationDC@destinationCluster" to the routing name that sendPacketToIDB
	 * writes into the outer IDB header. Every access is wrapped in synchronized (idbPoolMap).
	 */
	private static HashMap<String,String> idbPoolMap = new HashMap<>();

	/**
	 * Names of pools whose seed lookup returned null. createWCPConnPool checks this set first, so
	 * the same pool name is queued for retry only once.
	 */
	protected static Set<String> inActivePoolNameList = new HashSet<>();
	/**
	 * Configs of pools that could not be created because the seed lookup failed. Each config is
	 * queued with its last reconnect time set, so whatever consumes the queue can tell when the
	 * attempt was made.
	 */
	protected static BlockingQueue<WCPConnPoolConfig> inActiveConnPoolQueue = new LinkedBlockingQueue<>();

	/**
	 * Always forces a full setup, because it passes override as true.
	 */
	public static boolean initialize() {
		return initialize(true);
	}

	/**
	 * When override is false and setup has already run, this returns false and does nothing. In
	 * every other case the whole body runs again, including on an already initialized dispatcher.
	 * Each such run registers another WCPStatusCollector and starts another ConnectionPoolMonitor,
	 * while an existing connPoolMap and its pools are kept. The method returns true whenever the
	 * body has run.
	 */
	public static boolean initialize(boolean override) {
		if (!override && isInitialized) {
			return false;
		}
		if (!isInitialized || override) {
			try {
				// Any exception from the UID generator is swallowed, so the rest of initialization
				// still runs if it fails.
				WmsUIDGenerator.initialize(100, 2);
			} catch (Exception ex) {

			}
			// Stats definitions are loaded before any pool exists, so that pools created later can
			// record into them.
			initInfluxStatsConf();
			// The map is created only the first time. A forced re-initialize keeps every pool that
			// is already registered.
			if (connPoolMap == null) {
				connPoolMap = new Hashtable<String, WCPServerConnPool>();
			}
			isInitialized = true;
			initTime = System.currentTimeMillis();
			StatusCollector.register(new WCPStatusCollector());
			// The IDB distribution manager is registered under "idbcd" at most once, even across
			// repeated initialize calls.
			if(!DC.isRegisteredCD("idbcd")){
				DC.registerDistributionManager("idbcd", new IDBDistributionManager());
			}
			new ConnectionPoolMonitor().start();
			logger.log(Level.INFO, "WCPINFO--> WCPDispatcher - Initialized!! ");
		}
		return isInitialized;
	}

	/**
	 * Delegates to WCPSessionManager. The dispatcher's own pool table is not involved.
	 */
	public static boolean registerListener(String context, WCPListener listener) throws Exception {
		return WCPSessionManager.registerListener(context, listener);
	}

	public static boolean registerCBListener(String context, WCPCBListener cbListener) throws Exception {
		return WCPSessionManager.registerCBListener(context, cbListener);
	}

	/**
	 * Returns 1 when the pool was created and 2 when a pool with that name already exists; the
	 * existing pool is left untouched. It throws if the dispatcher is not initialized, if NIO
	 * setup fails, or if the seed lookup returns null. The time from the duplicate check to the
	 * map insert is recorded through WCPStats.addConnPoolTime.
	 */
	public static int createWCPConnPool(WCPConnPoolConfig info) throws Exception {
		if (!isInitialized) {
			throw new Exception("[WCP]--> WCPDispatcher is Not Initialized!");
		} else if (connPoolMap.containsKey(info.getPoolName())) {
			logger.warning("WCPWARN--> PoolName " + info.getPoolName() + " already exists");
			return 2;
		} else {
			long connPoolStatTime = System.currentTimeMillis();
			// NIO selector and SSL setup run here, lazily, only for the first pool whose config
			// asks for an NIO client. If initNIOConf throws, the exception leaves this method and
			// the pool is not created.
			if (!isNIOConfInitialised && info.isNIOClient()) {
				initNIOConf();
				isNIOConfInitialised = true;
			}
			// Seeds named in the config (ip -> position) are used as they are; otherwise a pool
			// with no cluster name gets an empty seeds map and one with a cluster asks the admin
			// server. Only a null map, meaning the lookup failed, takes the retry path.
			Hashtable<String, String> seedsMap = (info.getSeedsMap() != null) ? info.getSeedsMap()
					: (info.getClusterName() == null) ? (new Hashtable<String, String>())
					: getSeedsMap(info.getClusterName(), info.isSelfConnEnabled());
			// On a failed lookup, the config gets a reconnect timestamp. A non-on-demand pool seen
			// for the first time is recorded in both retry collections. The method still throws,
			// so the caller always learns that this attempt did not create the pool.
			if (seedsMap == null) {
				info.setLastConnReconnectTime(System.currentTimeMillis());
				if(!inActivePoolNameList.contains(info.getPoolName()) && !info.isOnDemand()) {
					logger.log(Level.INFO, "[WCP] SeedsMap is Null so added to retry Queue poolName={0}", new Object[]{info.getPoolName()});
					inActivePoolNameList.add(info.getPoolName());
					inActiveConnPoolQueue.add(info);
				}
				throw new Exception("Error while getting seeds from Admin poolName=" + info.getPoolName() + " cluster="
						+ info.getClusterName());
			}
			// The resolved map is written back into the config before the pool is built, so
			// WCPServerConnPool is constructed with concrete seeds rather than a null map.
			info.setSeedsMap(seedsMap);
			logger.info("[WCPDispatcher - createWCPConnPool]" + "[" + info.getPoolName() + "]" + "["
					+ info.getServerType() + "]" + "[" + info.getRemoteServerType() + "]" + "[" + info.getClusterName()
					+ "]" + "[" + seedsMap + "]");

			// The pool is built before it is published. If the constructor throws, connPoolMap is
			// left unchanged and no creation time is recorded.
			WCPServerConnPool connPool = new WCPServerConnPool(info);
			logger.info("[WCP][New ConnectionPool Created] connPoolInfo=" + info);
			connPoolMap.put(info.getPoolName(), connPool);
			WCPStats.addConnPoolTime(info.getRemoteServerType(), info.getClusterName(), info.getPoolName(),
					info.getContext(), System.currentTimeMillis() - connPoolStatTime);
			return 1;
		}
	}

	/**
	 * Starts selector pools for four fixed ports with the configured thread count, switches the
	 * NIO client onto the WMS thread pool, and then prepares the SSL client side. Any exception is
	 * logged at SEVERE and rethrown to createWCPConnPool.
	 */
	private static void initNIOConf() throws Exception {
		try {
			SelectorPoolFactory.init(7070, WCPConfManager.getNIOSelectorPoolFactoryThreadCount(), -1, 1);
			SelectorPoolFactory.init(80, WCPConfManager.getNIOSelectorPoolFactoryThreadCount(), -1, 1);
			SelectorPoolFactory.init(443, WCPConfManager.getNIOSelectorPoolFactoryThreadCount(), -1, 1);
			SelectorPoolFactory.init(8080, WCPConfManager.getNIOSelectorPoolFactoryThreadCount(), -1, 1);
			NioConfManager.useWMSThreadPool(true);
			// The valid domain list is set before initializeClientManager runs, so the client
			// manager starts with those domains already in place.
			SSLManager.setValidDomains(WCPConfManager.getDomainList());
			SSLManager.initializeClientManager();
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in InitNIOConf", e);
			throw e;
		}

	}

	/**
	 * Passes true for the self-connection flag. The lookup in the two-argument form reads the
	 * pool's own isSelfConnEnabled setting.
	 */
	public static boolean refreshSeedsOfPool(String poolName) {
		return refreshSeedsOfPool(poolName, true);
	}

	/**
	 * Re-reads the seeds for one pool's cluster and hands them to the pool's manageConnections. It
	 * returns false if the dispatcher is not initialized, if the pool is unknown, if the lookup
	 * returns null or empty, or if an exception occurs. On-demand pools return true without any
	 * lookup. Exceptions are logged and counted rather than thrown.
	 */
	public static boolean refreshSeedsOfPool(String poolName, boolean isSelfConnEnabled) {
		boolean status = false;
		if (!isInitialized) {
			StatsDB.recordError(ComponentConstants.WCP_ENUM.getModuleCode(),
					ComponentConstants.WCP_ENUM.WCP_NOT_INITIALIZED.getErrorCode(), 1);
			logger.log(Level.INFO, "HB--> refreshSeedsOfPool failed. WCP Not Initialized. poolName={0}", poolName);
			return status;
		}
		try {
			WCPServerConnPool connPool = connPoolMap.get(poolName);
			if (connPool == null) {
				logger.log(Level.WARNING, "WCPWARN--> Given pool {0} is not found", poolName);
				return status;
			}
			// On-demand pools are reported as successful without changing their connections.
			if (connPool.isOnDemand()) {
				logger.log(Level.WARNING,
						"WCPWARN--> Given pool {0} is an OnDemand and no cluster name is present, hence skipping connection updation.",
						poolName);
				return true;
			}
			String clusterName = connPool.getClusterName();
			// The self-connection setting comes from the pool itself, so the refreshed seeds match
			// what the pool was created with.
			Hashtable<String, String> newSeedsMap = getSeedsMap(clusterName, connPool.isSelfConnEnabled());
			if (newSeedsMap == null) {
				logger.log(Level.WARNING, "WCPWARN--> Error while getting seeds map for pool name={0} for cluster={1}",
						new Object[] { poolName, clusterName });
				return status;
			}
			// An empty map is treated as a failure and is not passed on, so the pool keeps the
			// connections it already has.
			if (newSeedsMap.isEmpty()) {
				logger.log(Level.INFO, "WCPERR--> warmUpConnections - seedList is empty; cluster={0}", clusterName);
				return status;
			}
			connPool.manageConnections(newSeedsMap);
			logger.log(Level.INFO,
					"WCPINFO--> WCPDispatcher - updateConnectionsUsingPoolName poolName={0} cluster={1} newSeedsMap={2}",
					new Object[] { poolName, clusterName, newSeedsMap });
			status = true;

		} catch (Exception ex) {
			logger.log(Level.SEVERE, "[Exception - WCPDispatcher][updateConnectionsUsingPoolName] poolName=" + poolName,
					ex);
			StatsDB.recordError(ComponentConstants.WCP_ENUM.getModuleCode(),
					ComponentConstants.WCP_ENUM.UPDATE_CONNECTIONS.getErrorCode(), 1);
			WCPStats.addErrorStats("REFRESH_SEEDS_OF_POOL", "[poolName : " + poolName + "]");
		}
		return status;
	}

	/**
	 * Refreshes seeds for every pool bound to one cluster, under a per-cluster lock taken from
	 * WCPUtil.getObjLock and released in the finally block. It returns true if at least one pool
	 * of the cluster was updated. It returns false if the dispatcher is not initialized, if the
	 * cluster name is null, if no pool uses the cluster, or if every pool was skipped.
	 */
	public static boolean refreshSeeds(String clusterName) {
		boolean status = false;
		if (!isInitialized) {
			StatsDB.recordError(ComponentConstants.WCP_ENUM.getModuleCode(),
					ComponentConstants.WCP_ENUM.WCP_NOT_INITIALIZED.getErrorCode(), 1);
			logger.log(Level.INFO, "HB--> refreshSeeds failed. WCP Not Initialized. clusterName={0}", clusterName);
			return status;
		}
		// This return happens before the try block, so releaseObjLock is not called for a lock
		// that was never taken.
		if (WCPUtil.isNull(clusterName)) {
			logger.log(Level.WARNING, "WCPWARN--> clustername is null.");
			return status;
		}
		try {
			synchronized (WCPUtil.getObjLock(clusterName)) {
				// A return from inside the synchronized block still runs the finally block, so the
				// per-cluster lock is released on this path too.
				if(!isConnPoolAvailable(clusterName)) {
					return false;
				}	
				
				// The counts cover every pool in the map, not only the pools of this cluster. They
				// decide which seed variants to fetch. If every pool has self-connection on, only
				// the with-self map is fetched; if both kinds exist, both maps are fetched;
				// otherwise only the without-self map is fetched. For example, two enabled pools
				// and one disabled pool give counts of 2 and 1, which takes the branch that
				// fetches both.
				int selfConnEnabledPools = 0;
				int selfConnDisabledPools = 0;
				int connPoolCount= connPoolMap.size();
				for (String poolname : connPoolMap.keySet()) {
					WCPServerConnPool connPool = connPoolMap.get(poolname);
					if (connPool.isSelfConnEnabled()) {
						++selfConnEnabledPools;				
					} else 
						++selfConnDisabledPools;
				}
				Hashtable<String, String> newSeedsMap = null;
				Hashtable<String, String> newSeedsMapWithoutSelfIp = null;
				// connPoolCount cannot be zero here, because isConnPoolAvailable has already found
				// at least one pool.
				if (selfConnEnabledPools == connPoolCount) {
					newSeedsMap = getSeedsMap(clusterName,true);			
				} else if(selfConnEnabledPools>0 && selfConnDisabledPools>0){                  // new seedsmaps for both because of different selfconnectionenabled conn pools
					newSeedsMap = getSeedsMap(clusterName, true);
					newSeedsMapWithoutSelfIp = getSeedsMap(clusterName,false);
				}else {
					newSeedsMapWithoutSelfIp = getSeedsMap(clusterName,false);
				}
				for (String poolname : connPoolMap.keySet()) {
					WCPServerConnPool connPool = connPoolMap.get(poolname);
					if (clusterName.equals(connPool.getClusterName())) {
						// Each pool's seed variant is checked for null or empty before that pool is updated.
						Hashtable<String, String> seeds = connPool.isSelfConnEnabled() ? newSeedsMap : newSeedsMapWithoutSelfIp;
						if (seeds == null || seeds.isEmpty()) {
							logger.log(Level.WARNING, "WCPWARN--> Error while getting seeds map for clusterName={0} poolName={1}",
									new Object[] { clusterName, poolname });
							continue;
						}
						// Each pool gets the variant that matches its own self-connection setting.
						// A pool whose variant was not fetched finds it null and is skipped by the
						// check above.
						connPool.manageConnections(seeds);
						logger.log(Level.INFO,
								"WCPINFO--> WCPDispatcher - updateConnectionsUsingClusterName poolName={0} clusterName={1} seedsMap={2} selfConnEnabled={3}",
								new Object[] { poolname, clusterName, newSeedsMap, connPool.isSelfConnEnabled() });
						// One successful pool is enough to make the whole call report success,
						// even if other pools of the cluster were skipped.
						status = true;
					}
				}

			}
		} catch (Exception ex) {
			logger.log(Level.SEVERE,
					"[Exception - WCPDispatcher][updateConnectionsUsingClusterName] clusterName=" + clusterName, ex);
			StatsDB.recordError(ComponentConstants.WCP_ENUM.getModuleCode(),
					ComponentConstants.WCP_ENUM.UPDATE_CONNECTIONS.getErrorCode(), 1);
			WCPStats.addErrorStats("REFRESH_SEEDS_OF_CLUSTER", "[clusterName : " + clusterName + "]");
		} finally {
			// The lock is always released, whether the block ends normally, returns early or
			// throws.
			WCPUtil.releaseObjLock(clusterName);
		}
		return status;
	}

	/**
	 * Looks up the pool to get its context and name, then passes the notify data to
	 * WCPSessionManager. A null or unknown pool name is only logged and the data is dropped.
	 * Exceptions from the session manager propagate to the caller.
	 */
	public static void processNotifyPackets(String poolName, String remoteIp, String data)
			throws Exception {
		WCPServerConnPool connPool = null;
		if (poolName != null) {
			connPool = connPoolMap.get(poolName);
			if (connPool != null) {
				WCPSessionManager.processNotifyPackets(connPool.getContext(), connPool.getPoolName(), remoteIp, data);
			} else {
				logger.log(Level.INFO, "HB_ERR--> sendCBNotifyData. poolName not found, poolName={0}", poolName);
			}
		} else {
			logger.log(Level.INFO, "HB_ERR--> poolName is null. remoteIp={0}", remoteIp);
		}
	}

	/**
	 * Hands an incoming response packet and its id to the named pool, which matches it against its
	 * outstanding requests. A null or unknown pool name is only logged, and the packet is not
	 * delivered anywhere.
	 */
	public static void receiveResponse(String poolName, String id, WCPPacket packet) {
		WCPServerConnPool connPool = null;
		if (poolName != null) {
			connPool = connPoolMap.get(poolName);
			if (connPool != null) {
				connPool.receiveResponse(id, packet);
			} else {
				logger.log(Level.INFO, "HB_ERR--> IDB-receiveResponse. poolName not found, poolName={0}", poolName);
			}
		} else {
			logger.log(Level.INFO, "HB_ERR--> IDB-receiveResponse poolName is null");
		}
	}

	/**
	 * Returns false for an unknown pool. Otherwise it returns whatever the pool's setCVDependency
	 * reports.
	 */
	public static boolean setIsPoolCVDependent(String poolName, boolean isCVDependent) {
		if (!connPoolMap.containsKey(poolName)) {
			logger.log(Level.WARNING, "WCPWARN--> Connection pool not created; PoolName={0}", poolName);
			return false;
		} else {
			return connPoolMap.get(poolName).setCVDependency(isCVDependent);
		}

	}

	/**
	 * Returns null, with a warning, for a pool that has not been created. getConnPoolInfo relies
	 * on that null to skip such names.
	 */
	public static WCPConnPoolConfig getConnPoolConfig(String poolName) {
		if (!connPoolMap.containsKey(poolName)) {
			logger.warning("WCPWARN--> Connection pool not created; PoolName=" + poolName);
			return null;
		} else {
			return connPoolMap.get(poolName).getConnPoolConfig();
		}
	}

	/**
	 * The String overloads of sendData all end in the (poolName, ip, dataType, data, rkey, rkeys)
	 * form. That form encodes the text as UTF-8 and calls the byte form with no frwdinfo or
	 * header. A null ip lets the pool pick the target, and the default dataType is 0.
	 */
	public static void sendData(String poolName, String data) throws Exception {
		sendData(poolName, null, 0, data, null, null);
	}

	public static void sendData(String poolName, String ip, String data) throws Exception {
		sendData(poolName, ip, 0, data, null, null);
	}
	/**
	 * A non-empty rkeys list is serialized into the "rkeys" header and takes precedence over a
	 * single rkey.
	 */
	public static void sendData(String poolName, String ip, String data,ArrayList<String> rkeys) throws Exception {
		sendData(poolName, ip, 0, data, null, rkeys);
	}

	public static void sendData(String poolName, String ip, String data, String rkey) throws Exception {
		sendData(poolName, ip, 0, data, rkey, null);
	}

	public static void sendData(String poolName, int dataType, String data, String rkey) throws Exception {
		sendData(poolName, null, dataType, data, rkey, null);
	}

	public static void sendData(String poolName, int dataType, String data) throws Exception {
		sendData(poolName, null, dataType, data, null, null);
	}

	/**
	 * Sends raw bytes to a peer the pool chooses. The pool name and data type are kept, and no
	 * specific IP is named.
	 */
	public static void sendByteData(String poolName, int dataType, byte[] data, String metaInfo) throws Exception {
		sendByteData(poolName, null, dataType, data, metaInfo);
	}

	/**
	 * Marks the packet as byte data and carries metaInfo in a header. metaInfo must not be null,
	 * because Hashtable refuses null values. A fresh header table is built on each call.
	 */
	public static void sendByteData(String poolName, String ip, int dataType, byte[] data, String metaInfo)
			throws Exception {
		Hashtable<String, String> header = new Hashtable<String, String>();
		header.put("x-wcp-byte-data", Boolean.toString(true));
		header.put("x-wcp-byte-data-meta-info", metaInfo);
		sendData(poolName, ip, dataType, data, null, header, null,null);
	}

	/**
	 * Encodes the text as UTF-8 before the size check, so the limit applies to the encoded byte
	 * count, not the character count.
	 */
	public static void sendData(String poolName, String ip, int dataType, String data) throws Exception {
		sendData(poolName, ip, dataType, data.getBytes("UTF-8"), null, null, null,null);
	}
	
	public static void sendData(String poolName, String ip, int dataType, String data, String rkey,ArrayList<String> rkeys) throws Exception {
		sendData(poolName, ip, dataType, data.getBytes("UTF-8"), null, null, rkey,rkeys);
	}

	/**
	 * The String frwdData overloads default dataType to 0 and ip to null, encode the text as
	 * UTF-8, and reach the byte form with a null header. Because frwdinfo is set, the packet is
	 * sent as type 6 and carries a route entry.
	 */
	public static void frwdData(String poolName, String data, Hashtable frwdinfo) throws Exception {
		frwdData(poolName, 0, data, frwdinfo);
	}

	public static void frwdData(String poolName, String ip, String data, Hashtable frwdinfo) throws Exception {
		frwdData(poolName, ip, 0, data, frwdinfo);
	}

	public static void frwdData(String poolName, int dataType, String data, Hashtable frwdinfo) throws Exception {
		frwdData(poolName, null, dataType, data, frwdinfo);
	}

	public static void frwdData(String poolName, String ip, int dataType, String data, Hashtable frwdinfo)
			throws Exception {
		frwdData(poolName, ip, dataType, data.getBytes("UTF-8"), frwdinfo, null);
	}

	/**
	 * Lets the caller supply extra headers along with frwdinfo. The route and frwdinfo entries are
	 * then written into that same header table.
	 */
	public static void frwdData(String poolName, int dataType, byte[] data, Hashtable frwdinfo, Hashtable header)
			throws Exception {
		frwdData(poolName, null, dataType, data, frwdinfo, header);
	}

	/**
	 * This form takes no frwdinfo, so the packet stays type 1 and no route or frwdinfo header is
	 * added. Only the caller's headers are sent.
	 */
	public static void frwdData(String poolName, String ip, int dataType, byte[] data, Hashtable header)
			throws Exception {
		sendData(poolName, ip, dataType, data, null, header, null,null);
	}

	public static void frwdData(String poolName, String ip, int dataType, byte[] data, Hashtable frwdinfo,
			Hashtable header) throws Exception {
		sendData(poolName, ip, dataType, data, frwdinfo, header, null,null);
	}

	/**
	 * Central byte-level send. It checks initialization, null data and the size limit, builds the
	 * header table, picks the packet type, packetizes the data and sends it through the named
	 * pool. Exceptions are logged, counted and rethrown. When the pool reports that it did not
	 * send, the payload is passed back to the pool's context as an error through
	 * WCPSessionManager.returnErrorMsg, decoded as UTF-8.
	 */
	public static void sendData(String poolName, String ip, int dataType, byte[] data,
			Hashtable<String, String> frwdinfo, Hashtable<String, String> header,String rkey,ArrayList<String> rkeys) throws Exception {
		if (!isInitialized) {
			StatsDB.recordError(ComponentConstants.WCP_ENUM.getModuleCode(),
					ComponentConstants.WCP_ENUM.SEND_DATA_WCP_NOT_INITIALIZED.getErrorCode(), 1);
			throw new Exception("WCP not Initialized");
		}
		if (data == null) {
			throw new Exception("Data is null");
		}
		// The limit is inclusive. With a limit of 1000, a 1000-byte payload is sent and a
		// 1001-byte payload is rejected before any header or packet is built.
		if (data.length > WCPConfManager.getWcpMaxAcceptableDataSize()) {
			if(connPoolMap!=null) {
				WCPStats.addWCPDataSizeStats(DC.getServertype(), connPoolMap.get(poolName).getRemoteServerType(), poolName, ip, "exceeds", data.length);
			}
			throw new Exception("Data Size greater the maximum acceptable limit");
		}

		int packetType = 1;
		// A caller-supplied header table is used directly, so the rkey, rkeys, route and frwdinfo
		// entries added below also appear in the caller's table.
		if (header == null) {
			header = new Hashtable<String, String>();
		}
		// Only one of the two keys is set. A non-empty rkeys list wins, and rkey is used only when
		// the list is null or empty.
		if(!CommonUtil.isEmpty(rkeys)){
			header.put("rkeys", HttpDataWraper.getString(rkeys));
		}else if(!CommonUtil.isEmpty(rkey)){
			header.put("rkey", rkey);
		}
		
		// Each forwarding hop adds this server's IP to "route", separated by '|'. For example, a
		// route of "A" leaving server B becomes "A|B"; with no route it becomes just "B". The
		// frwdinfo map is sent as HttpDataWraper text, which handleForward reads back.
		if (frwdinfo != null) {
			// A non-null frwdinfo, even an empty one, switches the packet from type 1 to type 6
			// and adds the routing headers.
			packetType = 6;
			String route = header.get("route");
			if (route == null) {
				header.put("route", WCPConfManager.getServerIp() + "");
			} else {
				header.put("route", route + "|" + WCPConfManager.getServerIp());
			}
			header.put("frwdinfo", HttpDataWraper.getString(frwdinfo));
		}
		boolean sendPacketStatus = false;
		WCPServerConnPool connPool = null;
		try {
			// A pool that is missing at this point is thrown inside the try block, so it is logged
			// and counted as SEND_DATA_FAILED like any other send error.
			connPool = connPoolMap.get(poolName);
			if (connPool == null) {
				throw new Exception("WCPConnPool Not Initialized");
			}
			WCPPacket packet = WCPPacketizer.getPacketFromData(-1L, packetType, 0, header,
					dataType, data);
			// A non-null ip sends only to that peer. Otherwise the pool chooses among its
			// connections.
			if (ip != null) {
				sendPacketStatus = connPool.sendPacket(packet, ip);
			} else {
				sendPacketStatus = connPool.sendPacket(packet);
			}
		
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "[Exception - WCPDispatcher][sendData] poolName=" + poolName + " ip=" + ip, ex);
			WCPUtil.printDebugLogs("[Exception - WCPDispatcher][sendData][" + poolName + "][" + ip + "][" + ex.getMessage()+ "]",ex);
			StatsDB.recordError(ComponentConstants.WCP_ENUM.getModuleCode(),
					ComponentConstants.WCP_ENUM.SEND_DATA_FAILED.getErrorCode(), 1);
			WCPStats.addErrorStats("SEND_DATA_FAILED",
					"[poolName : " + poolName + "][remoteIP : " + ip + "][method : sendData]");
			throw ex;
		}
		// A false status is not thrown. The caller returns normally, and the failure goes to the
		// pool's context through returnErrorMsg.
		if (!sendPacketStatus) {
			WCPSessionManager.returnErrorMsg(connPool.getContext(), poolName, dataType, new String(data, "UTF-8"), "IP Not available in seedsMap. ip="+ip);
		}
	}

	/**
	 * Sends an already built packet to a peer the pool chooses.
	 */
	public static void sendPacket(String poolName, WCPPacket packet) throws Exception {
		sendPacket(poolName, packet, null);
	}

	/**
	 * Same checks as the byte-level sendData, except that the size limit is applied to the
	 * packet's payload length. No headers are added, so the packet is sent exactly as given. A
	 * false status is reported through returnErrorMsg, with the payload decoded as UTF-8 and the
	 * packet's own type as the type argument.
	 */
	public static void sendPacket(String poolName, WCPPacket packet, String ip) throws Exception {
		if (!isInitialized) {
			StatsDB.recordError(ComponentConstants.WCP_ENUM.getModuleCode(),
					ComponentConstants.WCP_ENUM.SEND_DATA_WCP_NOT_INITIALIZED.getErrorCode(), 1);
			throw new Exception("WCP not Initialized. poolName=" + poolName);
		}
		if (packet == null) {
			throw new Exception("Packet is null");
		}
		if (packet.getPayloadDataLength() > WCPConfManager.getWcpMaxAcceptableDataSize()) {
			if(connPoolMap!=null) {
				WCPStats.addWCPDataSizeStats(DC.getServertype(), connPoolMap.get(poolName).getRemoteServerType(),
						poolName, ip, "exceeds", packet.getPayloadDataLength());
			}
			throw new Exception("Data Size greater the maximum acceptable limit");
		}
		boolean sendPacketStatus = false;
		WCPServerConnPool connPool = null;
		try {
			connPool = connPoolMap.get(poolName);
			if (connPool == null) {
				throw new Exception("WCPConnPool Not Initialized");
			}
			if (ip != null) {
				sendPacketStatus = connPool.sendPacket(packet, ip);
			} else {
				sendPacketStatus = connPool.sendPacket(packet);
			}
			
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "[Exception - WCPDispatcher][sendPacket] poolname=" + poolName, ex);
			StatsDB.recordError(ComponentConstants.WCP_ENUM.getModuleCode(),
					ComponentConstants.WCP_ENUM.SEND_DATA_FAILED.getErrorCode(), 1);
			WCPStats.addErrorStats("SEND_DATA_FAILED", "[poolName : " + poolName + "][remoteIP : " + ip
					+ "][method : sendPacket][param : wcpPacketObject]");
			throw ex;
		}
		if (!sendPacketStatus) {
			WCPSessionManager.returnErrorMsg(connPool.getContext(), poolName, packet.getPacketType(), new String(packet.getPayLoadData(), "UTF-8"), "WCP Limitations");
		}
	}

	/**
	 * Sends an already encoded packet to one IP and returns the pool's status instead of reporting
	 * a failure through returnErrorMsg. With a null ip nothing is sent and false is returned. The
	 * whole array length, not just a payload, is checked against the size limit.
	 */
	public static boolean sendPacket(String poolName, byte[] packet, String ip) throws Exception {
		if (!isInitialized) {
			StatsDB.recordError(ComponentConstants.WCP_ENUM.getModuleCode(),
					ComponentConstants.WCP_ENUM.SEND_DATA_WCP_NOT_INITIALIZED.getErrorCode(), 1);
			throw new Exception("WCP not Initialized");
		}
		if (packet == null) {
			throw new Exception("Packet is null");
		}
		if (packet.length > WCPConfManager.getWcpMaxAcceptableDataSize()) {
			if(connPoolMap!=null) {
				WCPStats.addWCPDataSizeStats(DC.getServertype(), connPoolMap.get(poolName).getRemoteServerType(),
						poolName, ip, "exceeds", packet.length);
			}
			throw new Exception("Data Size greater the maximum acceptable limit");
		}
		boolean sendPacketStatus = false;
		WCPServerConnPool connPool = null;
		try {
			connPool = connPoolMap.get(poolName);
			if (connPool == null) {
				throw new Exception("WCPConnPool Not Initialized");
			}
			if (ip != null) {
				sendPacketStatus = connPool.sendPacket(packet, ip, false);
			}
			return sendPacketStatus;
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "[Exception - WCPDispatcher][sendData] poolname=" + poolName, ex);
			StatsDB.recordError(ComponentConstants.WCP_ENUM.getModuleCode(),
					ComponentConstants.WCP_ENUM.SEND_DATA_FAILED.getErrorCode(), 1);
			WCPStats.addErrorStats("SEND_DATA_FAILED", "[poolName : " + poolName + "][remoteIP : " + ip
					+ "][method : sendPacket][param : byteArrayObject]");
			throw ex;
		}
	}

	/**
	 * The sendDataToDr overloads default dataType to 0 and rkey and cluster to null. All of them
	 * end in sendDataToDc with the DR data centre id taken from DC.getDrDCId().
	 */
	public static void sendDataToDr(String poolName, String data) throws Exception {
		sendDataToDr(poolName, 0, data);
	}

	public static void sendDataToDr(String poolName, int dataType, String data) throws Exception {
		sendDataToDr(poolName, dataType, data, null, null);
	}

	public static void sendDataToDr(String poolName, int dataType, String data, String rkey)
			throws Exception {
		sendDataToDr(poolName, dataType, data, rkey, null);
	}
	
	public static void sendDataToDr(String poolName, String data, String rkey) throws Exception {
		sendDataToDr(poolName, data, rkey, null);
	}
	
	public static void sendDataToDr(String poolName, String data, String rkey,String cluster) throws Exception {
		sendDataToDr(poolName, 0, data, rkey, cluster);
	}
	
	/**
	 * Encodes the text as UTF-8 and targets DC.getDrDCId(). A null cluster makes sendPacketToIDB
	 * use the source pool's own cluster as the destination cluster.
	 */
	public static void sendDataToDr(String poolName, int dataType, String data, String rkey,String cluster)
			throws Exception {
		sendDataToDc(poolName, dataType, data.getBytes("UTF-8"), DC.getDrDCId(), rkey, cluster);
	}
	/**
	 * Use sendDataToDc(String poolName, int dataType, String data, WMSDC.Region region, String rkey, String cluster) instead of this
	 */
	@Deprecated
	public static void sendDataToDc(String poolName, int dataType, String data, String dcName,
			String rkey, String cluster) throws Exception {
		sendDataToDc(poolName, dataType, data.getBytes("UTF-8"), dcName, rkey, cluster);
	}
	
	/**
	 * A region is resolved to its read-write DC id through region.getRWDC() before the send.
	 */
	public static void sendDataToDc(String poolName, int dataType, String data, WMSDC.Region region, String rkey,
			String cluster) throws Exception {
		sendDataToDc(poolName, dataType, data.getBytes("UTF-8"), region.getRWDC().getDCId(), rkey, cluster);
	}
	
	public static void sendDataToDc(String poolName, int dataType, String data, WMSDC.DC dc,
			String rkey, String cluster) throws Exception {
		sendDataToDc(poolName, dataType, data.getBytes("UTF-8"), dc.getDCId(), rkey, cluster);
	}
	
	
	public static void sendDataToDc(String poolName, int dataType, byte[] data, String dcName) throws Exception {
		sendDataToDc(poolName, dataType, data, dcName, null, null);
	}

	/**
	 * Wraps the data in a plain type-1 packet with no headers and passes it to sendPacketToIDB for
	 * delivery to another DC. Size-limit failures are recorded under the fixed labels "idbserver",
	 * "idbconnpool" and "unknown", because no real target is known yet.
	 */
	public static void sendDataToDc(String poolName, int dataType, byte[] data, String dcName,
			String rkey, String cluster) throws Exception {
		if (!isInitialized) {
			StatsDB.recordError(ComponentConstants.WCP_ENUM.getModuleCode(),
					ComponentConstants.WCP_ENUM.SEND_DATA_WCP_NOT_INITIALIZED.getErrorCode(), 1);
			throw new Exception("WCP not Initialized");
		}
		if (data == null) {
			throw new Exception("Data is null");
		}
		if (data.length > WCPConfManager.getWcpMaxAcceptableDataSize()) {
			WCPStats.addWCPDataSizeStats(DC.getServertype(), "idbserver", "idbconnpool", "unknown", "exceeds",
					data.length);
			throw new Exception("Data Size greater the maximum acceptable limit");
		}

		WCPPacket packet = WCPPacketizer.getPacketFromData(0L, 1, 0, null,
				dataType, data);
		sendPacketToIDB(dcName, packet, poolName,rkey, cluster);
	}

	protected static boolean sendPacketToIDB(String destinationDCId, WCPPacket packet, String poolName)
			throws Exception {
		return sendPacketToIDB(destinationDCId, packet, poolName,null, null);
		}	

	/**
	 * Sends a packet to another data centre through the shared "idbconnpool" pool. It stamps the
	 * inner packet with an event id, the source IP and the source context. It then builds an outer
	 * header with the source and destination DC, cluster and context, plus a cached routing name.
	 * The complete inner packet becomes the payload of an outer type-9 packet. It returns false
	 * only when the source pool is unknown; otherwise it returns the IDB pool's send result or
	 * throws.
	 */
	protected static boolean sendPacketToIDB(String destinationDCId, WCPPacket packet, String poolName
			,String rkey,String cluster) throws Exception {
		WCPServerConnPool sourcePool = connPoolMap.get(poolName);
		if (sourcePool == null) {
			logger.log(Level.WARNING, "HB_ERR--> poolName={0} Not found.", poolName);
			return false;
		}
		// Cross-DC delivery is refused for on-demand pools. The call throws, not just returns
		// false, and the refusal is counted in StatsDB.
		if (sourcePool.isOnDemand()) {
			logger.log(Level.WARNING, "HB_ERR--> Given connpool is OnDemand. poolName={0}. Can't send to another DC",
					poolName);
			StatsDB.recordError(ComponentConstants.WCP_ENUM.getModuleCode(),
					ComponentConstants.WCP_ENUM.SEND_DATA_TO_DC_FAILED_ONDEMAND.getErrorCode(), 1);
			throw new Exception("Does not support onDemand across DC's poolName=" + poolName);
		}

		// Double-checked lazy creation. The unlocked read avoids taking the lock once the pool
		// exists. The second read inside the lock stops two threads from both creating
		// "idbconnpool".
		WCPServerConnPool idbConnPool = connPoolMap.get("idbconnpool");
		if (idbConnPool == null) {
			// A Java string literal is interned, so every call here synchronizes on the same
			// object.
			synchronized ("idbconnpool") {
				idbConnPool = connPoolMap.get("idbconnpool");
				if (idbConnPool == null) {
					// The IDB pool is configured with the local server type, the "idbserver"
					// remote type and the "idbserver-main" cluster, under context "intra_dc" and
					// URI separator+"idb". After create(), the new pool is read back from
					// connPoolMap before its per-IP connection count and load-balancing technique
					// are set.
					WCPConnPoolConfig conf = new WCPConnPoolConfig("idbconnpool", DC.getServertype(), "idbserver", "idbserver-main");
					conf.setContext("intra_dc");
					conf.setArOpCode(1);
					conf.setURI(File.separator+"idb");
					conf.create();
					idbConnPool = connPoolMap.get("idbconnpool");
					idbConnPool.setMaxConnPerIp(7);
					idbConnPool.setLBTechnique("rr");
				}
			}
		}

		try {
			// The same event id goes into both the inner packet header and the outer IDB header,
			// so the two can be matched on the receiving side.
			String idbEventId = WCPSessionIDGenerator.getIDBEventId();
			packet.addHeader("x-idb-event-id", idbEventId);
			packet.addHeader("x-req-source-ip", WCPConfManager.getServerIp());
			packet.addHeader("x-req-source-context",
					connPoolMap.get(poolName).getContext());

			Hashtable<String, String> idbHeader = new Hashtable<String, String>();
			idbHeader.put("x-req-source-dc", DC.getDCId());
			idbHeader.put("x-req-source-pn", sourcePool.getPoolName());
			idbHeader.put("x-req-source-cluster", DC.getCluster());

			// The destination context is the source pool's own context, so the remote DC delivers
			// the inner packet to the context with the same name.
			idbHeader.put("x-req-dest-context", sourcePool.getContext());
			idbHeader.put("x-req-dest-dc", destinationDCId);
			idbHeader.put("x-idb-event-id", idbEventId);
			idbHeader.put("x-idb-event-type",
					WCPConstants.PacketType.getPacketTypeString(packet.getPacketType()));
			idbHeader.put("x-idb-data-type", "idb-data");
			if(rkey!=null){
				idbHeader.put("rkey",rkey);
			}
			// An explicit cluster overrides the destination cluster. Otherwise the packet is
			// addressed to the cluster the source pool is bound to.
			if (WCPUtil.isNull(cluster)) {
				idbHeader.put("x-req-dest-cluster", sourcePool.getClusterName());
			} else {
				idbHeader.put("x-req-dest-cluster", cluster);
			}

			// The routing key "sourceDC@destDC@serverType" is cached per destination DC and
			// destination cluster on first use. Access to the HashMap is synchronized on it.
			String destCluster = idbHeader.get("x-req-dest-cluster");
			String idbPoolKey = destinationDCId + "@" + destCluster;
			String idbPoolName;
			synchronized (idbPoolMap) {
				idbPoolName = idbPoolMap.get(idbPoolKey);
				if (idbPoolName == null) {
					// For destination DC "dc2" and cluster "c1", the key is "dc2@c1" and the
					// cached value is the local DC id, then "@dc2@", then
					// WCPUtil.getServerType("c1"). Later sends to the same DC and cluster reuse it
					// without calling getServerType again.
					idbPoolName = DC.getDCId() + "@" + destinationDCId + "@" + WCPUtil.getServerType(destCluster);
					idbPoolMap.put(idbPoolKey, idbPoolName);
				}
			}

			idbHeader.put("idbconnpool",
					idbPoolName);

			// getCompletePacketData is read after the headers above were added, so those headers
			// travel inside the outer packet's payload.
			WCPPacket idbpacket = WCPPacketizer.getPacketFromData(0L, 9, 0,
					idbHeader, 0, packet.getCompletePacketData());
			return idbConnPool.sendPacket(idbpacket);
		} catch (Exception e) {
			// Any failure during header building, packetizing or sending is logged, counted as
			// SEND_DATA_FAILED and rethrown to the caller.
			logger.log(Level.SEVERE, "[Exception - WCPDispatcher][sendDataToDr]", e);
			StatsDB.recordError(ComponentConstants.WCP_ENUM.getModuleCode(),
					ComponentConstants.WCP_ENUM.SEND_DATA_FAILED.getErrorCode(), 1);
			WCPStats.addErrorStats("SEND_DATA_FAILED", "[poolName : " + poolName + "][method : sendPacketToIDB]");
			throw e;
		}
	}

	/**
	 * Delegates to WCPSessionManager, keyed by destination rather than by pool name.
	 */
	public static void sendCBNotifyData(String destination, int dataType, String data) throws Exception {
		WCPSessionManager.sendCBNotifyData(destination, dataType, data);
	}

	public static void sendCBNotifyData(String destination, int dataType, String data, String rtcpSid) throws Exception {
		WCPSessionManager.sendCBNotifyData(destination, dataType, data, rtcpSid);
	}

	/**
	 * sendRequest with no ip lets the pool choose the target, and it never marks the request as
	 * forwarded.
	 */
	public static WCPFuture sendRequest(String poolName, WCPRequest req, WCPResponseCBListener listener)
			throws Exception {
		return sendRequest(poolName, null, req, listener);
	}

	public static WCPFuture sendRequest(String poolName, String ip, WCPRequest req, WCPResponseCBListener listener)
			throws Exception {
		return sendRequest(poolName, ip, req, listener, false);
	}

	public static WCPFuture sendRequestToDR(String poolName, WCPRequest req, WCPResponseCBListener listener)
			throws Exception {
		return sendRequestToDR(poolName, req, listener, null);
	}
	
	public static WCPFuture sendRequestToDR(String poolName, WCPRequest req, WCPResponseCBListener listener, String rkey)
			throws Exception {
		return sendRequestToDR(poolName, req, listener, rkey, null);
	}

	/**
	 * The DR variants pass DC.getDrDCId() as the DC name, so the pool's sendRequest handles
	 * routing the request to the other data centre.
	 */
	public static WCPFuture sendRequestToDR(String poolName, WCPRequest req, WCPResponseCBListener listener, String rkey,String cluster)
			throws Exception {
		return sendRequest(poolName, null, req, listener, false, DC.getDrDCId(), rkey, cluster);
	}

	/**
	 * Use sendRequestToDc(String poolName, WMSDC.Region region, WCPRequest req, WCPResponseCBListener listener) instead of this
	 */
	@Deprecated
	public static WCPFuture sendRequestToDc(String poolName, String dcName, WCPRequest req,
			WCPResponseCBListener listener) throws Exception {
		return sendRequest(poolName, null, req, listener, false, dcName, null, null);
	}

	public static WCPFuture sendRequestToDc(String poolName, String dcName, WCPRequest req,
			WCPResponseCBListener listener,String rkey, String cluster) throws Exception {
		return sendRequest(poolName, null, req, listener, false, dcName, rkey, cluster);
	}
	
	/**
	 * Resolves the region to its read-write DC id before the request is sent. No rkey or cluster
	 * is passed.
	 */
	public static WCPFuture sendRequestToDc(String poolName, WMSDC.Region region, WCPRequest req,
			WCPResponseCBListener listener) throws Exception {
		return sendRequest(poolName, null, req, listener, false, region.getRWDC().getDCId(), null, null);
	}
	
	public static WCPFuture sendRequestToDc(String poolName, WMSDC.DC dc, WCPRequest req,
			WCPResponseCBListener listener) throws Exception {
		return sendRequest(poolName, null, req, listener, false, dc.getDCId(), null, null);
	}
	
	public static WCPFuture sendRequestToDc(String poolName, WMSDC.Region region, WCPRequest req,
			WCPResponseCBListener listener,String rkey, String cluster) throws Exception {
		return sendRequest(poolName, null, req, listener, false, region.getRWDC().getDCId(), rkey, cluster);
	}
	
	public static WCPFuture sendRequestToDc(String poolName, WMSDC.DC dc, WCPRequest req,
			WCPResponseCBListener listener,String rkey, String cluster) throws Exception {
		return sendRequest(poolName, null, req, listener, false, dc.getDCId(), rkey, cluster);
	}
	
	protected static WCPFuture sendRequest(String poolName, String ip, WCPRequest req, WCPResponseCBListener listener,
			boolean isFrwdRequest) throws Exception {
		return sendRequest(poolName, ip, req, listener, isFrwdRequest, null, null,null);
	}

	/**
	 * Central request path. A missing pool is counted as CONNECTION_POOL_NOT_INITIALIZED before
	 * the try block, so it is not also counted as SEND_REQUEST_FAILED. Inside the try, a non-null
	 * ip selects the pool's per-IP sendRequest; otherwise the pool chooses. The isFrwdRequest,
	 * dcName, rkey and cluster values are passed through unchanged. Failures are logged at INFO
	 * with the message only, counted and rethrown.
	 */
	protected static WCPFuture sendRequest(String poolName, String ip, WCPRequest req, WCPResponseCBListener listener,
			boolean isFrwdRequest, String dcName, String rkey, String cluster) throws Exception {
		if (!isInitialized) {
			throw new Exception("WCP not Initialized");
		}
		if (req == null) {
			throw new Exception("Invalid WCPRequest"); // NO I18N

		}

		if (connPoolMap.get(poolName) == null) {
			StatsDB.recordError(ComponentConstants.WCP_ENUM.getModuleCode(),
					ComponentConstants.WCP_ENUM.CONNECTION_POOL_NOT_INITIALIZED.getErrorCode(), 1);
			WCPStats.addErrorStats("CONNECTION_POOL_NOT_INITIALIZED", "[poolName : " + poolName + "]");
			throw new Exception("WCPConnPool Not Initialized");
		}
		WCPFuture future = null;
		try {
			WCPServerConnPool connPool = connPoolMap.get(poolName);
			if (connPool == null) {
				throw new Exception("WCPConnPool Not Initialized");
			}
			if (ip != null) {
				future = connPool.sendRequest(req, listener, ip, isFrwdRequest, dcName, rkey,cluster);
			} else {
				future = connPool.sendRequest(req, listener, isFrwdRequest, dcName, rkey,cluster);
			}
			return future;
		} catch (Exception ex) {
			logger.log(Level.INFO, "[Exception - WCPDispatcher][sendRequest] poolName={0} ip={1} errorMsg={2}", new Object[]{poolName, ip, ex.getMessage()});
			WCPUtil.printDebugLogs("[Exception - WCPDispatcher][sendRequest][" + poolName + "][" + ip + "][" + ex.getMessage()+ "]",ex);
			StatsDB.recordError(ComponentConstants.WCP_ENUM.getModuleCode(),
					ComponentConstants.WCP_ENUM.SEND_REQUEST_FAILED.getErrorCode(), 1);
			WCPStats.addErrorStats("SEND_REQUEST_FAILED", "[poolName : " + poolName + "][IP : " + ip + "]");
			throw ex;
		}

	}

	/**
	 * The short form passes null for setup, ip and poolName, leaving the choice of target to
	 * WCPSessionManager.
	 */
	public static WCPFuture sendCBRequest(String apiName, String prd, WCPRequest wcpRequest,
			WCPResponseCBListener listener) throws Exception {
		return sendCBRequest(apiName, prd, null, null, null, wcpRequest, listener);
	}

	/**
	 * Delegates to WCPSessionManager rather than to a pool in connPoolMap.
	 */
	public static WCPFuture sendCBRequest(String apiName, String prd, String setup, String ip, String poolName,
			WCPRequest wcpRequest, WCPResponseCBListener listener) throws Exception {
		return WCPSessionManager.sendCBRequest(apiName, prd, setup, ip, poolName, wcpRequest, listener);
	}
	
	/**
	 * Use sendCBRequest(String apiName, String prd, WCPRequest wcpRequest,WCPResponseCBListener listener) instead of this
	 */
	@Deprecated
	public static WCPFuture sendCBRequest(String source, WCPRequest wcpRequest, WCPResponseCBListener listener)
			throws Exception {
		return sendCBRequest(source, null, null, wcpRequest, listener);
	}

	/**
	 * Use sendCBRequest(String apiName, String prd, WCPRequest wcpRequest,WCPResponseCBListener listener) instead of this
	 */
	@Deprecated
	public static WCPFuture sendCBRequest(String source, String ip, String poolName, WCPRequest wcpRequest,
			WCPResponseCBListener listener) throws Exception {
		return sendCBRequest(source, null, ip, poolName, wcpRequest, listener);
	}

	/**
	 * Use sendCBRequest(String apiName, String prd, String setup, String ip, String poolName, WCPRequest wcpRequest,WCPResponseCBListener listener) instead of this
	 */
	@Deprecated
	public static WCPFuture sendCBRequest(String source, String setup, String ip, String poolName,
			WCPRequest wcpRequest, WCPResponseCBListener listener) throws Exception {
		return WCPSessionManager.sendCBRequest(source, setup, ip, poolName, wcpRequest, listener);
	}

	/**
	 * Wraps the original WCPResponse in a ForwardCBListener, so the remote peer's reply is written
	 * back through that response. The request is flagged as forwarded.
	 */
	public static void forwardRequest(String poolName, String ip, WCPRequest req, WCPResponse res) throws Exception {
		sendRequest(poolName, ip, req, new ForwardCBListener(res), true);
	}

	/**
	 * Forwards an already encoded packet to the given IP through the pool's forwardRequest. The
	 * reply is routed back into res by a ForwardCBListener. Checks, stats and rethrow behaviour
	 * match sendRequest, and its log lines use the sendRequest label.
	 */
	public static WCPFuture forwardRequest(String poolName, String ip, WCPPacket packet, WCPResponse res)
			throws Exception {
		if (!isInitialized) {
			throw new Exception("WCP not Initialized");
		}
		if (connPoolMap.get(poolName) == null) {
			StatsDB.recordError(ComponentConstants.WCP_ENUM.getModuleCode(),
					ComponentConstants.WCP_ENUM.CONNECTION_POOL_NOT_INITIALIZED.getErrorCode(), 1);
			WCPStats.addErrorStats("CONNECTION_POOL_NOT_INITIALIZED", "[poolName : " + poolName + "]");
			throw new Exception("WCPConnPool Not Initialized");
		}
		WCPFuture future = null;
		try {
			WCPServerConnPool connPool = connPoolMap.get(poolName);
			if (connPool == null) {
				throw new Exception("WCPConnPool Not Initialized");
			}
			future = connPool.forwardRequest(packet, ip, new ForwardCBListener(res));
			return future;
		} catch (Exception ex) {
			logger.log(Level.INFO, "[Exception - WCPDispatcher][sendRequest] poolName={0} ip={1} errorMsg={2}", new Object[]{poolName,ip,ex.getMessage()});
			WCPUtil.printDebugLogs("[Exception - WCPDispatcher][sendRequest][" + poolName + "][" + ip + "][" + ex.getMessage()+ "]",ex);
			StatsDB.recordError(ComponentConstants.WCP_ENUM.getModuleCode(),
					ComponentConstants.WCP_ENUM.SEND_REQUEST_FAILED.getErrorCode(), 1);
			WCPStats.addErrorStats("SEND_REQUEST_FAILED", "[poolName : " + poolName + "][IP : " + ip + "]");
			throw ex;
		}
	}

	/**
	 * Forwards a request with a caller-supplied listener instead of a response object. The
	 * forwarded flag is set to true.
	 */
	public static void forwardRequest(String poolName, String ip, WCPRequest req, WCPResponseCBListener listener)
			throws Exception {
		sendRequest(poolName, ip, req, listener, true);
	}

	/**
	 * Passing a null IP set leaves the choice of broadcast targets to the pool.
	 */
	public static WCPBroadcastFuture sendBroadCastRequest(String poolName, WCPRequest req, WCPBrdCstCBListnr listener)
			throws Exception {
		return sendBroadCastRequest(poolName, null, req, listener);
	}

	/**
	 * Broadcasts one request to the named DCs through the pool's sendBroadCastRequestToDcs. A null
	 * set is rejected, but an empty set is passed on to the pool. Failures are logged, counted as
	 * SEND_BROADCAST_REQUEST_FAILED and rethrown.
	 */
	public static WCPBroadcastFuture sendBroadCastRequestToDCs(String poolName, Set<String> dcNameList, WCPRequest req,
			WCPBrdCstCBListnr listener) throws Exception {
		if (!isInitialized) {
			throw new Exception("WCP not Initialized");
		}
		if (req == null) {
			throw new Exception("Invalid WCPRequest"); // NO I18N
		}
		if (dcNameList == null) {
			throw new Exception("Empty DC List"); // NO I18N
		}
		if (connPoolMap.get(poolName) == null) {
			throw new Exception("WCPConnPool Not Initialized");
		}
		WCPBroadcastFuture bcFuture = null;
		try {
			WCPServerConnPool connPool = connPoolMap.get(poolName);
			if (connPool == null) {
				throw new Exception("WCPConnPool Not Initialized");
			}
			bcFuture = connPool.sendBroadCastRequestToDcs(req, listener, dcNameList);
			return bcFuture;
		} catch (Exception ex) {
			logger.log(Level.INFO, "[Exception - WCPDispatcher][sendBroadCastRequestToDCs] poolName={0} dcNameList={1} errorMsg={2}", new Object[]{poolName,dcNameList,ex.getMessage()});
			WCPUtil.printDebugLogs("[Exception - WCPDispatcher][sendBroadCastRequestToDCs][" + poolName + "][" + dcNameList + "][" + ex.getMessage()+ "]",ex);
			StatsDB.recordError(ComponentConstants.WCP_ENUM.getModuleCode(),
					ComponentConstants.WCP_ENUM.SEND_BROADCAST_REQUEST_FAILED.getErrorCode(), 1);
			WCPStats.addErrorStats("SEND_BROADCAST_REQUEST_FAILED", "[poolName : " + poolName + "][ipList : "
					+ dcNameList + "]");
			throw ex;
		}
	}

	/**
	 * Broadcasts a request through the pool's sendBroadCastRequest. The returned
	 * WCPBroadcastFuture collects the replies, and the listener receives them. A missing pool
	 * throws without being counted, unlike in sendRequest.
	 */
	public static WCPBroadcastFuture sendBroadCastRequest(String poolName, Set<String> ipList, WCPRequest req,
			WCPBrdCstCBListnr listener) throws Exception {
		if (!isInitialized) {
			throw new Exception("WCP not Initialized");
		}
		if (req == null) {
			throw new Exception("Invalid WCPRequest"); // NO I18N
		}
		if (connPoolMap.get(poolName) == null) {
			throw new Exception("WCPConnPool Not Initialized");
		}
		WCPBroadcastFuture bcFuture = null;
		try {
			WCPServerConnPool connPool = connPoolMap.get(poolName);
			if (connPool == null) {
				throw new Exception("WCPConnPool Not Initialized");
			}
			if (ipList != null) {
				bcFuture = connPool.sendBroadCastRequest(req, listener, ipList);
			} else {
				bcFuture = connPool.sendBroadCastRequest(req, listener, null);
			}
			return bcFuture;
		} catch (Exception ex) {
			logger.log(Level.INFO, "[Exception - WCPDispatcher][sendBroadCastRequest] poolName={0} ipList={1} errorMsg={2}", new Object[]{poolName,ipList,ex.getMessage()});
			WCPUtil.printDebugLogs("[Exception - WCPDispatcher][sendBroadCastRequest][" + poolName + "][" + ipList
					+ "][" + ex.getMessage()+ "]",ex);
			StatsDB.recordError(ComponentConstants.WCP_ENUM.getModuleCode(),
					ComponentConstants.WCP_ENUM.SEND_BROADCAST_REQUEST_FAILED.getErrorCode(), 1);
			WCPStats.addErrorStats("SEND_BROADCAST_REQUEST_FAILED",
					"[poolName : " + poolName + "][ipList : " + ipList + "]");
			throw ex;
		}
	}

	/**
	 * Fetches the cluster's members from DC and returns them with keys and values swapped. A null
	 * cluster gives an empty map, not null, and a failed or empty lookup gives null. The lookup is
	 * tried up to three times, and only an exception counts as a failed try. A call that returns
	 * normally ends the loop, even if the cluster is missing from its result. After three
	 * exceptions, positionIpMap is still null and the method returns null.
	 */
	private static Hashtable<String, String> getSeedsMap(String clusterName, boolean isSelfConnEnabled) {
		if (clusterName == null) {
			return new Hashtable<String, String>();
		}
		try {
			Hashtable<String, String> ipPositionSeedsMap = new Hashtable<String, String>();
			Hashtable<String, String> positionIpMap = null;
			int tryCount = 0;
			while (tryCount < 3) {
				try {
					positionIpMap = DC
							.getIpsOfAClusterWithPosition(clusterName, false, isSelfConnEnabled).get(clusterName);
				} catch (Exception e) {
					logger.log(Level.WARNING,
							"Exception while getting seeds. clusterName=" + clusterName + " retryCount=" + tryCount, e);
					tryCount++;
					continue;
				}
				break;
			}
			if (positionIpMap == null || positionIpMap.isEmpty()) {
				logger.log(Level.INFO, "HB_ERR--> SeedsMap Empty for cluster={0}", clusterName);
				StatsDB.recordError(ComponentConstants.WCP_ENUM.getModuleCode(),
						ComponentConstants.WCP_ENUM.SEEDS_EMPTY.getErrorCode(), 1);
				WCPStats.addErrorStats("SEEDS_EMPTY", "[clusterName : " + clusterName + "]");
				return null;
			}
			// Keys and values change places. If two source keys share a value, the later one in
			// iteration order overwrites the earlier, so the result can have fewer entries than
			// the source.
			for (String ip : positionIpMap.keySet()) {
				ipPositionSeedsMap.put(positionIpMap.get(ip), ip);
			}
			return ipPositionSeedsMap;
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "[Exception][WCPDispatcher - getSeedsMap] cluster=" + clusterName, ex);
			StatsDB.recordError(ComponentConstants.WCP_ENUM.getModuleCode(),
					ComponentConstants.WCP_ENUM.GETTING_SEEDS_MAP.getErrorCode(), 1);
			WCPStats.addErrorStats("EXCEPTION_IN_SEEDS_MAP", "[clusterName : " + clusterName + "]");
			return null;
		}
	}

	/**
	 * Returns false for a null or unknown pool name. Otherwise it switches the pool to on-demand
	 * and returns true.
	 */
	public static boolean enableOnDemandConnection(String poolName) {
		if (poolName == null || connPoolMap.get(poolName) == null) {
			return false;
		}
		connPoolMap.get(poolName).setOnDemand(true);
		return true;
	}

	public static void setDebugLogStatus(boolean status) {
		WCPConfManager.setDebugLogStatus(status);
	}

	public static void setWcpMaxAcceptableDataSize(long size) {
		WCPConfManager.setWcpMaxAcceptableDataSize(size);
	}

	/**
	 * Builds a fresh map of queue stats per pool. Pools are visited through the live key set, so
	 * the snapshot is taken pool by pool, not atomically.
	 */
	public static Hashtable<String, Hashtable<String, Hashtable<String, String>>> getWCPQStats() {
		Hashtable<String, Hashtable<String, Hashtable<String, String>>> connPoolStats = new Hashtable<String, Hashtable<String, Hashtable<String, String>>>();
		for (Iterator<String> itr = connPoolMap.keySet().iterator(); itr.hasNext();) {
			String poolName = itr.next();
			connPoolStats.put(poolName, connPoolMap.get(poolName).getWCPQStats());
		}
		return connPoolStats;
	}

	/**
	 * Returns null for an unknown pool instead of an empty map.
	 */
	public static Hashtable<String, Hashtable<String, String>> getWCPQStats(String poolName) {
		if (connPoolMap.get(poolName) != null) {
			return connPoolMap.get(poolName).getWCPQStats();
		} else {
			return null;
		}
	}

	public static Hashtable<String, String> getWCPQStats(String poolName, String ip) {
		if (connPoolMap.get(poolName) != null) {
			return connPoolMap.get(poolName).getWCPQStats(ip);
		} else {
			return null;
		}
	}

	/**
	 * Request ids are expected as "pool@requestId@expiryMillis". Only the third part is read here.
	 * For "p1@r9@5000", the request counts as expired once the clock passes 5000 ms. A malformed
	 * id, or one with a non-numeric third part, is logged and treated as expired.
	 */
	public static boolean isWCPReqExpired(String id) {
		try {
			String[] splt = id.split("@");
			long expTime = Long.parseLong(splt[2]);
			if (System.currentTimeMillis() > expTime) {
				return true;
			}
			return false;
		} catch (Exception e) {
			logger.log(Level.SEVERE, "WCPERR--> [Exception - isWCPReqExpired][" + id + "]", e);
			return true;
		}
	}

	/**
	 * For each id, an expired request is invalidated in its pool, looked up from the first part,
	 * and removed from the timeout tracker. A live request is touched in the tracker instead. The
	 * first exception ends the loop, leaving later ids untouched, and the method returns true in
	 * every case.
	 */
	public static boolean invalidateWCPRequest(ArrayList<Object> list) {
		try {
			for (Iterator<Object> itr = list.iterator(); itr.hasNext();) {
				String id = (String) itr.next();
				String[] splt = id.split("@");
				long expTime = Long.parseLong(splt[2]);
				if (System.currentTimeMillis() > expTime) {
					if (connPoolMap.get(splt[0]) != null) {
						connPoolMap.get(splt[0]).invalidateWCPRequest(splt[1]);
					}
					// The tracker entry is removed even when the pool named in the id no longer
					// exists, so expired ids do not stay in the tracker.
					WCPReqTimeOutListener.TRACKER.remove(expTime, id);
					continue;
				}
				WCPReqTimeOutListener.TRACKER.touch(expTime, id);
			}
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "NSERR--> Error while invalidating WCPRequest. " + list, ex);
		}
		return true;
	}

	/**
	 * An id is valid only if it has not expired, its pool still exists, and that pool still
	 * recognises the middle part. A malformed id gives false rather than an exception.
	 */
	public static boolean isValidRequest(String id) {
		try {
			String[] splt = id.split("@");
			long expTime = Long.parseLong(splt[2]);
			if (System.currentTimeMillis() > expTime) {
				return false;
			}
			if (connPoolMap.get(splt[0]) == null) {
				return false;
			}
			return connPoolMap.get(splt[0]).isValidRequest(splt[1]);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "WCPERR--> [Exception - isValidRequest][" + id + "]", e);
			return false;
		}
	}

	public static boolean isInitialised() {
		return isInitialized;
	}

	/**
	 * The no-argument pause and resume forms act on the "srv" uri. The count they return comes
	 * from WCPSessionManager.
	 */
	public static int pauseDataStream() throws Exception {
		return pauseDataStream("srv");
	}

	public static int pauseDataStream(String uri) throws Exception {
		return WCPSessionManager.pauseDataStream(uri);
	}

	public static int resumeDataStream() throws Exception {
		return resumeDataStream("srv");
	}

	public static int resumeDataStream(String uri) throws Exception {
		return WCPSessionManager.resumeDataStream(uri);
	}

	/**
	 * Resumes the "srv" data stream and then reopens the queue of every pool. It returns the
	 * number of sessions the resume reported.
	 */
	public static int abortAR() throws Exception {
		int resumedSessionsCount = WCPSessionManager.resumeDataStream("srv");
		reopenClientConnections();
		return resumedSessionsCount;
	}

	/**
	 * Polls until the queued data of all AR-enabled pools reaches zero or the retry budget runs
	 * out. Pending responses are summed over every pool but only logged; they never block success.
	 * retryDuration is compared with retryCount*retryInterval and does not use timeUnit, which
	 * only sets the sleep length. For a duration of 10 and an interval of 2, the checks run at
	 * retryCount 0 to 4, so at most five checks and five sleeps.
	 */
	public static boolean drain(long retryDuration, int retryInterval, TimeUnit timeUnit) {
		int size = 0;
		long retryCount = 0;
		int pendingResponseSize = 0;
		// With a retryDuration of 0 the loop is skipped and only the final pass below runs. With a
		// retryInterval of 0 the condition stays true, so the loop ends only when the queues are
		// empty.
		while (retryCount * retryInterval < retryDuration) {
			size = 0;
			pendingResponseSize = 0;			
			for (Map.Entry<String, WCPServerConnPool> entry : connPoolMap.entrySet()) {
				WCPServerConnPool connPool = entry.getValue();
				
				pendingResponseSize += connPool.getPendingResponses();
				
				if (!connPool.isAREnabled()) {
					continue;
				}
				size += connPool.getTotalQueueSize();
			}
			if (size == 0) {
				logger.log(Level.INFO, "HB--> DRAIN completed. All queues are empty.");
				if (pendingResponseSize > 0)
					logger.log(Level.INFO,
							"HB--> DRAIN completed. " + "totalQsize={0} completed. pendingResponses={1}"
									+ " retryCount={2} in TotalDuration={3}ms",
							new Object[] { size, pendingResponseSize, retryCount, retryDuration });
				return true;
			}
			try {
				logger.log(Level.INFO, "HB--> DRAIN " + "totalQsize={0} completed. pendingResponses={1}"
						+ " retryCount={2} in TotalDuration={3}ms",
						new Object[] { size, pendingResponseSize, retryCount, retryDuration });
				// retryCount is incremented before the sleep, so an interrupted sleep still uses
				// up one retry and the loop cannot spin forever on interrupts.
				retryCount++;
				timeUnit.sleep(retryInterval);
			} catch (InterruptedException e) {
				logger.log(Level.FINE, "InterruptedException", e);
			}
		}
		
		if (pendingResponseSize == 0) {
			logger.log(Level.INFO, "HB--> Success. No Pending Responses."); 
		}

		// Final pass after the budget runs out. AR-enabled pools with queued data are logged, but
		// only non-on-demand pools count toward failure. The result is true when only on-demand
		// pools still hold data.
		size = 0;
		for (Map.Entry<String, WCPServerConnPool> entry : connPoolMap.entrySet()) {
			WCPServerConnPool connPool = entry.getValue();
			if (!connPool.isAREnabled()) {
				continue;
			}
			int currPoolSize = connPool.getTotalQueueSize();
			if (currPoolSize > 0) {
				logger.log(Level.INFO, "HB--> DRAIN FAILED poolName={0} bqsize={1} isOnDemand={2}",
						new Object[] { entry.getKey(), currPoolSize, connPool.isOnDemand() });
				if (!connPool.isOnDemand()) {
					size += currPoolSize;
				}
			}
			int pendingResponses = connPool.getPendingResponses();
			if (pendingResponses > 0) {
				logger.log(Level.INFO,
						"HB--> DRAIN pendingResponses found. " + "poolName={0} pendingResponsesCount={1} isOnDemand={2}",
						new Object[] { entry.getKey(), pendingResponses, connPool.isOnDemand() });
			}
		}
		if (size == 0) {
			return true;
		} else {
			return false;
		}
	}

	/*
	 * returns number of AR enabled connection pools, or -1 when the drain failed and proceedOnFailure is set
	 */
	public static int drainAndClose(long retryDuration, int retryInterval, TimeUnit timeUnit) {
		return drainAndClose(retryDuration, retryInterval, false, timeUnit);
	}

	/**
	 * Runs drain and then counts the AR-enabled pools, whether or not the drain succeeded. With
	 * proceedOnFailure false, a failed drain still returns that count, so the drain result then
	 * appears only in the log.
	 */
	public static int drainAndClose(long retryDuration, int retryInterval, boolean proceedOnFailure, TimeUnit timeUnit) {
		int count = 0;
		boolean isDrained = drain(retryDuration, retryInterval, timeUnit);
		logger.log(Level.INFO, "HB--> DRAIN isDrained = {0} proceedOnFailure={1}",
				new Object[] { isDrained, proceedOnFailure });
		for (Map.Entry<String, WCPServerConnPool> entry : connPoolMap.entrySet()) {
			WCPServerConnPool connPool = entry.getValue();
			if (!connPool.isAREnabled()) {
				continue;
			}
			count++;
			logger.log(Level.INFO, "HB--> AR Enabled ConnectionPool BQ, while AR. poolName = {0}", entry.getKey());
		}
		if (proceedOnFailure && !isDrained) {
			logger.log(Level.INFO, "HB--> DRAIN Failed. ProceedOnFailure. drainedPools={0}", count);
			return -1;
		}
		return count;
	}

	public static int getConnectionPoolCount() {
		return connPoolMap.size();
	}

	/**
	 * Counts only pools whose isAREnabled is true. This is the same filter that drain and
	 * drainAndClose use.
	 */
	public static int getARConnectionPoolCount() {
		int count = 0;
		for (Map.Entry<String, WCPServerConnPool> entry : connPoolMap.entrySet()) {
			WCPServerConnPool connPool = entry.getValue();
			if (!connPool.isAREnabled()) {
				continue;
			}
			count++;
		}
		return count;
	}

	/**
	 * Reopens the queue of every pool in the map, including pools without AR, and always returns
	 * true.
	 */
	public static boolean reopenClientConnections() {
		for (Map.Entry<String, WCPServerConnPool> entry : connPoolMap.entrySet()) {
			logger.log(Level.INFO, "HB--> reopen BQ. poolName = {0}", entry.getKey());
			WCPServerConnPool connPool = entry.getValue();
			connPool.openQueue();
		}
		return true;
	}

	/**
	 * Puts the session manager's status first under "Servers", then one entry per pool. The
	 * LinkedHashMap keeps insertion order, and "_order" lists the keys in that order. "_order" is
	 * copied before it is added, so it does not list itself.
	 */
	public static LinkedHashMap<String, Object> getStatus() {
		LinkedHashMap<String, Object> wcpServerConnPoolStatus = new LinkedHashMap<String, Object>();
		wcpServerConnPoolStatus.put("Servers", WCPSessionManager.getStatus());
		for (Map.Entry<String, WCPServerConnPool> entry : connPoolMap.entrySet()) {
			wcpServerConnPoolStatus.put(entry.getKey(), entry.getValue().getStatus());
		}
		wcpServerConnPoolStatus.put("_order", new ArrayList<String>(wcpServerConnPoolStatus.keySet()));
		return wcpServerConnPoolStatus;
	}

	/**
	 * Same layout as getStatus, but with the detailed status of the session manager and of each
	 * pool.
	 */
	public static LinkedHashMap<String, Object> getDetailedStatus() {
		LinkedHashMap<String, Object> wcpServerConnPoolStatus = new LinkedHashMap<String, Object>();
		wcpServerConnPoolStatus.put("Servers", WCPSessionManager.getDetailedStatus());
		for (Map.Entry<String, WCPServerConnPool> entry : connPoolMap.entrySet()) {
			wcpServerConnPoolStatus.put(entry.getKey(), entry.getValue().getDetailedStatus());
		}
		wcpServerConnPoolStatus.put("_order", new ArrayList<String>(wcpServerConnPoolStatus.keySet()));
		return wcpServerConnPoolStatus;
	}

	/**
	 * An unknown pool name returns a map with a single "Error" entry instead of null or an
	 * exception.
	 */
	public static LinkedHashMap<String, Object> getDetailedStatus(String poolName) {
		if (!connPoolMap.containsKey(poolName)) {
			LinkedHashMap<String, Object> errorStatus = new LinkedHashMap<String, Object>();
			errorStatus.put("Error", "Invalid Connection Pool Name");
			return errorStatus;
		}
		return connPoolMap.get(poolName).getDetailedStatus();
	}

	/**
	 * Before initialization it reports only "Not initialised", so initTime and connPoolMap are
	 * never read while they are unset.
	 */
	static LinkedHashMap<String, Object> getInfo() {
		LinkedHashMap<String, Object> wcpStatusMap = new LinkedHashMap<String, Object>();
		if (isInitialized) {
			wcpStatusMap.put("WCP Status", "Enabled");
			wcpStatusMap.put("Initialised Time", WMSUtil.HumanReadable.getTime(initTime));
			wcpStatusMap.put("WCP running time",
					WMSUtil.HumanReadable.getDuration((System.currentTimeMillis() - initTime)));
			wcpStatusMap.put("Connection Pools Created", connPoolMap.size());
			wcpStatusMap.put("Connection Pool List", connPoolMap.keySet());
			wcpStatusMap.put("Servers count", WCPSessionManager.getStatus());
			for (Map.Entry<String, WCPServerConnPool> entry : connPoolMap.entrySet()) {
				wcpStatusMap.put(entry.getKey(), entry.getValue().getStatus());
			}
			wcpStatusMap.put("_order", new ArrayList<String>(wcpStatusMap.keySet()));
		} else {
			wcpStatusMap.put("WCP Status", "Not initialised");
		}
		return wcpStatusMap;
	}

	/**
	 * Requires initialize to have run, because connPoolMap is read directly.
	 */
	public static boolean isValidPool(String poolName) {
		return connPoolMap.containsKey(poolName);
	}

	/**
	 * poolName must name a created pool, because the result of the lookup is used directly. The
	 * same holds for unblockIP and getBlockedIPs(poolName).
	 */
	public static boolean blockIP(String poolName, String ip) {
		WCPServerConnPool connPool = connPoolMap.get(poolName);
		return connPool.blockIP(ip);
	}

	public static String unblockIP(String poolName, String ip) {
		WCPServerConnPool connPool = connPoolMap.get(poolName);
		return connPool.unblockIP(ip);
	}

	public static Hashtable<String, Object> getBlockedIPs(String poolName) {
		WCPServerConnPool connPool = connPoolMap.get(poolName);
		return connPool.getBlockedIPs();
	}

	/**
	 * Only pools with at least one blocked IP are listed. When no pools exist at all, the map
	 * instead holds a single "Error" entry.
	 */
	public static Hashtable<String, Object> getBlockedIPs() {
		Hashtable<String, Object> blockedPools = new Hashtable<>();
		if (connPoolMap != null && connPoolMap.size() > 0) {
			for (String poolName : connPoolMap.keySet()) {
				Hashtable<String, Object> blockedMap = getBlockedIPs(poolName);
				if (blockedMap.size() > 0) {
					blockedPools.put(poolName, blockedMap);
				}
			}
		} else {
			blockedPools.put("Error", "No WCP connection pools");
		}
		return blockedPools;
	}

	/**
	 * Collects the definition strings for every WCP measurement, keyed by measurement name, and
	 * passes them to StatsConf as they are. StatsDB is initialized only if StatsConf reports that
	 * the definitions loaded.
	 */
	private static void initInfluxStatsConf() {

		Hashtable<String, String> statsDefs = new Hashtable<String, String>();
		statsDefs.put("wcp_clientdata",
				"[[\"qos\",\"qos_wcp\",\"\",\"wcp_clientdata\",false],[\"servertype\",\"remote_servertype\",\"poolname\",\"remoteip\",\"packet_type\",\"communication\"],[],[\"count\"]]");
		statsDefs.put("wcp_clientconn",
				"[[\"qos\",\"qos_wcp\",\"\",\"wcp_clientconn\",false],[\"servertype\",\"remote_servertype\",\"poolname\",\"remoteip\",\"connstatus\",\"reason\"],[],[\"connecttime\",\"onconnect\",\"onclose\",\"connlife\"]]");
		statsDefs.put("wcp_clientdatasize_range",
				"[[\"qos\",\"qos_wcp\",\"\",\"wcp_clientdatasize_range\",false,true,0,,,,,3],[\"servertype\",\"remote_servertype\",\"poolname\",\"remoteip\",\"status\"],[],[\"data_size\"]]");
		statsDefs.put("wcp_clientlivestats",
				"[[\"qos\",\"qos_wcp\",\"\",\"wcp_clientlivestats\",false],[\"servertype\",\"remote_servertype\",\"poolname\",\"remoteip\"],[],[\"connections\",\"optimalconn\",\"bqrate\",\"bqsize\",\"notify_handler_qsize\",\"response_handler_qsize\",\"idb_notifier_qsize\",\"cb_response_handler_qsize\",\"meta_queue_size\",\"pending_responses\"]]");
		statsDefs.put("wcp_clientrtt",
				"[[\"qos\",\"qos_wcp\",\"\",\"wcp_clientrtt\",false],[\"servertype\",\"remote_servertype\",\"poolname\",\"remoteip\",\"packet_type\"],[],[\"rtt\",\"count\"]]");
		statsDefs.put("wcp_clientrtt_range",
				"[[\"qos\",\"qos_wcp\",\"\",\"wcp_clientrtt_range\",false,true,10,,,,,2],[\"servertype\",\"remote_servertype\",\"poolname\",\"remoteip\",\"packet_type\"],[],[\"rtt\"]]");
		statsDefs.put("wcp_serverrtt_range",
				"[[\"qos\",\"qos_wcp\",\"\",\"wcp_serverrtt_range\",false,true,1000,,,,,2],[\"servertype\",\"remote_servertype\",\"context\",\"remoteip\",\"packet_type\"],[],[\"rtt\"]]");
		statsDefs.put("wcp_serverdata",
				"[[\"qos\",\"qos_wcp\",\"\",\"wcp_serverdata\",false],[\"uri\",\"servertype\",\"remote_servertype\",\"cluster_name\",\"remote_cluster_name\",\"context\",\"remoteip\",\"packet_type\",\"communication\"],[],[\"count\",\"bqtime\",\"nettime\",\"totaltime\"]]");
		statsDefs.put("wcp_server_api_data",
				"[[\"qos\",\"qos_wcp\",\"\",\"wcp_server_api_data\",false],[\"servertype\",\"remote_servertype\",\"cluster_name\",\"api_name\",\"context\",\"packet_type\",\"communication\"],[\"remoteip\"],[\"count\",\"bqtime\",\"nettime\",\"totaltime\"]]");
		statsDefs.put("wcp_reconnect",
				"[[\"qos\",\"qos_wcp\",\"\",\"wcp_reconnect\",false],[\"servertype\",\"remote_servertype\",\"poolname\",\"remoteip\"],[],[\"recconnect_count\"]]");
		statsDefs.put("wcp_force_close", "[[\"qos\",\"qos_wcp\",\"\",\"wcp_force_close\",false],[\"servertype\",\"remote_servertype\",\"poolname\",\"remoteip\"],[],[\"close\"]]");
		statsDefs.put("wcp_listnr_process_time", "[[\"qos\",\"qos_wcp\",\"\",\"wcp_listnr_time\",false],[\"listener_action\",\"servertype\",\"cluster_name\",\"remoteip\"],[],[\"process_time\",\"count\"]]");
		statsDefs.put("wcp_bqsize", "[[\"qos\",\"qos_wcp\",\"\",\"wcp_bqsize\",false],[\"servertype\",\"remote_servertype\",\"poolname\",\"remoteip\"],[],[\"bqsize\"]]");
		statsDefs.put("wcp_frwd_misuse", "[[\"qos\",\"qos_wcp\",\"\",\"wcp_frwd_misuse\",false],[\"servertype\"],[],[\"misuse_cnt\"]]");
		statsDefs.put("wcp_srv_hits", "[[\"qos\",\"qos_wcp\",\"\",\"wcp_srv_hits\",false],[\"servertype\",\"remote_servertype\",\"remoteip\",\"servlet\",\"module\",\"submodule\",\"status\"],[],[\"count\",\"processtime\"]]");
		statsDefs.put("wcp_api_hits", "[[\"qos\",\"qos_wcp\",\"\",\"wcp_api_hits\",false],[\"servertype\",\"prd\",\"servlet\",\"module\",\"submodule\",\"status\"],[\"remoteip\"],[\"count\",\"processtime\"]]");
		statsDefs.put("wcp_req_timeout", "[[\"qos\",\"qos_wcp\",\"\",\"wcp_req_timeout\",false],[\"servertype\",\"remote_servertype\",\"poolname\",\"cluster_name\",\"remote_cluster_name\",\"remoteip\",\"servlet\",\"is_forward_req\"],[],[\"count\"]]");
		statsDefs.put("wcp_clientrtt_size","[[\"qos\",\"qos_wcp\",\"\",\"wcp_clientrtt_size\",false],[\"poolname\",\"uri\",\"servertype\",\"remote_servertype\",\"remote_clustername\",\"remoteip\",\"packet_type\"],[],[\"size\",\"in\",\"out\"]]");
		statsDefs.put("wcp_serverrtt_size","[[\"qos\",\"qos_wcp\",\"\",\"wcp_serverrtt_size\",false],[\"context\",\"uri\",\"servertype\",\"remote_servertype\",\"remote_clustername\",\"remoteip\",\"packet_type\"],[],[\"size\",\"in\",\"out\"]]");
		statsDefs.put("wcp_cv_mismatch","[[\"qos\",\"qos_wcp\",\"\",\"wcp_cv_mismatch\",false],[\"cluster_name\"],[\"old_cv\",\"new_cv\"],[\"count\"]]");
		statsDefs.put("wcpapirebalancer", "[[\"metric\",\"metric_wcp\",\"\",\"autorebalancer\",\"false\"],[\"cluster\",\"redirectip\",\"apiname\",\"prd\",\"remoteip\",\"status\"],[],[\"sidCount\"]]");
		statsDefs.put("wcp_controlpacket_err","[[\"qos\",\"qos_wcp\",\"\",\"wcp_controlpacket_err\",false],[\"poolname\"],[\"old_cv\",\"new_cv\"],[\"count\"]]");
		statsDefs.put("wcp_randomsid_res","[[\"qos\",\"qos_wcp\",\"\",\"wcp_randomsid_res\",false],[\"uri\"],[\"reqsource\",\"sid\"],[\"count\"]]");
		statsDefs.put("wcp_filter_fail","[[\"qos\",\"qos_wcp\",\"\",\"wcp_filter_fail\",false],[\"packet_type\",\"filter_type\",\"servlet_or_context\"],[\"remoteip\"],[\"count\"]]");
		statsDefs.put("wcp_servlet_notfound","[[\"qos\",\"qos_wcp\",\"\",\"wcp_servlet_notfound\",false],[\"remote_servertype\",\"servlet\",\"uri\"],[\"remoteip\"],[\"count\"]]");
		statsDefs.put("wcp_accesslogger","[[\"qos\",\"qos_wcp\",\"\",\"wcp_accesslogger\",false],[\"cluster_name\",\"servlet\",\"uri\"],[\"remoteip\"],[\"qsize\",\"log_time\",\"count\"]]");
		statsDefs.put("wcp_request_time","[[\"qos\",\"qos_wcp\",\"\",\"wcp_request_time\",false],[\"servertype\",\"cluster_name\",\"poolname\",\"destip\",\"servlet\",\"response_code\"],[],[\"totaltime\",\"count\"]]");
		statsDefs.put("wcp_serversession_stats","[[\"qos\",\"qos_wcp\",\"\",\"wcp_serversession_stats\",false],[\"servertype\",\"cluster_name\",\"operation\",\"uri\",\"source\",\"ip\",\"poolname\",\"context\"],[\"req_source\",\"sid\"],[\"listener_time\",\"count\"]]");
		statsDefs.put("wcp_frwd_requests","[[\"qos\",\"qos_wcp\",\"\",\"wcp_frwd_requests\",false],[\"servertype\",\"remote_servertype\",\"cluster_name\",\"remote_clustername\",\"poolname\",\"remoteip\",\"destination_ip\",\"servlet\"],[\"frwdips\",\"reqid\"],[\"count\"]]");
		statsDefs.put("wcp_handler_processtime","[[\"qos\",\"qos_wcp\",\"\",\"wcp_handler_processtime\",false],[\"servertype\",\"remote_servertype\",\"cluster_name\",\"remote_cluster_name\",\"poolname\",\"context\",\"handler_name\"],[],[\"processtime\",\"count\"]]");
		statsDefs.put("wcp_error_monitoring","[[\"qos\",\"qos_wcp\",\"\",\"wcp_errors\",false],[\"error_type\",\"servertype\",\"cluster\"],[\"message\"],[\"count\"]]");
		statsDefs.put("idbloadtest","[[\"qos\",\"qos_wcp\",\"\",\"idb_load_test\",false],[\"data_type\",\"destination_dc\",\"source_dc\",\"cluster\"],[\"batchid\"],[\"forward_time\",\"round_trip_time\",\"payload_size\",\"count\"]]");
		statsDefs.put("wcp_serverdata_size",
				"[[\"qos\",\"qos_wcp\",\"\",\"wcp_serverdata_size\",false,true,0,,,,,3],[\"uri\",\"servertype\",\"remote_servertype\",\"cluster_name\",\"remote_cluster_name\",\"context\",\"remoteip\",\"packet_type\"],[],[\"datasize\"]]");
		statsDefs.put("wcp_clientdata_size",
				"[[\"qos\",\"qos_wcp\",\"\",\"wcp_clientdata_size\",false,true,0,,,,,3],[\"uri\",\"servertype\",\"remote_servertype\",\"cluster_name\",\"remote_cluster_name\",\"poolname\",\"destination_ip\",\"packet_type\"],[],[\"datasize\"]]");
		statsDefs.put("wcp_security_failure","[[\"qos\",\"qos_wcp\",\"\",\"wcp_security_failure\",false],[\"uri\",\"source\",\"cluster\",\"poolname\",\"context\",\"remoteip\",\"failed_status\"],[],[\"count\"]]");	
		statsDefs.put("wcp_connpool_time", "[[\"qos\",\"qos_wcp\",\"\",\"wcp_connpool_time\",false],[\"servertype\",\"remote_servertype\",\"clustername\",\"remote_clustername\",\"poolname\",\"context\"],[],[\"init_time\",\"count\"]]");
		statsDefs.put("wcp_req_proc_isolation","[[\"qos\",\"qos_wcp\",\"\",\"wcp_req_proc_isolation\",false],[\"servertype\",\"remote_servertype\",\"remoteip\",\"uri\"],[],[\"iso_started\",\"start_time\",\"isolation_ended\",\"iso_end_time\",\"iso_duration\",\"iso_req_in\",\"iso_req_out\"]]");
		statsDefs.put("wcp_block_info_api", "[[\"qos\",\"qos_wcp\",\"\",\"wcp_block_info\",false],[\"uri\",\"servertype\",\"cluster_name\",\"apiname\",\"prd\",\"poolname\",\"remote_ip\",\"packet_type\"],[],[\"count\"]]");
		statsDefs.put("wcp_block_info_srv", "[[\"qos\",\"qos_wcp\",\"\",\"wcp_block_info\",false],[\"uri\",\"servertype\",\"cluster_name\",\"remote_servertype\",\"remote_cluster_name\",\"poolname\",\"remote_ip\",\"packet_type\"],[],[\"count\"]]");
		statsDefs.put("wcp_multiple_sendresponse","[[\"qos\",\"qos_wcp\",\"\",\"wcp_multiple_sendresponse\",false],[\"servertype\",\"cluster_name\",\"remote_ip\",\"servlet_name\"],[\"reqid\",\"resid\"],[\"count\"]]");
		statsDefs.put("wcp_dropped_expiredreq", "[[\"qos\",\"qos_wcp\",\"\",\"wcp_dropped_expiredreq\",false],[\"servertype\",\"cluster_name\",\"remote_servertype\",\"remote_ip\",\"servlet_name\"],[\"reqid\"],[\"origin_time\",\"expiry_time\",\"process_time\",\"count\"]]");
		statsDefs.put("deprecation_status", "[[\"qos\",\"qos_wcp\",\"\",\"deprecation_status\",false],[\"servertype\",\"clustername\",\"feature\",\"servletname\",\"poolname\",\"version\"],[],[\"count\"]]");
		statsDefs.put("wcp_security_status", "[[\"qos\",\"qos_wcp\",\"\",\"wcp_security_status\",false],[\"servertype\",\"clustername\",\"wcp_security\",\"wcp_api_security\"],[],[\"count\"]]");
		
		// If loading fails, StatsDB is not initialized here and no log line is written.
		if (StatsConf.loadStatsKeyDef(statsDefs)) {
			StatsDB.initialize();
			logger.log(Level.INFO, "[WCPDispatcher - Influx Stats Initialized!!]");
		}
	}

	public static boolean isInitialized() {
		return isInitialized;
	}

	/**
	 * poolName must name a created pool, because isOnDemand is called on the lookup result
	 * directly.
	 */
	public static boolean isOnDemand(String poolName) {
		return connPoolMap.get(poolName).isOnDemand();
	}

	/**
	 * Unknown pool names are logged rather than thrown, so the all-pools form below can call this
	 * safely for each name it sees.
	 */
	public static void enableForceCloseConn(String poolName) {
		if (connPoolMap.containsKey(poolName)) {
			connPoolMap.get(poolName).enableForceCloseConn();
		} else {
			logger.log(Level.INFO, "HB_ERR--> enableForceCloseConn - poolName not found. poolName={0}", poolName);
		}
	}

	/**
	 * Applies force-close to every pool currently in the map. An empty or null map does nothing.
	 */
	public static void enableForceCloseConn() {
		if (connPoolMap != null && connPoolMap.size() > 0) {
			for (String poolName : connPoolMap.keySet()) {
				enableForceCloseConn(poolName);
			}
		}
	}

	public static void disableForceCloseConn(String poolName) {
		if (connPoolMap.containsKey(poolName)) {
			connPoolMap.get(poolName).disableForceCloseConn();
		} else {
			logger.log(Level.INFO, "HB_ERR--> disableForceCloseConn - poolName not found. poolName={0}", poolName);
		}
	}

	/**
	 * Removes force-close from every pool currently in the map. An empty or null map does nothing.
	 */
	public static void disableForceCloseConn() {
		if (connPoolMap != null && connPoolMap.size() > 0) {
			for (String poolName : connPoolMap.keySet()) {
				disableForceCloseConn(poolName);
			}
		}
	}

	/**
	 * Returns -1 for a null IP, so callers can tell a missing argument apart from a real count of
	 * zero sessions.
	 */
	public static int getSessionsCount(String remoteip) {
		if (remoteip != null) {
			return WCPSessionManager.getSessionsCount(remoteip);
		}

		return -1;
	}
	/**
	 * Returns false for a null IP without asking WCPSessionManager.
	 */
	public static boolean isSessionAvailable(String remoteip) {
		if ((remoteip != null)) {
			return WCPSessionManager.isSessionAvailable(remoteip);
		}
		return false;
	}
	/**
	 * True when any pool is bound to the given cluster. refreshSeeds uses this to skip clusters
	 * that no pool uses.
	 */
	public static boolean isConnPoolAvailable(String clusterName) {
		if ((clusterName != null)) {
			for (String poolname : connPoolMap.keySet()) {
				WCPServerConnPool connPool = connPoolMap.get(poolname);
			if(clusterName.equals(connPool.getClusterName()))
				return true;
			}
			
		}
		return false;
	}
	/**
	 * Unknown pool names are ignored without a log entry. The same holds for
	 * disableSelfConnection.
	 */
	public static void enableSelfConnection(String poolName) {
		if (connPoolMap.containsKey(poolName)) {
			connPoolMap.get(poolName).enableSelfConnection();
		}
	}
	
	public static void disableSelfConnection(String poolName) {
		if (connPoolMap.containsKey(poolName)) {
			connPoolMap.get(poolName).disableSelfConnection();
		}
	}
	/**
	 * accessTokenProvider must not be null, because its class is read for the log line once the
	 * pool exists. Unknown pool names are ignored.
	 */
	public static void registerAccessTokenProvider(String poolName, AccessTokenProvider accessTokenProvider) {
		if (connPoolMap.containsKey(poolName)) {
		connPoolMap.get(poolName).registerAccessTokenProvider(accessTokenProvider);
		logger.log(Level.INFO,"HB--> registerAccessTokenProvider. poolname={0} accessTokenProvider={1}",new Object[]{poolName,accessTokenProvider.getClass()});	
		}
	}
	
	/**
	 * Unknown pool names are ignored. SSL is switched only on a pool that exists, and only that
	 * case is logged.
	 */
	public static void enableSSL(String poolName) {
		if (connPoolMap.containsKey(poolName)) {
			connPoolMap.get(poolName).enableSSL();
			logger.log(Level.INFO,"HB--> SSL enabled. poolname={0}",poolName);	
			}
	}
	
	public static void disableSSL(String poolName) {
		if (connPoolMap.containsKey(poolName)) {
			connPoolMap.get(poolName).disableSSL();
			logger.log(Level.INFO,"HB--> SSL disabled. poolname={0}",poolName);	
			}
	}
	
	/**
	 * The shorter clearBQData overloads default ip to null, drainLimit to 0 and ccFlag to false.
	 */
	public static int clearBQData(String poolName) {
		return clearBQData(poolName, null, 0);
	}
	
	public static int clearBQData(String poolName,int drainLimit) {
		return clearBQData(poolName,null,drainLimit);
	}

     public static int clearBQData(String poolName,int drainLimit,boolean ccFlag) {
        return clearBQData(poolName, null, drainLimit,ccFlag);
     }
	
	public static int clearBQData(String poolName, String ip) {
		return clearBQData(poolName, ip, 0);
	}
	
	public static int clearBQData(String poolName, String ip,int drainLimit) {
		return clearBQData(poolName, ip, drainLimit,false);
		}
	
	/**
	 * A null or empty ip clears the whole pool's queue; otherwise only that peer's queue is
	 * cleared. The return value is the pool's result, except that an unknown pool returns 1 after
	 * logging.
	 */
	public static int clearBQData(String poolName, String ip,int drainLimit,boolean ccFlag) {
		if (connPoolMap.containsKey(poolName)) {
			if(CommonUtil.isEmpty(ip)) {
				return connPoolMap.get(poolName).clearBQData(drainLimit,ccFlag);
			}
			return connPoolMap.get(poolName).clearBQData(ip,drainLimit,ccFlag);
		} else {
			logger.log(Level.INFO,"HB--> BufferedQueue - clearBQData - poolName not found. poolName={0}", poolName);	
			return 1;
		}
	}

	/**
	 * Return a short form of Pool Info
	 */
	public static Hashtable<String, String> getConnPoolInfo() {
		Hashtable<String, String> info = new Hashtable<>();
		for (String poolname : connPoolMap.keySet()) {
			WCPConnPoolConfig conf = getConnPoolConfig(poolname);
			if (conf == null) {
				continue;
			}
			StringBuilder shortInfo = new StringBuilder();
			shortInfo.append("Remote Cluster:");
			shortInfo.append(conf.getClusterName());
			shortInfo.append("\tContext:");
			shortInfo.append(conf.getContext());
			info.put(poolname, shortInfo.toString());
		}
		return info;
	}

	/**
	 * Return the config info of a ConnectionPool
	 */
	public static Hashtable<String, String> getConnPoolInfo(String poolName) throws Exception {
		if (connPoolMap.containsKey(poolName)) {
			return getConnPoolConfig(poolName).getInfo();
		} else {
			throw new Exception("poolName is not Valid. poolName=" + poolName);
		}
	}

	/**
	 * close all existing connection from a pool
	 */
	public static void closeAllConnectionOfPool(String poolName) throws Exception {
		if (connPoolMap.containsKey(poolName)) {
			WCPServerConnPool conn = connPoolMap.get(poolName);
			conn.closeAllConnection();
		}
	}
}
