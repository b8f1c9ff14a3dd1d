/*
 * Writes one access-log record per servlet request, or per Hashtable of IDB event data, to an
 * asynchronous logger, with the values of chosen header and parameter names masked. Two static
 * tables hold the names to mask. The update and hide methods add names, the view methods remove
 * them, and the get methods return copies of the current names. Both log methods do nothing until
 * enableAccessLogs has run, and disableAccessLogs turns them off again. Each record is a map with
 * the keys request_uri, param, header, method and remote_ip, turned into a string by
 * HttpDataWraper.getString before it is passed to the async logger.
 */
package com.adventnet.wms.servercommon.components.net.util;

import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.servercommon.components.net.servlet.WCPRequest;
import com.adventnet.wms.servercommon.logging.asynclogs.AsyncLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WCPAccessLogger {

    private static Logger logger = Logger.getLogger(WCPAccessLogger.class.getName());
    /**
     * Created once in the static block below; if construction throws, the error is logged and the
     * field stays null.
     */
    private static AsyncLogger accesslogger=null;

    /**
     * Only the keys matter: they are the names whose values get masked, and the stored values are
     * always empty strings. Hashtable makes each put, remove and containsKey synchronized for
     * concurrent callers.
     */
    private static Hashtable<String,String> headerKeyMap = new Hashtable<>();
    private static Hashtable<String,String> paramsKeyMap = new Hashtable<>();

    /**
     * Start of the current one-minute window for reading the logger's queue size in
     * log(WCPRequest).
     */
    private static long resetTime = System.currentTimeMillis();
    /**
     * Off by default, so nothing is logged until enableAccessLogs is called.
     */
    private static boolean isAccessLogEnabled = false;

    static{
        try{
            accesslogger=new AsyncLogger("accesslogger");

        }catch(Exception e){
            logger.log(Level.SEVERE,"Error while creating async logger instance. ",e);

        }
    }
    /**
     * Adds every name in the list to the header mask set and never removes any, so names added
     * earlier stay masked. A null list only writes a log message.
     */
    public static void updateHideHeaders(ArrayList<String> hideHeaders)
    {
        if(hideHeaders != null) {
            for(String key : hideHeaders){
                headerKeyMap.put(key, "");
            }
            logger.log(Level.INFO, "HB--> hideHeaderList updation. hideHeaderList={0}", hideHeaders);
        }
        else{
            logger.log(Level.INFO, "HB_ERR--> hideHeaderList is null");
        }
    }
    public static ArrayList<String> getHideHeaders()
    {
        return new ArrayList<String>(headerKeyMap.keySet());
    }
    public static void updateHideParams(ArrayList<String> hideParams)
    {
        if(hideParams != null){
            for(String key : hideParams) {
                paramsKeyMap.put(key, "");
            }
            logger.log(Level.INFO, "HB--> hideParamsList updation. hideParamsList={0}", hideParams);
        }
        else{
            logger.log(Level.INFO, "HB_ERR--> hideParamsList is null");
        }
    }
    public static ArrayList<String> getHideparams()
    {
        return new ArrayList<String>(paramsKeyMap.keySet());
    }

    /**
     * A null name is skipped because Hashtable rejects null keys.
     */
    public static void hideHeader(String hideHeaderName){
        if(hideHeaderName != null) {
            headerKeyMap.put(hideHeaderName, "");
        }
    }
    public static void hideParam(String hideParamName){
        if(hideParamName != null) {
            paramsKeyMap.put(hideParamName, "");
        }
    }
    /**
     * Removing a name makes its value appear in clear in later records; null is skipped for the
     * same reason as in hideHeader.
     */
    public static void viewHeader(String headerName){
        if(headerName != null) {
            headerKeyMap.remove(headerName);
        }
    }
    public static void viewParam(String paramName){
        if(paramName != null) {
            paramsKeyMap.remove(paramName);
        }
    }

    public static void log(WCPRequest request){
        if(isAccessLogEnabled) {
            long time = System.currentTimeMillis();
            long queueSize = 0;

            // Reads the queue size at most once per 60,000 ms. For example, with resetTime at 0, a
            // call at 59,000 ms skips the read, and a call at 61,000 ms reads it and moves
            // resetTime to 61,000.
            if ((time - resetTime) > 60 * 1000) {
                queueSize = WCPAccessLogger.accesslogger.getQueueSize();
                resetTime = time;
            }

            accesslogger.log(Level.INFO, getAccessLog(request));

        }
    }
    /**
     * The data type becomes request_uri, the event type prefixed with IDB- becomes method, and
     * every entry of data is listed as a header, masked by headerKeyMap. If formatting throws, the
     * map still holds whatever keys were set before the exception, and it is logged anyway.
     */
    public static void log(Hashtable data){
        HashMap loginfo = new HashMap();
        if(isAccessLogEnabled) {
            try {
                // Concatenating with the empty string turns a missing key into the text null
                // rather than a null value.
                loginfo.put("request_uri", "" + data.get(WCPConstants.IDB.DATA_TYPE));
                loginfo.put("param", "");
                loginfo.put("header", getFormattedList(data, headerKeyMap));
                loginfo.put("method", "IDB-" + data.get(WCPConstants.IDB.EVENT_TYPE));
                loginfo.put("remote_ip", "");


            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception in formatting accesslogger", e);
            }
            accesslogger.log(Level.INFO, HttpDataWraper.getString(loginfo));
        }
    }

    /**
     * Parameters are masked with paramsKeyMap and headers with headerKeyMap, and method takes the
     * value of the wcpuri header. On an exception the partly filled map is still returned as a
     * string.
     */
    private static String getAccessLog(WCPRequest request){
        HashMap loginfo= new HashMap();
        try{

            loginfo.put("request_uri", request.getURI());
            loginfo.put("param", getFormattedList(request.getParameters(), paramsKeyMap));
            loginfo.put("header", getFormattedList(request.getHeaders(), headerKeyMap));
            loginfo.put("method", request.getHeader(WCPConstants.WCP_URI));
            loginfo.put("remote_ip", request.getRemoteIp());


        }catch(Exception e){
            logger.log(Level.SEVERE, "Exception in formatting accesslogger servletName="+request.getURI()+" uri="+request.getHeader(WCPConstants.WCP_URI)+" remoteIp="+request.getRemoteIp(), e);
        }
        return HttpDataWraper.getString(loginfo);
    }

    /**
     * Each key of ht becomes a map holding name and value. The value is replaced by ***** when the
     * key is in hideMap, and that match is exact and case-sensitive. Keys must be Strings, or the
     * cast throws. For example, {a=1, token=x} with token masked gives {name=a,value=1} and
     * {name=token,value=*****}, in the Hashtable's iteration order.
     */
    private static ArrayList getFormattedList(Hashtable ht, Hashtable<String,String> hideMap){
        ArrayList list = new ArrayList();
        Iterator iterator = ht.keySet().iterator();
        while (iterator.hasNext()){
            HashMap formattedMap = new HashMap<>();
            String key = (String) iterator.next();
            formattedMap.put("name", key);
            if(!hideMap.containsKey(key))
                formattedMap.put("value", ht.get(key));
            else
                formattedMap.put("value", "*****");

            list.add(formattedMap);
        }
        return list;
    }

    public static void enableAccessLogs()
    {
        isAccessLogEnabled = true;
        logger.log(Level.INFO,"HB--> WCPAccessLogger Enabled");
    }

    public static void disableAccessLogs()
    {
        isAccessLogEnabled = false;
        logger.log(Level.INFO,"HB--> WCPAccessLogger Disabled");
    }
}
