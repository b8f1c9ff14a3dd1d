/*
 * HTTP flavour of the UTC servlet base: subclasses implement only onConnect, since close, write
 * failure and write completion get empty bodies here, while the message and ack hooks keep the
 * base no-ops.
 */
package com.zoho.wms.asyncweb.server.utc.servlets;

import com.zoho.wms.asyncweb.server.utc.http.UTCRequest;
import com.zoho.wms.asyncweb.server.utc.http.UTCResponse;
import com.adventnet.wms.servercommon.components.net.servlet.WCPRequest;
import com.adventnet.wms.servercommon.components.net.servlet.WCPResponse;

import java.io.IOException;
import java.util.Hashtable;

/**
 * Base servlet for HTTP communication over UTC.
 */
public abstract class UTCHTTPServlet extends UTCAbstractServlet
{
	private WCPRequest wcpreq = null;
	private WCPResponse wcpres = null;
	private String utcNetIp = null;
	private String utcid = null;
	private String rkey = null;
	private String clustername = null;
	/**
	 * These private req and res are distinct from the protected fields of UTCAbstractServlet;
	 * service, getRequest and getResponse use only the inherited ones.
	 */
	private UTCRequest req = null;
	private UTCResponse res = null;
	private Hashtable<String,String> ht = null;
	
	@Override
	public abstract void onConnect(UTCRequest req,UTCResponse res) throws IOException;
	
	@Override
	public void onClose(UTCRequest req,UTCResponse res) throws IOException
	{}
	
	@Override
	public void onWriteFailure(UTCRequest req,UTCResponse res,Hashtable ht) throws IOException
	{}
	
	@Override
	public void onWriteComplete(UTCRequest req,UTCResponse res) throws IOException
	{}
}
