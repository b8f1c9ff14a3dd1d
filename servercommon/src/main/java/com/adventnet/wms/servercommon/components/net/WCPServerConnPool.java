/*
 * Keeps a pool of outbound WCP connections from this server to a set of remote peers and sends
 * packets to them through disk-backed queues. State is split across maps: ip to position
 * (seedsMap), ip to session ids (ipSidMap), sid to connection (sidConnMap), and position to
 * BufferedQueue (positionQueueMap). A send never writes to a socket itself; it picks a target ip,
 * adds the packet to that ip's position queue, and each connection is built over that queue. The
 * pool opens more connections for an ip when its queue backlog grows past connections times
 * maxDataPerConn. Request calls register a WCPFuture under a per-pool id and a timeout-tracker
 * entry before queuing, and incoming response, meta, notify and IDB packets are passed to handler
 * threads. manageConnections swaps in a new seeds map, closes connections to removed ips and
 * drains queues whose position disappeared.
 */
package com.adventnet.wms.servercommon.components.net;

import com.adventnet.wms.common.CommonUtil;
import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.nioclient.http.ContextManager;
import com.adventnet.wms.servercommon.LockManager;
import com.adventnet.wms.servercommon.components.constants.ComponentConstants;
import com.adventnet.wms.servercommon.components.net.callback.BroadcastResponceCBListener;
import com.adventnet.wms.servercommon.components.net.callback.WCPBrdCstCBListnr;
import com.adventnet.wms.servercommon.components.net.callback.WCPCBMetaHandler;
import com.adventnet.wms.servercommon.components.net.callback.WCPCBNotifyHandler;
import com.adventnet.wms.servercommon.components.net.callback.WCPIDBCBListener;
import com.adventnet.wms.servercommon.components.net.callback.WCPIDBCBNotifyHandler;
import com.adventnet.wms.servercommon.components.net.callback.WCPResponseCBListener;
import com.adventnet.wms.servercommon.components.net.callback.WCPResponseHandler;
import com.adventnet.wms.servercommon.components.net.connection.WCPBIOClientConn;
import com.adventnet.wms.servercommon.components.net.connection.WCPConnection;
import com.adventnet.wms.servercommon.components.net.connection.WCPNIOClientConn;
import com.adventnet.wms.servercommon.components.net.security.ServerAccessTokenProviderImpl;
import com.adventnet.wms.servercommon.components.net.servlet.WCPBroadcastFuture;
import com.adventnet.wms.servercommon.components.net.servlet.WCPFuture;
import com.adventnet.wms.servercommon.components.net.servlet.WCPRequest;
import com.adventnet.wms.servercommon.components.net.servlet.WCPResponse;
import com.adventnet.wms.servercommon.components.net.stats.WCPStats;
import com.adventnet.wms.servercommon.components.net.timeoutlistener.WCPReqTimeOutListener;
import com.adventnet.wms.servercommon.components.net.util.LimitedQueue;
import com.adventnet.wms.servercommon.components.net.util.WCPConstants;
import com.adventnet.wms.servercommon.components.net.util.WCPPacket;
import com.adventnet.wms.servercommon.components.net.util.WCPPacketizer;
import com.adventnet.wms.servercommon.components.net.util.WCPSessionIDGenerator;
import com.adventnet.wms.servercommon.components.net.util.WCPUtil;
import com.adventnet.wms.servercommon.components.queue.BQInventory;
import com.adventnet.wms.servercommon.components.queue.BufferedQueue;
import com.adventnet.wms.servercommon.components.security.AccessTokenProvider;
import com.adventnet.wms.servercommon.dc.DC;
import com.adventnet.wms.servercommon.grid.DistributionManager;
import com.adventnet.wms.servercommon.stats.influx.StatsDB;
import com.adventnet.wms.servercommon.util.WMSUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Every map is a Hashtable, so single get or put calls are synchronized, but check-then-act
 * sequences rely on extra monitors: the static per-ip lock in createConnection, the ip's sid list
 * in removeConnFromPool and closeUnapprovedConns, and the position String in the send paths.
 */
public class WCPServerConnPool {

    private static Logger logger = Logger.getLogger(WCPServerConnPool.class.getName());
    /**
     * The lock manager is static, so it is shared by every pool in the JVM. Two pools that open
     * connections to the same ip therefore wait on the same per-ip lock.
     */
    private static LockManager connectionLock = new LockManager();
    /**
     * This holds the seed count taken at construction or at the last manageConnections. Round
     * robin uses it as its wrap limit, and on-demand ips added by sendPacket do not change it.
     */
    private int seedsCount = 0;
    /**
     * Maps each remote ip to its position string. Queues are keyed by position, so the position,
     * not the ip, decides where queued data lives.
     */
    private Hashtable<String, String> seedsMap;
    /**
     * Maps each ip to the sids of its regular connections. The list object also serves as the
     * monitor for removals and bulk closes, and a missing entry means the ip has no connection
     * yet.
     */
    private Hashtable<String, ArrayList<String>> ipSidMap;
    /**
     * Maps each sid to its regular connection. Drain connections are kept apart in drainConnMap,
     * so counts and lookups here never include them.
     */
    private Hashtable<String, WCPConnection> sidConnMap;
    private Hashtable<String, BufferedQueue> positionQueueMap;
    /**
     * Drain connections and their queues are keyed by the drain sid. removeConnFromPool checks
     * these maps only after finding that the sid is not a regular connection.
     */
    private Hashtable<String, WCPConnection> drainConnMap;
    private Hashtable<String, BufferedQueue> drainQueueMap;
    /**
     * Counts, for each ip, the packets queued since getBqStats last read and reset the counter.
     */
    private Hashtable<String, AtomicLong> bqStats;
    /**
     * A bounded history of rate samples for each ip, fed by setAvgRatePerConn and averaged by
     * getAvgRatePerConn.
     */
    private Hashtable<String, LimitedQueue<Long>> avgRatePerConn;
    /**
     * The four handlers are created and started in initMaps. Incoming packets are passed to them
     * with putData and processed on their own threads.
     */
    private WCPCBMetaHandler metaHandler;
    private WCPCBNotifyHandler callbackHandler;
    private WCPResponseHandler responseHandler;
    private WCPIDBCBNotifyHandler idbCallBackHandler;

    /**
     * This listener is set only by the config constructor, and processIDBNotifyPackets refuses
     * packets while it is null.
     */
    private WCPIDBCBListener idbCBListener = null;
    /**
     * This counter is incremented for every regular or drain connection that is built and passed
     * to its constructor. It is never decremented in this class.
     */
    private AtomicInteger connectionCount = new AtomicInteger(0);

    private String poolName = null;
    private String serverType = null;
    private String remoteServerType = null;
    private String clusterName = null;
    private String context = null;
    private String uri = null;
    private int port = 0;
    /**
     * Holds the load-balancing technique read by the no-ip sendPacket overloads: "rr", "df" or
     * "ll".
     */
    private String lb_tech = null;
    /**
     * Sets the size of each new BufferedQueue and of the handler queues built in initMaps.
     */
    private int ipQueueSize = 0;
    private int minConnPerIp = 0;
    private int maxConnPerIp = 0;
    /**
     * The backlog allowed for each connection. An ip's queue limit is its connection count times
     * this value.
     */
    private int maxDataPerConn = 0;
    private int maxDataAddRetryCount = 0;
    private ArrayList<String> ipList = null;
    /**
     * The round-robin cursor into ipList, shared by both no-ip sendPacket overloads.
     */
    private AtomicInteger lb_rr_index = new AtomicInteger(0);
    /**
     * The "ll" choice is cached in lb_ll_ip and recomputed only when this timestamp is more than a
     * minute old. createConnections sets it to 0 to force a fresh choice.
     */
    private long lb_ll_lastValCalTime = 0l;
    private String lb_ll_ip = null;

    /**
     * This one counter per pool supplies the ids for sendRequest, forwardRequest and both
     * broadcast methods, so ids never repeat within a pool.
     */
    private AtomicLong wcpRequestId = new AtomicLong(0);
    /**
     * Maps request id to the future waiting for its response. An entry leaves on a failed send, on
     * removeWCPFutureObj, or on invalidateWCPRequest after a timeout.
     */
    private Hashtable<String, WCPFuture> wcpRequestMap;

    /**
     * When true, sendPacket accepts any ip and gives it an "od-" position of its own. A null
     * cluster name turns this on in both constructors.
     */
    private boolean onDemand = false;
    private boolean enableAR = false;
    private int arOpCode = -1;
    private boolean isCVDependent = false;
    private boolean handleAsBB = false;
    private boolean isSelfConnEnabled = true;
    private boolean forceCreateConnections = false;
    /**
     * Counts the packets dropped for each blocked ip. Entries are created on the first drop and
     * removed by unblockIP.
     */
    private HashMap<String, AtomicLong> blockedIPCount = new HashMap<>();
    private Set<String> blockedIP = new HashSet<>();
    private boolean isSSLBased = false;

    /**
     * The default provider is replaced by the config constructor and by
     * registerAccessTokenProvider.
     */
    private AccessTokenProvider accessTokenProvider = new ServerAccessTokenProviderImpl();

    /**
     * Only the config constructor sets this; the first constructor leaves it null.
     */
    private WCPConnPoolConfig conf;
    
    /**
     * Decides the connection class (NIO or blocking), the close style in closeConn, and whether
     * queues are registered with nioLoadBalancer.
     */
    private boolean isNIOClient = false;
    private WCPNIOLoadBalancer nioLoadBalancer = null;
    
    /**
     * These defaults come from WCPConfManager; the config constructor overwrites them from its
     * config.
     */
    private int nioReadBufferSize = WCPConfManager.getNIOReadBufferSize();
    private int nioSendBufferSize = WCPConfManager.getNIOSendBufferSize();
    private int nioReceiveBufferSize = WCPConfManager.getNIOReceiveBufferSize();

    /**
     * These thread counts are used only when isNIOClient is true, when initMaps passes them to
     * ContextManager.initialize.
     */
    private int nioNetEventMinThread = 1;
    private int nioNetEventMaxThread = 5;
    private int nioMinReadThread = 1;
    private int nioMaxReadThread = 5;
    private int nioMinWriteThread = 1;
    private int nioMaxWriteThread = 5;
    private int nioMinCBThread = 1;
    private int nioMaxCBThread = 5;

    private int nioMinHpCbThreadCount = 1;
    private int nioMaxHpCbThreadCount = 5;
    
    /**
     * This flag is only stored and reported here; no send path in this class reads it.
     */
    private boolean isPaused = false;

    /**
     * Builds a pool from explicit settings. isNIOClient stays false, so every connection is
     * blocking, and conf stays null. The constructor then runs initMaps and createConnections,
     * which opens one connection for each seed.
     */
    public WCPServerConnPool(String poolName, String serverType, String remoteServerType, String clusterName, Hashtable<String, String> seedsMap, String context,
            boolean enableAR, int arOpCode, String uri, int port, boolean handleAsBB, String lb_tech, int ipQueueSize, int ackQueueSize, int minConnPerIp,
            int maxConnPerIp, int maxDataPerConn, int maxDataAddRetryCount) throws Exception {
        this.poolName = poolName;
        this.clusterName = clusterName;
        // A pool with no cluster is named "direct" and made on-demand, so any ip gets a queue on
        // first send.
        if (this.clusterName == null) {
            this.clusterName = "direct";
            setOnDemand(true);
        }
        this.serverType = serverType;
        this.remoteServerType = remoteServerType;
        this.context = context;
        this.uri = uri;
        this.port = port;
        this.lb_tech = lb_tech;
        this.ipQueueSize = ipQueueSize;
        this.minConnPerIp = minConnPerIp;
        this.maxConnPerIp = maxConnPerIp;
        this.maxDataPerConn = maxDataPerConn;
        this.maxDataAddRetryCount = maxDataAddRetryCount;
        this.enableAR = enableAR;
        this.arOpCode = arOpCode;
        this.handleAsBB = handleAsBB;
        this.seedsMap = seedsMap;
        // A null seedsMap throws here, before any handler thread is started.
        this.seedsCount = seedsMap.size();

        // The maps and handler threads must exist before createConnections, which writes to
        // ipSidMap and positionQueueMap and builds connections that report back to this pool.
        initMaps();
        createConnections();
        logger.info("[WCP - New WCPServerConnPool Created][" + poolName + "] ClusterName=" + clusterName + " OnDemand=" + onDemand);
    }

