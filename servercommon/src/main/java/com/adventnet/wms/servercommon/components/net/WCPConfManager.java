/*
 * Holds the network component's settings as static state: field defaults, a servlet properties
 * file and the local host address read once at class load, and a serialized property map applied
 * by setWCPProps. setWCPProps also fills the cluster and API allow-lists and primes a per-cluster
 * cache of allowed IPs. isAllowedIp reads that cache and refreshes it through updateAllowedIps, at
 * most once per 10 seconds per cluster, under a per-cluster lock. Other components read the values
 * through static getters, and a few setters change them at runtime. Until setWCPProps runs, every
 * getter returns the field default.
 */
package com.adventnet.wms.servercommon.components.net;

import com.adventnet.wms.common.CommonUtil;
import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.servercommon.ServerUtil;
import com.adventnet.wms.servercommon.components.net.util.WCPUtil;
import com.adventnet.wms.servercommon.dc.DC;
import com.adventnet.wms.servercommon.util.WMSUtil;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WCPConfManager
{
    private static Logger logger = Logger.getLogger(WCPConfManager.class.getName());
    /**
     * Built from the server.home system property, so the file is resolved under that directory's
     * conf folder; the static block below reads it once.
     */
    private static String servletFile = System.getProperty("server.home") + File.separator+"conf"+File.separator+"wcpservlet.properties";
    /**
     * Default used until setWCPProps finds a non-null "domainlist" entry; it is read only by
     * getDomainList and the configuration log line.
     */
    private static String domainList = "ct2-idb.wcp.example,ct1-idb.wcp.example";
    private static Properties servletProps = new Properties();
    /**
     * serverIp and wcpSource are filled only by the static block; serverIp stays null if the local
     * host lookup fails.
     */
    private static String serverIp =  null, wcpSource = null;
    private static int wcpPort = 7070;
    private static String wcpURI = "/wcpsrv";
    private static String wcpHome = ServerUtil.dataHome+"wcp"+File.separator;
    private static int wcpIPQueueSize = 1000,  wcpAckQueueSize = 100;    
    private static int wcpMinConnPerIP = 1,wcpMaxConnPerIP = 10;
    private static int wcpMaxDataPerConn = 250;
    private static int wcpMaxDataAddRetryCount = 3;
    /**
     * All four are milliseconds: 180000 ms is 3 minutes and 30 * 1000 ms is 30 seconds.
     * setWCPProps overwrites wcpMaxConnIdelTime and requestTimeOutInMillis, but never assigns
     * wcpMaxRetryTime or wcpMaxAckRetryTime.
     */
    private static long wcpMaxRetryTime = 180000, wcpMaxConnIdelTime = 180 * 1000, wcpMaxAckRetryTime = 30000, requestTimeOutInMillis = 30 * 1000;
    private static String wcpLBTechnique = "rr";
    private static int bqAvgRateTime = 5;    
    private static int callBackHandlerCorePoolSize = 1,callBackHandlerMaxPoolSize=1;
    private static int responseHandlerCorePoolSize = 1,responseHandlerMaxPoolSize=1;
    private static int idbCallBackHandlerCorePoolSize = 1,idbCallBackHandlerMaxPoolSize=1;
    private static boolean enableIDBLoadtestLog=false;

    //WCP security
    private static boolean isWCPSecurityEnabled = true, isWCPSecurityEnabledForAPI = false;
    private static long accessTokenExpireTime = 60 * 60 * 1000; //1 hour 
    private static long accessTokenExpireTimeForAPI = 6 * 60 * 60 * 1000; //6 hours 
    private static long wcpRequestTimeoutTrackerInterval = 10000; //10 secs
    /**
     * Per-cluster cache of allowed IPs, keyed by cluster name; written only by updateAllowedIps.
     */
    private static Hashtable<String, HashSet<String>> allowedIps = new Hashtable<String, HashSet<String>>();
    /**
     * Time in epoch milliseconds of each cluster's last cache refresh, put together with the
     * allowedIps entry; it drives the 10-second refresh window.
     */
    private static Hashtable<String, Long> lastUpdatedAllowedIpsTime = new Hashtable<String, Long>();
    /**
     * Only the keys are consulted (containsKey in isAllowedCluster); the values are never read
     * here.
     */
    private static Hashtable<String, String> allowedClusters = new Hashtable<String, String>(); //cluster names
    /**
     * Like allowedClusters, only the keys matter, through isAllowedAPI.
     */
    private static Hashtable<String, String> allowedapis = new Hashtable<String, String>(); //api names
    
    // NIOConnection Props
    private static int nioSelectorPoolFactoryThreadCount = 10; //no.of threads
    private static int nioSendBufferSize = 1048576; //1MB
    private static int nioReceiveBufferSize = 1048576; //1MB
    private static int nioReadBufferSize = 0x00080000; //512KB
    
    // enable/disable debug logs
    private static boolean isDebugLogsEnabled = false;
    
    // max accepted size for payload data
    private static long wcpMaxAcceptableDataSize = (long) 1024 * 1024 * 10; //10 MB
        
    /**
     * Also forced to true by setWCPProps whenever isolation is enabled for either API or server
     * request processing.
     */
    private static boolean isReqProcessingBQEnabled = false;
    
    private static boolean isIsoEnabledInAPIReqProc = false;
    /**
     * This and the next five API values can be overridden through the two list-valued keys and
     * "api-req-proc-max-iso-limit" in setWCPProps.
     */
    private static int apiReqProcessingQueueSize = 1000;
    private static int apiReqProcessingCorePool = 10;
    private static int apiReqProcessingMaxPool = 50;
    private static int apiReqProcessingIsolationMaxPool = 20; // as 40% of APIReqProcessingMaxPool 
    private static int apiReqProcessingIsolationThreshold = 1000;
    private static int apiReqProcessingMaxIsolationLimit = 500;
    
    private static boolean isIsoEnabledInServerReqProc = false;
    /**
     * Mirrors the API request-processing group, using the "server-req-proc-*" keys in setWCPProps.
     */
    private static int serverReqProcessingQueueSize = 1000;
    private static int serverReqProcessingCorePool = 10;
    private static int serverReqProcessingMaxPool = 50;
    private static int serverReqProcessingIsolationMaxPool = 20; // as 40% of ServerReqProcessingMaxPool 
    private static int serverReqProcessingIsolationThreshold = 1000;
    private static int serverReqProcessingMaxIsolationLimit = 500;
    
    public static int getCallBackHandlerCorePoolSize() {
        return callBackHandlerCorePoolSize;
    }
    
    public static int getCallBackHandlerMaxPoolSize() {
        return callBackHandlerMaxPoolSize;
    }
    
    public static int getResponseHandlerCorePoolSize() {
        return responseHandlerCorePoolSize;
    }
    
    public static int getResponseHandlerMaxPoolSize() {
        return responseHandlerMaxPoolSize;
    }
    
    public static int getIDBCallBackHandlerCorePoolSize() {
        return idbCallBackHandlerCorePoolSize;
    }
    
    public static int getIDBCallBackHandlerMaxPoolSize() {
        return idbCallBackHandlerMaxPoolSize;
    }
    
    public static int getWCPPort(){
        return wcpPort;
    }
    
    public static String getWCPURI(){
        return wcpURI;
    }
    public static String getWCPSource(){
        return wcpSource;
    }
    
    public static String getWCPHome(){
        return wcpHome;
    }
    
    public static int getWCPIPQueueSize(){
        return wcpIPQueueSize;
    }
    
    public static int getWCPAckQueueSize(){
        return wcpAckQueueSize;
    }
    
    public static int getWCPMaxConnPerIP(){
        return wcpMaxConnPerIP;
    }
    
    public static int getWCPMinConnPerIP(){
        return wcpMinConnPerIP;
    }
    
    public static int getWCPMaxDataPerConn(){
        return wcpMaxDataPerConn;
    }
    
    public static int getWCPMaxDataAddRetryCount(){
        return wcpMaxDataAddRetryCount;
    }
    public static String getWCPLBTechnique(){
        return wcpLBTechnique;
    }
    
    public static String getServerIp(){
        return serverIp;
    }
    
    public static long getWCPMaxRetryTime(){
        return wcpMaxRetryTime;
    }
    
    public static long getWCPMaxConnIdelTime() {
        return wcpMaxConnIdelTime;
    }
    
    public static long getWCPMaxAckRetryTime() {
        return wcpMaxAckRetryTime;
    }
    
    public static boolean isDebugLogsEnabled(){
        
        return isDebugLogsEnabled;
    }
    
    /**
     * Changes the flag at runtime; setWCPProps does not touch it, so the value holds until the
     * next call here.
     */
    public static void setDebugLogStatus (boolean status){
        
        isDebugLogsEnabled = status;
    }
    public static long getWcpMaxAcceptableDataSize(){
        
        return wcpMaxAcceptableDataSize;
    }
    /**
     * Runtime override of the 10 MB default; setWCPProps never reassigns this value.
     */
    public static void setWcpMaxAcceptableDataSize(long size){
        
        wcpMaxAcceptableDataSize = size;
    }
    
    /**
     * Returns the shared Properties instance itself, so changes a caller makes are visible to
     * every other caller. It is empty if the static block could not read the file.
     */
    public static Properties getServletProperties()
    {
        
        return servletProps;
    }
    
    public static int getBqAvgRateTime()
    {
        
        return bqAvgRateTime;
    }
    
    /**
     * Decodes props into a Hashtable and applies it in two stages. The first stage sets the
     * allow-lists and security flags. The second, in its own try, sets the tuning values, so a
     * failure there keeps the security settings already applied. Because parseBoolean returns
     * false for a missing key, every boolean flag absent from the map is switched off on each
     * call.
     */
    public static void setWCPProps(String props)
    {
        try
        {
            // The cast expects HttpDataWraper to yield a Hashtable; any other type throws
            // ClassCastException, which the outer catch handles by resetting both allow-lists.
            Hashtable propsMap = (Hashtable) HttpDataWraper.getObject(props);
            allowedapis = CommonUtil.getHash((String) propsMap.get("allowedapis"));
            isWCPSecurityEnabled = Boolean.parseBoolean((String) propsMap.get("iswcpsecurity-enabled"));

            isWCPSecurityEnabledForAPI = Boolean.parseBoolean((String) propsMap.get("iswcpsecurity-enabled-forapi"));
            allowedClusters = CommonUtil.getHash((String) propsMap.get("allowedclusters"));
           // An empty cluster list is replaced by a fresh empty table, so isAllowedCluster rejects
           // every cluster instead of failing on a null map.
           if(CommonUtil.isEmpty(allowedClusters)){
                                         allowedClusters =  new  Hashtable();
                                          logger.info("WCPERR--> AllowedCluster list is empty."); 
                                          
                                        }
                                      else {
                                          for(String clusterName :allowedClusters.keySet()){
                    // Each cluster's IP cache is primed in its own try, so one cluster that fails
                    // to load is logged and the loop still continues with the rest.
                    try{
                        updateAllowedIps(clusterName);              //Initialize Allowed Ips Cache
                    }catch (Exception e){
                        logger.log(Level.SEVERE, "Exception while initialising allowed ips. clusterName=" + clusterName, e);
                    }
                                      }
                                      }

             // Same treatment as the cluster list: an empty or missing API list becomes an empty
             // table, and isAllowedAPI then rejects every name.
             if(CommonUtil.isEmpty(allowedapis)){
                 allowedapis =  new  Hashtable();
                     logger.info("WCPERR--> AllowedApiName list is empty."); 
                        }
           logger.info("WCPSecurityConf--> allowedClusters="+allowedClusters+" allowedapis="+allowedapis+" isWCPSecurityEnabled="+isWCPSecurityEnabled);
                
           try
            {
                // Every numeric setting passes its current value as the default to WMSUtil, so a
                // key the map lacks leaves the earlier value in place.
                wcpPort = WMSUtil.getInteger((String) propsMap.get("port"), wcpPort);
                
                if(!WCPUtil.isNull((String) propsMap.get("domainlist"))){
                    domainList = (String) propsMap.get("domainlist");
                }
                
                if(!WCPUtil.isNull((String) propsMap.get("uri"))){                    
                    wcpURI = (String) propsMap.get("uri");
                }
                
                if(!WCPUtil.isNull((String) propsMap.get("lb-technique"))){
                    wcpLBTechnique = (String) propsMap.get("lb-technique");
                }
                
                wcpIPQueueSize = WMSUtil.getInteger((String) propsMap.get("ip-queuesize"), wcpIPQueueSize);
                wcpMinConnPerIP = WMSUtil.getInteger((String) propsMap.get("minconnperip"), wcpMinConnPerIP);
                wcpMaxConnPerIP = WMSUtil.getInteger((String) propsMap.get("maxconnperip"), wcpMaxConnPerIP);
                wcpMaxDataPerConn = WMSUtil.getInteger((String) propsMap.get("maxdataperconn"), wcpMaxDataPerConn);
                wcpMaxConnIdelTime = WMSUtil.getLong((String) propsMap.get("maxconnideltime"), wcpMaxConnIdelTime);
                // The request timeout is taken from the "maxretrytime" key; wcpMaxRetryTime itself
                // keeps its field value.
                requestTimeOutInMillis = WMSUtil.getLong((String) propsMap.get("maxretrytime"), requestTimeOutInMillis);
                
                bqAvgRateTime = WMSUtil.getInteger((String)propsMap.get("bqavgratetime"), bqAvgRateTime);
                
                accessTokenExpireTime = WMSUtil.getLong((String)propsMap.get("accesstoken-expiretime"), accessTokenExpireTime);
               
                accessTokenExpireTimeForAPI = WMSUtil.getLong((String)propsMap.get("accesstoken-expiretime-api"), accessTokenExpireTimeForAPI);
                
                nioSelectorPoolFactoryThreadCount = WMSUtil.getInteger((String)propsMap.get("nio-selectorpool-threadcount"), nioSelectorPoolFactoryThreadCount);
                
                isReqProcessingBQEnabled = Boolean.parseBoolean((String)propsMap.get("req-proc-bq-enabled"));
                
                // Each of these four keys carries a list whose positions have fixed meanings. In
                // the queue list, 0 is the queue size, 1 the core pool and 2 the max pool. In the
                // isolation list, 0 is the threshold and 1 the isolation max pool.
                ArrayList<String> apiReqProcessingQSizeCoreMaxPool = CommonUtil.getList((String)propsMap.get("api-req-proc-qsize-core-max-pool"));
                ArrayList<String> apiReqProcessingIsolationThresholdMaxPool = CommonUtil.getList((String)propsMap.get("api-req-proc-iso-threshold-max-pool"));
                
                ArrayList<String> serverReqProcessingQSizeCoreMaxPool = CommonUtil.getList((String)propsMap.get("server-req-proc-qsize-core-max-pool"));
                ArrayList<String> serverReqProcessingIsolaitonThresholdMaxPool = CommonUtil.getList((String)propsMap.get("server-req-proc-iso-threshold-max-pool"));
                
                isIsoEnabledInAPIReqProc = Boolean.parseBoolean((String) propsMap.get("api-req-proc-iso-enabled"));
                // A missing key or a short list leaves each value at its current setting, because
                // getValueFromList falls back to the default it is given.
                apiReqProcessingQueueSize = getValueFromList(apiReqProcessingQSizeCoreMaxPool, 0, apiReqProcessingQueueSize);
                apiReqProcessingCorePool = getValueFromList(apiReqProcessingQSizeCoreMaxPool, 1, apiReqProcessingCorePool);
                apiReqProcessingMaxPool = getValueFromList(apiReqProcessingQSizeCoreMaxPool, 2, apiReqProcessingMaxPool);

                apiReqProcessingIsolationThreshold = getValueFromList(apiReqProcessingIsolationThresholdMaxPool, 0, apiReqProcessingIsolationThreshold);
                apiReqProcessingIsolationMaxPool = getValueFromList(apiReqProcessingIsolationThresholdMaxPool, 1, apiReqProcessingIsolationMaxPool);
                apiReqProcessingMaxIsolationLimit = WMSUtil.getInteger((String)propsMap.get("api-req-proc-max-iso-limit"), apiReqProcessingMaxIsolationLimit);
               
                isIsoEnabledInServerReqProc = Boolean.parseBoolean((String)propsMap.get("server-req-proc-iso-enabled"));
                serverReqProcessingQueueSize = getValueFromList(serverReqProcessingQSizeCoreMaxPool, 0, serverReqProcessingQueueSize);
                serverReqProcessingCorePool = getValueFromList(serverReqProcessingQSizeCoreMaxPool, 1, serverReqProcessingCorePool);
                serverReqProcessingMaxPool = getValueFromList(serverReqProcessingQSizeCoreMaxPool, 2, serverReqProcessingMaxPool);
                
                serverReqProcessingIsolationMaxPool = getValueFromList(serverReqProcessingIsolaitonThresholdMaxPool, 1, serverReqProcessingIsolationMaxPool);
                serverReqProcessingIsolationThreshold = getValueFromList(serverReqProcessingIsolaitonThresholdMaxPool, 0, serverReqProcessingIsolationThreshold);
                serverReqProcessingMaxIsolationLimit = WMSUtil.getInteger((String)propsMap.get("server-req-proc-max-iso-limit"), serverReqProcessingMaxIsolationLimit);
                
                // Isolation needs the request-processing queue, so enabling isolation on either
                // side turns it on even if "req-proc-bq-enabled" was false. With API isolation
                // true and the queue flag false, the queue ends up enabled.
                if(isIsoEnabledInAPIReqProc || isIsoEnabledInServerReqProc){
                    isReqProcessingBQEnabled = true;
                }
                enableIDBLoadtestLog=Boolean.parseBoolean((String)propsMap.get("enable-idb-loadtest-log"));
                StringBuilder logInfo = new StringBuilder();
                
                logInfo.append("WCPSecurityConf--> wcpPort=").append(wcpPort).append(" wcpURI=").append(wcpURI).append(" wcpLBTechnique=").append(wcpLBTechnique).append(" wcpIPQueueSize=").append(wcpIPQueueSize);
                logInfo.append(" wcpMinConnPerIP=").append(wcpMinConnPerIP).append(" wcpMaxConnPerIP=").append(wcpMaxConnPerIP).append(" wcpMaxDataPerConn=").append(wcpMaxDataPerConn);                
                logInfo.append(" wcpMaxConnIdelTime=").append(wcpMaxConnIdelTime).append(" requestTimeOutInMillis=").append(requestTimeOutInMillis).append(" bqAvgRateTime=");
                logInfo.append(bqAvgRateTime).append(" accessTokenExpireTime=").append(accessTokenExpireTime).append(" accessTokenExpireTimeForAPI=").append(accessTokenExpireTimeForAPI);
                logInfo.append(" domainlist=").append(domainList).append(" nioSelectorPoolFactoryThreadCount=").append(nioSelectorPoolFactoryThreadCount);
                logInfo.append(" isReqProcessingBQEnabled=").append(isReqProcessingBQEnabled).append(" isIsoEnabledInAPIReqProc=").append(isIsoEnabledInAPIReqProc);
                logInfo.append(" apiReqProcessingQueueSize=").append(apiReqProcessingQueueSize).append(" apiReqProcessingCorePool=").append(apiReqProcessingCorePool);
                logInfo.append(" apiReqProcessingMaxPool=").append(apiReqProcessingMaxPool).append(" apiReqProcessingIsolationThreshold=").append(apiReqProcessingIsolationThreshold);
                logInfo.append(" apiReqProcessingIsolationMaxPool=").append(apiReqProcessingIsolationMaxPool).append(" apiReqProcessingMaxIsolationLimit=").append(apiReqProcessingMaxIsolationLimit);
                logInfo.append(" isIsoEnabledInServerReqProc=").append(isIsoEnabledInServerReqProc).append(" serverReqProcessingQueueSize=").append(serverReqProcessingQueueSize);
                logInfo.append(" serverReqProcessingCorePool=").append(serverReqProcessingCorePool).append(" serverReqProcessingMaxPool=").append(serverReqProcessingMaxPool);
                logInfo.append(" serverReqProcessingIsolationMaxPool=").append(serverReqProcessingIsolationMaxPool).append(" serverReqProcessingIsolationThreshold=").append(serverReqProcessingIsolationThreshold);
                logInfo.append(" serverReqProcessingMaxIsolationLimit=").append(serverReqProcessingMaxIsolationLimit);
                logInfo.append("enable-idb-loadtest-log").append(enableIDBLoadtestLog);
                logger.info(logInfo.toString());
            }catch (Exception e)
            {
                // Only the tuning stage failed, so the allow-lists and security flags set earlier
                // in this call stay in effect.
                logger.log(Level.SEVERE, "Exception while setting props. props map = " + propsMap, e);
            }
        } catch (Exception e)
        {
            // Any failure in the first stage, including a decode failure, empties both
            // allow-lists, so every cluster and API check fails afterwards. The security flags
            // keep whatever values were set before the exception.
            allowedapis =  new  Hashtable();
            allowedClusters =  new  Hashtable();
            logger.log(Level.SEVERE, "Exception in initialiseSecurity. props=" + props, e);
        }
    }
    
    /**
     * Reads one list entry and strips every character that is not a letter or digit before parsing
     * it as an int, so an entry such as " 50]" becomes "50". A null list, an index out of range or
     * any other exception returns defaultVaule.
     */
    private static int getValueFromList(ArrayList<String> list, int index, int defaultVaule){
        try{
            return WMSUtil.getInteger(list.get(index).replaceAll("[^a-zA-Z0-9]", ""), defaultVaule);
        }
        catch (Exception e){}
        return defaultVaule;
    }
    
    public static boolean isAllowedCluster(String clusterName){
        return allowedClusters.containsKey(clusterName);
    }

    public static boolean isAllowedAPI(String apiName){
        return allowedapis.containsKey(apiName);
    }

    /**
     * Returns whether ip is cached as allowed for clusterName. Suppose a cluster is cached, the ip
     * is absent, and the last refresh was 4 s ago: the answer is false with no refresh. If the
     * last refresh was 12 s ago, the cache is reloaded and checked again. An uncached cluster is
     * loaded first, then the recursive call takes the cached branch. On an exception the value
     * computed so far is returned, which is false unless it was already set.
     */
    public static boolean isAllowedIp(String clusterName, String ip){
        boolean isAllowedIp = false;
        try{
            if(allowedIps.containsKey(clusterName)){
                isAllowedIp = allowedIps.get(clusterName).contains(ip);
                if(!isAllowedIp){
                    long time = lastUpdatedAllowedIpsTime.get(clusterName);
                    // Ten-second window that stops repeated lookups for a rejected ip from
                    // reloading the cluster's list on every request.
                    if(System.currentTimeMillis() - time < 10000){
                        return false;
                    }
                    updateAllowedIps(clusterName); // If not allowed, refreshing cache
                    isAllowedIp = allowedIps.get(clusterName).contains(ip);
                }
                return isAllowedIp;
            }
            updateAllowedIps(clusterName);
            // updateAllowedIps has now stored an entry for this cluster, even an empty set for a
            // null list, so this call takes the cached branch unless the load threw.
            return isAllowedIp(clusterName, ip);
        }
        catch (Exception e){
            logger.log(Level.SEVERE, "Exception in isAllowedIp. clusterName="+clusterName+" ip="+ip, e);
        }
        return isAllowedIp;
    }

    /**
     * Reloads one cluster's allowed IPs from DC, skipping the reload if the last refresh is under
     * 10000 ms old. The age check runs once without the lock and again inside it, so threads that
     * queued on the same cluster's lock do not each reload the list. The finally block releases
     * the per-cluster lock through WCPUtil on every path, including the early return.
     */
    private static void updateAllowedIps(String clusterName){
        try{
            if(lastUpdatedAllowedIpsTime.containsKey(clusterName)){ // recently updated, so returning from here
                long time = lastUpdatedAllowedIpsTime.get(clusterName);
                if(System.currentTimeMillis() - time < 10000){
                    return;
                }
            }

            // The lock object is obtained per cluster name, so refreshes of different clusters do
            // not block each other.
            synchronized (WCPUtil.getObjLock(clusterName)){ //Lock will have cluster specific
                if(lastUpdatedAllowedIpsTime.containsKey(clusterName)){ // recently updated, so returning from here
                    long time = lastUpdatedAllowedIpsTime.get(clusterName);
                    if(System.currentTimeMillis() - time < 10000){
                        return;
                    }
                }
                
                List<String> ipList = DC.getAllowedIpsOfACluster(clusterName);
                // An empty list is still stored, which means every IP is rejected for that cluster
                // until the next refresh. A null list is stored as an empty set.
                if(CommonUtil.isEmpty(ipList)){
                    logger.info("WCPERR--> AllowedIps list is empty.");
                }
                // The list is copied into a HashSet so each contains check in isAllowedIp is a
                // hash lookup.
                allowedIps.put(clusterName, ipList == null ? new HashSet<String>() : new HashSet<String>(ipList));
                // The timestamp is written after the set, so another thread's recheck sees a fresh
                // time only once the new set is in place.
                lastUpdatedAllowedIpsTime.put(clusterName, System.currentTimeMillis());
                logger.info("HB--> updateAllowedIps. ipList="+ipList+" of clusterName="+clusterName);
            }
        }
        finally{
            WCPUtil.releaseObjLock(clusterName);
        }
    }
    
    /**
     * Runtime override; the next setWCPProps call replaces it again, with this value as the
     * default if "accesstoken-expiretime" is absent.
     */
    public static void setAccessTokenExpireTime(long expireTime){
        accessTokenExpireTime = expireTime;
    }
    
    public static long getAccessTokenExpireTime(){
        return accessTokenExpireTime;
    }
    
    public static void setAccessTokenExpireTimeForAPI(long expireTime){
        accessTokenExpireTimeForAPI = expireTime;
    }
    
    public static long getAccessTokenExpireTimeForAPI(){
        return accessTokenExpireTimeForAPI;
    }
        
    public static boolean isWCPSecurityEnabled(){
        return isWCPSecurityEnabled;
    }
    
    public static boolean isWCPSecurityEnabledForAPI(){
        return isWCPSecurityEnabledForAPI;
    }
    
    /**
     * Holds the "maxretrytime" property when setWCPProps supplies one, and 30 seconds otherwise.
     */
    public static long getWCPRequestTimeOutInMillis(){
        return requestTimeOutInMillis;
    }
    
    public static void setRequestTimeOutInMillis(long reqTimeOutInMillis){
        requestTimeOutInMillis = reqTimeOutInMillis;
    }
    
    /**
     * 10000 ms by default; only the setter below changes it, as setWCPProps does not read a key
     * for it.
     */
    public static long getWCPRequestTimeOutTrackerIntervalInMillis(){
        return wcpRequestTimeoutTrackerInterval;
    }
    
    public static void setWCPRequestTimeOutTrackerIntervalInMillis(long wcpRequestTimeoutTrackerIntervalinMillis){
        wcpRequestTimeoutTrackerInterval = wcpRequestTimeoutTrackerIntervalinMillis;
    }

    public static int getNIOSelectorPoolFactoryThreadCount() {
        return nioSelectorPoolFactoryThreadCount;
    }
    
    /**
     * Takes effect only for code that reads the count after this call; setWCPProps can also
     * overwrite it from "nio-selectorpool-threadcount".
     */
    public static void setNIOSelectorPoolFactoryThreadCount(int nioSelectorPoolFactoryThreadcount) {
        nioSelectorPoolFactoryThreadCount = nioSelectorPoolFactoryThreadcount;
    }

    public static int getNIOSendBufferSize() {
        return nioSendBufferSize;
    }
    
    public static void setNIOSendBufferSize(int nioSendBuffersize) {
        nioSendBufferSize = nioSendBuffersize;
    }

    public static int getNIOReceiveBufferSize() {
        return nioReceiveBufferSize;
    }
    
    public static void setNIOReceiveBufferSize(int nioReceiveBuffersize) {
        nioReceiveBufferSize = nioReceiveBuffersize;
    }
    
    public static int getNIOReadBufferSize() {
        return nioReadBufferSize;
    }
    
    public static void setNIOReadBufferSize(int nioReadBuffersize) {
        nioReadBufferSize = nioReadBuffersize;
    }
    
    public static String getDomainList(){
        
        return domainList;
    }
    
    public static boolean isIsoEnabledInApiReqProc() {
        return isIsoEnabledInAPIReqProc;
    }

    public static int getApiReqProcessingQueueSize() {
        return apiReqProcessingQueueSize;
    }
    
    public static int getApiReqProcessingCorePool() {
        return apiReqProcessingCorePool;
    }

    public static int getApiReqProcessingMaxPool() {
        return apiReqProcessingMaxPool;
    }

    public static int getApiReqProcessingIsoMaxPool() {
        return apiReqProcessingIsolationMaxPool;
    }
    
    public static boolean isIsoEnabledInServerReqProc() {
        return isIsoEnabledInServerReqProc;
    }
    
    public static int getApiReqProcessingIsolationThreshold() {
        return apiReqProcessingIsolationThreshold;
    }
    
    public static int getApiReqProcessingMaxIsolationLimit() {
        return apiReqProcessingMaxIsolationLimit;
    }
    
    public static int getServerReqProcessingQueueSize() {
        return serverReqProcessingQueueSize;
    }

    public static int getServerReqProcessingCorePool() {
        return serverReqProcessingCorePool;
    }

    public static int getServerReqProcessingMaxPool() {
        return serverReqProcessingMaxPool;
    }

    public static int getServerReqProcessingIsoMaxPool() {
        return serverReqProcessingIsolationMaxPool;
    }

    public static int getServerReqProcessingIsolationThreshold() {
        return serverReqProcessingIsolationThreshold;
    }

    public static int getServerReqProcessingMaxIsolationLimit() {
        return serverReqProcessingMaxIsolationLimit;
    }
    
    public static boolean isReqProcessingBQEnabled(){
        return isReqProcessingBQEnabled;
    }
    public static boolean getEnableIDBLoadtestLog(){
        return enableIDBLoadtestLog;
    }
    /**
     * Runs once at class load. A missing or unreadable servlet properties file leaves servletProps
     * empty, and a failed local host lookup leaves serverIp null. Both exceptions are swallowed,
     * so class loading continues either way.
     */
    static 
    {
        try(FileInputStream in = new FileInputStream(servletFile))
        {
            servletProps.load(in);
        }catch (Exception e) {}
        try
        {
            serverIp = InetAddress.getLocalHost().getHostAddress();
        }catch (Exception e){}
        // Taken from DC when the class loads and never reassigned, so getWCPSource always returns
        // this value.
        wcpSource = DC.getCluster();
    }
}
