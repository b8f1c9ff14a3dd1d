/*
 * Records WCP networking metrics by passing a fixed stat key plus label and numeric values to
 * StatsDB.addData, one method per kind of event. Most methods first check the shared static
 * disableStats flag and wrap the call in a try/catch that only logs the exception message, so
 * recording a stat does not throw into the caller. Several methods read this server's type and
 * cluster from DC instead of taking them as arguments, and addBlockInfo reads per-request details
 * from WCPThreadLocal for the current thread. Queue and network timings for server data are
 * derived from packet header timestamps through getLong.
 */
package com.adventnet.wms.servercommon.components.net.stats;

import com.adventnet.wms.servercommon.components.net.WCPThreadLocal;
import com.adventnet.wms.servercommon.components.net.util.WCPConstants;
import com.adventnet.wms.servercommon.dc.DC;
import com.adventnet.wms.servercommon.stats.influx.StatsDB;

import java.util.Hashtable;
import java.util.logging.Logger;

/**
 * Holds only static members; the sole state is the logger and the disableStats flag shared by
 * every caller.
 */
public class WCPStats {
    private static Logger logger = Logger.getLogger(WCPStats.class.getName());
    /**
     * Each method that reads this flag checks it on entry and returns without touching StatsDB
     * when it is true; addErrorStats, addIDBLoadTestStats and addWCPHits do not read it and record
     * regardless.
     */
    public static boolean disableStats=false;
    /**
     * The value of tname picks which numeric slots carry millis and which carry the count, so
     * connects and closes share one stat key with separate counters.
     */
    public static void addWCPConnection(String serverType,String remoteServerType,String poolName,String remoteIp,String tname,String connstatus,String reason,long millis)
    {
        if(!disableStats) {
            try {
                // Any tname other than the two cases records nothing; a null tname makes the
                // string switch throw NullPointerException, which the catch below logs.
                switch (tname) {
                    case "conn_onconnect":
                        // For a connect with millis 120 the trailing values are 120, 1, 0, 0:
                        // elapsed time and a connect count, with the close slots zero.
                        StatsDB.addData("wcp_clientconn", serverType, remoteServerType, poolName, remoteIp, connstatus, reason, millis, 1, 0, 0);
                        break;
                    case "conn_onclose":
                        // For a close with millis 120 the trailing values are 0, 0, 1, 120: the
                        // connect slots are zero, then a close count and the elapsed time.
                        StatsDB.addData("wcp_clientconn", serverType, remoteServerType, poolName, remoteIp, connstatus, reason, 0, 0, 1, millis);
                        break;
                }
            } catch (Exception e) {
                logger.fine("[Exception][WCPStats - addWCPConnection][wcp_clientconn][" + e.getMessage() + "]");
            }
        }
    }

    /**
     * Records a snapshot of pool gauges (live and optimal connection counts, queue sizes, pending
     * responses) as one row; unlike the event methods it appends no trailing count of 1.
     */
    public static void updateLiveStats(String serverType, String remoteServerType,String poolName,String remoteIp,long liveConnCount, long optimalConnCount,long bqRatePerMin, long liveBqSize,long notifyQueueSize,long resHandlerQueueSize,long idbNotiferQueueSize,long cbResponseHandlerQsize,long metaQueueSize,long pendingResponses){
        if(!disableStats) {
            try {
                StatsDB.addData("wcp_clientlivestats", serverType, remoteServerType, poolName, remoteIp, liveConnCount, optimalConnCount, bqRatePerMin, liveBqSize,notifyQueueSize,resHandlerQueueSize,idbNotiferQueueSize,cbResponseHandlerQsize,metaQueueSize,pendingResponses);
            } catch (Exception e) {
                logger.fine("[Exception][WCPStats - updateLiveStats][wcp_clientlivestats][" + e.getMessage() + "]");
            }
        }
    }

