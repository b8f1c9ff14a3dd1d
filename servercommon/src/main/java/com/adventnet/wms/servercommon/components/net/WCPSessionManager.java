/*
 * Keeps a process-wide registry of inbound WCP sessions, nested as uri, source, remote ip, pool
 * name and session id, with sidConnMap mapping each session id to its live connection.
 * registerStream and unRegisterStream maintain these maps. The send methods walk them to pick
 * sessions and write control, meta, notify, response and callback packets. The process and handle
 * methods pass incoming data and requests through block checks and filters to registered listeners
 * and servlets. initialize must run first, since most entry points record an error, return or
 * throw while the initialized flag is false.
 */
package com.adventnet.wms.servercommon.components.net;

import com.adventnet.wms.common.CommonUtil;
import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.servercommon.components.constants.ComponentConstants;
import com.adventnet.wms.servercommon.components.net.callback.WCPCBListener;
import com.adventnet.wms.servercommon.components.net.callback.WCPCBResponseHandler;
import com.adventnet.wms.servercommon.components.net.callback.WCPListener;
import com.adventnet.wms.servercommon.components.net.callback.WCPMetaListener;
import com.adventnet.wms.servercommon.components.net.callback.WCPResponseCBListener;
import com.adventnet.wms.servercommon.components.net.connection.WCPConnection;
import com.adventnet.wms.servercommon.components.net.servlet.WCPFuture;
import com.adventnet.wms.servercommon.components.net.servlet.WCPRequest;
import com.adventnet.wms.servercommon.components.net.servlet.WCPResponse;
import com.adventnet.wms.servercommon.components.net.servlet.WCPServlet;
import com.adventnet.wms.servercommon.components.net.servlet.WCPServletMapper;
import com.adventnet.wms.servercommon.components.net.stats.WCPStats;
import com.adventnet.wms.servercommon.components.net.timeoutlistener.WCPCBReqTimeOutListener;
import com.adventnet.wms.servercommon.components.net.util.WCPAccessLogger;
import com.adventnet.wms.servercommon.components.net.util.WCPConstants;
import com.adventnet.wms.servercommon.components.net.util.WCPPacket;
import com.adventnet.wms.servercommon.components.net.util.WCPPacketizer;
import com.adventnet.wms.servercommon.components.net.util.WCPUtil;
import com.adventnet.wms.servercommon.dc.DC;
import com.adventnet.wms.servercommon.grid.AbsAutoReBalancer;
import com.adventnet.wms.servercommon.stats.influx.StatsDB;
import com.adventnet.wms.servercommon.util.WMSUtil;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.collections4.map.ListOrderedMap;

/**
 * All state below is static, so every caller in the JVM shares one registry; registerStream,
 * unRegisterStream and the block add and remove methods are synchronized on the class, while
 * lookups read the Hashtables and concurrent maps without that lock.
 */
public class WCPSessionManager {
    private static Logger logger = Logger.getLogger(WCPSessionManager.class.getName());
    /**
     * Set to true only at the end of a successful initialize and not reset anywhere in this class;
     * the public entry points test it before touching the maps that initialize creates.
     */
    private static boolean initialized = false;
    /**
     * Null until initialize. Maps each uri to a NewWCPServerSessionMap. Its overAllMap nests
     * source, remote ip, pool name and sid down to the sid's registration time, and its
     * reqSourceMap maps a reqSource string to a sorted sid-to-time map. Entries per uri are added
     * by registerStream and are not removed by unRegisterStream, even when all their sessions are
     * gone.
     */
    private static Hashtable<String, NewWCPServerSessionMap> newUriMap = null;	// KEY -> URI
    /**
     * Null until initialize. Maps a server session id to its connection; every send path checks
     * this map before writing, and unRegisterStream removes the entry only after the sid was found
     * in overAllMap.
     */
    private static Hashtable<String, WCPConnection> sidConnMap = null;	// KEY -> ServerSessionID
    /**
     * Context to data listener, used by processDataPackets, returnErrorMsg and handleForward; a
     * later registration for the same context replaces the earlier one.
     */
    private static Hashtable<String, WCPListener> listenerMap = new Hashtable<String, WCPListener>();
    /**
     * Context to callback listener, consulted only by processNotifyPackets.
     */
    private static Hashtable<String, WCPCBListener> cbListenerMap = new Hashtable<String, WCPCBListener>();
    /**
     * Null until initialize. Request id to the response id a handler built for it, added when a
     * request reaches servlet lookup and dropped when sendResponsePacket sends the reply.
     */
    private static Hashtable<String, String> requestIdMap = null;
    /**
     * Client session id to server session id, read and written only through getServerSessionId and
     * setServerSessionId, which ignore a null client id.
     */
    private static Hashtable<String, String> serverSidMap = new Hashtable<String, String>();
    /**
     * Uri to paused flag; a uri with no entry reads as not paused.
     */
    private static Hashtable<String, Boolean> uriPauseStatus = new Hashtable<String, Boolean>();
    /**
     * Pool name to meta listener; processMetaPackets ignores packets for pools with no entry.
     */
    private static Hashtable<String, WCPMetaListener> metaListnerMap = new Hashtable<String, WCPMetaListener>();
    /**
     * Per-thread marker: any value set counts as a mismatch, and only remove clears it for the
     * current thread.
     */
    private static ThreadLocal<Boolean> cvMismatchStatus = new ThreadLocal<Boolean>();
    // For Load Balancing
    private static ConcurrentHashMap<String,List<String>> prdRemoteipMap=null;
    // For Auto rebalancing
    private static ListOrderedMap<String,APIRemoteIPSessionInfo> remoteIPSessions=null;
    /**
     * Optional filter given to initialize; while null, every rkey and old-style filter step in the
     * data and request paths is skipped.
     */
    private static WCPFilter wcpFilter = null;
    /**
     * Source of callback request ids; each sendCBRequest takes the current value and increments
     * it, so ids run 0, 1, 2 and so on within one process.
     */
    private static AtomicLong wcpCBRequestId = new AtomicLong(0);
    /**
     * Null until initialize. Pending callback requests by request id; entries are added before the
     * packet is written and removed on write failure, on timeout in invalidateWCPCBRequest, or
     * through removeWCPFutureObj.
     */
    private static Hashtable<String, WCPFuture> wcpCBRequestMap = null;
    /**
     * Null until initialize. Lower-cased api source (apiName-prd-setup) to the reqSource of each
     * registered api session; a reqSource is appended once per session, so one with two sessions
     * appears twice, and unRegisterStream removes one occurrence per close.
     */
    private static Hashtable<String, ArrayList<String>> prdReqSourceMap = null;
    /**
     * Created when the class loads, with a working directory under the WCP home, but only started
     * by initialize; receiveCBResponse queues callback responses into it by reqSource.
     */
    private static WCPCBResponseHandler cbResponseHandler = new WCPCBResponseHandler(WCPConfManager.getWCPHome() + "cbresponse" + File.separator, "cbresponse", 1000);
    /**
     * At most one session listener, told about api connects and closes; registerSessionListener
     * refuses to replace it.
     */
    private static WCPSessionListener sessionListener = null;
    /**
     * When set, servlet lookup in both handleWCPRequest methods switches to a bundle-prefixed path
     * for accepted api names.
     */
    private static WCPBundleValidator bundleValidator = null;
    /**
     * Uri to source to BlockInfo, describing which sources, pools and remote ips get their
     * incoming data and requests dropped by doBlock.
     */
    private static ConcurrentHashMap<String,ConcurrentHashMap<String,BlockInfo>> blockInfo = new ConcurrentHashMap<String, ConcurrentHashMap<String, BlockInfo>>();
    /**
     * Fast guard tested before doBlock: set by addBlockInfo, cleared when removeBlockInfo empties
     * blockInfo, and overridable through setBlockStatus.
     */
    private static boolean isBlocked = false;
    /**
     * Shared generator for the index choice in getRandomReqSource.
     */
    public static SecureRandom random = new SecureRandom();

	/**
	 * Shortcut with no filter and null xmlFiles; the other overloads below fill in whichever of
	 * the two arguments is missing.
	 */
	public static boolean initialize() throws Exception {
		return initialize((WCPFilter) null);
	}
	public static boolean initialize(String xmlFiles) throws Exception {
		return initialize((WCPFilter) null, xmlFiles);
	}

    public static boolean initialize(WCPFilter filter) throws Exception {
		return initialize(filter, null);
    }

    /**
     * Returns false without touching any state when already initialized. Otherwise it creates the
     * session maps, loads servlet mappings from xmlFiles, registers the api rebalancer, stores the
     * filter and starts the callback response handler. Only then does it set initialized, so
     * guarded methods do not run against half-built maps.
     */
    public static boolean initialize(WCPFilter filter, String xmlFiles) throws Exception {
        if (initialized) {
            logger.info("HB--> WCPSessionManager already Initialized.");
            return false;
        }
        newUriMap = new Hashtable<>();
        sidConnMap = new Hashtable<>();
        requestIdMap = new Hashtable<>();
        prdRemoteipMap = new ConcurrentHashMap<String, List<String>>();
        // The inner synchronized map makes single calls thread-safe, while the ListOrderedMap
        // wrapper keeps remote ips in insertion order, which getRemoteip(int) relies on to pick an
        // ip by position.
        remoteIPSessions = ListOrderedMap.listOrderedMap(Collections.synchronizedMap(new ListOrderedMap()));
        WCPServletMapper.initialize(xmlFiles);
        // Registered under the same "wcpapi" key that addAPIRemoteIPInfo, removeAPIRemoteIpInfo
        // and the api hit counters use.
        AbsAutoReBalancer.register("wcpapi", new WCPApiHitsReBalancer());
        wcpFilter = filter;
        wcpCBRequestMap = new Hashtable<>();
        prdReqSourceMap = new Hashtable<>();
        cbResponseHandler.start();
        initialized = true;
        logger.info("[WCPSessionManager - Initilized!!]");
        return true;
    }

    /**
     * Resizes the thread pool of the callback response handler; callable before initialize too,
     * since the handler exists from class load.
     */
    public static void setCBResponseHandlerPoolSize(int corePoolSize, int maximumPoolSize) {
        cbResponseHandler.setPoolSize(corePoolSize, maximumPoolSize);
    }

	/**
	 * Returns the stored flag for a known uri and false for any other, so resumeDataStream leaves
	 * an explicit false entry rather than removing it.
	 */
	public static boolean isPaused(String uri) {
        if (uriPauseStatus.containsKey(uri)) {
			logger.info("HB--> uriPauseStatus, uri=" +uri+ " uriPausedStatusMap=" +uriPauseStatus);
            logger.log(Level.INFO, "HB--> uriPauseStatus, uri={0} uriPausedStatusMap={1}", new Object[]{uri, uriPauseStatus});
            return uriPauseStatus.get(uri);
        }
        return false;
    }
	/**
	 * Records the pause first, so isPaused reflects it even if sending fails. For "api" only the
	 * flag changes and 0 is returned; for any other uri a PAUSE control packet goes to every
	 * session of that uri, and the number of sessions addressed is returned.
	 */
	public static int pauseDataStream(String uri) throws Exception {
		uriPauseStatus.put(uri, true);
		logger.info("HB--> pauseDataStream " + uri + " = " + uriPauseStatus.get(uri));
		if ("api".equals(uri)) {
			return 0;
		}
		return sendControlPacketToAll(WCPConstants.CONTROL.PAUSE, uri, null);
    }

	/**
	 * Mirror of pauseDataStream: stores false for the uri and, except for "api", sends RESUME to
	 * every session of the uri and returns how many were addressed.
	 */
	public static int resumeDataStream(String uri) throws Exception {
		uriPauseStatus.put(uri, false);
		logger.info("HB--> resumeDataStream " + uri + " = " + uriPauseStatus.get(uri));
		if ("api".equals(uri)) {
			return 0;
		}
        return sendControlPacketToAll(WCPConstants.CONTROL.RESUME, uri, null);
    }
	/**
	 * First non-null listener wins; a null argument or a second registration returns false and
	 * leaves the current listener in place.
	 */
	public static boolean registerSessionListener(WCPSessionListener sessionlistener) {
		if (sessionlistener == null) {
			logger.info("WCPERR--> sessionlistener is null");
			return false;
		}
		if (null == sessionListener) {
			sessionListener = sessionlistener;
			logger.info("HB--> sessionListener registered successfully");
			return true;
		} else {
			logger.info("WCPERR--> registering sessionlistener failed, Already Registered.");
		}
		return false;
	}

    /**
     * Stores the listener under the pool name, replacing any earlier one; returns false and stores
     * nothing when either argument is null.
     */
    public static boolean registerMetaListener(String poolName, WCPMetaListener metaListener) throws Exception {
        if (metaListener != null) {
            if (poolName != null) {
                metaListnerMap.put(poolName, metaListener);
                logger.info("[WCPSessionManager][NewMetaListener Registered][" + metaListener + "]");
                return true;
            } else {
                logger.info("WCPERR--> registerMetaListener failed. poolName is null.");
            }
        } else {
            logger.info("WCPERR--> registerMetaListener failed. metaListener is null.");
        }
        return false;
    }

    /**
     * Same replace-on-duplicate rule as registerMetaListener, keyed by context; a null listener or
     * context returns false.
     */
    public static boolean registerListener(String context, WCPListener listener) throws Exception {
        if (listener != null) {
            if (context != null) {
                listenerMap.put(context, listener);
                logger.info("[WCPSessionManager][NewListener Registered][" + context + "]");
                return true;
            } else {
                logger.info("WCPERR--> registerListener failed. context is null.");
            }
        } else {
            logger.info("WCPERR--> registerListener failed. listener is null.");
        }
        return false;
    }
    /**
     * Callback-listener counterpart of registerListener, keyed by context and replacing any
     * previous entry for it.
     */
    public static boolean registerCBListener(String context, WCPCBListener cbListener) throws Exception {
        if (cbListener != null) {
            if (context != null) {
                cbListenerMap.put(context, cbListener);
                logger.info("[WCPSessionManager][New CBListener Registered][" + context + "]");
                return true;
            } else {
                logger.info("WCPERR--> registerCBListener failed. context is null.");
            }
        } else {
            logger.info("WCPERR--> registerCBListener failed. cbListener is null.");
        }
        return false;
    }

    /**
     * Adds one session to the uri's nested maps and to sidConnMap. The method lock serializes it
     * with unRegisterStream, and the per-ip lock from WCPUtil is held around the pool and sid
     * writes and released in the finally. For uri "api" it also updates remote ip bookkeeping, the
     * per-source reqSource list and the session listener. Example: uri "api", source
     * "chat-us-default", ip "ipA", pool "p1", sid "s1" ends as
     * overAllMap["chat-us-default"]["ipA"]["p1"]["s1"] = registration time.
     */
    public static synchronized boolean registerStream(String reqSource, String uri, String source, String ip, String poolName, String context, String sid, WCPConnection conn) throws Exception {
        if (!initialized) {
            StatsDB.recordError(
                    ComponentConstants.WCP_ENUM.getModuleCode(),
                    ComponentConstants.WCP_ENUM.SESSION_MANAGER_NOT_INITIALIZED.getErrorCode(),
                    1
            );
            throw new Exception("WCPSessionManager Not Initialized. uri=" + uri + " source=" + source + " ip=" + ip + " poolName=" + poolName + " context=" + context + " sid=" + sid);
        }
        // A sid already bound to a live connection is rejected; one whose old connection is no
        // longer alive is replaced by the put further down.
        if (sidConnMap.get(sid) != null && sidConnMap.get(sid).isAlive()) {
            throw new Exception("ServerSessionId has been already registered. uri=" + uri + " source=" + source + " ip=" + ip + " poolName=" + poolName + " context=" + context + " sid=" + sid);
        }
        // One timestamp serves both as the value stored for the sid and as the start of the
        // register timing sent to WCPStats.
        long sidInTime = System.currentTimeMillis();
        if (!newUriMap.containsKey(uri)) {
            newUriMap.put(uri, new NewWCPServerSessionMap());
        }
        NewWCPServerSessionMap serverSessionMap = newUriMap.get(uri);
        if (!serverSessionMap.overAllMap.containsKey(source)) {
            serverSessionMap.overAllMap.put(source, new ConcurrentHashMap<String, ConcurrentHashMap<String, ConcurrentHashMap<String, Long>>>());
        }
        if (!serverSessionMap.overAllMap.get(source).containsKey(ip)) {
            serverSessionMap.overAllMap.get(source).put(ip, new ConcurrentHashMap<String, ConcurrentHashMap<String, Long>>());
        }
        try {
            // The lock object is per remote ip, so the check-then-put on the pool level cannot
            // race another registration from the same ip; every get of this lock pairs with the
            // releaseObjForRegister in the finally.
            synchronized (WCPUtil.getObjLockForRegister(ip)) {
                if (!serverSessionMap.overAllMap.get(source).get(ip).containsKey(poolName)) {
                    serverSessionMap.overAllMap.get(source).get(ip).put(poolName, new ConcurrentHashMap<String, Long>());
                }
                serverSessionMap.overAllMap.get(source).get(ip).get(poolName).put(sid, sidInTime);
                sidConnMap.put(sid, conn);

                // The TreeMap keeps sids sorted, and writePacket and sendIDBCBPacket always pick
                // firstKey, so traffic for a reqSource goes to its lexicographically smallest
                // registered sid, e.g. "s1" before "s2".
                if (!serverSessionMap.reqSourceMap.containsKey(reqSource)) {
                    serverSessionMap.reqSourceMap.put(reqSource, new TreeMap<String, Long>());
                }
                TreeMap<String, Long> reqSourceSids = serverSessionMap.reqSourceMap.get(reqSource);
                // TreeMap is not thread-safe, so every read or write of these per-reqSource maps
                // in this class locks the map itself.
                synchronized (reqSourceSids) {
                    reqSourceSids.put(sid, sidInTime);
                }
                // Api sessions get extra bookkeeping: per-ip session counts for rebalancing, the
                // reqSource list used for random callback targets, and the onConnect hook, whose
                // exceptions are logged so they cannot undo the registration.
                if ("api".equals(uri)) {
                    addAPIRemoteIPInfo(uri,source,conn.getRemoteServerType(), ip, poolName, sid);
                    // Keyed by the lower-cased source so getRandomReqSource, which also
                    // lower-cases, finds it regardless of how the caller cased apiName or prd.
                    if (!prdReqSourceMap.containsKey(source.toLowerCase())) {
                        prdReqSourceMap.put(source.toLowerCase(), new ArrayList<String>());
                    }
                    prdReqSourceMap.get(source.toLowerCase()).add(reqSource);
                    if (sessionListener != null) {
                        try {
                            sessionListener.onConnect(source, ip, poolName, context);
                        }
                        catch (Exception e) {
                            logger.log(Level.SEVERE, "Exception in sessionListener onConnect", e);
                        }
                    }
                }
                logger.info("[WCPSessionManager][NewRegisterStream] uri=" + uri + " source=" + source + " ip=" + ip + " poolName=" + poolName + " context=" + context + " sid=" + sid + " reqSource=" + reqSource);
            }
        }
        finally {
            WCPUtil.releaseObjForRegister(ip);
        }
        // The timing covers the whole registration, including the listener call.
        WCPStats.addServerSessionStats("register", reqSource, uri, source, ip, poolName, context, sid, (System.currentTimeMillis() - sidInTime));
        return true;
    }

