package com.adventnet.wms.servercommon.components.net.servlet;

import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.servercommon.components.net.WCPSessionManager;
import com.adventnet.wms.servercommon.components.net.stats.WCPStats;
import com.adventnet.wms.servercommon.components.net.util.WCPConstants;

import java.util.Hashtable;
import java.util.Map;

/**
 * The answer to a WCPRequest. On the serving side it is created with the request id and the
 * session it came in on (resid) and goes back with sendResponse; on the requesting side it is
 * rebuilt from the table that sendResponse sent.
 */
public class WCPResponse {

    private static final String REQ_ID = "reqid";
    private static final String CODE = "rescode";
    private static final String STR = "resstr";
    private static final String DATA = "resdata";
    private static final String HEADERS = "headers";

    private String reqId;
    private String resId;
    private String responseCode = WCPConstants.SUCCESS_RESPONSE_CODE;
    private String responseStr = WCPConstants.SUCCESS_RESPONSE_STRING;
    private String responseData;
    private Hashtable<String, String> headers = new Hashtable<>();
    private boolean sent = false;

    public WCPResponse(String reqId, String resId) {
        this.reqId = reqId;
        this.resId = resId;
    }

    public WCPResponse(Hashtable ht) {
        this.reqId = toStr(ht.get(REQ_ID));
        if (ht.get(CODE) != null) {
            this.responseCode = ht.get(CODE).toString();
        }
        this.responseStr = toStr(ht.get(STR));
        this.responseData = toStr(ht.get(DATA));
        Object hdrs = ht.get(HEADERS);
        if (hdrs instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) hdrs).entrySet()) {
                if (entry.getKey() != null && entry.getValue() != null) {
                    headers.put(entry.getKey().toString(), entry.getValue().toString());
                }
            }
        }
    }

    private static String toStr(Object value) {
        return (value == null) ? null : value.toString();
    }

    public void addHeader(String key, String value) {
        if (key != null && value != null) {
            headers.put(key, value);
        }
    }

    public String getHeader(String key) {
        return (key == null) ? null : headers.get(key);
    }

    public Hashtable<String, String> getHeaders() {
        return headers;
    }

    /**
     * Adds every given header; headers already set and not in the table stay, so the routing
     * headers set when the request came in survive.
     */
    public void setHeaders(Hashtable<String, String> headers) {
        if (headers != null) {
            this.headers.putAll(headers);
        }
    }

    public void setResponseCode(int responseCode) {
        this.responseCode = Integer.toString(responseCode);
    }

    public void setResponseCode(String responseCode) {
        this.responseCode = responseCode;
    }

    public String getResponseCode() {
        return responseCode;
    }

    public void setResponseData(String responseData) {
        this.responseData = responseData;
    }

    public String getResponseData() {
        return responseData;
    }

    public void setResponseStr(String responseStr) {
        this.responseStr = responseStr;
    }

    public String getResponseStr() {
        return responseStr;
    }

    public String getRequestId() {
        return reqId;
    }

    /**
     * Sends the response back over the session the request came in on. Only the first call
     * sends; a later one is counted in the multiple-response stats.
     */
    public void sendResponse() throws Exception {
        synchronized (this) {
            if (sent) {
                WCPStats.addMultipleResponseStats(getHeader(WCPConstants.REQUEST_REMOTE_IP), getHeader(WCPConstants.WCP_SERVLET_NAME), reqId, resId);
                return;
            }
            sent = true;
        }
        WCPSessionManager.sendResponsePacket(resId, reqId, getResAsData(), getHeader("x-req-source-ip"), getHeader("x-rtcp-idb-sid"));
    }

    private String getResAsData() {
        Hashtable<String, Object> ht = new Hashtable<>();
        if (reqId != null) {
            ht.put(REQ_ID, reqId);
        }
        if (responseCode != null) {
            ht.put(CODE, responseCode);
        }
        if (responseStr != null) {
            ht.put(STR, responseStr);
        }
        if (responseData != null) {
            ht.put(DATA, responseData);
        }
        ht.put(HEADERS, headers);
        return HttpDataWraper.getString(ht);
    }
}
