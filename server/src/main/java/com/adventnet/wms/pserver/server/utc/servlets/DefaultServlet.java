package com.adventnet.wms.pserver.server.utc.servlets;

import com.zoho.wms.asyncweb.server.utc.http.UTCRequest;
import com.zoho.wms.asyncweb.server.utc.http.UTCResponse;
import com.zoho.wms.asyncweb.server.utc.servlets.UTCHTTPServlet;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The servlet UTCClientManager falls back on when no servlet of utcservlets.properties serves the
 * request's URL (or the request has no utcid): it answers 404, which ends the client's request or
 * WebSocket at the front node. It is never stored for a utcid, so later data of that client finds
 * no servlet.
 */
public class DefaultServlet extends UTCHTTPServlet {

	private static final Logger LOGGER = Logger.getLogger(DefaultServlet.class.getName());

	@Override
	public void onConnect(UTCRequest req, UTCResponse res) throws IOException {
		LOGGER.log(Level.INFO, "UTC --> No servlet for url={0}, answered 404", req.getRequestURL());
		try {
			res.sendError(404, "Not Found");
		} catch (IOException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new IOException("Unable to send the 404 to the front node", ex);
		}
	}
}
