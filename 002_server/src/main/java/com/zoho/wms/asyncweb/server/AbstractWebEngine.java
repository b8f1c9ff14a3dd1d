package com.zoho.wms.asyncweb.server;

import com.zoho.wms.asyncweb.server.asynclogs.AsyncLogger;
import com.zoho.wms.asyncweb.server.http.HttpServlet;
import com.zoho.wms.asyncweb.server.http.WebSocket;

import java.util.Hashtable;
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
	private final Hashtable<String, Class<?>> servletMap = new Hashtable<String, Class<?>>();

	protected AbstractWebEngine(String appName, Properties props) throws Exception {
		this.appName = appName;
		this.conf = new WebEngineConf(props);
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

	public boolean isWSServletThreadSafe() {
		return conf.isWSServletThreadSafe();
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
