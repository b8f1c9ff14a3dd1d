/*
 * Base class for pluggable checks on incoming requests and data. Subclasses must implement the two
 * boolean filters. The three rkey hooks return null unless overridden. The static accessors read
 * the module, sub-module and setup that WCPThreadLocal holds for the current thread.
 */
package com.adventnet.wms.servercommon.components.net;

import com.adventnet.wms.servercommon.components.net.servlet.WCPRequest;
import com.adventnet.wms.servercommon.components.net.servlet.WCPResponse;

import java.util.ArrayList;

public abstract class WCPFilter 
{
	public abstract boolean doFilterForRequest(WCPRequest request,WCPResponse response) throws Exception;

	public abstract boolean doFilterForData(String source,String subModule,int size,String setup) throws Exception;

	    /**
	     * Returning null from these hooks gives no routing decision. A subclass overrides them to
	     * return a WCPFilterResponse.
	     */
	    public WCPFilterResponse doRKeyFilterForData(String context,String rkey,int redirectionCount,String redirectionPath) throws Exception
	    {
	        return null;
	    }

	    public WCPFilterResponse doRKeyFilterForData(String context,ArrayList<String> rkeys,int redirectionCount,String redirectionPath) throws Exception
	    {
	        return null;
	    }
	  
	    public WCPFilterResponse doRKeyFilterForRequest(String uri, String rkey, int redirectionCount,String redirectionPath) throws Exception
	    {
	        return null;
	    }

	    /**
	     * These read per-thread values, so they are meaningful only on the thread handling the
	     * current request.
	     */
	    public static String getModule()
	    {
	        return WCPThreadLocal.getModule();
	    }

	    public static String getSubModule()
	    {
	        return WCPThreadLocal.getSubModule();
	    }

	    public static String getSetup()
	    {
	        return WCPThreadLocal.getSetup();
	    }
}
