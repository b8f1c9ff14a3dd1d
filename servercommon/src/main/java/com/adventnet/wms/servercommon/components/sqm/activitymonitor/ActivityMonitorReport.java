/*
 * Builds activity monitor reports from server activity counters. One part shows live in-memory
 * counts and errors per module and sub module as a debug page table. The other builds a daily or
 * weekly report from counts summed in the stats database across data centres. For that report,
 * triggerDailyStats fetches this DC's own figures, sends a request to each remote DC with up to
 * three attempts, and then waits on two shared latches: one for requests dispatched or abandoned,
 * one for answers. Answers are stored through addDailyStatusResponseData and counted through
 * responseCountDown, merged per module and DC, and turned into table slides that
 * triggerAndPostDailyStats wraps into a channel event; a static flag allows one report at a time.
 */
package com.adventnet.wms.servercommon.components.sqm.activitymonitor;

import com.adventnet.wms.common.CommonUtil;
import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.common.dc.WMSDC;
import com.adventnet.wms.servercommon.components.net.WCPDispatcher;
import com.adventnet.wms.servercommon.components.net.servlet.WCPRequest;
import com.adventnet.wms.servercommon.components.sqm.activitymonitor.wcp.listener.ActivityMonitorDailyStatusCBListener;
import com.adventnet.wms.servercommon.dc.DC;
import com.adventnet.wms.servercommon.qos.QOSClient;
import com.adventnet.wms.servercommon.stats.influx.StatementResult;
import com.adventnet.wms.servercommon.stats.influx.StatsDB;
import com.adventnet.wms.servercommon.util.WMSUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Groups two static nested helper classes and keeps no state of its own beyond the logger.
 */
public class ActivityMonitorReport 
{
        private static final Logger LOGGER = Logger.getLogger(ActivityMonitorReport.class.getName());
        /**
         * Reads live counters for one cluster from the in-memory stats store, without touching the
         * stats database or other DCs.
         */
        public static class CurrentStatus
        {
                /**
                 * Wraps the current rows for this server's own cluster in the debug page table
                 * format.
                 */
                public static Hashtable<String, Object> getStatusForDebugPage() 
                {
                        return formDebugPageDataFromRowList(getStatus());
                }
                public static ArrayList<Hashtable<String,Object>> getStatus() 
                {
                        return getStatus(ActivityMonitor.getClusterCode());
                }
    
                /**
                 * Walks the cluster, module and sub module tree under the "server_actv_monitor"
                 * stat and reads the count and error AtomicLongs from each sub module's "fields"
                 * map. It returns null, and adds one to the "issue_actv_monitor" stat, when the
                 * monitor is not initialised or when any step throws. It returns an empty list
                 * when the cluster has no data.
                 */
                public static ArrayList<Hashtable<String,Object>> getStatus(int clusterCode) 
                {
                        if(!ActivityMonitor.isInitialised()) {
                                StatsDB.addData("issue_actv_monitor", DC.getServertype(), "-", "NOT_INITIALISED", 1);
                                return null;
                        }

                        try{
                                final ConcurrentHashMap<String, ConcurrentHashMap<String, ConcurrentHashMap>> statData = StatsDB.getStats("server_actv_monitor");
                                // Cluster keys are the cluster code as a string, so code 3 looks
                                // up "3".
                                final ConcurrentHashMap<String, ConcurrentHashMap> clusterData = statData.get(String.valueOf(clusterCode));
                                final ArrayList<Hashtable<String,Object>> rowList = new ArrayList<Hashtable<String, Object>>();
                                if(clusterData != null) {
                                        for(String moduleCode : clusterData.keySet()) {
                                                final ConcurrentHashMap<String, ConcurrentHashMap> moduleData = clusterData.get(moduleCode);
                                                for(String subModuleCode : moduleData.keySet()) {
                                                        // Sub modules with no enum data are left out, and
                                                        // each returned row gets the Count and Error columns
                                                        // below.
                                                        Hashtable<String,Object> row = ActivityMonitor.getServerEnumData(String.valueOf(clusterCode), moduleCode, subModuleCode);
                                                        if(row != null) {
                                                                ConcurrentHashMap data = (ConcurrentHashMap)moduleData.get(subModuleCode).get("fields");
                                                                // Count and Error are read one after the other, so
                                                                // while counters keep growing they can come from
                                                                // slightly different instants.
                                                                row.put("Count", ((AtomicLong)data.get("count")).get());
                                                                row.put("Error", ((AtomicLong)data.get("error")).get());
                                                                rowList.add(row);
                                                        }
                                                }
                                        }
                                }
                                return rowList;
                        } catch(Exception e) {
                                LOGGER.log(Level.SEVERE, "PS --> Error in getCurrentStatus [clusterCode : "+clusterCode+"]", e);
                                StatsDB.addData("issue_actv_monitor", DC.getServertype(), "-", "GET_CURRENT_STATE_ERROR", 1);
                                return null;
                        }
                }
    
