/*
 * Base callback contract for UTC servlets: service stores the request and response and then calls
 * onConnect. The remaining on-methods are hooks for messages, write results and close; both
 * onMessage forms and onWriteAck default to doing nothing.
 */
package com.zoho.wms.asyncweb.server.utc.servlets;

import com.zoho.wms.asyncweb.server.utc.http.UTCRequest;
import com.zoho.wms.asyncweb.server.utc.http.UTCResponse;

import java.io.IOException;
import java.util.Hashtable;

public abstract class UTCAbstractServlet
{
	protected UTCRequest req = null;
	protected UTCResponse res = null;
	
	/**
	 * Stores the request and response, then hands over to onConnect.
	 * 
	 * @throws IOException
	 */
	public final void service(UTCRequest req,UTCResponse res) throws IOException
	{
		// The fields are set before onConnect so getRequest, getResponse and subclass code that
		// reads req or res see the current pair during the callback; service is final, so this
		// order cannot be overridden.
		this.req = req;
		this.res = res;
		onConnect(req,res);
	}
	
	public abstract void onConnect(UTCRequest req,UTCResponse res) throws IOException;
	public void onMessage(String message) throws IOException{}
	public void onMessage(String message,long index) throws IOException{}
	public abstract void onClose(UTCRequest req,UTCResponse res) throws IOException;
	public abstract void onWriteFailure(UTCRequest req,UTCResponse res,Hashtable ht) throws IOException;
	public abstract void onWriteComplete(UTCRequest req,UTCResponse res) throws IOException;
	public void onWriteAck(long index) throws IOException{}
	
	public void setUTCRequest(UTCRequest req)
	{
		this.req = req;
	}
	
	public void setUTCResponse(UTCResponse res)
	{
		this.res = res;
	}
	
	public UTCRequest getRequest()
	{
		return this.req;
	}
	
	public UTCResponse getResponse()
	{
		return this.res;
	}
}