    /**
     * Builds a pool from a config object and registers itself in that config with setConnPool. It
     * then copies the settings, including the NIO and thread-pool values the first constructor
     * leaves at their defaults.
     */
    public WCPServerConnPool(WCPConnPoolConfig info) throws Exception {
        this.conf = info;
        info.setConnPool(this);
        poolName = info.getPoolName();
        clusterName = info.getClusterName();
        if (this.clusterName == null) {
            this.clusterName = "direct";
            setOnDemand(true);
        }
        serverType = info.getServerType();
        remoteServerType = info.getRemoteServerType();
        context = info.getContext();
        uri = info.getURI();
        port = info.getPort();
        lb_tech = info.getLbTech();
        ipQueueSize = info.getIpQueueSize();
        minConnPerIp = info.getMinConnPerIp();
        isSSLBased = info.isSSLBased();
        isSelfConnEnabled = info.isSelfConnEnabled();
        // The config's token provider replaces the default set at the field.
        accessTokenProvider = info.getAccessTokenProvider();
        maxConnPerIp = info.getMaxConnPerIp();
        maxDataPerConn = info.getMaxDataPerConn();
        maxDataAddRetryCount = info.getMaxDataAddRetryCount();
        enableAR = info.getEnableAR();
        arOpCode = info.getArOpCode();
        idbCBListener = info.getIDBCBListener();
        handleAsBB = info.getHandleAsBB();
        seedsMap = info.getSeedsMap();
        // seedsMap may be null here; createConnections would then throw from the constructor.
        if (seedsMap != null)
            seedsCount = seedsMap.size();

        nioSendBufferSize = info.getNIOSendBufferSize();
        nioReceiveBufferSize = info.getNIOReceiveBufferSize();
        nioReadBufferSize = info.getNIOReadBufferSize();

        // isNIOClient and the thread counts must be set before initMaps, which reads them to
        // decide whether to start ContextManager and the NIO load balancer.
        this.isNIOClient = conf.isNIOClient();
        this.nioNetEventMinThread = conf.getNioNetEventMinThread();
        this.nioNetEventMaxThread = conf.getNioNetEventMaxThread();
        this.nioMinReadThread = conf.getNioMinReadThread();
        this.nioMaxReadThread = conf.getNioMaxReadThread();
        this.nioMinWriteThread = conf.getNioMinWriteThread();
        this.nioMaxWriteThread = conf.getNioMaxWriteThread();
        this.nioMinCBThread = conf.getNioMinCBThreadCount();
        this.nioMaxCBThread = conf.getNioMaxCBThreadCount();
        this.nioMinHpCbThreadCount = conf.getNioMinHpCbThreadCount();
        this.nioMaxHpCbThreadCount = conf.getNioMaxHpCbThreadCount();
        
        initMaps();
        createConnections();
        logger.info("[WCP - New WCPServerConnPool Created][" + poolName + "] ClusterName=" + clusterName + " OnDemand=" + onDemand);
    }

    /**
     * Creates fresh maps and starts the handler threads. It is called once from each constructor,
     * and calling it again would drop every connection and queue record. Each handler keeps its
     * data in its own directory under the WCP home, named by handler kind and then pool name.
     */
    private void initMaps() throws Exception {
        ipList = new ArrayList<>();
        bqStats = new Hashtable<>();
        ipSidMap = new Hashtable<>();
        sidConnMap = new Hashtable<>();
        drainConnMap = new Hashtable<>();
        avgRatePerConn = new Hashtable<>();
        drainQueueMap = new Hashtable<>();
        positionQueueMap = new Hashtable<>();
        wcpRequestMap = new Hashtable<>();
        
        // Only the config constructor can reach this branch with isNIOClient true, so conf is set
        // when the load balancer is built from it.
        if (isNIOClient) {
            ContextManager.initialize(poolName, nioNetEventMinThread, nioNetEventMaxThread, nioMinReadThread, nioMaxReadThread, nioMinWriteThread, nioMaxWriteThread, nioMinCBThread, nioMaxCBThread, nioMinHpCbThreadCount, nioMaxHpCbThreadCount);
            nioLoadBalancer = new WCPNIOLoadBalancer(conf, this);
            nioLoadBalancer.start();
        }

        metaHandler = new WCPCBMetaHandler(this);
        metaHandler.start();

        callbackHandler = new WCPCBNotifyHandler(this, WCPConfManager.getWCPHome() + "callback" + File.separator + poolName, poolName, ipQueueSize);
        callbackHandler.start();

        responseHandler = new WCPResponseHandler(this, WCPConfManager.getWCPHome() + "response" + File.separator + poolName, poolName, ipQueueSize);
        responseHandler.start();

        idbCallBackHandler = new WCPIDBCBNotifyHandler(this, WCPConfManager.getWCPHome() + "idbcallback" + File.separator + poolName, poolName, ipQueueSize);
        idbCallBackHandler.start();

    }

    /**
     * Opens one connection for each seed that has no sid list yet; seeds that already have one are
     * left alone. A failure for one ip is recorded as an error stat and swallowed, so the other
     * seeds still get their connection and the method does not throw for them.
     */
    private void createConnections() throws Exception {
        
        lb_ll_lastValCalTime = 0l;
        // ipList follows the Hashtable's key order. Round robin indexes into this list, so the
        // order of targets can change after each rebuild.
        ipList = new ArrayList<>(seedsMap.keySet());
        for (String ip : seedsMap.keySet()) {
            try {
                if (ipSidMap.get(ip) == null) {
                    createConnection(ip);
                }
            } catch (Exception ex) {
                StatsDB.recordError(ComponentConstants.WCP_ENUM.getModuleCode(), ComponentConstants.WCP_ENUM.CREATE_CONNECTIONS.getErrorCode(), 1);
                WCPStats.addErrorStats("EXCEPTION_IN_CREATE_CONNECTIONS", "[remoteIP : " + ip + "]");
            }
        }
    }

    public WCPConnPoolConfig getConnPoolConfig() {
        return this.conf;
    }

    /**
     * Example: old seeds {A:p1, B:p2} and new seeds {A:p1, C:p2}. B is removed and its connections
     * are closed. Because p2 is still a value in the new map, its queue stays in positionQueueMap,
     * and createConnections then connects C, whose createConnection finds the existing p2 queue.
     * With new seeds {A:p1} only, p2 has no owner, so drainQueue sends its backlog over a drain
     * connection to A.
     */
    public void manageConnections(Hashtable<String, String> newSeedsMap) throws Exception {

        logger.info("HB--> refereshSeeds. oldSeedsMap=" + seedsMap + " newSeedsMap=" + newSeedsMap +" poolName="+poolName);
        // Removed ips come from the ips that hold connections, plus old seeds whose connections
        // all closed but whose position still keeps a queue, so a seed that never got a
        // connection and has no queue is not treated as removed.
        List<String> removedIps = getRemovedIpsList(newSeedsMap, ipSidMap);
        logger.info("HB --> refereshSeeds. oldSeedsMap=" + seedsMap + " newSeedsMap=" + newSeedsMap + " removedIps=" + removedIps +" poolName="+poolName);
        for (String removedIp : removedIps) {
            logger.info("HB--> refereshSeeds. closing unapproved connections. ip=" + removedIp + " sidList=" + ipSidMap.get(removedIp) +" poolName="+poolName);
            if (ipSidMap.get(removedIp) != null)
                closeUnapprovedConns(ipSidMap.get(removedIp));
            // The position is read from the old seeds map, since the removed ip is absent from the
            // new one.
            String position = seedsMap.get(removedIp);
            if (CommonUtil.isEmpty(position)) {
                logger.info("HB --> refereshSeeds. removedIP=" + removedIp +" poolName="+poolName);
                continue;
            }
            // In NIO mode the removed position's queue is taken out of the load balancer before it
            // is drained or handed to a new owner.
            if (isNIOClient)
                nioLoadBalancer.removeQueue(positionQueueMap.get(position));

            // A removed ip whose position is taken over by another ip in the new seeds keeps its
            // queue, so the new owner picks up the backlog; only a position that vanished entirely
            // is drained.
            if (!newSeedsMap.containsValue(position)) {
                drainQueue(removedIp, newSeedsMap);
            } else {
                logger.info("HB--> drain skipped for position=" + seedsMap.get(removedIp) + " seedsMap=" + seedsMap + " newSeedsMap=" + newSeedsMap +" poolName="+poolName);
            }
        }

        // The seeds map is swapped only after removed connections are handled, because
        // closeUnapprovedConns and drainQueue still look up positions in the old map.
        seedsMap = newSeedsMap;
        this.seedsCount = newSeedsMap.size();
        // Only ips with no sid list get a connection here; existing connections stay as they are.
        createConnections();
    }

    /**
     * Swaps the provider used by getAccessToken. The new provider is stored before the log line
     * calls getClass on it.
     */
    public void registerAccessTokenProvider(AccessTokenProvider accessTokenProvider) {
        this.accessTokenProvider = accessTokenProvider;
        logger.log(Level.INFO, "registerAccessTokenProvider {0}", new Object[]{accessTokenProvider.getClass()});
    }

    /**
     * Returns false and leaves the flag unchanged on an on-demand pool. Once the flag is set, the
     * WCPPacket send path stamps each packet with the cluster's current version; the byte[] path
     * does not.
     */
    public boolean setCVDependency(boolean isCVDependent) {
        if (isOnDemand()) {
            logger.warning("WCPWARN--> Cannot set Cluster version dependent in OnDemand ConnPool=" + poolName);
            return false;
        }
        this.isCVDependent = isCVDependent;
        return true;
    }

    /**
     * These setters pass thread-pool sizes on to one handler. They synchronize on the pool
     * instance, so resizes of different handlers also wait for one another.
     */
    public synchronized void setCallBackHandlerPoolSize(int corePoolSize, int maximumPoolSize) {
        callbackHandler.setPoolSize(corePoolSize, maximumPoolSize);
    }

    public synchronized void setCallBackHandlerCorePoolSize(int corePoolSize) {
        callbackHandler.setCorePoolSize(corePoolSize);
    }

    public synchronized void setCallBackHandlerMaxPoolSize(int maximumPoolSize) {
        callbackHandler.setMaximumPoolSize(maximumPoolSize);
    }

    public synchronized void setResponseHandlerPoolSize(int corePoolSize, int maximumPoolSize) {
        responseHandler.setPoolSize(corePoolSize, maximumPoolSize);
    }

    public synchronized void setResponseHandlerCorePoolSize(int corePoolSize) {
        responseHandler.setCorePoolSize(corePoolSize);
    }

    public synchronized void setResponseHandlerMaxPoolSize(int maximumPoolSize) {
        responseHandler.setMaximumPoolSize(maximumPoolSize);
    }

    public synchronized void setIDBCallBackHandlerPoolSize(int corePoolSize, int maximumPoolSize) {
        idbCallBackHandler.setPoolSize(corePoolSize, maximumPoolSize);
    }

    public synchronized void setIDBCallBackHandlerCorePoolSize(int corePoolSize) {
        idbCallBackHandler.setCorePoolSize(corePoolSize);
    }

    public synchronized void setIDBCallBackHandlerMaxPoolSize(int maximumPoolSize) {
        idbCallBackHandler.setMaximumPoolSize(maximumPoolSize);
    }

