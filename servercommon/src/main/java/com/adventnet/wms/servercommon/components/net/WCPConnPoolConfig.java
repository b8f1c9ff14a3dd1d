/*
 * Holds the settings for one WCP connection pool, filled through chained setters, and passes
 * itself to WCPDispatcher.createWCPConnPool in create(). Defaults are read from WCPConfManager
 * when each instance is built, so an instance keeps the values current at that moment. Once a
 * WCPServerConnPool is attached via setConnPool, the setters split three ways: most throw
 * WMSException, some push the new value into the live pool, and the rest only change the stored
 * field. The update methods and several getters work only through the attached pool, while getInfo
 * and toString dump the stored settings.
 */
package com.adventnet.wms.servercommon.components.net;

import com.adventnet.wms.common.CommonUtil;
import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.common.exception.WMSException;
import com.adventnet.wms.servercommon.components.net.callback.WCPIDBCBListener;
import com.adventnet.wms.servercommon.components.net.security.ServerAccessTokenProviderImpl;
import com.adventnet.wms.servercommon.components.net.util.WCPConstants;
import com.adventnet.wms.servercommon.components.security.AccessTokenProvider;
import com.adventnet.wms.servercommon.dc.DC;

import java.util.Hashtable;

/**
 * Built either with the four-argument constructor or with builder() plus setters; both paths leave
 * corePoolSize and maxPoolSize at 0 unless setCorePoolSize and setMaxPoolSize are called.
 */
public class WCPConnPoolConfig {

    /**
     * Set by the public constructor or setPoolName; the builder path leaves it null until
     * setPoolName runs.
     */
    private String poolName;
    private String serverType;
    private String remoteServerType;
    /**
     * A null clusterName makes isOnDemand return true; setDestinationCluster also derives
     * remoteServerType from it.
     */
    private String clusterName = null;
    private String context = null;
    /**
     * These WCPConfManager lookups run once per instance at construction, so later changes there
     * do not reach an existing config.
     */
    private String uri = WCPConfManager.getWCPURI();	
    private String lb_tech = WCPConfManager.getWCPLBTechnique();
    private boolean enableAR = false;
    private boolean isCVDependent = false;
    private boolean isSSLBased = false;
    private boolean handleAsBB = false;
    private boolean forceCreateMinConnections = false;
    /**
     * Defaults to true, unlike the other flags; enableSelfConnection and disableSelfConnection
     * toggle it with no creation check.
     */
    private boolean isSelfConnEnabled = true;
    private boolean enableNIORegisterWriteDelay = false;	//Delays registering write thread until there is any data
    private boolean isProxyEnabled = false;
    private String proxyDomain = null;
    /**
     * -1 until setProxy supplies a port; setProxy is the only method here that sets isProxyEnabled
     * and these four fields.
     */
    private int proxyPort = -1;
    private String proxyUsername = null;
    private String proxyPassword = null;
    /**
     * Handler pool sizes stay stored here after creation, so create() can replay them into the
     * pool and getInfo can report them.
     */
    private int callBackHandlerCorePoolSize = WCPConfManager.getCallBackHandlerCorePoolSize();
    private int callBackHandlerMaxPoolSize = WCPConfManager.getCallBackHandlerMaxPoolSize();
    private int responseHandlerCorePoolSize = WCPConfManager.getResponseHandlerCorePoolSize();
    private int responseHandlerMaxPoolSize = WCPConfManager.getResponseHandlerMaxPoolSize();
    private int idbCallBackHandlerCorePoolSize = WCPConfManager.getIDBCallBackHandlerCorePoolSize();
    private int idbCallBackHandlerMaxPoolSize = WCPConfManager.getIDBCallBackHandlerMaxPoolSize();
    /**
     * No initializer, so both stay 0 unless set before creation.
     */
    private int corePoolSize;
    private int maxPoolSize;
    private int port = WCPConfManager.getWCPPort();
    private int arOpCode = 1;
    private int ipQueueSize = WCPConfManager.getWCPIPQueueSize();
    private int ackQueueSize = WCPConfManager.getWCPAckQueueSize();
    private int minConnPerIp = WCPConfManager.getWCPMinConnPerIP();
    private int maxConnPerIp = WCPConfManager.getWCPMaxConnPerIP();
    private int maxDataPerConn = WCPConfManager.getWCPMaxDataPerConn();
    private int maxDataAddRetryCount = WCPConfManager.getWCPMaxDataAddRetryCount();
    /**
     * Plain timestamp slot with no logic in this class; it holds 0 until setLastConnReconnectTime
     * is called.
     */
    private long lastConnReconnectTime = 0L;
    private int nioSendBufferSize = WCPConfManager.getNIOSendBufferSize();
    private int nioReadBufferSize = WCPConfManager.getNIOReadBufferSize();
    private int nioReceiveBufferSize = WCPConfManager.getNIOReceiveBufferSize();
    private boolean isNIOClient = false;
    /**
     * The NIO thread limits use fixed defaults rather than WCPConfManager, and the
     * setNio...CoreMaxThreads methods change them at any time without a creation check.
     */
    private int nioNetEventMinThread = 2;
    private int nioNetEventMaxThread = 5;
    private int nioMinReadThread = 2;
    private int nioMaxReadThread = 5;
    private int nioMinWriteThread = 2;
    private int nioMaxWriteThread = 5;
    private int nioMinCBThreadCount = 2;
    private int nioMaxCBThreadCount = 10;
    private int nioMinHpCbThreadCount = 2;
    private int nioMaxHpCbThreadCount = 5;
    /**
     * Holds what setSeedsMap received; getInfo and toString report the live pool's map instead,
     * through getSeedsMapFromConnPool.
     */
    private Hashtable<String, String> seedsMap;
    private WCPIDBCBListener idbCBListener = null;
    /**
     * Each config gets its own default provider instance, which registerAccessTokenProvider can
     * replace.
     */
    private AccessTokenProvider accessTokenProvider= new ServerAccessTokenProviderImpl();
    /**
     * Null until setConnPool runs. A non-null value blocks the structural setters, and the live
     * setters forward to it.
     */
    private WCPServerConnPool connPool = null;

