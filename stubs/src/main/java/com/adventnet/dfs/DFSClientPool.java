/*
 * Stand-in for the DFS client pool of the distributed file store (an outside product). Clients
 * store blocks in a local folder: the system property dfs.home, else <server.home>/wmsdata/dfs,
 * else <java.io.tmpdir>/dfs. Layout: <root>/<service>/<scope>/<blockId>/<path>.
 */
package com.adventnet.dfs;

import java.io.File;
import java.io.IOException;

public class DFSClientPool {

	private static volatile File root = null;

	public static synchronized void initialize() throws IOException {
		String home = System.getProperty("dfs.home");
		if (home == null) {
			home = System.getProperty("server.home") != null ? System.getProperty("server.home") + File.separator + "wmsdata" + File.separator + "dfs" : System.getProperty("java.io.tmpdir") + File.separator + "dfs";
		}
		File dir = new File(home);
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("DFS root cannot be made: " + dir);
		}
		root = dir;
	}

	public static DFSClient getDFSClient(String scopeID, String service) throws IOException {
		return new DFSClient(new File(new File(getRoot(), service), scopeID));
	}

	/** Writes of a grid go to the scope folder of that grid. */
	public static DFSClient getWriteDFSClientForGrid(String scopeID, String service, String gridID) throws IOException {
		return new DFSClient(new File(new File(new File(getRoot(), service), gridID), scopeID));
	}

	/** Clients hold no connection here; returning one only ends its use. */
	public static void returnDFSClient(DFSClient client) {
		client.release();
	}

	private static File getRoot() throws IOException {
		if (root == null) {
			throw new IOException("DFSClientPool not initialized");
		}
		return root;
	}
}