    /**
     * Adds at most one regular connection for an ip while holding the shared per-ip lock.
     * Refusals, when the ip is not a seed in blocking mode or already has maxConnPerIp sids, only
     * record an error stat and return normally. Callers such as sendPacket therefore cannot tell a
     * refusal from success. Example: with maxConnPerIp 3 and an ip that holds 3 sids, the call
     * returns without adding anything.
     */
    private void createConnection(String ip) throws Exception {
        
        try {

            // The lock object comes from the static LockManager and is keyed by ip alone, so the
            // same ip in different pools shares it.
            synchronized (connectionLock.lock(ip)) {

                // In blocking mode an ip must be a seed; in NIO mode this check is skipped.
                if (!this.isNIOClient && seedsMap.get(ip) == null) {
                    logger.info("[WCP][createConnection] failed. Ip not present in the seedsMap. poolName=" + poolName + " Ip=" + ip + " seedsMap=" + seedsMap);
                    StatsDB.recordError(ComponentConstants.WCP_ENUM.getModuleCode(), ComponentConstants.WCP_ENUM.CREATE_CONNECTION_FAILED.getErrorCode(), 1);
                    WCPStats.addErrorStats("CREATE_CONNECTION_FAILED", "[remoteIP : " + ip + "]");
                    return;
                }

                if (ipSidMap.get(ip) != null && ipSidMap.get(ip).size() >= maxConnPerIp) {
                    logger.info("[WCP][createConnection] failed. max connection limit reached. poolName=" + poolName + " Ip=" + ip + " connections=" + ipSidMap.get(ip).size());
                    StatsDB.recordError(ComponentConstants.WCP_ENUM.getModuleCode(), ComponentConstants.WCP_ENUM.CREATE_CONNECTION_FAILED_MAX_LIMIT_REACHED.getErrorCode(), 1);
                    WCPStats.addErrorStats("CREATE_CONNECTION_FAILED_MAX_LIMIT_REACHED", "[remoteIP : " + ip + "]");
                    return;
                }

                ArrayList<String> sidList = null;
                // The first connection for an ip creates its sid list, sized to maxConnPerIp.
                if (ipSidMap.get(ip) == null) {
                    sidList = new ArrayList<>(maxConnPerIp);
                    ipSidMap.put(ip, sidList);
                }

                sidList = ipSidMap.get(ip);
                String sid = WCPSessionIDGenerator.getSid();
                // Each call adds at most one sid; the earlier size check keeps one ip at
                // maxConnPerIp sids or fewer.
                if (!sidList.contains(sid)) {
                    sidList.add(sid);
                }
                ipSidMap.put(ip, sidList);

                WCPConnection conn = null;
                try {

                    String ipPosition = seedsMap.get(ip);
                    if (ipPosition == null) {
                        logger.warning("WCPUNKNOWN--> Error inside createConnection. poolName=" + poolName);
                    }

                    // Queues are keyed by position, not by ip, so an ip that later takes over a
                    // position reuses the queue and any data still in it.
                    if (positionQueueMap.get(ipPosition) == null) {
                        // Each queue lives under the WCP home, in a folder for the pool, and is
                        // named by position. It is registered with the owning pool and ip as its
                        // label.
                        BufferedQueue bq = new BufferedQueue(WCPConfManager.getWCPHome() + poolName + File.separator + ipPosition, ipPosition, ipQueueSize, false,
                                "WCP", poolName + "-" + ip);
                        positionQueueMap.put(ipPosition, bq);
                    }

                    // A queue that already holds data, for example one reused from an earlier
                    // owner of the position, is given to the NIO load balancer at once so its
                    // backlog is served.
                    if (isNIOClient && !positionQueueMap.get(ipPosition).isEmpty()) {
                        nioLoadBalancer.addQueue(ip, positionQueueMap.get(ipPosition));
                    }
                    
                    // Reports the queue size at the moment the connection is added.
                    WCPStats.addBQSize(serverType, remoteServerType, poolName, ip, positionQueueMap.get(ipPosition).size());

                    if (isNIOClient) {
                        // The connection counter is incremented as part of the constructor
                        // arguments, so it advances even if construction then fails.
                        conn = new WCPNIOClientConn(serverType, remoteServerType, poolName, clusterName, ip, sid, this, positionQueueMap.get(ipPosition), connectionCount.incrementAndGet());
                        // In NIO mode each new connection is followed by a 200 ms pause while this
                        // thread still holds the per-ip lock.
                        Thread.sleep(200);
                    } else
                        conn = new WCPBIOClientConn(serverType, remoteServerType, poolName, clusterName, ip, sid, this, positionQueueMap.get(ipPosition), connectionCount.incrementAndGet());

                } catch (Exception ex) {
                    // The sid was recorded before the connection object existed, so a failed
                    // construction must take it back out or the per-ip count would block later
                    // attempts.
                    ipSidMap.get(ip).remove(sid);
                    logger.log(Level.SEVERE, "WCPERR--> Error while creating WCP Connection ip=" + ip + " poolname=" +poolName+" isNIOConn"+isNIOClient, ex);
                    throw ex;
                }
                // Both branches store the connection under its sid, whatever isAlive reports.
                if (isNIOClient && conn.isAlive()) {
                    sidConnMap.put(sid, conn);
                } else {
                    sidConnMap.put(sid, conn);
                }
                logger.info("[WCP][New Connection added To ConnectionPool][" + poolName + "][" + clusterName + "][" + ip + "][" + sid + "][" + ipSidMap.get(ip).size() + "][" + maxConnPerIp + "]["+isNIOClient+"]");
            }
        } finally {
            // The per-ip lock is released in finally even on the early returns inside the
            // synchronized block.
            connectionLock.release(ip);
        }
    }

    /**
     * Takes a closed connection out of the pool by sid. A regular sid is removed from both maps,
     * and when it was the ip's last connection, the ip's empty queue is closed and the sid list
     * dropped. A drain sid closes its drain queue instead. An unknown sid, for example one
     * reported twice, is only logged.
     */
    public void removeConnFromPool(String ip, String sid) {

        if (sidConnMap.get(sid) != null) {

            // If the ip has no sid list, the method returns before touching sidConnMap, so the sid
            // stays in that map.
            ArrayList<String> sidList = ipSidMap.get(ip);
            if (sidList == null) {
                logger.info("WCPERR--> sidList is null. ip=" + ip + " sid=" + sid + " poolName=" + poolName);
                return;
            }

            // Removal is synchronized on the ip's sid list, the same object closeUnapprovedConns
            // locks, so the list is not changed while it is being walked.
            synchronized (sidList) {

                if (!sidList.remove(sid)) {
                    logger.info("WCPERR--> sid not present in the sidList. sid=" + sid + " sidList=" + sidList + " ip=" + ip + " poolaName=" + poolName);
                }
                sidConnMap.remove(sid);
                // When an ip's last connection goes, its queue is closed and unregistered only if
                // empty, so data still waiting is kept for a later connection.
                if (sidList.size() == 0) {
                    // For an ip that manageConnections already removed, the current seeds map has
                    // no position, so a queue kept for the position's new owner is not closed
                    // here.
                    String ipPosition = seedsMap.get(ip);
                    if (ipPosition != null && positionQueueMap.get(ipPosition) != null) {
                        BufferedQueue bq = positionQueueMap.get(ipPosition);
                        if (bq != null && bq.isEmpty()) {
                            bq.close();
                            positionQueueMap.remove(ipPosition);
                            BQInventory.unRegister(bq);
                            logger.info("HB --> removed from positionQueueMap. ipPosition=" + ipPosition);
                        }
                    }
                    // Removing the ip's entry makes the next send or createConnections treat the
                    // ip as unconnected and open a new connection.
                    ipSidMap.remove(ip);
                }
                logger.info("[WCP][Closed Connection Removed From ConnectionPool][" + poolName + "][" + clusterName + "][" + ip + "][" + sid + "]");
            }
        } else if (drainConnMap.get(sid) != null) {
            drainConnMap.remove(sid);
            // The drain queue was already taken out of positionQueueMap by drainQueue, so closing
            // it here affects no regular connection.
            drainQueueMap.remove(sid).close();
            logger.info("[WCP][Drain Connection Closed][" + poolName + "][" + clusterName + "][" + ip + "][" + sid + "]");
        } else {
            logger.warning("WCPUNKNOWN--> Invalid sid inside removeConnFromPool. ip=" + ip + " sid=" + sid);
        }
    }

    /**
     * Example: ipSidMap holds {A, B}, old seeds are {A, B, C}, and C has no sid list but its
     * position still has a queue, so the candidates are {A, B, C}. With new seeds {A, C}, the
     * result is [B].
     */
    private List<String> getRemovedIpsList(Hashtable<String, String> newSeedsMap, Hashtable<String, ArrayList<String>> ipSidMap) {

        List<String> removedIpsList = new ArrayList<>(ipSidMap.keySet());
        for (String ip : seedsMap.keySet()) {
            if (ipSidMap.get(ip) == null && positionQueueMap.get(seedsMap.get(ip)) != null) {
                removedIpsList.add(ip);
            }
        }
        removedIpsList.removeAll(newSeedsMap.keySet());
        return removedIpsList;
    }