    /**
     * Removes one session. Throws if not initialized, if the uri was never registered or if the
     * sid has no connection. Returns true only when the sid is found under the exact source, ip
     * and pool given. It then also drops the reqSource entry, the api bookkeeping and the
     * sidConnMap entry, and prunes empty pool, ip and source levels in that order.
     */
    public static synchronized boolean unRegisterStream(String reqSource, String uri, String source, String ip, String poolName, String context, String sid) throws Exception {
        if (!initialized) {
			StatsDB.recordError(
				ComponentConstants.WCP_ENUM.getModuleCode(),
				ComponentConstants.WCP_ENUM.SESSION_MANAGER_NOT_INITIALIZED.getErrorCode(),
				1
			);
			throw new Exception("WCPSessionManager Not Initialized uri=" + uri + " source=" + source + " ip=" + ip + " poolName=" + poolName + " context=" + context + " sid=" + sid);
        }
        if (newUriMap.get(uri) == null) {
			throw new Exception("URI is not registered. uri=" + uri + " source=" + source + " ip=" + ip + " poolName=" + poolName + " context=" + context + " sid=" + sid);
        }
        if (sidConnMap.get(sid) == null) {
			throw new Exception("ServerSessionId is not registered. uri=" + uri + " source=" + source + " ip=" + ip + " poolName=" + poolName + " context=" + context + " sid=" + sid);
        }

        NewWCPServerSessionMap serverSessionMap = newUriMap.get(uri);

        boolean status = false;
        long sidInTime = 0;
        // Timing for stats starts here; sidInTime stays 0 when the sid is not found, so the
        // lifeTime printed then is simply the current time in milliseconds.
        long listenerStartTime = System.currentTimeMillis();
        if (serverSessionMap.overAllMap.containsKey(source)) {
            try {
                synchronized (WCPUtil.getObjLockForRegister(ip)) {
                    if (serverSessionMap.overAllMap.get(source).containsKey(ip)) {
                        if (serverSessionMap.overAllMap.get(source).get(ip).containsKey(poolName)) {
                            if (serverSessionMap.overAllMap.get(source).get(ip).get(poolName).containsKey(sid)) {
                                // remove returns the registration time stored by registerStream,
                                // which feeds the lifeTime log.
                                sidInTime = serverSessionMap.overAllMap.get(source).get(ip).get(poolName).remove(sid);
                                if (serverSessionMap.overAllMap.get(source).get(ip).get(poolName).isEmpty()) {
                                    serverSessionMap.overAllMap.get(source).get(ip).remove(poolName);
                                }
                                if (serverSessionMap.reqSourceMap.containsKey(reqSource)) {
                                    TreeMap<String, Long> reqSourceSids = serverSessionMap.reqSourceMap.get(reqSource);
                                    synchronized (reqSourceSids) {
                                        reqSourceSids.remove(sid);
                                    }
                                }
                                // The connection is read for its server type here, before
                                // sidConnMap.remove further down, because after removal the prd
                                // could no longer be found.
                                if ("api".equals(uri)) {
				    String prd = sidConnMap.get(sid).getRemoteServerType();
    				    if(prd!=null){
					// Decrements or drops the per-ip session record; a null server type only logs.
					removeAPIRemoteIpInfo(prd,ip);
				    }else{
					logger.info("HBERR--> remoteServerType(prd) is null. remoteIp=" + ip);
				    }
                                    // ArrayList.remove(Object) removes a single occurrence,
                                    // matching the one append made per registration; the list
                                    // entry is dropped once empty.
                                    prdReqSourceMap.get(source.toLowerCase()).remove(reqSource);
                                    if (prdReqSourceMap.get(source.toLowerCase()).isEmpty()) {
                                        prdReqSourceMap.remove(source.toLowerCase());
                                    }
                                    if (sessionListener != null) {
                                        try {
                                            sessionListener.onClose(source, ip, poolName, context);
                                        }
                                        catch (Exception e) {
                                            logger.log(Level.SEVERE, "Exception in sessionListener onClose", e);
                                        }
                                    }
                                }
				// Removed only on the success path; when the sid is missing from overAllMap,
				// sidConnMap keeps the connection and false is returned.
				sidConnMap.remove(sid);
                                status = true;
                            } else {
                                logger.info("SMERR--> sid not found in overAllMap. sid=" + sid + " overAllMap=" + serverSessionMap.overAllMap);
                                status = false;
                            }
                            // Pruning runs upward after each level so empty maps do not linger in
                            // status output or in the send loops.
                            if (serverSessionMap.overAllMap.get(source).get(ip).isEmpty()) {
                                serverSessionMap.overAllMap.get(source).remove(ip);
                            }
                        } else {
                            logger.info("SMERR--> poolName not found in overAllMap. poolName=" + poolName + " overAllMap=" + serverSessionMap.overAllMap);
                            status = false;
                        }
                        if (serverSessionMap.overAllMap.get(source).isEmpty()) {
                            serverSessionMap.overAllMap.remove(source);
                        }
                    } else {
                        logger.info("SMERR--> ip not found in overAllMap. ip=" + ip + " overAllMap=" + serverSessionMap.overAllMap);
                        status = false;
                    }
                }
            }
            finally {
                WCPUtil.releaseObjForRegister(ip);
            }
        } else {
            logger.info("SMERR--> source not found in overAllMap. source=" + source + " overAllMap=" + serverSessionMap.overAllMap);
            status = false;
        }
        logger.info("[WCPSessionManager][NewUnRegisterStream] status=" + status + " uri=" + uri + " source=" + source + " ip=" + ip + " poolName=" + poolName + " context=" + context + " reqSource=" + reqSource + " sid=" + sid + " lifeTime=" + (System.currentTimeMillis() - sidInTime) + "ms");
        WCPStats.addServerSessionStats("unregister", reqSource, uri, source, ip, poolName, context, sid, (System.currentTimeMillis() - listenerStartTime));
        return status;
    }
    
	/**
	 * Records an api session for its remote ip. The prd is upper-cased and the setup is the third
	 * dash-separated part of source, so "chat-us-eu" gives "eu", while "chat-us" has no third part
	 * and falls back to "default". The first session from an ip under a prd adds it to that prd's
	 * list and creates its session info; later ones only increment the count. Exceptions are
	 * logged, not rethrown, so registration continues.
	 */
	private static void addAPIRemoteIPInfo(String uri,String source,String prd, String remoteip, String poolName,String sid) {
		try{
	    // The counter under "wcpapi" goes up once per api session, including repeat sessions from
	    // the same ip.
	    AbsAutoReBalancer.increment("wcpapi");
	    prd = prd.toUpperCase();
			if(!prdRemoteipMap.containsKey(prd)){
				prdRemoteipMap.put(prd, new ArrayList<String>());
			}

			String setup=null;
			try{
				setup = source.split("-")[2];
			}catch(Exception e){
				setup = "default";
			}

			// Locks the prd's list so the contains check, the add and the count change cannot
			// interleave with removeAPIRemoteIpInfo for the same prd.
			synchronized(prdRemoteipMap.get(prd)){
				if (!prdRemoteipMap.get(prd).contains(remoteip)) {
					prdRemoteipMap.get(prd).add(remoteip);
					// remoteIPSessions is keyed by remote ip alone, with the prd and setup stored
					// inside the record.
					remoteIPSessions.put(remoteip,new APIRemoteIPSessionInfo(uri,source,poolName,remoteip,sid,prd,setup));
				}else {
					APIRemoteIPSessionInfo obj = remoteIPSessions.get(remoteip);
					obj.incrementSessionsCount();
				}
			}
		}catch(Exception e){
			logger.log(Level.SEVERE, "ARB-->Exception while adding api remoteip for [prd :" + prd + "] [uri :" + uri + "][pool :" + poolName + "][ip :" + remoteip + "][sid :" + sid +"]", e);
		}
	}

	/**
	 * Undoes one addAPIRemoteIPInfo call: the counter goes down, and the ip's record is
	 * decremented while it holds more than one session, or removed from both maps when this was
	 * the last. Example: counts 3 then 2 then 1, and the next close removes the ip entirely. A prd
	 * not in the map is ignored apart from the counter.
	 */
	private static void removeAPIRemoteIpInfo(String prd, String remoteip) {
		try{
	    AbsAutoReBalancer.decrement("wcpapi");
	    prd = prd.toUpperCase();
			if (prdRemoteipMap.containsKey(prd)) {
				synchronized (prdRemoteipMap.get(prd)) {
					if(prdRemoteipMap.get(prd).contains(remoteip)){
                                                if(remoteIPSessions.get(remoteip).getSessionsCount()>1){
							remoteIPSessions.get(remoteip).decrementSessionsCount();
						}else{	
							remoteIPSessions.remove(remoteip);
							prdRemoteipMap.get(prd).remove(remoteip);	
						}
					}
				}
			}
		}catch(Exception e){
			logger.log(Level.SEVERE, "ARB-->Exception while removing remoteip : " + remoteip + " and prd : " + prd,e);
		}
	}



    /**
     * Builds "ip-avgReceiveTime" strings for every registered connection; an exception, such as a
     * sid removed between the key read and its lookup, ends the scan and the entries gathered so
     * far are returned.
     */
    public static ArrayList<String> returnConnAvgMsgRcvTime() {
        ArrayList<String> list = new ArrayList<String>();
        try {
            Iterator<String> itr = sidConnMap.keySet().iterator();
            while (itr.hasNext()) {
                String key = itr.next();
                WCPConnection conn = sidConnMap.get(key);
                list.add("" + conn.getRemoteIP() + "-" + conn.getAvgMsgRecieveTime());
            }
        } catch (Exception e) {}
        logger.info("[WCPSessionManager - AvgMsgRcvTime][" + Arrays.toString(list.toArray()) + "]");
        return list;
    }

    /**
     * Forwards an error to the listener for the context and times it under the cluster name;
     * without a listener only a warning is logged.
     */
    public static void returnErrorMsg(String context, String cluster, int dataType, String data, String reason) {
        if (!initialized) {
            StatsDB.recordError(
                    ComponentConstants.WCP_ENUM.getModuleCode(),
                    ComponentConstants.WCP_ENUM.SEND_DATA_SESSION_MANAGER_NOT_INITIALIZED.getErrorCode(),
                    1
            );
            return;
        }
        if (!WCPUtil.isNull(context) && listenerMap.get(context) != null) {
            long currTime = System.currentTimeMillis();
            WCPUtil.printDebugLogs("[WCPSessionManager - returnErrorMsg][" + context + "][" + cluster + "][" + reason + "]");
            listenerMap.get(context).onError(cluster, dataType, data, reason);
            WCPStats.addWCPListenerStats("on_error", cluster, (System.currentTimeMillis() - currTime));
        } else {
            logger.log(Level.WARNING, "No listener found for given context. context={0}", new Object[] {context});
        }
    }

    /**
	 *
	 * @param context - SERVLET NAME
	 * @param source - CLUSTERNAME,IP:PORT AND ETC.,
	 * @param dataType
	 * @param data
	 */
    public static void processDataPackets(String context, String source, int dataType, String data) {
        // Converts the text to bytes and calls the full overload with null headers.
        processDataPackets(context, source, dataType, data.getBytes(), null);
    }
    