    /**
     * Used by builder(); serverType comes from DC, while poolName, remoteServerType and
     * clusterName stay null until their setters run.
     */
    private WCPConnPoolConfig(){
        serverType = DC.getServertype();
    }
    /**
     * Stores destinationCluster as given, without deriving remoteServerType from it as
     * setDestinationCluster does; passing null makes isOnDemand true.
     */
    public WCPConnPoolConfig(String poolName, String serverType, String remoteServerType, String destinationCluster) {
        this.poolName =  poolName;
        this.serverType = serverType;
        this.remoteServerType = remoteServerType;
        this.clusterName = destinationCluster;		
    }
    
    /**
     * Returns a fresh instance on each call; chain the setters on it and finish with create().
     */
    public static WCPConnPoolConfig builder() {
    	return new WCPConnPoolConfig();
    }
    
    /**
     * Delegates pool creation to WCPDispatcher and returns its status unchanged. Only when the
     * status is 1 are the three stored handler pool sizes pushed into connPool, so sizes set
     * before creation take effect. connPool is dereferenced in that branch, so status 1 must
     * arrive with the pool already attached through setConnPool.
     */
    public int create() throws Exception{
        int status = WCPDispatcher.createWCPConnPool(this);
        if(status == 1){
            connPool.setCallBackHandlerPoolSize(callBackHandlerCorePoolSize, callBackHandlerMaxPoolSize);
            connPool.setResponseHandlerPoolSize(responseHandlerCorePoolSize, responseHandlerMaxPoolSize);
            connPool.setIDBCallBackHandlerPoolSize(idbCallBackHandlerCorePoolSize, idbCallBackHandlerMaxPoolSize);
        }
        return status;
    }

    /**
     * Each structural setter follows this pattern: throw WMSException once connPool is attached,
     * otherwise store the value and return this for chaining.
     */
    public WCPConnPoolConfig setPoolName(String poolName) throws WMSException {
        if(connPool != null){
            throw new WMSException("Context can't be set after creation of connection pool.");
        }
        this.poolName = poolName;
        return this;
    }
 
    /**
     * Also derives remoteServerType as the text before the first hyphen: "alpha-2" gives "alpha",
     * and a name with no hyphen is used whole. A null argument throws NullPointerException at
     * split. Because clusterName is assigned first, it is already null when that exception leaves,
     * and remoteServerType keeps its old value.
     */
    public WCPConnPoolConfig setDestinationCluster(String destinationCluster) throws WMSException {
        if(connPool != null){
            throw new WMSException("Context can't be set after creation of connection pool.");
        }
		
        this.clusterName = destinationCluster;
        this.remoteServerType = destinationCluster.split("-")[0];
		return this;
    }	
	
