package com.zoho.wms.asyncweb.server;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Protocol connections (WebSocket, HTTP/2) by connection id, so that work queued by id finds its
 * connection when it runs.
 */
public class ConnectionManager {

	private static ConcurrentHashMap<String, ProtocolConnection> connectionMap = new ConcurrentHashMap<String, ProtocolConnection>();

	public static void addConnection(String connId, ProtocolConnection conn) {
		connectionMap.put(connId, conn);
	}

	public static ProtocolConnection getConnection(String connId) {
		return connId == null ? null : connectionMap.get(connId);
	}

	public static ProtocolConnection removeConnection(String connId) {
		return connectionMap.remove(connId);
	}

	/**
	 * The live map: callers that filter it must expect entries to come and go while they walk it.
	 */
	public static ConcurrentHashMap<String, ProtocolConnection> getConnectionMap() {
		return connectionMap;
	}
}