    /**
     * Returns the live map, not a copy, so callers see and can alter the same block state that
     * doBlock reads.
     */
    protected static ConcurrentHashMap<String,ConcurrentHashMap<String,BlockInfo>> getBlockInfo(){
    	return blockInfo;
	}
    /**
     * Removes block entries under uri and source. With both pool and ip empty the whole BlockInfo
     * is reset; with one or both given only the matching entries are removed and BlockInfo reports
     * the result. Afterwards empty source and uri levels are pruned, and isBlocked is cleared once
     * no block is left. Returns false when uri or source is unknown.
     */
    protected static synchronized boolean removeBlockInfo(String uri,String source,String poolName,String ip) {
    	boolean removeStatus = false;
    	if(blockInfo.containsKey(uri)) {
    		if(blockInfo.get(uri).containsKey(source)) {
    			if(CommonUtil.isEmpty(poolName) && CommonUtil.isEmpty(ip)) {
    				if(!blockInfo.get(uri).get(source).isEmpty()) {
    					logger.log(Level.INFO, "HB--> force removing blockinfo for source={0} blockinfo={1}", new Object[] {source,blockInfo.get(uri).get(source)});
    				}
    				// reset empties the entry, which the isEmpty check below then removes; none of
    				// the branches below applies, because pool and ip are both empty here.
    				blockInfo.get(uri).get(source).reset();
    				removeStatus = true;
    			}    				
    		    if (!(CommonUtil.isEmpty(poolName)) && !(CommonUtil.isEmpty(ip))) {
    			logger.log(Level.INFO, "HB--> removeBlockInfo. uri={0} source={1} poolName={2} ip={3}", new Object[]{uri, source, poolName, ip});
    			removeStatus = blockInfo.get(uri).get(source).removePoolNameAndIp(poolName, ip);
    		    } else if (!(CommonUtil.isEmpty(poolName))) {
    			logger.log(Level.INFO, "HB--> removeBlockInfo. uri={0} source={1} poolName={2}", new Object[]{uri, source, poolName});
    			removeStatus = blockInfo.get(uri).get(source).removePoolName(poolName);
    		    } else if (!(CommonUtil.isEmpty(ip))) {
    			logger.log(Level.INFO, "HB--> removeBlockInfo. uri={0} source={1} ip={2}", new Object[]{uri, source, ip});
    			removeStatus = blockInfo.get(uri).get(source).removeIp(ip);
    		    }
    		    // An empty BlockInfo must be removed here, since doBlock treats an empty one as
    		    // blocking the whole source.
    		    if(blockInfo.get(uri).get(source).isEmpty()) {
    				blockInfo.get(uri).remove(source);
    				logger.log(Level.INFO, "HB--> removeBlockInfo. remove source={0}", new Object[]{source});
    		    }
    		    if(blockInfo.get(uri).isEmpty()) {   			      				
    				 blockInfo.remove(uri);
    				 logger.log(Level.INFO, "HB--> removeBlockInfo. remove uri={0}", new Object[]{uri});    				   				
    		   }
    		    // Only when every uri is gone does the fast flag drop, letting the data and
    		    // request paths skip doBlock.
    		    if(blockInfo.isEmpty()) {
    		    	isBlocked = false;
    		    	logger.log(Level.INFO, "HB--> removeBlockInfo. isBlocked={0}", new Object[]{isBlocked});
    		    }
    		} else {
    			logger.log(Level.INFO, "HBERR--> removeBlockInfo source not present. uri={0} source={1} poolName={2} ip={3}", new Object[]{uri, source, poolName, ip});
    		}
    	} else {
    		logger.log(Level.INFO, "HBERR--> removeBlockInfo uri not present. uri={0} source={1} poolName={2} ip={3}", new Object[]{uri, source, poolName, ip});
    	}
			logger.log(Level.INFO, "HB--> removeBlockInfo. uri={0} source={1} poolName={2} ip={3}", new Object[]{uri, source, poolName, ip});
	    	return removeStatus;    	    			
	}	
    /**
     * Adds a block under uri and source, creating levels as needed. Pool and ip together block
     * that pair; ip alone or pool alone block that dimension; neither leaves the BlockInfo with no
     * entries, which doBlock reads as blocking every packet from the source. Always sets isBlocked
     * and returns true.
     */
    protected static synchronized boolean addBlockInfo(String uri,String source,String poolName,String ip) {
    	if(!blockInfo.containsKey(uri)) {
    		blockInfo.put(uri, new ConcurrentHashMap<String,BlockInfo>());    		
    	}
    	if(!blockInfo.get(uri).containsKey(source)) {
    		blockInfo.get(uri).put(source, new BlockInfo(uri, source));
    	}
    	if(!CommonUtil.isEmpty(poolName) && !CommonUtil.isEmpty(ip)) {
			blockInfo.get(uri).get(source).addPoolNameAndIp(poolName, ip);
		} else if(!CommonUtil.isEmpty(ip)) { 
			blockInfo.get(uri).get(source).addIp(ip);
		} else if(!CommonUtil.isEmpty(poolName)) { 
			blockInfo.get(uri).get(source).addPoolName(poolName);
		}			
    	
    	isBlocked = true;
    	logger.log(Level.INFO, "HB--> addBlockInfo uri={0} source={1} poolName={2} ip={3}", new Object[]{uri, source, poolName, ip});
    	return true;    	
	}
    
    
    /**
     * Main inbound data path. The order is: initialized check, block check, fresh thread-local
     * request info, then an optional rkey filter that may rewrite the data type, drop or redirect.
     * Next come the listener lookup and either raw byte delivery or UTF-8 decoding followed by the
     * old filter and onMessage. The finally clears the thread-local request info on every return
     * inside the try.
     */
    public static void processDataPackets(String context, String source, int dataType, byte[] payloadData, Hashtable<String, String> headers) {
        if (!initialized) {
			StatsDB.recordError(
				ComponentConstants.WCP_ENUM.getModuleCode(),
				ComponentConstants.WCP_ENUM.SEND_DATA_SESSION_MANAGER_NOT_INITIALIZED.getErrorCode(),
				1
			);
			return;
		}
		// isBlocked is tested first so doBlock's map lookups happen only while some block exists;
		// doBlock reads the thread-local client type, pool and ip that were current before the
		// next line replaces the request info.
		if(isBlocked && doBlock("data"))return;
	    try{
			WCPThreadLocal.setRequestInfo(new WCPRequestInfo());
			if (wcpFilter != null && !CommonUtil.isEmpty(headers)) {
				try {
						// A serialized rkeys list takes precedence over a single rkey; whichever
						// is used is stored in the thread-local before filtering.
						if (headers.containsKey("rkey") || headers.containsKey("rkeys")) {
							WCPFilterResponse wcpFilterResponse = null;
							if(!WCPUtil.isNull(headers.get("rkeys"))) {
								// The header holds a serialized ArrayList of keys that
								// HttpDataWraper turns back into an object.
								ArrayList<String> rkeys = (ArrayList<String>)HttpDataWraper.getObject(headers.get("rkeys"));
								WCPThreadLocal.setRKeys(rkeys);
								wcpFilterResponse = wcpFilter.doRKeyFilterForData(context, rkeys, WMSUtil.getInteger(headers.get("x-redirection-count"), 0), headers.get("rpath"));
							} else if(!WCPUtil.isNull(headers.get("rkey"))) {
								WCPThreadLocal.setRKey(headers.get("rkey"));
								wcpFilterResponse = wcpFilter.doRKeyFilterForData(context, headers.get("rkey"), WMSUtil.getInteger(headers.get("x-redirection-count"), 0), headers.get("rpath"));
							}
							if (wcpFilterResponse != null) {
								// A filter response may override the data type that the listener
								// or the redirect target will receive.
								if(wcpFilterResponse.getDataType() != null) {
									dataType = wcpFilterResponse.getDataType();
								}
								if (wcpFilterResponse.isDroppedRequest()) {
									WCPStats.wcpFilterFailed("request", "New Filter Data", context, source);
									logger.fine("SH --> Dropping Data as per the new filter");
									return;
								}
								// On redirect, this server's ip is appended to rpath, e.g. "ipA"
								// becomes "ipA,ipB", and x-redirection-count goes up by one, e.g.
								// "1" becomes "2"; the filter on the next hop receives both
								// values. The payload then goes either to every ip of every pool
								// returned or to the single pool and ip.
								if (wcpFilterResponse.doRedirect()) {									
									if (wcpFilterResponse.getIps() != null) {
										if(headers.containsKey("rpath")) {
											headers.put("rpath", headers.get("rpath") + "," +WCPConfManager.getServerIp());
										} else {
											headers.put("rpath", WCPConfManager.getServerIp());
										}
										headers.put("x-redirection-count", Integer.toString(WMSUtil.getInteger(headers.get("x-redirection-count"), 0) + 1));
										Hashtable<String, Set<String>> connectionPoolMap = wcpFilterResponse.getIps();
										for (String poolName : connectionPoolMap.keySet()) {
											for (String ip : connectionPoolMap.get(poolName)) {
												WCPDispatcher.frwdData(poolName, ip, dataType, payloadData, headers);
											}
										}										
                                        			
									} else if (wcpFilterResponse.getPoolName() != null && wcpFilterResponse.getIp() != null) {
										WCPDispatcher.frwdData(wcpFilterResponse.getPoolName(), wcpFilterResponse.getIp(), dataType, payloadData, headers);
									}
									// Returns after a redirect even if the response named no
									// target, so the local listener does not see redirected data.
									return;
								} else {
									// Marks the rkey check as passed in the thread-local for later
									// code on this thread.
									WCPThreadLocal.rKeyFilterPassed();
								}
							}
						}
				} catch (Exception e) {
					StatsDB.recordError(
						ComponentConstants.WCP_ENUM.getModuleCode(),
						ComponentConstants.WCP_ENUM.EXCEPTION_IN_DATA_FILTER.getErrorCode(),
						1
					);
					logger.log(Level.SEVERE, "WCPERR--> Exception while handling filter.", e);
					return;
				}
			}
			// Without a listener for the context the packet is dropped; this check comes after the
			// filter, so redirects still happen for contexts with no local listener.
			if (WCPUtil.isNull(context) || listenerMap.get(context) == null) {
				StatsDB.recordError(
					ComponentConstants.WCP_ENUM.getModuleCode(),
					ComponentConstants.WCP_ENUM.LISTENER_NOT_FOUND.getErrorCode(),
					1
				);
				logger.log(Level.WARNING, "WCPERR--> Listener Not Found for the Context={0}", new Object[] {context});
				return;
			}
			long currTime = System.currentTimeMillis();
			WCPUtil.printDebugLogs("[WCPSessionManager - processDataPackets][" + context + "][" + source + "]");
			// The part before the first colon, e.g. "ipA:9000" gives "ipA"; a source without a
			// colon is used whole.
			String sourceIp = source.split(":")[0];
			// Byte payloads skip UTF-8 decoding and the old filter and go to onMessageByte with
			// their meta info header.
			if (!CommonUtil.isEmpty(headers) && headers.containsKey("x-wcp-byte-data")) {
				try {
					listenerMap.get(context).onMessageByte(source, dataType, payloadData, headers.get("x-wcp-byte-data-meta-info"));
				} catch (Exception e) {
					StatsDB.recordError(
						ComponentConstants.WCP_ENUM.getModuleCode(),
						ComponentConstants.WCP_ENUM.EXCEPTION_IN_DATA_LISTENER.getErrorCode(),
						1
					);
					logger.log(Level.SEVERE, "WCPERR--> Error while calling servlet-onMessageByte. context=" + context + " soucre=" + source, e);
				}
				WCPStats.addWCPListenerStats("on_message", sourceIp, (System.currentTimeMillis() - currTime));
				return;
			}

			String data = null;
			try {
				// Every Java platform must support UTF-8, so this catch does not fire in practice.
				data = new String(payloadData, "UTF-8");
			} catch (UnsupportedEncodingException ex) {
				logger.log(Level.SEVERE, "WCPERR--> Error while parsing data. context=" + context + " soucre=" + source, ex);
			}

			try {
				if (wcpFilter != null) {
					try {
						// The old filter returns false to drop the text; an exception from it also
						// drops the packet.
						if (!wcpFilter.doFilterForData(context, source, dataType, data)) {
							WCPStats.wcpFilterFailed("data", "Old Filter", context, sourceIp);
							return;
						}
					} catch (Exception e) {
						StatsDB.recordError(
							ComponentConstants.WCP_ENUM.getModuleCode(),
							ComponentConstants.WCP_ENUM.EXCEPTION_IN_DATA_FILTER.getErrorCode(),
							1
						);
						logger.log(Level.SEVERE, "WCPERR--> Error while handling WCPFilter. context=" + context + " soucre=" + source, e);
						return;
					}
				}
				listenerMap.get(context).onMessage(source, dataType, data);	// Data - APPLICATION DATA WITHOUT HEADER
			} catch (Exception e) {
				StatsDB.recordError(
					ComponentConstants.WCP_ENUM.getModuleCode(),
					ComponentConstants.WCP_ENUM.EXCEPTION_IN_DATA_LISTENER.getErrorCode(),
					1
				);
				logger.log(Level.SEVERE, "WCPERR--> Error while calling servlet-onMessage. context=" + context + " soucre=" + source, e);
			}
			WCPStats.addWCPListenerStats("on_message", sourceIp, (System.currentTimeMillis() - currTime));
	    }finally{
	    	WCPThreadLocal.clearRequestInfo();
	    }
	    if (WCPThreadLocal.getClientType() == WCPConstants.ClientType.API) {
            AbsAutoReBalancer.addApiHits("wcpapi", WCPThreadLocal.getPRD(), WCPThreadLocal.getRemoteIp());
        }
    }
    
    /**
     * Looks up the BlockInfo for the thread's client-type uri and getSource. It blocks when the
     * entry is empty (whole source), when the exact pool and ip pair is listed, when the pool is
     * listed with no ips under it (whole pool), or when the ip is listed; each block is counted by
     * packet type. Example: pool "p1" with an empty ip list blocks every ip in p1, while "p1"
     * holding "ipA" blocks only that pair.
     */
    private static boolean doBlock(String packetType) {
		if(blockInfo.containsKey(WCPThreadLocal.getClientType().getURI())) {			
			if(blockInfo.get(WCPThreadLocal.getClientType().getURI()).containsKey(getSource())) {
				BlockInfo info = blockInfo.get(WCPThreadLocal.getClientType().getURI()).get(getSource());
				// An empty BlockInfo means the whole source is blocked.
				if(info == null || info.isEmpty()) {
					WCPStats.addBlockInfo(packetType);				
					return true;
				} else if(info.containsPoolNameAndIp(WCPThreadLocal.getPoolName(),WCPThreadLocal.getRemoteIp()) ) {			
					WCPStats.addBlockInfo(packetType);				
					return true;
				} else if( (info.containsPoolName(WCPThreadLocal.getPoolName()) && info.getPoolNameList().get(WCPThreadLocal.getPoolName()).isEmpty()) || info.contansIp(WCPThreadLocal.getRemoteIp()) ) {
					WCPStats.addBlockInfo(packetType);				
					return true;
				}
			}
		} else {
			logger.log(Level.INFO, "HBERR--> URI Not available");
		}
		return false;
	}
    /**
     * Block key for the thread: api clients use "apiName-prd" lower-cased, e.g. "Chat" and "US"
     * give "chat-us", without the setup part that session sources carry; other clients use the
     * lower-cased remote cluster name. Blocks only match when addBlockInfo is given the same form.
     */
    private static String getSource() {
        if (WCPThreadLocal.getClientType() == WCPConstants.ClientType.API) {
            return (WCPThreadLocal.getApiName() + "-" + WCPThreadLocal.getPRD()).toLowerCase();
        }
        return WCPThreadLocal.getRemoteClusterName().toLowerCase();
    }
    /**
     * Passes a notification to the callback listener for the context and times it; a missing
     * listener records an error and returns.
     */
    public static void processNotifyPackets(String context, String source, String ip, String data) {
        if (!initialized) {
			StatsDB.recordError(
				ComponentConstants.WCP_ENUM.getModuleCode(),
				ComponentConstants.WCP_ENUM.SEND_DATA_SESSION_MANAGER_NOT_INITIALIZED.getErrorCode(),
				1
			);
			return;
		}
		if (!WCPUtil.isNull(context) && cbListenerMap.get(context) != null) {
			long currTime = System.currentTimeMillis();
			cbListenerMap.get(context).onNotify(source, ip, data);
			WCPStats.addWCPListenerStats("on_notify", source, (System.currentTimeMillis() - currTime));
		} else {
			StatsDB.recordError(
				ComponentConstants.WCP_ENUM.getModuleCode(),
				ComponentConstants.WCP_ENUM.CB_LISTENER_NOT_FOUND.getErrorCode(),
				1
			);
			logger.log(Level.WARNING, "WCPERR--> CB Listener Not Found for the Context={0}", new Object[] {context});
			return;
		}
    }

    /**
     * Sends a notification on behalf of an RTCP session. destination is split into at most three
     * colon parts and the second is the sid, e.g. "x:s1" gives "s1"; a destination with no colon
     * fails with an index error. rtcpSid is required, and the packet is built as type 13 with the
     * RTCP session id and x-rtcp-cb-packet-type set to 4 in its headers.
     */
    public static void sendCBNotifyData(String destination, int dataType, String data, String rtcpSid) throws Exception {
        if (!initialized) {
			StatsDB.recordError(
				ComponentConstants.WCP_ENUM.getModuleCode(),
				ComponentConstants.WCP_ENUM.SEND_DATA_SESSION_MANAGER_NOT_INITIALIZED.getErrorCode(),
				1
			);
			return;
		}
		String[] split = destination.split(":", 3);
		String sid = split[1];
		if (sid != null) {
			WCPPacket packet = null;
			if (!CommonUtil.isEmpty(rtcpSid)) {
				Hashtable<String, String> headers = new Hashtable<String, String>();
				packet = WCPPacketizer.getPacketFromData(-1, 13, 0, headers, -1, data);
				packet.addHeader("x-rtcp-idb-sid", rtcpSid);
				packet.addHeader("x-rtcp-cb-packet-type", Integer.toString(4));
				if (sidConnMap.get(sid) != null) {
				sidConnMap.get(sid).writeData(packet);
				} else {
					StatsDB.recordError(
						ComponentConstants.WCP_ENUM.getModuleCode(),
						ComponentConstants.WCP_ENUM.NO_VALID_SESSION_FOUND_ON_NOTIFY.getErrorCode(),
						1
					);
					WCPStats.addErrorStats("NO_VALID_SESSION_FOUND_ON_NOTIFY", "[sid : " + sid + "]");
					throw new Exception("No Valid Session Present ip:sid=" + destination);
				}
			}else{
				throw new Exception("RTCP Session ID is NULL: " + destination);
			}
		} else {
			StatsDB.recordError(
				ComponentConstants.WCP_ENUM.getModuleCode(),
				ComponentConstants.WCP_ENUM.SESSION_ID_NULL.getErrorCode(),
				1
			);
			WCPStats.addErrorStats("SESSION_ID_NULL", "[destination : " + destination + "]");
			throw new Exception("sid is null");
		}
	}

	/**
	 * Notify without RTCP. A third colon part, kept whole because of the split limit of three,
	 * becomes the x-req-source-ip header and switches the packet type from 4 to 13. Example:
	 * "a:s1" sends type 4 to s1, while "a:s1:ipA:9000" sends type 13 with source ip "ipA:9000". A
	 * sid without a connection throws.
	 */
	public static void sendCBNotifyData(String destination, int dataType, String data) throws Exception {
        if (!initialized) {
			StatsDB.recordError(
				ComponentConstants.WCP_ENUM.getModuleCode(),
				ComponentConstants.WCP_ENUM.SEND_DATA_SESSION_MANAGER_NOT_INITIALIZED.getErrorCode(),
				1
			);
			return;
		}
		String[] split = destination.split(":", 3);
		String sid = split[1];
		String sourceIp = null;
		// A missing third part leaves sourceIp null, which selects the plain type-4 packet.
		try {
			sourceIp = split[2];
		} catch(ArrayIndexOutOfBoundsException ex) {

		}
		if (sid != null) {
			int packetType = 4;
			Hashtable<String, String> headers = new Hashtable<String, String>();
			if (sourceIp != null) {
				packetType = 13;
				headers.put("x-req-source-ip", sourceIp);
			}
			WCPPacket packet = WCPPacketizer.getPacketFromData(-1, packetType, 0, headers, dataType, data);
			if (sidConnMap.get(sid) != null) {
				sidConnMap.get(sid).writeData(packet);
			} else {
				StatsDB.recordError(
					ComponentConstants.WCP_ENUM.getModuleCode(),
					ComponentConstants.WCP_ENUM.NO_VALID_SESSION_FOUND_ON_NOTIFY.getErrorCode(),
					1
				);
				WCPStats.addErrorStats("NO_VALID_SESSION_FOUND_ON_NOTIFY", "[sid : " + sid + "]");
				throw new Exception("No Valid Session Present ip:sid=" + destination);
			}
		} else {
			StatsDB.recordError(
				ComponentConstants.WCP_ENUM.getModuleCode(),
				ComponentConstants.WCP_ENUM.SESSION_ID_NULL.getErrorCode(),
				1
			);
			WCPStats.addErrorStats("SESSION_ID_NULL", "[destination : " + destination + "]");
			throw new Exception("sid is null");
		}
	}
	/**
	 * Routes an IDB callback packet back over an "idb" session. The reqSource is rebuilt from the
	 * packet's source cluster and source ip with any port stripped, e.g. cluster "c1" and
	 * "ipA:9000" give "idb|c1|ipA|idbconnpool", and the smallest sid for it is used. Nothing
	 * happens when no "idb" uri is registered; a missing or empty sid map, or a sid without a
	 * connection, throws.
	 */
	public static void sendIDBCBPacket(WCPPacket idbCBPacket)throws Exception {
		if (!initialized) {
			StatsDB.recordError(
				ComponentConstants.WCP_ENUM.getModuleCode(),
				ComponentConstants.WCP_ENUM.SEND_DATA_SESSION_MANAGER_NOT_INITIALIZED.getErrorCode(),
				1
			);
            return;
        }
        String sourceIp = idbCBPacket.getHeader("x-req-source-ip");
        sourceIp = sourceIp.split(":")[0];
        String sourceCluster = idbCBPacket.getHeader("x-req-source-cluster");
        StringBuilder reqSource = new StringBuilder();
        reqSource.append("idb");
        reqSource.append("|");
        reqSource.append(sourceCluster);
        reqSource.append("|");
        reqSource.append(sourceIp);
        reqSource.append("|");
        reqSource.append("idbconnpool");
        StringBuilder clusterContextIp = new StringBuilder();
        clusterContextIp.append("idbserver-main");
        clusterContextIp.append("_");
        clusterContextIp.append("intra_dc");
        clusterContextIp.append("_");
        clusterContextIp.append(sourceIp);
        String sid = null;
		if (newUriMap.containsKey("idb")) {
        	NewWCPServerSessionMap sessionMap = newUriMap.get("idb");
        	TreeMap<String, Long> map = sessionMap.reqSourceMap.get(reqSource.toString());
        	if (map != null && !map.isEmpty()) {
            	synchronized (map) {
            		sid = map.firstKey();
            	}
                if (sidConnMap.containsKey(sid)) {
                	sidConnMap.get(sid).writeData(idbCBPacket);
                } else {
                	StatsDB.recordError(
                		ComponentConstants.WCP_ENUM.getModuleCode(),
                		ComponentConstants.WCP_ENUM.NO_VALID_SESSION_FOUND_ON_NOTIFY.getErrorCode(),
                		1
                	);
                	WCPStats.addErrorStats("NO_VALID_SESSION_FOUND_ON_NOTIFY", "[sid : " + sid + "]");
                	throw new Exception("No Valid Session Present. sid=" + sid + " sidMap=" + map);
                }
			} else {
				throw new Exception("No Valid Session Present. sid=" + sid + " sidMap=" + map + " sessionMap.reqSourceMap=" + sessionMap.reqSourceMap + " reqSource=" + reqSource.toString());
			}
        }
	}