    /**
     * Stays null unless set before creation.
     */
    public WCPConnPoolConfig setContext(String context) throws WMSException{
        if(connPool != null){
            throw new WMSException("Context can't be set after creation of connection pool.");
        }
        this.context = context;
        return this;
    }

    /**
     * After creation, updateLBTechnique reaches the live pool but leaves this field, and so
     * getLbTech, unchanged.
     */
    public WCPConnPoolConfig setLbTech(String lb_tech) throws WMSException{
        if(connPool != null){
            throw new WMSException("lb_tech can't be set after creation of connection pool.");
        }
        this.lb_tech = lb_tech;
        return this;
    }	

    public WCPConnPoolConfig setURI(String uri) throws WMSException{
        if(connPool != null){
            throw new WMSException("uri can't be set after creation of connection pool.");
        }
        this.uri = uri;
        return this;
    }	
	
    public WCPConnPoolConfig enableAR(boolean enableAR) throws WMSException{
        if(connPool != null){
            throw new WMSException("ar can't be enabled after creation of connection pool.");
        }
        this.enableAR = enableAR;
        return this;
    }
	
    public WCPConnPoolConfig handleAsBB(boolean handleAsBB) throws WMSException{
        if(connPool != null){
            throw new WMSException("handleAsBB can't be set after creation of connection pool.");
        }
        this.handleAsBB = handleAsBB;
        return this;
    }
	
    public WCPConnPoolConfig forceCreateMinConnections(boolean forceCreateMinConnections) throws WMSException{
        if(connPool != null){
            throw new WMSException("forceCreateMinConnections can't be set after creation of connection pool.");
        }
        this.forceCreateMinConnections = forceCreateMinConnections;
        return this;
    }	
	
    public WCPConnPoolConfig setArOpCode(int arOpCode) throws WMSException{
        if(connPool != null){
            throw new WMSException("arOpCode can't be set after creation of connection pool.");
        }		
        this.arOpCode = arOpCode;
        return this;
    }
	
    /**
     * corePoolSize and maxPoolSize are only stored; this class does not check one against the
     * other.
     */
    public WCPConnPoolConfig setCorePoolSize(int corePoolSize) throws WMSException{
        if(connPool != null){
            throw new WMSException("corePoolSize can't be set after creation of connection pool.");
        }		
        this.corePoolSize = corePoolSize;
        return this;
    }	

    public WCPConnPoolConfig setMaxPoolSize(int maxPoolSize) throws WMSException{
        if(connPool != null){
            throw new WMSException("maxPoolSize can't be set after creation of connection pool.");
        }		
        this.maxPoolSize = maxPoolSize;
        return this;
    }	

 public WCPConnPoolConfig setPort(int port) throws WMSException{
        if(connPool != null){
            throw new WMSException("port can't be set after creation of connection pool.");
        }
        this.port = port;
        return this;
    }	
	
    /**
     * No setter forwards the queue sizes to a live pool. After creation, only updateIpQueueSize
     * reaches the pool, and nothing here changes ackQueueSize.
     */
    public WCPConnPoolConfig setIpQueueSize(int ipQueueSize) throws WMSException{
        if(connPool != null){
            throw new WMSException("ipQueueSize can't be set after creation of connection pool.");
        }
        this.ipQueueSize = ipQueueSize;
        return this;
    }
	
    public WCPConnPoolConfig setAckQueueSize(int ackQueueSize) throws WMSException{
        if(connPool != null){
            throw new WMSException("ackQueueSize can't be set after creation of connection pool.");
        }
        this.ackQueueSize = ackQueueSize;
        return this;
    }
	
	/**
	 * Shorthand for the three-argument form, with no forced creation and a null ip.
	 */
	public WCPConnPoolConfig setMinConnPerIp(int minConnPerIp) throws WMSException{
		return setMinConnPerIp(minConnPerIp, false, null);
	}
	
    public WCPConnPoolConfig setMinConnPerIp(int minConnPerIp, boolean forceCreateConnections) throws WMSException{
		return setMinConnPerIp(minConnPerIp, forceCreateConnections, null);
	}

	/**
	 * Unlike the structural setters, this also works after creation. The value goes to the live
	 * pool first and is stored afterwards, so if the pool call throws, minConnPerIp keeps its old
	 * value. Before creation only the field changes, and forceCreateConnections and ip are
	 * ignored.
	 */
	public WCPConnPoolConfig setMinConnPerIp(int minConnPerIp, boolean forceCreateConnections, String ip) throws WMSException{
        if(connPool != null){
			connPool.setMinConnPerIp(minConnPerIp, forceCreateConnections, ip);
			this.minConnPerIp = minConnPerIp;
        } else {
			this.minConnPerIp = minConnPerIp;
		}
        return this;
    }
	
