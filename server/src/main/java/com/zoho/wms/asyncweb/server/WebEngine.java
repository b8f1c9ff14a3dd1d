package com.zoho.wms.asyncweb.server;

import com.zoho.wms.asyncweb.server.asynclogs.AsyncLogger;

import java.io.File;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

/**
 * The web engines of this server, by application name and by port. <server.home>/conf/webengine.properties
 * names them as "appname=port[,port...]"; each one's settings and servlets come from
 * <server.home>/conf/webengine/<appname>.properties.
 */
public class WebEngine extends AbstractWebEngine {

	private static AsyncLogger logger = new AsyncLogger(WebEngine.class.getName());

	private static ConcurrentHashMap<String, AbstractWebEngine> engineMap = new ConcurrentHashMap<String, AbstractWebEngine>();
	private static ConcurrentHashMap<Integer, AbstractWebEngine> portEngineMap = new ConcurrentHashMap<Integer, AbstractWebEngine>();

	public WebEngine(String appName, Properties props) throws Exception {
		super(appName, props);
	}

	/**
	 * Loads every engine the conf names. A port given to two engines is an error, and so is a
	 * missing engine file: the server must not start half-configured.
	 */
	public static void loadEngineMap() throws Exception {
		String confDir = ConfManager.getServerHome() + File.separator + "conf";
		Properties engines = ConfManager.getProperties(confDir + File.separator + "webengine.properties");
		if (engines == null) {
			throw new IllegalStateException("No " + confDir + File.separator + "webengine.properties");
		}
		for (String appName : engines.stringPropertyNames()) {
			String engineFile = confDir + File.separator + "webengine" + File.separator + appName + ".properties";
			Properties props = ConfManager.getProperties(engineFile);
			if (props == null) {
				throw new IllegalStateException("No conf file " + engineFile + " for engine " + appName);
			}
			AbstractWebEngine engine = new WebEngine(appName, props);
			engineMap.put(appName, engine);
			for (String port : engines.getProperty(appName).split(",")) {
				if (port.trim().isEmpty()) {
					continue;
				}
				AbstractWebEngine old = portEngineMap.putIfAbsent(Integer.parseInt(port.trim()), engine);
				if (old != null) {
					throw new IllegalStateException("Port " + port.trim() + " is given to both " + old.getAppName() + " and " + appName);
				}
			}
			logger.log(Level.INFO, "Engine " + appName + " loaded for ports " + engines.getProperty(appName), WebEngine.class.getName(), "loadEngineMap");
		}
	}

	public static AbstractWebEngine getEngineByAppName(String appName) {
		return appName == null ? null : engineMap.get(appName);
	}

	public static AbstractWebEngine getEngineByPort(int port) {
		return portEngineMap.get(port);
	}

	public static Set<String> getAppNames() {
		return engineMap.keySet();
	}

	public static Set<Integer> getPorts() {
		return portEngineMap.keySet();
	}
}