                /**
                 * Column names are fixed and do not depend on the rows, and the
                 * "_ADD_CLI_RENDER_TYPE" entry marks the result as a table.
                 */
                public static Hashtable<String, Object> formDebugPageDataFromRowList(ArrayList<Hashtable<String,Object>> rowList){
                        final Hashtable<String,Object> commandResult =new Hashtable<String, Object>();
                        commandResult.put("colNames", Arrays.asList(new String[]{"Cluster", "Module Name", "Sub Module Name", "Count", "Error"}));                
                        commandResult.put("rowValues", rowList);
                        commandResult.put("_ADD_CLI_RENDER_TYPE","table");
                        return commandResult;
                }
        }

        /**
         * Coordinates one report at a time through static state, so every run in the same JVM
         * shares the flag, the response map and both latches.
         */
        public static class DailyStatus 
        {
                /**
                 * Set under the class lock in triggerDailyStats and cleared in its finally block
                 * or by resetActivityStats. It is volatile, so isReportRunning sees the latest
                 * value without locking.
                 */
                private static volatile boolean reportRunning = false ;
                /**
                 * Maps a DC id to that DC's serialized report string. It is created afresh at the
                 * start of each run on a coordinating DC and read after the waits.
                 */
                private static ConcurrentHashMap<String,String> drResponseData ;
                /**
                 * Counts down once per remote DC when its request is handed to the dispatcher or
                 * when its attempts run out.
                 */
                private static CountDownLatch adminCDLatch;
                /**
                 * Counts down once per remote DC through responseCountDown, or when its attempts
                 * run out.
                 */
                private static CountDownLatch responseCDLatch;
                /**
                 * Runs a report and wraps the slides in an "__activity_monitor" event; nothing is
                 * built when triggerDailyStats returns null. The event goes out through QOSClient
                 * only when postInChannel is true and is logged in both cases. startTime and
                 * endTime are epoch millisecond strings, parsed again here for the TimeFrame text.
                 */
                public static void triggerAndPostDailyStats(String startTime, String endTime, boolean isDetailed, boolean dailyStats, boolean postInChannel) 
                {
                        final Hashtable<String, Object> chatSlides = triggerDailyStats(startTime, endTime, isDetailed);
                        if(chatSlides != null)
                        {
                                //Build the channel event holding the report slides
                                final Hashtable<String, Object> channelMessage = new Hashtable<>();
                                channelMessage.put("_bot_name", "Activity Monitor Alerts");
                                // dailyStats only chooses the title wording; the time range itself
                                // comes from the caller.
                                if(dailyStats)
                                {
                                        channelMessage.put("title", DC.getCluster() + " [" + "Daily Report" + "]");
                                }
                                else 
                                {
                                        channelMessage.put("title", DC.getCluster() + " [" + "Weekly Report" + "]");
                                }
                                channelMessage.put("text", "TimeFrame : ["+WMSUtil.HumanReadable.getDate(Long.parseLong(startTime), "dd MMM, yyyy")+" - "+WMSUtil.HumanReadable.getDate(Long.parseLong(endTime), "dd MMM, yyyy")+"]");
                                channelMessage.put("chat_slides", chatSlides);
                                channelMessage.put("_api_endpoint_key", "default-activitymonitorapi");
                                // This marker only reaches the log below, because the event is not
                                // sent when postInChannel is false.
                                if(!postInChannel)
                                {
                                        channelMessage.put("POST_IN_CHANNEL", "false");
                                }
                                final Hashtable<String, Hashtable<String, Object>> eventMap = new Hashtable<>();
                                eventMap.put("__activity_monitor", channelMessage);
                                // The event map has the single "__activity_monitor" key, and its
                                // serialized text is what gets both sent and logged.
                                final String event = HttpDataWraper.getString(eventMap);
                                if(postInChannel)
                                {
                                        QOSClient.send(event);
                                }
                                LOGGER.info("ACT_MONITOR --> [Event : "+event+"]");
                        }
                }

