/*
 * Connects a nio websocket client to one WCP connection in a pool. The connect-error, disconnect,
 * read-timeout and response-error callbacks mark the connection dead and close it. The upgrade
 * callback checks two server headers before calling conn.onConnect. Each received frame is parsed
 * as a WCP packet, counted in WCPStats, routed by packet type to the pool or WCPDispatcher, and
 * for most types acknowledged with conn.sendAck. Every callback shares the same connPool and conn,
 * given once to the constructor.
 */
package com.adventnet.wms.servercommon.components.net.nio;

import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.nioclient.http.HttpRequestEventListener;
import com.adventnet.wms.nioclient.http.HttpRequestWrapper;
import com.adventnet.wms.nioclient.http.HttpResponse;
import com.adventnet.wms.servercommon.components.constants.ComponentConstants;
import com.adventnet.wms.servercommon.components.net.WCPDispatcher;
import com.adventnet.wms.servercommon.components.net.WCPServerConnPool;
import com.adventnet.wms.servercommon.components.net.connection.WCPNIOClientConn;
import com.adventnet.wms.servercommon.components.net.servlet.WCPFuture;
import com.adventnet.wms.servercommon.components.net.servlet.WCPResponse;
import com.adventnet.wms.servercommon.components.net.stats.WCPStats;
import com.adventnet.wms.servercommon.components.net.util.WCPConstants;
import com.adventnet.wms.servercommon.components.net.util.WCPPacket;
import com.adventnet.wms.servercommon.components.net.util.WCPPacketTypes;
import com.adventnet.wms.servercommon.components.net.util.WCPPacketizer;
import com.adventnet.wms.servercommon.components.net.util.WCPUtil;
import com.adventnet.wms.servercommon.dc.DC;
import com.adventnet.wms.servercommon.stats.influx.StatsDB;