    /**
     * Same live-or-stored pattern as setMinConnPerIp; both branches end up storing maxConnPerIp.
     */
    public WCPConnPoolConfig setMaxConnPerIp(int maxConnPerIp) throws WMSException{
        if(connPool != null){
			connPool.setMaxConnPerIp(maxConnPerIp);
			this.maxConnPerIp = maxConnPerIp;
        } else {
			this.maxConnPerIp = maxConnPerIp;
		}
        return this;
    }	
	
    /**
     * Blocked here after creation, although updateMaxDataPerConn can still change it on the live
     * pool.
     */
    public WCPConnPoolConfig setMaxDataPerConn(int maxDataPerConn) throws WMSException{
        if(connPool != null){
            throw new WMSException("maxDataPerConn can't be set after creation of connection pool.");
        }		
        this.maxDataPerConn = maxDataPerConn;
        return this;
    }	

    public WCPConnPoolConfig setMaxDataAddRetryCount(int maxDataAddRetryCount) throws WMSException{
        if(connPool != null){
            throw new WMSException("maxDataAddRetryCount can't be set after creation of connection pool.");
        }		
        this.maxDataAddRetryCount = maxDataAddRetryCount;
        return this;
    }	
		
    public WCPConnPoolConfig setCVDependent(boolean isCVDependent) throws WMSException{
        if(connPool != null){
            throw new WMSException("isCVDependent can't be set after creation of connection pool.");
        }		
        this.isCVDependent = isCVDependent;
        return this;
    }
	
    public WCPConnPoolConfig setIDBCBListener(WCPIDBCBListener idbCBListener) throws WMSException{
        if(connPool != null){
            throw new WMSException("lb_tech can't be set after creation of connection pool.");
        }
        this.idbCBListener = idbCBListener;
        return this;
    }	
	
    /**
     * No creation check: this changes only the field read by isNIOClient, getInfo and toString,
     * and nothing is forwarded to connPool.
     */
    public WCPConnPoolConfig setClientAsNIO(){
        isNIOClient = true;
        return this;
    }
	
    /**
     * Package-private hook that attaches the live pool. From then on the blocked setters throw and
     * the live setters forward. Nothing in this class resets it to null.
     */
    WCPConnPoolConfig setConnPool(WCPServerConnPool connPool){
        this.connPool = connPool;
        return this;
    }
	
    /**
     * Forwards to the live pool when present and always stores the pair, so create() can replay
     * values set beforehand. Core and max are not checked against each other here.
     */
    public WCPConnPoolConfig setCallBackHandlerPoolSize(int corePoolSize, int maximumPoolSize){
        if(connPool != null){
            connPool.setCallBackHandlerPoolSize(corePoolSize, maximumPoolSize);
        }
        callBackHandlerCorePoolSize = corePoolSize;
        callBackHandlerMaxPoolSize = maximumPoolSize;
        return this;
    }
	
    /**
     * Changes only the core size; the stored maximum is left as it is.
     */
    public WCPConnPoolConfig setCallBackHandlerCorePoolSize(int corePoolSize){
        if(connPool != null){
            connPool.setCallBackHandlerCorePoolSize(corePoolSize);
        }
        callBackHandlerCorePoolSize = corePoolSize;
        return this;
    }	

    public WCPConnPoolConfig setCallBackHandlerMaxPoolSize(int maximumPoolSize){
        if(connPool != null){
            connPool.setCallBackHandlerMaxPoolSize(maximumPoolSize);
        }
        callBackHandlerMaxPoolSize = maximumPoolSize;
        return this;
    }

    /**
     * Same forward-then-store pattern as the callback handler sizes; create() also replays these.
     */
    public WCPConnPoolConfig setResponseHandlerPoolSize(int corePoolSize, int maximumPoolSize){
        if(connPool != null){
            connPool.setResponseHandlerPoolSize(corePoolSize, maximumPoolSize);
        }
        responseHandlerCorePoolSize = corePoolSize;
        responseHandlerMaxPoolSize = maximumPoolSize;
        return this;
    }

    public WCPConnPoolConfig setResponseHandlerCorePoolSize(int corePoolSize){
        if(connPool != null){
            connPool.setResponseHandlerCorePoolSize(corePoolSize);
        }
        responseHandlerCorePoolSize = corePoolSize;
        return this;
    }