                /**
                 * Returns null if a report is already running, if this DC does not coordinate
                 * reports, or on any error. The check and the setting of the flag are done
                 * together under a lock.
                 */
                public static Hashtable<String, Object> triggerDailyStats(String startTime, String endTime, boolean isDetailed)
                {
                        synchronized(DailyStatus.class)
                        {
                                if(reportRunning) 
                                {
                                        LOGGER.info("ACT_SUCCESS --> [Already an existing report is running. Try later]");
                                        return null;
                                }
                                reportRunning = true;
                        }
                        try{
                                // Filled only after the response wait, and it decides which DC
                                // columns appear in the slides.
                                ArrayList<String> responseDCList = new ArrayList<>();
                                // Only "us4" and "local" go on past the DC checks. Both replace
                                // the response map before sending requests, so answers stored in
                                // an earlier run are discarded.
                                if("us4".equals(DC.getDCId()) || "local".equals(DC.getDCId()) )
                                {
                                        // Only the coordinating DC ids set a fresh response map.
                                        // Any other DC returns null below, and the finally block
                                        // clears the flag.
                                        reportRunning = true;
                                        drResponseData = new ConcurrentHashMap<>();
                                        // This DC's own figures are fetched before any remote
                                        // request. A null result is not stored, so this DC then
                                        // gets no column.
                                        final String result = fetchActivityMonitorFromInflux(DC.getCluster(), startTime, endTime, isDetailed);
                                        addDailyStatusResponseData(DC.getDCId(),result);
                                }
                                // Remote targets depend on the DC id: "us4" asks eleven DCs,
                                // read-only and read-write across regions, and "local" asks two.
                                final ArrayList<WMSDC.DC> dcList = new ArrayList<>();
                                if("us4".equals(DC.getDCId()))
                                {
                                        dcList.add(WMSDC.DC.getRODC(WMSDC.Region.US));
                                        dcList.add(WMSDC.DC.getRWDC(WMSDC.Region.EU));
                                        dcList.add(WMSDC.DC.getRODC(WMSDC.Region.EU));
                                        dcList.add(WMSDC.DC.getRWDC(WMSDC.Region.CN));
                                        dcList.add(WMSDC.DC.getRODC(WMSDC.Region.CN));
                                        dcList.add(WMSDC.DC.getRWDC(WMSDC.Region.IN));
                                        dcList.add(WMSDC.DC.getRODC(WMSDC.Region.IN));
                                        dcList.add(WMSDC.DC.getRWDC(WMSDC.Region.AU));
                                        dcList.add(WMSDC.DC.getRODC(WMSDC.Region.AU));
                                        dcList.add(WMSDC.DC.getRWDC(WMSDC.Region.JP));
                                        dcList.add(WMSDC.DC.getRODC(WMSDC.Region.JP));
                                        // Both latches start at the number of remote DCs. The
                                        // admin latch counts requests that were dispatched or gave
                                        // up, and the response latch is counted down through
                                        // responseCountDown or when a DC gives up.
                                        adminCDLatch = new CountDownLatch(dcList.size());
                                        responseCDLatch = new CountDownLatch(dcList.size());
                                }
                                else if("local".equals(DC.getDCId()))
                                {
                                        dcList.add(WMSDC.DC.CSEZ);
                                        dcList.add(WMSDC.DC.CT2);
                                        adminCDLatch = new CountDownLatch(dcList.size());
                                        responseCDLatch = new CountDownLatch(dcList.size());
                                }
                                else 
                                {
                                        return null;
                                }
                                // Each request carries the target DC id, the time range and the
                                // detail flag as string parameters. Requests go out one after
                                // another, each with up to three attempts.
                                for(WMSDC.DC dc: dcList)
                                {
                                        final WCPRequest request = new WCPRequest("act/activitymonitor");
                                        request.addParam("dc",dc.getDCId());
                                        request.addParam("start_time",startTime);
                                        request.addParam("end_time", endTime);
                                        request.addParam("detailed_summary", String.valueOf(isDetailed));
                                        requestDailyStatusFromDC(dc, request, 3);
                                }
                                try
                                {
                                        // Waits up to two minutes for every request to be
                                        // dispatched or abandoned. A timeout is only logged, and
                                        // the run carries on.
                                        final boolean success = adminCDLatch.await(2, TimeUnit.MINUTES);
                                        if(success)
                                        {
                                                LOGGER.info("ACT_SUCCESS --> [Triggered WCPRequest for all DC's]");
                                        }
                                        else
                                        {
                                                LOGGER.info("ACT_FAILURE --> [Some DC's are not reachable - WAITING_FOR_REQUEST_ACK]");
                                        }
                                }
                                catch(Exception e){
                                        LOGGER.log(Level.SEVERE, "ACT_ERROR --> [awaitError][adminCountDownLatch]", e);
                                }
                                try{
                                        // Waits up to five more minutes for answers. Whether the
                                        // wait succeeds or times out, the report is built from
                                        // whatever responses are stored by then.
                                        boolean success = responseCDLatch.await(5,TimeUnit.MINUTES);
                                        // Example: with targets A and B and only A's data stored,
                                        // the list is this DC's id (if its own fetch succeeded),
                                        // then A, and B is logged as unreachable below.
                                        responseDCList = getDCListFromResponseData(drResponseData,dcList);
                                        if(success)
                                        {
                                                LOGGER.info("ACT_SUCCESS --> [Got Response from all DC's][ResponseList : "+responseDCList +"][Response : "  + HttpDataWraper.getString(drResponseData) + "]");
                                        }
                                        else
                                        {
                                                // Any target without a stored response is listed
                                                // here, whether its dispatch failed or it never
                                                // answered.
                                                ArrayList<String> unReachableDCs = new ArrayList<>();
                                                for(WMSDC.DC dc : dcList)
                                                {
                                                        if(!responseDCList.contains(dc.getDCId()))
                                                        {
                                                                unReachableDCs.add(dc.getDCId());
                                                        }
                                                }
                                                LOGGER.info("ACT_FAILURE --> [Some DC's are not reachable - AWAITED_FOR_RESPONSE][unReachableDCList : "+unReachableDCs + "]");
                                        }
                                }
                                catch(Exception e){
                                        LOGGER.log(Level.SEVERE, "ACT_ERROR --> [awaitError][adminCountDownLatch]", e);
                                }
                                // Merges the per-DC strings into one module map, then turns it
                                // into slides whose columns follow responseDCList.
                                final Hashtable<String, Object> combinedAMDataMap = combineAllDcActivityMonitorStats(DC.getCluster(),responseDCList,drResponseData, isDetailed);
                                return generateChatSlides(responseDCList, combinedAMDataMap, isDetailed);
                        } catch(Exception e){
                                LOGGER.log(Level.SEVERE, "ACT_ERROR --> Exception Occurred", e);
                                return null;
                        } finally {
                                // Runs on every exit, including the early return for other DC ids,
                                // so a later call can start a new report.
                                reportRunning = false;
                        }
                }

