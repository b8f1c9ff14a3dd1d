package com.zoho.wms.asyncweb.server;

import com.zoho.wms.asyncweb.server.asynclogs.AsyncLogger;
import com.zoho.wms.asyncweb.server.http.HttpServlet;
import com.zoho.wms.asyncweb.server.http.WebSocket;
import com.zoho.wms.asyncweb.server.utc.http.UTCRequest;
import com.zoho.wms.asyncweb.server.utc.http.UTCResponse;

import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

/**
 * One web application: its settings and its servlets by request URL. In the engine's conf file a
 * key that starts with "/" is a URL and its value the servlet class (a WebSocket or an
 * HttpServlet, with a public no-argument constructor).
 */
public abstract class AbstractWebEngine {

	private static AsyncLogger logger = new AsyncLogger(AbstractWebEngine.class.getName());

	private final String appName;
	private final WebEngineConf conf;
	private final Properties engineConf;
	private final Hashtable<String, Class<?>> servletMap = new Hashtable<String, Class<?>>();

	protected AbstractWebEngine(String appName, Properties props) throws Exception {
		this.appName = appName;
		this.conf = new WebEngineConf(props);
		this.engineConf = (Properties) props.clone();
		for (String key : props.stringPropertyNames()) {
			if (!key.startsWith("/")) {
				continue;
			}
			Class<?> cls = Class.forName(props.getProperty(key).trim());
			if (!WebSocket.class.isAssignableFrom(cls) && !HttpServlet.class.isAssignableFrom(cls)) {
				throw new IllegalArgumentException("Servlet " + cls.getName() + " of " + appName + key + " is neither a WebSocket nor an HttpServlet");
			}
			servletMap.put(key, cls);
		}
		logger.log(Level.INFO, "Engine " + appName + " serves " + servletMap.keySet(), AbstractWebEngine.class.getName(), "loadServlets");
	}

	public String getAppName() {
		return appName;
	}

	public WebEngineConf getWebEngineConf() {
		return conf;
	}

	/** A copy of the engine's conf file as loaded: its settings and its URL = servlet entries. */
	public Properties getEngineConf() {
		return (Properties) engineConf.clone();
	}

	public boolean isWSServletThreadSafe() {
		return conf.isWSServletThreadSafe();
	}

	/**
	 * The engine's check of a request that a UTC front node forwards (run before the UTC servlet):
	 * it must keep to the limits this server sets for its own clients, the
	 * header size (ConfManager.getMaxHeaderSize, names and values with ": " and CRLF) and the body
	 * size (ConfManager.getMaxBodySize). False refuses it.
	 */
	public boolean doUTCFilter(UTCRequest req, UTCResponse res) {
		long headerSize = 0;
		for (Map.Entry<String, String> header : req.getHeaders().entrySet()) {
			headerSize += header.getKey().length() + header.getValue().length() + 4;
		}
		if (headerSize > ConfManager.getMaxHeaderSize()) {
			logger.log(Level.INFO, "UTC request to " + appName + req.getRequestURL() + " refused: headers of " + headerSize + " bytes", AbstractWebEngine.class.getName(), "doUTCFilter");
			return false;
		}
		if (req.getBody() != null && req.getBody().length > ConfManager.getMaxBodySize()) {
			logger.log(Level.INFO, "UTC request to " + appName + req.getRequestURL() + " refused: body of " + req.getBody().length + " bytes", AbstractWebEngine.class.getName(), "doUTCFilter");
			return false;
		}
		return true;
	}

	/**
	 * A new servlet instance for the URL, or null when the URL has no servlet. Each call gives its
	 * own instance, because a WebSocket servlet holds the request and response of its connection.
	 */
	public Object getServlet(String url) {
		Class<?> cls = url == null ? null : servletMap.get(url);
		if (cls == null) {
			return null;
		}
		try {
			return cls.getDeclaredConstructor().newInstance();
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Unable to create servlet " + cls.getName() + " for " + url, AbstractWebEngine.class.getName(), "getServlet", ex);
			return null;
		}
	}
}