    /**
     * Counts one client packet per call, labelled by packet type and communication direction, with
     * a trailing 1.
     */
    public static void addWCPClientData(String serverType,String remoteServerType ,String poolName,String remoteIp,String packetType,String communication)
    {
        if(!disableStats) {
            try {
                StatsDB.addData("wcp_clientdata", serverType, remoteServerType,poolName,remoteIp, packetType, communication, 1);
            } catch (Exception e) {
                logger.fine("[Exception][WCPStats - addWCPClientData][wcp_clientdata][" + e.getMessage() + "]");
            }
        }
    }

    /**
     * Counts one client round trip with its size; status decides which of the two trailing
     * counters is set.
     */
    public static void addWCPClientRttSize(String poolName,String uri,String serverType ,String remoteServerType ,String remoteClusterName,String remoteIp,int packetType,int size,int status)
    {
        if(disableStats)
            return;
        try{
            // Only status 1 fills the first counter; every other value, such as 0 or 2, falls to
            // the else branch and fills the second, so status 2 records size, 0, 1.
            if(status == 1){
                StatsDB.addData("wcp_clientrtt_size",poolName,uri,serverType,remoteServerType,remoteClusterName,remoteIp,packetType,size,1,0);
            }else{
                StatsDB.addData("wcp_clientrtt_size",poolName,uri,serverType,remoteServerType,remoteClusterName,remoteIp,packetType,size,0,1);
            }

        }catch (Exception e){
            logger.fine("[Exception][WCPStats - addWCPClientRttSize][wcp_clientrtt_size][" + e.getMessage() + "]");
        }
    }

    /**
     * Server-side counterpart of addWCPClientRttSize, labelled by context instead of pool name,
     * with the same status split: status 1 gives 1, 0 and anything else gives 0, 1.
     */
    public static void addWCPServerRttSize(String context,String uri,String serverType ,String remoteServerType ,String remoteClusterName,String remoteIp,int packetType,int size,int status)
    {
        if(disableStats)
            return;
        try{
            if(status == 1){
                StatsDB.addData("wcp_serverrtt_size",context,uri,serverType,remoteServerType,remoteClusterName,remoteIp,packetType,size,1,0);
            }else{
                StatsDB.addData("wcp_serverrtt_size",context,uri,serverType,remoteServerType,remoteClusterName,remoteIp,packetType,size,0,1);
            }

        }catch (Exception e){
            logger.fine("[Exception][WCPStats - addWCPServerRttSize][wcp_serverrtt_size][" + e.getMessage() + "]");
        }
    }


    /**
     * Writes two rows per round trip: a timed row with a count of 1 and a range row carrying only
     * millis.
     */
    public static void addWCPClientRTT(String serverType,String remoteServerType ,String poolName,String remoteIp,String packetType,long millis)
    {
        if(!disableStats) {
            try {
                StatsDB.addData("wcp_clientrtt", serverType, remoteServerType,poolName,remoteIp, packetType, millis, 1);
                // If the first addData throws, this second row is skipped, since both share one
                // try block.
                StatsDB.addData("wcp_clientrtt_range", serverType, remoteServerType,poolName,remoteIp, packetType, millis);
            } catch (Exception e) {
                logger.fine("[Exception][WCPStats - addWCPClientData][wcp_clientrtt_range][" + e.getMessage() + "]");
            }
        }
    }

    /**
     * Unlike the client side, records only the range row for server round trips, with no counted
     * row.
     */
    public static void addWCPServerRTT(String serverType,String remoteServerType ,String context,String remoteIp,String packetType,long millis)
    {
        if(!disableStats) {
            try {
                StatsDB.addData("wcp_serverrtt_range", serverType, remoteServerType,context,remoteIp, packetType, millis);
            } catch (Exception e) {
                logger.fine("[Exception][WCPStats - addWCPClientData][wcp_serverrtt_range][" + e.getMessage() + "]");
            }
        }
    }