                /**
                 * Puts this DC first and the remote DCs in request order, so columns keep a stable
                 * order no matter which DC answered first. Only DCs with a stored response are
                 * listed.
                 */
                private static ArrayList<String> getDCListFromResponseData(ConcurrentHashMap<String,String> drResponseData, ArrayList<WMSDC.DC> wmsDCList) 
                {
                        ArrayList<String> responseDCList = new ArrayList<>();
                        if(drResponseData.containsKey(DC.getDCId()))
                        {
                                responseDCList.add(DC.getDCId());
                        }
                        for(WMSDC.DC dc : wmsDCList)
                        {
                                if(drResponseData.containsKey(dc.getDCId()))
                                {
                                        responseDCList.add(dc.getDCId());
                                }
                        }
                        return responseDCList;
                }

                /**
                 * Tries the dispatch and recurses with one fewer attempt when it gets a null
                 * future or an exception. Example with retryCount 3: three failed sends call down
                 * through 2 and 1 to 0, where the attempts end for this DC.
                 */
                private static void requestDailyStatusFromDC(WMSDC.DC dc, WCPRequest request, int retryCount) 
                {
                        // A count of zero or less ends the retries and still releases the admin
                        // and response latches once for this DC.
                        if(retryCount <= 0)
                        {
                                adminCDLatch.countDown();
                                responseCDLatch.countDown();
                                return;
                        }
                        try
                        {
                                // A send that fails without throwing returns no future and is
                                // retried the same way.
                                if(WCPDispatcher.sendRequestToDc("act-monitor-pool", dc, request, new ActivityMonitorDailyStatusCBListener()) == null)
                                {
                                        requestDailyStatusFromDC(dc, request, retryCount-1);
                                        return;
                                }
                                // A successful dispatch counts down only the admin latch. This
                                // DC's response count comes later through responseCountDown.
                                adminCDLatch.countDown();
                        }
                        catch(Exception e){
                                LOGGER.log(Level.INFO, "PS --> [WCPRequest][url : act/activitymonitor][DC : "+dc.getDCId()+"][Not Reachable]", e);
                                requestDailyStatusFromDC(dc, request, retryCount-1);
                        }
                }

