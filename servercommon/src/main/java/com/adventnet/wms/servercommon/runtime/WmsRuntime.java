package com.adventnet.wms.servercommon.runtime;

import java.util.Hashtable;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Base class of every runtime registered with RuntimeAdmin: getInfo answers admin queries, and a
 * runtime registered with a period is run by a Timer, which calls periodicCollector with the time
 * since the previous run.
 */
public abstract class WmsRuntime extends TimerTask {

	private static final Logger LOGGER = Logger.getLogger(WmsRuntime.class.getName());
	private String name;
	private long lastPolledTime = System.currentTimeMillis();

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public abstract Hashtable getInfo(Hashtable params);

	/**
	 * The periodic work of a runtime registered with a period; runtimes that only answer getInfo
	 * have none, so the default does nothing.
	 */
	protected void periodicCollector(long timeElapsed) {
	}

	@Override
	public void run() {
		try {
			periodicCollector(System.currentTimeMillis() - lastPolledTime);
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Exception during periodicCollector of runtime " + name, ex);
		} finally {
			// Updated even when the collector throws, so the next elapsed value covers one
			// interval only.
			lastPolledTime = System.currentTimeMillis();
		}
	}
}
