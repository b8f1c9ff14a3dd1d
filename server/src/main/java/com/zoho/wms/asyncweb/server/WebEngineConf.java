package com.zoho.wms.asyncweb.server;

import java.util.Properties;

/**
 * Settings of one web engine, from the non-servlet keys of its conf file
 * (<server.home>/conf/webengine/<appname>.properties).
 */
public class WebEngineConf {

	private final int writeLimit;
	private final boolean asyncFrameProc;
	private final boolean wsServletThreadSafe;

	public WebEngineConf(Properties props) {
		writeLimit = Integer.parseInt(props.getProperty("writelimit", "-1").trim());
		asyncFrameProc = Boolean.parseBoolean(props.getProperty("asyncframeprocessing", "true").trim());
		wsServletThreadSafe = Boolean.parseBoolean(props.getProperty("wsservletthreadsafe", "true").trim());
	}

	/** -1 when the engine sets none, so the server-wide limit holds. */
	public int getWriteLimit() {
		return writeLimit;
	}

	/** Both this and the server-wide setting must be on for frames to be parsed on the frame pool. */
	public boolean isAsyncFrameProcEnabled() {
		return asyncFrameProc;
	}

	/** Both this and the server-wide setting must be on for a servlet to get messages from several threads. */
	public boolean isWSServletThreadSafe() {
		return wsServletThreadSafe;
	}
}
