package com.adventnet.wms.servercommon.components.executor;

import com.adventnet.wms.common.WmsEvent;
import com.adventnet.wms.servercommon.ServerUtil;
import com.adventnet.wms.servercommon.components.queue.BufferedQueue;
import com.adventnet.wms.servercommon.dc.DC;
import com.adventnet.wms.servercommon.stats.influx.StatsDB;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Deferred execution of a sequential task: the events given to an engine are held per group
 * (header "desgroupid", else the sequence id) and handed back to the task manager as one event
 * that carries header isdeferredevent=true and data "desdata", the list of the held events,
 * oldest first. The task then gets the list through WmsTask.handle(List).
 * <p>
 * A group is handed back once its oldest event has waited deferredTime ms, or at once when it
 * holds maxLimit events. The engine looks at its groups at least every interval ms. Events wait
 * in a BufferedQueue under dataHome/newbqueue/des/ until the engine's thread groups them.
 */
public class DeferredExecutorService {

	private static Logger logger = Logger.getLogger(DeferredExecutorService.class.getName());

	private static ConcurrentHashMap<String, DeferredEngine> engines = new ConcurrentHashMap<String, DeferredEngine>();

	/**
	 * Starts the engine of one deferred task. A name already started keeps its engine and returns
	 * false.
	 */
	public static boolean startEngine(String name, long deferredTime, long interval, int maxLimit, String tmName, String opr, int bufSize, boolean isAREnabled) {
		if (interval <= 0 || maxLimit <= 0 || deferredTime < 0) {
			throw new IllegalArgumentException("invalid deferred engine values for " + name + " : " + deferredTime + "," + interval + "," + maxLimit);
		}
		DeferredEngine engine = new DeferredEngine(name, deferredTime, interval, maxLimit, tmName, opr, bufSize, isAREnabled);
		if (engines.putIfAbsent(name, engine) != null) {
			engine.queue.close();
			logger.info("DES --> engine already started " + name);
			return false;
		}
		engine.start();
		logger.info("DES --> engine started " + name + " deferredTime " + deferredTime + " interval " + interval + " maxLimit " + maxLimit + " tmname " + tmName + " opr " + opr);
		return true;
	}

	/**
	 * Hands an event to the named engine, as a copy when needsDuplication is set.
	 */
	public static void add(String name, WmsEvent event, boolean needsDuplication) {
		DeferredEngine engine = engines.get(name);
		if (engine == null) {
			throw new IllegalArgumentException("Deferred engine not found " + name);
		}
		engine.queue.add(needsDuplication ? event.duplicate() : event);
		StatsDB.addData("desinstats", DC.getServertype(), DC.getCluster(), name, 1);
	}

	/**
	 * Changes the timing of a running engine; values of 0 or less keep the current ones.
	 */
	public static boolean updateEngine(String name, long deferredTime, long interval, int maxLimit) {
		DeferredEngine engine = engines.get(name);
		if (engine == null) {
			return false;
		}
		if (deferredTime > 0) {
			engine.deferredTime = deferredTime;
		}
		if (interval > 0) {
			engine.interval = interval;
		}
		if (maxLimit > 0) {
			engine.maxLimit = maxLimit;
		}
		logger.info("DES --> engine updated " + name + " deferredTime " + engine.deferredTime + " interval " + engine.interval + " maxLimit " + engine.maxLimit);
		return true;
	}

	/**
	 * Settings and load of every engine, by name.
	 */
	public static Hashtable<String, Hashtable<String, String>> getDetails() {
		Hashtable<String, Hashtable<String, String>> details = new Hashtable<String, Hashtable<String, String>>();
		for (DeferredEngine engine : engines.values()) {
			details.put(engine.name, engine.getDetails());
		}
		return details;
	}

	public static Hashtable<String, String> getDetails(String name) {
		DeferredEngine engine = engines.get(name);
		return engine == null ? null : engine.getDetails();
	}

