/*
 * Entry point for UTC HTTP traffic arriving over WCP. It decodes one event parameter into a
 * UTCRequest, a UTCResponse and routing values, asks UTCClientManager for the servlet registered
 * for the request URL, and hands all three to UTCRequestProcessor. The routing values are echoed
 * as response headers before processing; an unmatched URL gets 400 and any exception leads to a
 * 500 attempt.
 */
package com.zoho.wms.asyncweb.server.utc.servlets.wcp;

import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.common.WmsEvent;
import com.zoho.wms.asyncweb.server.utc.framework.UTCClientManager;
import com.zoho.wms.asyncweb.server.utc.framework.UTCRequestProcessor;
import com.zoho.wms.asyncweb.server.utc.http.UTCRequest;
import com.zoho.wms.asyncweb.server.utc.http.UTCResponse;
import com.zoho.wms.asyncweb.server.utc.servlets.UTCAbstractServlet;
import com.adventnet.wms.servercommon.components.net.servlet.WCPRequest;
import com.adventnet.wms.servercommon.components.net.servlet.WCPResponse;
import com.adventnet.wms.servercommon.components.net.servlet.WCPServlet;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * WCPServlet that receives UTC HTTP requests and dispatches them to the registered servlet
 */
public class UTCHttpWCPServlet implements WCPServlet
{
	private Logger logger = Logger.getLogger(UTCHttpWCPServlet.class.getName());
	
	final public void wcpService(WCPRequest req,WCPResponse res) throws Exception
	{
		String utcNetIp = null;
		String utcid = null;
		String rkey = null;
		String clustername = null;
		UTCRequest utcreq = null; 
		UTCResponse utcres = null;
		boolean isWebSocket = false;
		try
		{
			// The nested utcreq and utcres entries are themselves encoded events; a missing entry
			// becomes the text "null" through the string concatenation before it is decoded.
			WmsEvent event = HttpDataWraper.getEvent(req.getParam("event"));
			utcreq = UTCRequest.getUTCRequestObj(HttpDataWraper.getEvent(""+event.getData("utcreq")));
			utcres = UTCResponse.getUTCResponseObj(HttpDataWraper.getEvent(""+event.getData("utcres")));
			utcNetIp = event.getDataAsString("utcNetIp");
			utcid = event.getDataAsString("utcid");
			rkey = event.getDataAsString("rkey");
			clustername = event.getDataAsString("clustername");
			isWebSocket = utcres.isWebSocket();
			// The utcid as passed through HttpDataWraper.getString, the WebSocket flag from the
			// decoded response, and the URL are passed to register; a null result sends the 400
			// answer below.
			UTCAbstractServlet obj = UTCClientManager.register(HttpDataWraper.getString(event.getDataAsString("utcid")),isWebSocket,utcreq.getRequestURL());
			if(obj != null)
			{
				//Process the request
				res.addHeader("iswebsocket", ""+isWebSocket);/* No I18N */
				res.addHeader("rkey", rkey);/* No I18N */
				res.addHeader("utcid", utcid);/* No I18N */
				res.addHeader("clustername", clustername);/* No I18N */
				res.addHeader("utcNetIp", utcNetIp);/* No I18N */
				// The WCP objects are attached before processRequest so the UTC request and
				// response carry them during processing.
				utcreq.setWCPRequest(req);
				utcres.setWCPResponse(res);
				UTCRequestProcessor.processRequest(obj,utcreq,utcres);
			}
			else
			{
				res.setResponseCode(400);
				res.setResponseData("Bad Request");
				res.sendResponse();
			}
		}
		catch(Exception e)
		{
			// Any failure, including a malformed event, is logged at INFO. This method answers
			// that path with 500.
			logger.log(Level.INFO,"Exception in UTCHttpWCPServlet -> wcpService ",e);/* No I18N */
			try
			{
				res.setResponseCode(500);
				res.setResponseData("Internal Server Error");
				res.sendResponse();
			}
			catch(Exception ex)
			{
				logger.log(Level.INFO,"Unable to send error response in UTCHttpWCPServlet -> wcpService ",ex);/* No I18N */
			}
		}
	}
}