    public WCPConnPoolConfig setResponseHandlerMaxPoolSize(int maximumPoolSize){
        if(connPool != null){
            connPool.setResponseHandlerMaxPoolSize(maximumPoolSize);
        }
        responseHandlerMaxPoolSize = maximumPoolSize;
        return this;
    }	
	
    /**
     * Same pattern again for the IDB callback handler pool.
     */
    public WCPConnPoolConfig setIDBCallBackHandlerPoolSize(int corePoolSize, int maximumPoolSize){
        if(connPool != null){
            connPool.setIDBCallBackHandlerPoolSize(corePoolSize, maximumPoolSize);
        }
        idbCallBackHandlerCorePoolSize = corePoolSize;
        idbCallBackHandlerMaxPoolSize = maximumPoolSize;
        return this;
    }

    public WCPConnPoolConfig setSeedsMap(Hashtable<String, String> seedsMap) throws WMSException{
        if(connPool != null){
            throw new WMSException("seedsMap can't be set after creation of connection pool.");
        }		
        this.seedsMap = seedsMap;
        return this;
    }	

    public WCPConnPoolConfig setIDBCallBackHandlerCorePoolSize(int corePoolSize){
        if(connPool != null){
            connPool.setIDBCallBackHandlerCorePoolSize(corePoolSize);
        }
        idbCallBackHandlerCorePoolSize = corePoolSize;
        return this;
    }

    public WCPConnPoolConfig setIDBCallBackHandlerMaxPoolSize(int maximumPoolSize){
        if(connPool != null){
            connPool.setIDBCallBackHandlerMaxPoolSize(maximumPoolSize);
        }
        idbCallBackHandlerMaxPoolSize = maximumPoolSize;
        return this;
    }	
	
    /**
     * The update methods assume creation has happened: connPool is dereferenced with no null
     * check, so calling them earlier throws NullPointerException. This one changes only the live
     * pool's queue size, not the stored ipQueueSize.
     */
    public boolean updateIpQueueSize(int queueSize){
        connPool.setIpQueueSize(queueSize);
        return true;
    }
	
    /**
     * Stores maxConnPerIp once the pool call returns, keeping getMaxConnPerIp and getInfo in step;
     * it returns true whenever no exception is thrown.
     */
    public boolean updateMaxConnPerIp(int maxConnPerIp){
        connPool.setMaxConnPerIp(maxConnPerIp);
        this.maxConnPerIp = maxConnPerIp;
        return true;
    }
	
    public boolean updateMinConnPerIp(int minConnPerIp){
		return updateMinConnPerIp(minConnPerIp, false);
	}
	
	/**
	 * Calls the pool's two-argument setMinConnPerIp, which takes no ip, and then stores the value.
	 */
	public boolean updateMinConnPerIp(int minConnPerIp, boolean forceCreateMinConnections) {
        connPool.setMinConnPerIp(minConnPerIp, forceCreateMinConnections);
        this.minConnPerIp = minConnPerIp;
        return true;		
	}
	
    /**
     * Changes only the live pool; the stored maxDataPerConn, and therefore getInfo, keeps the
     * value set before creation.
     */
    public boolean updateMaxDataPerConn(int maxDataPerConn){
        connPool.setMaxDataPerConn(maxDataPerConn);
        return true;
    }

    /**
     * Leaves the stored lb_tech, and therefore getLbTech and getInfo, unchanged.
     */
    public boolean updateLBTechnique(String lb_tech){
        connPool.setLBTechnique(lb_tech);
        return true;				
    }

    public boolean updateMaxDataAddRetryCount(int maxDataAddRetryCount){
        connPool.setMaxDataAddRetryCount(maxDataAddRetryCount);
        return true;
    }
	
	/**
	 * Pure forwarders with no stored flag here, so this setting exists only in connPool.
	 */
	public boolean enableForceCloseConn() {
		connPool.enableForceCloseConn();
		return true;
	}
	
	public boolean disableForceCloseConn() {
		connPool.disableForceCloseConn();
		return true;
	}
	
    /**
     * Self-connection can be switched at any time, and the flag is not forwarded to connPool.
     */
    public WCPConnPoolConfig enableSelfConnection(){
        isSelfConnEnabled = true;
        return this;
    }
	
    public WCPConnPoolConfig disableSelfConnection(){
        isSelfConnEnabled = false;
        return this;
    }	
	
	/**
	 * Forwards to a live pool when one exists, and always stores the flag.
	 */
	public WCPConnPoolConfig disableSSL() {
        if(connPool != null)
            connPool.disableSSL();
		isSSLBased = false;
		return this;
	}
	
