package com.zoho.wms.asyncweb.server;

import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Accepted sockets by client id. A client is here from accept until it is closed.
 */
public class ClientManager {

	private static ConcurrentHashMap<String, AsyncWebClient> clientMap = new ConcurrentHashMap<String, AsyncWebClient>();

	public static void addClient(AsyncWebClient client) {
		clientMap.put(client.getClientId(), client);
	}

	public static AsyncWebClient getClient(String clientId) {
		return clientId == null ? null : clientMap.get(clientId);
	}

	public static void removeClient(String clientId) {
		clientMap.remove(clientId);
	}

	public static Collection<AsyncWebClient> getClients() {
		return clientMap.values();
	}
}