                /**
                 * Builds a detailed report for this DC's cluster alone, as an ordered map ready
                 * for CLI rendering, without contacting other DCs.
                 */
                public static Hashtable<String, Object> getCurrentDCActStats(String startTime, String endTime, boolean dailyStats) 
                {
                        String response = fetchActivityMonitorFromInflux(DC.getCluster(), startTime, endTime, true);
                        Hashtable<String, Object> resultMap;
                        if(response != null)
                        {
                                // Every occurrence of "order" in the serialized text, including
                                // the keys written by fetchActivityMonitorFromInflux, becomes
                                // "_order" before the text is parsed back into a map.
                                response = response.replaceAll("order", "_order");
                                resultMap = (Hashtable<String, Object>) HttpDataWraper.getObject(response);
                                if(dailyStats)
                                {
                                        resultMap.put("Daily Report", "TimeFrame : ["+WMSUtil.HumanReadable.getDate(Long.parseLong(startTime), "dd MMM, yyyy")+" - "+WMSUtil.HumanReadable.getDate(Long.parseLong(endTime), "dd MMM, yyyy")+"]");
                                        // The top-level "_order" lists the TimeFrame entry first
                                        // and then the cluster's module map.
                                        resultMap.put("_order", Arrays.asList("Daily Report",DC.getCluster()));
                                }
                                else 
                                {
                                        resultMap.put("Weekly Report", "TimeFrame : ["+WMSUtil.HumanReadable.getDate(Long.parseLong(startTime), "dd MMM, yyyy")+" - "+WMSUtil.HumanReadable.getDate(Long.parseLong(endTime), "dd MMM, yyyy")+"]");
                                        resultMap.put("_order", Arrays.asList("Weekly Report",DC.getCluster()));
                                }
                        }
                        else
                        {
                                resultMap = new Hashtable<>();
                                // On a failed fetch the map holds only this error entry and the
                                // render type.
                                resultMap.put("Error", "Cannot fetch data from Influx");
                        }
                        resultMap.put("_ADD_CLI_RENDER_TYPE","ordered_json");
                        return resultMap;
                }

