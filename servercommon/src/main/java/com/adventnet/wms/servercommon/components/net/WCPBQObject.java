/*
 * Serializable holder for one received payload and the session it came from. At construction it
 * copies the connection's remote server type and remote IP into fields and joins them as the
 * isolation key "type_ip", which WCPIsolationHandler uses to count pending messages per remote
 * server.
 */
package com.adventnet.wms.servercommon.components.net;

import com.adventnet.wms.servercommon.components.net.connection.WCPConnection;

import java.io.Serializable;

public class WCPBQObject implements Serializable 
{
	private String serverSessionId;
	private String isolationID;
	private String removeServerType;
	private String remoteIp;
	private byte[] data;
	
	public WCPBQObject(String serverSessionId,byte[] data)
	{
		// The connection is looked up once, here. The later getters return these stored strings
		// and never consult the session manager again.
		WCPConnection connection = WCPSessionManager.getConnection(serverSessionId);
		final StringBuffer isolationKey =new StringBuffer();
		// Every session of the same remote server type and IP gets the same key, so their messages
		// share one pending counter.
		isolationKey.append(connection.getRemoteServerType()).append("_").append(connection.getRemoteIP());
		this.isolationID=isolationKey.toString();
		this.removeServerType=connection.getRemoteServerType();
		this.remoteIp=connection.getRemoteIP();
		this.serverSessionId=serverSessionId;
		this.data=data;
	}
	
	public String getServerSessionId() 
	{
		return serverSessionId;
	}
	
	public byte[] getData() 
	{
		return data;
	}
	
	public String getIsolationID()
	{
		return isolationID;
	}
	
	public String getRemoveServerType() 
	{
		return removeServerType;
	}

	public String getRemoteIp() 
	{
		return remoteIp;
	}
}
