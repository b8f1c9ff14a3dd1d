/*
 * Provides an abstract HTTP/1 connection base that stores a client id and a connection id,
 * registers itself with ConnectionManager as soon as it is built, and takes its selection key from
 * the concrete client. Apart from getClient, every method here has a default body that does
 * nothing or returns null, false, 0 or -1. Subclasses override only the behaviour they support,
 * and callers get these neutral values for everything else.
 */
package com.zoho.wms.asyncweb.server.http;

import com.zoho.logs.logclient.v2.json.ZLMap;
import com.zoho.wms.asyncweb.server.AsyncWebClient;
import com.zoho.wms.asyncweb.server.ConnectionManager;
import com.zoho.wms.asyncweb.server.ProtocolConnection;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.concurrent.ConcurrentHashMap;

public abstract class Http1Connection extends ProtocolConnection {
    
    protected final String clientId;
    protected final String connId;
    
    /**
     * Both ids are assigned before registerConnection runs, so the manager receives an object
     * whose getConnectionId already returns connId. Any subclass fields are not yet initialized at
     * this point, so an overriding registerConnection must not depend on them.
     */
    protected Http1Connection(String clientId, String connId) {
        this.clientId = clientId;
        this.connId = connId;
        registerConnection();
    }
    
    @Override
    protected void registerConnection() {
        // The connection is registered under connId, which is why the constructor sets connId
        // before this call.
        ConnectionManager.addConnection(connId, this);
    }
    @Override
    protected SelectionKey getSelectionKey(){
        // Delegates to the subclass's client, so getClient must return a non-null client by the
        // time a key is requested, or this call throws NullPointerException.
        return getClient().getSelectionKey();
    }
    
    public String getConnectionId() {
        return connId;
    }
    
    @Override
    public String getClientId() {
        return clientId;
    }
    
    @Override
    public abstract AsyncWebClient getClient();

    public boolean isWebSocket() {
        return false;
    }
    
    /**
     * Callers must null-check this default and the other request accessors below, because null
     * here means the data is not available.
     */
    public HashMap getHeaderMap(){
        return null;
    }
    
    public byte[] getRawBodyContent(){
        return null;
    }
    
    @Override
    public HttpRequest getRequest(){
        return null;
    }
    
    /**
     * Both writeData overloads discard the buffer by default, so a subclass that never overrides
     * them never writes anything.
     */
    public void writeData(ByteBuffer data, long index) {}

    public void writeData(ByteBuffer data, long index, boolean checkQueued) {}
    
    protected void resetrequestdata(){}
    
    public void close(String reason){}
    
    public void setRequestState(int requestState){}
    
    public void setReqPayloadSize (long payloadSize){}
    
    public void setOPDataSizeConfigured(boolean status) {}
    
    public boolean isOPDataSizeConfigured() {
        return false;
    }
    
    public void setWriteLimit(int limit){}
    
    public long getWriteLimit() {
        return 0;
    }
    
    public boolean isWriteDataInQueueEnabled() {
        return false;
    }
    
    public void setReuseConnection() {}
    
    public void setReuseConnection(boolean reuseConnection) {}
    
    public String getRequestURL() {
        return null;
    }
    
    public String getRequestType() {
        return null;
    }
    
    public String getRequestVersion() {
        return null;
    }
    
    public String getRawRequestURL() {
        return null;
    }
    
    public String getStatsRequestURL() {
        return null;
    }
    
    public HashMap getParamMap() {
        return null;
    }
    
    public String getWebEngineName(){
        return null;
    }
    /**
     * A default of -1 lies outside the valid HTTP status range, so it signals that no status has
     * been set.
     */
    public int getResponseCode() {
        return -1;
    }
    public String getResponseMessage() {
        return null;
    }
    public void setStatusLine(int statusCode,String statusString) {}
    public void setCloseAfterWrite() {}

    public void reinit() {}

    public boolean isReinitSet() {
        return false;
    }

    public void invokeWriteIfNeeded() {}

    /**
     * A null return means there is no failed-index list, which is different from an empty list.
     */
    public ArrayList getFailedIndexList() {
        return null;
    }
    
    public LinkedHashMap getTimeLine(){
        return null;
    }
    
    /**
     * Like the other timeline methods in this section, this returns null and records nothing
     * unless a subclass overrides it.
     */
    public ConcurrentHashMap getTimeLineInfo(String type){
        return null;
    }
    
    public Object updateTimeLine(String type, Object time){
        return null;
    }
    
    public ConcurrentHashMap removeTimeLineInfo(String type){
        return null;
    }
    
    public void startTimeLine(String type){
        
    }
    
    public void endTimeLine(String type){
        
    }

    public void replaceAndEndTimeLine(String key, String value) {
        
    }
    
    
    public void enableKeepAlive() {}

    /**
     * Keep-alive is reported as neither valid nor enabled by default, and setKeepAliveTimeout is
     * ignored.
     */
    public boolean isKeepAliveValid() {
        return false;
    }

    public void setKeepAliveTimeout(long keepAliveTimeout) {
        
    }
    public boolean isKeepAliveEnabled() {
        return false;
    }
    
    public void invokeNotification(int status){}
    
    public boolean isActive(){
        return false;
    }
    
    public void setReadLimit(int limit){}
    
    /**
     * A limit of 0 returned by these getters means no limit was configured, not a zero-byte limit.
     */
    public int getReadLimit(){
        return 0;
    }
    
    public long getRequestProcessorTime(){
        return 0;
    }
    
    public void setWriteCapacity(int limit){
        
    }
    
    public void setMaxDataPerWrite(int maxdataperwrite){}
    
    public int getMaxDataPerWrite(){
        return 0;
    }
    
    public int getWriteCapacity() {
        return 0;
    }
    
    public int getPendingWriteBufferSize() {
        return 0;
    }
    
    public void setMaxDataPerWSRead(int wsreadlimit){}
    
    public int getMaxDataPerWSRead(){
        return 0;
    }
    
    public boolean isStreamModeEnabled() {
        return false;
    }
    
    public String getHeader(String headerName){
        return null;
    }
    public void setEndAccessLogs(ZLMap connMap) {
    }

    public void setReqQueueInsertTime(long QueueInsertTime){}
  
    public long getReqQueueInsertTime(){
        // Returns 0 as a long, so there is no recorded queue insertion time.
        return 0l;
    }
  
    public void updateReqProcTime(long timeTaken){}
    
    public void removeFromTimeoutTracker(){}

    public void addServletTimeTaken(long timeTaken){}
    
    public void readNextRequest(){
    }

    public boolean isCloseBooleanSet(){
        return false;
    }
    
    public void setSecurityFilterStatus(boolean disableSecurityFilter){}
    
    public boolean isSecurityFilterDisabled() {
        return false;
    }
    
    /**
     * Neither holdRead nor enable throws by default, despite declaring IOException, and isOnHold
     * stays false until a subclass tracks the hold state.
     */
    public void holdRead() throws IOException{
    }
    
    public boolean isOnHold(){
        return false;
    }
    
    public void enable() throws IOException{    
    }
    
}