    /**
     * Closes every connection listed for a removed ip through closeConn, holding the list's
     * monitor for the whole walk so removeConnFromPool cannot change the list at the same time. A
     * failure on one sid is counted and the loop goes on to the next.
     */
    private void closeUnapprovedConns(ArrayList<String> sidList) {
        try {
            if (CommonUtil.isEmpty(sidList)) {
                logger.warning("WCP_ERR--> sidList is empty. inside closeUnapprovedConns. sidList=" + sidList);
            }
            // A null sid list makes this synchronized throw, and the outer catch only logs it.
            synchronized (sidList) {
                if (CommonUtil.isEmpty(sidList)) {
                    logger.warning("HB--> sidList is empty. inside closeUnapprovedConns. sidList=" + sidList);
                }
                for (String sid : sidList) {
                    try {
                        logger.log(Level.INFO, "HB--> Closed Unapproved Connection sid={0} poolname={1} remoteServerType={2} serverType={3}", new Object[]{sid, poolName, remoteServerType, serverType});
                        // A sid with no entry in sidConnMap gives null, which closeConn ignores.
                        closeConn(this.sidConnMap.get(sid), "UnapprovedConn");
                    } catch (Exception ex) {
                        StatsDB.recordError(ComponentConstants.WCP_ENUM.getModuleCode(), ComponentConstants.WCP_ENUM.CLOSE_UN_APPROVED_CONNECTION.getErrorCode(), 1);
                        WCPStats.addErrorStats("CLOSE_UN_APPROVED_CONNECTION", "[sid : " + sid + "][exception : " + ex.getMessage() + "]");
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "[Exception - closeUnapprovedConns][" + poolName + "][" + sidList + "]", e);
        }
    }

    /**
     * Records the reason on the connection before closing it, and does nothing for a null
     * connection.
     */
    private void closeConn(WCPConnection conn, String reason) throws Exception {
        if (conn == null) {
            return;
        }
        conn.setCloseReason(reason);
        // NIO connections are only flagged for manual close, while blocking connections are closed
        // at once.
        if (isNIOClient)
            conn.setManualClose();
        else
            conn.close();
    }

    /**
     * Unlike closeConn, this closes the connection immediately even in NIO mode.
     */
    private void closeUnnecessaryConn(WCPConnection conn, String reason) throws Exception {
        if (conn == null) {
            return;
        }
        conn.setCloseReason(reason);
        conn.close();
    }

    /**
     * Example: an id of the form prefix@ip@sid@reqid gives ip, sid and reqid in parts 1 to 3, and
     * part 0 is ignored. Only the presence of the future is checked here; the future stays in
     * wcpRequestMap, and the packet goes to the response handler with the ip.
     */
    public void receiveResponse(String id, WCPPacket packet) {

        // The id is split on "@", and parts 1 to 3 must be ip, sid and request id; fewer parts
        // throw an index error.
        String[] data = id.split("@");
        String ip = data[1];
        String sid = data[2];
        String reqid = data[3];

        // A response whose future has already timed out or been removed is only logged.
        if (wcpRequestMap.get(reqid) != null) {
            try {
                // Only packet type 8 goes to the response handler; other types with a known id are
                // dropped without a log.
                if ((packet != null) && (packet.getPacketType() == 8)) {
                    responseHandler.putData(poolName, ip, packet);
                }
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "[Exception - processWCPData][" + poolName + "][" + ip + "][" + ex.getMessage() + "]", ex);
            }
        } else {
            logger.info("[WCP][No WCPFutureObject][" + poolName + "][" + clusterName + "][" + ip + "][" + sid + "][" + reqid + "]");
        }
    }

    /**
     * Each shorter overload fills the missing arguments with null and ends at the seven-argument
     * form. A null ip lets lb_tech choose a seed, and a non-null dcName sends through the inter-DC
     * dispatcher instead.
     */
    public WCPFuture sendRequest(WCPRequest req, WCPResponseCBListener listener, boolean isFrwdRequest, String dcName) throws Exception {
        return sendRequest(req, listener, isFrwdRequest, dcName, null, null);
    }

    public WCPFuture sendRequest(WCPRequest req, WCPResponseCBListener listener, boolean isFrwdRequest, String dcName, String rkey, String cluster)
            throws Exception {
        return sendRequest(req, listener, null, isFrwdRequest, dcName, rkey, cluster);
    }

    public WCPFuture sendRequest(WCPRequest wcpRequest, WCPResponseCBListener listener, String ip, boolean isFrwdRequest, String dcName) throws Exception {
        return sendRequest(wcpRequest, listener, ip, isFrwdRequest, dcName, null, null);
    }

    /**
     * Registers a future for the request, builds a packet from a small routing header plus the
     * serialized request, and sends it by DC, by load balancing, or to the given ip, in that order
     * of precedence. The return value is the future on success or null on failure, so callers must
     * check for null rather than expect an exception.
     */
    public WCPFuture sendRequest(WCPRequest wcpRequest, WCPResponseCBListener listener, String ip, boolean isFrwdRequest, String dcName, String rkey, String cluster)
            throws Exception {

        // Request ids come from one counter for each pool, and the same id keys wcpRequestMap, the
        // header and the timeout tracker entry.
        String reqId = Long.toString(wcpRequestId.incrementAndGet());
        Hashtable<String, String> header = new Hashtable<>();
        header.put("reqid", reqId);
        header.put("uri", wcpRequest.getURI());
        WCPFuture future = null;
        if (isFrwdRequest) {
            // A forwarded request is copied with the original URI and headers. The copy keeps the
            // original timeout when one is set (not -1), and keeps an origin time set by an
            // earlier hop; only a request without one gets the current time.
            WCPRequest frwdRequest = new WCPRequest(wcpRequest.getURI(), wcpRequest.getHeaders(), null, null);
            if (wcpRequest.getTimeOutInMillis() != -1) {
                frwdRequest.setTimeOutInMillis(wcpRequest.getTimeOutInMillis());
            }
            if (wcpRequest.getOriginTime() != -1) {
                frwdRequest.setOriginTime(wcpRequest.getOriginTime());
            } else {
                frwdRequest.setOriginTime(System.currentTimeMillis());
            }
            ArrayList<String> frwdIps = null;
            // A forwarded request carries the whole hop path. The first entry is the original
            // sender, and this server's ip is added on each hop.
            frwdRequest.addHeader("x-isforward-request", String.valueOf(true));
            // Example: on the first hop from sender R through this server S, the path becomes [R,
            // S] and the origin header is R. When the next server T forwards it, the path becomes
            // [R, S, T] and the origin stays R.
            if (WCPUtil.isNull(frwdRequest.getHeader("x-request-path"))) {
                frwdIps = new ArrayList<>();
                frwdIps.add(wcpRequest.getRemoteIp());
            } else {
                frwdIps = (ArrayList<String>) HttpDataWraper.getObject(frwdRequest.getHeader("x-request-path"));
            }
            frwdIps.add(WCPConfManager.getServerIp());
            frwdRequest.addHeader("x-request-path", HttpDataWraper.getString(frwdIps));
            frwdRequest.addHeader("x-request-origin-ip", frwdIps.get(0));
            frwdRequest.addHeader("x-wcp-reqid", reqId);
            frwdRequest.setDestinationIp(ip);
            frwdRequest.setReqId(reqId);
            WCPStats.addWCPForwardRequests(serverType, remoteServerType, clusterName, poolName, wcpRequest.getRemoteIp(), ip, wcpRequest.getURI(),
                    frwdIps.toString(),reqId);
            // The future for a forwarded request holds the copy, and the extra true flag marks it
            // as a forward. invalidateWCPRequest uses that mark to only log the request on
            // timeout.
            future = new WCPFuture(frwdRequest, null, listener, poolName, true);
        } else {
            if (ip != null) {
                wcpRequest.setDestinationIp(ip);
            }
            wcpRequest.addHeader("x-wcp-reqid", reqId);
            wcpRequest.setReqId(reqId);
            wcpRequest.setOriginTime(System.currentTimeMillis());
            future = new WCPFuture(wcpRequest, null, listener, poolName);
        }
        // These routing headers, and the tracker entry below, use the expiry and origin time of
        // the caller's request, not of the forward copy.
        header.put("x-wcp-req-exp-time", String.valueOf(wcpRequest.getExpiryTime()));
        header.put("x-wcp-req-origin-time", String.valueOf(wcpRequest.getOriginTime()));
        // A request with both an rkey and a URI also carries its timeout and expiry as headers.
        // forwardRequest reads these same "requestimeout" and "expirytime" names when a packet is
        // forwarded again.
        if(!CommonUtil.isEmpty(wcpRequest.getRKey()) && !CommonUtil.isEmpty(wcpRequest.getURI())){
            header.put("rkey", wcpRequest.getRKey());
            header.put("uri", wcpRequest.getURI());
            header.put("startime", String.valueOf(System.currentTimeMillis()));
            header.put("requestimeout", String.valueOf(wcpRequest.getTimeOutInMillis()));
            header.put("expirytime", String.valueOf(wcpRequest.getExpiryTime()));
        }

        boolean result = false;
        try {
            // The future is registered and the timeout tracked before sending, so a response that
            // comes back quickly still finds it.
            wcpRequestMap.put(reqId, future);
            // The tracker key is pool@reqid@expiry; remove must build exactly the same string.
            WCPReqTimeOutListener.TRACKER.touch(wcpRequest.getExpiryTime(), poolName + "@" + reqId + "@" + wcpRequest.getExpiryTime());
            WCPPacket packet = WCPPacketizer.getPacketFromData(-1, 7, 0, header, -1, wcpRequest.getReqAsData());
            // A DC name takes precedence over an ip. The five-argument dispatcher call is used
            // only when an rkey or cluster is given.
            if (dcName != null) {
                if((rkey == null) && (cluster == null))
                    result = WCPDispatcher.sendPacketToIDB(dcName, packet, poolName);
                else
                    result = WCPDispatcher.sendPacketToIDB(dcName, packet, poolName, rkey, cluster);
            } else if (ip == null) {
                result = sendPacket(packet);
            } else {
                result = sendPacket(packet, ip);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error while sending WCPRequest. poolname=" + poolName, e);
        } finally {
            // On any failure to send, including an exception, the tracker entry and the future are
            // removed and null is returned instead of a future.
            if (!result) {
                WCPReqTimeOutListener.TRACKER.remove(wcpRequest.getExpiryTime(), poolName + "@" + reqId + "@" + wcpRequest.getExpiryTime());
                future = wcpRequestMap.remove(reqId);
                if (future != null) {
                    future.cancel(true);
                    future = null;
                }
            }
        }

        return future;
    }

    /**
     * Re-sends an already built packet to another peer under a fresh id from this pool. The
     * WCPRequest built here exists only to carry the timeout, expiry and destination for the
     * future and the timeout tracker. As with sendRequest, a failed send returns null.
     */
    public WCPFuture forwardRequest(WCPPacket packet, String ip, WCPResponseCBListener listener) throws Exception {
        String reqId = Long.toString(wcpRequestId.incrementAndGet());
        WCPRequest req = new WCPRequest(packet.getHeader("uri"));
        // Missing timeout headers fall back to 10 seconds, and the expiry to now plus 10 seconds.
        req.setTimeOutInMillis(WMSUtil.getLong(packet.getHeader("requestimeout"), 10000L));
        req.setExpiryTimeInMillis(WMSUtil.getLong(packet.getHeader("expirytime"), System.currentTimeMillis()+10000L));
        req.setDestinationIp(ip);
        req.setReqId(reqId);
        WCPFuture future = null;
        future = new WCPFuture(req, null, listener, poolName, true);
        // When there is no path header, the path starts from the remote ip held in WCPThreadLocal
        // for the current thread; this server's ip is always appended.
        ArrayList<String> frwdIps = null;
        if (WCPUtil.isNull(packet.getHeader("x-request-path"))) {
            frwdIps = new ArrayList<>();
            frwdIps.add(WCPThreadLocal.getRemoteIp());
        } else {
            frwdIps = (ArrayList<String>) HttpDataWraper.getObject(packet.getHeader("x-request-path"));
        }
        frwdIps.add(WCPConfManager.getServerIp());
        packet.addHeader("x-isforward-request", String.valueOf(true));
        packet.addHeader("x-wcp-reqid", reqId);
        // The packet's own reqid header is overwritten with the new id, the same key wcpRequestMap
        // and the tracker use.
        packet.addHeader("reqid", reqId);
        packet.addHeader("x-request-path", HttpDataWraper.getString(frwdIps));
        packet.addHeader("x-request-origin-ip", frwdIps.get(0));
        boolean result = false;
        try {
            wcpRequestMap.put(reqId, future);
            WCPReqTimeOutListener.TRACKER.touch(req.getExpiryTime(), poolName + "@" + reqId + "@" + req.getExpiryTime());
            if (ip == null) {
                result = sendPacket(packet);
            } else {
                result = sendPacket(packet, ip);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error while sending WCPRequest. poolname=" + poolName, e);
        } finally {
            if (!result) {
                WCPReqTimeOutListener.TRACKER.remove(req.getExpiryTime(), poolName + "@" + reqId + "@" + req.getExpiryTime());
                future = wcpRequestMap.remove(reqId);
                if (future != null) {
                    future.cancel(true);
                    future = null;
                }
            }
        }

        return future;
    }

    /**
     * Sends a separate copy of the request to each target and collects them in one broadcast
     * future sized to the number of targets. Each copy's future reports to the broadcast future
     * through a BroadcastResponceCBListener keyed by ip. The future and the tracker entry for each
     * target are registered before its send, so a failed send removes both.
     */
    public WCPBroadcastFuture sendBroadCastRequest(WCPRequest req, WCPBrdCstCBListnr listener, Set<String> broadcastIpList) throws Exception {
        // A null ip set means broadcast to every current seed in ipList.
        if (broadcastIpList == null) {
            // The default target set is a snapshot of ipList, so on-demand ips added later by
            // sendPacket are not included.
            broadcastIpList = new HashSet<>(ipList);
        }
        WCPBroadcastFuture broadcastFuture = new WCPBroadcastFuture(req, null, listener, poolName, broadcastIpList.size());
        for (String ip : broadcastIpList) {
            String reqId = Long.toString(wcpRequestId.incrementAndGet());
            Hashtable<String, String> header = new Hashtable<>();
            header.put("reqid", reqId);
            // Each target gets its own copy of the request with its own id, so a timeout or
            // response affects only that target's future in the broadcast.
            WCPRequest newReq = req.duplicate();
            newReq.setReqId(reqId);
            newReq.setOriginTime(System.currentTimeMillis());
            newReq.addHeader("x-wcp-reqid", reqId);
            newReq.setDestinationIp(ip);
            newReq.addHeader("x-broadcast-request", String.valueOf(true));
            header.put("x-wcp-req-exp-time", String.valueOf(newReq.getExpiryTime()));
            header.put("x-wcp-req-origin-time", String.valueOf(newReq.getOriginTime()));
            WCPFuture future = new WCPFuture(newReq, null, new BroadcastResponceCBListener(ip, broadcastFuture), poolName);
            broadcastFuture.addFuture(ip, future);

            wcpRequestMap.put(reqId, future);
            WCPReqTimeOutListener.TRACKER.touch(newReq.getExpiryTime(), poolName + "@" + reqId + "@" + newReq.getExpiryTime());
            WCPPacket packet = WCPPacketizer.getPacketFromData(-1, 7, 0, header, -1, newReq.getReqAsData());
            boolean result = false;
            try {
                // A null entry in the target set is sent by load balancing instead of to a fixed
                // ip.
                if (ip == null) {
                    result = sendPacket(packet);
                } else {
                    result = sendPacket(packet, ip);
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Error while sending WCPBroadcastRequest. ip=" + ip + " poolname=" + poolName, e);
            }
            // A failed send cancels only that target's future; the broadcast future is still
            // returned with the rest.
            if (!result) {
                logger.severe("WCPERR--> [WCPServerConnPool][sendBroadCastRequest] Not able to send the request ip=" + ip + ", reqId=" + reqId + " poolname=" + poolName + " servlet=" + newReq.getURI());
                WCPReqTimeOutListener.TRACKER.remove(newReq.getExpiryTime(), poolName + "@" + reqId + "@" + newReq.getExpiryTime());
                future = wcpRequestMap.remove(reqId);
                if (future != null) {
                    future.cancel(true);
                    future = null;
                }
            }
        }

        return broadcastFuture;
    }

    /**
     * Sends one copy of the request to each named DC through the inter-DC dispatcher. Each copy is
     * marked with x-broadcast-dest-dc, which invalidateWCPRequest reads to log a timeout by DC
     * rather than by ip.
     */
    public WCPBroadcastFuture sendBroadCastRequestToDcs(WCPRequest req, WCPBrdCstCBListnr listener, Set<String> dcNameList) throws Exception {
        WCPBroadcastFuture broadcastFuture = new WCPBroadcastFuture(req, null, listener, poolName, dcNameList.size());
        for (String dcName : dcNameList) {
            // An empty or unknown DC name throws part way through, and the requests already sent
            // to earlier DCs stay outstanding.
            if (CommonUtil.isEmpty(dcName)) {
                throw new Exception("DC Name is null or empty. dcName=" + dcName);
            }
            if (!WCPConstants.IDB.DcNames.isValidDcName(dcName)) {
                throw new Exception("Invalid DcName. dcName=" + dcName);
            }
            String reqId = Long.toString(wcpRequestId.incrementAndGet());
            Hashtable<String, String> header = new Hashtable<>();
            header.put("reqid", reqId);
            WCPRequest newReq = req.duplicate();
            newReq.setReqId(reqId);
            newReq.addHeader("x-wcp-reqid", reqId);
            newReq.addHeader("x-broadcast-request", String.valueOf(true));
            newReq.addHeader("x-broadcast-dest-dc", dcName);
            newReq.setOriginTime(System.currentTimeMillis());
            header.put("x-wcp-req-exp-time", String.valueOf(newReq.getExpiryTime()));
            header.put("x-wcp-req-origin-time", String.valueOf(newReq.getOriginTime()));
            WCPFuture future = new WCPFuture(newReq, null, new BroadcastResponceCBListener(dcName, broadcastFuture), poolName);
            broadcastFuture.addFuture(dcName, future);

            wcpRequestMap.put(reqId, future);
            WCPReqTimeOutListener.TRACKER.touch(newReq.getExpiryTime(), poolName + "@" + reqId + "@" + newReq.getExpiryTime());
            WCPPacket packet = WCPPacketizer.getPacketFromData(-1, 7, 0, header, -1, newReq.getReqAsData());
            boolean result = false;
            try {
                result = WCPDispatcher.sendPacketToIDB(dcName, packet, poolName);
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Error while sending WCPBroadcastRequest. dcName=" + dcName + " poolname=" + poolName, e);
            }
            if (!result) {
                logger.severe("WCPERR--> [WCPServerConnPool][sendBroadCastRequestToDcs] Not able to send the request dcName=" + dcName + " reqId=" + reqId + " poolname=" + poolName + " servlet=" + newReq.getURI());
                WCPReqTimeOutListener.TRACKER.remove(newReq.getExpiryTime(), poolName + "@" + reqId + "@" + newReq.getExpiryTime());
                future = wcpRequestMap.remove(reqId);
                if (future != null) {
                    future.cancel(true);
                    future = null;
                }
            }
        }

        return broadcastFuture;
    }

    /**
     * Chooses a target ip by lb_tech and delegates to the per-ip overload. Only "df" passes the
     * default flag, which limits queuing by backlog and lets the loop move on to the next seed. An
     * lb_tech value other than the three known ones returns false without sending.
     */
    public boolean sendPacket(WCPPacket packet) throws Exception {
        // An on-demand pool without seeds knows a peer only by the ip given with each send.
        if (ipList.isEmpty()) {
            throw new Exception("No seed to send to; an on-demand pool needs the ip. poolname=" + poolName);
        }
        // With seeds but no live connection at all, every seed without a sid list is connected
        // before picking a target.
        if (sidConnMap.size() == 0 && seedsMap.size() > 0) {
            createConnections();
        }
        switch (lb_tech) {
            case "rr":
                // Round robin goes over ipList by index and wraps at seedsCount. With 3 seeds the
                // counter gives 1, 2, then 3 is reset to 0, so index 0 comes last in each cycle.
                // Two threads that both pass the limit can both reset the counter and send to
                // index 0.
                int index = lb_rr_index.incrementAndGet();
                if (index >= seedsCount) {
                    lb_rr_index.set(0);
                    index = 0;
                }
                // ipList is in the key order from the last createConnections, so the same index
                // can point to a different ip after a reseed.
                return sendPacket(packet, ipList.get(index));
            // Default mode tries the seeds in Hashtable order and stops at the first ip that takes
            // the packet.
            case "df":
                // Each attempt in the loop may open connections and retry up to
                // maxDataAddRetryCount + 1 rounds on one ip before giving up and moving to the
                // next key.
                Set<String> keys = seedsMap.keySet();
                for (String key : keys) {
                    if (sendPacket(packet, key, true)) {
                        return true;
                    }
                }
                return false;
            case "ll":
                // picks the ip whose queue is the smallest, re-evaluated once a minute
                if ((System.currentTimeMillis() - lb_ll_lastValCalTime) > (60 * 1000)) {
                    int size = -1;
                    keys = seedsMap.keySet();
                    int sz;
                    for (String key : keys) {
                        BufferedQueue queue = positionQueueMap.get(seedsMap.get(key));
                        if (queue == null) {
                            continue;
                        }
                        sz = queue.size();
                        // A strictly smaller size is needed to replace the current choice, so on a
                        // tie the first ip in enumeration order wins; seeds with no queue are
                        // skipped.
                        if (size != -1 && sz >= size) {
                            continue;
                        }
                        size = sz;
                        lb_ll_ip = key;
                    }
                    // Between recalculations every "ll" send goes to the cached lb_ll_ip, even
                    // while its queue grows.
                    lb_ll_lastValCalTime = System.currentTimeMillis();
                }
                return sendPacket(packet, lb_ll_ip);
        }
        return false;
    }

    /**
     * Chooses a target the same way as the WCPPacket overload, but for a raw byte packet. This
     * path never adds the cluster-version header or a queue-in time.
     */
    public boolean sendPacket(byte[] packet) throws Exception {
        if (ipList.isEmpty()) {
            throw new Exception("No seed to send to; an on-demand pool needs the ip. poolname=" + poolName);
        }
        if (sidConnMap.size() == 0 && seedsMap.size() > 0) {
            createConnections();
        }
        switch (lb_tech) {
            case "rr":
                int index = lb_rr_index.incrementAndGet();
                if (index >= seedsCount) {
                    lb_rr_index.set(0);
                    index = 0;
                }
                return sendPacket(packet, ipList.get(index), false);
            case "df":
                Set<String> keys = seedsMap.keySet();
                for (String key : keys) {
                    if (sendPacket(packet, key, true)) {
                        return true;
                    }
                }
                return false;
            case "ll":
                if ((System.currentTimeMillis() - lb_ll_lastValCalTime) > (60 * 1000)) {
                    int size = -1;
                    keys = seedsMap.keySet();
                    int sz;
                    for (String key : keys) {
                        BufferedQueue queue = positionQueueMap.get(seedsMap.get(key));
                        if (queue == null) {
                            continue;
                        }
                        sz = queue.size();
                        if (size != -1 && sz >= size) {
                            continue;
                        }
                        size = sz;
                        lb_ll_ip = key;
                    }
                    lb_ll_lastValCalTime = System.currentTimeMillis();
                }
                return sendPacket(packet, lb_ll_ip, false);
        }
        return false;
    }

    public boolean sendPacket(WCPPacket packet, String ip) throws Exception {
        return sendPacket(packet, ip, false);
    }

    /**
     * Queues one packet for one ip. The steps run in this order: a blocked ip is dropped, the ip's
     * position is looked up or, when on demand, created, a first connection is opened if the ip
     * has none, the cluster version is stamped if enabled, and the packet is queued under either
     * the default-mode limit or the grow-on-backlog rule.
     */
    public boolean sendPacket(WCPPacket packet, String ip, boolean deflt) throws Exception {

        if (blockedIP.contains(ip)) {
            AtomicLong atomicLong = blockedIPCount.get(ip);
            if (atomicLong != null) {
                atomicLong.incrementAndGet();
            } else {
                // The first dropped packet starts a new counter at 1. Later drops increment the
                // stored counter in place, so the put that follows stores the same object again.
                atomicLong = new AtomicLong(1);
            }
            blockedIPCount.put(ip, atomicLong);
            // A blocked ip reports success so callers neither retry nor fail; the packet is
            // dropped and only counted, and unblockIP reports that count.
            return true;
        }

        String ipPosition = seedsMap.get(ip);
        // An on-demand pool accepts any ip and gives it its own position "od-" plus the ip, so
        // each unknown peer gets its own queue.
        if (onDemand && ipPosition == null) {
            ipPosition = "od-" + ip;
            // The new on-demand ip is added to seedsMap only. ipList and seedsCount stay
            // unchanged, so round robin never reaches it, while "df" and "ll", which walk
            // seedsMap, do.
            seedsMap.put(ip, ipPosition);
        }

        if (ipPosition == null) {
            logger.info("HB_ERR--> IP is not present in the seedsMap. ip=" + ip + " seedsMap=" + seedsMap +" poolName="+poolName);
            StatsDB.recordError(ComponentConstants.WCP_ENUM.getModuleCode(), ComponentConstants.WCP_ENUM.IP_NOT_PRESENT_IN_SEEDS_MAP.getErrorCode(), 1);
            WCPStats.addErrorStats("IP_NOT_PRESENT_IN_SEEDS_MAP", "[remoteIP : " + ip + "][method : sendPacket][param : wcpPacketObject]");
            return false;
        }

        // A queue or sid list that is missing is created on first use; the check is repeated
        // inside the lock so two senders do not both connect.
        if (positionQueueMap.get(ipPosition) == null || ipSidMap.get(ip) == null) {
            synchronized (ipPosition) {
                if (positionQueueMap.get(ipPosition) == null || ipSidMap.get(ip) == null) {
                    // If createConnection refuses, no queue is created for the position, so the
                    // method falls through to the "No Queue present" exception at the end.
                    createConnection(ip);
                    logger.info("NS--> Connection created for OnDemand. ipPosition=" + ipPosition + " ip=" + ip +" poolname="+poolName);
                }
            }
        }

        if (isCVDependent) {
            // The cluster version is read for every packet, so a version change applies from the
            // next send.
            packet.addHeader("x-cluster-version", DistributionManager.getClusterVersion(clusterName));
        }

        if (positionQueueMap.get(ipPosition) != null) {

            BufferedQueue bq = positionQueueMap.get(ipPosition);
            // In default mode the packet goes in only while the queue holds fewer than connections
            // times maxDataPerConn. With 2 connections and maxDataPerConn 500 the limit is 1000.
            // Each round over the limit may add a connection, and after maxDataAddRetryCount + 1
            // rounds it returns false, so the default loop goes on to the next seed.
            if(deflt) {
                int count = 0;
                while (count <= maxDataAddRetryCount) {
                    int limit = ipSidMap.get(ip).size() * maxDataPerConn;
                    if ((bq.size() < limit)) {
                        packet.setQueueInTime(System.currentTimeMillis());
                        bq.add(packet);
                        setBqStats(ip);
                        if (isNIOClient) nioLoadBalancer.addQueue(ip, bq);
                        return true;
                    }
                    // The check is repeated under the position's lock, and a connection is added
                    // only when the size is strictly above the limit. Example: with 2 connections
                    // and maxDataPerConn 500, a queue of exactly 1000 neither accepts the packet
                    // (1000 is not below 1000) nor adds a connection (1000 is not above 1000), so
                    // the round is only counted.
                    synchronized (ipPosition) {
                        limit = ipSidMap.get(ip).size() * maxDataPerConn;
                        if ((bq.size() > limit)) {
                            // Once the ip holds maxConnPerIp connections, createConnection
                            // refuses, so the remaining rounds only count down to the false
                            // return.
                            createConnection(ip);
                        }
                        count++;
                    }
                }
                return false;
            } else {
                // The queue-in time is stamped just before the packet is added.
                packet.setQueueInTime(System.currentTimeMillis());
                bq.add(packet);
                setBqStats(ip);
                if (isNIOClient) nioLoadBalancer.addQueue(ip, bq);
                // Otherwise the packet is always queued first; a new connection is opened when the
                // backlog goes past connections times maxDataPerConn, up to maxConnPerIp.
                if ((ipSidMap.get(ip) == null || bq.size() > (ipSidMap.get(ip).size() * maxDataPerConn))) {
                    // Example: with 2 connections, maxDataPerConn 500 and maxConnPerIp 4, a queue
                    // that reaches 1001 after this add exceeds 1000, and 2 is below 4, so a third
                    // connection is opened. The packet itself is already queued either way.
                    if ((ipSidMap.get(ip).size() < maxConnPerIp)) {
                        synchronized (ipPosition) {
                            if ((ipSidMap.get(ip) == null || bq.size() > (ipSidMap.get(ip).size() * maxDataPerConn))) {
                                if ((ipSidMap.get(ip).size() < maxConnPerIp)) {
                                    createConnection(ip);
                                }
                            }
                        }
                    }
                }
                return true;
            }
        }
        // This is reached only when no queue exists for the position, even after the attempt to
        // connect.
        StatsDB.recordError(ComponentConstants.WCP_ENUM.getModuleCode(), ComponentConstants.WCP_ENUM.QUEUE_NOT_PRESENT_FOR_IP.getErrorCode(), 1);
        WCPStats.addErrorStats("QUEUE_NOT_PRESENT_FOR_IP", "[remoteIP : " + ip + "][method : sendPacket][param : wcpPacketObject]");

        throw new Exception("No Queue present to ip=" + ip +" poolname="+poolName);
    }

    /**
     * Follows the same steps as the WCPPacket overload for a raw byte packet. It adds no
     * cluster-version header and no queue-in time. It creates the on-demand position and makes the
     * first connection under WCPUtil object locks, while the backlog checks lock the position
     * String. In non-default mode the queue is given to the NIO balancer only after the growth
     * check.
     */
    public boolean sendPacket(byte[] packet, String ip, boolean deflt) throws Exception {

        if (blockedIP.contains(ip)) {
            AtomicLong atomicLong = blockedIPCount.get(ip);
            if (atomicLong != null) {
                atomicLong.incrementAndGet();
            } else {
                atomicLong = new AtomicLong(1);
            }
            blockedIPCount.put(ip, atomicLong);
            return true;
        }

        String ipPosition = seedsMap.get(ip);
        if (onDemand && ipPosition == null) {
            try {
                // Unlike the WCPPacket overload, the on-demand position is made under a per-ip
                // lock, so concurrent first sends agree on one position.
                synchronized (WCPUtil.getObjLock(ip)) {
                    ipPosition = seedsMap.get(ip);
                    if (ipPosition == null) {
                        ipPosition = "od-" + ip;
                        seedsMap.put(ip, ipPosition);
                    }
                }
            } finally {
                WCPUtil.releaseObjLock(ip);
            }
        }

        if (ipPosition == null) {
            logger.info("HB_ERR--> IP is not present in the seedsMap. poolName="+poolName+" ip=" + ip + " seedsMap=" + seedsMap);
            StatsDB.recordError(ComponentConstants.WCP_ENUM.getModuleCode(), ComponentConstants.WCP_ENUM.IP_NOT_PRESENT_IN_SEEDS_MAP.getErrorCode(), 1);
            WCPStats.addErrorStats("IP_NOT_PRESENT_IN_SEEDS_MAP", "[remoteIP : " + ip + "][method : sendPacket][param : bytePacket]");
            return false;
        }

        if (positionQueueMap.get(ipPosition) == null || ipSidMap.get(ip) == null) {
            synchronized (WCPUtil.getObjLock(ipPosition)) {
                if (positionQueueMap.get(ipPosition) == null || ipSidMap.get(ip) == null) {
                    createConnection(ip);
                    logger.info("NS--> Connection created for OnDemand.[byte] ipPosition=" + ipPosition + " ip=" + ip +" poolname="+poolName);
                }
            }
        }

        if (positionQueueMap.get(ipPosition) != null) {
            BufferedQueue bq = positionQueueMap.get(ipPosition);
            if(deflt) {
                int count = 0;
                while (count <= maxDataAddRetryCount) {
                    int limit = ipSidMap.get(ip).size() * maxDataPerConn;
                    if ((bq.size() < limit)) {
                        bq.add(packet);
                        setBqStats(ip);
                        if (isNIOClient) nioLoadBalancer.addQueue(ip, bq);
                        return true;
                    }
                    synchronized (ipPosition) {
                        limit = ipSidMap.get(ip).size() * maxDataPerConn;
                        if ((bq.size() > limit)) {
                            createConnection(ip);
                        }
                        count++;
                    }
                }
                return false;
            } else {
                bq.add(packet);
                setBqStats(ip);
                // This byte path opens connections past the backlog limit with no maxConnPerIp
                // check here; createConnection itself refuses beyond the limit.
                if ((ipSidMap.get(ip) == null || bq.size() > (ipSidMap.get(ip).size() * maxDataPerConn))) {
                    synchronized (ipPosition) {
                        if ((ipSidMap.get(ip) == null || bq.size() > (ipSidMap.get(ip).size() * maxDataPerConn))) {
                            createConnection(ip);
                        }
                    }
                }
                if (isNIOClient) nioLoadBalancer.addQueue(ip, bq);
                return true;
            }
        }
        StatsDB.recordError(ComponentConstants.WCP_ENUM.getModuleCode(), ComponentConstants.WCP_ENUM.QUEUE_NOT_PRESENT_FOR_IP.getErrorCode(), 1);
        WCPStats.addErrorStats("QUEUE_NOT_PRESENT_FOR_IP", "[remoteIP : " + ip + "][method : sendPacket][param : bytePacket]");
        throw new Exception("No Queue present to ip=" + ip +" poolname="+poolName);
    }

    /**
     * Returns false when the ip was already blocked. While blocked, both sendPacket overloads
     * report success for that ip and only count the dropped packets.
     */
    boolean blockIP(String ip) {
        return blockedIP.add(ip);
    }

    /**
     * Unblocking removes the ip's drop counter and reports its final value, so a later block
     * starts counting from zero.
     */
    String unblockIP(String ip) {
        if (blockedIP.remove(ip)) {
            AtomicLong atomicLong = blockedIPCount.remove(ip);
            if (atomicLong != null) {
                return "Unblocked successfully, and " + atomicLong.get() + " packet(s) has been ignored by this IP";
            } else {
                return "Unblocked successfully, and no packets has been ignored by this IP";
            }
        } else
            return "IP does not contains in blocked list";
    }

    /**
     * Builds a snapshot mapping each blocked ip to its drop count, or to the string "0" when
     * nothing has been dropped yet. The values therefore mix Long and String.
     */
    public Hashtable<String, Object> getBlockedIPs() {
        Hashtable<String, Object> ignoredPacketsMap = new Hashtable<>();
        for (String ip : blockedIP) {
            if (blockedIP.contains(ip)) {
                AtomicLong atomicLong = blockedIPCount.get(ip);
                if (atomicLong != null) {
                    ignoredPacketsMap.put(ip, atomicLong.get());
                } else {
                    ignoredPacketsMap.put(ip, "0");
                }
            } else {
                ignoredPacketsMap.put(ip, "IP does not contains in blocked list");
            }
        }

        return ignoredPacketsMap;
    }

    /**
     * Moves a removed position's backlog over a drain connection. The drain connection is recorded
     * only in drainConnMap and drainQueueMap, so it is not counted by getConnectionCount, not
     * limited by maxConnPerIp, and not closed by closeAllConnection.
     */
    private void drainQueue(String ip, Hashtable<String, String> newSeedsMap) throws Exception {

        String ipPosition = seedsMap.get(ip);
        // The queue leaves positionQueueMap here even when nothing is drained, so later sends to
        // that position build a fresh queue in createConnection.
        BufferedQueue bq = positionQueueMap.remove(ipPosition);
        // With no new seeds there is no peer to drain to, and an empty or missing queue has
        // nothing to move, so the method returns after taking the queue out of positionQueueMap.
        if (bq == null || newSeedsMap.size() == 0 || bq.isEmpty()) {
            return;
        }
        // The drain connection targets whichever ip the Hashtable enumerates first, not a peer
        // chosen by load; it reads the removed position's queue until removeConnFromPool closes
        // it.
        String drainIp = newSeedsMap.keys().nextElement();
        String sid = WCPSessionIDGenerator.getSid();
        WCPConnection conn = null;

        if (isNIOClient) {
            conn = new WCPNIOClientConn(serverType, remoteServerType, poolName, clusterName, drainIp, sid, this, bq, connectionCount.incrementAndGet());
            Thread.sleep(200);
        } else
            conn = new WCPBIOClientConn(serverType, remoteServerType, poolName, clusterName, drainIp, sid, this, bq, connectionCount.incrementAndGet());

        drainConnMap.put(sid, conn);
        drainQueueMap.put(sid, bq);
        logger.info("[WCP][New Drain Connection added][" + poolName + "][" + clusterName + "][" + drainIp + "][" + sid + "]");
    }

    /**
     * Only packets of type 3 reach the meta handler; a null packet or any other type is dropped
     * without a log.
     */
    public void processWCPMetaData(String ip, WCPPacket packet) {
        try {
            if ((packet != null) && (packet.getPacketType() == 3)) {
                metaHandler.putData(poolName, ip, packet);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "WCPERR--> [Exception - processWCPMetaData][" + poolName + "][" + ip + "]", e);
        }
    }

    /**
     * The callback handler takes type 4 packets and packets that WCPUtil identifies as RTCP
     * callbacks; any other packet is dropped silently.
     */
    public void processWCPNotifyData(String ip, WCPPacket packet) {
        try {
            if ((packet != null) && (packet.getPacketType() == 4 || WCPUtil.isRTCPCBPacket(packet))) {
                callbackHandler.putData(poolName, ip, packet);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "WCPERR--> [Exception - processWCPNotifyData][" + poolName + "][" + ip + "]", ex);
        }
    }

    /**
     * Every non-null packet is passed to the IDB handler, with no type check.
     */
    public void processWCPIDBNotifyData(String ip, WCPPacket packet) {
        try {
            if ((packet != null)) {
                idbCallBackHandler.putData(poolName, ip, packet);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "WCPERR--> [Exception - processWCPIDBNotifyData][" + poolName + "][" + ip + "]", ex);
        }
    }

    /**
     * Unlike the queued handlers, this calls the listener directly on the caller's thread. The
     * time the listener takes is recorded as an "on_notify" stat under the source.
     */
    public void processIDBNotifyPackets(String context, String source, String ip, byte[] data) {
        if (WCPUtil.isNull(context)) {
            logger.severe("WCPERR--> Invalid context for IDBNotifyPackets; context" + context + " source=" + source + " ip=" + ip);
            return;
        }
        if (idbCBListener == null) {
            logger.severe("WCPERR--> IDBCBListener is not registered for IDBNotifyPackets; context" + context + " source=" + source + " ip=" + ip);
            return;
        }
        long currTime = System.currentTimeMillis();
        idbCBListener.onNotify(source, ip, data);
        WCPStats.addWCPListenerStats("on_notify", source, System.currentTimeMillis() - currTime);
    }

    public boolean isCVDependent() {
        return this.isCVDependent;
    }

    public String getClusterName() {
        return this.clusterName;
    }

    public String getPoolName() {
        return poolName;
    }

    public String getContext() {
        return context;
    }

    public String getURI() {
        return uri;
    }

    public String getServerType() {
        return this.serverType;
    }

    public String getRemoteServerType() {
        return this.remoteServerType;
    }

    public int getPort() {
        return port;
    }

    /**
     * Counts one queued packet for the ip. A null ip is ignored, so it never gets a counter.
     */
    private void setBqStats(String ip) {
        if (ip != null) {
            if (bqStats.get(ip) == null) {
                bqStats.put(ip, new AtomicLong(0));
            }
            bqStats.get(ip).incrementAndGet();
        }
    }

    /**
     * A missing counter makes the get throw, and the catch turns that into 0.
     */
    private long getBqStats(String ip) {
        if (bqStats == null || ip == null) {
            return 0;
        }

        try {
            // A counter that reads zero is removed; otherwise it is read and reset, so each call
            // returns the count since the previous one.
            if (bqStats.get(ip).get() == 0) {
                bqStats.remove(ip);
                return 0;
            } else {
                return bqStats.get(ip).getAndSet(0);
            }
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Returns and resets the count of packets queued since the previous call. The interval it
     * covers is the time between calls.
     */
    public long getBqRatePerMin(String ip) {
        return getBqStats(ip);
    }

    /**
     * Returns 0 for a null ip, an ip with no position, or a position with no queue.
     */
    public long getLiveBQSize(String ip) {
        if (ip != null) {
            String ipPosition = seedsMap.get(ip);
            if (ipPosition != null) {
                return positionQueueMap.containsKey(ipPosition) ? positionQueueMap.get(ipPosition).size() : 0;
            }
        }
        return 0;
    }

    /**
     * Returns the live map itself, so callers see later changes and can change the pool's state.
     */
    public Hashtable<String, ArrayList<String>> getIPSidMap() {
        return ipSidMap;
    }

    /**
     * Only regular connections are found here; a drain sid returns null.
     */
    protected WCPConnection getConnection(String sid) {
        if (sidConnMap.containsKey(sid)) {
            return sidConnMap.get(sid);
        }
        return null;
    }

    protected int getConnectionCount() {
        return sidConnMap.size();
    }

    protected ArrayList<String> getSidList(String ip) {
        if (ipSidMap.containsKey(ip)) {
            return ipSidMap.get(ip);
        }
        return null;
    }

    /**
     * Returns 0 for a null or empty ip, or for an ip with no sid list.
     */
    public int getConnectionCount(String ip) {
        if (!CommonUtil.isEmpty(ip) && ipSidMap.containsKey(ip)) {
            return ipSidMap.get(ip).size();
        } else {
            return 0;
        }
    }

    public Hashtable<String, String> getSeedsMap() {
        return this.seedsMap;
    }

    /**
     * Only queues created after this call use the new size. The handler queues were sized in
     * initMaps and keep their size.
     */
    public void setIpQueueSize(int ipQueueSize) {
        this.ipQueueSize = ipQueueSize;
    }

    /**
     * Existing connections above a lowered limit stay open; only later createConnection calls
     * check the new value.
     */
    public void setMaxConnPerIp(int maxConnPerIp) {
        this.maxConnPerIp = maxConnPerIp;
    }

    public void setMinConnPerIp(int minConnPerIp) {
        setMinConnPerIp(minConnPerIp, false, null);
    }

    public void setMinConnPerIp(int minConnPerIp, boolean forceCreateConnections) {
        setMinConnPerIp(minConnPerIp, forceCreateConnections, null);
    }

    /**
     * Stores the new minimum and, when forced, opens connections up to it. Example: with a minimum
     * of 2, seed A at 0 connections and seed B at 2, the first pass adds one to A and skips B, and
     * the second pass adds one more to A, so A ends with 2. The count in the success log is the
     * value read before the connection was added.
     */
    public void setMinConnPerIp(int minConnPerIp, boolean forceCreateConnections, String ip) {
        this.minConnPerIp = minConnPerIp;
        this.forceCreateConnections = forceCreateConnections;
        if (forceCreateConnections) {
            if (CommonUtil.isEmpty(seedsMap)) {
                logger.info("HB--> force connection creation skipped. seedsEmpty for poolName=" + poolName);
                return;
            }
            int currConnCount = 0;
            // The outer loop runs minConnPerIp times and each pass adds at most one connection to
            // each seed that is short, which skips this server's own ip; a given ip returns once
            // it reaches the minimum.
            for (int i = 0; i < minConnPerIp; i++) {
                try {
                    if (CommonUtil.isEmpty(ip)) {
                        for (String remoteIp : seedsMap.keySet()) {
                            currConnCount = getConnectionCount(remoteIp);
                            // The connection count is read before this server's own ip is skipped,
                            // so the self check costs only that lookup.
                            if (WCPConfManager.getServerIp().equals(remoteIp)) {
                                continue;
                            }
                            if (currConnCount >= minConnPerIp) {
                                logger.info("HB--> force connection creation skipped. remoteIp=" + remoteIp + " poolName=" + poolName + " ConnCount : " + currConnCount);
                                continue;
                            }
                            createConnection(remoteIp);
                            logger.info("HB--> force connection created. remoteIp=" + remoteIp + " poolName=" + poolName + " ConnCount : " + currConnCount);
                        }
                    } else {
                        currConnCount = getConnectionCount(ip);
                        if (getConnectionCount(ip) >= minConnPerIp) {
                            logger.info("HB--> force connection creation skipped. ip=" + ip + " poolName=" + poolName + " ConnCount : " + currConnCount);
                            return;
                        }
                        createConnection(ip);
                        logger.info("HB--> force connection created. ip=" + ip + " poolName=" + poolName + " ConnCount : " + currConnCount);
                    }
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "WCPERR--> Unable to create force connection. poolName=" + poolName, e);
                }
            }
        }
    }

    /**
     * The new value takes effect on the next send, since both the default-mode limit and the
     * growth threshold are recomputed for each packet.
     */
    public void setMaxDataPerConn(int maxDataPerConn) {
        this.maxDataPerConn = maxDataPerConn;
    }

    public int getMinConnPerIp() {
        return this.minConnPerIp;
    }

    public void setLBTechnique(String lb_tech) {
        // Every value, known or not, is stored as it is; sendPacket returns false for an unknown
        // technique.
        switch (lb_tech) {
            case "ll":
                this.lb_tech = lb_tech;
                break;
            case "rr":
                this.lb_tech = lb_tech;
                break;
            default:
                this.lb_tech = lb_tech;
                break;
        }
    }

    public void setMaxDataAddRetryCount(int maxDataAddRetryCount) {
        this.maxDataAddRetryCount = maxDataAddRetryCount;
    }

    /**
     * Collects queue stats for every seed except this server's own ip. An ip with no position or
     * queue is logged and left out of the result.
     */
    public Hashtable<String, Hashtable<String, String>> getWCPQStats() {
        Hashtable<String, Hashtable<String, String>> ht = new Hashtable<>();
        for (String ip : seedsMap.keySet()) {
            try {
                if (ip.equals(WCPConfManager.getServerIp())) {
                    continue;
                }
                ht.put(ip, getWCPQStats(ip));
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Error while getting WCPQStats for poolName=" + poolName + " ip=" + ip, e);
            }
        }
        return ht;
    }

    /**
     * Sums the sizes of the regular position queues only; drain queues have left positionQueueMap.
     * Each position also writes one log line.
     */
    public int getTotalQueueSize() {
        int size = 0;
        for (String position : positionQueueMap.keySet()) {
            logger.info("HB--> DRAIN poolName=" + poolName + " position=" + position + " seedsMap=" + seedsMap + " bqsize=" + positionQueueMap.get(position).size());
            size += positionQueueMap.get(position).size();
        }
        return size;
    }

    /**
     * Closes or reopens every regular position queue. Drain queues and the handler queues are not
     * affected.
     */
    public void closeQueue() {
        for (String position : positionQueueMap.keySet()) {
            positionQueueMap.get(position).close();
        }
    }

    public void openQueue() {
        for (String position : positionQueueMap.keySet()) {
            positionQueueMap.get(position).open();
        }
    }

    public Hashtable<String, String> getWCPQStats(String ip) {
        String ipPosition = seedsMap.get(ip);
        // This throws when the ip has no position or queue; getWCPQStats() catches and logs it for
        // each ip.
        return positionQueueMap.get(ipPosition).getStats();
    }

    /**
     * The first sample for an ip creates a LimitedQueue bounded by the configured averaging
     * window. Later samples go into the same queue, and a null ip is ignored.
     */
    public void setAvgRatePerConn(String ip, long bqRate) {

        LimitedQueue<Long> bqRateList = null;
        if (ip != null && avgRatePerConn.get(ip) == null) {
            bqRateList = new LimitedQueue<>(WCPConfManager.getBqAvgRateTime());
            bqRateList.add(bqRate);
            avgRatePerConn.put(ip, bqRateList);
            return;
        }
        if (ip != null) {
            bqRateList = avgRatePerConn.get(ip);
            bqRateList.add(bqRate);
        }
    }

    /**
     * Returns the average of the samples held for the ip, or 0 when there are none or the
     * averaging throws.
     */
    public long getAvgRatePerConn(String ip) {
        try {
            if (ip == null || avgRatePerConn.get(ip) == null) {
                return 0;
            }
            return WCPUtil.calculateAverage(avgRatePerConn.get(ip));
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * An ip with no sid list makes the lookup throw, and the catch only logs it. The chosen
     * connection is closed immediately in both NIO and blocking mode.
     */
    public void closeUnnecessaryConn(String ip) {
        try {
            logger.log(Level.INFO, "HB--> Closed Unnecessary Connection IP={0} poolname={1} remoteServerType={2} serverType={3} sidConnMap={4}", new Object[]{ip, poolName, remoteServerType, serverType, ipSidMap.get(ip)});
            // This closes only the first connection in the ip's sid list.
            closeUnnecessaryConn(sidConnMap.get(ipSidMap.get(ip).get(0)), "Unnecessary Connection");
        } catch (Exception e) {
            logger.log(Level.SEVERE, "WCPERR--> [Exception - closeUnnecessaryConn][" + poolName + "][" + ip + "]", e);
        }
    }

    /**
     * Removing the future here makes a later response for the same id be only logged by
     * receiveResponse.
     */
    public WCPFuture removeWCPFutureObj(String reqid) {
        return wcpRequestMap.remove(reqid);
    }

    /**
     * Removes the timed-out request's future. A forwarded request is only logged. Any other
     * request gets a REQUEST_TIMEOUT_CODE response set on its future, so the waiting caller or
     * listener sees a timeout rather than nothing. The timeout stat is recorded in both cases.
     */
    public void invalidateWCPRequest(String reqid) {

        WCPFuture future = removeWCPFutureObj(reqid);
        if (future != null) {
            WCPRequest request = future.getRequest();
            // A forwarded request that times out is only logged; every other request gets a 408
            // "request_timeout" response set on its future.
            if (future.isFutureofFrwdReq()) {
                logger.info("[WCP][ WCPRequest Forwarded Canceled due to timeout][" + poolName + "][" + request.getDestinationIp() + "][" + clusterName + "][" + request.getURI() + "][" + reqid + "]");
            } else {
                WCPResponse response = new WCPResponse(reqid, null);
                response.setResponseCode(WCPConstants.REQUEST_TIMEOUT_CODE);
                response.setResponseStr("request_timeout");
                future.setResponse(response);
                // Broadcast copies sent to a DC carry x-broadcast-dest-dc and are logged by DC;
                // copies sent to an ip are logged by destination ip.
                if (Boolean.parseBoolean(request.getHeader("x-broadcast-request"))) {
                    String destDcName = request.getHeader("x-broadcast-dest-dc");
                    if (!CommonUtil.isEmpty(destDcName)) {
                        logger.info("[WCP] InterDC WCPBroadcastRequest Canceled due to timeout. poolName=" + poolName + " destDc=" + destDcName + " clusterName=" + clusterName + " servlet=" + request.getURI() + " reqid=" + reqid);
                    } else {
                        logger.info("[WCP] WCPBroadcastRequest Canceled due to timeout. poolName=" + poolName + " destIp=" + request.getDestinationIp() + " clusterName=" + clusterName + " servlet=" + request.getURI() + " reqid=" + reqid);
                    }
                } else {
                    logger.info("[WCP][ WCPRequest Canceled due to timeout ][" + poolName + "][" + request.getDestinationIp() + "][" + clusterName + "][" + request.getURI() + "][" + reqid + "]");
                }
            }
            WCPStats.addWCPRequestTimeout(serverType, remoteServerType, poolName, DC.getCluster(),
                        clusterName, request.getDestinationIp(), request.getURI(), String.valueOf(future.isFutureofFrwdReq()));
        }
    }

    /**
     * True only while the request's future is still registered, that is, before it is answered,
     * timed out, or removed after a failed send.
     */
    public boolean isValidRequest(String reqid) {
        return wcpRequestMap.containsKey(reqid);
    }

    public int getPendingResponses() {
        return wcpRequestMap.size();
    }

    /**
     * Turning on-demand on later does not clear an isCVDependent flag that setCVDependency already
     * set.
     */
    public void setOnDemand(boolean onDemand) {
        this.onDemand = onDemand;
    }

    public boolean isOnDemand() {
        return this.onDemand;
    }

    public boolean isAREnabled() {
        return this.enableAR;
    }

    public int getAROpCode() {
        return this.arOpCode;
    }

    public boolean isHandleAsBB() {
        return this.handleAsBB;
    }

    public long getNotifyHandlerQueueSize() {
        return callbackHandler.getQueueSize();
    }

    public long getResponseHandlerQueueSize() {
        return responseHandler.getQueueSize();
    }

    public long getIDBNotifyHandlerQueueSize() {
        return idbCallBackHandler.getQueueSize();
    }

    public long getNotifyHandlerActiveThreadsCount() {
        return callbackHandler.getActiveThreadsCount();
    }

    public long getResponseHandlerActiveThreadsCount() {
        return responseHandler.getActiveThreadsCount();
    }

    public long getIDBNotifyHandlerActiveThreadsCount() {
        return idbCallBackHandler.getActiveThreadsCount();
    }

    /**
     * Passes the force-close switch on to the meta handler; the pool keeps no flag of its own.
     */
    public void enableForceCloseConn() {
        metaHandler.enableForceCloseConn();
    }

    public void disableForceCloseConn() {
        metaHandler.disableForceCloseConn();
    }

    /**
     * The self-connection and SSL flags are only stored here and read back through their getters;
     * no send or connect path in this class checks them.
     */
    public void enableSelfConnection() {
        this.isSelfConnEnabled = true;
    }

    public void disableSelfConnection() {
        this.isSelfConnEnabled = false;
    }

    public boolean isSelfConnEnabled() {
        return this.isSelfConnEnabled;
    }

    public void enableSSL() {
        this.isSSLBased = true;
    }

    public void disableSSL() {
        this.isSSLBased = false;
    }

    public boolean isSSLBased() {
        return this.isSSLBased;
    }

    /**
     * Asks the current provider for a token, passing the pool name, this server type, the remote
     * type derived from the cluster name, the local DC cluster and the cluster name.
     */
    public String getAccessToken() {
        return this.accessTokenProvider.getAccessToken(poolName, serverType, WCPUtil.getServerType(clusterName), DC.getCluster(), clusterName);
    }

    /**
     * The "_order" entry lists every key added before it in insertion order. It is added last, so
     * it does not list itself.
     */
    public LinkedHashMap<String, Object> getStatus() {
        LinkedHashMap<String, Object> wcpStats = new LinkedHashMap<>();
        wcpStats.put("Pool Name", poolName);
        wcpStats.put("Server Type", serverType);
        wcpStats.put("Remote Server Type", remoteServerType);
        wcpStats.put("Clients Count", ipSidMap.size());
        wcpStats.put("SSL Based", isSSLBased());
        wcpStats.put("CallBackNotifier max Threads", callbackHandler.getMaxThreadsCount());
        wcpStats.put("CallBackNotifier Active Threads", callbackHandler.getActiveThreadsCount());
        wcpStats.put("ResponseNotifier max Threads", responseHandler.getMaxThreadsCount());
        wcpStats.put("ResponseNotifier Active Threads", responseHandler.getActiveThreadsCount());
        ArrayList<String> wcpStatsOrder = new ArrayList<>(wcpStats.keySet());
        wcpStats.put("_order", wcpStatsOrder);
        return wcpStats;
    }

    /**
     * The seeds map and the client set are put in as live objects, not copies. The queue stats
     * come from getWCPQStats, which leaves out this server's own ip.
     */
    public LinkedHashMap<String, Object> getDetailedStatus() {
        LinkedHashMap<String, Object> wcpStats = new LinkedHashMap<>();
        wcpStats.put("Seeds Map", seedsMap);
        wcpStats.put("Servertype", serverType);
        wcpStats.put("Remote Servertype", remoteServerType);
        wcpStats.put("On Demand Status", onDemand);
        wcpStats.put("Context", context);
        wcpStats.put("Pool Name", poolName);
        wcpStats.put("Clients", ipSidMap.keySet());
        wcpStats.put("WCP Queue Stats", getWCPQStats());
        wcpStats.put("CallBackNotifier max Threads", callbackHandler.getMaxThreadsCount());
        wcpStats.put("CallBackNotifier Active Threads", callbackHandler.getActiveThreadsCount());
        wcpStats.put("ResponseNotifier max Threads", responseHandler.getMaxThreadsCount());
        wcpStats.put("ResponseNotifier Active Threads", responseHandler.getActiveThreadsCount());
        ArrayList<String> wcpStatsOrder = new ArrayList<>(wcpStats.keySet());
        wcpStats.put("_order", wcpStatsOrder);
        return wcpStats;
    }

    /**
     * These overloads clear every regular position queue. With ccFlag true, each queue is closed,
     * cleared and reopened, and drainLimit is ignored. The return value is always 0.
     */
    public int clearBQData() {
        return clearBQData(0, false);
    }

    public int clearBQData(int drainLimit) {
        return clearBQData(drainLimit, false);
    }

    public int clearBQData(int drainLimit, boolean ccFlag) {
        for (String position : positionQueueMap.keySet()) {
            if (!ccFlag)
                clearBQData(positionQueueMap.get(position), drainLimit);
            else
                closeAndClearBQ(positionQueueMap.get(position));
        }
        logger.log(Level.INFO, "BufferedQueue Drained SuccessFully. poolName={0} drainLimit={1}", new Object[]{poolName, drainLimit});
        return 0;
    }

    protected int clearBQData(String ip) {
        return clearBQData(ip, 0);
    }

    protected int clearBQData(String ip, int drainLimit) {
        return clearBQData(ip, drainLimit, false);
    }

    protected int clearBQData(String ip, int drainLimit, boolean ccFlag) {
        String position = null;
        // Return codes: 0 means cleared, 2 means the ip's position has no queue, and 3 means the
        // ip is not a seed.
        if (seedsMap.containsKey(ip)) {
            position = seedsMap.get(ip);
            if (positionQueueMap.containsKey(position)) {
                if (!ccFlag)
                    clearBQData(positionQueueMap.get(position), drainLimit);
                else
                    closeAndClearBQ(positionQueueMap.get(position));
                return 0;
            } else {
                logger.log(Level.INFO, "BufferedQueue Drain FAILED. BQ not found. ip={0} position={1} drainLimit={2}", new Object[]{ip, position, drainLimit});
                return 2;
            }
        } else {
            logger.log(Level.INFO, "BufferedQueue Drain FAILED. IP not found in seedsMap. ip={0} seedsMap={1} drainLimit={2}", new Object[]{ip, seedsMap, drainLimit});
            return 3;
        }
    }

    protected void clearBQData(BufferedQueue bq) {
        clearBQData(bq, 0);
    }

    /**
     * Example: for a queue of 50 entries, a limit of 20 drains 20, a limit of 0 drains 50, and a
     * limit of 80 is cut down to 50.
     */
    protected void clearBQData(BufferedQueue bq, int limit) {
        // A limit of zero or less drains the whole queue, and a limit above the size is cut down
        // to the size. Entries are read and thrown away.
        int drainLimit = (limit>0)?limit:bq.size();
        drainLimit = (drainLimit > bq.size()) ? bq.size() : drainLimit;
        long time = System.currentTimeMillis();
        logger.log(Level.INFO, "BufferedQueue Drain Started. queue={0} limit={1}", new Object[]{bq.getFilePath(), drainLimit});
        for (int i = 0; i < drainLimit; ++i) {
            bq.get();
        }
        logger.log(Level.INFO, "BufferedQueue Drained SuccessFully. queue={0} limit={1} DrainTime={2}ms", new Object[]{bq.getFilePath(), drainLimit, (System.currentTimeMillis() - time)});
    }

    private void closeAndClearBQ(BufferedQueue bq) {
        long time = System.currentTimeMillis();
        logger.log(Level.INFO, "BufferedQueue CloseAndClear Started. queue={0}", new Object[]{bq.getFilePath()});
        // The queue is opened again straight after clearing, so it keeps accepting data.
        bq.closeAndClear();
        bq.open();
        logger.log(Level.INFO, "BufferedQueue Drained SuccessFully. queue={0} DrainTime={2}ms", new Object[]{bq.getFilePath(), (System.currentTimeMillis() - time)});
    }

    /**
     * Counts only regular connections; an active drain connection alone still returns false.
     */
    protected boolean hasConnection() {
        if (sidConnMap != null) {
            return sidConnMap.size() > 0;
        }
        return false;
    }

    public int getNIOSendBufferSize() {
        return nioSendBufferSize;
    }

    public int getNIOReceiveBufferSize() {
        return nioReceiveBufferSize;
    }

    public int getNIOReadBufferSize() {
        return nioReadBufferSize;
    }

    /**
     * The proxy settings are read from the config on each call, so they are only available on a
     * pool built from a config.
     */
    public boolean isProxyEnabled() {
        return conf.isProxyEnabled();
    }

    public String getProxyDomain() {
        return conf.getProxyDomain();
    }

    public int getProxyPort() {
        return conf.getProxyPort();
    }

    public String getProxyUsername() {
        return conf.getProxyUsername();
    }

    public String getProxyPassword() {
        return conf.getProxyPassword();
    }
    
    /**
     * Pausing and resuming only change the flag read by isPaused; the send paths here keep
     * queuing.
     */
    public void pauseDataStream() {
        logger.info("HB_INFO--> ConnectionPool Paused. poolName=" + poolName);
        this.isPaused = true;
    }

    public void resumeDataStream() {
        logger.info("HB_INFO--> ConnectionPool Resumed. poolName=" + poolName);
        this.isPaused = false;
    }

    public boolean isPaused() {
        return this.isPaused;
    }

    /**
     * Closes every regular connection directly, even in NIO mode, unlike closeConn, which only
     * flags NIO connections. Drain connections are not in sidConnMap and are left open.
     */
    protected void closeAllConnection() throws Exception {
        int count = 0;
        for (WCPConnection conn : sidConnMap.values()) {
            conn.close();
            count++;
        }
        logger.info("[WCP][WCPServerConnPool Closed All connection of][PoolName="+poolName+"][Count="+count+"]");
    }

}