	/**
	 * Delivers a meta packet to the listener for the pool and times it; listener exceptions are
	 * logged, and an unknown pool is silently ignored.
	 */
	public static void processMetaPackets(String poolName, String source, int dataType, String data) {
        if (!initialized) {
			StatsDB.recordError(
				ComponentConstants.WCP_ENUM.getModuleCode(),
				ComponentConstants.WCP_ENUM.SEND_DATA_SESSION_MANAGER_NOT_INITIALIZED.getErrorCode(),
				1
			);
			return;
		}
		if (!WCPUtil.isNull(poolName) && metaListnerMap.containsKey(poolName)) {
			long currTime = System.currentTimeMillis();
			try {
				metaListnerMap.get(poolName).onNotification(poolName, source, dataType, data);
			} catch (Exception e) {
				logger.log(Level.SEVERE, "WCPERR--> Error in processMetaPackets. poolName=" + poolName + " source=" + source, e);
			}
			WCPStats.addWCPListenerStats("meta", source, (System.currentTimeMillis() - currTime));
		} else {
			return;
		}
	}

	/**
	 * Sends one control packet to every sid of every pool, ip and source under the uri, skipping
	 * sessions whose remote ip equals this server's ip. Returns the number of sessions addressed,
	 * 0 when the uri is unknown and -1 before initialize. A session whose connection is not alive
	 * still counts, since sendControlPacket only records an error and returns for it.
	 */
	public static int sendControlPacketToAll(int controlPacketType, String uri, Hashtable<String, String> headers) throws Exception {
        if (!initialized) {
			StatsDB.recordError(
				ComponentConstants.WCP_ENUM.getModuleCode(),
				ComponentConstants.WCP_ENUM.SEND_DATA_SESSION_MANAGER_NOT_INITIALIZED.getErrorCode(),
				1
			);
			return -1;
		}
		int totalSessions = 0;
		if (newUriMap.containsKey(uri)) {
			NewWCPServerSessionMap serverSessionMap = newUriMap.get(uri);
			for (String source : serverSessionMap.overAllMap.keySet()) {
				int clusterWiseSidCount = 0;
				for (String ip : serverSessionMap.overAllMap.get(source).keySet()) {
					if (ip.equals(WCPConfManager.getServerIp())) { continue; }
					for (String poolName : serverSessionMap.overAllMap.get(source).get(ip).keySet()) {
						for (String sid : serverSessionMap.overAllMap.get(source).get(ip).get(poolName).keySet()) {
							if (sidConnMap.containsKey(sid)) {
								sendControlPacket(sid, controlPacketType, headers);
								logger.info("HB--> sending control packet.. uri=" + uri + " source=" + source + " ip=" + ip + " poolName=" + poolName + " sid=" + sid + " controlType=" + WCPConstants.CONTROL.getName(controlPacketType));
								totalSessions++;
								clusterWiseSidCount++;
							}
						}
					}
				}
				logger.info("HB--> control packets count for cluster=" + source + " count=" + clusterWiseSidCount + " controlType=" + WCPConstants.CONTROL.getName(controlPacketType) + " totalSessionSent=" + totalSessions);
			}
		}
		if(totalSessions == 0) {
			logger.info("HB--> No sessions found. [Control] uri=" + uri + " Control PacketType="+WCPConstants.CONTROL.getName(controlPacketType));
		}
		return totalSessions;
    }

    public static void sendControlPacket(String sid, int controlPacketType) throws Exception {
        sendControlPacket(sid, controlPacketType, null);
    }

    /**
     * Builds a type-5 packet whose data type is the control type and whose body is the fixed text
     * "control-data", then writes it to the sid's connection. A dead connection records an error
     * and returns; a write failure is logged, not thrown; a null sid or a sid with no connection
     * throws. For control types 1 and 5 an ack is registered with WCPARModule unless the headers
     * carry x-wcp-isarb-control-packet.
     */
    public static void sendControlPacket(String sid, int controlPacketType, Hashtable<String, String> headers) throws Exception {
        if (sid != null) {
            WCPPacket packet = WCPPacketizer.getPacketFromData(-1, 5, 0, headers, controlPacketType, "control-data");
            if (sidConnMap.get(sid) != null) {
		if(!sidConnMap.get(sid).isAlive()){
			logger.log(Level.INFO, "WCPERR--> Error while sending controlPacket Connection isn't Alive. controlPacketType={0} packet. sid={1}", new Object[] {WCPConstants.CONTROL.getName(controlPacketType), sid});
			StatsDB.recordError(
				ComponentConstants.WCP_ENUM.getModuleCode(),
				ComponentConstants.WCP_ENUM.CONNECTION_IS_NOT_ALIVE.getErrorCode(),
				1
			);
			return;
		}
                try {
                    sidConnMap.get(sid).writeData(packet);
                    // The ack is registered only after writeData returns, so no ack is added when
                    // the write throws.
                    if ((controlPacketType == 1 || controlPacketType == 5) && (CommonUtil.isEmpty(headers) || !headers.containsKey("x-wcp-isarb-control-packet"))) {
                        WCPARModule.addControlAck(sid);
                    }
                }
                catch (Exception e) {
                    StatsDB.recordError(
                        ComponentConstants.WCP_ENUM.getModuleCode(),
                        ComponentConstants.WCP_ENUM.SEND_CONTROL_PACKET_FAILED.getErrorCode(),
                        1
                    );
                    logger.log(Level.SEVERE, "WCPERR--> Error in connection while sending controlPacket. controlPacketType=" + WCPConstants.CONTROL.getName(controlPacketType) + " packet. sid=" + sid, e);
                }
            } else {
                StatsDB.recordError(
                    ComponentConstants.WCP_ENUM.getModuleCode(),
                    ComponentConstants.WCP_ENUM.NO_VALID_SESSION_FOUND_ON_CONTROL.getErrorCode(),
                    1
                );
                WCPStats.addErrorStats("NO_VALID_SESSION_FOUND_ON_CONTROL", "[sid : " + sid + "]");
				throw new Exception("No Valid Session Present. sid=" + sid + " controlType=" + controlPacketType);
			}
		} else {
			StatsDB.recordError(
				ComponentConstants.WCP_ENUM.getModuleCode(),
				ComponentConstants.WCP_ENUM.SESSION_ID_NULL.getErrorCode(),
				1
			);
			WCPStats.addErrorStats("SESSION_ID_NULL", "[method : sendControlPacket]");
			throw new Exception("sid is null");
		}
	}
	/**
	 *
	 * @param data = META-DATA
	 * @return - Sent Count
	 */
	protected static int notifySeedsChangeToAPI(String data) throws Exception {
		// Seed change for every api session group: one packet per pool per ip per source, through
		// sendMetaPacketToAll.
		return sendMetaPacketToAll(WCPConstants.META.SEED_CHANGE, data, "api");
	}
	/**
	 *
	 * @param data - META DATA
	 * @param source - apiName-prd-setup
	 * @return - Sent Count
	 */
	protected static int notifySeedsChangeToAPI(String data, String source) throws Exception {
		// Seed change limited to one exact source, one session per pool on each of its ips.
		return sendMetaPacket("api",WCPConstants.META.SEED_CHANGE, data, source, null);
	}
	/**
	 *
	 * @param data - META DATA
	 * @param source - apiName-prd-setup
	 * @param remoteIp - Specific Client IP
	 * @return  - Sent Count
	 */
	protected static int notifySeedsChangeToAPI(String data, String source, String remoteIp) throws Exception {
		// Seed change to a single remote ip of the source; its other ips are skipped.
		return sendMetaPacket("api",WCPConstants.META.SEED_CHANGE, data, source, remoteIp);
	}

    /**
     * Targets the "default" setup, i.e. source "apiName-prd-default".
     */
    public static int sendMetaPacketToApi(int metaType, String metaData, String apiName, String prd) throws Exception {
        return sendMetaPacketToApi(metaType, metaData, apiName, prd, "default");
    }

    /**
     * Builds the exact overAllMap key, e.g. "chat", "us", "eu" give "chat-us-eu". The lookup is
     * case-sensitive, and a source with no sessions throws from sendMetaPacket.
     */
    public static int sendMetaPacketToApi(int metaType, String data, String apiName, String prd, String setup) throws Exception {
        StringBuilder source = new StringBuilder();
        source.append(apiName);
        source.append("-");
        source.append(prd);
        source.append("-");
        source.append(setup);
        return sendMetaPacket("api",metaType, data, source.toString(), null);
    }

    /**
     * Meta packet to one session per pool of every api source.
     */
    public static int sendMetaPacketToApi(int metaType, String metaData) throws Exception {
        return sendMetaPacketToAll(metaType, metaData, "api");
    }

	/**
	 * Meta data sent to the given pool of the destination cluster
	 * @param poolName
	 * @param destClusterName
	 * @param metaType
	 * @param data
	 * @return - Sent Count
	 * @throws Exception
	 */
	public static int sendMetaData(String poolName, String destClusterName, int metaType, String data) throws Exception {
		// Uses the "srv" uri: one session in the named pool on each ip of the destination cluster.
		return sendMetaPacket("srv",metaType, data, destClusterName, null, poolName);
	}
	/**
	 * Meta data sent to respective destclustername with destip
	 * @param poolName
	 * @param destClusterName
	 * @param ip
	 * @param metaType
	 * @param data
	 * @return - Sent Count
	 * @throws Exception
	 */
	public static int sendMetaData(String poolName, String destClusterName, String ip, int metaType, String data) throws Exception {
		// Restricted to one ip; with remoteIp set, sendMetaPacket sends to one session per pool on
		// that ip, regardless of poolName.
		return sendMetaPacket("srv",metaType, data, destClusterName, ip, poolName);
	}

	// always sent over the api uri, whatever uri is given
	protected static int sendMetaPacket(String uri, int metaType, String data, String source, String remoteIp) throws Exception {
		return sendMetaPacket("api",metaType, data, source, remoteIp,null);
	}
	protected static int sendMetaPacket(int metaType, String data, String source, String remoteIp, String connPoolName) throws Exception {
		// Pool-restricted form, also fixed to the "api" uri.
		return sendMetaPacket("api",metaType, data, source, remoteIp,connPoolName);
	}
	/**
	 * Throws before initialize, when the uri has no sessions map, or when source is not an exact
	 * key of overAllMap. It sends to the first sid present in sidConnMap in each pool of each ip.
	 * remoteIp narrows this to one ip and then connPoolName is ignored; otherwise connPoolName
	 * narrows it to one pool. Example: ips A with pools p1, p2 and B with p1 give 3 packets,
	 * remoteIp B gives 1, and connPoolName p2 gives 1. Returns the count, which can be 0.
	 */
	protected static int sendMetaPacket(String uri, int metaType, String data, String source, String remoteIp,String connPoolName) throws Exception {
		if (!initialized) {
			throw new Exception("WCP not Initialized");
		}
		if (newUriMap.containsKey(uri)) {
			int sessions = 0;
			NewWCPServerSessionMap serverSessionMap = newUriMap.get(uri);
			if (serverSessionMap.overAllMap.containsKey(source)) {
				// Scans all sources but acts only on the one equal to source.
				for (String src : serverSessionMap.overAllMap.keySet()) {
					if (src.equals(source)) {
						for (String ip : serverSessionMap.overAllMap.get(src).keySet()) {
							if (remoteIp == null) {
								for (String poolName : serverSessionMap.overAllMap.get(src).get(ip).keySet()) {
									if (connPoolName == null) {
										for (String sid : serverSessionMap.overAllMap.get(src).get(ip).get(poolName).keySet()) {
											if (sidConnMap.containsKey(sid)) {
												sendMetaData(sid, metaType, data);
												logger.info("HB--> sending meta packet.. source=" + src + " ip=" + ip + " poolName=" + poolName + " sid=" + sid);
												sessions++;
												// The break limits each pool to a single packet.
												break;
											}
										}
									} else {
										if (poolName.equals(connPoolName)) {
											for (String sid : serverSessionMap.overAllMap.get(src).get(ip).get(poolName).keySet()) {
												if (sidConnMap.containsKey(sid)) {
													sendMetaData(sid, metaType, data);
													logger.info("HB--> sending meta packet.. source=" + src + " ip=" + ip + " poolName=" + poolName + " sid=" + sid);
													sessions++;
													break;
												}
											}
										}
									}
								}
							} else {
								if (ip.equals(remoteIp)) {
									for (String poolName : serverSessionMap.overAllMap.get(src).get(ip).keySet()) {
										for (String sid : serverSessionMap.overAllMap.get(src).get(ip).get(poolName).keySet()) {
											if (sidConnMap.containsKey(sid)) {
												sendMetaData(sid, metaType, data);
												logger.info("HB--> sending meta packet.. source=" + src + " ip=" + ip + " poolName=" + poolName + " sid=" + sid);
												sessions++;
												break;
											}
										}
									}
								}
							}
						}
					}
				}
				logger.info("HB--> meta data sent to uri="+uri+". source=" + source+" remoteIp="+remoteIp+ " totalSessions="+sessions);
				return sessions;
			} else {
				throw new Exception("Session not found for source="+source);
			}
		} else {
			throw new Exception("No Session found for uri="+uri+". source=" + source+" remoteIp="+remoteIp);
		}
	}

    /**
     * Sends the meta packet to one session per pool, per ip, per source under the uri and returns
     * that count; -1 before initialize or when the uri is unknown.
     */
    protected static int sendMetaPacketToAll(int metaType, String data, String uri) throws Exception {
        if (!initialized) {
			StatsDB.recordError(
				ComponentConstants.WCP_ENUM.getModuleCode(),
				ComponentConstants.WCP_ENUM.SEND_DATA_SESSION_MANAGER_NOT_INITIALIZED.getErrorCode(),
				1
			);
			return -1;
		}
		int totalSessions = 0;
		if (newUriMap.containsKey(uri)) {
			NewWCPServerSessionMap serverSessionMap = newUriMap.get(uri);
			for (String source : serverSessionMap.overAllMap.keySet()) {
				for (String ip : serverSessionMap.overAllMap.get(source).keySet()) {
					for (String poolName : serverSessionMap.overAllMap.get(source).get(ip).keySet()) {
						for (String sid : serverSessionMap.overAllMap.get(source).get(ip).get(poolName).keySet()) {
							if (sidConnMap.containsKey(sid)) {
								sendMetaData(sid, metaType, data);
								logger.info("HB--> sending meta packet.. uri=" + uri + " source=" + source + " ip=" + ip + " poolName=" + poolName + " sid=" + sid);
								totalSessions++;
								break;
							}
						}
					}
				}
			}
			if(totalSessions == 0) {
				logger.info("HB--> No sessions found [Meta]");
			}
			logger.info("HB--> meta data sent to all APi totalSessions="+totalSessions);
			return totalSessions;
		} else {
			logger.info("WCPERR--> uri not found. uri="+uri+" newUriMap="+newUriMap);
			return -1;
		}
	}

