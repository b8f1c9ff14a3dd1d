/*
 * Runs WCP administration commands from a table of string parameters and returns a table of
 * results. getInfo reads every parameter up front and picks a branch by the "operation" value.
 * Each branch checks its own inputs, calls static methods on WCPDispatcher (pools, seeds, IP
 * blocks, connection settings), WCPSessionManager (API sessions and block info), WCPAccessLogger
 * or AbsAutoReBalancer, and writes readable label-to-message or label-to-data entries into one
 * result table. Nearly every branch returns on its own. An exception inside the dispatch is
 * logged, and the method returns whatever the table already holds.
 */
package com.adventnet.wms.servercommon.components.net;

import com.adventnet.wms.common.CommonUtil;
import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.servercommon.components.net.util.WCPAccessLogger;
import com.adventnet.wms.servercommon.components.net.util.WCPConstants;
import com.adventnet.wms.servercommon.components.net.util.WCPUtil;
import com.adventnet.wms.servercommon.grid.AbsAutoReBalancer;
import com.adventnet.wms.servercommon.runtime.WmsRuntime;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runtime subclass with one public entry point, getInfo, and no instance fields; the only shared
 * state is the static logger.
 */
public class WCPCLIRuntime extends WmsRuntime {    
    
    /**
     * Used for the drainbq audit line, the tcount summary line and the catch-all error log at the
     * end of getInfo.
     */
    private static final Logger LOGGER = Logger.getLogger(WCPCLIRuntime.class.getName());
    