	public WCPConnPoolConfig enableSSL() {
        if(connPool != null)
            connPool.enableSSL();
		isSSLBased = true;
		return this;
	}
	
	/**
	 * Replaces the default provider with no null check and no creation check.
	 */
	public WCPConnPoolConfig registerAccessTokenProvider(AccessTokenProvider accessTokenProvider) {
		this.accessTokenProvider = accessTokenProvider;
		return this;
	}
    public String getPoolName() {
        return poolName;
    }
	
	public AccessTokenProvider getAccessTokenProvider() {
		return accessTokenProvider;
	}
	
	public boolean isSelfConnEnabled(){
        return isSelfConnEnabled;
    }
	
	public boolean isSSLBased() {
		return isSSLBased;
	}
	
	public boolean isProxyEnabled() {
		return isProxyEnabled;
	}

    public String getServerType() {
        return serverType;
    }

    public String getRemoteServerType() {
        return remoteServerType;
    }
	
    public String getClusterName() {
        return clusterName;
    }
	
    public String getContext() {
        return context;
    }

    public String getLbTech() {
        return lb_tech;
    }
	
    public String getURI() {
        return uri;
    }	
	
    public boolean getEnableAR() {
        return enableAR;
    }
	
    public boolean getCVDependent() {
        return isCVDependent;
    }

    public boolean getHandleAsBB() {
        return handleAsBB;
    }
	
    public boolean getForceCreateMinConnections() {
        return forceCreateMinConnections;
    }	
	
    public int getArOpCode() {
        return arOpCode;
    }

    public int getPort() {
        return port;
    }

    public int getCorePoolSize() {
        return corePoolSize;
    }

    public int getMaxPoolSize() {
        return maxPoolSize;
    }

    public int getIpQueueSize(){
        return ipQueueSize;
    }
	
    public int getAckQueueSize(){
        return ackQueueSize;
    }
	
    public int getMinConnPerIp(){
        return minConnPerIp;
    }
	
    public int getMaxConnPerIp(){
        return maxConnPerIp;
    }
	
    public int getMaxDataPerConn(){
        return maxDataPerConn;
    }
	
    public int getMaxDataAddRetryCount(){
        return maxDataAddRetryCount;
    }

    public WCPIDBCBListener getIDBCBListener() {
        return idbCBListener;
    }
	
	/**
	 * Returns null before creation, and afterwards whatever the live pool holds, which need not
	 * equal the map passed to setSeedsMap.
	 */
	public Hashtable<String, String> getSeedsMapFromConnPool() {
		if (connPool == null) {
			return null;
		} else {
			return connPool.getSeedsMap();
		}
	}
	
	public Hashtable<String, String> getSeedsMap() {
		return this.seedsMap;
	}
	
	public int getNIOSendBufferSize(){
		return nioSendBufferSize;
	}
    
	/**
	 * The NIO buffer setters return void, so they cannot be chained, and they do not check for an
	 * existing pool.
	 */
	public void setNIOSendBufferSize(int size){
		this.nioSendBufferSize = size;
	}
	
    public int getNIOReceiveBufferSize(){
       return nioReceiveBufferSize;
    }

	public String getProxyDomain() {
		return proxyDomain;
	}

	public int getProxyPort() {
		return proxyPort;
	}

	public String getProxyUsername() {
		return proxyUsername;
	}

	public String getProxyPassword() {
		return proxyPassword;
	}

	public void setNIOReceiveBufferSize(int size){
        this.nioReceiveBufferSize = size;
	}	
	
	public int getNIOReadBufferSize(){
        return nioReadBufferSize;
	}
		
	public void setNIOReadBufferSize(int size){
        this.nioReadBufferSize = size;
	}
	
	/**
	 * Stores all four values and turns isProxyEnabled on. Nothing in this class turns it back off,
	 * and the arguments are not validated.
	 */
	public void setProxy(String proxyDomain, int proxyPort, String proxyUsername, String proxyPassword) {
		this.proxyDomain		= proxyDomain;
		this.proxyPort			= proxyPort;
		this.proxyUsername		= proxyUsername;
		this.proxyPassword		= proxyPassword;
		this.isProxyEnabled		= true;
	}

    public boolean isNIOClient(){
        return isNIOClient;
    }
	
	/**
     * Get the number of connections active for a given IP
	 *
     * @param ipAddress The ip for which count needs to be found
	 *
     * @return int The number of connections active for the ip
	 */
	public int getConnectionCount(String ipAddress) {
        // Reads straight from connPool, so it throws NullPointerException before creation.
        return connPool.getConnectionCount(ipAddress);
    }	

