/*
 * Carries one WCP request and converts it to and from a table. getReqAsData turns the uri,
 * headers, params, data, timing and routing fields into an HttpDataWraper string, and the
 * Hashtable constructor reads that table back, tolerating absent or malformed entries. Times use
 * -1 for unset, and getExpiryTime derives a deadline from the origin or creation time plus the
 * timeout when no expiry was set. duplicate gives a copy with its own tables.
 */
package com.adventnet.wms.servercommon.components.net.servlet;

import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.servercommon.components.net.WCPConfManager;

import java.util.Hashtable;
import java.util.Map;

/**
 * A WCP request: servlet uri, headers, parameters, data and timing. It travels as the
 * HttpDataWraper text of its table (getReqAsData) and is rebuilt from that table on the peer.
 */
public class WCPRequest {

    /**
     * Keys of the table form. getReqAsTable and the Hashtable constructor must use the same keys,
     * or a field is lost between the peers.
     */
    private static final String URI = "uri";
    private static final String HEADERS = "headers";
    private static final String PARAMS = "params";
    private static final String DATA = "data";
    private static final String TIMEOUT = "timeout";
    private static final String ORIGIN_TIME = "origintime";
    private static final String EXPIRY_TIME = "expirytime";
    private static final String REQ_ID = "reqid";
    private static final String DEST_IP = "destip";
    private static final String REMOTE_IP = "remoteip";
    private static final String RKEY = "rkey";

    private String uri;
    private Hashtable<String, String> headers;
    private Hashtable<String, String> params;
    private String data;
    /**
     * -1 marks each of these three times as unset. getExpiryTime then falls back to the creation
     * time and the configured timeout.
     */
    private long timeOutInMillis = -1;
    private long originTime = -1;
    private long expiryTime = -1;
    /**
     * Set for each instance and never copied, so a request rebuilt on the peer or by duplicate
     * gets a new creation time; only the origin time carries the first start.
     */
    private final long createdTime = System.currentTimeMillis();
    private String reqId;
    private String destinationIp;
    private String remoteIp;
    private String rkey;

    public WCPRequest(String uri) {
        this(uri, null, null, null);
    }

    /**
     * The given tables are used as they are, not copied, so a request built from another
     * request's headers shares them with it.
     */
    public WCPRequest(String uri, Hashtable<String, String> headers, Hashtable<String, String> params, String data) {
        this.uri = uri;
        // Null tables become empty ones, so addHeader, getHeader and getReqAsTable never see null.
        this.headers = (headers == null) ? new Hashtable<String, String>() : headers;
        this.params = (params == null) ? new Hashtable<String, String>() : params;
        this.data = data;
    }

    /**
     * Rebuilds a request from the table form of getReqAsData.
     */
    public WCPRequest(Hashtable ht) {
        // A missing uri or data stays null, and missing tables become empty. toTable drops entries
        // with a null key or value.
        this(toStr(ht.get(URI)), toTable(ht.get(HEADERS)), toTable(ht.get(PARAMS)), toStr(ht.get(DATA)));
        // Missing or unparsable times fall back to -1, the unset mark.
        this.timeOutInMillis = toLong(ht.get(TIMEOUT), -1);
        this.originTime = toLong(ht.get(ORIGIN_TIME), -1);
        this.expiryTime = toLong(ht.get(EXPIRY_TIME), -1);
        this.reqId = toStr(ht.get(REQ_ID));
        this.destinationIp = toStr(ht.get(DEST_IP));
        this.remoteIp = toStr(ht.get(REMOTE_IP));
        this.rkey = toStr(ht.get(RKEY));
    }

    private static String toStr(Object value) {
        return (value == null) ? null : value.toString();
    }

    private static long toLong(Object value, long defaultValue) {
        try {
            // Trimmed first, so " 500 " parses. A null value throws inside the try and gives the
            // default.
            return Long.parseLong(value.toString().trim());
        } catch (Exception e) {
            return defaultValue;
        }
    }