	/**
	 * Like sendMetaPacketToAll for "api", but only for sources whose part before the first dash
	 * equals apiName ignoring case, e.g. "Chat" matches "chat-us-default" but not
	 * "chatx-us-default".
	 */
	public static int sendMetaPacketToApi(int metaType, String metaData, String apiName) throws Exception {
		if (!initialized) {
			StatsDB.recordError(
			    ComponentConstants.WCP_ENUM.getModuleCode(),
			    ComponentConstants.WCP_ENUM.SEND_DATA_SESSION_MANAGER_NOT_INITIALIZED.getErrorCode(),
			    1
			);
			return -1;
		}
		int totalSessions = 0;
		if (newUriMap.containsKey("api")) {
			NewWCPServerSessionMap serverSessionMap = newUriMap.get("api");
			for (String source : serverSessionMap.overAllMap.keySet()) {
				if (apiName.equalsIgnoreCase(source.split("-")[0])) {
					for (String ip : serverSessionMap.overAllMap.get(source).keySet()) {
						for (String poolName : serverSessionMap.overAllMap.get(source).get(ip).keySet()) {
							for (String sid : serverSessionMap.overAllMap.get(source).get(ip).get(poolName).keySet()) {
								if (sidConnMap.containsKey(sid)) {
									sendMetaData(sid, metaType, metaData);
										logger.info("HB--> sending meta packet to API..  source=" + source + " ip=" + ip + " poolName=" + poolName + " sid=" + sid);
									totalSessions++;
									break;
								}
							}
						}
					}
				}
			}
			if(totalSessions == 0) {
				logger.info("HB--> No sessions found [Meta]");
			}
			logger.info("HB--> meta data sent to all APi totalSessions="+totalSessions);
			return totalSessions;
		} else {
			logger.info("WCPERR--> uri not found. uri=api newUriMap="+newUriMap);
			return -1;
		}
	}

    public static void sendControlDataToApi(String remoteIp, int controlType, Hashtable<String, String> headers) throws Exception {
        sendControlDataToApi(null, remoteIp, controlType, headers);
    }

    public static void sendControlDataToApi(String source, String remoteIp, int controlType, Hashtable<String, String> headers) throws Exception {
        sendControlDataToApi(source, remoteIp, null, controlType, headers);
    }

    /**
     * Sends control packets to api sessions from remoteIp, one sid per pool reached; an empty
     * remoteIp throws, and nothing is sent when no "api" uri exists. With no source, every source
     * that has the ip is searched, using the named pool when given and non-empty on that ip,
     * otherwise one sid in each pool of the ip. With a source given, source and ip are looked up
     * directly, so both must be registered; poolName then picks a single pool, or all pools when
     * empty.
     */
    public static void sendControlDataToApi(String source, String remoteIp, String poolName, int controlType, Hashtable<String, String> headers) throws Exception {
        if (CommonUtil.isEmpty(remoteIp)) {
            throw new Exception("remoteip is null or empty");
        }
        if (newUriMap.containsKey("api")) {
            NewWCPServerSessionMap serverSessionMap = newUriMap.get("api");
            if (CommonUtil.isEmpty(source)) {
                for (String src : serverSessionMap.overAllMap.keySet()) {
                    if (serverSessionMap.overAllMap.get(src).containsKey(remoteIp)) {
                        if (CommonUtil.isEmpty(poolName) || CommonUtil.isEmpty(serverSessionMap.overAllMap.get(src).get(remoteIp).get(poolName))) {
                            for (String poolname : serverSessionMap.overAllMap.get(src).get(remoteIp).keySet()) {
                                for (String sid : serverSessionMap.overAllMap.get(src).get(remoteIp).get(poolname).keySet()) {
                                    if (sidConnMap.containsKey(sid)) {
                                        sendControlPacket(sid, controlType, headers);
                                        logger.info("HB--> case1 sending control packet to api source=" + source + " ip=" + remoteIp + " poolName=" + poolName + " sid=" + sid);
                                        break;
                                    }
                                }
                            }
                        } else {
                            for (String sid : serverSessionMap.overAllMap.get(src).get(remoteIp).get(poolName).keySet()) {
                                if (sidConnMap.containsKey(sid)) {
                                    sendControlPacket(sid, controlType, headers);
                                    logger.info("HB--> case2 sending control packet to api source=" + source + " ip=" + remoteIp + " poolName=" + poolName + " sid=" + sid);
                                    break;
								}
							}
						}
					}
				}
			} else if(!CommonUtil.isEmpty(poolName)) {
				for (String sid : serverSessionMap.overAllMap.get(source).get(remoteIp).get(poolName).keySet()) {
					if (sidConnMap.containsKey(sid)) {
						sendControlPacket(sid, controlType, headers);
						logger.info("HB--> case4 sending control packet to api source=" + source + " ip=" + remoteIp + " poolName=" + poolName + " sid=" + sid);
                        break;
                    }
                }
			} else {
				for (String poolname : serverSessionMap.overAllMap.get(source).get(remoteIp).keySet()) {
					for (String sid : serverSessionMap.overAllMap.get(source).get(remoteIp).get(poolname).keySet()) {
						if (sidConnMap.containsKey(sid)) {
							sendControlPacket(sid, controlType, headers);
							logger.info("HB--> case3 sending control packet to api source=" + source + " ip=" + remoteIp + " poolName=" + poolName + " sid=" + sid);
							break;
						}
					}
				}
			}
		}
    }
	/**
	 * Sends a control packet to one sid per pool on every source whose remote ip equals ip under
	 * the uri; an unknown uri is logged and ignored.
	 */
	public static void sendControlData(String clusterName, String ip, int controlType, Hashtable<String, String> headers, String uri) throws Exception {
        if (!initialized) {
			StatsDB.recordError(
				ComponentConstants.WCP_ENUM.getModuleCode(),
				ComponentConstants.WCP_ENUM.SEND_DATA_SESSION_MANAGER_NOT_INITIALIZED.getErrorCode(),
				1
			);
			return;
		}
		if (newUriMap.containsKey(uri)) {
			NewWCPServerSessionMap serverSessionMap = newUriMap.get(uri);
			for (String source : serverSessionMap.overAllMap.keySet()) {
				for (String remoteIp : serverSessionMap.overAllMap.get(source).keySet()) {
					if (remoteIp.equals(ip)) {
						for (String poolName : serverSessionMap.overAllMap.get(source).get(remoteIp).keySet()) {
							for (String sid : serverSessionMap.overAllMap.get(source).get(remoteIp).get(poolName).keySet()) {
								if (sidConnMap.containsKey(sid)) {
									sendControlPacket(sid, controlType, headers);
									logger.info("HB--> sending control packet.. uri=" + uri + " source=" + source + " ip=" + remoteIp + " poolName=" + poolName + " sid=" + sid);
									break;
								}
							}
						}
					}
				}
            }
		} else {
			logger.info("WCPERR--> uri not found. uri="+uri+" newUriMap="+newUriMap);
			return;
		}
	}

	/**
	 * Writes a type-3 packet with empty headers, the meta type as data type and the data as body.
	 * Write errors are logged; a null sid or a sid with no connection throws. The shown callers
	 * check sidConnMap first, so the throw is reached only if the connection is removed in
	 * between.
	 */
	private static void sendMetaData(String sid, int metaType, String data) throws Exception {
        if (sid != null) {
            WCPPacket packet = WCPPacketizer.getPacketFromData(-1, 3, 0, new Hashtable<String, String>(), metaType, data);
            if (sidConnMap.containsKey(sid)) {
                try {
                    sidConnMap.get(sid).writeData(packet);
	            logger.info("HB--> metaPacket successfully sent. sid="+sid);
                } catch (Exception e) {
                    StatsDB.recordError(
                        ComponentConstants.WCP_ENUM.getModuleCode(),
                        ComponentConstants.WCP_ENUM.SEND_META_PACKET_FAILED.getErrorCode(),
                        1
                    );
					logger.log(Level.SEVERE, "WCPERR--> Error in connection while sending metaPacket. sid=" + sid, e);
                }
            } else {
                StatsDB.recordError(
                    ComponentConstants.WCP_ENUM.getModuleCode(),
                    ComponentConstants.WCP_ENUM.NO_VALID_SESSION_FOUND_ON_META.getErrorCode(),
                    1
                );
                WCPStats.addErrorStats("NO_VALID_SESSION_FOUND_ON_META", "[sid : " + sid + "]");
                logger.info("WCPERR--> sid="+sid+" sidConnMap="+sidConnMap);
                throw new Exception("No Valid Session Present");
            }
        } else {
            StatsDB.recordError(
                ComponentConstants.WCP_ENUM.getModuleCode(),
                ComponentConstants.WCP_ENUM.SESSION_ID_NULL.getErrorCode(),
                1
            );
            WCPStats.addErrorStats("SESSION_ID_NULL", "[method : sendMetaData]");
            throw new Exception("Sid is null");
        }
    }

