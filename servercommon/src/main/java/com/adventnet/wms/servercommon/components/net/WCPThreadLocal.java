/*
 * Gives each thread its own session info, request info and RTCP callback table through three
 * static ThreadLocals, with static methods that forward to the bound WCPSessionInfo or
 * WCPRequestInfo. setSessionInfo and setRequestInfo must run on the thread before any setter that
 * writes into those objects, because those setters call get() with no null check. The getters
 * instead return null or false when nothing is bound. Values stay with the thread until clear,
 * clearRequestInfo or removeRTCPCBInfo removes them, so a pooled thread that is reused keeps them
 * otherwise.
 */
package com.adventnet.wms.servercommon.components.net;

import com.adventnet.wms.servercommon.components.net.util.WCPConstants;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * 
 * <b>WCPThreadLocal - the Thread Local class to set/get the WCP Session Info (set per Thread)</b>
 *<p>
 * This class will be used to set the type of the client (enum ClientType), PRD, APIName and 
 * Setup for the the client (client - the node sending the request 1st in the request-response cycle).
 * <br>
 * Gets the ClientType, PRD, APIName and Setup
 * <br>
 * Clears the session info
 *
 */
public class WCPThreadLocal
{
    /**
     * Holds the object passed to setSessionInfo itself, so changes made to that object elsewhere
     * are seen through these accessors.
     */
    private static ThreadLocal<WCPSessionInfo> sessionInfo = new ThreadLocal<WCPSessionInfo>();
    private static ThreadLocal<Hashtable<String, String>> rtcpCBInfo = new ThreadLocal<Hashtable<String, String>>();
    private static ThreadLocal<WCPRequestInfo> requestInfo = new ThreadLocal<WCPRequestInfo>();

    public static void setSessionInfo(WCPSessionInfo sessionInfo)
    {
        WCPThreadLocal.sessionInfo.set(sessionInfo);
    }

    /**
     * Unbinds only the session info: the request info and the RTCP callback table stay bound, and
     * the unbound object's fields are not reset.
     */
    public static void clear()
    {
        WCPThreadLocal.sessionInfo.remove();
    }

    /**
     * The rkey comes from the request info, whereas getRKeys reads the session info.
     */
    public static String getRKey() 
    {
        if (requestInfo.get() != null)
        {
            return requestInfo.get().getRKey();
        }
        else return null;
    }

    /**
     * Throws NullPointerException when no request info is bound to this thread, as do the other
     * request-info setters below.
     */
    public static void setRKey(String rkey)
    {
        requestInfo.get().setRKey( rkey );
    }

    /**
     * Writes into the session info, so setSessionInfo must have run first on this thread.
     */
    public static void setRKeys(ArrayList<String> rkeys)
    {
        sessionInfo.get().setRKeys( rkeys );
    }

    public static void rKeyFilterPassed()
    {
        requestInfo.get().rKeyFilterPassed( );
    }

    /**
     * Returns false both when the filter has not passed and when no request info is bound.
     */
    public static boolean getRKeyFilterPassed()
    {
        if (requestInfo.get() != null)
        {
            return requestInfo.get().getRKeyFilterPassed();
        }
        else return false;
    }

    public static ArrayList<String> getRKeys()
    {
        if (sessionInfo.get() != null)
        {
            return sessionInfo.get().getRKeys();
        }
        else return null;
    }

    public static WCPConstants.ClientType getClientType()
    {
        if (sessionInfo.get() != null)
        {
            return sessionInfo.get().getClientType();
        }
        else return null;
    }

    public static String getRemoteServerType()
    {
        if (sessionInfo.get() != null)
        {
            return sessionInfo.get().getRemoteServerType();
        }
        else return null;
    }

    public static String getPoolName()
    {
        if (sessionInfo.get() != null)
        {
            return sessionInfo.get().getPoolName();
        }
        else return null;
    }

    public static String getContext()
    {
        if (sessionInfo.get() != null)
        {
            return sessionInfo.get().getContext();
        }
        else return null;
    }

    public static String getRemoteIp()
    {
        if (sessionInfo.get() != null)
        {
            return sessionInfo.get().getRemoteIp();
        }
        else return null;
    }

    public static String getRemoteClusterName()
    {
        if (sessionInfo.get() != null)
        {
            return sessionInfo.get().getRemoteClusterName();
        }
        else return null;
    }

    public static String getApiName()
    {
        if (sessionInfo.get() != null)
        {
            return sessionInfo.get().getApiName();
        }
        else return null;
    }

    public static String getPRD()
    {
        if (sessionInfo.get() != null)
        {
            return sessionInfo.get().getPRD();
        }
        else
            return null;
    }

    public static String getSetup()
    {
        if (sessionInfo.get() != null)
        {
            return sessionInfo.get().getSetup();
        }
        else return null;
    }

    
    /**
     * Replaces any request info already bound to this thread without clearing it.
     */
    public static void setRequestInfo(WCPRequestInfo requestInfo)
    {
        WCPThreadLocal.requestInfo.set(requestInfo);
    }
    
    public static String getModule()
    {
        if (requestInfo.get() != null)
        {
            return requestInfo.get().getModule();
        }
        else return null;
    }

    public static void setModule(String module)
    {
         requestInfo.get().setModule(module);
    }

    public static String getSubModule()
    {
        if (requestInfo.get() != null)
        {
            return requestInfo.get().getSubModule();
        }
        else return null;
    }

    public static void setSubModule(String subModule)
    {
         requestInfo.get().setSubModule(subModule);
    }
    
    public static void setAsBroadcastRequest(boolean isBroadCastReq) 
    {
        requestInfo.get().setAsBroadcastRequest( isBroadCastReq );
    }
    
    public static boolean isBroadcastReq() {
         if(requestInfo.get() != null) {
             return requestInfo.get().isBroadcastReq();
         }
         else return false;
    }
    
    /**
     * The object is cleared before it is detached, so any other holder of the same WCPRequestInfo
     * also sees its fields reset.
     */
    public static void clearRequestInfo()
    {
        if (requestInfo.get() != null) 
        {
            requestInfo.get().clear();
        }
        
        WCPThreadLocal.requestInfo.remove();
    }

    /**
     * Needs a bound session info, unlike setRTCPCBInfo, which keeps its table in a separate
     * thread-local.
     */
    public static void setRtcpInfo(Hashtable<String, String> ht)
    {
        sessionInfo.get().setRtcpInfo( ht );
    }

    public static Hashtable<String, String> getRtcpInfo ()
    {
        if (sessionInfo.get() != null)
        {
            return sessionInfo.get().getRtcpInfo();
        }
        else return null;
    }

    public static void setRTCPCBInfo(Hashtable<String, String> ht)
    {
        rtcpCBInfo.set(ht);
    }

    public static Hashtable<String, String> getRTCPCBInfo ()
    {
        return rtcpCBInfo.get();
    }

    public static void removeRTCPCBInfo ()
    {
        rtcpCBInfo.remove();
    }

    public static String getIAMServiceName()
    {
        if (sessionInfo.get() != null)
        {
            return sessionInfo.get().getIAMServiceName();
        }
        else return null;
    }
}