                /**
                 * Sums the stored per-module counts for the cluster over the range from startTime
                 * up to endTime in the stats database and returns them serialized as clusterName
                 * mapped to a module map. Example: start 1000 and end 2000 with isDetailed true
                 * give "time >= 1000ms and time < 2000ms group by module,sub_module". It returns
                 * null when the monitor is not initialised, when the query yields no results, or
                 * when any step throws.
                 */
                public static String fetchActivityMonitorFromInflux(final String clusterName, String startTime, String endTime, boolean isDetailed) 
                {                
                        if(!ActivityMonitor.isInitialised())
                        {
                                LOGGER.info("ACT_MONITOR_ERROR --> ActivityMonitor not Initialised"+ " [DC : "+DC.getDCId()+"]");
                                return null;
                        }
                        try{
                                // Turning the name into its code and parsing the times fall to the
                                // outer catch if they throw.
                                final int clusterCode = ActivityMonitor.getClusterCode(clusterName);
                                final long startMillis = Long.parseLong(startTime);
                                final long endMillis = Long.parseLong(endTime);
                                // The cluster code and both times are numeric values from the
                                // parsing above, and the time bounds use the "ms" unit suffix.
                                StringBuilder query = new StringBuilder("select sum(count) from server_activity where cluster = '"+ clusterCode +"' and time >= "+ startMillis +"ms and time < "+ endMillis +"ms group by module");
                                if(isDetailed) 
                                {
                                        query.append(",sub_module");
                                }
                                try
                                {
                                        final ArrayList<StatementResult> sResultList = StatsDB.doFetchAsStatement("qos", StatsDB.getInfluxPrefix()+"activity_monitor", query.toString());
                                        if(!CommonUtil.isEmpty(sResultList))
                                        {
                                                Hashtable<String,Object> clusterMap = new Hashtable<>();
                                                Hashtable<String,Object> moduleMap = new Hashtable<>();
                                                // Only the first statement result is read. Each of
                                                // its series is one module, or one module and sub
                                                // module pair when detailed.
                                                StatementResult sResult = sResultList.get(0);
                                                ArrayList<Hashtable> seriesList = sResult.getSeries();
                                                // Declared outside the loop and set only in detailed
                                                // mode. In summary mode it stays null, so the
                                                // module-level enum lookup is used.
                                                String subModuleCode = null ;
                                                // The module map carries an "order" list from the
                                                // enum order, and that list later decides module
                                                // order in the combined report and the slides.
                                                moduleMap.put("order", ActivityMonitor.getServerEnumOrder(clusterCode));
                                                for(Hashtable series : seriesList) 
                                                {
                                                        final Hashtable<String,String> tagKey = (Hashtable<String, String>) series.get("tags");
                                                        if(isDetailed)
                                                        {
                                                                subModuleCode = tagKey.get("sub_module");
                                                        }
                                                        final String moduleCode = tagKey.get("module");
                                                        final ArrayList<ArrayList<Object>> valueList = (ArrayList<ArrayList<Object>>) series.get("values");
                                                        // The sum sits in the second column of the first
                                                        // value row. It is formatted into a human readable
                                                        // string before storing, so later steps carry text,
                                                        // not numbers.
                                                        final String count = WMSUtil.HumanReadable.getCountSize(Long.parseLong(String.valueOf(valueList.get(0).get(1))));
                                                        Hashtable<String,Object> amDataMap;
                                                        if(subModuleCode != null)
                                                        {
                                                                amDataMap = ActivityMonitor.getServerEnumData(String.valueOf(clusterCode),moduleCode, subModuleCode);
                                                        }
                                                        else 
                                                        {
                                                                amDataMap = ActivityMonitor.getServerEnumData(String.valueOf(clusterCode),moduleCode);
                                                        }
                                                        // Series whose codes map to no enum data are
                                                        // dropped.
                                                        if(!CommonUtil.isEmpty(amDataMap))
                                                        {
                                                                String moduleName = String.valueOf(amDataMap.get("Module Name"));
                                                                if(subModuleCode != null)
                                                                {
                                                                        String subModuleName = String.valueOf(amDataMap.get("Sub Module Name"));
                                                                        // Sub modules of the same module share one map,
                                                                        // created the first time that module appears and
                                                                        // given the module's own "order" list.
                                                                        Hashtable<String,Object> subModuleMap = (Hashtable<String, Object>) moduleMap.get(moduleName);
                                                                        if(subModuleMap == null)
                                                                        {
                                                                                subModuleMap = new Hashtable<>();
                                                                                subModuleMap.put("order", ActivityMonitor.getServerEnumOrder(clusterCode,moduleCode));
                                                                        }
                                                                        subModuleMap.put(subModuleName, count);
                                                                        moduleMap.put(moduleName, subModuleMap);
                                                                }
                                                                else 
                                                                {
                                                                        moduleMap.put(moduleName, count);
                                                                }
                                                        }
                                                }
                                                clusterMap.put(clusterName, moduleMap);
                                                final String response = HttpDataWraper.getString(clusterMap);
                                                LOGGER.info("ACT_MONITOR --> [dc : "+DC.getDCId()+"][responseData : "+response+"]");
                                                return response;
                                        }
                                } catch(Exception e) {
                                        LOGGER.log(Level.SEVERE, "PS --> Error getting GetActivityMonitorFromStats", e);
                                }
                        } catch(Exception e) {
                                LOGGER.log(Level.SEVERE, "PS --> Error getting GetActivityMonitorFromStats"+" [getting clusterCode]", e);
                        }
                        LOGGER.info("ACT_MONITOR_ERROR --> [dc : "+DC.getDCId()+"][Error fetching activityMonitorData from Influx");
                        return null;
                }

