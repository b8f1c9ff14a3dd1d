package com.zoho.wms.asyncweb.server.utc.framework;

import com.adventnet.wms.servercommon.components.net.WCPConnPoolConfig;
import com.adventnet.wms.servercommon.components.net.WCPDispatcher;
import com.adventnet.wms.servercommon.dc.DC;
import com.zoho.wms.asyncweb.server.ConfManager;
import com.zoho.wms.asyncweb.server.utc.constants.UTCConstants;

import java.io.File;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The start of UTC from conf/utc.properties, after WCP: the servlets of conf/utcservlets.properties,
 * UTCNListener for the context of the front nodes' pools (their clients' data), and the pools
 * qtoutcdispatcher (response operations) and psqutcdispatcher (pushed messages) to the front
 * nodes' cluster. The front nodes' WCP requests reach UTCHttpWCPServlet / UTCWSWCPServlet through
 * conf/wcpservlet.properties.
 */
public class UTCInitializer {

	private static Logger logger = Logger.getLogger(UTCInitializer.class.getName());

	private static final String POOLNAME_Q_UTC = "qtoutcdispatcher";

	/**
	 * False, with nothing started, when conf/utc.properties is not there or does not say
	 * enabled=true. Keys: frontcluster (the
	 * front nodes' cluster; in a grid their addresses come from the admin server), frontseeds
	 * (standalone: their addresses, comma list) and frontport (their WCP port), listenercontext
	 * and poolcontext (the WCP contexts of the two directions).
	 */
	public static synchronized boolean initialize(String serverHome) throws Exception {
		Properties conf = ConfManager.getProperties(serverHome + File.separator + "conf" + File.separator + "utc.properties");
		if (conf == null || !Boolean.parseBoolean(conf.getProperty("enabled", "false").trim())) {
			return false;
		}
		if (!WCPDispatcher.isInitialised()) {
			throw new IllegalStateException("UTC (conf/utc.properties) needs WCP (conf/wcpprops.properties)");
		}
		String cluster = conf.getProperty("frontcluster", "").trim();
		if (cluster.isEmpty()) {
			throw new IllegalStateException("conf/utc.properties needs frontcluster");
		}
		UTCClientManager.loadServlet();
		String listenerContext = conf.getProperty("listenercontext", "utc").trim();
		WCPDispatcher.registerListener(listenerContext, new UTCNListener());
		String seeds = conf.getProperty("frontseeds");
		String port = conf.getProperty("frontport");
		for (String pool : new String[]{POOLNAME_Q_UTC, UTCConstants.POOLNAME_PSQ_UTC}) {
			WCPConnPoolConfig poolConf = new WCPConnPoolConfig(pool, DC.getServertype(), UTCConstants.UTC_SERVERTYPE, cluster)
					.setContext(conf.getProperty("poolcontext", "utcresponse").trim());
			if (seeds != null && !seeds.trim().isEmpty()) {
				Hashtable<String, String> seedsMap = new Hashtable<String, String>();
				for (String ip : seeds.split(",")) {
					if (!ip.trim().isEmpty()) {
						seedsMap.put(ip.trim(), String.valueOf(seedsMap.size() + 1));
					}
				}
				poolConf.setSeedsMap(seedsMap);
			}
			if (port != null && !port.trim().isEmpty()) {
				poolConf.setPort(Integer.parseInt(port.trim()));
			}
			poolConf.create();
		}
		logger.log(Level.INFO, "UTC started: front cluster={0} seeds={1} listener context={2}", new Object[]{cluster, seeds, listenerContext});
		return true;
	}
}