    /**
     * Delegates with the uri label fixed to "srv" and no header, so the queue and network time
     * values come out as zeros.
     */
    public static void addWCPServerData(String serverType,String remoteServerType,String clusterName,String remoteClusterName,String context,String remoteIp,String packetType,String communication)
    {
        if(disableStats)
            return;
        addWCPServerData("srv",serverType,remoteServerType,clusterName,remoteClusterName,context,remoteIp,packetType,communication,null);
    }

    /**
     * Delegates with the caller's uri and a null header, so timings are recorded as zeros.
     */
    public static void addWCPServerData(String uri,String serverType,String remoteServerType,String clusterName,String remoteClusterName,String context,String remoteIp,String packetType,String communication){
        if(disableStats)
            return;
        addWCPServerData(uri,serverType,remoteServerType,clusterName,remoteClusterName,context,remoteIp,packetType,communication,null);
    }


    /**
     * When a packet header is present, derives queue time and network time from its timestamps and
     * records them with a count of 1 and their sum.
     */
    public static void addWCPServerData(String uri,String serverType,String remoteServerType,String clusterName,String remoteClusterName,String context,String remoteIp,String packetType,String communication,Hashtable<String,String> packetHeader){
        if(disableStats)
            return;
        try {
            if(packetHeader!=null) {
                // A missing key or non-numeric value yields 0 through getLong rather than
                // throwing.
                long bqtime = getLong(packetHeader.get("x-bq-intime"));//No I18N
                long bqOutTime = getLong(packetHeader.get("time"));//No I18N
                long servletintime = getLong(packetHeader.get("x-servlet-intime"));//No I18N
                // Network time is the servlet arrival time minus the header "time" value; for time
                // 1000 and x-servlet-intime 1040 it is 40.
                long netTime = servletintime - bqOutTime;
                // A negative difference, for example when x-servlet-intime is absent and parses to
                // 0 while time is 1000, is clamped to 0 so the sum is not reduced.
                if (netTime < 0) {
                    netTime = 0;
                }
                // The x-bq-intime header value is recorded as given, not as a difference; with 15
                // there and netTime 40 the values are 1, 15, 40, 55.
                StatsDB.addData("wcp_serverdata", uri, serverType, remoteServerType, clusterName, remoteClusterName, context, remoteIp, packetType, communication, 1, bqtime, netTime, bqtime + netTime);
            }else{
                // Without a header the same stat key gets a count of 1 and three zero timings,
                // keeping the row shape identical.
                StatsDB.addData("wcp_serverdata", uri, serverType, remoteServerType, clusterName, remoteClusterName, context, remoteIp, packetType, communication, 1,0,0,0);
            }
        } catch (Exception e) {
            logger.fine("[Exception][WCPStats - addWCPClientData][wcp_serverdata][" + e.getMessage() + "]");
        }
    }

    /**
     * Long.parseLong throws NumberFormatException for null as well as for malformed text, and both
     * cases return 0; callers unbox the result into long.
     */
    private static Long getLong(String string) {
        try {
            return Long.parseLong(string);
        } catch (Exception e) {
            return 0L;
        }
    }

    /**
     * Delegates with a null header, so the API row gets zero timings.
     */
    public static void addWCPServerAPIData(String serverType,String remoteServerType,String clusterName,String apiName,String context,String packetType,String communication,String remoteIp)
    {
        if(disableStats)
            return;
        addWCPServerAPIData(serverType,remoteServerType,clusterName,apiName,context,packetType,communication,remoteIp,null);
    }

