package com.zoho.wms.asyncweb.server;

import com.zoho.wms.asyncweb.server.util.Util;

import java.io.File;
import java.util.HashSet;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Settings of the web server, read once from <server.home>/conf/awsadapterconf.properties. A
 * setting missing from the file (or a missing file) takes the default written beside its getter.
 * No getter throws: the static initialisers of the server classes call them.
 */
public class ConfManager {

	private static Logger logger = Logger.getLogger(ConfManager.class.getName());

	private static final String serverHome = System.getProperty("server.home");
	private static Properties conf = new Properties();
	private static HashSet<Integer> sslPorts = new HashSet<Integer>();

	static {
		loadAppConf();
	}

	private static void loadAppConf() {
		String file = serverHome + File.separator + "conf" + File.separator + "awsadapterconf.properties";
		Properties props = Util.getProperties(file);
		if (props != null) {
			conf = props;
			logger.info("AWS conf loaded from " + file);
		} else {
			logger.warning("AWS conf " + file + " not found, using the defaults");
		}
		for (String port : conf.getProperty("sslports", "").split(",")) {
			if (!port.trim().isEmpty()) {
				try {
					sslPorts.add(Integer.parseInt(port.trim()));
				} catch (NumberFormatException ex) {
					logger.log(Level.WARNING, "AWS conf sslports entry " + port + " is not a number, skipped");
				}
			}
		}
	}

	private static int getInt(String key, int def) {
		String value = conf.getProperty(key);
		if (value == null || value.trim().isEmpty()) {
			return def;
		}
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException ex) {
			logger.log(Level.WARNING, "AWS conf " + key + "=" + value + " is not a number, using " + def);
			return def;
		}
	}

	private static boolean getBoolean(String key, boolean def) {
		String value = conf.getProperty(key);
		return (value == null || value.trim().isEmpty()) ? def : Boolean.parseBoolean(value.trim());
	}

	public static String getServerHome() {
		return serverHome;
	}

	public static Properties getProperties(String file) {
		return Util.getProperties(file);
	}

	/** A copy of the adapter conf as loaded, with the changes made since through the admin commands. */
	public static Properties getAdapterConf() {
		Properties copy = new Properties();
		copy.putAll(conf);
		return copy;
	}

	/** Changes one setting; the getters read it from then on (the file is not written). */
	public static void setAdapterConf(String key, String value) {
		conf.setProperty(key, value);
	}

	/** Removes one setting, so its getter gives the default again; false when it was not set. */
	public static boolean removeAdapterConf(String key) {
		return conf.remove(key) != null;
	}

	/** Address the ports bind to; null (unset) binds every interface. */
	public static String getBindAddress() {
		String value = conf.getProperty("bindaddress");
		return (value == null || value.trim().isEmpty()) ? null : value.trim();
	}

	public static boolean isSSLPort(int port) {
		return sslPorts.contains(port);
	}

	public static int getProtocolDataProcessorCorePoolSize() {
		return getInt("protocoldataprocessor.core", 4);
	}

	public static int getProtocolDataProcessorMaxPoolSize() {
		return getInt("protocoldataprocessor.max", 16);
	}

	public static int getProtocolDataProcessorThreadCreationLimit() {
		return getInt("protocoldataprocessor.threadcreationlimit", 100);
	}

	public static int getAsyncRequestProcessorCorePoolSize() {
		return getInt("asyncrequestprocessor.core", 4);
	}

	public static int getAsyncRequestProcessorMaxPoolSize() {
		return getInt("asyncrequestprocessor.max", 32);
	}

	public static int getAsyncRequestProcessorThreadCreationLimit() {
		return getInt("asyncrequestprocessor.threadcreationlimit", 100);
	}

	public static int getUTCReqProcessorCount() {
		return getInt("utc.requestprocessor.core", 2);
	}

	public static int getUTCReqMaxProcessorCount() {
		return getInt("utc.requestprocessor.max", 8);
	}

	public static int getUTCReqProcessorMaxThreadCreationLimit() {
		return getInt("utc.requestprocessor.threadcreationlimit", 100);
	}

	public static int getUTCDataProcessorCount() {
		return getInt("utc.dataprocessor.core", 2);
	}

	public static int getUTCDataMaxProcessorCount() {
		return getInt("utc.dataprocessor.max", 8);
	}

	public static int getUTCDataProcessorMaxThreadCreationLimit() {
		return getInt("utc.dataprocessor.threadcreationlimit", 100);
	}

	/** Idle time (ms) after which a UTC servlet instance is dropped; never below one second. */
	public static long getUTCClientSessionTime() {
		return Math.max(1000, getInt("utc.clientsessiontime", 1800000));
	}

	/** When true, a ping is not answered with a pong automatically. */
	public static boolean discardPingResponse() {
		return getBoolean("discardpingresponse", false);
	}

	/** When true (and the engine agrees), WebSocket messages reach a servlet from several threads at once. */
	public static boolean isWSServletThreadSafe() {
		return getBoolean("wsservletthreadsafe", false);
	}

	/** When true (and the engine agrees), WebSocket frames are parsed on the frame processor pool. */
	public static boolean isAsyncFrameProcEnabled() {
		return getBoolean("asyncframeprocessing", false);
	}

	public static boolean isWebSocketCompressionEnabled() {
		return getBoolean("wscompression", true);
	}

	/** Bytes that may wait unwritten for one client before further writes are refused. */
	public static int getWriteLimit() {
		return getInt("writelimit", 8 * 1024 * 1024);
	}

	public static int getMaxHeaderSize() {
		return getInt("maxheadersize", 16 * 1024);
	}

	/** Bytes read from a socket at a time; also the first size of a WebSocket frame buffer. */
	public static int getReadLimit() {
		return Math.max(1024, getInt("readlimit", 16 * 1024));
	}

	/** Largest WebSocket frame (after inflating) a client may send. */
	public static int getMaxDataPerWSRead() {
		return Math.max(getReadLimit(), getInt("maxdataperwsread", 4 * 1024 * 1024));
	}

	/** Bytes handed to the socket per write call. */
	public static int getMaxDataPerWrite() {
		return Math.max(1024, getInt("maxdataperwrite", 64 * 1024));
	}

	/** Socket send buffer size; 0 keeps the system's. */
	public static int getWriteCapacity() {
		return getInt("writecapacity", 0);
	}

	/** When true, writes are left to the selector thread instead of being tried at once. */
	public static boolean isWriteDataInQueueEnabled() {
		return getBoolean("writedatainqueue", false);
	}

	/** Reads in a row that may bring nothing before the socket is taken as dead. */
	public static int getMaxZeroReadCount() {
		return getInt("maxzeroreadcount", 50);
	}

	public static int getMaxBodySize() {
		return getInt("maxbodysize", 10 * 1024 * 1024);
	}

	/** Time (ms) within which a request must arrive in full. */
	public static long getRequestTimeout() {
		return getInt("requesttimeout", 60000);
	}

	/** Time (ms) an idle kept-alive connection waits for its next request. */
	public static long getKeepAliveTimeout() {
		return getInt("keepalivetimeout", 30000);
	}

	/** Time (ms) a WebSocket may stay silent before it is closed; 0 never closes it. */
	public static long getWSHeartBeatTimeout() {
		return getInt("wsheartbeattimeout", 0);
	}
}