	static class DeferredEngine extends Thread {

		private final String name;
		private final String tmName;
		private final String opr;
		private volatile long deferredTime;
		private volatile long interval;
		private volatile int maxLimit;
		private final BufferedQueue queue;
		/**
		 * Group id to its held events, touched by this engine's thread only.
		 */
		private final LinkedHashMap<String, Batch> groups = new LinkedHashMap<String, Batch>();
		private volatile int heldEvents = 0;
		private volatile int groupCount = 0;
		private volatile long sentBatches = 0;

		DeferredEngine(String name, long deferredTime, long interval, int maxLimit, String tmName, String opr, int bufSize, boolean isAREnabled) {
			setName("DES/" + name);
			setDaemon(true);
			this.name = name;
			this.deferredTime = deferredTime;
			this.interval = interval;
			this.maxLimit = maxLimit;
			this.tmName = tmName;
			this.opr = opr;
			this.queue = new BufferedQueue(ServerUtil.dataHome + "newbqueue" + File.separator + "des" + File.separator + name + "_tmp", name, bufSize, isAREnabled, "DES", tmName);
		}

		@Override
		public void run() {
			while (true) {
				try {
					WmsEvent event = (WmsEvent) queue.poll(interval);
					if (event != null) {
						String groupId = event.getHeader("desgroupid");
						if (groupId == null) {
							groupId = event.getSeqID() == null ? "null" : event.getSeqID();
						}
						Batch batch = groups.get(groupId);
						if (batch == null) {
							batch = new Batch();
							groups.put(groupId, batch);
						}
						batch.events.add(event);
						if (batch.events.size() >= maxLimit) {
							groups.remove(groupId);
							send(batch);
						}
					}
					long now = System.currentTimeMillis();
					for (Iterator<Map.Entry<String, Batch>> it = groups.entrySet().iterator(); it.hasNext();) {
						Batch batch = it.next().getValue();
						if (now - batch.firstTime >= deferredTime) {
							it.remove();
							send(batch);
						}
					}
					int held = 0;
					for (Batch batch : groups.values()) {
						held += batch.events.size();
					}
					heldEvents = held;
					groupCount = groups.size();
				} catch (Exception e) {
					logger.log(Level.SEVERE, "DES_ERR --> Exception in deferred engine " + name, e);
				}
			}
		}

		/**
		 * The first held event, copied, carries the batch, so it keeps the task's opr, manager
		 * and sequence id.
		 */
		private void send(Batch batch) {
			WmsEvent first = (WmsEvent) batch.events.get(0);
			WmsEvent deferred = first.duplicate();
			deferred.putHeader("isdeferredevent", "true");
			deferred.putData("desdata", batch.events);
			AbsTaskManager manager = TaskExecutorService.get(tmName);
			if (manager == null) {
				logger.severe("DES_ERR --> task manager " + tmName + " not found, dropped " + batch.events.size() + " events of " + name);
				return;
			}
			manager.delegate(deferred, false);
			sentBatches++;
			StatsDB.addData("desoutstats", DC.getServertype(), DC.getCluster(), name, batch.events.size(), 1);
		}

		Hashtable<String, String> getDetails() {
			Hashtable<String, String> details = new Hashtable<String, String>();
			details.put("tmname", tmName);
			details.put("opr", opr);
			details.put("deferredtime", Long.toString(deferredTime));
			details.put("interval", Long.toString(interval));
			details.put("maxlimit", Integer.toString(maxLimit));
			details.put("queuesize", Integer.toString(queue.size()));
			details.put("heldevents", Integer.toString(heldEvents));
			details.put("groups", Integer.toString(groupCount));
			details.put("sentbatches", Long.toString(sentBatches));
			return details;
		}
	}

	static class Batch {
		private final long firstTime = System.currentTimeMillis();
		private final List<Object> events = new ArrayList<Object>();
	}
}