    private static Hashtable<String, String> toTable(Object value) {
        Hashtable<String, String> table = new Hashtable<>();
        // Anything that is not a Map, including null, gives an empty table. Keys and values are
        // turned into strings.
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                if (entry.getKey() != null && entry.getValue() != null) {
                    table.put(entry.getKey().toString(), entry.getValue().toString());
                }
            }
        }
        return table;
    }

    public String getURI() {
        return uri;
    }

    public void addHeader(String key, String value) {
        // Null keys or values are ignored because Hashtable rejects them. getHeader and getParam
        // likewise return null for a null key instead of passing it to the table.
        if (key != null && value != null) {
            headers.put(key, value);
        }
    }

    public void addAllHeaders(Hashtable<String, String> headers) {
        if (headers != null) {
            this.headers.putAll(headers);
        }
    }

    public String getHeader(String key) {
        return (key == null) ? null : headers.get(key);
    }

    public Hashtable<String, String> getHeaders() {
        return headers;
    }

    public void addParam(String key, String value) {
        if (key != null && value != null) {
            params.put(key, value);
        }
    }

    public String getParam(String key) {
        return (key == null) ? null : params.get(key);
    }

    public Hashtable<String, String> getParameters() {
        return params;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }

    public void setTimeOut(int seconds) {
        // Multiplied as long, so large values do not overflow int: 30 seconds gives 30000 ms.
        this.timeOutInMillis = seconds * 1000L;
    }

    public void setTimeOutInMillis(long timeOutInMillis) {
        this.timeOutInMillis = timeOutInMillis;
    }

    /**
     * -1 until a timeout is set.
     */
    public long getTimeOutInMillis() {
        return timeOutInMillis;
    }

    /**
     * An expiry set explicitly wins; otherwise it is the origin time (or the creation time before
     * an origin is set) plus the request timeout, which defaults to the configured WCP one.
     */
    public long getExpiryTime() {
        // Only a positive explicit expiry counts, so setting 0 or -1 brings back the derived one.
        if (expiryTime > 0) {
            return expiryTime;
        }
        // Origin 1000 and a 5000 ms timeout give 6000. With neither set, the result is the
        // creation time plus the configured WCP timeout.
        long base = (originTime != -1) ? originTime : createdTime;
        long timeout = (timeOutInMillis != -1) ? timeOutInMillis : WCPConfManager.getWCPRequestTimeOutInMillis();
        return base + timeout;
    }

    public void setExpiryTimeInMillis(long expiryTime) {
        this.expiryTime = expiryTime;
    }

    public void setOriginTime(long originTime) {
        this.originTime = originTime;
    }

    /**
     * -1 until the request is sent.
     */
    public long getOriginTime() {
        return originTime;
    }

    public void setReqId(String reqId) {
        this.reqId = reqId;
    }

    public String getReqId() {
        return reqId;
    }

    public void setDestinationIp(String destinationIp) {
        this.destinationIp = destinationIp;
    }

    public String getDestinationIp() {
        return destinationIp;
    }

    public void setRemoteIp(String remoteIp) {
        this.remoteIp = remoteIp;
    }

    public String getRemoteIp() {
        return remoteIp;
    }

    public String getRKey() {
        return rkey;
    }

    public void setRkey(String rkey) {
        this.rkey = rkey;
    }

    /**
     * A copy with its own header and parameter tables.
     */
    public WCPRequest duplicate() {
        // The tables are copied and the fields are carried over, but the copy gets its own
        // creation time. That shifts its derived expiry when no origin time is set.
        WCPRequest copy = new WCPRequest(uri, new Hashtable<String, String>(headers), new Hashtable<String, String>(params), data);
        copy.timeOutInMillis = timeOutInMillis;
        copy.originTime = originTime;
        copy.expiryTime = expiryTime;
        copy.reqId = reqId;
        copy.destinationIp = destinationIp;
        copy.remoteIp = remoteIp;
        copy.rkey = rkey;
        return copy;
    }

    private Hashtable<String, Object> getReqAsTable() {
        Hashtable<String, Object> ht = new Hashtable<>();
        put(ht, URI, uri);
        // Headers and params go in as tables, even when empty, so the peer always finds them. The
        // three times go in as text, -1 included, and the Hashtable constructor parses them back.
        ht.put(HEADERS, headers);
        ht.put(PARAMS, params);
        put(ht, DATA, data);
        ht.put(TIMEOUT, Long.toString(timeOutInMillis));
        ht.put(ORIGIN_TIME, Long.toString(originTime));
        ht.put(EXPIRY_TIME, Long.toString(expiryTime));
        put(ht, REQ_ID, reqId);
        put(ht, DEST_IP, destinationIp);
        put(ht, REMOTE_IP, remoteIp);
        put(ht, RKEY, rkey);
        return ht;
    }

    /**
     * Null strings are left out because Hashtable rejects null values. The Hashtable constructor
     * reads a missing key back as null.
     */
    private static void put(Hashtable<String, Object> ht, String key, String value) {
        if (value != null) {
            ht.put(key, value);
        }
    }

    public String getReqAsData() {
        return HttpDataWraper.getString(getReqAsTable());
    }
}