	/**
	 * Like getConnectionCount, these thread counts come from the live pool and need it attached.
	 */
	public long getNotifyHandlerActiveThreadsCount() {
        return connPool.getNotifyHandlerActiveThreadsCount();
	}
    
	public long getResponseHandlerActiveThreadsCount() {
        return connPool.getResponseHandlerActiveThreadsCount();
	}	
    
	public long getIDBNotifyHandlerActiveThreadsCount() {
        return connPool.getIDBNotifyHandlerActiveThreadsCount();
	}	
	
    /**
     * Builds a diagnostic view of the pool. Hashtable rejects null values, so a null poolName,
     * serverType or lb_tech makes put throw NullPointerException. clusterName is shown as "NULL"
     * when empty, and remoteServerType and context as "null" when unset. SeedsMap reads from the
     * live pool and shows "null" before creation.
     */
    public Hashtable<String, String> getInfo(){
        Hashtable<String, String> info = new Hashtable<>();
        info.put("_order",HttpDataWraper.getString(WCPConstants.INFO.WCPINFO_ORDER));
        info.put("PoolName",poolName);
        info.put("ServerType",serverType);
        info.put("RemoteServerType",String.valueOf(remoteServerType));
        info.put("RemoteCluster",(CommonUtil.isEmpty(clusterName))?"NULL":clusterName);
        info.put("Context",String.valueOf(context));
        info.put("SeedsMap",String.valueOf(getSeedsMapFromConnPool()));
        info.put("Port",String.valueOf(port));
        info.put("LB_Tech",lb_tech);
        info.put("isAREnabled",String.valueOf(enableAR));
        info.put("isCVDependent",String.valueOf(isCVDependent));
        info.put("isSSLBased",String.valueOf(isSSLBased));
        info.put("isNIOClient",String.valueOf(isNIOClient));
        info.put("isSelfConnEnabled",String.valueOf(isSelfConnEnabled));
        // Core and max are joined with a hyphen: core 2 and max 10 give "2-10".
        info.put("CallBackHandler Core-Max PoolSize",callBackHandlerCorePoolSize+"-"+callBackHandlerMaxPoolSize);
        info.put("ResponseHandler Core-Max PoolSize",responseHandlerCorePoolSize+"-"+responseHandlerMaxPoolSize);
        info.put("IDBCallBackHandler Core-Max PoolSize",idbCallBackHandlerCorePoolSize+"-"+idbCallBackHandlerMaxPoolSize);
        // The stored ipQueueSize is reported, so a later updateIpQueueSize does not show here.
        info.put("BufferedQueue Size",String.valueOf(ipQueueSize));
        info.put("Min ConnectionPerIp",String.valueOf(minConnPerIp));
        info.put("Max ConnectionPerIp",String.valueOf(maxConnPerIp));
        info.put("Max DataPerConnection",String.valueOf(maxDataPerConn));
        return info;
    }
  
    @Override
	public String toString() {
        // StringBuilder.append prints null as "null", so unlike getInfo this never throws on unset
        // fields. Every key=value pair, the last one included, is followed by a space, for example
        // "PoolName=p1 ServerType=...". It omits isSSLBased, which getInfo includes.
        StringBuilder info=  new StringBuilder();
        info.append("PoolName");
        info.append("=");
        info.append(poolName);
        info.append(" ");
        info.append("ServerType");
        info.append("=");
        info.append(serverType);
        info.append(" ");
        info.append("RemoteServerType");
        info.append("=");
        info.append(remoteServerType);
        info.append(" ");
        info.append("RemoteCluster");
        info.append("=");
        info.append(clusterName);
        info.append(" ");
        info.append("Context");
        info.append("=");
        info.append(context);
        info.append(" ");
        info.append("SeedsMap");
        info.append("=");
        info.append(getSeedsMapFromConnPool());
        info.append(" ");      
        info.append("isNIOClient");
        info.append("=");
        info.append(isNIOClient);
        info.append(" ");
        info.append("Port");
        info.append("=");
        info.append(port);
        info.append(" ");
        info.append("LB_Tech");
        info.append("=");
        info.append(lb_tech);
        info.append(" ");
        info.append("isAREnabled");
        info.append("=");
        info.append(enableAR);
        info.append(" ");
        info.append("isCVDependent");
        info.append("=");
        info.append(isCVDependent);
        info.append(" ");
        info.append("isSelfConnEnabled");
        info.append("=");
        info.append(isSelfConnEnabled);
        info.append(" ");
        info.append("CallBackHandler Core-Max PoolSize");
        info.append("=");
        info.append(callBackHandlerCorePoolSize);
        info.append("-");
        info.append(callBackHandlerMaxPoolSize);
        info.append(" ");
        info.append("ResponseHandler Core-Max PoolSize");
        info.append("=");
        info.append(responseHandlerCorePoolSize);
        info.append("-");
        info.append(responseHandlerMaxPoolSize);
        info.append(" ");
        info.append("IDBCallBackHandler Core-Max PoolSize");
        info.append("=");
        info.append(idbCallBackHandlerCorePoolSize);
        info.append("-");
        info.append(idbCallBackHandlerMaxPoolSize);
        info.append(" ");
        info.append("BufferedQueue Size");
        info.append("=");
        info.append(ipQueueSize);
        info.append(" ");
        info.append("Min ConnectionPerIp");
        info.append("=");
        info.append(minConnPerIp);
        info.append(" ");
        info.append("Max ConnectionPerIp");
        info.append("=");
        info.append(maxConnPerIp);
        info.append(" ");
        info.append("Max DataPerConnection");
        info.append("=");
        info.append(maxDataPerConn);
        info.append(" ");
        return info.toString();
    }

