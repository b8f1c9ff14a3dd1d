/*
 * Implements the WCPListener callbacks for UTC. onMessage decodes the string payload with
 * HttpDataWraper.getObject and passes the resulting table with its type to
 * UTCRequestProcessor.processData; acknowledgement messages carry a table of encoded tables that
 * is unpacked one entry at a time. handleForward returns an empty table, and onError only logs.
 */
package com.zoho.wms.asyncweb.server.utc.framework;

import com.adventnet.wms.common.HttpDataWraper;
import com.zoho.wms.asyncweb.server.asynclogs.AsyncLogger;
import com.zoho.wms.asyncweb.server.utc.constants.UTCConstants;
import com.adventnet.wms.servercommon.components.net.callback.WCPListener;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;

/**
 * Receives WCP callbacks and hands their data to UTCRequestProcessor
 **/
public class UTCNListener implements WCPListener{

	private static AsyncLogger logger=new AsyncLogger(UTCNListener.class.getName());

	public Hashtable handleForward(String csid,Hashtable data)
	{
		return new Hashtable();
	}

	public void onError(String csid,int errorCode, String errorMsg, String detail) {
		logger.log(Level.INFO, " [Error][UTCNListener - onError][ERROR_MSG][" + csid + "][" + errorCode + "][" + errorMsg + "][" + detail + "] ", UTCNListener.class.getName(), "onError");
	}

	/**
	 * The onMessage method is used to receive the messages from UTC
	 * 
	 */
	public void onMessage(String csid,int type, String data) {
		Hashtable ht;
		switch(type)
		{
			case UTCConstants.ACKDATA:
				try
				{
					// The outer payload maps a session id to an encoded string, and each of those
					// strings is decoded again below.
					ht = (Hashtable) com.adventnet.wms.common.HttpDataWraper.getObject(data);
					String sid=null,seq=null;
					try
					{
						Iterator itr = ht.keySet().iterator();
						while(itr.hasNext())
						{
							sid = (String)itr.next();
							seq = (String)ht.get(sid);
							Hashtable dht = (Hashtable) com.adventnet.wms.common.HttpDataWraper.getObject(seq);
							// Each inner table goes through processData with type ACKDATA, one
							// call per session id.
							UTCRequestProcessor.processData(type,dht);
						}
					}
					catch(Exception e)
					{
						// A failure stops the remaining entries, but those already passed to
						// processData stay processed; the log names the session id and encoded
						// value being handled.
						logger.log(Level.WARNING, " [Exception][UTCNListener - onMessage][PS_ACK_MSG][" + sid + "][" + seq + "] ", UTCNListener.class.getName(), "readAnomalyData", e);
					}
				}
				catch(Exception ex)
				{
					logger.log(Level.WARNING, " [Exception][UTCNListener - onMessage][PS_ACK_MSG][" + csid + "][" + data + "] ", UTCNListener.class.getName(), "readAnomalyData", ex);
				}
				break;
			default:
				// This path has no catch, so a decode failure or a payload that is not a Hashtable
				// throws out to whoever called onMessage.
				UTCRequestProcessor.processData(type,(Hashtable) com.adventnet.wms.common.HttpDataWraper.getObject(data));
			break;
		}
	}


}
