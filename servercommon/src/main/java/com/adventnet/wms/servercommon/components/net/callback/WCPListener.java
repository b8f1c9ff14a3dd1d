/*
 * Defines the callback contract for code that receives WCP messages, errors and forwarded
 * requests. Implementers must supply onMessage, onError and handleForward; onMessageByte defaults
 * to doing nothing, and isCVMismatch defaults to asking WCPSessionManager. The static accessors
 * read request context from WCPThreadLocal, so they return the values bound to the calling thread,
 * meaning the context of the message that thread is currently handling.
 */
package com.adventnet.wms.servercommon.components.net.callback;

import com.adventnet.wms.servercommon.components.net.WCPSessionManager;
import com.adventnet.wms.servercommon.components.net.WCPThreadLocal;
import com.adventnet.wms.servercommon.components.net.util.WCPConstants;

import java.util.ArrayList;
import java.util.Hashtable;

public interface WCPListener
{
	public void onMessage(String source, int reqId, String reqData);
	public void onError(String source, int errCode, String errMsg, String reqData);
	
	public Hashtable handleForward(String source, Hashtable reqData);
	
	/**
	 * Empty by default, so listeners that take no byte payloads need not override it.
	 */
	default void onMessageByte(String source, int dataType, byte[] data, String metaInfo) {};

	
	/**
	 * Returns the session manager's flag, which is not specific to this listener instance.
	 */
	default boolean isCVMismatch()
	{
		return WCPSessionManager.getCVMismatch();
	}
	
	/**
	 * Static, so it is called as WCPListener.getClientType(); calling it from a thread other than
	 * the one handling the message returns that other thread's values.
	 */
	public static WCPConstants.ClientType getClientType()
	{
		return WCPThreadLocal.getClientType();
	}
	
	public static String getRkey()
	{
		return WCPThreadLocal.getRKey();
	}
	
	public static ArrayList<String> getRkeys()
	{
		return WCPThreadLocal.getRKeys();
	}
	
	/**
	 * Reports whether the per-thread rkey filter check passed for the current message.
	 */
	public static boolean isRKeyFiltered() {
		return WCPThreadLocal.getRKeyFilterPassed();
	}
	
	public static String getRemoteServerType()
	{
		return WCPThreadLocal.getRemoteServerType();
	}
	
	public static String getPoolName()
	{
		return WCPThreadLocal.getPoolName();
	}
	
	public static String getContext()
	{
		return WCPThreadLocal.getContext();
	}
	
	public static String getRemoteIp()
	{
		return WCPThreadLocal.getRemoteIp();
	}
	
	public static String getRemoteClusterName()
	{
		return WCPThreadLocal.getRemoteClusterName();
	}
	 public static String getApiName()
	 {
		 return WCPThreadLocal.getApiName();
	 }
	 public static String getPRD()
	 {
		 return WCPThreadLocal.getPRD();
	 }
	public static String getSetup()
	{
		return WCPThreadLocal.getSetup();
	}

	public static String getIAMServiceName()
	{
		return WCPThreadLocal.getIAMServiceName();
	}
}