    /**
     * Mirrors the header-based timing of addWCPServerData but labels rows by API name instead of
     * uri and remote cluster.
     */
    public static void addWCPServerAPIData(String serverType,String remoteServerType,String clusterName,String apiName,String context,String packetType,String communication,String remoteIp,Hashtable<String,String> packetHeader)
    {
        if(!disableStats) {
            try {
                if(packetHeader!=null){
                    long bqtime = getLong(packetHeader.get("x-bq-intime"));//No I18N
                    long bqOutTime = getLong(packetHeader.get("time"));//No I18N
                    long servletintime = getLong(packetHeader.get("x-servlet-intime"));//No I18N
                    // Same clamp as the server data path: a negative servlet-in minus outgoing
                    // time is stored as 0.
                    long netTime = servletintime - bqOutTime;
                    if (netTime < 0) {
                        netTime = 0;
                    }
                    // The trailing values are the count 1, the x-bq-intime value, the clamped
                    // network time, and their sum.
                    StatsDB.addData("wcp_server_api_data", serverType, remoteServerType, clusterName, apiName, context, packetType, communication, remoteIp, 1, bqtime, netTime, bqtime + netTime);
                }else{
                    StatsDB.addData("wcp_server_api_data", serverType, remoteServerType, clusterName, apiName, context, packetType, communication, remoteIp, 1,0,0,0);
                }
            } catch (Exception e) {
                logger.fine("[Exception][WCPStats - addWCPServerAPIData][wcp_server_api_data][" + e.getMessage() + "]");
            }
        }
    }

    /**
     * Records one isolation row with its start and end flags, timestamps, duration and request
     * in/out counts, passed through unchanged.
     */
    public static void addWCPIsolationStats(String servertype,String remote_servertype,String remoteip,String uri,int iso_started,long start_time,int isolation_ended,long iso_end_time,long iso_duration,int iso_req_in,int iso_req_out)
    {
        if(!disableStats) {
            try {
                StatsDB.addData("wcp_req_proc_isolation", servertype, remote_servertype, remoteip, uri, iso_started, start_time, isolation_ended, iso_end_time ,iso_duration,iso_req_in,iso_req_out);
            } catch (Exception e) {
                logger.fine("[Exception][WCPStats - addWCPIsolationStats][wcp_req_proc_isolation][" + e.getMessage() + "]");
            }
        }
    }

    /**
     * Counts one forward misuse event per call for the given server type.
     */
    public static void addWCPForwardMisuse(String serverType)
    {
        if(!disableStats) {
            try {
                StatsDB.addData("wcp_frwd_missuse", serverType,1);
            } catch (Exception e) {
                logger.fine("[Exception][WCPStats - addWCPForwardMisuse][wcp_frwd_misuse][" + e.getMessage() + "]");
            }
        }
    }

    /**
     * Listener processing time; server type and cluster come from DC, so only the listener name,
     * remote ip and millis come from the caller.
     */
    public static void addWCPListenerStats(String tname,String remoteIp,long millis){
        if(!disableStats) {
            try {
                StatsDB.addData("wcp_listnr_process_time", tname, DC.getServertype(), DC.getCluster(), remoteIp, millis, 1);
            } catch (Exception e) {
                logger.fine("[Exception][WCPStats - addWCPListenerStats][wcp_listnr_process_time][" + e.getMessage() + "]");
            }
        }
    }

    /**
     * Counts one reconnect per call for the pool and remote ip.
     */
    public static void addWCPConnReconnect(String serverType,String remoteServerType ,String poolName,String remoteIp)
    {
        if(!disableStats) {
            try {
                StatsDB.addData("wcp_reconnect", serverType, remoteServerType, poolName, remoteIp, 1);
            } catch (Exception e) {
                logger.fine("[Exception][WCPStats - addWCPConnReconnect][wcp_reconnect][" + e.getMessage() + "]");
            }
        }
    }

    /**
     * Records a data size value under the given status label for range bucketing, with no count.
     */
    public static void addWCPDataSizeStats(String serverType,String remoteServerType ,String poolName,String remoteIp,String status,long size)
    {
        if(!disableStats) {
            try {
                StatsDB.addData("wcp_clientdatasize_range", serverType, remoteServerType, poolName, remoteIp, status, size);
            } catch (Exception e) {
                logger.fine("[Exception][WCPStats - addWCPDataSizeStats][wcp_clientdatasize_range][" + e.getMessage() + "]");
            }

        }
    }
    /**
     * Records the current blocking queue size as a gauge value, with no count.
     */
    public static void addBQSize(String serverType,String remoteServerType ,String poolName,String remoteIp,int size){
        if(!disableStats) {
            try {
                StatsDB.addData("wcp_bqsize", serverType, remoteServerType, poolName, remoteIp,size);
            } catch (Exception e) {
                logger.fine("[Exception][WCPStats - addBQSize][wcp_bqsize][" + e.getMessage() + "]");
            }
        }
    }

