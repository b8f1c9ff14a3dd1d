/*
 * WebSocket flavour of the UTC servlet base: subclasses must handle onConnect and plain onMessage,
 * the other callbacks are empty, and write pushes a text message back to the UTC.
 */
package com.zoho.wms.asyncweb.server.utc.servlets;

import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.servercommon.components.net.WCPDispatcher;
import com.zoho.wms.asyncweb.server.utc.constants.UTCConstants;
import com.zoho.wms.asyncweb.server.utc.http.UTCRequest;
import com.zoho.wms.asyncweb.server.utc.http.UTCResponse;

import java.io.IOException;
import java.util.Hashtable;

public abstract class UTCWebSocketServlet extends UTCAbstractServlet
{
	@Override
	public abstract void onConnect(UTCRequest req,UTCResponse res) throws IOException;
	@Override
	public abstract void onMessage(String message) throws IOException;
	@Override
	public void onMessage(String message,long index) throws IOException
	{}
	@Override
	public void onClose(UTCRequest req,UTCResponse res) throws IOException
	{}
	@Override
	public void onWriteFailure(UTCRequest req,UTCResponse res,Hashtable ht) throws IOException
	{}
	@Override
	public void onWriteComplete(UTCRequest req,UTCResponse res) throws IOException
	{}
	@Override
	public void onWriteAck(long index) throws IOException
	{}
	
	/**
	 * Sends data to the UTC as the string form of a hashtable holding the utcid and the message, dispatched over WCP to the UTC ip.
	 * 
	 * @throws Exception 
	 */
	public void write(String data) throws Exception
	{
		// This relies on res having been set by service, so calling write before service throws
		// NullPointerException; Hashtable also throws it if data or the utcid is null.
		Hashtable ht = new Hashtable();
		ht.put("utcid",res.getUtcidObj().getUTCId());
		ht.put("msgstr", data);
		// The message goes as the PS_PUSHMSG type through the named dispatcher to the identifier's
		// ip, with the table encoded by HttpDataWraper.getString.
		WCPDispatcher.sendData("psqutcdispatcher", res.getUtcidObj().getUTCIp(),UTCConstants.PS_PUSHMSG,HttpDataWraper.getString(ht));
	}
}
