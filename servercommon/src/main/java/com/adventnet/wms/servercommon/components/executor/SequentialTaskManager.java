/*
 * Runs a task manager that builds one SequentialTaskEngine for each line of its taskengine.conf
 * and routes every event to the engine the event names. initialize must succeed before events
 * arrive. When it is called with isStartNeeded false, start() must follow before the engines
 * dispatch anything. delegate and chain drop disabled events and update shared per-opr counters
 * before they hand the event to its engine. Most other methods pass an admin command to one engine
 * by name, or to every engine, and gather the engines' statistics. shutdown counts the engines
 * that are still pending, and each engine's callback lowers that count until TaskExecutorService
 * is told the manager is done.
 */
package com.adventnet.wms.servercommon.components.executor;

import com.adventnet.wms.common.WmsEvent;
import com.adventnet.wms.servercommon.ServerUtil;
import com.adventnet.wms.servercommon.TraceLogConfManager;
import com.adventnet.wms.servercommon.components.constants.ComponentConstants;
import com.adventnet.wms.servercommon.dc.DC;
import com.adventnet.wms.servercommon.stats.influx.StatsDB;
import com.adventnet.wms.servercommon.stats.influx.conf.StatsConf;
import com.adventnet.wms.servercommon.util.WMSUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Task manager whose engines run the events of one sequence id one after another, in the order
 * they were delegated (SequentialTaskEngine). Its engines are read from
 * conf/taskmanager/&lt;tm&gt;/taskengine.conf, one line per engine:
 * <pre>engine=bufSize[,workerThreads[,isolationThreads[,maxEntriesforMap[,isoThreshold[,maxIsolationLimit]]]]]</pre>
 * bufSize is required; the other fields fall back to 1, 1, 10000, 1000 and 1000. The engine's
 * tasks come from conf/taskmanager/&lt;tm&gt;/&lt;engine&gt;.properties.
 */
public class SequentialTaskManager extends AbsTaskManager {

	private static Logger logger = Logger.getLogger(SequentialTaskManager.class.getName());
	/**
	 * Receives full event dumps from printTrace, and only for opr/rkey pairs that
	 * TraceLogConfManager has debug turned on for.
	 */
	private Logger msgtracelogger = Logger.getLogger("msgtracelogger");

	private static final int DEFAULT_WORKER_THREADS = 1;
	private static final int DEFAULT_ISOLATION_THREADS = 1;
	private static final int DEFAULT_MAX_ENTRIES_FOR_MAP = 10000;
	private static final int DEFAULT_ISO_THRESHOLD = 1000;
	private static final int DEFAULT_MAX_ISOLATION_LIMIT = 1000;

	private String tmName;
	/**
	 * Passed back to TaskExecutorService.shutdownCompleted so the service can tell which version's
	 * manager has finished.
	 */
	private String tesVersion = "";
	private boolean isAREnabled;
	private boolean isBlocked = false;
	/**
	 * A limit in milliseconds on how long delegate may take before it logs a timeout line; -1
	 * turns the check off.
	 */
	private long timeout = -1;
	/**
	 * Set when initialize succeeds; getStatus and getDetailedStatus report the time elapsed since
	 * this value.
	 */
	private long startupTime = 0;
	/**
	 * Engine name to engine, filled only by initialize and read without locking afterwards; every
	 * by-name admin method and every fan-out loop uses this map.
	 */
	private HashMap<String, SequentialTaskEngine> taskEngine = new HashMap<String, SequentialTaskEngine>();
	/**
	 * Per-opr counts of delegated events only; getStats returns this live map and resetStats
	 * empties it.
	 */
	private ConcurrentHashMap<String, AtomicLong> taskcounter = new ConcurrentHashMap<String, AtomicLong>(100, 0.75f, 16);
	/**
	 * prd to (opr to count), used only while prd stats are on. It stays null until enablePrdStats,
	 * disablePrdStats or resetPrdStats replaces it with a fresh map.
	 */
	private ConcurrentHashMap<String, Hashtable<String, AtomicLong>> prdtaskcounter = null;
	/**
	 * Per-opr counts of both delegated and chained events; nothing here clears it, and
	 * getDetailedStatus hands it out as "Task Details".
	 */
	private ConcurrentHashMap<String, AtomicLong> tasksCountMap = new ConcurrentHashMap<String, AtomicLong>();
	private boolean prdstatsenabled = false;
	/**
	 * Keys are engine names or oprs, and each value is a Hashtable whose keys are prds;
	 * setIgnoreTasks replaces the whole table at once.
	 */
	private Hashtable ignoretasks = new Hashtable();
	/**
	 * Engines whose shutdown has not been reported yet.
	 */
	private AtomicInteger pendingShutdown = new AtomicInteger();

