/*
 * Acts as a response handle for a connection named by a UTCIdentifier (id plus IP) and a
 * UTCRoutingObject, turning each response operation into a dispatched message rather than writing
 * to a socket itself. Most operations build a UTCData from the identifier, an operation name and a
 * positional parameter list. Its event data is stored under the key "event" in a Hashtable,
 * serialized with HttpDataWraper and handed to WCPDispatcher.sendData on the "qtoutcdispatcher"
 * pool, addressed to the identifier's IP. A handle can be flattened into a WmsEvent and rebuilt
 * from one, and a WCPResponse set on it serves direct replies.
 */
package com.zoho.wms.asyncweb.server.utc.http;

import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.common.WmsEvent;
import com.adventnet.wms.servercommon.components.net.WCPDispatcher;
import com.zoho.wms.asyncweb.server.ConfManager;
import com.zoho.wms.asyncweb.server.exception.AWSException;
import com.zoho.wms.asyncweb.server.http.Cookie;
import com.zoho.wms.asyncweb.server.http.HttpResponse;
import com.zoho.wms.asyncweb.server.utc.constants.UTCConstants;
import com.zoho.wms.asyncweb.server.utc.framework.UTCClientManager;
import com.zoho.wms.asyncweb.server.utc.identifiers.UTCIdentifier;
import com.zoho.wms.asyncweb.server.utc.identifiers.UTCRoutingObject;
import com.adventnet.wms.servercommon.components.net.servlet.WCPResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UTCResponse {
    private Logger logger = Logger.getLogger(UTCResponse.class.getName());
    /**
     * Holds the connection id and the IP that nearly every dispatched event is addressed to;
     * getUtcid and all the send methods dereference it, so it must be non-null before any of them
     * runs.
     */
    private UTCIdentifier utcid = null;
    /**
     * Cluster name, server type, rkey and serving mode; getUTCResponseEvent copies these into the
     * event so getUTCResponseObj can rebuild an equal routing object.
     */
    private UTCRoutingObject robj = null;
    /**
     * These six values come only from the first constructor or the setters and are read only by
     * the getters; none of the dispatching methods looks at them.
     */
    private Hashtable<String, String> res_headers = null;
    private String res_status_code;
    private String res_data;
    private boolean notify_on_failure = false;
    private boolean commit_chunked_transfer = false;
    private boolean close_initiate = false;
    /**
     * Set only through setWCPResponse; the Wcp* helpers call it directly, so setWCPResponse has to
     * run before any of them.
     */
    private WCPResponse wcpres = null;
    private boolean isWebSocket = false;
    private boolean isNewConn = false;
    /**
     * Local mirror of headers passed to addHeader and appendHeaderValue; the no-table overloads of
     * commitPushResponseHeader and commitChunkedTransfer send this table, so headers must be added
     * before those commits.
     */
    private Hashtable<String, String> headerMap = new Hashtable<String, String>();
    /**
     * Each addCookie call appends here before dispatching; nothing in this class reads the list
     * back.
     */
    protected ArrayList<Cookie> cookielist = new ArrayList<Cookie>();
    /**
     * Tracks whether a fragmented websocket stream is in progress; the text and binary
     * wsStreamWrite variants share it, so only one fragmented message per instance can be open at
     * a time.
     */
    private boolean firstFrameSent = false;

    /**
     * Filled only by the HttpResponse constructor; a handle rebuilt by getUTCResponseObj keeps
     * null here because the event does not carry these addresses.
     */
    private String ipaddr = null;
    private String ipwithport = null;

    /**
     * Connection timing copied from the HttpResponse or from the event; getUTCResponseEvent writes
     * them as strings and getUTCResponseObj parses them back with Long.parseLong.
     */
    private long inittime = 0;
    private long reqqueueinserttime = 0;
    private long handshaketime = 0;
    private String servingmode = null;

    /**
     * Pool name passed as the first argument of every WCPDispatcher.sendData call in this class.
     */
    private static final String POOLNAME_Q_UTC = "qtoutcdispatcher";

    /**
     * Guards sendWcpResponse so the WCPResponse is sent at most once; setWcpResponseSent can set
     * or clear it from outside.
     */
    private boolean sent = false;
    

    /**
     * Captures connection details and timing from the HttpResponse at construction time; the
     * HttpResponse itself is not stored, so later changes to it are not seen here.
     */
    public  UTCResponse(HttpResponse res, UTCIdentifier utcid, UTCRoutingObject robj, Hashtable res_headers, String res_status_code, boolean notify_on_failure, boolean commit_chunked_transfer, boolean close_initiate) {
        this.utcid = utcid;
        this.robj = robj;
        this.isWebSocket = res.isWebSocket();
        this.isNewConn = res.isNewConnection();
        this.ipaddr = res.getIPAddress();
        this.ipwithport = res.getIpWithPort();

        this.inittime = res.getInittime();
        this.reqqueueinserttime = res.getReqQueueInsertTime();
        this.handshaketime = res.getTimeTakenForHandshake();
        // The serving mode is read from robj, so the field and the routing object always agree.
        this.servingmode = robj.getServingMode();
        this.res_headers = res_headers;
        this.res_status_code = res_status_code;
        this.notify_on_failure = notify_on_failure;
        this.commit_chunked_transfer = commit_chunked_transfer;
        this.close_initiate = close_initiate;
    }


    /**
     * Rebuilds a handle from plain values, building new UTCIdentifier and UTCRoutingObject
     * instances; headers, status, IP addresses and flags keep their defaults because no parameter
     * carries them.
     */
    public  UTCResponse(String UTCID, String  ip, String clustername, String servertype, String rkey, boolean iswebsocket , boolean isNewConn,long inittime, long reqqueueinserttime , long handtime, String servingmode){
    this.utcid = new UTCIdentifier(UTCID, ip);
        this.robj = new UTCRoutingObject(rkey, clustername, servertype, servingmode);
        this.isWebSocket = iswebsocket;
        this.isNewConn = isNewConn;
        this.inittime = inittime;
        this.reqqueueinserttime =reqqueueinserttime;
        this.handshaketime = handtime;
        this.servingmode = robj.getServingMode();
    }

    /**
     * Copies identity, routing, websocket and new-connection flags, timing and serving mode into a
     * WmsEvent under fixed keys that getUTCResponseObj reads back, so a key renamed on one side
     * must be renamed on the other. Any exception is logged at INFO and null is returned, so
     * callers must check for null.
     */
    public WmsEvent getUTCResponseEvent() {
         WmsEvent event  = null;
         try{
             event = new WmsEvent();
             event.putData("utcid",utcid.getUTCId());
             event.putData("netip",utcid.getUTCIp());
             event.putData("clustername",robj.getClusterName());
             event.putData("servertype",robj.getServerType());
             event.putData("rkey",robj.getRkey());
             event.putData("iswebsocket",HttpDataWraper.getString(isWebSocket));
             event.putData("inittime",HttpDataWraper.getString(inittime));
             event.putData("reqqueueinserttime",HttpDataWraper.getString(reqqueueinserttime));
             event.putData("handshaketime",HttpDataWraper.getString(handshaketime));
             event.putData("isnewconn",HttpDataWraper.getString(this.isNewConn));
             event.putData("servingmode",servingmode);
         }
         catch(Exception e){
             logger.log(Level.INFO, "Exception while getUTCResponseEvent",e);
             return null;
         }
         return event;
     }

    /**
     * Inverse of getUTCResponseEvent. Flags go through Boolean.parseBoolean, which yields false
     * for anything other than "true" ignoring case, while the three times go through
     * Long.parseLong, which throws NumberFormatException when a value is not a decimal long, and
     * that exception reaches the caller.
     */
    public static UTCResponse getUTCResponseObj(WmsEvent event) {
        UTCResponse req = new UTCResponse(event.getDataAsString("utcid"), event.getDataAsString( "netip"),
                        event.getDataAsString( "clustername"),
                        event.getDataAsString( "servertype"),
                        event.getDataAsString( "rkey"),
                        Boolean.parseBoolean(event.getDataAsString( "iswebsocket")),
                        Boolean.parseBoolean(event.getDataAsString( "isnewconn")),
                        Long.parseLong(event.getDataAsString( "inittime")),
                        Long.parseLong(event.getDataAsString( "reqqueueinserttime")),
                        Long.parseLong(event.getDataAsString( "handshaketime")),
                               event.getDataAsString( "servingmode"));

        return req;
    }

    /**
     * Copies every entry of the HashMap into a new Hashtable; Hashtable.put throws
     * NullPointerException on a null key or value, so a map holding nulls fails here.
     */
    private Hashtable<String, String> getHashMapContent(HashMap<String, String> data) {
        Hashtable<String, String> table = new Hashtable<String, String>();
        Iterator<Map.Entry<String, String>> iter = data.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, String> entry = iter.next();
            String key = entry.getKey();
            String val = entry.getValue();
            table.put(key, val);
        }
        return table;
    }

    public UTCIdentifier getUtcidObj(){
        return this.utcid;
    }

    public void setUtcidObj(UTCIdentifier idobj){
        this.utcid = idobj;
    }

    public String getUtcid() {
        return utcid.getUTCId();
    }
    public String getRkey() {
        return robj.getRkey();
    }
    public String getClusterName() {
        return robj.getClusterName();
    }
    public String getServerType() {
        return robj.getServerType();
    }

    public Hashtable<String, String> getRes_headers() {
        return res_headers;
    }

    public void setRes_headers(Hashtable<String, String> res_headers) {
        this.res_headers = res_headers;
    }

    public String getRes_status_code() {
        return res_status_code;
    }
    public void setRes_status_code(String res_status_code) {
        this.res_status_code = res_status_code;
    }
    public String getRes_data() {
        return res_data;
    }
    public void setRes_data(String res_data) {
        this.res_data = res_data;
    }
    public boolean isNotify_on_failure() {
        return notify_on_failure;
    }

    public boolean isNewConn()
    {
        return this.isNewConn;
    }

    public void setNotify_on_failure(boolean notify_on_failure) {
        this.notify_on_failure = notify_on_failure;
    }

    public boolean isCommit_chunked_transfer() {
        return commit_chunked_transfer;
    }
    public void setCommit_chunked_transfer(boolean commit_chunked_transfer) {
        this.commit_chunked_transfer = commit_chunked_transfer;
    }
    public boolean isClose_initiate() {
        return close_initiate;
    }
    public void setClose_initiate(boolean close_initiate) {
        this.close_initiate = close_initiate;
    }

    public void setWCPResponse(WCPResponse wcpres) {
        this.wcpres = wcpres;
    }

    public WCPResponse getWCPResponse(){
        return this.wcpres;
    }

    /**
     * Sends the WCPResponse once: sent becomes true only after sendResponse returns normally, so
     * if sendResponse throws, the exception is logged and a later call tries again.
     */
    public void sendWcpResponse(){
        try {
            if(!sent) {
                this.wcpres.sendResponse();
                sent = true;
            }
        } catch (Exception e) {
            logger.log(Level.INFO,"[sendResponse][UTCRequest] Exception",e);
        }
    }

    /**
     * The next four helpers delegate straight to the WCPResponse with no handling, so any
     * exception they raise goes to the caller.
     */
    public void setWcpResponseData(String data) {
            this.wcpres.setResponseData(data);
    }

    public void setWcpResponseStr(String str){
        this.wcpres.setResponseStr(str);
    }

    public void setWcpResponseCode(int code){
        this.wcpres.setResponseCode(code);
    }

    public String getWcpRequestId(){
        return this.wcpres.getRequestId();
    }

    /**
     * Unlike the other Wcp helpers, failures from addHeader are logged at INFO and swallowed, so
     * the caller cannot tell whether the header was added.
     */
    public void addWcpHeader(String key, String value) {
        try {
            this.wcpres.addHeader(key, value);
        }catch (Exception e){
            logger.log(Level.INFO,"[addWcpHeader][UTCRequest] Exception",e);
        }
    }

    public boolean isWebSocket()
    {
    return this.isWebSocket;
    }


    /**
     * Wraps the remaining bytes as one HTTP chunk: hex length, CRLF, data, CRLF. For 26 bytes the
     * hex is "1a", giving 2 + 2 + 26 + 2 = 32 bytes; an empty buffer gives "0\r\n\r\n". The input
     * buffer is consumed to its limit, and any failure is logged and rethrown as IOException.
     */
    public ByteBuffer getChunkedData(ByteBuffer data) throws IOException {
        try {
                byte[] dat = new byte[data.remaining()];
                data.get(dat);
                byte[] hex = Integer.toHexString(dat.length).getBytes("UTF-8");
                byte[] newline = "\r\n".getBytes("UTF-8");
                int destbuffsize = hex.length + newline.length + dat.length + newline.length;
                ByteArrayOutputStream chunkBuffer = new ByteArrayOutputStream(destbuffsize);
                chunkBuffer.write(hex);
                chunkBuffer.write(newline);
                chunkBuffer.write(dat);
                chunkBuffer.write(newline);
                return ByteBuffer.wrap(chunkBuffer.toByteArray());
            }
            catch (Exception ex){
            logger.log(Level.INFO, " Exception ", ex);
            throw new IOException("Error forming chunked data for  : " + ex.getMessage());
            }
        }


    public String getIPAddress() {
        return this.ipaddr;
    }

    public String getIpWithPort() {
        return this.ipwithport;
    }

    /**
     * Matches header names ignoring case by copying the keys into a TreeSet with
     * String.CASE_INSENSITIVE_ORDER, so "content-type" finds "Content-Type". A null table gives
     * false, and keys must be Strings or the comparator throws ClassCastException.
     */
    public boolean isHeaderPresent(Hashtable headerData, String headerName) {
        if (headerData != null) {
            TreeSet ts = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
            ts.addAll(headerData.keySet());
            if (ts.contains(headerName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Dispatches the buffer with the SENDFILE operation and no parameters; as in every dispatching
     * method below, exceptions from building or sending reach the caller.
     */
    public void sendFile(ByteBuffer data) throws Exception{
             UTCData utcdata = new UTCData.Builder().setData(data)
                .setMethodName(UTCConstants.SENDFILE)
                .setUTCIDObj(utcid)
                .build();
                  Hashtable ht = new Hashtable();
             ht.put("event", HttpDataWraper.getString(utcdata.getUTCResponseEventData()));
             WCPDispatcher.sendData(POOLNAME_Q_UTC, this.getUtcidObj().getUTCIp(), UTCConstants.UTCRESPONSE, HttpDataWraper.getString(ht));
    }

    /**
     * The operation names "40" through "44" used here and in the next four methods are literal
     * strings, and the single value in the parameter list carries the size, flag or limit.
     */
    public void setInputDataSize(long size) throws Exception{
             ArrayList arr = new ArrayList();
             arr.add(size);
             UTCData utcdata = new UTCData.Builder()
                .setUTCIDObj(utcid)
                .setParameters(arr)
                .setMethodName("40")
                .build();
                  Hashtable ht = new Hashtable();
             ht.put("event", HttpDataWraper.getString(utcdata.getUTCResponseEventData()));
             WCPDispatcher.sendData(POOLNAME_Q_UTC, this.getUtcidObj().getUTCIp(), UTCConstants.UTCRESPONSE, HttpDataWraper.getString(ht));
    }

    public void setOutputDataSize(long size) throws Exception{
             ArrayList arr = new ArrayList();
             arr.add(size);
             UTCData utcdata = new UTCData.Builder()
                .setUTCIDObj(utcid)
                .setParameters(arr)
                .setMethodName("41")
                .build();
                  Hashtable ht = new Hashtable();
             ht.put("event", HttpDataWraper.getString(utcdata.getUTCResponseEventData()));
             WCPDispatcher.sendData(POOLNAME_Q_UTC, this.getUtcidObj().getUTCIp(), UTCConstants.UTCRESPONSE, HttpDataWraper.getString(ht));
    }

    public void setDataFlowNotification(boolean status) throws Exception{
             ArrayList arr = new ArrayList();
             arr.add(status);
             UTCData utcdata = new UTCData.Builder()
                .setUTCIDObj(utcid)
                .setParameters(arr)
                .setMethodName("42")
                .build();
                  Hashtable ht = new Hashtable();
             ht.put("event", HttpDataWraper.getString(utcdata.getUTCResponseEventData()));
             WCPDispatcher.sendData(POOLNAME_Q_UTC, this.getUtcidObj().getUTCIp(), UTCConstants.UTCRESPONSE, HttpDataWraper.getString(ht));
    }

    /**
     * Dispatches operation "43" with only the identifier and no parameter list.
     */
    public void enablePingResponse() throws Exception{
             UTCData utcdata = new UTCData.Builder()
                .setUTCIDObj(utcid)
                .setMethodName("43")
                .build();
                  Hashtable ht = new Hashtable();
             ht.put("event", HttpDataWraper.getString(utcdata.getUTCResponseEventData()));
             WCPDispatcher.sendData(POOLNAME_Q_UTC, this.getUtcidObj().getUTCIp(), UTCConstants.UTCRESPONSE, HttpDataWraper.getString(ht));
    }

    public void setWriteLimit(int length) throws Exception{
             ArrayList arr = new ArrayList();
             arr.add(length);
             UTCData utcdata = new UTCData.Builder()
                .setUTCIDObj(utcid)
                .setParameters(arr)
                .setMethodName("44")
                .build();
                  Hashtable ht = new Hashtable();
             ht.put("event", HttpDataWraper.getString(utcdata.getUTCResponseEventData()));
             WCPDispatcher.sendData(POOLNAME_Q_UTC, this.getUtcidObj().getUTCIp(), UTCConstants.UTCRESPONSE, HttpDataWraper.getString(ht));
    }


    /**
     * Shorthand that sends with setsize true and opcode 1, the value isTextFrame treats as text.
     */
    public void write(ByteBuffer data) throws Exception{
        this.write(data, true);
    }

    public void write(ByteBuffer data, boolean setsize) throws Exception{
        this.write(data, setsize, 1);
    }

    /**
     * Parameters go in the order setsize, opcode, so changing the order changes what the message
     * carries. Synchronization on this instance makes concurrent write and seqWrite calls reach
     * sendData one at a time, in lock order.
     */
    public synchronized void write(ByteBuffer data, boolean setsize, int opcode) throws Exception{
             ArrayList arr = new ArrayList();
             arr.add(setsize);
             arr.add(opcode);
             UTCData utcdata = new UTCData.Builder()
                .setUTCIDObj(utcid)
                .setData(data)
                .setParameters(arr)
                .setMethodName(UTCConstants.WRITE)
                .build();
                  Hashtable ht = new Hashtable();
             ht.put("event", HttpDataWraper.getString(utcdata.getUTCResponseEventData()));
             WCPDispatcher.sendData(POOLNAME_Q_UTC, this.getUtcidObj().getUTCIp(), UTCConstants.UTCRESPONSE, HttpDataWraper.getString(ht));
    }


    /**
     * Strings are encoded as UTF-8 before wrapping, so the sent length is in bytes, not
     * characters.
     */
    public void write(String data) throws Exception{
        this.write(ByteBuffer.wrap(data.getBytes("UTF-8")), true);
    }

    public void write(String data, boolean setsize) throws Exception{
        this.write(ByteBuffer.wrap(data.getBytes("UTF-8")), setsize);
    }

    public void write(byte [] data) throws Exception{
        this.write(ByteBuffer.wrap(data), true);
    }

    public void write(byte [] data, boolean setsize) throws Exception{
        this.write(ByteBuffer.wrap(data), setsize);
    }

    /**
     * Sends a copy of data[offset, offset+length): offset 4 and length 3 copies indexes 4 to 6.
     * Arrays.copyOfRange pads with zero bytes when offset+length passes the array end, so callers
     * must keep the range inside data.
     */
    public void write(byte[] data, int offset, int length) throws Exception {
        this.write(ByteBuffer.wrap(Arrays.copyOfRange(data, offset, offset + length)), true);
    }

    public void write(byte[] data, int offset, int length, boolean setsize) throws Exception {
        this.write(ByteBuffer.wrap(Arrays.copyOfRange(data, offset, offset + length)), setsize);
    }


    /**
     * Binary variants pass opcode 2, the value isBinaryFrame checks, with setsize true.
     */
    public void writeBinary(byte[] data) throws Exception {
        this.write(ByteBuffer.wrap(data), true, 2);
    }

    public void writeBinary(byte[] data, int offset, int length) throws Exception {
        this.write(ByteBuffer.wrap(Arrays.copyOfRange(data, offset, offset + length)), true, 2);
    }

    /**
     * The byte form defaults to opcode 2 and the String form to opcode 1 after UTF-8 encoding.
     */
    public void seqWrite(byte [] data,long index) throws Exception {
        this.seqWrite(data, index, 2);
    }

    public void seqWrite(String data,long index) throws Exception {
        this.seqWrite(data.getBytes(StandardCharsets.UTF_8), index, 1);
    }


    /**
     * Parameter order is index then opcode, the reverse of wsCallbackWrite, so the two must not be
     * confused when editing either side.
     */
    public synchronized void seqWrite(byte [] data,long index,int opcode) throws Exception {
             ArrayList arr = new ArrayList();
             arr.add(index);
             arr.add(opcode);
             UTCData utcdata = new UTCData.Builder()
                .setUTCIDObj(utcid)
                .setData(data)
                .setParameters(arr)
                .setMethodName(UTCConstants.SEQ_WRITE)
                .build();
                  Hashtable ht = new Hashtable();
             ht.put("event", HttpDataWraper.getString(utcdata.getUTCResponseEventData()));
             WCPDispatcher.sendData(POOLNAME_Q_UTC, this.getUtcidObj().getUTCIp(), UTCConstants.UTCRESPONSE, HttpDataWraper.getString(ht));
    }


    /**
     * Passes the byte array itself to setData rather than a ByteBuffer, with no parameter list.
     */
    public void writePostContent(byte [] data) throws Exception{
             UTCData utcdata = new UTCData.Builder()
                .setUTCIDObj(utcid)
                .setData(data)
                .setMethodName(UTCConstants.WRITE_POST_CONTENT)
                .build();
                  Hashtable ht = new Hashtable();
             ht.put("event", HttpDataWraper.getString(utcdata.getUTCResponseEventData()));
             WCPDispatcher.sendData(POOLNAME_Q_UTC, this.getUtcidObj().getUTCIp(), UTCConstants.UTCRESPONSE, HttpDataWraper.getString(ht));
    }

    /**
     * Uses -1 as the index when the caller gives none.
     */
    public void writeMobileContent(byte [] data) throws Exception{
        this.writeMobileContent(data, -1);
    }

    /**
     * Appends "key: value\r\n" after ensuring room; the needed length is key + value + 2 for ": "
     * + 2 for CRLF, so key "Host" and value "a.b" need 4 + 3 + 2 + 2 = 11 chars. Callers must keep
     * the returned buffer, since a resize replaces it.
     */
    private CharBuffer addHeaderToHeaderBuffer(String key, String value, CharBuffer headerBuffer) throws AWSException{
        int length = key.length() + value.length() + 2 + "\r\n".length();
        headerBuffer = checkAndResizeHeaderBuffer(headerBuffer, length); 
        headerBuffer.put(key);
        headerBuffer.put(": ");
        headerBuffer.put(value);
        headerBuffer.put("\r\n");

        return headerBuffer;
    }

    /**
     * The index is the only parameter, boxed as a Long.
     */
    public void writeMobileContent(byte [] data, long index) throws Exception{
       
             ArrayList arr = new ArrayList<>();
             arr.add(index);
             UTCData utcdata = new UTCData.Builder()
                .setUTCIDObj(utcid)
                .setData(data)
                .setParameters(arr)
                .setMethodName(UTCConstants.WRITE_MOBILE_CONTENT)
                .build();
                  Hashtable ht = new Hashtable();
             ht.put("event", HttpDataWraper.getString(utcdata.getUTCResponseEventData()));
             WCPDispatcher.sendData(POOLNAME_Q_UTC, this.getUtcidObj().getUTCIp(), UTCConstants.UTCRESPONSE, HttpDataWraper.getString(ht));
    }

    /**
     * Sends FORCE_CLOSE with no parameters; unlike close, it leaves UTCClientManager untouched.
     */
    public void forceclose() throws Exception{
             UTCData utcdata = new UTCData.Builder()
                .setUTCIDObj(utcid)
                .setMethodName(UTCConstants.FORCE_CLOSE)
                .build();
                  Hashtable ht = new Hashtable();
             ht.put("event", HttpDataWraper.getString(utcdata.getUTCResponseEventData()));
             WCPDispatcher.sendData(POOLNAME_Q_UTC, this.getUtcidObj().getUTCIp(), UTCConstants.UTCRESPONSE, HttpDataWraper.getString(ht));
    }


    /**
     * The length travels as a boxed Long in the single-entry parameter list.
     */
    public void setContentLength(long i) throws Exception{
         ArrayList arr = new ArrayList();
             arr.add(i);
             UTCData utcdata = new UTCData.Builder()
                .setUTCIDObj(utcid)
                .setParameters(arr)
                .setMethodName(UTCConstants.SET_CONTENT_LENGTH)
                .build();
                  Hashtable ht = new Hashtable();
             ht.put("event", HttpDataWraper.getString(utcdata.getUTCResponseEventData()));
             WCPDispatcher.sendData(POOLNAME_Q_UTC, this.getUtcidObj().getUTCIp(), UTCConstants.UTCRESPONSE, HttpDataWraper.getString(ht));
    }

    public void setContentType(String string) throws Exception{
         ArrayList arr = new ArrayList();
             arr.add(string);
             UTCData utcdata = new UTCData.Builder()
                .setUTCIDObj(utcid)
                .setParameters(arr)
                .setMethodName(UTCConstants.SET_CONTENT_TYPE)
                .build();
                  Hashtable ht = new Hashtable();
             ht.put("event", HttpDataWraper.getString(utcdata.getUTCResponseEventData()));
             WCPDispatcher.sendData(POOLNAME_Q_UTC, this.getUtcidObj().getUTCIp(), UTCConstants.UTCRESPONSE, HttpDataWraper.getString(ht));
    }

    public void restrictXFrame(){}

    public void setLastModified(long l){
    }

/**
 * Commits whatever headers addHeader and appendHeaderValue have put in headerMap so far.
 */
public void commitPushResponseHeader() throws Exception{
           commitPushResponseHeader(headerMap);
    }

    /**
     * The whole table goes as one parameter, so it is serialized in its state at the time of the
     * call.
     */
    public void commitPushResponseHeader(Hashtable headerdata) throws Exception{

             ArrayList arr = new ArrayList();
             arr.add(headerdata);
             UTCData utcdata = new UTCData.Builder()
                .setUTCIDObj(utcid)
                .setParameters(arr)
                .setMethodName(UTCConstants.COMMIT_PUSH_RESPONSE_HEADER)
                .build();
                  Hashtable ht = new Hashtable();
             ht.put("event", HttpDataWraper.getString(utcdata.getUTCResponseEventData()));
             WCPDispatcher.sendData(POOLNAME_Q_UTC, this.getUtcidObj().getUTCIp(), UTCConstants.UTCRESPONSE, HttpDataWraper.getString(ht));
    }

    /**
     * Sends COMMIT_RESPONSE_HEADER with no parameters, so headers reach the other side only
     * through the earlier addHeader and appendHeaderValue events.
     */
    public void commitResponseHeader() throws Exception{
       
             UTCData utcdata = new UTCData.Builder()
                .setUTCIDObj(utcid)
                .setMethodName(UTCConstants.COMMIT_RESPONSE_HEADER)
                .build();
                  Hashtable ht = new Hashtable();
             ht.put("event", HttpDataWraper.getString(utcdata.getUTCResponseEventData()));
             WCPDispatcher.sendData(POOLNAME_Q_UTC, this.getUtcidObj().getUTCIp(), UTCConstants.UTCRESPONSE, HttpDataWraper.getString(ht));
    }

/**
 * With a null name or value nothing is recorded and nothing is sent. Otherwise headerMap keeps the
 * latest value for the name, and each call dispatches ADD_HEADER with name then value.
 */
public void addHeader(String name, String value) throws Exception{
        if (name != null && value != null) {
            headerMap.put(name, value);
             ArrayList arr = new ArrayList();
             arr.add(name);
             arr.add(value);
             UTCData utcdata = new UTCData.Builder()
                .setUTCIDObj(utcid)
                .setParameters(arr)
                .setMethodName(UTCConstants.ADD_HEADER)
                .build();
                  Hashtable ht = new Hashtable();
             ht.put("event", HttpDataWraper.getString(utcdata.getUTCResponseEventData()));
             WCPDispatcher.sendData(POOLNAME_Q_UTC, this.getUtcidObj().getUTCIp(), UTCConstants.UTCRESPONSE, HttpDataWraper.getString(ht));
        }
    }

    /**
     * The cookie is listed locally and sent as the only parameter with no null check, so a null
     * cookie is both listed and dispatched.
     */
    public void addCookie(Cookie cookie) throws Exception{
        this.cookielist.add(cookie);
             ArrayList arr = new ArrayList();
             arr.add(cookie);
             UTCData utcdata = new UTCData.Builder()
                .setUTCIDObj(utcid)
                .setParameters(arr)
                .setMethodName(UTCConstants.ADD_COOKIE)
                .build();
                  Hashtable ht = new Hashtable();
             ht.put("event", HttpDataWraper.getString(utcdata.getUTCResponseEventData()));
             WCPDispatcher.sendData(POOLNAME_Q_UTC, this.getUtcidObj().getUTCIp(), UTCConstants.UTCRESPONSE, HttpDataWraper.getString(ht));
    }

    /**
     * The overloads fill the missing values with status code -1, message null, headerMap as the
     * table and appendheader true before calling the full form.
     */
    public  void commitChunkedTransfer(Hashtable headerdata) throws Exception {
        commitChunkedTransfer(-1, null, headerdata, true);
    }

    public  void commitChunkedTransfer(Hashtable headerdata, boolean appendheader) throws Exception {
        commitChunkedTransfer(-1, null, headerdata, appendheader);
    }

    public void commitChunkedTransfer() throws Exception {
        commitChunkedTransfer(-1, null, headerMap, true);
    }

    public  void commitChunkedTransfer(boolean appendheader) throws Exception {
        commitChunkedTransfer(-1, null, headerMap, appendheader);
    }

    public void commitChunkedTransfer(int statuscode, String statusmsg) throws Exception {
        commitChunkedTransfer(statuscode, statusmsg, headerMap, true);
    }

    public  void commitChunkedTransfer(int statuscode, String statusmsg, boolean appendheader) throws Exception {
        commitChunkedTransfer(statuscode, statusmsg, headerMap, appendheader);
    }

    public void commitChunkedTransfer(int statuscode, String statusmsg, Hashtable headerdata) throws Exception {
        commitChunkedTransfer(statuscode, statusmsg, headerdata, true);
    }

    /**
     * Parameters go as status code, message, header table and append flag, in that order.
     */
    public  void commitChunkedTransfer(int statusCode, String statusMessage, Hashtable headerdata, boolean appendheader) throws Exception {
            ArrayList arr = new ArrayList();
             arr.add(statusCode);
             arr.add(statusMessage);
             arr.add(headerdata);
             arr.add(appendheader);
             UTCData utcdata = new UTCData.Builder()
                .setUTCIDObj(utcid)
                .setParameters(arr)
                .setMethodName(UTCConstants.COMMIT_CHUNKED_TRANSFER)
                .build();
                  Hashtable ht = new Hashtable();
             ht.put("event", HttpDataWraper.getString(utcdata.getUTCResponseEventData()));
             WCPDispatcher.sendData(POOLNAME_Q_UTC, this.getUtcidObj().getUTCIp(), UTCConstants.UTCRESPONSE, HttpDataWraper.getString(ht));
    }

    /**
     * Sends COMMIT_LIVE_CHUNKED_TRANSFER with only the identifier.
     */
    public void commitLiveChunkedTransfer() throws Exception{
           
             UTCData utcdata = new UTCData.Builder()
                .setUTCIDObj(utcid)
                .setMethodName(UTCConstants.COMMIT_LIVE_CHUNKED_TRANSFER)
                .build();
                  Hashtable ht = new Hashtable();
             ht.put("event", HttpDataWraper.getString(utcdata.getUTCResponseEventData()));
             WCPDispatcher.sendData(POOLNAME_Q_UTC, this.getUtcidObj().getUTCIp(), UTCConstants.UTCRESPONSE, HttpDataWraper.getString(ht));
    }

    /**
     * Grows capacity by the shortfall plus 10 spare chars, then flips the old buffer and copies
     * its content, leaving the new buffer positioned after the copied chars. The old buffer is
     * left flipped and must not be written again.
     */
    private CharBuffer resizeHeaderBuffer(CharBuffer headerBuffer, int requirement){
        requirement += 10;
        CharBuffer newCB = CharBuffer.allocate(headerBuffer.capacity() + requirement);
        headerBuffer.flip();
        newCB.put(headerBuffer);

        return newCB;
    }

    /**
     * Resizes only when remaining space is short and position + length stays within
     * ConfManager.getMaxHeaderSize(); otherwise AWSException is thrown. With capacity 100,
     * position 95 and length 11, the shortfall is 6 and the new capacity is 100 + 6 + 10 = 116.
     */
    private CharBuffer checkAndResizeHeaderBuffer(CharBuffer headerBuffer, int length) throws AWSException{
        if(headerBuffer.remaining() < length){
            if(headerBuffer.position() + length <= ConfManager.getMaxHeaderSize()) {
                return resizeHeaderBuffer(headerBuffer,(length - headerBuffer.remaining()));
            }
            else{
                throw new AWSException("Max Header Limit Exceeds");
            }
        }
        return headerBuffer;
    }

    public void addStatusLine(int responseCode, String responseMessage) {}

    /**
     * headerMap uses putIfAbsent, so it keeps the first value seen for a name while every call
     * still dispatches. Appending "X"="a" and then "X"="b" leaves X=a locally and sends two
     * events.
     */
    public void appendHeaderValue(String name, String value) throws Exception{
        if (name != null && value != null) {
            headerMap.putIfAbsent(name, value);
             ArrayList arr = new ArrayList();
             arr.add(name);
             arr.add(value);
             UTCData utcdata = new UTCData.Builder()
                .setUTCIDObj(utcid)
                .setParameters(arr)
                .setMethodName(UTCConstants.APPEND_HEADER_VALUE)
                .build();
                  Hashtable ht = new Hashtable();
             ht.put("event", HttpDataWraper.getString(utcdata.getUTCResponseEventData()));
             WCPDispatcher.sendData(POOLNAME_Q_UTC, this.getUtcidObj().getUTCIp(), UTCConstants.UTCRESPONSE, HttpDataWraper.getString(ht));
        }
    }


    /**
     * The status code and message go as the two parameters, in that order.
     */
    public void sendError(int i, String msg) throws Exception{
    ArrayList arr = new ArrayList();
             arr.add(i);
             arr.add(msg);
             UTCData utcdata = new UTCData.Builder()
                .setUTCIDObj(utcid)
                .setParameters(arr)
                .setMethodName(UTCConstants.SEND_ERROR)
                .build();
                  Hashtable ht = new Hashtable();
             ht.put("event", HttpDataWraper.getString(utcdata.getUTCResponseEventData()));
             WCPDispatcher.sendData(POOLNAME_Q_UTC, this.getUtcidObj().getUTCIp(), UTCConstants.UTCRESPONSE, HttpDataWraper.getString(ht));
    }

    public void sendRedirect(int statuscode, String msg, String url) throws CharacterCodingException, IOException, AWSException{}

    public void sendWSVersionError(int i, String msg) throws CharacterCodingException, IOException, AWSException{}

    /**
     * Shorthand that passes -1 and null for the status code and message.
     */
    public void sendOptionsResponse(String host, String reqHeaders) throws Exception{
        sendOptionsResponse(-1, null, host, reqHeaders);
    }

    /**
     * Parameters are code, message, host and the request-header string; the HashMap overload below
     * uses the same operation name and differs only in the type of that fourth value.
     */
    public void sendOptionsResponse(int i, String msg, String host, String reqHeaders) throws Exception{
        ArrayList arr = new ArrayList();
             arr.add(i);
             arr.add(msg);
             arr.add(host);
             arr.add(reqHeaders);
             UTCData utcdata = new UTCData.Builder()
                .setUTCIDObj(utcid)
                .setParameters(arr)
                .setMethodName(UTCConstants.SEND_OPTIONS_RESPONSE)
                .build();
                  Hashtable ht = new Hashtable();
             ht.put("event", HttpDataWraper.getString(utcdata.getUTCResponseEventData()));
             WCPDispatcher.sendData(POOLNAME_Q_UTC, this.getUtcidObj().getUTCIp(), UTCConstants.UTCRESPONSE, HttpDataWraper.getString(ht));
    }

    /**
     * Same -1 and null defaults as the string overload.
     */
    public void sendOptionsResponse(String host, HashMap reqHeaderMap) throws Exception{
        sendOptionsResponse(-1, null, host, reqHeaderMap);
    }

    public void sendOptionsResponse(int i, String msg, String host, HashMap reqHeaderMap) throws Exception{
        ArrayList arr = new ArrayList();
             arr.add(i);
             arr.add(msg);
             arr.add(host);
             arr.add(reqHeaderMap);
             UTCData utcdata = new UTCData.Builder()
                .setUTCIDObj(utcid)
                .setParameters(arr)
                .setMethodName(UTCConstants.SEND_OPTIONS_RESPONSE)
                .build();
                  Hashtable ht = new Hashtable();
             ht.put("event", HttpDataWraper.getString(utcdata.getUTCResponseEventData()));
             WCPDispatcher.sendData(POOLNAME_Q_UTC, this.getUtcidObj().getUTCIp(), UTCConstants.UTCRESPONSE, HttpDataWraper.getString(ht));
    }

    public void holdRead() throws IOException {
    }

    public void enable() throws IOException {
    }

    /**
     * Dispatches the key, version, extensions and protocols as four parameters, in that order; the
     * handshake reply itself is not computed here.
     */
    public void upgradeToWebsocket(String wsKey, String wsVersion, String wsSupportedExtensions, String wsSupportedProtocols) throws Exception{
       
             ArrayList arr = new ArrayList();
             arr.add(wsKey);
             arr.add(wsVersion);
             arr.add(wsSupportedExtensions);
             arr.add(wsSupportedProtocols);
             UTCData utcdata = new UTCData.Builder()
                .setUTCIDObj(utcid)
                .setParameters(arr)
                .setMethodName(UTCConstants.UPGRADE_TO_WEBSOCKET)
                .build();
                  Hashtable ht = new Hashtable();
             ht.put("event", HttpDataWraper.getString(utcdata.getUTCResponseEventData()));
             WCPDispatcher.sendData(POOLNAME_Q_UTC, this.getUtcidObj().getUTCIp(), UTCConstants.UTCRESPONSE, HttpDataWraper.getString(ht));
    }

    public void setCharacterEncodingScheme(String charset) {
    }

    /**
     * Appends the string from getWSAppendKey to the client key, hashes the result with SHA-1 and
     * Base64-encodes the 20-byte digest. getBytes uses the platform default charset.
     */
    private String getWSHandshakeKey(String wsKey, String wsVersion) throws NoSuchAlgorithmException {

        wsKey += getWSAppendKey(wsVersion);
        MessageDigest sha = MessageDigest.getInstance("SHA-1");
        sha.reset();
        sha.update(wsKey.getBytes());
        return new String(Base64.getEncoder().encode(sha.digest()));
    }

    /**
     * Returns the same constant whatever wsVersion is.
     */
    private String getWSAppendKey(String wsVersion) {
        return "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";
    }

    /**
     * Opcode checks: 0 continuation, 1 text, 2 binary, 8 close, 9 ping, 10 pong.
     */
    private boolean isTextFrame(int opcode) {
        return opcode == 1;
    }

    private boolean isBinaryFrame(int opcode) {
        return opcode == 2;
    }

    private boolean isContinuationFrame(int opcode) {
        return opcode == 0;
    }

    private boolean isPingFrame(int opcode) {
        return opcode == 9;
    }

    private boolean isPongFrame(int opcode) {
        return opcode == 10;
    }

    private boolean isCloseFrame(int opcode) {
        return opcode == 8;
    }

    /**
     * Splits a text message into frames using firstFrameSent. For chunks "a", "b" and a final "c":
     * "a" goes with opcode 1 and fin false and sets the flag, "b" with opcode 0 and fin false, and
     * "c" with opcode 0 and fin true, which clears the flag for the next message.
     */
    void wsStreamWrite(String msg, boolean isFinalChunk) throws Exception {
        if (isFinalChunk) {
            wsStreamWrite(msg, 0, true);
            firstFrameSent = false;
        } else {
            if (!firstFrameSent) {
                wsStreamWrite(msg, 1, false);
                firstFrameSent = true;
            } else {
                wsStreamWrite(msg, 0, false);
            }
        }
    }

    /**
     * Encodes as UTF-8 and always asks for setsize true.
     */
    void wsStreamWrite(String msg, int opcode, boolean fin) throws Exception {

        wsStreamWrite(ByteBuffer.wrap(msg.getBytes("UTF-8")), opcode, fin, true);
    }

    /**
     * Same sequence as the text form, but the first frame carries opcode 2; the flag is shared, so
     * mixing text and binary chunks in one message continues under the first opcode.
     */
    void wsStreamWrite(byte[] msg, boolean isFinalChunk) throws Exception {

        if (isFinalChunk) {
            wsStreamWrite(msg, 0, true);
            firstFrameSent = false;
        } else {
            if (!firstFrameSent) {
                wsStreamWrite(msg, 2, false);
                firstFrameSent = true;
            } else {
                wsStreamWrite(msg, 0, false);
            }
        }
    }

    private void wsStreamWrite(byte[] msg, int opcode, boolean fin) throws Exception {
        wsStreamWrite(ByteBuffer.wrap(msg), opcode, fin, true);
    }

    /**
     * Parameters go as opcode, fin, setsize; every streamed frame goes through here.
     */
    private void wsStreamWrite(ByteBuffer data, int opcode, boolean fin, boolean setsize) throws Exception {
              ArrayList arr = new ArrayList();
             arr.add(opcode);
             arr.add(fin);
             arr.add(setsize);
             UTCData utcdata = new UTCData.Builder()
                .setUTCIDObj(utcid)
                .setData(data)
                .setParameters(arr)
                .setMethodName(UTCConstants.WS_STREAM_WRITE)
                .build();
                  Hashtable ht = new Hashtable();
             ht.put("event", HttpDataWraper.getString(utcdata.getUTCResponseEventData()));
             WCPDispatcher.sendData(POOLNAME_Q_UTC, this.getUtcidObj().getUTCIp(), UTCConstants.UTCRESPONSE, HttpDataWraper.getString(ht));
    }

    /**
     * Sends PING with no payload or parameters.
     */
    public void ping() throws Exception{
            UTCData utcdata = new UTCData.Builder()
                .setUTCIDObj(utcid)
                .setMethodName(UTCConstants.PING)
                .build();
                  Hashtable ht = new Hashtable();
             ht.put("event", HttpDataWraper.getString(utcdata.getUTCResponseEventData()));
             WCPDispatcher.sendData(POOLNAME_Q_UTC, this.getUtcidObj().getUTCIp(), UTCConstants.UTCRESPONSE, HttpDataWraper.getString(ht));
    }

    public void enableKeepAlive() {
    }

    public void setKeepAliveTimeout(long timeout) {
    }

    public void invokeNotification(int notification) {
    }

    public void setReadLimit(int limit){
    }
    public void setWriteCapacity(int limit) {
    }

    /**
     * Sends SET_ACKNOWLEDGED with only the identifier.
     */
    public void sendAcknowled() throws Exception{
    
             UTCData utcdata = new UTCData.Builder()
                .setUTCIDObj(utcid)
                .setMethodName(UTCConstants.SET_ACKNOWLEDGED)
                .build();
                  Hashtable ht = new Hashtable();
             ht.put("event", HttpDataWraper.getString(utcdata.getUTCResponseEventData()));
             WCPDispatcher.sendData(POOLNAME_Q_UTC, this.getUtcidObj().getUTCIp(), UTCConstants.UTCRESPONSE, HttpDataWraper.getString(ht));
    }

    public void pingOnClose() {}

    /**
     * These return the timing values captured by whichever constructor built the handle.
     */
    public long getConnectionInitTime(){
        return this.inittime;
    }

    public long getReqQueueInsertTime(){
         return this.reqqueueinserttime;
     }

    public long getTimeTakenForHandshake(){
         return this.handshaketime;
     }

    /**
     * Dispatches key and block time to this connection's own IP.
     */
    public void addDosBlock(String key, Long time) throws Exception{
           ArrayList<Object> arr = new ArrayList<>();
             arr.add(key);
             arr.add(time);
             UTCData utcdata = new UTCData.Builder()
                .setUTCIDObj(utcid)
                .setParameters(arr)
                .setMethodName(UTCConstants.ADD_DOS_BLOCK)
                .build();
                  Hashtable ht = new Hashtable();
               ht.put("event", HttpDataWraper.getString(utcdata.getUTCResponseEventData()));
               WCPDispatcher.sendData(POOLNAME_Q_UTC, this.getUtcidObj().getUTCIp(), UTCConstants.UTCRESPONSE, HttpDataWraper.getString(ht));
     }

    /**
     * Builds the same ADD_DOS_BLOCK event as the two-argument form and sends one copy to each
     * address in iplist instead of the connection's IP; the list itself is not part of the
     * parameters.
     */
    public void addDosBlock(String key, Long time, ArrayList<String> iplist) throws Exception{
                               ArrayList<Object> arr = new ArrayList<>();
                               arr.add(key);
                               arr.add(time);
                               UTCData utcdata = new UTCData.Builder()
                                  .setUTCIDObj(utcid)
                                  .setParameters(arr)
                                  .setMethodName(UTCConstants.ADD_DOS_BLOCK)
                                  .build();
                                    Hashtable ht = new Hashtable();
                               ht.put("event", HttpDataWraper.getString(utcdata.getUTCResponseEventData()));
               // The null check runs after the event is built, so a null list throws only after
               // that work; an empty list sends nothing.
               if (iplist == null) {
               throw new Exception("iplist Null");
               }
               else{
               	for (String ip : iplist) {
                    WCPDispatcher.sendData(POOLNAME_Q_UTC, ip, UTCConstants.UTCRESPONSE, HttpDataWraper.getString(ht));
                }
               }
     }

    /**
     * Sends REMOVE_DOS_BLOCK with the key as its only parameter to this connection's IP.
     */
    public void removeDosBlock(String key) throws Exception{
       ArrayList<Object> arr = new ArrayList<>();
                      arr.add(key);
                      UTCData utcdata = new UTCData.Builder()
                         .setUTCIDObj(utcid)
                         .setParameters(arr)
                         .setMethodName(UTCConstants.REMOVE_DOS_BLOCK)
                         .build();
                           Hashtable ht = new Hashtable();
                      ht.put("event", HttpDataWraper.getString(utcdata.getUTCResponseEventData()));
                      WCPDispatcher.sendData(POOLNAME_Q_UTC, this.getUtcidObj().getUTCIp(), UTCConstants.UTCRESPONSE, HttpDataWraper.getString(ht));
    }

    /**
     * Sends the same event to each listed address; a null list throws and an empty one sends
     * nothing.
     */
    public void removeDosBlock(String key, ArrayList<String> iplist) throws Exception {
               ArrayList<Object> arr = new ArrayList<>();
                                    arr.add(key);
                                    UTCData utcdata = new UTCData.Builder()
                                       .setUTCIDObj(utcid)
                                       .setParameters(arr)
                                       .setMethodName(UTCConstants.REMOVE_DOS_BLOCK)
                                       .build();
                                         Hashtable ht = new Hashtable();
                                    ht.put("event", HttpDataWraper.getString(utcdata.getUTCResponseEventData()));
                 if (iplist == null) {
                 throw new Exception("iplist Null");
                 }
                 else {
               for(String ip : iplist) {
               WCPDispatcher.sendData(POOLNAME_Q_UTC, ip, UTCConstants.UTCRESPONSE, HttpDataWraper.getString(ht));
               }
                 }
     }

    /**
     * The boolean is the only parameter; setParameters is called after setMethodName here, the
     * reverse of the other builders.
     */
    public void throttleWSMsg(boolean bool) throws Exception{

              ArrayList<Object> arr = new ArrayList<>();
                             arr.add(bool);
                             UTCData utcdata = new UTCData.Builder()
                                .setUTCIDObj(utcid)
                                .setMethodName(UTCConstants.THROTTLE_WS_MSG)
                                .setParameters(arr)
                                .build();
              Hashtable ht = new Hashtable();
              ht.put("event", HttpDataWraper.getString(utcdata.getUTCResponseEventData()));
              WCPDispatcher.sendData(POOLNAME_Q_UTC, this.getUtcidObj().getUTCIp(), UTCConstants.UTCRESPONSE, HttpDataWraper.getString(ht));
     }

    /**
     * Dispatches the status flag as the single parameter of SET_WSMSG_SUCCESS_CALLBACK.
     */
    public void setWSMsgSuccessCallback(boolean status) throws Exception{
             ArrayList arr = new ArrayList();
             arr.add(status);
             UTCData utcdata = new UTCData.Builder()
                .setUTCIDObj(utcid)
                .setParameters(arr)
                .setMethodName(UTCConstants.SET_WSMSG_SUCCESS_CALLBACK)
                .build();
                  Hashtable ht = new Hashtable();
             ht.put("event", HttpDataWraper.getString(utcdata.getUTCResponseEventData()));
             WCPDispatcher.sendData(POOLNAME_Q_UTC, this.getUtcidObj().getUTCIp(), UTCConstants.UTCRESPONSE, HttpDataWraper.getString(ht));
    }

    /**
     * Text goes as UTF-8 with opcode 1, and the byte form below uses opcode 2.
     */
    public void wsCallbackWrite(String data,long index) throws Exception{
    wsCallbackWrite(ByteBuffer.wrap(data.getBytes(StandardCharsets.UTF_8)), index, 1);
    }

    public void wsCallbackWrite(byte [] data,long index) throws Exception{
       wsCallbackWrite(ByteBuffer.wrap(data), index, 2);
    }

    /**
     * Parameter order is opcode then index, the reverse of seqWrite.
     */
    public void wsCallbackWrite(ByteBuffer data, long index, int opcode) throws Exception{
           ArrayList arr = new ArrayList();
             arr.add(opcode);
             arr.add(index);
             UTCData utcdata = new UTCData.Builder()
                .setUTCIDObj(utcid)
                .setData(data)
                .setParameters(arr)
                .setMethodName(UTCConstants.WS_CALLBACK_WRITE)
                .build();
                  Hashtable ht = new Hashtable();
             ht.put("event", HttpDataWraper.getString(utcdata.getUTCResponseEventData()));
             WCPDispatcher.sendData(POOLNAME_Q_UTC, this.getUtcidObj().getUTCIp(), UTCConstants.UTCRESPONSE, HttpDataWraper.getString(ht));
    }

    /**
     * Removes the id from UTCClientManager first and ignores any failure there, so the CLOSE event
     * is still sent; exceptions from building or sending that event reach the caller.
     */
    public void close() throws Exception{
        try {
            UTCClientManager.remove(utcid.getUTCId());
        } catch (Exception e) {}

            UTCData utcdata = new UTCData.Builder()
                       .setUTCIDObj(utcid)
                       .setMethodName(UTCConstants.CLOSE)
                       .build();
                         Hashtable ht = new Hashtable();
                    ht.put("event", HttpDataWraper.getString(utcdata.getUTCResponseEventData()));
                    WCPDispatcher.sendData(POOLNAME_Q_UTC, this.getUtcidObj().getUTCIp(), UTCConstants.UTCRESPONSE, HttpDataWraper.getString(ht));
    }

    /**
     * Sets the guard read by sendWcpResponse; true suppresses further sends and false permits
     * another one.
     */
    public void setWcpResponseSent(boolean b) {
        this.sent = b;
    }
}