                /**
                 * Stores one DC's serialized report string by DC id, and a later call for the same
                 * DC replaces the earlier one.
                 */
                public static void addDailyStatusResponseData(String dc,String responseData) 
                {
                        // A DC without data is left out of the report
                        if(responseData != null)
                        {
                                drResponseData.put(dc,responseData);
                        }
                }

                /**
                 * Releases one count of the response latch that triggerDailyStats waits on. The
                 * latch must already exist from a run on a coordinating DC.
                 */
                public static void responseCountDown() 
                {
                        responseCDLatch.countDown();
                }

                /**
                 * Parses each responding DC's string and regroups counts from DC, then module,
                 * into module, then DC. The summary result is {order, module: {dc: count}}, and
                 * the detailed result is {order, module: {order, subModule: {dc: count}}}.
                 * Example: DCs A and B report module M as 5 and 7, giving M mapped to {A: 5, B:
                 * 7}. Order lists are rewritten by each DC in turn, so the last DC that
                 * contributes decides the stored order.
                 */
                private static Hashtable<String, Object> combineAllDcActivityMonitorStats(String cluster,ArrayList<String> dcList,ConcurrentHashMap<String,String> resultMap, boolean isDetailed) 
                {
                        final Hashtable<String, Object> cModuleMap = new Hashtable<>();
                        for(String dc : dcList)
                        {
                                String response = resultMap.get(dc);
                                Hashtable<String, Object> responseData = (Hashtable<String, Object>) HttpDataWraper.getObject(response);
                                Hashtable<String, Object> moduleMap = (Hashtable<String, Object>) responseData.get(cluster);
                                ArrayList<String> moduleOrder = (ArrayList<String>) moduleMap.get("order");
                                // Modules that are in a DC's order list but absent from its data
                                // add nothing.
                                for(String module : moduleOrder)
                                {
                                        // Reuses the entry built for an earlier DC, so counts from
                                        // all DCs collect in one map per module.
                                        final Hashtable<String, Object> cSubModuleMap = (Hashtable<String,Object>) cModuleMap.getOrDefault(module,new Hashtable<>());
                                        if(isDetailed)
                                        {
                                                Hashtable<String, Object> subModuleMap = (Hashtable<String, Object>) moduleMap.get(module);
                                                if(subModuleMap != null)
                                                {
                                                        ArrayList<String> subModuleOrder = (ArrayList<String>) subModuleMap.get("order");
                                                        for(String subModule : subModuleOrder)
                                                        {
                                                                Hashtable<String,Object> cValuesMap = (Hashtable<String, Object>) cSubModuleMap.get(subModule);
                                                                if(cValuesMap == null)
                                                                {
                                                                        cValuesMap = new Hashtable<>();
                                                                }
                                                                if(subModuleMap.containsKey(subModule))
                                                                {
                                                                        cValuesMap.put(dc, subModuleMap.get(subModule));
                                                                        cSubModuleMap.put(subModule, cValuesMap);
                                                                }
                                                        }
                                                        cSubModuleMap.put("order", subModuleOrder);
                                                }
                                                // A module is kept once its sub module map is
                                                // present, because the "order" key alone makes the
                                                // size positive.
                                                if(cSubModuleMap.size() > 0)
                                                {
                                                        cModuleMap.put(module, cSubModuleMap);
                                                        cModuleMap.put("order", moduleOrder);
                                                }
                                        }
                                        else 
                                        {
                                                Hashtable<String,Object> cValuesMap = (Hashtable<String, Object>) cModuleMap.getOrDefault(module,new Hashtable<>());
                                                if(moduleMap.containsKey(module))
                                                {
                                                        cValuesMap.put(dc, moduleMap.get(module));
                                                        cModuleMap.put(module, cValuesMap);
                                                        cModuleMap.put("order", moduleOrder);
                                                }
                                        }
                                }
                        }
                        return cModuleMap;
                }

