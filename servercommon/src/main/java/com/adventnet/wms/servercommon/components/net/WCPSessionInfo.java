/*
 * Holds the per-session attributes of one client connection. setServerSessionInfo fills the fields
 * for a server peer, the setAPISessionInfo overloads fill those for an API client, and the other
 * setters add rkeys, module, sub-module and RTCP data. The getters are protected, so code outside
 * the package reaches them through same-package classes such as WCPThreadLocal, which binds one
 * instance per thread.
 */
package com.adventnet.wms.servercommon.components.net;

import com.adventnet.wms.servercommon.components.net.util.WCPConstants;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * This class contains the attributes / fields which will be updated at session level.
 */
public class WCPSessionInfo
{
    WCPConstants.ClientType clientType;
    String prd = null;
    String setup = null;
    String apiName = null;
    String context = null;
    String remoteIp = null;
    String poolName = null;
    String remoteServerType = null;
    String remoteClusterName = null;
    String iamServiceName = null;
    /**
     * rkey, module, subModule and rkeyFilterPassed repeat fields of WCPRequestInfo, but
     * WCPThreadLocal's rkey, filter, module and sub-module accessors read and write the request
     * info instead.
     */
    String rkey =  null;
    String module =  null;
    String subModule =  null;
    boolean rkeyFilterPassed = false;
    ArrayList<String> rkeys = null; 
    String rtcpSid = null;
    String rtcpPrd = null;
    String rtcpZsoid = null; 
    Hashtable<String, String> rtcpInfo = null; 

    /**
     * Sets only the server-side fields; prd, setup, apiName and iamServiceName keep whatever they
     * already held.
     */
    public void setServerSessionInfo( WCPConstants.ClientType clientType, String remoteServerType, String remoteClusterName, String poolName, String context, String remoteIp )
    {
        this.clientType = clientType;
        this.remoteServerType = remoteServerType;
        this.remoteClusterName = remoteClusterName;
        this.poolName = poolName;
        this.context = context;
        this.remoteIp = remoteIp;
    }

    public void setAPISessionInfo( WCPConstants.ClientType clientType, String prd, String apiName, String setup, String poolName, String context, String remoteIp, String iamServiceName )
    {
        this.clientType = clientType;
        this.prd = prd;
        this.setup = setup;
        this.apiName = apiName;
        this.poolName = poolName;
        this.context = context;
        this.remoteIp = remoteIp;
        this.iamServiceName = iamServiceName;
    }

    /**
     * Unlike the eight-argument overload, this leaves iamServiceName unchanged, which means null
     * on a fresh instance or after clear.
     */
    public void setAPISessionInfo( WCPConstants.ClientType clientType, String prd, String apiName, String setup, String poolName, String context, String remoteIp )
    {
        this.clientType = clientType;
        this.prd = prd;
        this.setup = setup;
        this.apiName = apiName;
        this.poolName = poolName;
        this.context = context;
        this.remoteIp = remoteIp;
    }

    
    protected void setRKey( String rkey )
    {
        this.rkey = rkey;
    }

    protected void rKeyFilterPassed()
    {
        rkeyFilterPassed = true;
    }

    /**
     * The list is stored by reference, so later changes the caller makes to it show through
     * getRKeys.
     */
    protected void setRKeys(ArrayList<String> rkeys)
    {
        this.rkeys = rkeys;
    }

    protected String getRKey()
    {
        return rkey;
    }

    protected boolean getRKeyFilterPassed()
    {
        return rkeyFilterPassed;
    }

    protected ArrayList<String> getRKeys()
    {
        return rkeys;
    }

    protected String getRemoteServerType()
    {
        return this.remoteServerType;
    }

    protected String getPoolName()
    {
        return this.poolName;
    }

    protected String getContext()
    {
        return this.context;
    }

    protected String getRemoteIp()
    {
        return this.remoteIp;
    }

    protected String getRemoteClusterName()
    {
        return this.remoteClusterName;
    }

    protected String getApiName()
    {
        return this.apiName;
    }

    protected String getPRD()
    {
        return this.prd;
    }

    protected String getSetup()
    {
        return this.setup;
    }

    protected WCPConstants.ClientType getClientType()
    {
        return this.clientType;
    }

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

    /**
     * Kept separate from the RTCP callback table that WCPThreadLocal stores in its own
     * thread-local.
     */
    protected void setRtcpInfo(Hashtable<String, String> rtcpInfo) {
        this.rtcpInfo = rtcpInfo;
    }

    protected Hashtable<String, String> getRtcpInfo() {
        return rtcpInfo;
    }

    protected String getIAMServiceName ()
    {
        return this.iamServiceName;
    }

    /**
     * Leaves clientType, setup, rkeyFilterPassed, rtcpSid, rtcpPrd and rtcpZsoid unchanged, so a
     * cleared instance still reports its earlier client type, setup and filter result.
     */
    public void clear() {
        this.prd = null;
        this.apiName = null;
        this.context = null;
        this.remoteIp = null;
        this.poolName = null;
        this.remoteServerType = null;
        this.remoteClusterName = null;
        this.iamServiceName = null;
        this.rkey =  null;
        this.rkeys = null;
        this.module =  null;
        this.subModule =  null;
        this.rtcpInfo = null;
    }
}