	/**
	 * The conf path: service-wide homes, no class loader, engines started at once.
	 */
	public boolean initialize(String tmName, String tesVersion, long timelimit, boolean isAREnabled) {
		return initialize(TaskExecutorService.serverHome, TaskExecutorService.dataHome, tmName, tesVersion, timelimit, isAREnabled, true, null);
	}

	/**
	 * Creates and initialises one SequentialTaskEngine per conf line. With isStartNeeded the
	 * engines also start dispatching (after draining queues left by an earlier version);
	 * otherwise that waits for start(). Returns false if the conf cannot be read or an engine
	 * fails.
	 */
	public boolean initialize(String serverHome, String dataHome, String tmName, String tesVersion, long timelimit, boolean isAREnabled, boolean isStartNeeded, ClassLoader classLoader) {
		try {
			this.tmName = tmName;
			this.tesVersion = tesVersion;
			this.isAREnabled = isAREnabled;
			this.timeout = timelimit;
			// A manager name with a dash uses only its second piece as the conf folder: "x-chat-2"
			// reads conf/taskmanager/chat/. The full tmName is still the one given to the engines
			// and logs.
			String[] bundle = tmName.split("-");
			String tmname = tmName;
			if (bundle.length > 1) {
				tmname = bundle[1];
			}
			String taskConfDir = serverHome + File.separator + "conf" + File.separator + "taskmanager" + File.separator + tmname + File.separator;
			// Engines are created in the order Properties enumerates its keys, which need not
			// match the order of lines in the file.
			Properties tconf = ServerUtil.getProperties(taskConfDir + "taskengine.conf");
			Enumeration<?> e = tconf.propertyNames();
			while (e.hasMoreElements()) {
				String teName = (String) e.nextElement();
				String[] teParams = tconf.getProperty(teName).split(",");
				// The buffer size has no default; a missing or non-numeric value throws, ends in
				// the catch block and makes initialize return false.
				int bufSize = Integer.parseInt(teParams[0].trim());
				// Thread counts are raised to at least 1, so "500,0,-2" still gives one worker and
				// one isolation thread; the last three fields are used as given.
				int workerThreads = Math.max(1, getField(teParams, 1, DEFAULT_WORKER_THREADS));
				int isolationThreads = Math.max(1, getField(teParams, 2, DEFAULT_ISOLATION_THREADS));
				int maxEntriesforMap = getField(teParams, 3, DEFAULT_MAX_ENTRIES_FOR_MAP);
				int isoThreshold = getField(teParams, 4, DEFAULT_ISO_THRESHOLD);
				int maxIsolationLimit = getField(teParams, 5, DEFAULT_MAX_ISOLATION_LIMIT);
				SequentialTaskEngine engine = new SequentialTaskEngine(serverHome, dataHome, tmName, teName, tesVersion, bufSize, workerThreads, isolationThreads, isAREnabled, maxEntriesforMap, isoThreshold, maxIsolationLimit, this, classLoader);
				// A failing engine stops the loop at once. Engines from earlier conf lines remain
				// in the map and, with isStartNeeded, are already running.
				if (!engine.initialize()) {
					return false;
				}
				taskEngine.put(teName, engine);
				if (isStartNeeded) {
					engine.start();
				}
			}
			// Reached only when every engine initialised, so a failed initialize leaves
			// startupTime at 0.
			startupTime = System.currentTimeMillis();
			logger.info("TES --> Sequential Task Manager::" + tmName + " intialized " + taskEngine);
			return true;
		} catch (Exception e) {
			logger.log(Level.SEVERE, "TES_ERR--> TM_INITIALIZATION_FAILED " + tmName, e);
			StatsDB.recordError(ComponentConstants.TES.getModuleCode(), ComponentConstants.TES.TM_INITIALIZATION_FAILED.getErrorCode(), 1);
		}
		return false;
	}

	private static int getField(String[] params, int index, int defaultValue) {
		// A missing or blank field takes the default. For "500,,4" index 1 is blank, so
		// workerThreads is 1, while index 2 gives 4; a non-numeric field throws.
		if (params.length <= index || params[index].trim().isEmpty()) {
			return defaultValue;
		}
		return Integer.parseInt(params[index].trim());
	}