    /**
     * Counts one forced close per call for the pool and remote ip.
     */
    public static void addUnnecessaryClose(String serverType,String remoteServerType ,String poolName,String remoteIp){
        if(!disableStats) {
            try {
                StatsDB.addData("wcp_force_close", serverType, remoteServerType, poolName, remoteIp,1);
            } catch (Exception e) {
                logger.fine("[Exception][WCPStats - addUnnecessaryClose][wcp_force_close][" + e.getMessage() + "]");
            }
        }
    }

    /**
     * The values are not in parameter order: remoteIp is placed after status, and prd takes the
     * slot that remote server type holds in addWCPSrvHits.
     */
    public static void addWCPAPIHits(String serverType,String prd,String remoteIp,String servletName,String module,String subModule,String status,long time)
    {
        if(!disableStats) {
            try {
                StatsDB.addData("wcp_api_hits", serverType, prd, servletName, module, subModule, status, remoteIp,1,time);
            } catch (Exception e) {
                logger.fine("[Exception][WCPStats - addWCPAPIHits][wcp_api_hits][" + e.getMessage() + "]");
            }
        }
    }

    /**
     * Unlike addWCPAPIHits, remoteIp stays in third position here, right after the remote server
     * type.
     */
    public static void addWCPSrvHits(String serverType,String remoteServerType,String remoteIp,String servletName,String module,String subModule,String status,long time)
    {
        if(!disableStats) {
            try {
                StatsDB.addData("wcp_srv_hits", serverType, remoteServerType, remoteIp, servletName, module, subModule, status,1,time);
            } catch (Exception e) {
                logger.fine("[Exception][WCPStats - addWCPSrvHits][wcp_srv_hits][" + e.getMessage() + "]");
            }
        }
    }

    /**
     * Counts one request timeout, labelled by destination ip, servlet and whether the request was
     * forwarded.
     */
    public static void addWCPRequestTimeout(String serverType,String remoteServerType,String poolName,String clusterName,String remoteClusterName,String destIp,String servlet,String isFrwdRequest) {
        if(disableStats)
            return;
        try {
            StatsDB.addData("wcp_req_timeout",serverType,remoteServerType,poolName,clusterName,remoteClusterName,destIp,servlet,isFrwdRequest,1);
        }catch(Exception e){
            logger.fine("[Exception][WCPStats - addWCPRequestTimeout][wcp_req_timeout][" + e.getMessage() + "]");
        }
    }

    /**
     * Counts one cluster version change from the old to the new version for the cluster.
     */
    public static void addWCPCVMismatch(String clusterName,String oldClusterVersion,String newClusterVersion) {
        if(disableStats)
            return;
        try {
            StatsDB.addData("wcp_cv_mismatch",clusterName,oldClusterVersion,newClusterVersion,1);
        }catch(Exception e){
            logger.fine("[Exception][WCPStats - addWCPCVMismatch][wcp_cv_mismatch][" + e.getMessage() + "]");
        }
    }
    /**
     * Counts one response per call for the given uri, request source and sid.
     */
    public static void sendRandomSidCount(String uri ,String reqSource ,String sid){
        if(disableStats)
            return;
        try {
            StatsDB.addData("wcp_randomsid_res",uri,reqSource,sid,1);
        }catch (Exception e){
            logger.fine("[Exception][WCPStats - addWCPCVMismatch][" + e.getMessage() + "]");
        }
    }