import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NIORequestListener implements HttpRequestEventListener
{
	private static final Logger LOGGER = Logger.getLogger(NIORequestListener.class.getName());
	WCPServerConnPool connPool = null;
	WCPNIOClientConn conn = null;
	
	/**
	 * Both arguments are used without null checks in the callbacks, so neither may be null.
	 */
	public NIORequestListener(WCPServerConnPool connPool,WCPNIOClientConn conn)
	{
		this.connPool = connPool;
		this.conn = conn;
	}
	
	public void onConnect(HttpRequestWrapper response) {
	}

	public void onConnectError(HttpRequestWrapper response) {
		LOGGER.log(Level.INFO, "NIOERR--> onConnectError....response={0} poolName={1}",new Object[]{response,connPool.getPoolName()});
		// The connection is marked dead before the 100 ms pause, so it reads as down while it
		// waits to close.
		conn.setIsAlive(false);
		try
		{
			// An interrupted sleep throws inside the same try, so onClose is skipped and the
			// exception is only logged.
			Thread.sleep(100);
			conn.onClose();
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE,"NIOERR--> Exception in onConnectError.",e);
		}
		try
		{
			// getResponse() can be null when no response exists yet; the NullPointerException is
			// swallowed so only this log line is lost.
			LOGGER.log(Level.INFO, "NIOERR--> onConnectError....res headers={0}",response.getResponse().getResponseHeaders());
		}
		catch(NullPointerException e)
		{
			
		}
	}

	@Override
	public void onDisconnect(HttpRequestWrapper response, int statusCode) {
		LOGGER.log(Level.INFO, "NIOERR--> onDisconnect....response={0} poolName={1}",new Object[]{response,connPool.getPoolName()});
		conn.setIsAlive(false);
		try{
			// Unlike the connect-error and read-timeout paths, this closes at once with no 100 ms
			// pause.
			conn.onClose();
		}
		catch(Exception e1)
		{
			LOGGER.log(Level.INFO,"NIOERR--> ON_CLOSE - onDisconnect");
		}
		try
		{
			LOGGER.log(Level.INFO, "NIOERR--> onDisconnect....res headers={0}",response.getResponse().getResponseHeaders());
		}
		catch(NullPointerException e)
		{
			
		}
	}

	public void onPingSent(HttpRequestWrapper response) {
		LOGGER.fine("HB_DEBUG--> onPingSent");
	}

	public void onPongReceived(HttpRequestWrapper response, byte[] pongData) {
		LOGGER.fine("HB_DEBUG--> onPongReceived");
	}

	@Override
	public void onReadTimeout(HttpRequestWrapper response) {
		LOGGER.log(Level.INFO, "NIOERR--> onReadTimeout....response={0} poolName={1}",new Object[]{response,connPool.getPoolName()});
		// Same sequence as onConnectError: mark dead, pause 100 ms, then onClose.
		conn.setIsAlive(false);
		try
		{
			Thread.sleep(100);
			conn.onClose();
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE,"NIOERR--> Exception in onReadTimeout.",e);
		}
		try
		{
			LOGGER.log(Level.INFO, "NIOERR--> onReadTimeout....res headers={0}",response.getResponse().getResponseHeaders());
		}
		catch(NullPointerException e)
		{
			
		}
	}

	/**
	 * Parses one inbound frame and dispatches on its packet type. Most handled types end with
	 * sendAck carrying the same type number, for example a notify (4) is acked as 4. Any exception
	 * thrown before sendAck means that packet gets no ack.
	 */
	public void onResponse(HttpRequestWrapper wrapper) {
		try
		{
			byte[] data  = wrapper.getResponse().getRawResponseData();
			// A frame with no raw data, or one that does not parse, is dropped silently with no
			// stats and no ack.
			if(data == null)
			{
				return;
			}
			WCPPacket packet = WCPPacketizer.getDataFromPacket(data);
			if(packet == null)
			{
				return;
			}
			if(packet.getPacketType() == 2)
			{
				// In an ack (type 2), the payload type names the kind of packet being
				// acknowledged; acks are never acked back.
				int payLoadType = packet.getPayLoadType();
				switch(payLoadType)
				{
					case 1 :
					case 6 :
					case 7 :
					case 9  :
					case 10  :
					case 13  :
							WCPStats.addWCPClientData(connPool.getServerType(),connPool.getRemoteServerType(),connPool.getPoolName(), conn.getRemoteIP(), WCPConstants.PacketType.getPacketTypeString(payLoadType), "ack_received");
							// netInTime of -1 means there is no timestamp. Otherwise RTT = now -
							// netInTime; for example, a timestamp of 1000 read at 1250 records 250
							// ms.
							if(packet.getNetInTime() != -1)
							{
								WCPStats.addWCPClientRTT(connPool.getServerType(),connPool.getRemoteServerType(),connPool.getPoolName(), conn.getRemoteIP(), WCPConstants.PacketType.getPacketTypeString(payLoadType), System.currentTimeMillis() - packet.getNetInTime());
							}
						break;
					default:
						{
							StatsDB.recordError(ComponentConstants.WCP_ENUM.getModuleCode(),ComponentConstants.WCP_ENUM.INVALID_ACK_PACKET_TYPE_RECEIVED_IN_CLIENT.getErrorCode(),1);
							WCPStats.addErrorStats("INVALID_ACK_PACKET_TYPE_RECEIVED_IN_CLIENT" ,"[packetType : "+packet.getPacketType()+ "][payloadType : "+payLoadType+"]");
							// The packet type is only turned into a name when isValidPacketType
							// allows it; otherwise the raw number is logged.
							LOGGER.info("WCPERR--> Invalid ack_packetType received. ack_packetType="+(WCPPacketTypes.isValidPacketType(payLoadType) ? WCPConstants.PacketType.getPacketTypeString(payLoadType) : payLoadType));
						}
						break;
				}
			}		
			else if(packet.getPacketType() == 4)
			{
				WCPStats.addWCPClientData(connPool.getServerType(),connPool.getRemoteServerType(),connPool.getPoolName(), conn.getRemoteIP(), "notify", "msg_received");
				// A notify carrying x-req-source-ip goes to both IDB handlers, the second one
				// getting the complete packet bytes; any other notify goes to
				// processWCPNotifyData.
				if(packet.getHeader("x-req-source-ip") != null)
				{
					connPool.processWCPIDBNotifyData(conn.getRemoteIP(), packet);
					connPool.processIDBNotifyPackets(connPool.getContext(),conn.getRemoteIP(),connPool.getPoolName(),packet.getCompletePacketData());
				}
				else
				{
					connPool.processWCPNotifyData(conn.getRemoteIP(),packet);
				}
				WCPUtil.printDebugLogs("[Notify Received]["+connPool.getPoolName()+"]["+conn.getRemoteIP()+"]["+conn.getSID()+"]["+packet.getPacketId()+"]");
				conn.sendAck(packet.getPacketId(),4);
			}
			else if(packet.getPacketType() == 3)
			{
				WCPStats.addWCPClientData(connPool.getServerType(),connPool.getRemoteServerType(),connPool.getPoolName(), conn.getRemoteIP(), "meta", "msg_received");
				connPool.processWCPMetaData(conn.getRemoteIP(),packet);
				conn.sendAck(packet.getPacketId(),3);
			}
			else if(packet.getPacketType() == 8)
			{
				WCPStats.addWCPClientData(connPool.getServerType(),connPool.getRemoteServerType(),connPool.getPoolName(), conn.getRemoteIP(), "response", "msg_received");
				// With x-req-source-ip set, the response is forwarded on the IDB path keyed by
				// that header; otherwise its reqid header matches it to a pending request in this
				// pool.
				if(packet.getHeader("x-req-source-ip") != null)
				{
					connPool.processIDBNotifyPackets(connPool.getContext(),conn.getRemoteIP(),packet.getHeader("x-req-source-ip"),packet.getCompletePacketData());
				}
				else
				{
					String id = packet.getHeaderAsTable().get("reqid");
					connPool.receiveResponse(id,packet);
				}
				conn.sendAck(packet.getPacketId(),8);
			}
			else if(packet.getPacketType() == 5)
			{
				WCPStats.addWCPClientData(connPool.getServerType(),connPool.getRemoteServerType(),connPool.getPoolName(), conn.getRemoteIP(), "control", "msg_received");
				int controlType = packet.getPayLoadType();
				// A control type of -1 counts as invalid: it is recorded and logged but not acked.
				if(controlType != -1)
				{
					LOGGER.info("HB--> Control Packet Received. clusterName="+DC.getCluster()+" remoteServerType="+connPool.getRemoteServerType()+" poolName="+connPool.getPoolName()+" remoteIp="+conn.getRemoteIP()+ "sid="+conn.getSID()+" controlType="+WCPConstants.CONTROL.getName(controlType));
					conn.processControlPacket(controlType);
					conn.sendAck(packet.getPacketId(),5);
				}
				else
				{
					StatsDB.recordError(ComponentConstants.WCP_ENUM.getModuleCode(),ComponentConstants.WCP_ENUM.INVALID_CONTROL_TYPE_RECEIVED.getErrorCode(),1);
					LOGGER.info("HB--> Wrong ControlType Came. controlType="+controlType);
				}
			}
			else if(packet.getPacketType() == 10)
			{
				WCPStats.addWCPClientData(connPool.getServerType(),connPool.getRemoteServerType(),connPool.getPoolName(), conn.getRemoteIP(), "idb-cb-data", "msg_received");
				// The target pool name and remote IP for the nested packet come from the outer
				// packet's headers, not from this connection.
				String poolName = packet.getHeader("x-req-source-pn");
				String remoteIp = packet.getHeader("x-req-remote-ip");
				// the payload carries a nested callback packet
				WCPPacket cbPacket = WCPPacketizer.getDataFromPacket(packet.getPayLoadData());
				if(cbPacket == null)
				{
					LOGGER.info("Invalid IDB-CB Packet received. Nested payload could not be parsed.");
					StatsDB.recordError(ComponentConstants.WCP_ENUM.getModuleCode(),ComponentConstants.WCP_ENUM.INVALID_IDB_CB_PACKET_TYPE_RECEIVED.getErrorCode(),1);
					// The outer packet is still acked when its nested payload does not parse, just
					// as it is for an unknown nested type.
					conn.sendAck(packet.getPacketId(),10);
					return;
				}
				switch(cbPacket.getPacketType())
				{
					case 8 :
						String id = cbPacket.getHeaderAsTable().get("reqid");
						WCPDispatcher.receiveResponse(poolName, id, cbPacket); 
						WCPUtil.printDebugLogs("[IDB-CB Response Received]["+poolName+"]["+remoteIp+"]["+conn.getSID()+"]["+id+"]");
						break;
					case 13 :
						// The nested notify payload is decoded as UTF-8 before it is handed to the
						// dispatcher.
						WCPDispatcher.processNotifyPackets(poolName, remoteIp, new String(cbPacket.getPayLoadData(),"UTF-8")); 
						break;
					default:
						LOGGER.info("Invalid IDB-CB Packet received. packetType="+WCPConstants.PacketType.getPacketTypeString(cbPacket.getPacketType()));
						StatsDB.recordError(ComponentConstants.WCP_ENUM.getModuleCode(),ComponentConstants.WCP_ENUM.INVALID_IDB_CB_PACKET_TYPE_RECEIVED.getErrorCode(),1);
						break;
				}
				conn.sendAck(packet.getPacketId(),10);
			}
			else if(packet.getPacketType() == 13)
			{
				WCPStats.addWCPClientData(connPool.getServerType(),connPool.getRemoteServerType(),connPool.getPoolName(), conn.getRemoteIP(), "idb-cb-notify", "msg_received");
				connPool.processWCPIDBNotifyData(conn.getRemoteIP(), packet);
				WCPUtil.printDebugLogs("[IDBCBNotify Received]["+connPool.getPoolName()+"]["+conn.getRemoteIP()+"]["+conn.getSID()+"]["+packet.getPacketId()+"]");
				conn.sendAck(packet.getPacketId(),13);
			}
			else
			{	
				// Unknown packet types are recorded and logged but not acked.
				StatsDB.recordError(ComponentConstants.WCP_ENUM.getModuleCode(),ComponentConstants.WCP_ENUM.INVALID_PACKET_TYPE_RECEIVED_IN_CLIENT.getErrorCode(),1);
				WCPStats.addErrorStats("INVALID_PACKET_TYPE_RECEIVED_IN_CLIENT" ,"[packetType : "+packet.getPacketType()+"]");
				LOGGER.info("WCPERR--> Invalid packetType received. packetType="+(WCPPacketTypes.isValidPacketType(packet.getPacketType()) ? WCPConstants.PacketType.getPacketTypeString(packet.getPacketType()) : packet.getPacketType()));
			}
		}
		catch(Exception ex)
		{
			// The log carries pool, remote IP and session id so a failed frame can be traced to
			// its connection.
			LOGGER.log(Level.SEVERE, "[Exception - WCPNIOListener.onMessage]["+connPool.getPoolName()+"]["+conn.getRemoteIP()+"]["+conn.getSID()+"]", ex);
		}
	}
	
	/**
	 * Expects id in the form cluster@ip@sid@reqid. For example, "c1@h1@s9@42" looks up the future
	 * for "42". An id with fewer than four parts throws ArrayIndexOutOfBoundsException, which is
	 * caught and logged.
	 */
	private void handleResponse(String id,WCPPacket packet)
	{
		try
		{
			if(packet.getPacketType() == 8)
			{
				String splt[] = id.split("@");
				String clusterName = splt[0];
				String ip = splt[1];
				String sid = splt[2];
				String reqid = splt[3];
				// Removing the future means a second response with the same reqid finds nothing
				// and takes the "No WCPFutureObject" log path.
				WCPFuture future = connPool.removeWCPFutureObj(reqid);
				if(future != null)
				{
					String data = new String(packet.getPayLoadData(),"UTF-8");
					// The UTF-8 payload is deserialized into a Hashtable, which becomes the
					// WCPResponse handed to the waiting future.
					Hashtable ht = (Hashtable)HttpDataWraper.getObject(data);
					WCPResponse res = new WCPResponse(ht);
					future.setResponse(res);
				}
				else
				{
					LOGGER.info("[WCP][No WCPFutureObject]["+connPool.getPoolName()+"]["+clusterName+"]["+ip+"]["+sid+"]["+reqid+"]");
				}
			}
			else
			{
				LOGGER.warning("Invalid packet inside WCPResponse Handler; packettype="+packet.getPacketType() +" ConnPool="+connPool.getPoolName());
			}
		}
		catch(Exception ex)
		{
			LOGGER.log(Level.SEVERE, "WCPERR--> Error while executing WCPReponse inside connPool="+connPool.getPoolName(), ex);
		}
		
	}

	public void onResponseError(HttpRequestWrapper response) {
		LOGGER.log(Level.INFO, "NIOERR--> onResponseError....response={0} poolName={1}",new Object[]{response,connPool.getPoolName()});
		conn.setIsAlive(false);
		try
		{
			// Uses conn.close(), not onClose() as the other failure callbacks do, and does not
			// pause first.
			conn.close();
		}
		catch(Exception e1)
		{
			LOGGER.log(Level.INFO,"NIOERR--> ON_CLOSE - onResponseError");
		}
		try
		{
			LOGGER.log(Level.INFO, "NIOERR--> onResponseError - res code : {0}",response.getResponse().getResponseCode());
			LOGGER.log(Level.INFO, "NIOERR--> onResponseError - res message : {0}",response.getResponse().getResponseMessage());
		}
		catch(NullPointerException e)
		{
		}
	}

		

	public void onSubmit(HttpRequestWrapper response) {
		LOGGER.log(Level.INFO, "HB-->onSubmit....response={0} poolName={1}",new Object[]{response,connPool.getPoolName()});
	  try
	  {
		  LOGGER.log(Level.INFO, "HB--> onSubmit....res headers={0}",response.getResponse().getResponseHeaders());
	  }
	  catch(NullPointerException e)
	  {
	  }
	}

	/**
	 * Only logs; unlike the other error callbacks it neither marks the connection dead nor closes
	 * it.
	 */
	public void onSubmitError(HttpRequestWrapper response) {
	 LOGGER.log(Level.INFO, "NIOERR--> onSubmitError....response={0} poolName={1}",new Object[]{response,connPool.getPoolName()});
	  try
	  {
		  LOGGER.log(Level.INFO, "NIOERR--> onSubmitError....res headers={0}",response.getResponse().getResponseHeaders());
	  }
	  catch(NullPointerException e)
	  {
	  }
	}

	@Override
	public void onWSUpgrade(HttpRequestWrapper response) {
		try
		{
			HttpResponse response1 = response.getResponse();
			LOGGER.log(Level.INFO, "HB--> Connection Established....res headers={0}",response1.getResponseHeaders());
			if((response1.isResponseHeaderContains("x-wcp-initialised") && "false".equals(response1.getResponseHeader("x-wcp-initialised")))){
				LOGGER.log(Level.WARNING,"WCPSessionManager is not initialised in Server. poolName={0} destServerType={1}, destClusterName={2} remoteIp={3}",new Object[]{conn.getPoolName(),conn.getRemoteServerType(),conn.getRemoteClusterName(),conn.getRemoteIP()});
				closeConnection();
				return;
			}
			else if((response1.isResponseHeaderContains("x-datastream-paused") && "true".equals(response1.getResponseHeader("x-datastream-paused")))){
				LOGGER.log(Level.WARNING,"NIO--> Data Stream is paused. poolName={0} destServerType={1}, destClusterName={2} remoteIp={3}",new Object[]{conn.getPoolName(),conn.getRemoteServerType(),conn.getRemoteClusterName(),conn.getRemoteIP()});
				closeConnection();
				return;
			}
		}
		catch(NullPointerException e){
			LOGGER.log(Level.SEVERE, "Exception in NIO - onWSUpgrade", e);
		}
	    LOGGER.log(Level.INFO, "HB--> Connection Established...response={0} poolName={1}",new Object[]{response,connPool.getPoolName()});
		conn.onConnect();
	}
	
	@Override
	public void onWriteRefill(HttpRequestWrapper response) {
	}
	
	/**
	 * Calls onClose without setIsAlive(false), so closing here leaves the alive flag as it was.
	 */
	private void closeConnection()
	{
		try
		{
			conn.onClose();
		}   
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE,"Exception while closeing nio connection", e);
		}
	}


	

}