	/**
	 * Lets every engine dispatch; engines already started are not affected.
	 */
	public void start() {
		// Calls start on every engine, including ones initialize already started; whether a second
		// start has any effect is decided by SequentialTaskEngine.
		for (SequentialTaskEngine engine : taskEngine.values()) {
			engine.start();
		}
	}

	public String getName() {
		return tmName;
	}

	public void delegate(WmsEvent event, boolean needsDuplication) {
		try {
			if (event == null) {
				return;
			}
			// Disabled events return before any counter, trace or timing, so they show up in no
			// statistics.
			if (isDisabledEvent(event)) {
				logger.fine("TES --> disabled event=" + event);
				return;
			}
			// Timing begins after the filter, so the timeout check measures only tracing,
			// counting, duplication and the hand-off to the engine.
			long starttime = System.currentTimeMillis();
			printTrace(event, "delegate");
			incrementTaskCount(event);
			// Stamped on the incoming event before any duplication takes place.
			event.putData("inqueuetime", starttime + "");
			if (needsDuplication) {
				// From here on, the copy is the event that is tracked, counted and queued, while
				// the caller keeps its own object.
				event = event.duplicate();
			}
			event.trackOpr("d");
			long duplicationtime = System.currentTimeMillis();
			// Counted before the hand-off, so an event whose engine lookup or handle call throws
			// is still in taskcounter but not in the prd stats.
			hit(event.getOpr());
			ServerUtil.logExternal(event, "delegate", "event_in");
			// An unknown engine ends in the catch block as a delegate failure.
			taskEngine.get(event.getTaskEngine()).handle(event);
			long totaltime = System.currentTimeMillis();
			// The slow log fires when either the whole call or the part after duplication reaches
			// the limit. With timeout 50, a 60 ms call logs even if duplication took only 2 ms.
			if (timeout != -1 && ((totaltime - starttime) >= timeout || (totaltime - duplicationtime) >= timeout)) {
				logger.info("TES --> Timeout in taskmanager totaltime: " + (totaltime - starttime) + " duplicationtime: " + (duplicationtime - starttime));
			}
			// Runs only after handle returns normally, so the prd counts cover only events the
			// engine accepted.
			hitPrd(event);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "TES_ERR --> TM_DELEGATE_FAILED Unable to delegate task event : " + (event == null ? null : event.getOpr()), e);
			StatsDB.recordError(ComponentConstants.TES.getModuleCode(), ComponentConstants.TES.TM_DELEGATE_FAILED.getErrorCode(), 1);
		}
	}

	public boolean chain(WmsEvent event) {
		try {
			// Null and disabled events give false without logging, the same answer as an engine
			// that refuses the chain.
			if (event == null || isDisabledEvent(event)) {
				return false;
			}
			printTrace(event, "chain");
			event.trackOpr("c");
			incrementTaskCount(event);
			ServerUtil.logExternal(event, "chain", "event_start");
			// Unlike delegate, chain never duplicates the event and never touches taskcounter or
			// the prd stats; it returns the engine's own answer.
			return taskEngine.get(event.getTaskEngine()).chain(event);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "TES_ERR --> TM_CHAIN_FAILED Unable to chain task event : " + event.getOpr(), e);
			StatsDB.recordError(ComponentConstants.TES.getModuleCode(), ComponentConstants.TES.TM_CHAIN_FAILED.getErrorCode(), 1);
		}
		return false;
	}

	public void printTrace(WmsEvent event, String method) {
		// The full event text is logged only when debug is on for this opr/rkey pair. enableTrace
		// marks the event itself, so later stages can see that tracing was asked for.
		if (TraceLogConfManager.isDebugEnabled(event.getOpr(), event.getRKey())) {
			msgtracelogger.info("SequentialTaskManager [" + method + "] [" + event.getOpr() + "] [" + event.getRKey() + "] [Event] " + event.toString());
			event.enableTrace();
		}
	}

	public boolean isAREnabled() {
		return isAREnabled;
	}

	/**
	 * Each engine stops its dispatchers; its isolation engine reports back through
	 * shutdownCompleted once the last one has ended, and the last report tells
	 * TaskExecutorService.
	 */
	public void shutdown() {
		// The count is set before any engine shuts down, so a callback arriving in the middle of
		// the loop lowers a counter that already holds the full total.
		pendingShutdown.set(taskEngine.size());
		// With no engines no callback will ever come, so completion is reported here directly.
		if (taskEngine.isEmpty()) {
			TaskExecutorService.shutdownCompleted(tesVersion, tmName);
			return;
		}
		for (SequentialTaskEngine engine : taskEngine.values()) {
			engine.shutdown();
		}
	}

	/**
	 * Called once per engine when its shutdown is done.
	 */
	protected void shutdownCompleted() {
		int remaining = pendingShutdown.decrementAndGet();
		int total = taskEngine.size();
		// Reports progress on a 0–25 scale from the engines done so far. With 4 engines and 1
		// remaining this is 25*3/4 = 18 by integer division.
		TaskExecutorService.updateShutdownStatus(tmName, total == 0 ? 25 : 25 * (total - remaining) / total);
		logger.info("TES_SD --> SequentialTaskManager - " + tmName + " engine shutdown completed, remaining " + remaining);
		// Only the callback that brings the count to zero reports completion. A callback after
		// that would take the count below zero and report nothing.
		if (remaining == 0) {
			TaskExecutorService.shutdownCompleted(tesVersion, tmName);
		}
	}

	public void stopAllEngines() {
		for (SequentialTaskEngine engine : taskEngine.values()) {
			engine.stop();
		}
	}

	public int getTotalQueueSize() {
		int size = 0;
		for (SequentialTaskEngine engine : taskEngine.values()) {
			size += engine.getQueueSize();
		}
		return size;
	}

	public int getActiveThreadCount() {
		int count = 0;
		for (SequentialTaskEngine engine : taskEngine.values()) {
			count += engine.getActiveThreadCount();
		}
		return count;
	}

	/**
	 * Sums what each engine reports as its current threads; getDetailedStatus shows it as the
	 * created-thread count.
	 */
	public int getCurrentThreadCount() {
		int count = 0;
		for (SequentialTaskEngine engine : taskEngine.values()) {
			count += engine.getCurrentThreadCount();
		}
		return count;
	}

	/**
	 * Configured dispatcher plus isolation threads of all engines.
	 */
	public int getPoolSize() {
		int size = 0;
		for (SequentialTaskEngine engine : taskEngine.values()) {
			size += engine.getPoolSize();
		}
		return size;
	}

	public Hashtable<String, Object> getShutdownStatus() {
		Hashtable<String, Object> table = new Hashtable<String, Object>();
		for (SequentialTaskEngine engine : taskEngine.values()) {
			Hashtable<String, Object> engineStatus = new Hashtable<String, Object>();
			engineStatus.put("queue size", engine.getQueueSize());
			engineStatus.put("remaining threads", engine.getCurrentThreadCount());
			table.put(engine.getName(), engineStatus);
		}
		return table;
	}

	/**
	 * Per engine: the dispatcher threads now running a task, plus "currentThreads" in all.
	 */
	public ConcurrentHashMap<String, AtomicLong> getCurrentThreadStats() {
		ConcurrentHashMap<String, AtomicLong> map = new ConcurrentHashMap<String, AtomicLong>();
		long total = 0;
		for (SequentialTaskEngine engine : taskEngine.values()) {
			long active = engine.getActiveThreadCount();
			map.put(engine.getName(), new AtomicLong(active));
			total += active;
		}
		map.put("currentThreads", new AtomicLong(total));
		return map;
	}

	/**
	 * Per engine: its dispatcher threads plus the most isolation threads it has had, plus
	 * "maxThreads" in all.
	 */
	public ConcurrentHashMap<String, Long> getMaxThreadStats() {
		ConcurrentHashMap<String, Long> map = new ConcurrentHashMap<String, Long>();
		long total = 0;
		for (SequentialTaskEngine engine : taskEngine.values()) {
			long max = engine.getMaximumThreadCount();
			map.put(engine.getName(), max);
			total += max;
		}
		map.put("maxThreads", total);
		return map;
	}

	/**
	 * Per engine: most isolated sequence ids and isolation threads since the last call, and the
	 * configured isolation threads.
	 */
	public HashMap<String, HashMap<String, Long>> getIsolationThreadStats() {
		HashMap<String, HashMap<String, Long>> result = new HashMap<String, HashMap<String, Long>>();
		for (SequentialTaskEngine engine : taskEngine.values()) {
			HashMap<String, Long> stats = new HashMap<String, Long>();
			stats.put("isolatedseqids", (long) engine.getMaxIsolatedSeqIDs());
			stats.put("isolationthreads", (long) engine.getMaximumIsolationThreadCount());
			stats.put("maxpoolsize", (long) engine.getIsolatedPoolSize());
			result.put(engine.getName(), stats);
		}
		return result;
	}

	/**
	 * A null engine name runs on every engine, one "engine : result" line each.
	 */
	public String startThreads(String teName, String threadID) {
		// Only the thread commands accept a null engine name as "all engines". The debug, isolate
		// and drain commands given null find no key and return the invalid-name answer or false.
		if (teName == null) {
			StringBuilder buffer = new StringBuilder();
			for (SequentialTaskEngine engine : taskEngine.values()) {
				buffer.append(engine.getName()).append(" : ").append(engine.startThreads(threadID)).append("\n");
			}
			return buffer.toString();
		}
		if (taskEngine.containsKey(teName)) {
			return taskEngine.get(teName).startThreads(threadID);
		}
		return "invalid taskenginename";
	}

	public String getThreadStatus(String teName) {
		if (teName == null) {
			StringBuilder buffer = new StringBuilder();
			for (SequentialTaskEngine engine : taskEngine.values()) {
				buffer.append(engine.getName()).append(" : ").append(engine.getThreadStatus()).append("\n");
			}
			return buffer.toString();
		}
		if (taskEngine.containsKey(teName)) {
			return taskEngine.get(teName).getThreadStatus();
		}
		return "invalid taskenginename";
	}

	public String enableDebug(String teName, int queueid, long duration) {
		if (taskEngine.containsKey(teName)) {
			return taskEngine.get(teName).enableDebug(queueid, duration);
		}
		return "invalid taskenginename";
	}

	public String disableDebug(String teName, int queueid) {
		if (taskEngine.containsKey(teName)) {
			return taskEngine.get(teName).disableDebug(queueid);
		}
		return "invalid taskenginename";
	}

	public boolean isolate(String teName, String seqID) {
		if (taskEngine.containsKey(teName)) {
			return taskEngine.get(teName).isolate(seqID);
		}
		return false;
	}

	/**
	 * Tries every engine and discards each engine's boolean, so the caller cannot tell which
	 * engines held the sequence id.
	 */
	public void isolate(String seqID) {
		for (SequentialTaskEngine engine : taskEngine.values()) {
			engine.isolate(seqID);
		}
	}

	public boolean deisolate(String teName, String seqID) {
		if (taskEngine.containsKey(teName)) {
			return taskEngine.get(teName).deisolate(seqID);
		}
		return false;
	}

	public void deisolate(String seqID) {
		for (SequentialTaskEngine engine : taskEngine.values()) {
			engine.deisolate(seqID);
		}
	}

	public HashMap<String, HashMap<String, ConcurrentHashMap<String, AtomicLong>>> getIsolatedSeqIDs() {
		HashMap<String, HashMap<String, ConcurrentHashMap<String, AtomicLong>>> map = new HashMap<String, HashMap<String, ConcurrentHashMap<String, AtomicLong>>>();
		for (SequentialTaskEngine engine : taskEngine.values()) {
			map.put(engine.getName(), engine.getIsolatedSeqIDs());
		}
		return map;
	}

	public Hashtable<String, Hashtable<String, Hashtable<String, String>>> getIsolationQueueStats() {
		Hashtable<String, Hashtable<String, Hashtable<String, String>>> stats = new Hashtable<String, Hashtable<String, Hashtable<String, String>>>();
		for (SequentialTaskEngine engine : taskEngine.values()) {
			stats.put(engine.getName(), engine.getIsolationQueueStats());
		}
		return stats;
	}

	/**
	 * The sequence meta files of every engine, sent to the replacing host during an AR.
	 */
	protected ArrayList<File> getArTransferFiles() {
		ArrayList<File> list = new ArrayList<File>();
		for (SequentialTaskEngine engine : taskEngine.values()) {
			list.addAll(engine.getARTransferFiles());
		}
		return list;
	}

	public ConcurrentHashMap<String, AtomicLong> getStats() {
		return taskcounter;
	}

	/**
	 * Clears only the delegate counts; tasksCountMap and the prd stats remain as they are.
	 */
	public void resetStats() {
		taskcounter.clear();
	}

	public void enablePrdStats() {
		prdstatsenabled = true;
		prdtaskcounter = new ConcurrentHashMap<String, Hashtable<String, AtomicLong>>();
	}

	public void disablePrdStats() {
		prdstatsenabled = false;
		prdtaskcounter = new ConcurrentHashMap<String, Hashtable<String, AtomicLong>>();
	}

	public ConcurrentHashMap<String, Hashtable<String, AtomicLong>> getPrdStats() {
		return prdtaskcounter;
	}

	public void resetPrdStats() {
		// Swaps in a new map rather than clearing, so counters already fetched by getPrdStats keep
		// their values.
		prdtaskcounter = new ConcurrentHashMap<String, Hashtable<String, AtomicLong>>();
	}

	private void hit(String taskName) {
		if (taskName == null) {
			return;
		}
		// computeIfAbsent creates each counter once per opr even under concurrent delegates, and
		// the increment itself is atomic.
		taskcounter.computeIfAbsent(taskName, k -> new AtomicLong()).incrementAndGet();
	}

	/**
	 * With prd stats on, an event counts under its prd and under "wms".
	 */
	private void hitPrd(WmsEvent event) {
		if (!prdstatsenabled || event.getOpr() == null) {
			return;
		}
		String taskname = event.getOpr();
		// An event without a "prd" value is counted only under "wms", because addPrdTask skips a
		// null prd.
		addPrdTask(event.getDataAsString("prd"), taskname);
		addPrdTask("wms", taskname);
	}

	private void addPrdTask(String prd, String taskname) {
		if (prd == null) {
			return;
		}
		// When task engine stats go to StatsDB, nothing is kept locally. The second series also
		// carries the opr's text before its first dot, e.g. "chat" for "chat.send".
		if (StatsConf.isTaskEngineStatsEnabled()) {
			StatsDB.addData("tasks", tmName, prd, taskname, taskname.split("\\.")[0], 1);
			StatsDB.addData("tesinstats", DC.getServertype(), DC.getCluster(), prd, tmName, taskname.split("\\.")[0], taskname, 1);
			return;
		}
		// Reads the field once, so a reset that swaps the map during this call cannot split one
		// update across two maps.
		ConcurrentHashMap<String, Hashtable<String, AtomicLong>> counter = prdtaskcounter;
		Hashtable<String, AtomicLong> tcount = counter.computeIfAbsent(prd, k -> new Hashtable<String, AtomicLong>());
		AtomicLong al;
		// The Hashtable's get-then-put is not atomic by itself; the lock stops two threads from
		// each creating a counter for a new opr, which would lose one count.
		synchronized (tcount) {
			al = tcount.get(taskname);
			if (al == null) {
				al = new AtomicLong();
				tcount.put(taskname, al);
			}
		}
		al.incrementAndGet();
	}

	private void incrementTaskCount(WmsEvent event) {
		if (event.getOpr() != null) {
			// Shared by delegate and chain, so an event that is delegated and later chained counts
			// twice here.
			tasksCountMap.computeIfAbsent(event.getOpr(), k -> new AtomicLong()).incrementAndGet();
		}
	}

	public Hashtable<String, Hashtable<String, String>> getQueStats() {
		Hashtable<String, Hashtable<String, String>> details = new Hashtable<String, Hashtable<String, String>>();
		for (SequentialTaskEngine engine : taskEngine.values()) {
			details.put(engine.getName(), engine.getStats());
		}
		return details;
	}

	public Hashtable<String, ArrayList<Hashtable<String, String>>> getWmsQStats() {
		Hashtable<String, ArrayList<Hashtable<String, String>>> details = new Hashtable<String, ArrayList<Hashtable<String, String>>>();
		for (SequentialTaskEngine engine : taskEngine.values()) {
			details.put(engine.getName(), engine.getWmsQStats());
		}
		return details;
	}

	public void clearQueStats() {
		for (SequentialTaskEngine engine : taskEngine.values()) {
			engine.clearStats();
		}
	}

	/**
	 * Same rule as the parallel manager: an engine or opr listed with no prd table is disabled
	 * for every prd, otherwise only for the listed prds.
	 */
	public boolean isDisabledEvent(WmsEvent event) {
		// With no ignore table set, every event passes.
		if (ignoretasks == null || ignoretasks.size() == 0) {
			return false;
		}
		String opr = event.getOpr();
		Hashtable disabledprds = null;
		// The engine entry wins: if the engine is listed with a non-empty prd table, the opr's own
		// entry is never checked. Under "e1" → {p1}, opr "x" listed with no table is not blocked
		// on e1 unless its prd is p1.
		if (event.getTaskEngine() != null && ignoretasks.containsKey(event.getTaskEngine())) {
			disabledprds = (Hashtable) ignoretasks.get(event.getTaskEngine());
			if (disabledprds == null || disabledprds.size() == 0) {
				return true;
			}
		} else if (opr != null && ignoretasks.containsKey(opr)) {
			disabledprds = (Hashtable) ignoretasks.get(opr);
			if (disabledprds == null || disabledprds.size() == 0) {
				return true;
			}
		}
		// With a prd table, only events whose "prd" data is among the table's keys are disabled;
		// events with no prd always pass.
		return event.getData("prd") != null && disabledprds != null && disabledprds.containsKey(event.getData("prd"));
	}

	public void setIgnoreTasks(Hashtable properties) {
		ignoretasks = properties;
	}

	public void initiateDrain() {
		for (SequentialTaskEngine engine : taskEngine.values()) {
			// The drain flag is set before each engine restarts. stopDrain below only clears the
			// flag and does not restart anything.
			engine.setDrain(true);
			engine.restart();
		}
	}

	public void stopDrain() {
		for (SequentialTaskEngine engine : taskEngine.values()) {
			engine.setDrain(false);
		}
	}

	public String drainQueue(String teName, String queueID, int drainCount, boolean isIsolation) {
		if (taskEngine.containsKey(teName)) {
			return taskEngine.get(teName).drainQueue(queueID, drainCount, isIsolation);
		}
		return "invalid taskenginename";
	}

	public String blockAllEngines() {
		// The manager-wide flag makes repeated block or unblock calls answer without touching the
		// engines again.
		if (isBlocked) {
			return "TaskManager - " + tmName + " is already blocked";
		}
		for (SequentialTaskEngine engine : taskEngine.values()) {
			engine.blockEngine();
		}
		isBlocked = true;
		return "blocked TaskManager - " + tmName;
	}

	public String unblockAllEngines() {
		if (!isBlocked) {
			return "TaskManager - " + tmName + " is already unblocked";
		}
		for (SequentialTaskEngine engine : taskEngine.values()) {
			engine.unblockEngine();
		}
		isBlocked = false;
		return "unblocked TaskManager - " + tmName;
	}

	public String blockEngine(String teName) {
		// While the whole manager is blocked, engine and task block/unblock and dropTask are
		// refused. The rkey and prd commands below are not checked against this flag.
		if (isBlocked) {
			return "TaskManager - " + tmName + " is blocked";
		}
		if (taskEngine.containsKey(teName)) {
			return taskEngine.get(teName).blockEngine();
		}
		return "invalid taskenginename";
	}

	public String unblockEngine(String teName) {
		if (isBlocked) {
			return "TaskManager - " + tmName + " is blocked";
		}
		if (taskEngine.containsKey(teName)) {
			return taskEngine.get(teName).unblockEngine();
		}
		return "invalid taskenginename";
	}

	public String blockTask(String teName, String task) {
		if (isBlocked) {
			return "TaskManager - " + tmName + " is blocked";
		}
		if (taskEngine.containsKey(teName)) {
			return taskEngine.get(teName).blockTask(task);
		}
		return "invalid taskenginename";
	}

	public String unblockTask(String teName, String task) {
		if (isBlocked) {
			return "TaskManager - " + tmName + " is blocked";
		}
		if (taskEngine.containsKey(teName)) {
			return taskEngine.get(teName).unblockTask(task);
		}
		return "invalid taskenginename";
	}

	public String dropTask(String teName, String task, int count) {
		if (isBlocked) {
			return "TaskManager - " + tmName + " is blocked";
		}
		if (taskEngine.containsKey(teName)) {
			return taskEngine.get(teName).dropTask(task, count);
		}
		return "invalid taskenginename";
	}

	public String blockRkey(String rkey) {
		// Applied to every engine whatever the engine answers, and the reply is the same even with
		// no engines.
		for (SequentialTaskEngine engine : taskEngine.values()) {
			engine.blockRkey(rkey);
		}
		return "Blocked Rkey - " + rkey;
	}

	public String blockRkey(String teName, String rkey) {
		if (taskEngine.containsKey(teName)) {
			return taskEngine.get(teName).blockRkey(rkey);
		}
		return "invalid taskenginename";
	}

	public String blockRkey(String teName, String task, String rkey) {
		if (taskEngine.containsKey(teName)) {
			return taskEngine.get(teName).blockRkey(rkey, task);
		}
		return "invalid taskenginename";
	}

	public String unblockRkey(String rkey) {
		for (SequentialTaskEngine engine : taskEngine.values()) {
			engine.unblockRkey(rkey);
		}
		return "UnBlocked Rkey - " + rkey;
	}

	public String unblockRkey(String teName, String rkey) {
		if (taskEngine.containsKey(teName)) {
			return taskEngine.get(teName).unblockRkey(rkey);
		}
		return "invalid taskenginename";
	}

	public String unblockRkey(String teName, String task, String rkey) {
		if (taskEngine.containsKey(teName)) {
			return taskEngine.get(teName).unblockRkey(rkey, task);
		}
		return "invalid taskenginename";
	}

	public String blockPrd(String prd) {
		for (SequentialTaskEngine engine : taskEngine.values()) {
			engine.blockPrd(prd);
		}
		return "Blocked Prd - " + prd;
	}

	public String blockPrd(String teName, String prd) {
		if (taskEngine.containsKey(teName)) {
			return taskEngine.get(teName).blockPrd(prd);
		}
		return "invalid taskenginename";
	}

	public String blockPrd(String teName, String task, String prd) {
		if (taskEngine.containsKey(teName)) {
			return taskEngine.get(teName).blockPrd(prd, task);
		}
		return "invalid taskenginename";
	}

	public String unblockPrd(String prd) {
		for (SequentialTaskEngine engine : taskEngine.values()) {
			engine.unblockPrd(prd);
		}
		return "UnBlocked Prd - " + prd;
	}

	public String unblockPrd(String teName, String prd) {
		if (taskEngine.containsKey(teName)) {
			return taskEngine.get(teName).unblockPrd(prd);
		}
		return "invalid taskenginename";
	}

	public String unblockPrd(String teName, String task, String prd) {
		if (taskEngine.containsKey(teName)) {
			return taskEngine.get(teName).unblockPrd(prd, task);
		}
		return "invalid taskenginename";
	}

	public HashMap<String, ConcurrentHashMap<String, Object>> getBlockedStatus() {
		HashMap<String, ConcurrentHashMap<String, Object>> result = new HashMap<String, ConcurrentHashMap<String, Object>>();
		for (SequentialTaskEngine engine : taskEngine.values()) {
			ConcurrentHashMap<String, Object> map = engine.getBlockedStatus();
			// Engines with nothing blocked are left out, so an empty result means nothing is
			// blocked anywhere.
			if (!map.isEmpty()) {
				result.put(engine.getName(), map);
			}
		}
		return result;
	}

	@Override
	public LinkedHashMap<String, Object> getStatus() {
		LinkedHashMap<String, Object> taskDetails = new LinkedHashMap<String, Object>();
		taskDetails.put("Thread Count", getCurrentThreadCount());
		taskDetails.put("Total Execution Time", WMSUtil.HumanReadable.getDuration(System.currentTimeMillis() - startupTime, true));
		// The key list is copied before "_order" is added, so the order names only the real
		// entries.
		ArrayList<String> order = new ArrayList<String>(taskDetails.keySet());
		taskDetails.put("_order", order);
		return taskDetails;
	}

	@Override
	public LinkedHashMap<String, Object> getDetailedStatus() {
		LinkedHashMap<String, Object> taskDetails = new LinkedHashMap<String, Object>();
		LinkedHashMap<String, Object> threadDetails = new LinkedHashMap<String, Object>();
		threadDetails.put("Max Thread Count", getPoolSize());
		threadDetails.put("Created Thread Count", getCurrentThreadCount());
		threadDetails.put("Active Thread Count", getActiveThreadCount());
		ArrayList<String> threadOrder = new ArrayList<String>(threadDetails.keySet());
		threadDetails.put("_order", threadOrder);
		taskDetails.put("Thread Details", threadDetails);
		taskDetails.put("Total Execution Time", WMSUtil.HumanReadable.getDuration(System.currentTimeMillis() - startupTime, false));
		// Hands out the live counter map, so its values keep changing after this status has been
		// built.
		taskDetails.put("Task Details", tasksCountMap);
		ArrayList<String> order = new ArrayList<String>(taskDetails.keySet());
		taskDetails.put("_order", order);
		return taskDetails;
	}
}