    /**
     * Counts one failed filter check for the packet type, filter type and servlet or context.
     */
    public static void wcpFilterFailed(String packetType,String filterType,String servletOrContext,String remoteIp){
        if(disableStats)
            return;
        try {
            StatsDB.addData("wcp_filter_fail",packetType,filterType,servletOrContext,remoteIp,1);
        }catch(Exception e){
            logger.fine("[Exception][WCPStats - wcpFilterFailed][" + e.getMessage() + "]");
        }
    }

    /**
     * The servlet is placed before the uri and remoteIp last, not in parameter order.
     */
    public static void servletNotFound(String remoteServerType,String remoteIp,String servlet,String uri){
        if(disableStats)
            return;
        try {
            StatsDB.addData("wcp_servlet_notfound",remoteServerType,servlet,uri,remoteIp,1);
        }catch (Exception e){
            logger.fine("[Exception][WCPStats - servletNotFound][" + e.getMessage() + "]");
        }
    }

    /**
     * Records one access log entry with its size and time plus a count of 1.
     */
    public static void addWCPAccessLoggerStats(String clusterName, String servlet, String remoteIp, String uri, long size,long time){
        if(disableStats)
            return;
        try {
            StatsDB.addData("wcp_accesslogger", clusterName , servlet,uri,remoteIp,size,time,1);
        }catch (Exception e){
            logger.fine("[Exception][WCPStats - addWCPAccessLoggerStats][" + e.getMessage() + "]");
        }
    }

    /**
     * Request duration per pool, destination and response code; server type and cluster are taken
     * from DC.
     */
    public static void addWCPRequestTakenTime(String poolName,String destinationIp,String servlet,String resCode,long takenTime) {
        if(disableStats)
            return;
        try {
            StatsDB.addData("wcp_request_time",DC.getServertype(),DC.getCluster(),poolName,destinationIp,servlet,resCode,takenTime,1);
        } catch (Exception e) {
            logger.fine("[Exception][WCPStats - addWCPRequestTakenTime][" + e.getMessage() + "]");
        }
    }

    /**
     * Neither checks disableStats nor catches exceptions, so it records even when stats are
     * disabled and any exception from DC or StatsDB reaches the caller.
     */
    public static void addErrorStats(String errorType,String message){
        StatsDB.addData("wcp_error_monitoring",errorType,DC.getServertype(),DC.getCluster(),message,1);
    }
    /**
     * Same as addErrorStats: no flag check and no try/catch; the local cluster from DC is inserted
     * after sourceDC.
     */
    public static void addIDBLoadTestStats(String data_type,String dc,String sourceDC,String batchID,long forward_time,long roundTripTime,long payload_size){
        StatsDB.addData("idbloadtest",data_type,dc,sourceDC,DC.getCluster(),batchID,forward_time,roundTripTime,payload_size,1);
    }

    /**
     * reqSource is moved after context in the recorded values, and server type and cluster come
     * from DC.
     */
    public static void addServerSessionStats(String operation, String reqSource,String uri,String source,String ip,String poolName,String context,String sid,long listenerTime){
        if(disableStats)
            return;
        try {
            StatsDB.addData("wcp_serversession_stats", DC.getServertype(),DC.getCluster(),operation,uri,source,ip,poolName,context,reqSource,sid,listenerTime, 1);
        } catch (Exception e) {
            logger.fine("[Exception][WCPStats - addWCPRequestTakenTime][" + e.getMessage() + "]");
        }
    }

    /**
     * Counts one forwarded request with the forward ip list and request id; the local cluster
     * comes from DC between the remote server type and the remote cluster.
     */
    public static void addWCPForwardRequests(String serverType,String remoteServerType,String remoteClusterName,String poolName,String remoteIp,String destinationIp,String servlet,String frwdIps,String reqid){
        if(disableStats)
            return;
        try {
            StatsDB.addData("wcp_frwd_requests",serverType,remoteServerType,DC.getCluster(),remoteClusterName,poolName,remoteIp,destinationIp,servlet,frwdIps,reqid,1);
        }catch (Exception e){
            logger.fine("[Exception][WCPStats - addWCPForwardRequests][wcp_frwd_requests][" + e.getMessage() + "]");
        }
    }

