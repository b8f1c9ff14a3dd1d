package com.zoho.wms.asyncweb.server.http;

import com.zoho.wms.asyncweb.server.ConfManager;

import java.util.HashMap;

/**
 * The request a servlet sees. Header names are looked up in lower case. For a WebSocket upgrade it
 * also tells whether permessage-deflate (RFC 7692) was agreed: when the server allows compression
 * and the client offers it with parameters this server can keep. The server's deflater always uses
 * a 15-bit window, so an offer that asks for a smaller server window is declined.
 */
public class HttpRequest {

	private final String connId;
	private final String reqType;
	private final String reqUrl;
	private final String rawUrl;
	private final String ipaddr;
	private final HashMap headerMap;
	private final HashMap paramsMap;
	private final HttpStream httpstream;
	private final String engineName;
	private HashMap<String, String> compressionDetails = null;
	private volatile int state = 0;

	public HttpRequest(String connId, String reqType, String reqUrl, String rawUrl, String version, String ipaddr, HashMap headerMap, HashMap originalHeaderMap, HashMap paramsMap, HttpStream httpstream, int localport, String scheme, String engineName, String statsUrl) {
		this.connId = connId;
		this.reqType = reqType;
		this.reqUrl = reqUrl;
		this.rawUrl = rawUrl;
		this.ipaddr = ipaddr;
		this.headerMap = headerMap != null ? headerMap : new HashMap();
		this.paramsMap = paramsMap != null ? paramsMap : new HashMap();
		this.httpstream = httpstream;
		this.engineName = engineName;
		if (ConfManager.isWebSocketCompressionEnabled()) {
			compressionDetails = negotiateDeflate(getHeader("sec-websocket-extensions"));
		}
	}

	/**
	 * The parameters of the first permessage-deflate offer this server can accept, or null.
	 */
	private static HashMap<String, String> negotiateDeflate(String extensions) {
		if (extensions == null) {
			return null;
		}
		for (String offer : extensions.split(",")) {
			String[] parts = offer.split(";");
			if (!"permessage-deflate".equalsIgnoreCase(parts[0].trim())) {
				continue;
			}
			HashMap<String, String> details = new HashMap<String, String>();
			for (int i = 1; i < parts.length; i++) {
				String[] kv = parts[i].split("=", 2);
				details.put(kv[0].trim().toLowerCase(), kv.length == 2 ? kv[1].trim().replace("\"", "") : "");
			}
			String serverBits = details.get("server_max_window_bits");
			if (serverBits != null && !"15".equals(serverBits)) {
				continue;
			}
			return details;
		}
		return null;
	}

	public String getConnectionId() {
		return connId;
	}

	public String getRequestType() {
		return reqType;
	}

	public String getRequestURL() {
		return reqUrl;
	}

	public String getRawRequestURL() {
		return rawUrl;
	}

	public String getRemoteAddr() {
		return ipaddr;
	}

	public String getHeader(String name) {
		return (String) headerMap.get(name.toLowerCase());
	}

	public String getParameter(String name) {
		return (String) paramsMap.get(name);
	}

	public HashMap getParameterMap() {
		return paramsMap;
	}

	public String getEngineName() {
		return engineName;
	}

	/** The request body, or null when the request has none. */
	public HttpStream getHttpStream() {
		return httpstream;
	}

	public boolean isCompressionEnabled() {
		return compressionDetails != null;
	}

	public HashMap getCompressionDetails() {
		return compressionDetails;
	}

	/** The connection's last notified state (12 handshake, -1 data, 20 ping, 21 pong, 14 end...). */
	public void setState(int state) {
		this.state = state;
	}

	public int getState() {
		return state;
	}
}
