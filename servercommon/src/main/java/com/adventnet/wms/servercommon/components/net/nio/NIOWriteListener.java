/*
 * Feeds the websocket writer by polling the next outgoing frame from conn.poll(), and marks all
 * data as binary, not text.
 */
package com.adventnet.wms.servercommon.components.net.nio;

import com.adventnet.wms.nioclient.websocket.WSWriteListener;
import com.adventnet.wms.servercommon.components.net.connection.WCPNIOClientConn;

public class NIOWriteListener extends WSWriteListener
{
	WCPNIOClientConn conn= null; 
	
	public NIOWriteListener(WCPNIOClientConn conn)
	{
		this.conn = conn;
	}
	@Override
	public byte[] getData() {
		return conn.poll();
	}

	@Override
	public boolean isStringData() {
		return false;
	}
}