    /**
     * Records the server-side data size value with no count; the cluster name is taken from the
     * caller.
     */
    public static void addWCPServerDataSize(String uri,String serverType,String remoteServerType,String clusterName,String remoteClusterName,String context,String remoteIp,String packetType,long dataSize){
        if(disableStats)
            return;
        try {
            StatsDB.addData("wcp_serverdata_size",uri,serverType,remoteServerType,clusterName,remoteClusterName,context,remoteIp,packetType,dataSize);
        }catch (Exception e){
            logger.fine("[Exception][WCPStats - addWCPServerDataSize][wcp_serverdata_size][" + e.getMessage() + "]");
        }
    }

    /**
     * Client-side counterpart of addWCPServerDataSize; the local cluster is taken from DC, not
     * passed in.
     */
    public static void addWCPClientDataSize(String uri,String serverType,String remoteServerType,String remoteClusterName,String poolName,String destinationIp,String packetType,long dataSize){
        if(disableStats)
            return;
        try {
            StatsDB.addData("wcp_clientdata_size",uri,serverType,remoteServerType,DC.getCluster(),remoteClusterName,poolName,destinationIp,packetType,dataSize);
        }catch (Exception e){
            logger.fine("[Exception][WCPStats - addWCPClientDataSize][wcp_clientdata_size][" + e.getMessage() + "]");
        }
    }

    /**
     * Fills remote server type, remote cluster, pool and context with the same fixed label, so
     * callback handler timings without a connection share one label set; the flag check happens in
     * the overload it calls.
     */
    public static void addWCPHandlerProcessingTime(String handlerName,long processTime){
        addWCPHandlerProcessingTime(DC.getServertype(),"cbresponsehandler","cbresponsehandler","cbresponsehandler","cbresponsehandler",handlerName,processTime);//No I18N
    }

    /**
     * Records handler processing time with a count of 1; the local cluster is inserted from DC
     * after the remote server type.
     */
    public static void addWCPHandlerProcessingTime(String serverType,String remoteServerType,String remoteClusterName,String poolName,String context,String handlerName,long processTime){
        if(disableStats)
            return;
        try {
            StatsDB.addData("wcp_handler_processtime",serverType,remoteServerType,DC.getCluster(),remoteClusterName,poolName,context,handlerName,processTime,1);
        }catch (Exception e){
            logger.fine("[Exception][WCPStats - addWCPHandlerProcessingTime][wcp_handler_processtime][" + e.getMessage() + "]");
        }
    }

    /**
     * Counts one HTTP hit labelled as internal wcp traffic; it does not check disableStats but
     * does catch and log failures.
     */
    public static void addWCPHits(){
        try{
            StatsDB.addData("httphits",DC.getServertype(),"default","internal","wcp",1);
        }catch(Exception e){
            logger.fine("[Exception][WCPStats - addWCPHits][httphits][" + e.getMessage() + "]");
        }
    }

    /**
     * Counts one security check failure with its status, labelled by the local cluster from DC.
     */
    public static void addWCPSecurityFailure(String uri,String source,String poolName,String context,String remoteip,String failedStatus)
    {
        if(disableStats)
            return;
        try {
            StatsDB.addData("wcp_security_failure", uri, source,DC.getCluster(), poolName,context,remoteip,failedStatus,1);
        } catch (Exception e) {
            logger.fine("[Exception][WCPStats - addWCPSecurityFailure][wcp_security_failure][" + e.getMessage() + "]");
        }
    }

    /**
     * Records connection pool initialization time with a count of 1; server type and cluster come
     * from DC.
     */
    public static void addConnPoolTime(String remoteServerType, String remoteClusterName, String poolName, String context, long initTime) {
        if(disableStats)
            return;
        try{
            StatsDB.addData("wcp_connpool_time", DC.getServertype(),remoteServerType,DC.getCluster(),remoteClusterName,poolName ,context,initTime, 1);
        }catch (Exception e){
            logger.fine("[Exception][WCPStats - addConnPoolTime][wcp_connpool_time][" + e.getMessage() + "]");
        }
    }