	/**
	 * Sends a servlet reply. The response id is either "sid&reqSource", e.g.
	 * "s7&api|chat-us-default|ipA|p1" gives sid "s7" and uri "api", or "remoteIp@sid" from the
	 * deprecated handler, which sets only the sid. The reply goes straight to the sid while it has
	 * a connection; otherwise writePacket uses the smallest sid of the same reqSource, which needs
	 * the "&" form and returns false for the other.
	 */
	public static void sendResponsePacket(String resid, String reqid, String data, String sourceIP, String rtcpSid) throws Exception {
		if (!initialized) {
			StatsDB.recordError(
				ComponentConstants.WCP_ENUM.getModuleCode(),
				ComponentConstants.WCP_ENUM.SEND_DATA_SESSION_MANAGER_NOT_INITIALIZED.getErrorCode(),
				1
			);
			return;
		}
		// The pending entry is dropped first, so it is cleared even when sending fails below.
		requestIdMap.remove(reqid);
		String reqSource = null;
		String sid = null;
		String uri = null;
		// A response id without "&" must contain "@", otherwise sidArray[1] raises an index error.
		String[] splt = resid.split("&");
		if(splt.length>1) {
			// "&" splt[0] - sid, splt[1] - requestSource
			sid = splt[0];
			reqSource = splt[1];
			uri = reqSource.split("\\|")[0];
		} else {
			String[] sidArray = resid.split("@");
			sid = sidArray[1];
		}
		Hashtable<String, String> ht = new Hashtable<String, String>();
		ht.put("reqid", reqid);
		// Type-8 packet carrying the request id as its reqid header.
		WCPPacket packet = WCPPacketizer.getPacketFromData(-1, 8, 0, ht, -1, data);
		if (!CommonUtil.isEmpty(sourceIP)) {
			packet.addHeader("x-req-source-ip", sourceIP);
		}
		// With an RTCP session the packet is rebuilt as type 13 from the same header table plus
		// x-rtcp-idb-sid, with x-rtcp-cb-packet-type set to 8, the type the reply has otherwise.
		if (!CommonUtil.isEmpty(rtcpSid)) {
			ht.put("x-rtcp-idb-sid", rtcpSid);
			packet = WCPPacketizer.getPacketFromData(-1, 13, 0, ht, -1, data);
			packet.addHeader("x-rtcp-idb-sid", rtcpSid);
			packet.addHeader("x-rtcp-cb-packet-type", Integer.toString(8));
		}
		if (sidConnMap.containsKey(sid)) {
			try {
				 sidConnMap.get(sid).writeData(packet);
			} catch(IOException e) {
				logger.log(Level.SEVERE, "error in connection while sending response packet. sid=" + sid, e);
			}
		} else {
			writePacket(uri, reqSource, packet);
		}
    }
    /**
     * @param remoteServerType
     * @param remoteIp - connection ip or destination ip
     * @param packetHeaders
     * @param sid
     * @param byteArray
     */
    @Deprecated
    public static void handleWCPRequest(String remoteServerType, String remoteIp, Hashtable<String, String> packetHeaders, String sid, byte[] byteArray,String uri) {
        // Deprecated request handler. Unlike the reqSource form below, it skips the block check,
        // creates the request info only after the initialized test, and takes a forwarded
        // request's origin ip from the packet headers. It binds redirects to
        // "sid&remoteServerType" and direct replies to "remoteIp@sid", and records a deprecation
        // stat; the remaining steps follow the newer method.
        String reqid = packetHeaders.get("reqid");
        if (!initialized) {
            StatsDB.recordError(
                ComponentConstants.WCP_ENUM.getModuleCode(),
                ComponentConstants.WCP_ENUM.SEND_DATA_SESSION_MANAGER_NOT_INITIALIZED.getErrorCode(),
                1
            );
            return;
        }

        WCPThreadLocal.setRequestInfo(new WCPRequestInfo());
 		// The expiry check runs only when the packet names a servlet uri and the mapper enables
 		// dropping for it. A missing expiry time defaults to the current time; the origin time
 		// defaults to now minus the request timeout and only feeds the logged processing time.
 		// Example: expiry 1000 and now 1500 drops the request.
 		if(packetHeaders.containsKey("uri")) {
		try {
				if (packetHeaders.containsKey("x-wcp-req-exp-time") && WCPServletMapper.dropExpired(packetHeaders.get("uri"))) {
					long expTime = WCPUtil.parseLong(packetHeaders.get("x-wcp-req-exp-time"), System.currentTimeMillis());
					long originTime = WCPUtil.parseLong(packetHeaders.get("x-wcp-req-origin-time"), System.currentTimeMillis() - WCPConfManager.getWCPRequestTimeOutInMillis());
					if (System.currentTimeMillis() > expTime) {
						WCPStats.addDroppedExpiredReq(remoteServerType, remoteIp, packetHeaders.get("uri"), reqid, originTime, expTime, System.currentTimeMillis()-originTime);
						logger.log(Level.INFO, "WCPERR--> Request has been dropped due to TimeOut, rkey={0} uri={1} expirytime={2} origintime={3} processTime={4}", new Object[]{packetHeaders.get("rkey"), packetHeaders.get("uri"), expTime, originTime, (System.currentTimeMillis() - originTime)});
						return;
					}
				}
		} catch(Exception e) {
			logger.log(Level.WARNING,"Exception while droping expired Request. remoteServerType="+remoteServerType+" remoteIp="+remoteIp+" sid="+sid+" uri="+uri,e);
		}
		// Module and submodule for stats come from the servlet uri header, not from the connection
		// uri.
		WCPThreadLocal.setModule(WCPServletMapper.getModule(packetHeaders.get("uri")));
		WCPThreadLocal.setSubModule(WCPServletMapper.getSubModule(packetHeaders.get("uri")));
		}
		// rkey filter: a dropped request is counted and ignored. A redirect with a pool forwards a
		// type-7 packet carrying the original bytes, with rpath and x-redirection-count updated as
		// in the data path. A redirect without a pool returns with no reply, and filter exceptions
		// drop the request.
		if (wcpFilter != null && !CommonUtil.isEmpty(packetHeaders)) {
			try {
				if(packetHeaders.containsKey("rkey")) {
					WCPThreadLocal.setRKey(packetHeaders.get("rkey"));
					WCPFilterResponse wcpFilterResponse = wcpFilter.doRKeyFilterForRequest(packetHeaders.get("uri"), packetHeaders.get("rkey"), WMSUtil.getInteger(packetHeaders.get("x-redirection-count"), 0), packetHeaders.get("rpath"));
					if (wcpFilterResponse != null) {
						if (wcpFilterResponse.isDroppedRequest()) {
						    WCPStats.wcpFilterFailed("request", "New Filter", uri, remoteIp);						    
							return;
						}
						if (wcpFilterResponse.doRedirect()) {
							if (wcpFilterResponse.getPoolName() != null) {
								if(packetHeaders.containsKey("rpath")) {
									packetHeaders.put("rpath", packetHeaders.get("rpath") + "," +WCPConfManager.getServerIp());
								} else {
									packetHeaders.put("rpath", WCPConfManager.getServerIp());
								}
								packetHeaders.put("x-redirection-count", Integer.toString(WMSUtil.getInteger(packetHeaders.get("x-redirection-count"), 0) + 1));
								WCPResponse res = new WCPResponse(reqid, sid + "&" + remoteServerType);
								res.setHeaders(packetHeaders);
								res.addHeader("x-wcp-response-status", reqid);
								res.addHeader("x-wcp-servlet-name", packetHeaders.get("uri"));
								res.addHeader("x-wcp-req-remote-ip", remoteIp);
								WCPPacket packet = WCPPacketizer.getPacketFromData(-1, 7, 0, packetHeaders, -1, byteArray);
								WCPDispatcher.forwardRequest(wcpFilterResponse.getPoolName(), wcpFilterResponse.getIp(), packet, res);
							}
							return;
						} else {
							WCPThreadLocal.rKeyFilterPassed();
						}
					}
				}
			} catch (Exception e) {
				StatsDB.recordError(
					ComponentConstants.WCP_ENUM.getModuleCode(),
					ComponentConstants.WCP_ENUM.EXCEPTION_IN_REQUEST_FILTER.getErrorCode(),
					1
				);
				logger.log(Level.SEVERE, "WCPERR--> Exception while handling filter. reqid=" + reqid + " remoteip=" + remoteIp + " remoteservertype=" + remoteServerType + " uri=" + uri, e);
				return;
			}
		}
		String data = null;
		try {
			data = new String(byteArray, "UTF-8");
		} catch (Exception e) {
			logger.log(Level.SEVERE, "WCPERR--> Error while converting byte array to String. reqid=" + reqid + " remoteip=" + remoteIp + " remoteservertype=" + remoteServerType + " uri=" + uri, e);
			return;
		}
		// The body is a serialized Hashtable of request fields that becomes the WCPRequest.
		Hashtable<String, String> ht = (Hashtable)HttpDataWraper.getObject(data);
		WCPRequest req = new WCPRequest(ht);
		// Selected transport headers are copied onto the request so the servlet and the old filter
		// can read them.
		if (!CommonUtil.isEmpty(packetHeaders.get("x-isforward-request"))) {
			req.addHeader("x-isforward-request", packetHeaders.get("x-isforward-request"));
		}
		if(!CommonUtil.isEmpty(packetHeaders.get("x-wcp-reqid"))) {
			req.addHeader("x-wcp-reqid", packetHeaders.get("x-wcp-reqid"));
		}
		if(!CommonUtil.isEmpty(packetHeaders.get("x-request-path"))) {
			req.addHeader("x-request-path", packetHeaders.get("x-request-path"));
		}
		// x-broadcast-request is read from the request body fields, not the packet headers, and
		// stored on the thread.
		if (!CommonUtil.isEmpty(req.getHeader("x-broadcast-request"))) {
			WCPThreadLocal.setAsBroadcastRequest(Boolean.parseBoolean(req.getHeader("x-broadcast-request")));
		}
		req.addHeader("wcpuri", uri);
		// A forwarded request keeps the origin ip from the packet headers when present and
		// otherwise gets no remote ip set here; a direct one uses the connection ip.
		if(Boolean.valueOf(req.getHeader("x-isforward-request"))) {
			if (!CommonUtil.isEmpty(packetHeaders.get("x-request-origin-ip"))) {
				req.setRemoteIp(packetHeaders.get("x-request-origin-ip"));
			}
		} else {
			req.setRemoteIp(remoteIp);
		}
		// sendResponsePacket splits this "remoteIp@sid" form on "@" to find the sid.
		String resId = remoteIp + "@" + sid;
		WCPResponse res = new WCPResponse(reqid, resId);
		res.addHeader("x-wcp-response-status", reqid);
		res.addHeader("x-wcp-servlet-name", req.getURI());
		res.addHeader("x-wcp-req-remote-ip", remoteIp);

		String rtcpSid = packetHeaders.get("x-rtcp-idb-sid");
		if (!CommonUtil.isEmpty(rtcpSid)) {
			res.addHeader("x-rtcp-idb-sid", rtcpSid);
		}
		String sourceIp = packetHeaders.get("x-req-source-ip");
		if (!CommonUtil.isEmpty(sourceIp)) {
			res.addHeader("x-req-source-ip", sourceIp);
		}
		// The event id is appended to the source ip value, e.g. "ipA" and "ev1" give "ipA:ev1",
		// replacing the header set just above; without a source ip the value becomes "null:ev1".
		String idbEventId = packetHeaders.get("x-idb-event-id");
		if (!CommonUtil.isEmpty(idbEventId)) {
			req.addHeader("x-idb-event-id", idbEventId);
			res.addHeader("x-req-source-ip", sourceIp + ":" + idbEventId);
		}
		// Recorded before the servlet runs, so a reply sent from inside wcpService can clear it.
		requestIdMap.put(reqid, resId);
		String status = null;
		WCPServlet servlet = null;
		long currTime = System.currentTimeMillis();
		try {
			// With a bundle validator, an accepted api name replaces the servlet with the one
			// mapped at "apiName/uri", which may be null and then yields ServletNotFound; a
			// rejected name keeps the plain lookup.
			servlet = WCPServletMapper.getServlet(req.getURI());
			if(bundleValidator != null){
				if(bundleValidator.isValidBundle(WCPThreadLocal.getApiName())){
					servlet = WCPServletMapper.getServlet(WCPThreadLocal.getApiName()+"/"+req.getURI()); 
				}else{
						logger.log(Level.WARNING, "SBDEBUG--> WDPBundlename is not valid uri={0} bundle={1}", new Object[]{req.getURI(),WCPThreadLocal.getApiName()});	
				}
			}
			if (servlet != null) {
			WCPAccessLogger.log(req);
				if (wcpFilter != null) {
					try {
						// The old filter returning false ends handling with no reply; an exception
						// does the same after recording an error.
						if (!wcpFilter.doFilterForRequest(req, res)) {
						   WCPStats.wcpFilterFailed("request", "Old Filter", req.getURI(), sourceIp);						    
							return;
					}
					} catch (Exception e) {
						StatsDB.recordError(
							ComponentConstants.WCP_ENUM.getModuleCode(),
							ComponentConstants.WCP_ENUM.EXCEPTION_IN_REQUEST_FILTER.getErrorCode(),
							1
						);
						logger.log(Level.SEVERE, "WCPERR--> Exception while handling filter. reqid=" + reqid + " remoteip=" + remoteIp + " remoteservertype=" + remoteServerType + " uri=" + uri, e);
						return;
				}
				}
			try {					
					// When doFilter returns false the servlet is skipped and no response is sent
					// here.
					if (servlet.doFilter(req, res)) {
						servlet.wcpService(req, res);
						status = "Success";
                    } else {
						status = "IgnoredOnFilter";
					}
				} catch (Exception e) { // NOPMD
					// A servlet exception is still answered, with the internal server error code
					// and the status text.
					status = "ServletException";
					res.setResponseStr(status);
					res.setResponseCode(WCPConstants.INTERNAL_SERVER_ERROR_CODE);
					res.sendResponse();
					StatsDB.recordError(
						ComponentConstants.WCP_ENUM.getModuleCode(),
						ComponentConstants.WCP_ENUM.EXCEPTION_IN_REQUEST_SERVLET.getErrorCode(),
						1
					);
					logger.log(Level.SEVERE, "WCPERR--> Exception in wcpService. reqid=" + reqid + " remoteip=" + remoteIp + " remoteservertype=" + remoteServerType + " uri=" + uri, e);
				}
			} else {
				// An unknown servlet gets a 404 reply; the finally still records the hit.
				status = "ServletNotFound";
				WCPStats.servletNotFound(remoteServerType, remoteIp, req.getURI(),uri);
				res.setResponseStr(status);
				res.setResponseCode(404);
				res.sendResponse();
					return;
				}
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "WCPERR--> Error while checking servlet mapping; reqid=" + reqid + " remoteip=" + remoteIp + " remoteservertype=" + remoteServerType + " uri=" + uri, ex);
		} finally {
			// Stats run on every exit of the try, with status still null when a filter ended
			// handling; the thread-local info is cleared here.
			WCPStats.addDeprecationStats("handleWCPReq", req.getURI(), null, "old");
            if (uri.equals("api")) {
                WCPStats.addWCPAPIHits(DC.getServertype(), remoteServerType, remoteIp, req.getURI(), WCPThreadLocal.getModule(), WCPThreadLocal.getSubModule(), status, System.currentTimeMillis() - currTime);
            } else {
                WCPStats.addWCPSrvHits(DC.getServertype(), remoteServerType, remoteIp, req.getURI(), WCPThreadLocal.getModule(), WCPThreadLocal.getSubModule(), status, System.currentTimeMillis() - currTime);
		}
	    WCPThreadLocal.clearRequestInfo();
	}
    	}

    /**
     * Current request handler for a session identified by reqSource. It drops blocked requests
     * first, checks expiry, applies the rkey filter and rebuilds the WCPRequest from the body. It
     * then binds a response to "sid&reqSource", records it in requestIdMap and runs the mapped
     * servlet through the old filter and its own doFilter. Api hits also feed the rebalancer.
     */
    public static void handleWCPRequest(String uri, String reqSource, String remoteServerType, String remoteIp, Hashtable<String, String> packetHeaders, String sid, byte[] byteArray) {
        // Runs before this method sets up its own request info, so doBlock uses the thread-local
        // values current at entry.
        if(isBlocked && doBlock("request")) {
			return;				
		}
        String reqid = packetHeaders.get("reqid");
        // Set before the initialized test, unlike in the deprecated handler.
        WCPThreadLocal.setRequestInfo(new WCPRequestInfo());

        if (!initialized) {
            StatsDB.recordError(
                ComponentConstants.WCP_ENUM.getModuleCode(),
                ComponentConstants.WCP_ENUM.SEND_DATA_SESSION_MANAGER_NOT_INITIALIZED.getErrorCode(),
                1
            );
            return;
        }

 		if(packetHeaders.containsKey("uri")) {
				try {
					// Same expiry rule as the deprecated handler: the request is dropped only when
					// the mapper enables it for the servlet uri and the expiry time has passed.
					if (packetHeaders.containsKey("x-wcp-req-exp-time") && WCPServletMapper.dropExpired(packetHeaders.get("uri"))) {
						long expTime = WCPUtil.parseLong(packetHeaders.get("x-wcp-req-exp-time"), System.currentTimeMillis());
						long originTime = WCPUtil.parseLong(packetHeaders.get("x-wcp-req-origin-time"), System.currentTimeMillis() - WCPConfManager.getWCPRequestTimeOutInMillis());
						if (System.currentTimeMillis() > expTime) {
							WCPStats.addDroppedExpiredReq(remoteServerType, remoteIp, packetHeaders.get("uri"), reqid, originTime, expTime, System.currentTimeMillis()-originTime);
							logger.log(Level.INFO, "WCPERR--> Request has been dropped due to TimeOut, rkey={0} uri={1} expirytime={2} origintime={3} processTime={4}", new Object[]{packetHeaders.get("rkey"), packetHeaders.get("uri"), expTime, originTime, (System.currentTimeMillis() - originTime)});
							return;
						}
					}
			} catch(Exception e) {
				logger.log(Level.WARNING,"Exception while droping expired Request. remoteServerType="+remoteServerType+" remoteIp="+remoteIp+" sid="+sid+" uri="+uri,e);
			}
			WCPThreadLocal.setModule(WCPServletMapper.getModule(packetHeaders.get("uri")));
			WCPThreadLocal.setSubModule(WCPServletMapper.getSubModule(packetHeaders.get("uri")));
		}
		if (wcpFilter != null && !CommonUtil.isEmpty(packetHeaders)) {
			try {
				if(packetHeaders.containsKey("rkey")) {																	// RKEY FILTER
					WCPThreadLocal.setRKey(packetHeaders.get("rkey"));
					WCPFilterResponse wcpFilterResponse = wcpFilter.doRKeyFilterForRequest(packetHeaders.get("uri"), packetHeaders.get("rkey"), WMSUtil.getInteger(packetHeaders.get("x-redirection-count"), 0), packetHeaders.get("rpath"));
					if (wcpFilterResponse != null) {
						if (wcpFilterResponse.isDroppedRequest()) {
						    WCPStats.wcpFilterFailed("request", "New Filter", uri, remoteIp);
						    logger.fine("SH --> Dropping request as per the new filter");
						    return;
						}
						if (wcpFilterResponse.doRedirect()) {
							if (wcpFilterResponse.getPoolName() != null) {
								if(packetHeaders.containsKey("rpath")) {
									packetHeaders.put("rpath", packetHeaders.get("rpath") + "," +WCPConfManager.getServerIp());
								} else {
									packetHeaders.put("rpath", WCPConfManager.getServerIp());
								}
								packetHeaders.put("x-redirection-count", Integer.toString(WMSUtil.getInteger(packetHeaders.get("x-redirection-count"), 0) + 1));
								// The redirect response is bound to "sid&reqSource", the same form
								// used for direct replies below.
								WCPResponse res = new WCPResponse(reqid, sid + "&" + reqSource);
								res.setHeaders(packetHeaders);
								res.addHeader("x-wcp-response-status", reqid);
								res.addHeader("x-wcp-servlet-name", packetHeaders.get("uri"));
								res.addHeader("x-wcp-req-remote-ip", remoteIp);
								WCPPacket packet = WCPPacketizer.getPacketFromData(-1, 7, 0, packetHeaders, -1, byteArray);
								WCPDispatcher.forwardRequest(wcpFilterResponse.getPoolName(), wcpFilterResponse.getIp(), packet, res);
								logger.fine("SH --> Redirecting as per the new filter");
							}
							return;
						} else {
							WCPThreadLocal.rKeyFilterPassed();
						}
					}
				}
			} catch (Exception e) {
				StatsDB.recordError(
					ComponentConstants.WCP_ENUM.getModuleCode(),
					ComponentConstants.WCP_ENUM.EXCEPTION_IN_REQUEST_FILTER.getErrorCode(),
					1
				);
				logger.log(Level.SEVERE, "WCPERR--> Exception while handling filter. reqid=" + reqid + " remoteip=" + remoteIp + " remoteservertype=" + remoteServerType + " uri=" + uri, e);
				return;
			}
		}
		String data = null;
		try {
			data = new String(byteArray, "UTF-8");
		} catch (Exception e) {
			logger.log(Level.SEVERE, "WCPERR--> Error while converting byte array to String. reqid=" + reqid + " remoteip=" + remoteIp + " remoteservertype=" + remoteServerType + " uri=" + uri, e);
			return;
		}
		Hashtable<String, String> ht = (Hashtable)HttpDataWraper.getObject(data);
		WCPRequest req = new WCPRequest(ht);
		if (!CommonUtil.isEmpty(packetHeaders.get("x-isforward-request"))) {
			req.addHeader("x-isforward-request", packetHeaders.get("x-isforward-request"));
		}
		if(!CommonUtil.isEmpty(packetHeaders.get("x-wcp-reqid"))) {
			req.addHeader("x-wcp-reqid", packetHeaders.get("x-wcp-reqid"));
		}
		if(!CommonUtil.isEmpty(packetHeaders.get("x-request-path"))) {
			req.addHeader("x-request-path", packetHeaders.get("x-request-path"));
		}
		if (!CommonUtil.isEmpty(req.getHeader("x-broadcast-request"))) {
			WCPThreadLocal.setAsBroadcastRequest(Boolean.parseBoolean(req.getHeader("x-broadcast-request")));
		}
		req.addHeader("wcpuri", uri);
		// Forwarded requests take the origin ip from the request body's fields, which may be
		// absent and leave a null remote ip.
		if(Boolean.valueOf(req.getHeader("x-isforward-request"))) {
			req.setRemoteIp(req.getHeader("x-request-origin-ip"));
		} else {
			req.setRemoteIp(remoteIp);
		}
		// sendResponsePacket splits this on "&" into sid and reqSource, and falls back to another
		// session of the same reqSource if this sid is gone.
		String resId = sid + "&" + reqSource;
		WCPResponse res = new WCPResponse(reqid, resId);
		res.addHeader("x-wcp-response-status", reqid);
		res.addHeader("x-wcp-servlet-name", req.getURI());
		res.addHeader("x-wcp-req-remote-ip", remoteIp);

		String rtcpSid = packetHeaders.get("x-rtcp-idb-sid");
		if (!CommonUtil.isEmpty(rtcpSid)) {
			res.addHeader("x-rtcp-idb-sid", rtcpSid);
		}
		String sourceIp = packetHeaders.get("x-req-source-ip");
		if (!CommonUtil.isEmpty(sourceIp)) {
			res.addHeader("x-req-source-ip", sourceIp);
		}
		String idbEventId = packetHeaders.get("x-idb-event-id");
		if (!CommonUtil.isEmpty(idbEventId)) {
			req.addHeader("x-idb-event-id", idbEventId);
			res.addHeader("x-req-source-ip", sourceIp + ":" + idbEventId);
		}
		requestIdMap.put(reqid, resId);
		String status = null;
		WCPServlet servlet = null;
		long currTime = System.currentTimeMillis();
		try {
			servlet = WCPServletMapper.getServlet(req.getURI());
			if(bundleValidator != null){
				if(bundleValidator.isValidBundle(WCPThreadLocal.getApiName())){
					servlet = WCPServletMapper.getServlet(WCPThreadLocal.getApiName()+"/"+req.getURI()); 
				}else{
						logger.log(Level.WARNING, "SBDEBUG--> WDPBundlename is not valid uri={0} bundle={1}", new Object[]{req.getURI(),WCPThreadLocal.getApiName()});	
				}
			}			
			if (servlet != null) {
				WCPAccessLogger.log(req);
				if (wcpFilter != null) {
					try {
						if (!wcpFilter.doFilterForRequest(req, res)) {
                            WCPStats.wcpFilterFailed("request", "Old Filter", req.getURI(), sourceIp);
                            return;
                        }
                    } catch (Exception e) {
                        StatsDB.recordError(
                            ComponentConstants.WCP_ENUM.getModuleCode(),
                            ComponentConstants.WCP_ENUM.EXCEPTION_IN_REQUEST_FILTER.getErrorCode(),
                            1
                        );
                        logger.log(Level.SEVERE, "WCPERR--> Exception while handling filter. reqid=" + reqid + " remoteip=" + remoteIp + " remoteservertype=" + remoteServerType + " uri=" + uri, e);
                        return;
					}
                }
				try {
					if (servlet.doFilter(req, res)) {
						servlet.wcpService(req, res);
						status = "Success";
					} else {
						status = "IgnoredOnFilter";
					}
					
				} catch (Exception e) { // NOPMD
					status = "ServletException";
					res.setResponseStr(status);
					res.setResponseCode(WCPConstants.INTERNAL_SERVER_ERROR_CODE);
					res.sendResponse();
					StatsDB.recordError(
						ComponentConstants.WCP_ENUM.getModuleCode(),
						ComponentConstants.WCP_ENUM.EXCEPTION_IN_REQUEST_SERVLET.getErrorCode(),
						1
					);
					logger.log(Level.SEVERE, "WCPERR--> Exception in wcpService. reqid=" + reqid + " remoteip=" + remoteIp + " remoteservertype=" + remoteServerType + " uri=" + uri, e);
                }
            } else {
				status = "ServletNotFound";
				WCPStats.servletNotFound(remoteServerType, remoteIp, req.getURI(),uri);
                res.setResponseStr(status);
                res.setResponseCode(404);
                res.sendResponse();
				return;
			}
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "WCPERR--> Error while checking servlet mapping; reqid=" + reqid + " remoteip=" + remoteIp + " remoteservertype=" + remoteServerType + " uri=" + uri, ex);
        } finally {
            // For api traffic the hit also goes to the rebalancer, keyed by the thread's prd and
            // remote ip.
            if (uri.equals("api")) {
                WCPStats.addWCPAPIHits(DC.getServertype(), remoteServerType, remoteIp, req.getURI(), WCPThreadLocal.getModule(), WCPThreadLocal.getSubModule(), status, System.currentTimeMillis() - currTime);
                AbsAutoReBalancer.addApiHits("wcpapi", WCPThreadLocal.getPRD(), WCPThreadLocal.getRemoteIp());
            } else {
                WCPStats.addWCPSrvHits(DC.getServertype(), remoteServerType, remoteIp, req.getURI(), WCPThreadLocal.getModule(), WCPThreadLocal.getSubModule(), status, System.currentTimeMillis() - currTime);
		}
        WCPThreadLocal.clearRequestInfo();
    }
    }

    /**
     * Asks the context's listener where forwarded data should go; frwdinfo is deserialized from
     * the text of the "frwdinfo" header, which is "null" when the header is missing. A null answer
     * means the data is handled here: the bytes are decoded as UTF-8 and fed to
     * processDataPackets. Otherwise the data is forwarded while the route header holds fewer than
     * five "|"-separated hops, e.g. "a|b|c" counts 3; five or more is logged as forward misuse.
     * Without a listener it throws.
     */
    public static void handleForward(String context, String source, int dataType, Hashtable headers, byte[] data) throws Exception {
        if (!initialized) {
			StatsDB.recordError(
				ComponentConstants.WCP_ENUM.getModuleCode(),
				ComponentConstants.WCP_ENUM.SEND_DATA_SESSION_MANAGER_NOT_INITIALIZED.getErrorCode(),
				1
			);
			return;
		}
		Hashtable frwdinfo = (Hashtable) HttpDataWraper.getObject("" + headers.get("frwdinfo"));
		if (WCPUtil.isNull(context) || listenerMap.get(context) == null) {
			throw new Exception("Context is null. source=" + source);
		} else {
			long currTime = System.currentTimeMillis();
			frwdinfo = listenerMap.get(context).handleForward(source, frwdinfo);
			WCPStats.addWCPListenerStats("handle_forward", source, (System.currentTimeMillis() - currTime));
			if (frwdinfo == null) {
				String newData = null;
				try {
					newData = new String(data, "UTF-8");
				} catch (Exception e) {
				}
				processDataPackets(context, source, dataType, newData);
			} else {
				int frwdcnt = ((String)headers.get("route")).split("\\|").length;
				if (frwdcnt < 5) {
					// poolName and ip are taken out of frwdinfo so only the remaining entries
					// travel with the forwarded data; an ip selects one target, otherwise only the
					// pool is given to the dispatcher.
					String poolName = (String) frwdinfo.remove("poolName");
					String ip = (String) frwdinfo.remove("ip");
					if (poolName != null) {
						try {
							if (ip != null) {
								WCPDispatcher.frwdData(poolName, ip, dataType, data, frwdinfo, headers);
							} else {
								WCPDispatcher.frwdData(poolName, dataType, data, frwdinfo, headers);
							}
						} catch (Exception e) {
							logger.log(Level.SEVERE, "WCPERR--> [Exception - frwdData][" + poolName + "][" + ip + "][" + dataType + "][" + frwdinfo + "][" + headers + "]", e);
						}
					} else {
						logger.info("[WCPSessionManager][handleForward][poolName - null][" + poolName + "]");
					}
				} else {
					logger.info("[WCPSessionManager][handleForward][Forward count exceeds][" + frwdcnt + "][" + headers.get("route") + "]");
					WCPStats.addWCPForwardMisuse(DC.getServertype());
				}
			}
		}
    }
    /**
	 *
	 * @param uri
	 * @param reqSource uri|apiName-prd-setup|remoteIp|poolName
	 * @param packet
	 * @return success or failure
	 * @throws Exception
	 */
	protected static boolean writePacket(String uri, String reqSource, WCPPacket packet) throws Exception {
		// Writes to the lexicographically smallest sid registered for reqSource under uri. A null
		// uri or reqSource logs and returns false; an empty or missing sid map, or a sid without a
		// connection, throws; an IOException on write is logged and false is returned.
		if (uri != null && reqSource != null) {
			NewWCPServerSessionMap serverSessionMap = newUriMap.get(uri);
			TreeMap<String,Long> map = serverSessionMap.reqSourceMap.get(reqSource);
			if (map != null && !map.isEmpty()) {
				String sid;
				synchronized (map) {
					sid = map.firstKey();
				}
				if (sidConnMap.containsKey(sid)) {
					try {
						if(packet.getPacketType() == 14) {		// callback request reqid becomes reqSource@sid@reqid
							// Example: reqSource "api|chat-us-default|ipA|p1", sid "s3" and reqid
							// "42" give "api|chat-us-default|ipA|p1@s3@42", which
							// receiveCBResponse splits on "@" back into reqSource, sid and reqid.
							String reqid = packet.getHeader("reqid");
							reqid = reqSource + "@" + sid + "@" + reqid;
							packet.addHeader("reqid", reqid);
						}
						sidConnMap.get(sid).writeData(packet);
						WCPStats.sendRandomSidCount(uri, reqSource, sid);
						return true;
					} catch (IOException e) {
						logger.log(Level.SEVERE, "error in connection while sending response packet. sid=" + sid, e);
					}
				} else {
					StatsDB.recordError(
						ComponentConstants.WCP_ENUM.getModuleCode(),
						ComponentConstants.WCP_ENUM.NO_VALID_SESSION_FOUND_ON_RESPONSE.getErrorCode(),
						1
					);
					WCPStats.addErrorStats("NO_VALID_SESSION_FOUND_ON_RESPONSE", "[sid : " + sid + "]");
					throw new Exception("No Valid Session Present - writePacket. uri=" + uri + " reqSouce=" + reqSource);
				}
			} else {
				throw new Exception("No Valid Session Present, reqSourceMap is empty or null. uri=" + uri + " reqSouce=" + reqSource + " packetType=" + WCPConstants.PacketType.getPacketTypeString(packet.getPacketType()));
			}
		} else {
			logger.info("Invalid uri/reqSource. uri=" + uri + " reqSouce=" + reqSource);
			return false;
		}
		return false;
	}

	/**
	 * False before initialize, for an empty sid, or when the sid has no connection.
	 */
	public static boolean hasConnection(String sid) {
		if (sidConnMap != null && !CommonUtil.isEmpty(sid)) {
			return sidConnMap.containsKey(sid);
		}
		return false;
	}

	/**
	 * Returns the connection for the sid, or null when none is registered.
	 */
	public static WCPConnection getConnection(String sid) {
		return sidConnMap.get(sid);
    }

    public static String getServerSessionId(String csid) {
        if (csid != null) {
            return serverSidMap.get(csid);
        }
        return null;
    }

    public static void setServerSessionId(String csid, String ssid) {
        if (csid != null) {
            serverSidMap.put(csid, ssid);
        }
    }

	/**
	 * Marks a mismatch for the current thread only; clearCVMismatch must follow, since a pooled
	 * thread otherwise keeps the mark into its next task.
	 */
	public static void setCVMismatch() {
        cvMismatchStatus.set(true);
    }

    /**
     * True when any value has been set on this thread, since the check is for non-null rather than
     * for true.
     */
    public static boolean getCVMismatch() {
        return cvMismatchStatus.get() != null;
    }

    public static void clearCVMismatch() {
        cvMismatchStatus.remove();
    }

	/**
	 * Snapshot of uri to source to the list of remote ips with sessions; the ip lists are copies,
	 * so later registrations do not change the result.
	 */
	public static ConcurrentHashMap<String, ConcurrentHashMap<String, ArrayList<String>>> getStatus() { // NO I18N
		NewWCPServerSessionMap serverSessionMap = null;
		ConcurrentHashMap<String, ConcurrentHashMap<String, ArrayList<String>>> status = new ConcurrentHashMap<String, ConcurrentHashMap<String, ArrayList<String>>>();
		for (String uri : newUriMap.keySet()) {
			status.put(uri, new ConcurrentHashMap<String, ArrayList<String>>());
			serverSessionMap = newUriMap.get(uri);
			for (String source : serverSessionMap.overAllMap.keySet()) {
				status.get(uri).put(source, new ArrayList<String>(serverSessionMap.overAllMap.get(source).keySet()));
            }
        }
        return status;
    }

	/**
	 * Snapshot of uri to source to ip to pool to number of sids, e.g. two sessions in pool p1 from
	 * ipA show as p1=2.
	 */
	public static ConcurrentHashMap<String, ConcurrentHashMap<String, ConcurrentHashMap<String, ConcurrentHashMap<String, Integer>>>> getDetailedStatus() { // NO I18N
		NewWCPServerSessionMap serverSessionMap = null;
		ConcurrentHashMap<String, ConcurrentHashMap<String, ConcurrentHashMap<String, ConcurrentHashMap<String, Integer>>>> status = new ConcurrentHashMap<String, ConcurrentHashMap<String, ConcurrentHashMap<String, ConcurrentHashMap<String, Integer>>>>();
		for (String uri : newUriMap.keySet()) {
			status.put(uri, new ConcurrentHashMap<String, ConcurrentHashMap<String, ConcurrentHashMap<String, Integer>>>());
			serverSessionMap = newUriMap.get(uri);
			for (String source : serverSessionMap.overAllMap.keySet()) {
				status.get(uri).put(source, new ConcurrentHashMap<String, ConcurrentHashMap<String, Integer>>());
				ConcurrentHashMap<String, ConcurrentHashMap<String, ConcurrentHashMap<String,Long>>> ipMap = serverSessionMap.overAllMap.get(source);
				for (String ip : ipMap.keySet()) {
					status.get(uri).get(source).put(ip, new ConcurrentHashMap<String, Integer>());
					ConcurrentHashMap<String, ConcurrentHashMap<String,Long>> poolNameMap = serverSessionMap.overAllMap.get(source).get(ip);
					for (String poolName : poolNameMap.keySet()) {
						status.get(uri).get(source).get(ip).put(poolName, poolNameMap.get(poolName).size());
					}
				}
			}
		}
		return status;
	}
	// For Load Balancing
	protected static String getRemoteip(int sessionOrder){
		// ListOrderedMap.get(int) returns the key at that insertion position, a remote ip here; an
		// index outside the map makes it return null.
		try{
			return remoteIPSessions.get(sessionOrder);
		}catch(Exception e){
			return null;
		}
	}
	// For Load Balancing
	protected static boolean isValidRemoteIp(String remoteIp){
		// True while at least one api session from the ip is registered.
		return remoteIPSessions.containsKey(remoteIp);
	}
	// For Load Balancing
	protected static boolean isValidPrd(String prd){
		// prd keys are stored upper-cased, so the argument is upper-cased before the lookup.
		return prdRemoteipMap.containsKey(prd.toUpperCase());
	}


  	// For Load Balancing
	protected static String getPrd(String remoteIp){
		// Returns the upper-cased prd recorded with the ip's first api session, or null when the
		// ip has none.
		if(remoteIPSessions.containsKey(remoteIp)){
			return remoteIPSessions.get(remoteIp).getPrd();
		}
		return null;
	}

	// For Load Balancing
	protected static String getApiName(String remoteIp){
		// Api name recorded with the ip's session info, or null for an unknown ip.
		if(remoteIPSessions.containsKey(remoteIp)){
			return remoteIPSessions.get(remoteIp).getApiName();
		}
		return null;
	}

	// For Load Balancing
	protected static String getPoolName(String remoteIp){
		// Pool name recorded when the ip's first api session registered; later sessions only
		// change the count, not this value.
		if(remoteIPSessions.containsKey(remoteIp)){
			return remoteIPSessions.get(remoteIp).getPoolName();
		}
		return null;
	}

	// For Auto Rebalancing.
	protected static int getSessionsCount(String remoteip){
		// Number of api sessions from the ip, or 0 when none are registered.
		if(remoteIPSessions.containsKey(remoteip)){
			return (remoteIPSessions.get(remoteip)).getSessionsCount();
		}
		return 0;
	}

		// For Auto Rebalancing.
	protected static boolean isSessionAvailable(String remoteip){
		 // Same test as isValidRemoteIp.
		 return remoteIPSessions.containsKey(remoteip);
	}

	// For Auto Rebalancing.
	protected static LinkedHashMap<String,Map<String,Object>> getAPISessionCount(){
		// Groups api sessions by prd, then setup, then ip, and adds per-prd totals plus an
		// "_order" entry naming the two total keys. Totals are rewritten on every entry, so the
		// values left are those after the prd's last ip. Example: ipA with 2 sessions in setup
		// "default" and ipB with 3 in "eu" under prd X give X with {default: {ipA: 2}, eu: {ipB:
		// 3}, Total IPs for X: 2, Total Sessions for X: 5}.
		LinkedHashMap<String,Map<String,Object>> sessionCountIpWise=new LinkedHashMap<String,Map<String,Object>>();
		Hashtable<String,AtomicInteger> prdIPCountMap=new Hashtable<String,AtomicInteger>();
		Hashtable<String,Integer> prdSessionMap = new Hashtable<String,Integer>();
		for(Map.Entry<String,APIRemoteIPSessionInfo> entry : remoteIPSessions.entrySet()){
			String prd=entry.getValue().getPrd();
			String setup=entry.getValue().getSetup();
			if(!sessionCountIpWise.containsKey(prd)){
				Map<String,Object> setupWiseCount = new HashMap<String,Object>();
				sessionCountIpWise.put(prd,setupWiseCount);
			}
			if(!sessionCountIpWise.get(prd).containsKey(setup)){
				sessionCountIpWise.get(prd).put(setup,new Hashtable<String,Integer>());
			}
			if(!prdIPCountMap.containsKey(prd)){
				prdIPCountMap.put(prd,new AtomicInteger());
			}
			if(!prdSessionMap.containsKey(prd)){
				prdSessionMap.put(prd,0);
			}
			prdSessionMap.put(prd,prdSessionMap.get(prd)+entry.getValue().getSessionsCount());
			prdIPCountMap.get(prd).incrementAndGet();
			((Map<String,Integer>)sessionCountIpWise.get(prd).get(setup)).put(entry.getKey(),entry.getValue().getSessionsCount());
			sessionCountIpWise.get(prd).put("_order","[\"Total IPs for "+prd+"\",\"Total Sessions for "+prd+"\"]");
			sessionCountIpWise.get(prd).put("Total IPs for "+prd,prdIPCountMap.get(prd));
			sessionCountIpWise.get(prd).put("Total Sessions for "+prd,prdSessionMap.get(prd));
		}
		return sessionCountIpWise;
	}
	
	// For Auto Rebalancing.
    protected static Hashtable<String,Hashtable<String,Integer>> getAPISessionCount(String prd){
        	// Same counts for one prd: setup to ip to sessions, plus a "totalsessions" entry with
        	// the session and ip totals. The comparison is exact and stored prds are upper-case,
        	// so a lower-case prd matches nothing and yields zero totals.
        	Hashtable<String,Hashtable<String,Integer>> sessionCountIpWise= new Hashtable<String,Hashtable<String,Integer>>();
                int totalSessionsCount=0;
                int ipCount=0;
		for(Map.Entry<String,APIRemoteIPSessionInfo> entry : remoteIPSessions.entrySet()){
				String entryPrd=entry.getValue().getPrd();
				String setup=null;
				if(  prd.equals(entryPrd) ){
						ipCount++;
						setup=entry.getValue().getSetup();
						totalSessionsCount+=entry.getValue().getSessionsCount();
						if(!sessionCountIpWise.containsKey(setup)){
		                                        sessionCountIpWise.put(setup,new Hashtable<String,Integer>());
                		                }
                        		        sessionCountIpWise.get(setup).put(entry.getKey(),entry.getValue().getSessionsCount());
				}
		}
		sessionCountIpWise.put("totalsessions",new Hashtable<String,Integer>());
                sessionCountIpWise.get("totalsessions").put("Session Count",totalSessionsCount);
                sessionCountIpWise.get("totalsessions").put("IP Count",ipCount);
                return sessionCountIpWise;
        }


  /**
   * Sends a callback request to an api client and returns a future for its reply. The future is
   * stored and the timeout tracker touched with "source@reqId@expiry" before the type-14 packet is
   * written. Targets: neither ip nor pool picks a random reqSource; pool alone uses the prd's
   * first registered ip; both use the pair; ip without pool throws. If writePacket does not return
   * true, the finally removes the tracker entry and the future, cancels it and null is returned;
   * exceptions are rethrown after an error is recorded.
   */
  protected static WCPFuture sendCBRequest(String apiName, String prd, String setup, String ip, String poolName, WCPRequest wcpCBRequest, WCPResponseCBListener listener) throws Exception {
		if (!WCPDispatcher.isInitialized()) {
		throw new Exception("WCP not Initialized-sendCBRequest");
		}
		if (wcpCBRequest == null) {
			throw new Exception("Invalid WCPCBRequest");
		}
		WCPFuture future = null;
		String reqId = Long.toString(wcpCBRequestId.getAndIncrement());
		StringBuilder sourceName = new StringBuilder();
        	sourceName.append(apiName);
        	sourceName.append("-");
        	sourceName.append(prd);
        	sourceName.append("-");
        	sourceName.append(CommonUtil.isEmpty(setup) ? "default" : setup);
		String source = sourceName.toString();
		try {
			Hashtable<String, String> header = new Hashtable<String, String>();
			header.put("reqid", reqId);
			future = new WCPFuture(wcpCBRequest, null, listener, source);
			if (ip != null) {
				wcpCBRequest.setDestinationIp(ip);
			}
			wcpCBRequest.setReqId(reqId);
			wcpCBRequest.setOriginTime(System.currentTimeMillis());
			boolean result = false;
			try {
				wcpCBRequestMap.put(reqId, future);
				WCPCBReqTimeOutListener.TRACKER.touch(wcpCBRequest.getExpiryTime(), source + "@" + reqId + "@" + wcpCBRequest.getExpiryTime());
				WCPPacket packet = WCPPacketizer.getPacketFromData(-1, 14, 0, header, -1, wcpCBRequest.getReqAsData());
				String reqSource = null;
				if (ip == null && poolName == null) {// REQUEST FOR ANY POOL ANY IP
					reqSource = getRandomReqSource(source);
				} else if (ip == null && poolName != null) {// REQUEST FOR SPECIFIC POOL ANY IP
					reqSource = getRequestSource("api", apiName, prd, setup, getRemoteIp(prd.toUpperCase()), poolName);
				} else if (ip != null && poolName != null) {// REQUEST FOR SPECIFIC POOL SPECIFIC IP
					reqSource = getRequestSource("api", apiName, prd, setup, ip, poolName);
				} else {
					throw new Exception("Invalid CBRequest params. prd=" + source + " remoteIp=" + ip + " poolName=" + poolName + " servlet=" + wcpCBRequest.getURI());
				}
				result = writePacket("api", reqSource, packet);
			} catch (Exception e) {
					logger.log(Level.SEVERE, "Error while sending WCPCBRequest. prd=" + source, e);
                throw e;
			} finally {
				if (!result) { // If Write Failed
					WCPCBReqTimeOutListener.TRACKER.remove(wcpCBRequest.getExpiryTime(), source + "@" + reqId + "@" + wcpCBRequest.getExpiryTime());
					future = wcpCBRequestMap.remove(reqId);
					if (future != null) {
                                future.cancel(true);
                        future = null;
                    }
				}
			}
			return future;
		} catch (Exception ex) {
			logger.info("Exception - WCPDispatcher sendCBRequest prd=" + source + " ip=" + ip + " reqId=" + reqId + " errMsg=" + ex.getMessage());
            StatsDB.recordError(
                ComponentConstants.WCP_ENUM.getModuleCode(),
                ComponentConstants.WCP_ENUM.SEND_CB_REQUEST_FAILED.getErrorCode(),
                1
            );
            throw ex;
        }
	}
	/**
	 * Deprecated form taking source as "apiName-prd" with the setup appended, e.g. "chat-us" with
	 * no setup gives "chat-us-default"; for the pool-only case the prd is the second dash part of
	 * source. Bookkeeping, targeting and cleanup match the method above.
	 */
	@Deprecated
    protected static WCPFuture sendCBRequest(String source, String setup, String ip, String poolName, WCPRequest wcpCBRequest, WCPResponseCBListener listener) throws Exception {
		if (!WCPDispatcher.isInitialized()) {
		throw new Exception("WCP not Initialized-sendCBRequest");
		}
		if (wcpCBRequest == null) {
			throw new Exception("Invalid WCPCBRequest");
		}
		WCPFuture future = null;
		String reqId = Long.toString(wcpCBRequestId.getAndIncrement());
        	if (CommonUtil.isEmpty(setup)) {
            	setup = "default";
        	}
        	source = source + "-" + setup;
		try {
			Hashtable<String, String> header = new Hashtable<String, String>();
			header.put("reqid", reqId);
			future = new WCPFuture(wcpCBRequest, null, listener, source);
			if (ip != null) {
				wcpCBRequest.setDestinationIp(ip);
			}
			wcpCBRequest.setReqId(reqId);
			wcpCBRequest.setOriginTime(System.currentTimeMillis());
			boolean result = false;
			try {
				wcpCBRequestMap.put(reqId, future);
				WCPCBReqTimeOutListener.TRACKER.touch(wcpCBRequest.getExpiryTime(), source + "@" + reqId + "@" + wcpCBRequest.getExpiryTime());
				WCPPacket packet = WCPPacketizer.getPacketFromData(-1, 14, 0, header, -1, wcpCBRequest.getReqAsData());
				String reqSource = null;
				if (ip == null && poolName == null) {// REQUEST FOR ANY POOL ANY IP
					reqSource = getRandomReqSource(source);
				} else if (ip == null && poolName != null) {// REQUEST FOR SPECIFIC POOL ANY IP
					reqSource = "api" + "|" + source + "|" + getRemoteIp(source.split("-")[1].toUpperCase()) + "|" + poolName;
				} else if (ip != null && poolName != null) {// REQUEST FOR SPECIFIC POOL SPECIFIC IP
					reqSource = "api" + "|" + source + "|" + ip + "|" + poolName;
				} else {
					throw new Exception("Invalid CBRequest params. prd=" + source + " remoteIp=" + ip + " poolName=" + poolName + " servlet=" + wcpCBRequest.getURI());
				}
				result = writePacket("api", reqSource, packet);
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Error while sending WCPCBRequest. prd=" + source, e);
                throw e;
			} finally {
				if (!result) { // If Write Failed
					WCPCBReqTimeOutListener.TRACKER.remove(wcpCBRequest.getExpiryTime(), source + "@" + reqId + "@" + wcpCBRequest.getExpiryTime());
					future = wcpCBRequestMap.remove(reqId);
					if (future != null) {
                                future.cancel(true);
                        future = null;
                    }
				}
			}
			return future;
		} catch (Exception ex) {
			logger.info("Exception - WCPDispatcher sendCBRequest prd=" + source + " ip=" + ip + " reqId=" + reqId + " errMsg=" + ex.getMessage());
            StatsDB.recordError(
                ComponentConstants.WCP_ENUM.getModuleCode(),
                ComponentConstants.WCP_ENUM.SEND_CB_REQUEST_FAILED.getErrorCode(),
                1
            );
            throw ex;
        }
    }


    public static boolean sendCBNotifyDataToAPI(String apiName, String prd, String data, int dataType) throws Exception {
        // Any pool and any ip of the "default" setup.
        return sendCBNotifyDataToAPI(apiName, prd, null, null, null, data, dataType);
    }

    public static boolean sendCBNotifyDataToAPI(String apiName, String prd, String data, int dataType, String setup) throws Exception {
        // Any pool and ip within the given setup.
        return sendCBNotifyDataToAPI(apiName, prd, setup, null, null, data, dataType);
    }

    public static boolean sendCBNotifyDataToAPI(String apiName, String prd, String poolName, String data, int dataType) throws Exception {
        // Named pool on the prd's first registered ip, default setup.
        return sendCBNotifyDataToAPI(apiName, prd, null, null, poolName, data, dataType);
    }

    public static boolean sendCBNotifyDataToAPI(String apiName, String prd, String ip, String poolName, String data, int dataType) throws Exception {
        // Given ip and pool, default setup.
        return sendCBNotifyDataToAPI(apiName, prd, null, ip, poolName, data, dataType);
    }

    /**
     * Writes a type-4 notification with no headers to one api session and returns writePacket's
     * result. Target selection matches sendCBRequest: ip and pool use that pair, pool alone uses
     * the prd's first registered ip, and neither picks a random reqSource of "apiName-prd-setup",
     * with setup defaulting to "default". An ip without a pool throws, and failures record an
     * error and are rethrown.
     */
    public static boolean sendCBNotifyDataToAPI(String apiName, String prd, String setup, String ip, String poolName, String data, int dataType) throws Exception {
        if (!WCPDispatcher.isInitialized()) {
            throw new Exception("WCP not Initialized-sendCBRequest");
        }
        boolean result = false;
        try {
            String reqSource = null;
            WCPPacket packet = WCPPacketizer.getPacketFromData(-1, 4, 0, null, dataType, data);
			StringBuilder sourceName = new StringBuilder();
        	sourceName.append(apiName);
        	sourceName.append("-");
        	sourceName.append(prd);
        	sourceName.append("-");
        	sourceName.append(CommonUtil.isEmpty(setup) ? "default" : setup);
			String source = sourceName.toString();
			try {
				if (ip != null && poolName != null) {// REQUEST FOR SPECIFIC POOL SPECIFIC IP
                    reqSource = getRequestSource("api", apiName, prd, setup, ip, poolName);
				} else if (ip == null && poolName != null) {// REQUEST FOR SPECIFIC POOL ANY IP
					reqSource = getRequestSource("api", apiName, prd, setup, getRemoteIp(prd), poolName);
				} else if (ip == null && poolName == null) {// REQUEST FOR ANY POOL ANY IP
					reqSource = getRandomReqSource(source);
				} else {
					throw new Exception("Invalid sendCBNotifyData params. apiName=" + apiName + " prd=" + prd + " setup=" + setup + " remoteIp=" + ip + " poolName=" + poolName);
                }
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Error while constructing reqSource. apiName=" + apiName + " prd=" + prd +  " setup=" + setup + " ip=" + ip + " poolName=" + poolName, e);
				throw e;
			}
			result = writePacket("api", reqSource, packet);
        } catch (Exception ex) {
			logger.info("Exception - WCPSessionManager sendCBNotifyData apiName=" + apiName + " prd=" + prd + " setup=" + setup + " ip=" + ip + " poolName=" + poolName + " errMsg=" + ex.getMessage());
            StatsDB.recordError(
                ComponentConstants.WCP_ENUM.getModuleCode(),
                ComponentConstants.WCP_ENUM.SEND_CB_NOTIFY_FAILED.getErrorCode(),
                1
            );
            throw ex;
        }
		return result;
    }

	/**
	 * Builds "uri|apiName-prd-setup|remoteIp|poolName", e.g. "api|chat-us-default|ipA|p1" when
	 * setup is empty; it must equal a registered reqSource string, since writePacket looks it up
	 * exactly.
	 */
	private static String getRequestSource(String wcpApiUri, String apiName, String prd, String setup, String remoteIp, String poolName) {
		StringBuilder reqSource = new StringBuilder();
		reqSource.append(wcpApiUri);				// api uri
		reqSource.append("|");
		reqSource.append(apiName);
		reqSource.append("-");
		reqSource.append(prd);
		reqSource.append("-");
		reqSource.append(CommonUtil.isEmpty(setup) ? "default" : setup);
		reqSource.append("|");
		reqSource.append(remoteIp);
		reqSource.append("|");
		reqSource.append(poolName);
		return reqSource.toString();
    }

	/**
	 *
	 * @param source - apiName-prd-setup
	 * @return - random reqSource
	 * @throws Exception
	 */
	private static String getRandomReqSource(String source) throws Exception {
		// Looks up the lower-cased source and picks an index in [0, size) with SecureRandom; a
		// single entry is returned directly. Since a reqSource appears once per session, a list
		// [r1, r1, r2] picks r1 two times in three. An empty or missing list throws.
		ArrayList<String> reqSourceList = prdReqSourceMap.get(source.toLowerCase());
		if (CommonUtil.isEmpty(reqSourceList)) {
			throw new Exception("No valid reqSource found. reqSourceList is empty. source=" + source);
		}
        int minValue = 0;
        int randomIndex = 0;
        int maxValue = reqSourceList.size();
        if (maxValue > 1) {
            randomIndex = minValue + random.nextInt(maxValue - minValue);
        }
		return reqSourceList.get(randomIndex);
    }

	/**
	 *
	 * @param prd
	 * @return - first remoteIp registered for the prd
	 */
    protected static String getRemoteIp(String prd) {
        // Upper-cases the prd and returns the ip at index 0 of its list, the first added, or null
        // when the prd has no list.
        prd = prd.toUpperCase();
        if (prdRemoteipMap.containsKey(prd)) {
            return prdRemoteipMap.get(prd).get(0);
        }
        return null;
    }

	/**
	 * Processes tracker ids of the form "source@reqId@expiry". Expired ones lose their future,
	 * which receives a timeout response, and their tracker entry; others are touched again to stay
	 * tracked. An exception stops the loop for the remaining ids, and the result is always true.
	 */
	public static boolean invalidateWCPCBRequest(ArrayList<Object> list) {
		try {
			Iterator<Object> itr = list.iterator();
			while (itr.hasNext()) {
				String id = (String)itr.next();	// source@reqId@expiryTime
				String[] splt = id.split("@");
                long expTime = Long.parseLong(splt[2]);
                if (System.currentTimeMillis() > expTime) {
					WCPFuture future = removeWCPFutureObj(splt[1]);
				if (future != null) {
                    WCPResponse response = new WCPResponse(null, null);
                    response.setResponseCode(WCPConstants.REQUEST_TIMEOUT_CODE);
                    response.setResponseStr("request_timeout");
						future.setResponse(response);
						logger.info("WCPCBRequest Canceled due to timeout. reqid=" + splt[1]);
				}
					WCPCBReqTimeOutListener.TRACKER.remove(expTime, id);
				} else {
					WCPCBReqTimeOutListener.TRACKER.touch(expTime, id);
				}
			}
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "NSERR--> Error while invalidating WCPCBRequest. " + list, ex);
		}
		return true;
	}

	public static WCPFuture removeWCPFutureObj(String reqid) {
		return wcpCBRequestMap.remove(reqid);
    }

	public static WCPFuture getWCPFutureObj(String reqid) {
		return wcpCBRequestMap.get(reqid);
    }

	/**
	 * Expired when the third "@" part, read as epoch milliseconds, is in the past; an id that
	 * cannot be parsed counts as expired.
	 */
	public static boolean isWCPCBReqExpired(String id) {
		try {
			String[] splt = id.split("@");
			long expTime = Long.parseLong(splt[2]);
			if (System.currentTimeMillis() > expTime) {
				return true;
			}
			return false;
		} catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while checking isWCPCBReqExpired", e);
            return true;
        }
    }

	/**
	 * Valid only when not yet expired and the reqId is still pending; parse failures give false.
	 */
	public static boolean isValidCBRequest(String id) {
		try {
			String[] splt = id.split("@");
			long expTime = Long.parseLong(splt[2]);
			if (System.currentTimeMillis() > expTime) {
				return false;
			}
			return wcpCBRequestMap.containsKey(splt[1]);
	    } catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in isValidRequest", e);
		}
		return false;
	}

	/**
	 * id is the "reqSource@sid@reqid" form written by writePacket. A type-15 packet for a still
	 * pending reqid is queued to the response handler under its reqSource; other packet types are
	 * ignored, and an unknown reqid is only logged. The future stays in wcpCBRequestMap here.
	 */
	public static void receiveCBResponse(String id, WCPPacket packet) {
		String[] data = id.split("@");
        String reqSource = data[0];
		String sid = data[1];
		String reqid = data[2];
		if (wcpCBRequestMap.get(reqid) != null) {
			try {
				if (packet != null && packet.getPacketType() == 15) {
					cbResponseHandler.putData(reqSource, packet);
				}
			} catch (Exception ex) {
				logger.log(Level.SEVERE, "[Exception - processWCPCBRequestData][" + reqSource + "][" + ex.getMessage() + "]", ex);
			}
		} else {
			logger.info("[WCP][No WCPFutureObject WCPCBRequest][" + reqSource + "][" + sid + "][" + reqid + "]");
		}
		return;
	}

	public static boolean isInitialised() {
		return initialized;
	}
	public static long getCBResponseHandlerQueueSize() {
		return cbResponseHandler.getQueueSize();
	}
	/**
	 * True once any api stream has registered; the uri entry is not removed by unRegisterStream,
	 * so this stays true after all api sessions close.
	 */
	public static boolean hasAPIConnections() {
		return newUriMap.containsKey("api");
	}
	
	/**
	 * Overrides the fast flag without changing blockInfo; false turns off doBlock checks even
	 * while entries exist, and the next addBlockInfo sets it again.
	 */
	public static void setBlockStatus(boolean blockStatus) {
		isBlocked = blockStatus;
	}	
	
	/**
	 * Sums sids over all ips and pools under source "idbserver-main" of the "idb" uri; 0 when that
	 * source is absent, and -1 when the lookup fails, as when no "idb" uri exists.
	 */
	public static int getIDBSessionCount() {
		int sessions = 0;
		try {
			NewWCPServerSessionMap serverSessionMap = newUriMap.get("idb");
			if(!serverSessionMap.overAllMap.containsKey("idbserver-main")) {
				logger.log(Level.INFO, "HB--> getIDBSessionCount. No IDB Sessions found");
				return 0;
			}
			for(String domain:serverSessionMap.overAllMap.get("idbserver-main").keySet()) {
				for(String poolName:serverSessionMap.overAllMap.get("idbserver-main").get(domain).keySet()) {
					sessions +=	serverSessionMap.overAllMap.get("idbserver-main").get(domain).get(poolName).size(); 
				}
			}
		} catch(Exception e) {
			logger.log(Level.SEVERE, "Exception while getting getIDBSessionCount", e);
			return -1;
		}
		return sessions;
	}
	
	/**
	 * Returns the live ip to pool to sid map for "idbserver-main", or null when that source is
	 * absent or the lookup fails.
	 */
	protected static ConcurrentHashMap<String,ConcurrentHashMap<String,ConcurrentHashMap<String,Long>>> getIDBSessionsMap(){		
		try {
			NewWCPServerSessionMap serverSessionMap = newUriMap.get("idb");
			if(!serverSessionMap.overAllMap.containsKey("idbserver-main")) {
				logger.log(Level.INFO, "HB--> getIDBSessionsMap. No IDB Sessions found");
				return null;
			}
			return serverSessionMap.overAllMap.get("idbserver-main");
		} catch(Exception e) {
			logger.log(Level.SEVERE, "Exception while getting getIDBSessionsMap", e);
			return null;
		}		
	}
	/**
	 * First non-null validator wins; later or null registrations return false.
	 */
	public static boolean registerBundleValidator(WCPBundleValidator bundlevalidator) {
        if (bundlevalidator == null) {
            logger.info("WCPERR--> bundleValidator is null");
            return false;
        }
        if (null == bundleValidator) {
            bundleValidator = bundlevalidator;
            logger.info("HB--> bundleValidator registered successfully");
            return true;
        } else {
            logger.info("WCPERR--> registering bundleValidator failed, Already Registered.");
        }
        return false;
    }
}
