/*
 * Tracks one API session group identified by uri, API name, pool name, remote IP, sid, prd and
 * setup. The identifying strings are fixed by the constructor, and only the session count changes
 * afterwards.
 */
package com.adventnet.wms.servercommon.components.net;

import java.util.concurrent.atomic.AtomicInteger;

class APIRemoteIPSessionInfo{
  
    String prd, uri; 
    /**
     * Atomic so that increments and decrements from different threads are not lost; the
     * constructor starts it at 1, so the creating session counts itself.
     */
    AtomicInteger sessionCount;
    String sid;
    String poolName;
    String remoteIp;
    String apiName;
    String setup;
    
    APIRemoteIPSessionInfo(String uri, String apiName,String poolName, String ip, String sid, String prd, String setup){
        this.prd = prd;
        this.uri = uri;
        this.sid = sid;
        this.poolName = poolName;
        this.remoteIp = ip;
        this.apiName = apiName;
        this.setup = setup;
        sessionCount = new AtomicInteger(1);
    }
    
    public int incrementSessionsCount(){
        return sessionCount.incrementAndGet();
    }
    
    /**
     * Returns the count after the change, for example 1 becomes 0, so callers can act on the
     * result without a separate read.
     */
    public int decrementSessionsCount(){
        return sessionCount.decrementAndGet();
    }
    
    public int getSessionsCount(){
        return sessionCount.intValue();
    }  
    
    public String getPrd(){
        return prd;
    }
    
     public String getPoolName(){
        return poolName;
    }
     
    public String getSid(){
        return sid;
    }
    
    public String getRemoteIp(){
        return remoteIp;
    }
   
    public String getApiName()
    {
        return apiName;
    }
    
    public String getSetup()
    {
        return setup;
    }
    
}
