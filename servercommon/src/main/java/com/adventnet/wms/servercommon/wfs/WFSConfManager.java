package com.adventnet.wms.servercommon.wfs;

import com.adventnet.wms.servercommon.util.FileUtil;

import java.io.File;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * WFS settings, read from &lt;server.dir&gt;/conf/wfs.conf (server.dir is set to server.home by
 * the callers of WFS.initialize; server.home is used when it is not) and changed at run time by
 * the WFS.update* methods:
 * <ul>
 * <li>keyspace: the Cassandra keyspace of the WFS tables (default wfs);</li>
 * <li>scopeidrange: files go to DFS scopes 1..scopeidrange (default 1);</li>
 * <li>versioncount: versions kept per file when the caller gives none (default 3);</li>
 * <li>cleanup: whether saves trim old versions and the cleanup task runs (default true);
 * cleanupinterval (seconds, default 3600) and cleanuplimit (versions per run, default 100);</li>
 * <li>forcedelete: comma separated storage:folder pairs (folder * for all) whose deletes remove
 * the DFS file at once instead of moving it to the attic;</li>
 * <li>writebuffersize, readbuffersize: DFS copy buffers in bytes (default 65536);</li>
 * <li>attic props: atticcleanup (purge attic entries past 180 days, default true) and
 * atticlookbackdays (days of attic scanned past the 180, default 7);</li>
 * <li>EAR: fileencryption (default false) and earrefreshtoken.</li>
 * </ul>
 */
class WFSConfManager {

	private static Logger logger = Logger.getLogger(WFSConfManager.class.getName());

	private static final String[] INT_KEYS = {"scopeidrange", "versioncount", "cleanupinterval", "cleanuplimit", "writebuffersize", "readbuffersize", "atticlookbackdays"};
	private static final String[] ATTIC_KEYS = {"atticcleanup", "atticlookbackdays"};
	private static final String[] EAR_KEYS = {"fileencryption", "earrefreshtoken"};

	private static volatile Hashtable<String, String> conf = defaults();

	private static Hashtable<String, String> defaults() {
		Hashtable<String, String> d = new Hashtable<>();
		d.put("keyspace", "wfs");
		d.put("scopeidrange", "1");
		d.put("versioncount", "3");
		d.put("cleanup", "true");
		d.put("cleanupinterval", "3600");
		d.put("cleanuplimit", "100");
		d.put("forcedelete", "");
		d.put("writebuffersize", "65536");
		d.put("readbuffersize", "65536");
		d.put("atticcleanup", "true");
		d.put("atticlookbackdays", "7");
		d.put("fileencryption", "false");
		return d;
	}

	static boolean initialize() {
		String home = System.getProperty("server.dir", System.getProperty("server.home"));
		File confFile = new File(home, "conf" + File.separator + "wfs.conf");
		Hashtable<String, String> newConf = defaults();
		if (confFile.isFile()) {
			try {
				Properties props = FileUtil.getFileAsProperties(confFile.getPath());
				for (String key : props.stringPropertyNames()) {
					newConf.put(key, props.getProperty(key).trim());
				}
			} catch (Exception e) {
				logger.log(Level.SEVERE, "WFSERR--> unable to read " + confFile, e);
				return false;
			}
		}
		if (!isValid(newConf)) {
			return false;
		}
		conf = newConf;
		logger.log(Level.INFO, "WFS--> conf loaded: {0}", confWithoutSecrets());
		return true;
	}

	private static boolean isValid(Map<String, String> c) {
		for (String key : INT_KEYS) {
			try {
				if (Integer.parseInt(c.get(key)) <= 0) {
					throw new NumberFormatException("not positive");
				}
			} catch (Exception e) {
				logger.log(Level.SEVERE, "WFSERR--> invalid {0}: {1}", new Object[]{key, c.get(key)});
				return false;
			}
		}
		return true;
	}

	private static Hashtable<String, String> confWithoutSecrets() {
		Hashtable<String, String> shown = new Hashtable<>(conf);
		shown.remove("earrefreshtoken");
		return shown;
	}

	private static int getInt(String key) {
		return Integer.parseInt(conf.get(key));
	}

	static String getKeyspace() {
		return conf.get("keyspace");
	}

	static int getScopeIDRange() {
		return getInt("scopeidrange");
	}

	static boolean isFileEncryptionEnabled() {
		return Boolean.parseBoolean(conf.get("fileencryption"));
	}

	static int getVersionCount() {
		return getInt("versioncount");
	}

	static boolean isCleanupEnabled() {
		return Boolean.parseBoolean(conf.get("cleanup"));
	}

	static int getCleanupInterval() {
		return getInt("cleanupinterval");
	}

	static int getCleanupLimit() {
		return getInt("cleanuplimit");
	}

	static boolean isAtticCleanupEnabled() {
		return Boolean.parseBoolean(conf.get("atticcleanup"));
	}

	static int getAtticLookbackDays() {
		return getInt("atticlookbackdays");
	}

	/** True when forcedelete lists storage:folder or storage:*. */
	static boolean isForceDelete(String storage, String folder) {
		for (String pair : conf.get("forcedelete").split(",")) {
			pair = pair.trim();
			if (pair.equals(storage + ":" + folder) || pair.equals(storage + ":*")) {
				return true;
			}
		}
		return false;
	}

	static int getWriteBufferSize() {
		return getInt("writebuffersize");
	}

	static int getReadBufferSize() {
		return getInt("readbuffersize");
	}

	static String getWMSEARRefreshToken() {
		return conf.get("earrefreshtoken");
	}

	static boolean updateWFSConf(Hashtable<String, String> newConf) {
		return update(newConf, null);
	}

	static boolean updateAtticProps(Hashtable<String, String> newConf) {
		return update(newConf, ATTIC_KEYS);
	}

	static boolean updateEARConfiguration(Hashtable<String, String> newConf) {
		return update(newConf, EAR_KEYS);
	}

	/**
	 * Merges the given keys (only the allowed ones when allowed is set) into the conf in force; an
	 * unknown key or an invalid number refuses the whole change.
	 */
	private static synchronized boolean update(Hashtable<String, String> newConf, String[] allowed) {
		if (newConf == null) {
			return false;
		}
		Hashtable<String, String> merged = new Hashtable<>(conf);
		for (Map.Entry<String, String> entry : newConf.entrySet()) {
			boolean known = allowed == null ? merged.containsKey(entry.getKey()) || "earrefreshtoken".equals(entry.getKey()) : java.util.Arrays.asList(allowed).contains(entry.getKey());
			if (!known) {
				logger.log(Level.SEVERE, "WFSERR--> unknown WFS conf key {0}", entry.getKey());
				return false;
			}
			merged.put(entry.getKey(), entry.getValue().trim());
		}
		if (!isValid(merged)) {
			return false;
		}
		conf = merged;
		logger.log(Level.INFO, "WFS--> conf updated: {0}", confWithoutSecrets());
		return true;
	}
}
