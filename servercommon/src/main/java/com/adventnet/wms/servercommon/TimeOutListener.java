package com.adventnet.wms.servercommon;

import java.util.ArrayList;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Tracks touched keys and, every period on its own timer thread, asks isExpired for each of them;
 * the expired ones stop being tracked and are handed together to handleExpired. By default a key
 * expires when it has not been touched for one period; subclasses may decide otherwise. All the
 * checks run on the one timer thread.
 */
public abstract class TimeOutListener {

	private static final Logger LOGGER = Logger.getLogger(TimeOutListener.class.getName());
	private final String name;
	private final long period;
	private final ConcurrentHashMap<Object, Long> touched = new ConcurrentHashMap<Object, Long>();
	private final Timer timer;

	protected TimeOutListener(String name, long period) {
		this.name = name;
		this.period = period;
		this.timer = new Timer("TimeOutListener/" + name, true);
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				check();
			}
		}, period, period);
	}

	/** Starts tracking the key, or restarts its time when already tracked. */
	public void touch(Object key) {
		touched.put(key, System.currentTimeMillis());
	}

	public boolean isExpired(Object key) {
		Long time = touched.get(key);
		return time == null || System.currentTimeMillis() - time >= period;
	}

	public abstract void handleExpired(ArrayList expiredKeys);

	private void check() {
		ArrayList<Object> expired = new ArrayList<Object>();
		for (Map.Entry<Object, Long> entry : touched.entrySet()) {
			try {
				if (isExpired(entry.getKey())) {
					// Removed only if not touched again meanwhile.
					if (touched.remove(entry.getKey(), entry.getValue())) {
						expired.add(entry.getKey());
					}
				}
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "TimeOutListener " + name + ": isExpired failed for " + entry.getKey(), e);
			}
		}
		if (!expired.isEmpty()) {
			try {
				handleExpired(expired);
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "TimeOutListener " + name + ": handleExpired failed for " + expired, e);
			}
		}
	}
}
