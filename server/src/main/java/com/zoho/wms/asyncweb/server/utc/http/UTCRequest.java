package com.zoho.wms.asyncweb.server.utc.http;

import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.common.WmsEvent;
import com.adventnet.wms.servercommon.components.net.servlet.WCPRequest;

import java.util.Base64;
import java.util.Hashtable;
import java.util.Map;

/**
 * The request of a client whose real connection a UTC front node holds. The front node builds it
 * from the client's request and sends getUTCRequestEvent with the forwarded request; this server
 * rebuilds it with getUTCRequestObj. Header names are kept and looked up in lower case. The body
 * travels Base64-encoded, so binary bodies arrive unchanged.
 */
public class UTCRequest {

	private String engineName = null;
	private String reqType = null;
	private String reqUrl = null;
	private String remoteAddr = null;
	private Hashtable<String, String> headers = new Hashtable<String, String>();
	private Hashtable<String, String> params = new Hashtable<String, String>();
	private byte[] body = null;
	private WCPRequest wcpreq = null;

	/**
	 * engineName is the web engine (app) of this server whose UTC filter checks the request.
	 * headers and params may be null; a null value in them is left out.
	 */
	public UTCRequest(String engineName, String reqType, String reqUrl, String remoteAddr, Map headers, Map params, byte[] body) {
		this.engineName = engineName;
		this.reqType = reqType;
		this.reqUrl = reqUrl;
		this.remoteAddr = remoteAddr;
		copy(headers, this.headers, true);
		copy(params, this.params, false);
		this.body = body;
	}

	private static void copy(Map from, Hashtable<String, String> to, boolean lowerKeys) {
		if (from == null) {
			return;
		}
		for (Object key : from.keySet()) {
			Object value = from.get(key);
			if (key != null && value != null) {
				to.put(lowerKeys ? key.toString().toLowerCase() : key.toString(), value.toString());
			}
		}
	}

	/**
	 * The event form of this request, which getUTCRequestObj turns back into a request.
	 */
	public WmsEvent getUTCRequestEvent() {
		WmsEvent event = new WmsEvent();
		if (engineName != null) {
			event.putData("enginename", engineName);
		}
		if (reqType != null) {
			event.putData("reqtype", reqType);
		}
		if (reqUrl != null) {
			event.putData("requrl", reqUrl);
		}
		if (remoteAddr != null) {
			event.putData("remoteaddr", remoteAddr);
		}
		event.putData("headers", HttpDataWraper.getString(headers));
		event.putData("params", HttpDataWraper.getString(params));
		if (body != null) {
			event.putData("body", Base64.getEncoder().encodeToString(body));
		}
		return event;
	}

	public static UTCRequest getUTCRequestObj(WmsEvent event) {
		String encodedBody = event.getDataAsString("body");
		return new UTCRequest(event.getDataAsString("enginename"), event.getDataAsString("reqtype"), event.getDataAsString("requrl"),
				event.getDataAsString("remoteaddr"), (Map) HttpDataWraper.getObject(event.getDataAsString("headers")),
				(Map) HttpDataWraper.getObject(event.getDataAsString("params")), encodedBody == null ? null : Base64.getDecoder().decode(encodedBody));
	}

	public String getEngineName() {
		return engineName;
	}

	public String getRequestType() {
		return reqType;
	}

	public String getRequestURL() {
		return reqUrl;
	}

	public String getHeader(String name) {
		return headers.get(name.toLowerCase());
	}

	public Hashtable<String, String> getHeaders() {
		return headers;
	}

	public String getParameter(String name) {
		return params.get(name);
	}

	/** The request body, or null when the request has none. */
	public byte[] getBody() {
		return body;
	}

	public void setWCPRequest(WCPRequest wcpreq) {
		this.wcpreq = wcpreq;
	}
}
