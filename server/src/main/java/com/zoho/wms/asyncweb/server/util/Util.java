package com.zoho.wms.asyncweb.server.util;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Util {

	private static Logger logger = Logger.getLogger(Util.class.getName());

	/**
	 * A pool never gets fewer threads at most than it keeps at least.
	 */
	public static int getMaxThreadCount(int maxThreads, int coreThreads) {
		return Math.max(maxThreads, coreThreads);
	}

	/**
	 * The queue backlog at which a pool adds threads beyond its core. An unset (zero or negative)
	 * limit means the pool's maximum thread count.
	 */
	public static int getMaxThreadCreationLimit(int limit, int maxThreads) {
		return limit > 0 ? limit : maxThreads;
	}

	/**
	 * Null when the file is missing or unreadable, so callers can tell "no file" from "empty file".
	 */
	public static Properties getProperties(String file) {
		try (InputStream in = new FileInputStream(file)) {
			Properties props = new Properties();
			props.load(in);
			return props;
		} catch (Exception ex) {
			logger.log(Level.FINE, "Unable to load conf file " + file, ex);
			return null;
		}
	}
}