    /**
     * Reads all labels from WCPThreadLocal, so it is only meaningful on a thread where those
     * values were set for the current request.
     */
    public static void addBlockInfo(String packetType){
        if(disableStats)
            return;
        try{
            // API clients are recorded under a separate key with API name and PRD; every other
            // client type is recorded with remote server type and cluster. If getClientType
            // returns null, the else branch calls getURI on null and the catch logs it.
            if(WCPThreadLocal.getClientType()== WCPConstants.ClientType.API)
                StatsDB.addData("wcp_block_info_api", WCPThreadLocal.getClientType().getURI(),DC.getServertype(),DC.getCluster(),WCPThreadLocal.getApiName(),WCPThreadLocal.getPRD(),WCPThreadLocal.getPoolName(),WCPThreadLocal.getRemoteIp(),packetType, 1);
            else
                StatsDB.addData("wcp_block_info_srv", WCPThreadLocal.getClientType().getURI(),DC.getServertype(),DC.getCluster(),WCPThreadLocal.getRemoteServerType(),WCPThreadLocal.getRemoteClusterName(),WCPThreadLocal.getPoolName(),WCPThreadLocal.getRemoteIp(),packetType, 1);
        }catch(Exception e){
            logger.fine("[Exception][WCPStats - addBlockInfo][wcp_block_info][" + e.getMessage() + "]");
        }
    }

    /**
     * Counts a response sent more than once for the same request, recording both the request id
     * and response id.
     */
    public static void addMultipleResponseStats(String remoteIP,String servletName,String reqId,String resId) {
        if(disableStats)
            return;
        try{
            StatsDB.addData("wcp_multiple_sendresponse", DC.getServertype(), DC.getCluster(),remoteIP,servletName,reqId,resId,1);
        }catch(Exception e){
            logger.fine("[Exception][WCPStats - addMultipleResponseStats][wcp_multiple_sendresponse][" + e.getMessage() + "]");
        }
    }

    /**
     * Records a dropped expired request with its origin, expiry and processing times and a count
     * of 1.
     */
    public static void addDroppedExpiredReq(String remoteServerType,String remoteIP,String servletName,String reqId,long originTime,long expiryTime,long processTime) {
        if(disableStats)
            return;
        try{
            StatsDB.addData("wcp_dropped_expiredreq", DC.getServertype(), DC.getCluster(),remoteServerType,remoteIP,servletName,reqId,originTime,expiryTime,processTime,1);
        }catch(Exception e){
            logger.fine("[Exception][WCPStats - addDroppedExpiredReq][wcp_dropped_expiredreq][" + e.getMessage() + "]");
        }
    }
    /**
     * Counts one use of a feature per servlet, pool and version; failures here are logged at info
     * level rather than fine.
     */
    public static void addDeprecationStats(String feature, String servletName,String poolName, String version) {
        if (disableStats)
            return;
        try{
            StatsDB.addData("deprecation_status", DC.getServertype(), DC.getCluster(),feature,servletName,poolName,version,1);
        }catch(Exception e){
            logger.info("[Exception][WCPStats - addDeprecationStats][deprecation_status][" + e.getMessage() + "]");
        }

    }
    /**
     * Records the two WCP security enablement labels for this server and cluster with a count of
     * 1, logging failures at info level.
     */
    public static void addWCPSecurityStats(String isWCPSecurityEnabled,String isWCPSecurityEnabledForApi){
        if(!disableStats) {
            try {
                StatsDB.addData("wcp_security_status",DC.getServertype(), DC.getCluster(),isWCPSecurityEnabled,isWCPSecurityEnabledForApi,1);
            } catch (Exception e) {
                logger.info("[Exception][WCPStats - addDeprecationStats][deprecation_status][" + e.getMessage() + "]");
            }
        }
    }
}
