/*
 * Entry point for UTC WebSocket traffic over WCP, following the same decode, register and dispatch
 * steps as the HTTP entry point, with one addition: after the servlet has processed the request,
 * the connection is acknowledged through the UTCResponse. Routing values from the event are echoed
 * as response headers; an unmatched URL gets 400 and any exception leads to a 500 attempt.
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
 * WCPServlet that receives UTC WebSocket requests and dispatches them to the registered servlet
 */
public class UTCWSWCPServlet implements WCPServlet
{
	private Logger logger = Logger.getLogger(UTCWSWCPServlet.class.getName());
	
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
			// Everything comes from the single event parameter; the nested utcreq and utcres are
			// encoded events, and a missing one becomes the text "null" before decoding.
			WmsEvent event = HttpDataWraper.getEvent(req.getParam("event"));
			utcreq = UTCRequest.getUTCRequestObj(HttpDataWraper.getEvent(""+event.getData("utcreq")));
			utcres = UTCResponse.getUTCResponseObj(HttpDataWraper.getEvent(""+event.getData("utcres")));
			utcNetIp = event.getDataAsString("utcNetIp");
			utcid = event.getDataAsString("utcid");
			rkey = event.getDataAsString("rkey");
			clustername = event.getDataAsString("clustername");
			isWebSocket = utcres.isWebSocket();
			// Registration is keyed on the utcid, the WebSocket flag from the decoded response and
			// the request URL; null means no servlet matched.
			UTCAbstractServlet obj = UTCClientManager.register(HttpDataWraper.getString(event.getDataAsString("utcid")),isWebSocket,utcreq.getRequestURL());
			if(obj != null)
			{
				res.addHeader("iswebsocket", ""+isWebSocket);/* No I18N */
				res.addHeader("rkey", rkey);/* No I18N */
				res.addHeader("utcid", utcid);/* No I18N */
				res.addHeader("clustername", clustername);/* No I18N */
				res.addHeader("utcNetIp", utcNetIp);/* No I18N */
				utcreq.setWCPRequest(req);
				// The acknowledgement is sent only after processRequest returns normally; if it
				// throws, control goes to the catch and a 500 is attempted instead.
				utcres.setWCPResponse(res);
				//Process the request
				UTCRequestProcessor.processRequest(obj,utcreq,utcres);
				//Acknowledge the connection
				utcres.sendAcknowled();
			}
			else
			{
				// A 400 here means no servlet was registered for the URL, and no acknowledgement
				// is sent.
				res.setResponseCode(400);
				res.setResponseData("Bad Request");
				res.sendResponse();
			}
		}
		catch(Exception e)
		{
			// Any failure is logged at INFO. On that path an error response is sent instead of an ack.
			logger.log(Level.INFO,"Exception in UTCWSWCPServlet -> wcpService ",e);/* No I18N */
			try
			{
				res.setResponseCode(500);
				res.setResponseData("Internal Server Error");
				res.sendResponse();
			}
			catch(Exception ex)
			{
				logger.log(Level.INFO,"Exception in UTCWSWCPServlet -> wcpService while sending error response ",ex);/* No I18N */
			}
		}
	}
}