	/**
	 * Stores core and max as given, with no ordering or creation check; all five NIO thread pairs
	 * share this pattern.
	 */
	public WCPConnPoolConfig setNioNetEventCoreMaxThreads(int coreThreads, int maxThreads) {
		nioNetEventMinThread = coreThreads;
		nioNetEventMaxThread = maxThreads;
		return this;
	}

	public WCPConnPoolConfig setNioReadCoreMaxThreads(int coreThreads, int maxThreads) {
		nioMinReadThread = coreThreads;
		nioMaxReadThread = maxThreads;
		return this;
	}

	public WCPConnPoolConfig setNioWriteCoreMaxThreads(int coreThreads, int maxThreads) {
		nioMinWriteThread = coreThreads;
		nioMaxWriteThread = maxThreads;
		return this;
	}

	public WCPConnPoolConfig setNioCallBackCoreMaxThreads(int coreThreads, int maxThreads) {
		nioMinCBThreadCount = coreThreads;
		nioMaxCBThreadCount = maxThreads;
		return this;
	}
	
	public WCPConnPoolConfig setNioHpCallBackCoreMaxThreads(int coreThreads, int maxThreads) {
		nioMinHpCbThreadCount = coreThreads;
		nioMaxHpCbThreadCount = maxThreads;
		return this;
	}


	public int getNioNetEventMinThread() {
		return nioNetEventMinThread;
	}

	public int getNioNetEventMaxThread() {
		return nioNetEventMaxThread;
	}

	public int getNioMinReadThread() {
		return nioMinReadThread;
	}

	public int getNioMaxReadThread() {
		return nioMaxReadThread;
	}

	public int getNioMinWriteThread() {
		return nioMinWriteThread;
	}

	public int getNioMaxWriteThread() {
		return nioMaxWriteThread;
	}

	public int getNioMinCBThreadCount() {
		return nioMinCBThreadCount;
	}

	public int getNioMaxCBThreadCount() {
		return nioMaxCBThreadCount;
	}
	
	public int getNioMinHpCbThreadCount() {
		return nioMinHpCbThreadCount;
	}

	public int getNioMaxHpCbThreadCount() {
		return nioMaxHpCbThreadCount;
	}

	/**
	 * Plain slot with no logic in this class.
	 */
	public void setLastConnReconnectTime(long lastConnReconnectTime) {
		this.lastConnReconnectTime = lastConnReconnectTime;
	}

	public long getLastConnReconnectTime() {
		return lastConnReconnectTime;
	}
	
	/**
	 * True exactly when clusterName is null. A builder-made config without setDestinationCluster
	 * counts as on-demand, while any non-null name does not.
	 */
	public boolean isOnDemand(){
		if(clusterName == null){
			return true;
		}
		return false;
	}
	
	/**
	 * Takes the flag as an argument instead of an enable/disable pair, and has no creation check.
	 */
	public void enableNIORegisterWriteDelay(boolean enableNIORegisterWriteDelay) {
		this.enableNIORegisterWriteDelay = enableNIORegisterWriteDelay;
	}

	public boolean isNIORegisterWriteDelayEnabled() {
		return enableNIORegisterWriteDelay;
    }
}