    /**
     * Returns a Hashtable whose keys are readable labels and whose values are messages, counts or
     * nested tables. The casts below run before the try block, so a non-String value under any of
     * these keys throws out of the method instead of reaching the catch.
     */
    public Hashtable getInfo(Hashtable params)
    {
        // Single result table shared by every branch and also returned by the catch, so a failure
        // returns whatever entries were added before it, possibly none.
        Hashtable cmdResult = new Hashtable();
        // The branches below do not all compare this value the same way: some use equals, which is
        // case-sensitive, and others use equalsIgnoreCase.
        String operation = (String) params.get("operation");
        String poolName  = (String) params.get("poolname");
        String clusterName  = (String) params.get("clustername");
        String ip           = (String) params.get("ip");
        String prd          = (String) params.get("prd");
        String ips          = (String) params.get("ips");
        String api          = (String) params.get("api");
        // The "drainlimit" key is read here as the raw limit text that the drainbq branch parses
        // into an int.
        String limit        = (String) params.get("drainlimit");
        // Handler name for the set operation; only cb, res and idbcb pass the check there.
        String handler      = (String) params.get("handler");
        String coreSize     = (String) params.get("corepool");
        String maxSize      = (String) params.get("maxpool");
        String maxConn      = (String) params.get("maxconn");
        String minConn      = (String) params.get("minconn");
        String ssl          = (String) params.get("ssl");
        // Read as the cc flag for drainbq; when it parses to true, no drain limit is required.
        String ccBQ          = (String) params.get("ccbq");
        
        try {
            
            // With no operation, a fresh table holding only the dispatcher summary under "WCP" is
            // returned, and cmdResult is not used.
            if( operation == null )
            {
                Hashtable hashtable = new Hashtable();
                hashtable.put("WCP", WCPDispatcher.getInfo());
                return hashtable;            
            }
            //refresh -> refresh seed ip's of a pool or a cluster

            else if(operation.equals("refresh")){

                // A pool name takes priority over a cluster name. When neither is given, nothing
                // is added and the empty table is returned at the end of this branch.
                if(poolName!=null){

                    // A pool name that fails validation is reported under the "-pn" label and the
                    // method returns at once.
                    if(WCPDispatcher.isValidPool(poolName)){

                        boolean refresh=WCPDispatcher.refreshSeedsOfPool(poolName);

                        if(refresh) {
                            cmdResult.put(poolName, poolName + " refreshed Successfully.");
                            return cmdResult;
                        }
                        else {
                            // Unlike the success path, the failure path does not return here; it
                            // falls through to the shared return at the end of the branch with the
                            // failure message.
                            cmdResult.put(poolName,poolName+" refresh Failed.");
                        }

                    }
                    else{
                        cmdResult.put("PoolName '-pn'","Can not be empty");
                        return cmdResult;
                    }

                }
                else if(clusterName!=null){
                    // The cluster name is passed straight to refreshSeeds without a validity check
                    // like the one done for pools.
                    boolean refresh=WCPDispatcher.refreshSeeds(clusterName);
                    if(refresh){
                        cmdResult.put(clusterName,clusterName+" refreshed Successfully.");
                        return cmdResult;
                    }
                    else {
                        cmdResult.put(clusterName,clusterName+" refresh Failed.");
                    }
                }
                // Reached after a failed refresh or when neither a pool nor a cluster was given.
                return cmdResult;
            }

            //Notify seeds changes to APIs Sessions
            else if(operation.equals("refreshapi")){
                // Holds the number of sessions that the notify call reports as notified, echoed
                // back in the message.
                int sessions=0;
                // An empty api, the word "all", or a missing prd all trigger the same broadcast to
                // every API session; only the result key and message text differ.
                if(api==null || api.isEmpty()){        // refresh seeds of all api Sessions
                    sessions=WCPSessionManager.notifySeedsChangeToAPI("SeedsChange");
                    cmdResult.put("All api", " SeedsChange Notified Successfully to all Sessions of all API. sessions="+sessions);
                    return cmdResult;
                }
                else if(api.equalsIgnoreCase("all")) {        // refresh seeds of all api Sessions
                    sessions=WCPSessionManager.notifySeedsChangeToAPI("SeedsChange");
                    cmdResult.put(api, " SeedsChange Notified Successfully. sessions="+sessions);
                    return cmdResult;
                }
                else if(prd==null || prd.isEmpty()){  // no prd given -> refresh seeds of all api Sessions
                    sessions=WCPSessionManager.notifySeedsChangeToAPI("SeedsChange");
                    cmdResult.put(api, " SeedsChange Notified Successfully all Sessions.. sessions="+sessions);
                    return cmdResult;
                }
                else{
                    // Only the validity check sees prd upper-cased. The session key built below
                    // uses prd as typed, e.g. api "chat" and prd "ab" are checked as "AB" but
                    // address "chat-ab-default".
                    if(WCPSessionManager.isValidPrd(prd.toUpperCase())) {

                        if(ip==null || ip.isEmpty()){  // refresh api sessions seeds of given api and prd
                            // Narrows the notification to sessions under the key api-prd-default;
                            // without an ip every remote IP under that key is included.
                            sessions=WCPSessionManager.notifySeedsChangeToAPI("SeedsChange",api+"-"+prd+"-"+"default");
                            cmdResult.put(api+"-"+prd+"-"+"default", " SeedsChange Notified Successfully. sessions="+sessions);
                            return cmdResult;
                        }
                        else {
                            // The ip is checked with the session manager's remote-IP test, not
                            // with the address-format check used by the block commands.
                            if(WCPSessionManager.isValidRemoteIp(ip)) {
                                sessions=WCPSessionManager.notifySeedsChangeToAPI("SeedsChange",api+"-"+prd+"-"+"default",ip);
                                cmdResult.put(api+"-"+prd+"-"+"default"+" : "+ip, " SeedsChange Notified Successfully. sessions="+sessions);
                                return cmdResult;
                            } else {
                                cmdResult.put(api+"-"+prd+"-"+"default"+" : "+ip, " remoteIp is not valid. remoteIp="+ip);
                                return cmdResult;
                            }
                        }
                    }
                    else{
                        cmdResult.put("prd is not Valid","prd="+prd);
                        return cmdResult;
                    }
                }
            }
            //Blocks Given IP
            else if("block".equalsIgnoreCase(operation)) {
                if(poolName!=null){
                    if(WCPDispatcher.isValidPool(poolName)){
                        if(ip!=null){
                            // A false result is reported as the IP already being on the pool's
                            // block list.
                            boolean added = WCPDispatcher.blockIP(poolName, ip);
                            if(added){
                                cmdResult.put(poolName, "added in block list");
                                return cmdResult;
                            }
                            else{
                                cmdResult.put(poolName, "already added in block list");
                                return cmdResult;
                            }
                        }
                        else{
                            cmdResult.put("IP '-ip'","Can not be empty");
                            return cmdResult;
                        }
                    }
                    else{
                        cmdResult.put(poolName,"poolName is not valid");
                        return cmdResult;
                    }
                }
                else{
                    cmdResult.put("PoolName '-pn'","Can not be empty");
                    return cmdResult;
                }
            }
            //Unblocks Given IP
            else if("unblock".equalsIgnoreCase(operation)) {
                if(poolName!=null){
                    if(WCPDispatcher.isValidPool(poolName)){
                        if(ip!=null){
                            // The unblockIP return value is stored as the reply for the ip without
                            // any interpretation.
                            cmdResult.put(ip, WCPDispatcher.unblockIP(poolName, ip));
                            return cmdResult;
                        }
                        else{
                            cmdResult.put("IP '-ip'","Can not be empty");
                            return cmdResult;
                        }
                    }
                    else{
                        cmdResult.put(poolName,"poolName is not valid");
                        return cmdResult;
                    }
                }
                else{
                    cmdResult.put("PoolName '-pn'","Can not be empty");
                    return cmdResult;
                }
            }
            //Block API
            else if("blockapi".equalsIgnoreCase(operation)){
                // api and prd are required; ip and poolName are optional. poolName is neither
                // checked nor validated, so null may be passed to addBlockInfo.
                if(CommonUtil.isEmpty(api)){
                    cmdResult.put("Wrong Input api is null", "Please provide apiName. -api <APINAME>");
                    return cmdResult;
                }
                if(CommonUtil.isEmpty(prd)){
                    cmdResult.put("Wrong Input prd is null", "Please provide prd. -prd <PRD>");
                    return cmdResult;
                }
                if(WCPSessionManager.isValidPrd(prd.toUpperCase())) {

                    // An ip is checked only when one is given; an empty ip skips the check and is
                    // passed through as is.
                    if((!CommonUtil.isEmpty(ip))&&(!WCPUtil.isValidIPAddress(ip))){
                        cmdResult.put("Wrong Input", "Given IP is not valid. ip="+ip);
                        return cmdResult;
                    }
                    // The target is typed "api" and keyed by the lower-cased api-prd pair, e.g.
                    // api "Chat" with prd "AB" becomes "chat-ab".
                    boolean status = WCPSessionManager.addBlockInfo("api", (api+"-"+prd).toLowerCase(), poolName, ip);
                    if(status){
                        cmdResult.put("blockapi", "Block info added Successfully. You can check "+
                                "with 'wcp -opr blockinfo'");
                        return cmdResult;
                    } else{
                        cmdResult.put("blockapi", "Error in adding blockinfo.");
                        return cmdResult;
                    }
                } else{
                    cmdResult.put(prd,prd+" is not a valid prd, please enter vaid prd");
                    return cmdResult;
                }
            }
            //Block Service
            else if("blocksrv".equalsIgnoreCase(operation)){
                // Only the cluster name is required; the pool and ip narrow the block when given.
                if(CommonUtil.isEmpty(clusterName)){
                    cmdResult.put("Wrong Input", "Please provide clusterName. -cn <CLUSTER_NAME>");
                    return cmdResult;
                }
                if((!CommonUtil.isEmpty(ip))&&(!WCPUtil.isValidIPAddress(ip))){
                    cmdResult.put("Wrong Input", "Given IP is not valid. ip="+ip);
                    return cmdResult;
                }
                // Same store as blockapi but typed "srv" and keyed by the lower-cased cluster
                // name, so "MyCluster" and "mycluster" address one entry.
                boolean status = WCPSessionManager.addBlockInfo("srv", clusterName.toLowerCase(), poolName, ip);
                if(status){
                    cmdResult.put("blocksrv", "Block info added Successfully. You can ensure "+
                            "using 'wcp -opr blockinfo'");
                    return cmdResult;
                } else{
                    cmdResult.put("blocksrv", "Error in adding blockinfo.");
                    return cmdResult;
                }
            }
            //Unblock API
            else if("unblockapi".equalsIgnoreCase(operation)){
                if(CommonUtil.isEmpty(api)){
                    cmdResult.put("Wrong Input api is null", "Please provide apiName. -api <APINAME>");
                    return cmdResult;
                }
                if(CommonUtil.isEmpty(prd)){
                    cmdResult.put("Wrong Input prd is null", "Please provide prd. -prd <PRD>");
                    return cmdResult;
                }
                if(WCPSessionManager.isValidPrd(prd.toUpperCase())) {
                    if((!CommonUtil.isEmpty(ip))&&(!WCPUtil.isValidIPAddress(ip))){
                        cmdResult.put("Wrong Input", "Given IP is not valid. ip="+ip);
                        return cmdResult;
                    }
                    // Builds the key exactly as blockapi does, so the same api and prd, in any
                    // case, remove the entry that blockapi added.
                    boolean status = WCPSessionManager.removeBlockInfo("api", (api+"-"+prd).toLowerCase(), poolName, ip);
                    if(status){
                        cmdResult.put("unblockapi", "Block info removed Successfully. You can ensure "+
                                "using 'wcp -opr blockinfo'");
                        return cmdResult;
                    } else{
                        cmdResult.put("unblockapi", "Error in removing blockinfo.");
                        return cmdResult;
                    }
                } else{
                    cmdResult.put(prd,prd+" is not a valid prd, please enter vaid prd");
                    return cmdResult;
                }
            }
            //Unblock Service
            else if("unblocksrv".equalsIgnoreCase(operation)){
                if(CommonUtil.isEmpty(clusterName)){
                    cmdResult.put("Wrong Input", "Please provide clusterName. -cn <CLUSTER_NAME>");
                    return cmdResult;
                }
                if((!CommonUtil.isEmpty(ip))&&(!WCPUtil.isValidIPAddress(ip))){
                    cmdResult.put("Wrong Input", "Given IP is not valid. ip="+ip);
                    return cmdResult;
                }
                // Lower-cases the cluster name the same way blocksrv does so that removal finds
                // the stored entry.
                boolean status = WCPSessionManager.removeBlockInfo("srv", clusterName.toLowerCase(), poolName, ip);
                if(status){
                    cmdResult.put("unblocksrv", "Block info removed Successfully. You can ensure "+
                            "with 'wcp -opr blockinfo'");
                    return cmdResult;
                } else{
                    cmdResult.put("unblocksrv", "Error in removing blockinfo.");
                    return cmdResult;
                }
            }
            //Block Info
            else if("blockinfo".equalsIgnoreCase(operation)){
                // Returns the session manager's full block-info view, where the effect of the
                // block and unblock commands can be checked.
                cmdResult.put("BlockInfo", WCPSessionManager.getBlockInfo());
                return cmdResult;
            }
            //To GetList of Blocked IPs
            else if("getblkips".equals(operation)){
                // Without a pool, the dispatcher's table is returned directly instead of
                // cmdResult. This operation is matched case-sensitively.
                if(poolName==null){
                    return WCPDispatcher.getBlockedIPs();
                }
                else{
                    if(WCPDispatcher.isValidPool(poolName)){
                        cmdResult.put(poolName, WCPDispatcher.getBlockedIPs(poolName));
                        return cmdResult;
                    }
                    else{
                        cmdResult.put(poolName,"poolName is not valid");
                        return cmdResult;
                    }
                }
            }
            //ARB Traced Info
            else if("arb".equals(operation)){

                // Sub-cases are tried in order: a prd (with or without ips), then ips alone, then
                // an _execlevel of "all", then the default summary.
                if(prd!=null && !prd.isEmpty()){
                    if(WCPSessionManager.isValidPrd(prd.toUpperCase())) {
                        if(ips!=null ){
                            try {
                                // Splits on commas with no trimming, so "a, b" passes " b" with
                                // its leading space to the IP check.
                                String[] ipList=ips.split(",");
                                for (int i = 0; i < ipList.length; i++) {
                                    // Each ip gets one entry: its session count under "PRD - ip"
                                    // when it belongs to the given prd, a mismatch note naming its
                                    // real prd, or an invalid note.
                                    if(WCPSessionManager.isValidRemoteIp(ipList[i])){

                                        // Any exception in this loop is caught below and adds a
                                        // format hint, while the entries already written for
                                        // earlier ips stay in the reply.
                                        if(WCPSessionManager.getPrd(ipList[i]).equals(prd.toUpperCase())) {
                                            cmdResult.put(WCPSessionManager.getPrd(ipList[i])+" - "+ipList[i],WCPSessionManager.getSessionsCount(ipList[i]));
                                        }
                                        else{
                                            cmdResult.put(ipList[i],"prd mismatch. This ip belongs to "+WCPSessionManager.getPrd(ipList[i]));
                                        }
                                    }
                                    else
                                        cmdResult.put(ipList[i]," ip not valid or sessions count is 0");              // No I18N
                                }
                                return cmdResult;
                            } catch (Exception e) {
                                cmdResult.put("Exception ", "please give valid ips with ',' separated");
                                return cmdResult;
                            }

                        } else{
                            // The per-prd table is stored by reference, so removing
                            // "totalsessions" on the next line also removes it from the nested
                            // table already placed in the reply, and it appears only as its own
                            // "Total" entry.
                            Hashtable<String, Hashtable<String, Integer>> sessions = WCPSessionManager.getAPISessionCount(prd.toUpperCase());
                            cmdResult.put(prd.toUpperCase()+" - "+"Sessions Info", sessions);
                            cmdResult.put(prd.toUpperCase() + " - " + "Total ", sessions.remove("totalsessions"));
                            return cmdResult;
                        }
                    }
                    else{
                        cmdResult.put(prd,prd+" is not a valid prd, please enter vaid prd");
                        return cmdResult;
                    }
                }
                else if(ips!=null ){
                    try {
                        String[] ipList=ips.split(",");
                        // Sums counts only for ips that pass the check, e.g. "a,b,x" where a has 3
                        // sessions, b has 5 and x is invalid gives a Total Count of 8.
                        int totalCount=0;
                        for (int i = 0; i < ipList.length; i++) {
                            if(WCPSessionManager.isValidRemoteIp(ipList[i])){
                                totalCount+=WCPSessionManager.getSessionsCount(ipList[i]);
                                cmdResult.put(WCPSessionManager.getPrd(ipList[i])+" - "+ipList[i],WCPSessionManager.getSessionsCount(ipList[i]));
                            }
                            else
                                cmdResult.put(ipList[i]," ip not valid or sessions count is 0");            // No I18N
                        }
                        cmdResult.put("Total Count",totalCount);
                        return cmdResult;
                    } catch (Exception e) {
                        cmdResult.put("Exception ", "please give valid ips with ',' separated");
                        return cmdResult;
                    }
                }
                else if(params.containsKey("_execlevel") && params.get("_execlevel").equals("all")) {
                    cmdResult.put("ARB Info - Total Sessions ", AbsAutoReBalancer.getLoadInfo("wcpapi"));
                    return cmdResult;
                }
                else{
                    // Default with no prd and no ips: global per-API session counts plus the
                    // rebalancer's "wcpapi" load info.
                    cmdResult.put("API Session Info", WCPSessionManager.getAPISessionCount());
                    cmdResult.put("ARB Info",AbsAutoReBalancer.getLoadInfo("wcpapi"));
                    return cmdResult;
                }
            }
            //To Enable ClientAccess Logger
            else if("enableaccesslogs".equals(operation)){
                // A global switch with no pool argument; the reply is fixed text, not a value read
                // back from the logger.
                WCPAccessLogger.enableAccessLogs();
                cmdResult.put(" WCP ", " WCPAccessLogger Enabled Successfully.");
                return cmdResult;
            }
            //To Disable ClientAccess Logger
            else if("disableaccesslogs".equals(operation)){
                // The counterpart of the enable command, also global.
                WCPAccessLogger.disableAccessLogs();
                cmdResult.put(" WCP ", " WCPAccessLogger Diabled Successfully.");
                return cmdResult;
            }
            //To Enable ForceClose Conn
            else if("enableforceclose".equals(operation)){

                // A given pool name is passed on without the isValidPool check; with no pool, the
                // setting is applied to all pools.
                if(poolName!=null){
                    WCPDispatcher.enableForceCloseConn(poolName);
                    cmdResult.put(" WCP ", " ForceConnClose Enabled for "+poolName);
                    return cmdResult;
                } else{
                    WCPDispatcher.enableForceCloseConn();
                    cmdResult.put(" WCP ", " ForceConnClose Enabled for all pools.");
                    return cmdResult;
                }
            }
            //To Disable ForceClose Conn
            else if("disableforceclose".equals(operation)){

                // Mirrors enableforceclose: one named pool without validation, or all pools.
                if(poolName!=null){
                    WCPDispatcher.disableForceCloseConn(poolName);
                    cmdResult.put(" WCP ", " ForceConnClose Disabled for "+poolName);
                    return cmdResult;
                } else{
                    WCPDispatcher.disableForceCloseConn();
                    cmdResult.put(" WCP ", " ForceConnClose Disabled for all pools.");
                    return cmdResult;
                }
            }
            //DrainBQ
            else if("drainbq".equals(operation)){
                // Records the caller's _zuid at INFO before any input check, so rejected requests
                // are logged as well.
                LOGGER.log(Level.INFO, "WCP - DrainBQ called. zuid={0}", params.get("_zuid"));
                // Both start at -1. The limit stays -1 when the cc flag is set; the status is
                // turned into text through BQDrainStatus.getStats.
                int drainlimit = -1;
                int drainStatus = -1;
                boolean ccFlag = false;
                try {
                    // parseBoolean yields true only for "true" in any case, e.g. "TRUE" gives true
                    // while "yes", empty or null give false, and a false flag then requires a
                    // limit.
                    ccFlag = Boolean.parseBoolean(ccBQ);
                } catch (NumberFormatException e) {
                    cmdResult.put(" WCP - DrainBQ Error", "Given cc is not a boolean. cc="+ccBQ);
                }
                // The pool only has to be non-empty here; it is not checked with isValidPool
                // before the drain.
                if(!CommonUtil.isEmpty(poolName)){
                    if(!ccFlag){ //if cc -> no limit needed -l
                        if(CommonUtil.isEmpty(limit)){
                            cmdResult.put(" WCP - DrainBQ Error", "Please enter limit -l");
                            return cmdResult;
                        } else{
                            try {
                                // e.g. "500" gives a limit of 500, while "5k" returns an error
                                // without draining.
                                drainlimit = Integer.parseInt(limit);
                            } catch (NumberFormatException e) {
                                cmdResult.put(" WCP - DrainBQ Error", "Given limit is not an Integer. limit="+limit);
                                return cmdResult;
                            }
                        }
                    }

                    // With an ip, only that connection's queue in the pool is cleared; without
                    // one, the pool-wide overload is used with the same limit and flag.
                    if(!CommonUtil.isEmpty(ip)){
                        drainStatus = WCPDispatcher.clearBQData(poolName, ip, drainlimit, ccFlag);
                        cmdResult.put(" WCP ", " BQ drainStatus="+WCPConstants.BQDrainStatus.getStats(drainStatus)
                                +" for ip="+ip+" poolName="+poolName);
                        return cmdResult;
                    } else{
                        drainStatus = WCPDispatcher.clearBQData(poolName, drainlimit, ccFlag);
                        cmdResult.put(" WCP ", " BQ drainStatus="+WCPConstants.BQDrainStatus.getStats(drainStatus)
                                +" poolName="+poolName);
                        return cmdResult;
                    }
                } else{
                    cmdResult.put(" WCP ", " PoolName is null or empty.");
                    return cmdResult;
                }
            }
            //To get WCP Info
            else if("info".equals(operation)){
                if(!CommonUtil.isEmpty(poolName)){
                    if(WCPDispatcher.isValidPool(poolName)){
                        // Copies the pool's info entries into the reply at the top level rather
                        // than nesting them under the pool name.
                        cmdResult.putAll(WCPDispatcher.getConnPoolInfo(poolName));
                        return cmdResult;
                    } else{
                        cmdResult.put(poolName,"poolName is not valid");
                        return cmdResult;
                    }
                } else{
                    cmdResult.putAll(WCPDispatcher.getConnPoolInfo());
                    return cmdResult;
                }
            }
            //To set WCP Configuration
            else if("set".equalsIgnoreCase(operation)){
                // After the pool checks, the first non-empty of handler, maxconn, minconn and ssl
                // decides the action, and the rest are ignored, e.g. handler and maxconn together
                // apply only the handler sizes.
                if(!CommonUtil.isEmpty(poolName)){
                    if(WCPDispatcher.isValidPool(poolName)){
                        if(!CommonUtil.isEmpty(handler)){

                            // These defaults never reach a setter, because each setter below is
                            // called only when its own size text was given and parsed.
                            int corePoolSize = 1;
                            int maxPoolSize = 1;

                            // The handler name is checked before any size is parsed, so a bad name
                            // is reported even when the sizes are also bad.
                            if(!(("cb".equalsIgnoreCase(handler))||("res".equalsIgnoreCase(handler))
                                    ||("idbcb".equalsIgnoreCase(handler)))){
                                cmdResult.put("Handler is invalid", "Enter Valid Handler cb (or) res (or) idbcb");
                                return cmdResult;
                            }
                            if(!CommonUtil.isEmpty(coreSize)){
                                try {
                                    corePoolSize = Integer.parseInt(coreSize);
                                } catch (NumberFormatException e) {
                                    cmdResult.put(" WCP - Error", "Given Size is not an Integer. core="+coreSize);
                                    return cmdResult;
                                }
                            }
                            if(!CommonUtil.isEmpty(maxSize)){
                                try {
                                    maxPoolSize = Integer.parseInt(maxSize);
                                } catch (NumberFormatException e) {
                                    cmdResult.put(" WCP - Error", "Given Size is not an Integer. max="+maxSize);
                                    return cmdResult;
                                }
                            }

                            // With both sizes, core and max are set in one call, e.g. handler
                            // "cb", core "4" and max "8" give setCallBackHandlerPoolSize(4, 8).
                            // Setter exceptions are returned as text.
                            if((!CommonUtil.isEmpty(coreSize))&&(!CommonUtil.isEmpty(maxSize))){
                                try {
                                    if("cb".equalsIgnoreCase(handler)){
                                        WCPDispatcher.getConnPoolConfig(poolName).setCallBackHandlerPoolSize(corePoolSize, maxPoolSize);
                                        cmdResult.put(" WCP - CallBackHandlerPoolSize Changed", "coreSize="+coreSize+" maxSize="+maxSize);
                                        return cmdResult;
                                    } else if("res".equalsIgnoreCase(handler)){
                                        WCPDispatcher.getConnPoolConfig(poolName).setResponseHandlerPoolSize(corePoolSize, maxPoolSize);
                                        cmdResult.put(" WCP - ResponseHandlerPoolSize Changed", "coreSize="+coreSize+" maxSize="+maxSize);
                                        return cmdResult;
                                    } else{
                                        WCPDispatcher.getConnPoolConfig(poolName).setIDBCallBackHandlerPoolSize(corePoolSize, maxPoolSize);
                                        cmdResult.put(" WCP - IDBCallBackHandlerPoolSize Changed", "coreSize="+coreSize+" maxSize="+maxSize);
                                        return cmdResult;
                                    }
                                } catch (Exception e) {
                                    cmdResult.put(" WCP - Error", "Exception "+e);
                                    return cmdResult;
                                }
                            }
                            else if((!CommonUtil.isEmpty(coreSize))){
                                try {
                                    if("cb".equalsIgnoreCase(handler)){
                                        WCPDispatcher.getConnPoolConfig(poolName).setCallBackHandlerCorePoolSize(corePoolSize);
                                        cmdResult.put(" WCP - CallBackHandler corePoolSize Changed", "corePoolSize="+coreSize);
                                        return cmdResult;
                                    } else if("res".equalsIgnoreCase(handler)){
                                        WCPDispatcher.getConnPoolConfig(poolName).setResponseHandlerCorePoolSize(corePoolSize);
                                        cmdResult.put(" WCP - ResponseHandler corePoolSize Changed", "corePoolSize="+coreSize);
                                        return cmdResult;
                                    } else{
                                        WCPDispatcher.getConnPoolConfig(poolName).setIDBCallBackHandlerCorePoolSize(corePoolSize);
                                        cmdResult.put(" WCP - IDBCallBackHandler corePoolSize Changed", "corePoolSize="+coreSize);
                                        return cmdResult;
                                    }
                                } catch (Exception e) {
                                    cmdResult.put(" WCP - Error", "Exception "+e);
                                    return cmdResult;
                                }
                            }
                            else if((!CommonUtil.isEmpty(maxSize))){
                                try {
                                    if("cb".equalsIgnoreCase(handler)){
                                        WCPDispatcher.getConnPoolConfig(poolName).setCallBackHandlerMaxPoolSize(maxPoolSize);
                                        cmdResult.put(" WCP - CallBackHandler MaxPoolSize Changed", "maxPoolSize="+maxSize);
                                        return cmdResult;
                                    } else if("res".equalsIgnoreCase(handler)){
                                        WCPDispatcher.getConnPoolConfig(poolName).setResponseHandlerMaxPoolSize(maxPoolSize);
                                        cmdResult.put(" WCP - ResponseHandler MaxPoolSize Changed", "maxPoolSize="+maxSize);
                                        return cmdResult;
                                    } else{
                                        WCPDispatcher.getConnPoolConfig(poolName).setIDBCallBackHandlerMaxPoolSize(maxPoolSize);
                                        cmdResult.put(" WCP - IDBCallBackHandler MaxPoolSize Changed", "maxPoolSize="+maxSize);
                                        return cmdResult;
                                    }

                                } catch (Exception e) {
                                    cmdResult.put(" WCP - Error", "Exception "+e);
                                    return cmdResult;
                                }
                            }
                            else{
                                // A handler was named but no size was given, so nothing is
                                // changed.
                                cmdResult.put(" WCP - Error", "Enter CorePoolSize or MaxPoolSize");
                                return cmdResult;
                            }

                        }
                        else if(!CommonUtil.isEmpty(maxConn)){
                            int maxConnPerIp = 0;
                            try {
                                // No range check follows, so values such as 0 or negative numbers
                                // are passed to the pool config as given.
                                maxConnPerIp = Integer.parseInt(maxConn);
                            } catch (NumberFormatException e) {
                                cmdResult.put(" WCP - maxConnPerIP Error", "Given Size is not an Integer. maxConn="+maxConn);
                                return cmdResult;
                            }
                            WCPDispatcher.getConnPoolConfig(poolName).updateMaxConnPerIp(maxConnPerIp);
                            cmdResult.put(" WCP - MaxConnPerIp Changed", "maxConnPerIp="+maxConn);
                            return cmdResult;
                        }
                        else if(!CommonUtil.isEmpty(minConn)){
                            int minConnPerIp = 0;
                            try {
                                // Parsed the same way as maxconn, with no range check before the
                                // update.
                                minConnPerIp = Integer.parseInt(minConn);
                            } catch (NumberFormatException e) {
                                cmdResult.put(" WCP - minConnPerIP Error", "Given Size is not an Integer. minConn="+minConn);
                                return cmdResult;
                            }
                            WCPDispatcher.getConnPoolConfig(poolName).updateMinConnPerIp(minConnPerIp);
                            cmdResult.put(" WCP - MinConnPerIp Changed", "minConnPerIp="+minConn);
                            return cmdResult;
                        }
                        else if(!CommonUtil.isEmpty(ssl)){
                            boolean isSSL = false;
                            // Any text other than "true" in any case, e.g. "yes", disables SSL
                            // rather than being rejected.
                            isSSL = Boolean.parseBoolean(ssl);
                            if(isSSL){
                                WCPDispatcher.getConnPoolConfig(poolName).enableSSL();
                                cmdResult.put(" WCP - SSL ", "SSL Enabled");
                                return cmdResult;
                            } else{
                                WCPDispatcher.getConnPoolConfig(poolName).disableSSL();
                                cmdResult.put(" WCP - SSL ", "SSL Disabled");
                                return cmdResult;
                            }
                        }
                        else{
                            // The pool is valid but none of the four settings was given.
                            cmdResult.put("Operation is invalid", "Must be either, handler, maxconn, minconn, ssl");
                            return cmdResult;
                        }
                    } else{
                        cmdResult.put(" WCP ", " PoolName is invalid");
                        return cmdResult;
                    }
                } else{
                    cmdResult.put(" WCP ", " PoolName is null or empty.");
                    return cmdResult;
                }
            }
            //Get Thread Count
            else if("tcount".equalsIgnoreCase(operation)) {
                // Per-pool counts are added into these two totals, whose sum is reported at the
                // end.
                long connThreadCount = 0l;
                long handlerThreadCount = 0l;
                long totalThreadCount = 0l;

                // Stores the two headline keys, encoded by HttpDataWraper.getString, under
                // "_order" in the reply.
                List<String> order=new ArrayList<String>();
                order.add("WCP - Total Thread Count");
                order.add("PoolName");

                cmdResult.put("_order", HttpDataWraper.getString(order));

                // Pool names come from the keys of the dispatcher's info table; a pool with no
                // config is skipped and counts toward no total.
                Hashtable<String, String> connPoolInfo = WCPDispatcher.getConnPoolInfo();
                for (String poolname : connPoolInfo.keySet())
                {
                    WCPConnPoolConfig conf = WCPDispatcher.getConnPoolConfig(poolname);
                    if(conf==null){
                        continue;
                    }
                    Hashtable <String,String> seedsMap = conf.getSeedsMap();

                    Hashtable<String, Long> connPoolThreadInfo = new Hashtable<String, Long>();

                    long connCount = 0l;
                    // Adds up the open connection counts over every seed IP of the pool.
                    for (String seedsIp : seedsMap.keySet()) {
                        connCount += conf.getConnectionCount(seedsIp);
                    }

                    long resHandlerTCount = conf.getResponseHandlerActiveThreadsCount();
                    long idbCbHandlerTCount = conf.getIDBNotifyHandlerActiveThreadsCount();
                    long cbHandlerTCount = conf.getNotifyHandlerActiveThreadsCount();

                    //three threads are counted per connection
                    connPoolThreadInfo.put("Connection Threads ", connCount * 3);
                    connPoolThreadInfo.put("Notify Handler Threads ", cbHandlerTCount);
                    connPoolThreadInfo.put("IDB Notify Handler Threads", idbCbHandlerTCount);
                    connPoolThreadInfo.put("Response Handler Threads", resHandlerTCount);
                    // Each pool adds one fixed meta-handler thread to its figures.
                    connPoolThreadInfo.put("WCPCBMetaHandler Thread", 1L);

                    // Written on each pass with the same value, so the reply holds a single
                    // "PoolName" to "ThreadCount" entry.
                    cmdResult.put("PoolName","ThreadCount");

                    //detailed thread count per pool when "detailed" is given
                    if(params.containsKey("detailed")){
                        // Only the presence of the "detailed" key matters; its value is never
                        // read.
                        cmdResult.put(poolname,connPoolThreadInfo);
                    }else {
                        // e.g. 2 connections, 5 response, 3 IDB and 4 notify threads give
                        // 2*3+5+3+4+1 = 19.
                        cmdResult.put(poolname,connCount * 3 + resHandlerTCount + idbCbHandlerTCount + cbHandlerTCount + 1);
                    }

                    // Connection and handler threads are summed apart so the log line below can
                    // show each part before they are added together.
                    connThreadCount += connCount * 3;
                    handlerThreadCount += resHandlerTCount + idbCbHandlerTCount + cbHandlerTCount + 1;
                }
                LOGGER.info("SB-->wcp conn: "+connThreadCount+" handlerThreadCount:"+handlerThreadCount);
                // The same total as the sum of the per-pool figures shown above.
                totalThreadCount = connThreadCount + handlerThreadCount;
                cmdResult.put("WCP - Total Thread Count", totalThreadCount);
                return cmdResult;
            }
            //IDB Sessions Info
            else if("idbsessions".equalsIgnoreCase(operation)) {
                // The IDB session map and its count are read in two separate calls.
                cmdResult.put("IDB Sessions ", WCPSessionManager.getIDBSessionsMap());
                cmdResult.put("Total IDB Sessions ", WCPSessionManager.getIDBSessionCount());
                return cmdResult;
            }
            // Fallback for any operation that matched no branch, including one whose case differs
            // for the case-sensitive names.
            cmdResult.put("param is invalid", "set must be either, block, unblock, listblockedpools, refresh, refreshapi, arb, info, set");
            return cmdResult;            
        }
        catch(Exception e){
            // Logs the operation and the main routing parameters with the stack trace, then
            // returns the partial result instead of rethrowing.
            LOGGER.log(Level.SEVERE,"HB_ERR--> Exception in wcp runtime. opr=" +operation+" poolName="+poolName
                +" clusterName="+clusterName+" prd="+prd+" ips="+ips,e);
            return cmdResult;
        }

    }
 
}
