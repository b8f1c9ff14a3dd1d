/*
 * Mutable result of a filter's routing check. It is built by chained setters that each return this
 * and is read through getters. Any field that is never set stays null or false.
 */
package com.adventnet.wms.servercommon.components.net;

import java.util.Hashtable;
import java.util.Set;

public class WCPFilterResponse 
{
    private String poolName=null;
    private String ip=null;
    private boolean isFrwdRequest=false;
    private boolean dropRequest=false;
    /**
     * The caller's table is stored as is, without a copy, so later changes to it are visible
     * through getIps.
     */
    private Hashtable<String,Set<String>> ips=null;
    /**
     * Boxed so that null can mean no data type was set. setDataType autoboxes the int it receives.
     */
    private Integer dataType=null;
    
    public WCPFilterResponse() 
    {
    
    }
    
    public WCPFilterResponse setPoolName(String poolName) 
    {
        this.poolName=poolName;
        return this;
    }
    
    public WCPFilterResponse setIp(String ip) 
    {
        this.ip=ip;
        return this;
    }
    
    /**
     * Sets the flag that doRedirect reports.
     */
    public WCPFilterResponse setAsRedirect() 
    {
        this.isFrwdRequest=true;
        return this;
    }
    
    public WCPFilterResponse setIps(Hashtable<String,Set<String>> ips) 
    {
        this.ips=ips;
        return this;
    }
    
    /**
     * Only sets a flag that isDroppedRequest reports. The other fields keep any values already
     * set.
     */
    public WCPFilterResponse dropRequest() 
    {
        this.dropRequest=true;
        return this;
    }
    
    public WCPFilterResponse setDataType(int dataType) 
    {
        this.dataType=dataType;
        return this;
    }
    
    public String getPoolName() 
    {
        return this.poolName;
    }
    
    public String getIp() 
    {
        return this.ip;
    }
    
    public Hashtable<String,Set<String>> getIps() 
    {
        return this.ips;
    }
    
    public boolean doRedirect() 
    {
        return this.isFrwdRequest;
    }
    
    public boolean isDroppedRequest() 
    {
        return this.dropRequest;
    }
    
    public Integer getDataType() 
    {
       return this.dataType;
    }
}
