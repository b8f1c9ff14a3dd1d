package com.adventnet.wms.servercommon.components.net;

/**
 * This class contains the attributes / fields which will be updated at request-response level.
 * Set called methods will only be valid at the request-response level and the attributes will be reset
 * at the end of each request-response cycle
 */
public class WCPRequestInfo
{
    String rkey =  null;
    String module =  null;
    String subModule =  null;
    boolean isBroadcastReq = false;
    /**
     * Set only by rKeyFilterPassed. clear() resets it, so a reused instance must pass the filter again.
     */
    boolean rkeyFilterPassed;


    protected String getModule()
    {
        return this.module;
    }

    protected void setModule(String module)
    {
        this.module = module;
    }

    protected String getSubModule()
    {
        return this.subModule;
    }

    protected void setSubModule(String subModule)
    {
        this.subModule = subModule;
    }

    protected void rKeyFilterPassed()
    {
        rkeyFilterPassed = true;

    }

    protected void setRKey( String rkey )
    {
        this.rkey = rkey;
    }

    protected String getRKey()
    {
        return rkey;
    }

    protected boolean getRKeyFilterPassed()
    {
        return rkeyFilterPassed;
    }

    protected void setAsBroadcastRequest(boolean isBroadcastReq) {
        this.isBroadcastReq = (isBroadcastReq);
    }
    
    protected boolean isBroadcastReq() {
        return isBroadcastReq;
    }
    
    /**
     * Resets every field.
     */
    protected void clear()
    {
        this.rkey = null;
        this.module = null;
        this.subModule = null;
        this.isBroadcastReq = false;
        this.rkeyFilterPassed = false;
    }
}