                /**
                 * Builds the slide map from the combined data. In detailed mode there is one table
                 * slide per module, titled with the module name, with a "Sub Module" column and
                 * then one column per DC in dcList. In summary mode there is one "Server Activity
                 * data" slide whose row list grows across modules. The "order" list names the
                 * slides in the order they appear.
                 */
                private static Hashtable<String, Object> generateChatSlides(ArrayList<String> dcList, Hashtable<String, Object> cModuleMap, boolean  isDetailed) 
                {
                        final Hashtable<String, Object> chatSlides = new Hashtable<>();
                        ArrayList<String> chatOrder = new ArrayList<>(); 
                        // Removing "order" here changes the combined map, so only module entries
                        // remain to be looked up.
                        ArrayList<String> moduleOrder = (ArrayList<String>) cModuleMap.remove("order");
                        String title = ""; 
                        ArrayList<Hashtable<String,Object>> rowList = new ArrayList<>();
                        for(String moduleName : moduleOrder)
                        {
                                ArrayList<String> header = new ArrayList<>(dcList);
                                if(isDetailed)
                                {
                                        // Detailed mode starts a fresh row list for each module,
                                        // while in summary mode every pass shares the list
                                        // declared above.
                                        rowList = new ArrayList<>();
                                        header.add(0,"Sub Module");
                                        title = moduleName;
                                        Hashtable<String,Object> cSubModuleMap = (Hashtable<String, Object>) cModuleMap.get(moduleName);
                                        if(cSubModuleMap == null)
                                        {
                                                // Modules with no combined data get no slide and no
                                                // entry in the order list.
                                                continue;
                                        }
                                        ArrayList<String> subModuleOrder = (ArrayList<String>) cSubModuleMap.remove("order");
                                        for(String subModule : subModuleOrder)
                                        {
                                                Hashtable<String,Object> row = new Hashtable<>();
                                                row.put("Sub Module", subModule);
                                                Hashtable<String,Object> cValuesMap = (Hashtable<String, Object>) cSubModuleMap.get(subModule);
                                                if(cValuesMap == null)
                                                {
                                                        continue;
                                                }
                                                // A DC missing from this sub module's values gets no
                                                // cell in the row, though its column still appears
                                                // in the header.
                                                for(String dc : cValuesMap.keySet())
                                                {
                                                        row.put(dc, cValuesMap.get(dc));
                                                }
                                                rowList.add(row);
                                        }
                                        chatOrder.add(title);
                                }
                                else 
                                {
                                        header.add(0,"Module");
                                        title = "Server Activity data";
                                        Hashtable<String,Object> cValuesMap = (Hashtable<String, Object>) cModuleMap.get(moduleName);
                                        if(cValuesMap == null)
                                        {
                                                continue;
                                        }
                                        Hashtable<String,Object> row = new Hashtable<>();
                                        row.put("Module", moduleName);
                                        for(String dc : cValuesMap.keySet())
                                        {
                                                row.put(dc, cValuesMap.get(dc));
                                        }
                                        rowList.add(row);
                                }
                                Hashtable<String,Object> dataMap = new Hashtable<>();
                                dataMap.put("headers", header);
                                dataMap.put("rows", rowList);
                                Hashtable<String,Object> tableMap = new Hashtable<>();
                                tableMap.put("title", title);
                                tableMap.put("_SLIDE_TYPE", "table");
                                tableMap.put("data", dataMap);
                                // In summary mode each pass writes a table under the same title
                                // over the shared, growing row list, so the last one holds every
                                // module.
                                chatSlides.put(title, tableMap);
                        }
                        if(!isDetailed)
                        {
                                // The single summary slide is listed once, after the loop.
                                chatOrder.add(title);
                        }
                        chatSlides.put("order", chatOrder);
                        return chatSlides;
                }

                /**
                 * Reads the volatile flag without locking, so the answer may change right after it
                 * returns.
                 */
                public static boolean isReportRunning() 
                {
                        return reportRunning;
                }

                /**
                 * Clears the running flag without stopping any run in progress, and returns false
                 * in every case.
                 */
                public static boolean resetActivityStats() 
                {
                        reportRunning = false;
                        return false;
                }
        }
}
