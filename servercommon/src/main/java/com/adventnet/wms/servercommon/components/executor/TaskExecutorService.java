/*
 * Keeps a static registry of task managers keyed by name, and routes events, admin commands and
 * stats queries to them. initialise reads one comma-separated line per manager from
 * taskmanager.conf and builds either a SequentialTaskManager or a pooled TaskManager. Each one
 * goes into the master map and into a map for its kind; startManager and stopManager add or remove
 * managers later. Many methods look up one manager by name and forward the call, returning a fixed
 * error string, null or false for an unknown name; the rest loop over the managers and collect
 * results keyed by name. Shutdown is a handshake: shutdown asks managers to stop and waits on a
 * condition that the last call to shutdownCompleted signals, and a version string ties those
 * reports to one initialisation.
 */
package com.adventnet.wms.servercommon.components.executor;

import com.adventnet.wms.common.CommonUtil;
import com.adventnet.wms.common.WmsEvent;
import com.adventnet.wms.servercommon.ServerUtil;
import com.adventnet.wms.servercommon.components.constants.ComponentConstants;
import com.adventnet.wms.servercommon.logging.util.ZohoLogsUtil;
import com.adventnet.wms.servercommon.stats.influx.StatsDB;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * All state and every method are static, so the class is never instantiated and there is one
 * registry per loaded class.
 */
public class TaskExecutorService {

	private static Logger logger = Logger.getLogger(TaskExecutorService.class.getName());
	/**
	 * Built once when the class loads, from ServerUtil.serverHome; setServerHome later does not
	 * change where initialise reads taskmanager.conf.
	 */
	private static String tmConfDir = ServerUtil.serverHome  + File.separator + "conf" + File.separator + "taskmanager" + File.separator;
	
	protected static String serverHome = ServerUtil.serverHome;
	protected static String dataHome = ServerUtil.dataHome;
	
	/**
	 * Master registry keyed by manager name; every lookup, broadcast and status method goes
	 * through it. Entries created by initialise also appear in exactly one of the two maps below,
	 * while entries from startManager appear only here.
	 */
	private static HashMap<String, AbsTaskManager> taskManager = new HashMap<String, AbsTaskManager>();
	/**
	 * Parallel pooled managers from initialise, used by the isolation, pool-size and
	 * thread-allotment commands.
	 */
	private static HashMap<String, TaskManager> parallelTaskManager = new HashMap<String, TaskManager>();
	/**
	 * Sequential managers from initialise, used by the debug, seqID isolation, thread start/status
	 * and transfer-file commands.
	 */
	private static HashMap<String, SequentialTaskManager> seqTaskManager = new HashMap<String, SequentialTaskManager>();
	/**
	 * Number of managers whose shutdown has not been reported yet; shutdown adds to it,
	 * shutdownCompleted counts it down, and the report that reaches zero wakes the waiting
	 * shutdown. It is created in initialise, so it is null before the first initialise.
	 */
	private static AtomicLong managerCountForShutdown;
	
	/**
	 * Read when a manager is created, so managers built later follow the last global
	 * enablePrdStats or disablePrdStats call; the per-name variants leave it unchanged.
	 */
	private static boolean prdstatsenabled = true;

	/**
	 * Set true only at the end of a successful initialise and false only by the final
	 * shutdownCompleted report; initialise refuses to run while it is true, and shutdown, drain
	 * and the status methods check it.
	 */
	protected static boolean isInitialized = false;

	/**
	 * Timestamp string taken at initialise and handed to every manager created from then on;
	 * shutdownCompleted ignores reports carrying any other value.
	 */
	private static String version = "";
	/**
	 * Upper bound on how long shutdown waits for managers to report back: 120 * 1000 = 120000 ms.
	 */
	protected static final long MAX_AR_PREPARE_TIME = 120 * 1000L;
	protected static final long MAX_AR_PERFORM_TIME = 3 * 1000L;
	 
	/**
	 * Set by shutdown and cleared by initialise or by the final shutdownCompleted; while it is
	 * true, shutdown and drain refuse to start and the progress and status methods report.
	 */
	protected static boolean isShutDownInProgress = false;
	/**
	 * Marks that the running shutdown covers only managers whose isAREnabled is true, so the
	 * progress and detailed-status methods count only those.
	 */
	protected static boolean isARInProgress = false;
	/**
	 * shutdown holds this lock while it signals managers and then awaits shutDownCompleted. The
	 * await releases the lock while waiting, so shutdownCompleted can take it and signal.
	 */
	private static ReentrantLock shutDownLock = new ReentrantLock();
	private static Condition shutDownCompleted = shutDownLock.newCondition();
	/**
	 * Latest shutdown percentage per manager, written through updateShutdownStatus and averaged by
	 * getShutdownProgress.
	 */
	private static Hashtable<String, Integer> shutdownStatus = new Hashtable<String, Integer>();
	
	protected static final String TES_THREAD_PREFIX = "TES/";

	/**
	 * Same as initialise(true), so parallel managers start as soon as they are created.
	 */
	public static boolean initialise() {
		return initialise(true);
	}
	
	/**
	 * Returns true only on a successful first call; a second call while initialised only logs and
	 * returns false. Each property in the conf file maps a manager name to up to six
	 * comma-separated fields: time limit, sequential flag, core pool size, max pool size,
	 * keep-alive and AR flag. A failed manager initialize or any exception aborts with false, and
	 * isInitialized stays false.
	 */
	public static boolean initialise(boolean isStartNeeded) {

		if (!isInitialized) {
			try {

				// A new version per initialisation, so shutdown reports from managers of an
				// earlier initialisation fail the version check.
				version = Long.toString(System.currentTimeMillis());
				Properties tconf = ServerUtil.getProperties(tmConfDir + "taskmanager.conf" );

				// Starts the shutdown count at zero for this initialisation, so a count left over
				// from an earlier shutdown does not carry over.
				managerCountForShutdown = new AtomicLong();
				for (String tmName : tconf.stringPropertyNames()) {

					String value = tconf.getProperty(tmName);
					// Example: "5000,false,4,16,30000,true" gives a time limit of 5000 and a
					// parallel manager with core 4, max 16, keep-alive 30000 and AR enabled.
					// Fields after the first that are missing or unparsable fall back to defaults,
					// because each index and parse error below is caught on its own.
					String valueList[] = value.split(",");
					long timelimit = -1;
					boolean isSequential;
					String timeLimit = valueList[0];
					// An empty or non-numeric first field leaves the time limit at -1; "abc,true"
					// gives -1.
					if( ! CommonUtil.isEmpty(timeLimit)) {
						try {
							timelimit = Long.parseLong(timeLimit);
						}catch(Exception e) {
							timelimit = -1;
						}
					}
					
					// A missing second field throws ArrayIndexOutOfBoundsException, which is
					// caught here, so the manager defaults to parallel. Any text other than true,
					// ignoring case, also means parallel, because parseBoolean returns false for
					// it.
					try {
						String s = valueList[1];
						isSequential = Boolean.parseBoolean(s);
					} catch(Exception e) {
						isSequential = false;
					}
					
					boolean isAREnabled;
					// AR defaults to enabled when the sixth field is absent, but an explicit value
					// other than true disables it. With "abc,true" the array has two elements, so
					// this gives true and the manager is sequential.
					try {
						String s = valueList[5];
						isAREnabled = Boolean.parseBoolean(s);
					} catch(Exception e) {
						isAREnabled = true;
					}
					// This method makes no start call for sequential managers, whatever
					// isStartNeeded says.
					if(isSequential) {
						SequentialTaskManager tm = new SequentialTaskManager();
						if(!tm.initialize(tmName, version, timelimit, isAREnabled)) {
							logger.log(Level.SEVERE, "TES_ERR --> TaskExecutorService is not initialized ");
							return false;
						}
						if(prdstatsenabled) {
							tm.enablePrdStats();
						}
						taskManager.put(tmName, tm);
						seqTaskManager.put(tmName, tm);

					} else {
						// Pool sizes fall back to 0 when missing or unparsable; how 0 is handled
						// is up to TaskManager.initialize.
						int corePoolSize;
						try {
							corePoolSize = Integer.parseInt(valueList[2]);
						} catch(Exception e) {
							corePoolSize = 0;
						}
						int maxPoolSize;
						try {
							maxPoolSize = Integer.parseInt(valueList[3]);
						} catch(Exception e) {
							maxPoolSize = 0;
						}
						// Keep-alive falls back to 60 * 1000 = 60000 when the fifth field is
						// missing or not an integer, unlike the pool sizes, which fall back to 0.
						int keepAliveTime = 0;
						try {
							keepAliveTime = Integer.parseInt(valueList[4]);
						} catch(Exception e) {
							keepAliveTime = 60 * 1000;
						}
				
						TaskManager tm = new TaskManager();
						if(!tm.initialize(tmName, version, timelimit, corePoolSize, maxPoolSize, keepAliveTime,isAREnabled)) {
							logger.log(Level.SEVERE, "TES_ERR --> TaskExecutorService is not initialized ");
							return false;
						}
						if(prdstatsenabled) {
							tm.enablePrdStats();
						}
						taskManager.put(tmName, tm);
						parallelTaskManager.put(tmName, tm);
						// With isStartNeeded false, the caller must later call start() or
						// start(name) for this manager to run.
						if(isStartNeeded) {
							tm.start();
						}
					}
				}
				logger.info("TES --> TaskExecutorService is initialized version : " + version);
				// Reached only after every manager was created, so an initialise that returned
				// false earlier registers no collector.
				StatusCollector.register(new TESStatusCollector());
				isInitialized = true;
				// Clears flags that an earlier shutdown may have left set if it never counted down
				// to zero.
				isShutDownInProgress = false;
				isARInProgress = false;
			} catch (Exception exe) {
				logger.log(Level.SEVERE, "TES_ERR --> TES_INITIALIZATION_FAILED ", exe);
				// The failure is also recorded in StatsDB as a TES module error with a count of 1.
				StatsDB.recordError(ComponentConstants.TES.getModuleCode(), 
						ComponentConstants.TES.TES_INITIALIZATION_FAILED.getErrorCode(), 1);
				return false;
			}
			return true;
		} else {
			logger.info("TES_ERR --> TaskExecutorService is already initialized version : " + version);
			return false;
		}
	}
	
	/**
	 * Starts every registered manager, including sequential and runtime-added ones; initialise
	 * starts only parallel managers, and only when isStartNeeded is true.
	 */
	public static void start() {

		for(String tm : taskManager.keySet()) {
			taskManager.get(tm).start();
		}
	}
	
	public static void start(String tm) {

		// The name must be registered; this method has no containsKey guard.
		taskManager.get(tm).start();
	}
	
	public static boolean startManager(String tmName, boolean isSequential, int corePoolSize, 
									int maxPoolSize, int keepAliveTime, boolean isAREnabled) {

		// Uses the class-level serverHome and dataHome, which setServerHome and setDataHome can
		// change, and passes no class loader.
		return startManager(serverHome, dataHome, tmName, isSequential, corePoolSize, maxPoolSize, 
				keepAliveTime, isAREnabled, null);
	}
	
	/**
	 * Adds one manager at runtime, outside the conf file. It gets the current version and a
	 * -1 time limit. It is not started, and it is not added to seqTaskManager or
	 * parallelTaskManager. The kind-specific commands (isolation, debug, pool size) therefore do
	 * not see it. Returns false without changes if the name is already registered.
	 */
	public static boolean startManager(String serverHome, String dataHome, String tmName, boolean isSequential,
										int corePoolSize, int maxPoolSize, int keepAliveTime, 
										boolean isAREnabled, ClassLoader classLoader) {
		
		boolean status = false;
		
		if (taskManager.containsKey(tmName)) {
			
			logger.info("TES_ERR --> TaskManager is already initialized " + tmName);
			return status;
		}
		if(isSequential) {

			SequentialTaskManager tm = new SequentialTaskManager();
			status = tm.initialize(serverHome, dataHome, tmName, version, -1, isAREnabled, true, classLoader);

			if(prdstatsenabled) {
				tm.enablePrdStats();
			}
			// The manager is registered even when initialize returned false; the caller learns of
			// that only from the returned status.
			taskManager.put(tmName, tm);
			
		} else { 
			
			TaskManager tm = new TaskManager();
			status = tm.initialize(serverHome, dataHome, tmName, version, -1, corePoolSize, maxPoolSize, keepAliveTime, isAREnabled, classLoader);
			
			if(prdstatsenabled) {
				tm.enablePrdStats();
			}
			taskManager.put(tmName, tm);
		}
		return status;
	}
	
	
	/**
	 * Stops one manager in order: wait for its queues to empty, shut it down, wait for its active
	 * threads to finish, stop its engines, then drop it from all three maps. Returns true for an
	 * unknown name and false if either wait timed out; the manager is removed in both cases.
	 */
	public static boolean stopManager(String tmName) {
		
		boolean status = true;
		if (taskManager.containsKey(tmName)) {

			int size =  taskManager.get(tmName).getTotalQueueSize();
			
			int counter = 0;
			// Polls every 100 ms. The counter reaches 2400 after about 2400 × 100 ms = 240 s, and
			// then the wait gives up and shutdown proceeds with tasks still queued.
			while(size > 0) {

				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					logger.fine("TES_ERR --> InterruptedException");
				}
				
				size =  taskManager.get(tmName).getTotalQueueSize();
				if(counter++ == 2400) {

					logger.info("TES_ERR --> TaskManager Timeout in clearing queue");					
					status = false;
					break;
				}
			}
			
			// The queue wait comes first so that tasks already queued can still be taken before
			// the manager shuts down.
			taskManager.get(tmName).shutdown();
			
			counter = 0;
			int threads =  taskManager.get(tmName).getActiveThreadCount();			
			// The thread wait is shorter: 600 polls of 100 ms, about 60 s.
			while(threads > 0) {

				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					logger.fine("TES_ERR --> InterruptedException");
				}
				threads = taskManager.get(tmName).getActiveThreadCount();
				if(counter++ == 600) {

					logger.info("TES_ERR --> TaskManager Timeout in stopping threads");					
					status = false;
					break;
				}
			}
			taskManager.get(tmName).stopAllEngines();
			// Removing the name from all three maps keeps the kind-specific commands from reaching
			// a stopped manager; removing a name a map never held does nothing.
			taskManager.remove(tmName);
			seqTaskManager.remove(tmName);
			parallelTaskManager.remove(tmName);
		}
		return status;
	}
	
	public static void execute(WmsEvent event) {
		
		// Defaults needsDuplication to true.
		execute(event, true);
	}
	
	public static void execute(WmsEvent event, boolean needsDuplication) {
		// The event is signed before routing, on both paths.
		event.sign();
		// An event that names a manager goes to that registered manager, which must exist. An
		// event with an empty manager name goes to the static delegate of the taskengine
		// TaskManager class instead.
		if(!CommonUtil.isEmpty(event.getManager())) {
			taskManager.get(event.getManager()).delegate(event, needsDuplication);
		} else {
			com.adventnet.wms.servercommon.taskengine.TaskManager.delegate(event);
		}
	}

	/**
	 * Routes by the "tmname" header rather than event.getManager(). The request id set for logging
	 * is removed after the call, so it does not leak to the next task on this thread, even if
	 * chain throws.
	 */
	public static boolean chain(WmsEvent event) {

		ZohoLogsUtil.setEventReqIdForChainedTask(event);
		boolean status = false;
		try {
		if( ! CommonUtil.isEmpty(event.getHeader("tmname"))) {
			status = taskManager.get(event.getHeader("tmname")).chain(event);
		} else {
		status = com.adventnet.wms.servercommon.taskengine.TaskManager.chain(event);
		}
		} finally {
			ZohoLogsUtil.removeEventReqIdFromChainedTask();
		}
		return status;
	}

	public static AbsTaskManager get(String taskManagerName) {
		// Returns null for an unknown name.
		return taskManager.get(taskManagerName);
	}

	/**
	 * Returns a new list, so callers can change it without touching the registry; the managers in
	 * it are the live instances.
	 */
	public static List<AbsTaskManager> getAll() {
		List<AbsTaskManager> taskManagersList = new ArrayList<>();
		for(String taskManagerName : taskManager.keySet()) {
			taskManagersList.add(taskManager.get(taskManagerName));
		}
		return taskManagersList;
	}

	/**
	 * Unknown names are ignored without a message.
	 */
	public static void printTrace(String tmName, WmsEvent event, String method) {
		if(taskManager.containsKey(tmName)) {
			taskManager.get(tmName).printTrace(event, method);
		}
	}

	/**
	 * Keyed by manager name; each value is whatever that manager's getWmsQStats returns.
	 */
	public static Hashtable<String, Hashtable<String, ArrayList<Hashtable<String, String>>>> getWmsQStats() {
		
		Hashtable<String, Hashtable<String, ArrayList<Hashtable<String, String>>>> wmsQStats = new Hashtable<String, Hashtable<String, ArrayList<Hashtable<String, String>>>>();

		for(String tmName : taskManager.keySet()) {
			wmsQStats.put(tmName, taskManager.get(tmName).getWmsQStats());
		}
		return wmsQStats;
	}
	
	public static Hashtable<String, ArrayList<Hashtable<String, String>>> getWmsQStats(String tmName) {
		
		if(taskManager.containsKey(tmName)) {
			return taskManager.get(tmName).getWmsQStats();
		}	
		return null;
	}
	
	/**
	 * Forwards to every registered manager; the per-name variant below ignores unknown names.
	 */
	public static void initiateDrain() {

		for(String tmName : taskManager.keySet()) {
			taskManager.get(tmName).initiateDrain();
		}
	}

	public static void initiateDrain(String taskManagerName) {
		if(taskManager.containsKey(taskManagerName)) {
			taskManager.get(taskManagerName).initiateDrain();
		}
	}

	public static void stopDrain() {

		for(String tmName : taskManager.keySet()) {
			taskManager.get(tmName).stopDrain();
		}
	}

	public static void stopDrain(String taskManagerName) {
		if(taskManager.containsKey(taskManagerName)) {
			taskManager.get(taskManagerName).stopDrain();
		}
	}
	
	/**
	 * Stops the engines of every manager but keeps them in the registry; stopManager does this for
	 * one manager and also removes it.
	 */
	public static void stopAllEngines() {
		
		for(String tmName : taskManager.keySet()) {
			taskManager.get(tmName).stopAllEngines();
		}
	}
	
	/**
	 * The outer map is new on each call, while each inner map comes from its manager.
	 */
	public static ConcurrentHashMap<String, ConcurrentHashMap<String, AtomicLong>> getStats() {
		
		ConcurrentHashMap<String, ConcurrentHashMap<String, AtomicLong>> details = 
							new ConcurrentHashMap<String, ConcurrentHashMap<String, AtomicLong>>();
		
		for(String tmName : taskManager.keySet()) {
			details.put(tmName, taskManager.get(tmName).getStats());
		}
		return details;
	}
	
	public static ConcurrentHashMap<String, AtomicLong> getStats(String tmName) {
		if(taskManager.containsKey(tmName)) {
			
			return taskManager.get(tmName).getStats();
		}
		return null;
	}

	public static void resetStats() {

		for(String tmName : taskManager.keySet()) {
			taskManager.get(tmName).resetStats();
		}
	}

	public static void resetStats(String tmName) {
		if(taskManager.containsKey(tmName)) {
			taskManager.get(tmName).resetStats();
		}
	}

	/**
	 * Also sets the flag, so managers created later by initialise or startManager start with prd
	 * stats on.
	 */
	public static void enablePrdStats() {

		prdstatsenabled = true;
		for(String tmName : taskManager.keySet()) {
			taskManager.get(tmName).enablePrdStats();
		}
	}
	
	/**
	 * Changes only this manager; prdstatsenabled, which governs managers created later, stays as
	 * it was.
	 */
	public static void enablePrdStats(String tmName) {
		if(taskManager.containsKey(tmName)) {
			taskManager.get(tmName).enablePrdStats();
		}
	}
	
	/**
	 * Also clears the flag, so managers created later start with prd stats off.
	 */
	public static void disablePrdStats() {

		prdstatsenabled = false;
		for(String tmName : taskManager.keySet()) {
			taskManager.get(tmName).disablePrdStats();
		}
	}

	public static void disablePrdStats(String tmName) {
		if(taskManager.containsKey(tmName)) {
			taskManager.get(tmName).disablePrdStats();
		}
	}
	
	public static ConcurrentHashMap<String, ConcurrentHashMap<String, Hashtable<String, AtomicLong>>> getPrdStats() {
		
		ConcurrentHashMap<String, ConcurrentHashMap<String, Hashtable<String, AtomicLong>>> details = 
				new ConcurrentHashMap<String, ConcurrentHashMap<String, Hashtable<String, AtomicLong>>> ();

		for(String tmName : taskManager.keySet()) {
			details.put(tmName, taskManager.get(tmName).getPrdStats());
		}
		return details;
	}
	
	public static ConcurrentHashMap<String, Hashtable<String, AtomicLong>> getPrdStats(String tmName) {
		if(taskManager.containsKey(tmName)) {
			return taskManager.get(tmName).getPrdStats();
		}
		return null;
	}
	
	public static void resetPrdStats() {

		for(String tmName : taskManager.keySet()) {
			taskManager.get(tmName).resetPrdStats();
		}
	}

	public static void resetPrdStats(String tmName) {
		if(taskManager.containsKey(tmName)) {
			taskManager.get(tmName).resetPrdStats();
		}
	}
	
	public static Hashtable<String, Hashtable<String, Hashtable<String, String>>> getQueStats() {
		
		Hashtable<String, Hashtable<String, Hashtable<String, String>>> details = new Hashtable<String, Hashtable<String, Hashtable<String, String>>>();

		for(String tmName : taskManager.keySet()) {
			details.put(tmName, taskManager.get(tmName).getQueStats());
		}
		return details;
	}

	public static Hashtable<String, Hashtable<String, String>> getQueStats(String tmName) {
		if(taskManager.containsKey(tmName)) {
			return taskManager.get(tmName).getQueStats();
		}
		return null;
	}

	public static void clearQueStats() {

		for(String tmName : taskManager.keySet()) {
			taskManager.get(tmName).clearQueStats();
		}
	}

	public static void clearQueStats(String tmName) {
		if(taskManager.containsKey(tmName)) {
			taskManager.get(tmName).clearQueStats();
		}
	}
	
	/**
	 * Returns false for an unknown manager, so no event counts as disabled under an unregistered
	 * name.
	 */
	public static boolean isDisabledEvent(String tmName, WmsEvent event) {
		
		if(taskManager.containsKey(tmName)) {
			return taskManager.get(tmName).isDisabledEvent(event);
		}
		return false;
	}
	
	/**
	 * Only sequential managers from initialise support debug; any other name, including a parallel
	 * or runtime-added manager, gets the error string.
	 */
	public static String enableDebug(String tmName, String teName, int queueid, long duration) {
		if(seqTaskManager.containsKey(tmName)) { 
			return seqTaskManager.get(tmName).enableDebug(teName, queueid, duration);
		}
		return "invalid taskenginename";
	}
	
	public static String disableDebug(String tmName, String teName, int queueid) {
		if(seqTaskManager.containsKey(tmName)) {
			return seqTaskManager.get(tmName).disableDebug(teName, queueid);
		}
		return "invalid taskenginename";
	}
	
	/**
	 * Only parallel managers from initialise are resized; any other name is ignored without a
	 * message.
	 */
	public static void setPoolSize(String tmName, int corePoolSize, int maximumPoolSize) {
		
		if( parallelTaskManager.containsKey(tmName)) {
			parallelTaskManager.get(tmName).setPoolSize(corePoolSize, maximumPoolSize);
		}
	}
	
	/**
	 * Works on a registered manager of either kind, unlike the isolation commands below.
	 */
	public static String drainQueue(String tmName, String teName, String queueID, int drainCount, boolean isIsolation) {
		
		if(taskManager.containsKey(tmName)) {
			return taskManager.get(tmName).drainQueue(teName, queueID, drainCount, isIsolation);
		}
		return "invalid taskmanager name";
	}
	
	public static String blockManager(String tmName) {

		if(taskManager.containsKey(tmName)) {
			return taskManager.get(tmName).blockAllEngines();
		}
		return "invalid taskmanager name";
	}
	
	public static String blockEngine(String tmName, String teName) {

		if(taskManager.containsKey(tmName)) {
			return taskManager.get(tmName).blockEngine(teName);
		}
		return "invalid taskmanager name";
	}
	
	public static String blockTask(String tmName, String teName, String task) {

		if(taskManager.containsKey(tmName)) {
			return taskManager.get(tmName).blockTask(teName, task);
		}
		return "invalid taskmanager name";
	}
	
	public static String dropTask(String tmName, String teName, String task, int count) {

		if(taskManager.containsKey(tmName)) {
			return taskManager.get(tmName).dropTask(teName, task, count);
		}
		return "invalid taskmanager name";
	}
	
	/**
	 * Scope narrows with each non-null argument. A null tmName blocks the rkey in every manager, a
	 * null teName across one manager, a null task within one engine, and with all three set, for
	 * one task. Example: blockRkey("m1", "e1", null, "k") calls blockRkey("e1", "k") on manager
	 * m1.
	 */
	public static String blockRkey(String tmName, String teName, String task, String rkey) {

		if(tmName == null) {
			for(String name : taskManager.keySet()) {
				taskManager.get(name).blockRkey(rkey);
			}
			return " blocked rkey - " + rkey;
			
		} else if(taskManager.containsKey(tmName)) {
			if(teName == null) {
				return taskManager.get(tmName).blockRkey(rkey);
				
			} else if(task == null) {
				return taskManager.get(tmName).blockRkey(teName, rkey);
			}
			return taskManager.get(tmName).blockRkey(teName, task, rkey);
		}
		return "invalid taskmanager name";
	}
	
	/**
	 * Same null-driven scope as blockRkey, applied to a prd value.
	 */
	public static String blockPrd(String tmName, String teName, String task, String prd) {

		if(tmName == null) {
			for(String name : taskManager.keySet()) {
				taskManager.get(name).blockPrd(prd);
			}
			
		} else if(taskManager.containsKey(tmName)) {
			if(teName == null) {
				return taskManager.get(tmName).blockPrd(prd);
				
			} else if(task == null) {
				return taskManager.get(tmName).blockPrd(teName, prd);
			}
			return taskManager.get(tmName).blockPrd(teName, task, prd);
		}
		return "invalid taskmanager name";
	}
	
	/**
	 * Unblocks all of the manager's engines, reversing blockManager.
	 */
	public static String unblockManager(String tmName) {

		if(taskManager.containsKey(tmName)) {
			return taskManager.get(tmName).unblockAllEngines();
		}
		return "invalid taskmanager name";
	}
	
	public static String unblockEngine(String tmName, String teName) {

		if(taskManager.containsKey(tmName)) {
			return taskManager.get(tmName).unblockEngine(teName);
		}
		return "invalid taskmanager name";
	}

	public static String unblockTask(String tmName, String teName, String task) {

		if(taskManager.containsKey(tmName)) {
			return taskManager.get(tmName).unblockTask(teName, task);
		}
		return "invalid taskmanager name";
	}

	/**
	 * Reverses blockRkey with the same null-driven scope.
	 */
	public static String unblockRkey(String tmName, String teName, String task, String rkey) {
		if(tmName == null) {
			for(String name : taskManager.keySet()) {
				taskManager.get(name).unblockRkey(rkey);
			}
		} else if(taskManager.containsKey(tmName)) {
			if(teName == null) {
				return taskManager.get(tmName).unblockRkey(rkey);
				
			} else if(task == null) {
				return taskManager.get(tmName).unblockRkey(teName, rkey);
			}
			return taskManager.get(tmName).unblockRkey(teName, task, rkey);
		}
		return "invalid taskmanager name";
	}

	/**
	 * Reverses blockPrd with the same null-driven scope.
	 */
	public static String unblockPrd(String tmName, String teName, String task, String prd) {
		if(tmName == null) {
			for(String name : taskManager.keySet()) {
				taskManager.get(name).unblockPrd(prd);
			}
		} else if(taskManager.containsKey(tmName)) {
			if(teName == null) {
				return taskManager.get(tmName).unblockPrd(prd);
				
			} else if(task == null) {
				return taskManager.get(tmName).unblockPrd(teName, prd);
			}
			return taskManager.get(tmName).unblockPrd(teName, task, prd);
		}
		return "invalid taskmanager name";
	}
	
	/**
	 * Every isolate and deIsolate command in this group reaches only parallel managers from
	 * initialise; sequential managers use the seqID-based isolate and deisolate further down.
	 */
	public static String isolateEngine(String tmName, String teName) {

		if(parallelTaskManager.containsKey(tmName)) {
			return parallelTaskManager.get(tmName).isolateEngine(teName);
		}
		return "invalid taskmanager name";
	}
	
	public static String isolateTask(String tmName, String teName, String task) {

		if(parallelTaskManager.containsKey(tmName)) {
			return parallelTaskManager.get(tmName).isolateTask(teName, task);
		}
		return "invalid taskmanager name";
	}
	
	public static String isolatePrd(String tmName, String prd) {

		if(parallelTaskManager.containsKey(tmName)) {
			return parallelTaskManager.get(tmName).isolatePrd(prd);
		}
		return "invalid taskmanager name";
	}

	public static String isolatePrd(String tmName, String teName, String prd) {

		if(parallelTaskManager.containsKey(tmName)) {
			return parallelTaskManager.get(tmName).isolatePrd(teName, prd);
		}
		return "invalid taskmanager name";
	}

	public static String isolateRkey(String tmName, String rkey) {

		if(parallelTaskManager.containsKey(tmName)) {
			return parallelTaskManager.get(tmName).isolateRkey(rkey);
		}
		return "invalid taskmanager name";
	}

	public static String isolateRkey(String tmName, String teName, String rkey) {

		if(parallelTaskManager.containsKey(tmName)) {
			return parallelTaskManager.get(tmName).isolateRkey(teName, rkey);
		}
		return "invalid taskmanager name";
	}
	
	public static String deIsolateEngine(String tmName, String teName) {

		if(parallelTaskManager.containsKey(tmName)) {
			return parallelTaskManager.get(tmName).deIsolateEngine(teName);
		}
		return "invalid taskmanager name";
	}
	
	public static String deIsolateTask(String tmName, String teName, String task) {

		if(parallelTaskManager.containsKey(tmName)) {
			return parallelTaskManager.get(tmName).deIsolateTask(teName, task);
		}
		return "invalid taskmanager name";
	}
	
	public static String deIsolatePrd(String tmName, String prd) {

		if(parallelTaskManager.containsKey(tmName)) {
			return parallelTaskManager.get(tmName).deIsolatePrd(prd);
		}
		return "invalid taskmanager name";
	}

	public static String deIsolatePrd(String tmName, String teName, String prd) {

		if(parallelTaskManager.containsKey(tmName)) {
			return parallelTaskManager.get(tmName).deIsolatePrd(teName, prd);
		}
		return "invalid taskmanager name";
	}

	public static String deIsolateRkey(String tmName, String rkey) {

		if(parallelTaskManager.containsKey(tmName)) {
			return parallelTaskManager.get(tmName).deIsolateRkey(rkey);
		}
		return "invalid taskmanager name";
	}

	public static String deIsolateRkey(String tmName, String teName, String rkey) {

		if(parallelTaskManager.containsKey(tmName)) {
			return parallelTaskManager.get(tmName).deIsolateRkey(teName, rkey);
		}
		return "invalid taskmanager name";
	}

	public static String setIsolationThreadsCount(String tmName, int count) {

		if(parallelTaskManager.containsKey(tmName)) {
			parallelTaskManager.get(tmName).setIsolationThreadsCount(count);
			// The message is built from the requested count, not read back from the manager.
			return "Isolation Thread Count for " + tmName + " = " + count;
		}
		return "invalid taskmanager name";
	}
	
	/**
	 * Managers whose map is empty are left out, so an empty result means no manager reported any
	 * entry.
	 */
	public static HashMap<String, HashMap<String, ConcurrentHashMap<String, Object>>>  getBlockedStatus() {
		
		HashMap<String, HashMap<String, ConcurrentHashMap<String, Object>>> result = new HashMap<String, HashMap<String, ConcurrentHashMap<String, Object>>>();
		for(String tmName : taskManager.keySet()) {
			
			HashMap<String, ConcurrentHashMap<String, Object>> map = taskManager.get(tmName).getBlockedStatus();
			if( ! map.isEmpty()) {
				result.put(tmName, map);
			}
		}
		return result;
	}

	/**
	 * Works like getBlockedStatus for isolation, but only across parallel managers from
	 * initialise.
	 */
	public static HashMap<String, HashMap<String, HashMap<String, ConcurrentHashMap<String, AtomicLong>>>> getParallelIsolationStatus() {

		HashMap<String, HashMap<String, HashMap<String, ConcurrentHashMap<String, AtomicLong>>>> result = new HashMap<>();
		for(String tmName : parallelTaskManager.keySet()) {

			HashMap<String, HashMap<String, ConcurrentHashMap<String, AtomicLong>>> map = parallelTaskManager.get(tmName).getIsolationStatus();
			if( ! map.isEmpty()) {
				result.put(tmName, map);
			}
		}
		return result;
	}
	
	/**
	 * Includes every sequential manager, even one whose stats are empty.
	 */
	public static Hashtable<String, Hashtable<String, Hashtable<String, Hashtable<String, String>>>> getSequentialIsolationQueueStats() {
		
		Hashtable<String, Hashtable<String, Hashtable<String, Hashtable<String, String>>>> returnHash = new Hashtable<>();
		
		for(String tmName: seqTaskManager.keySet()) {
			returnHash.put(tmName, seqTaskManager.get(tmName).getIsolationQueueStats());
		}
		return returnHash;
	}

	/**
	 * The raw Hashtable is passed straight through; unknown names are ignored.
	 */
	public static void setIgnoreTasks(String tmName, Hashtable properties) {

		if(taskManager.containsKey(tmName)) {
			taskManager.get(tmName).setIgnoreTasks(properties);
		}
	}

	/**
	 * Returns the manager's own result, while the two overloads below return true whatever the
	 * manager did.
	 */
	public static boolean isolate(String tmName, String teName, String seqID) {
		if(seqTaskManager.containsKey(tmName)) {
			return seqTaskManager.get(tmName).isolate(teName, seqID);
		}
		return false;
	}

	public static boolean isolate(String tmName, String seqID) {
		if(seqTaskManager.containsKey(tmName)) {
			seqTaskManager.get(tmName).isolate(seqID);
			return true;
		}
		return false;
	}

	/**
	 * Applies to every sequential manager and returns true even when there are none.
	 */
	public static boolean isolate(String seqID) {
		for(SequentialTaskManager manager : seqTaskManager.values()) {
			manager.isolate(seqID);
		}
		return true;
	}

	public static boolean deisolate(String tmName, String teName, String seqID) {
		if(seqTaskManager.containsKey(tmName)) {
			return seqTaskManager.get(tmName).deisolate(teName, seqID);
		}
		return false;
	}

	public static boolean deisolate(String tmName, String seqID) {
		if(seqTaskManager.containsKey(tmName)) {
			seqTaskManager.get(tmName).deisolate(seqID);
			return true;
		}
		return false;
	}

	/**
	 * Applies to every sequential manager and returns true even when there are none.
	 */
	public static boolean deisolate(String seqID) {
		for(SequentialTaskManager manager : seqTaskManager.values()) {
			manager.deisolate(seqID);
		}
		return true;
	}

	/**
	 * Keys come from each manager's getName rather than from the map key.
	 */
	public static HashMap<String, HashMap<String, HashMap<String, ConcurrentHashMap<String, AtomicLong>>>> getIsolatedSeqIDs(){
		HashMap<String, HashMap<String, HashMap<String, ConcurrentHashMap<String, AtomicLong>>>> map = new HashMap<String, HashMap<String, HashMap<String, ConcurrentHashMap<String, AtomicLong>>>>();
		for(SequentialTaskManager manager : seqTaskManager.values()) {
			map.put(manager.getName(), manager.getIsolatedSeqIDs());
		}
		return map;
	}


	public static boolean shutdown() {
		// Full shutdown that covers every manager, not only AR-enabled ones.
		return shutdown(false);
	}

	/**
	 * Returns false at once if a shutdown is already running or nothing is initialised. Otherwise
	 * it marks the shutdown, counts the managers that must report back, asks each to shut down and
	 * waits up to MAX_AR_PREPARE_TIME for shutdownCompleted to signal. The result is true if that
	 * wait ended with a signal or no wait was needed; on a timeout it logs each manager that still
	 * has active threads.
	 */
	public static boolean shutdown(boolean isAR) {
		if(isShutDownInProgress) {

			logger.info("TES_ERR --> shutdown or drain already in progress");
			return false;
		}
		if(isInitialized) {

			boolean result = true;
			
			try {
				shutDownLock.lock();
				logger.info("TES_SD --> Shutdown TES started");
				isShutDownInProgress = true;
				if(isAR) {
					isARInProgress = true;
					// Counting happens in its own pass before any manager is shut down, so a
					// manager that reports back quickly cannot bring the count to zero while
					// others are still uncounted.
					for(String tmName : taskManager.keySet()) {
						if(taskManager.get(tmName).isAREnabled()) {
							managerCountForShutdown.incrementAndGet();
						}
					}
					for(String tmName : taskManager.keySet()) {
						
						long currentTime = System.currentTimeMillis();
						if(taskManager.get(tmName).isAREnabled()) {
							taskManager.get(tmName).shutdown();
						}
						// Logged for every manager; for a manager skipped because AR is off, the
						// time covers only the check.
						logger.info("TES_INFO --> Time taken to shutdown" + taskManager.get(tmName) + " --- " + (System.currentTimeMillis() - currentTime) + " ms");
					}
				} else {
					// The full count is added before the loop for the same reason as the AR count:
					// no early report can reach zero first.
					managerCountForShutdown.addAndGet(taskManager.size());
					for(String tmName : taskManager.keySet()) {
						taskManager.get(tmName).shutdown();
					}
				}
				
				
				// The await is skipped when the count is already zero, because then every report
				// came in during the loop and the signal has been sent; awaiting would only time
				// out after 120 s. shutdownCompleted must take this lock to signal, so no signal
				// can slip in between this check and the await.
				if(managerCountForShutdown.get() > 0 ) {
					result = shutDownCompleted.await(MAX_AR_PREPARE_TIME, TimeUnit.MILLISECONDS);
				}

				// After a timeout, each manager that still has active threads is logged by name.
				if( ! result) {
					for(String tmName : taskManager.keySet()) {
									
						int threads = taskManager.get(tmName).getActiveThreadCount();
						if(threads != 0) {
							logger.info("TES_SD --> TaskManager - " + tmName + " pending count " + threads);
						}
					}
					logger.info("TES_SD --> ShutDown failed ");
				}
			} catch (Exception e) {
				// An InterruptedException from await also lands here, and the lock is still
				// released in finally.
				result = false;
				logger.log(Level.SEVERE,"TES_SD --> Exception while TES shutdown", e );
			} finally {
				shutDownLock.unlock();
			}
			return result;
		} else {
			logger.info("TES_SD --> is not initialized");
			return false;
		}
	}
	
	/**
	 * Called by each manager when its shutdown finishes. Only the report that brings the count to
	 * zero clears the state flags and wakes shutdown. A mismatched version, or a report while no
	 * shutdown is in progress, is only logged.
	 */
	protected static void shutdownCompleted(String tesVersion, String tmName) {

		if(version.equals(tesVersion) && isShutDownInProgress) {
			if(managerCountForShutdown.decrementAndGet() == 0) {
				
				isInitialized = false;
				isShutDownInProgress = false;
				isARInProgress = false;
				logger.info("TES_SD --> Shutdown completed successfully");
				try {
					shutDownLock.lock();
					shutDownCompleted.signal();
				} catch (Exception e) {
					logger.log(Level.SEVERE,"TES_SD --> Exception while TES shutdown", e );
				} finally {
					shutDownLock.unlock();
				}
			}
			logger.info("TES_SD --> TaskManager - " + tmName + " is shutdown remaing managers count : " + managerCountForShutdown.get());
		} else {
			logger.info("TES_SD --> shutdownCompleted invalid versionid - " + tesVersion +" current version -" + version );
		}
	}

	/**
	 * Waits for every manager's queues and active threads to reach zero without shutting anything
	 * down, and does not set isShutDownInProgress. Returns true whenever the service is
	 * initialised, even when the wait ran out; success or failure appears only in the log.
	 */
	public static boolean drain() {

		if(isShutDownInProgress) {

			logger.info("TES_SD --> shutdown or drain already in progress");
			return false;
		}
		if(isInitialized) {
			
			long counter = 0;
			long maxLimit = 1200;

			// Up to 1200 rounds, each ending in a 100 ms sleep, so the wait lasts at least about
			// 1200 × 100 ms = 120 s before it gives up. Pending counts per manager are logged
			// every 50th round, about every 5 s.
			while(counter++ < maxLimit) {
				int totalSize = 0;
				int totalThreads = 0;
				for(String tmName : taskManager.keySet()) {
					
					int size =  taskManager.get(tmName).getTotalQueueSize();
					int threads = taskManager.get(tmName).getActiveThreadCount();
					if(size > 0 || threads > 0) {
						
						if(counter % 50 == 0) {
							logger.info("TES_SD --> Drain Manager name = " + tmName + " pending count = " + size + " active thread count = " + threads);
						}
						totalSize += size;
						totalThreads += threads;
					}
				}

				// An all-zero round is checked again 50 ms later, so a task passing from queue to
				// thread during the first look does not end the drain early; only a second
				// all-zero reading breaks out.
				if(totalSize <= 0 && totalThreads <= 0) {
					
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						logger.fine("TES_SD --> InterruptedException in drain"); 
					}
					
					totalSize = 0;
					totalThreads = 0;
					
					for(String tmName : taskManager.keySet()) {
						
						int size =  taskManager.get(tmName).getTotalQueueSize();
						int threads = taskManager.get(tmName).getActiveThreadCount();
						if(size > 0 || threads > 0) {
							
							logger.info("TES_SD --> Drain Manager name = " + tmName + " pending count = " + size + " active thread count = " + threads);
							totalSize += size;
							totalThreads += threads;
						}
					} 
					if(totalSize == 0 && totalThreads == 0) {
						break;
					}
				}
				logger.info("TES_SD --> Drain Total pending count = " + totalSize + " active thread count = " + totalThreads );
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					logger.fine("TES_SD --> InterruptedException in drain"); 
				}
			}
			
			// counter ends above maxLimit only when the loop test failed: at 1200 the test 1200 <
			// 1200 is false and the post-increment leaves 1201, while a break leaves it at 1200 or
			// less.
			if(counter > maxLimit) {
				logger.info("TES_SD --> Drain failed");
			} else {
				logger.info("TES_SD --> Drain completed successfully");
			}
		
		} else {
			
			logger.info("TES_SD --> is not initialized");
			return false;
		}
		return true;
	}
	
	/**
	 * Replaces the manager's previous percentage with the latest one; getShutdownProgress averages
	 * these values.
	 */
	protected static void updateShutdownStatus(String tmname, int percentage) {
		
		shutdownStatus.put(tmname, percentage);
	}
	
	/**
	 * Only sequential managers from initialise contribute files, and the list is built anew on
	 * each call.
	 */
	protected static ArrayList<File> getArTransferFiles() {
		
		ArrayList<File> list = new ArrayList<File>();
		for(String tmName : seqTaskManager.keySet()) {
			list.addAll(seqTaskManager.get(tmName).getArTransferFiles());
		}
		return list;
	}

	/**
	 * Parallel managers are reset as they are read, while sequential managers are only read
	 * through getMaxThreadStats. Both kinds share one result map keyed by name.
	 */
	public static HashMap<String, ConcurrentHashMap<String, Long>> resetAndGetMaxThreadAllotmentDetails() {
		HashMap<String, ConcurrentHashMap<String, Long>> maxThreadAllotmentDetails = new HashMap<String, ConcurrentHashMap<String, Long>>();
		for(String tmName : parallelTaskManager.keySet()) {
			maxThreadAllotmentDetails.put(tmName, parallelTaskManager.get(tmName).resetAndGetMaxThreadAllotmentDetails());
		}
		for(String tmName : seqTaskManager.keySet()) {
			maxThreadAllotmentDetails.put(tmName, seqTaskManager.get(tmName).getMaxThreadStats());
		}
		return maxThreadAllotmentDetails;
	}

	/**
	 * Read-only counterpart of resetAndGetMaxThreadAllotmentDetails.
	 */
	public static HashMap<String, ConcurrentHashMap<String, Long>> getMaxThreadAllotmentDetails() {
		HashMap<String, ConcurrentHashMap<String, Long>> maxThreadAllotmentDetails = new HashMap<String, ConcurrentHashMap<String, Long>>();
		for(String tmName : parallelTaskManager.keySet()) {
			maxThreadAllotmentDetails.put(tmName, parallelTaskManager.get(tmName).getMaxThreadAllotmentDetails());
		}
		for(String tmName : seqTaskManager.keySet()) {
			maxThreadAllotmentDetails.put(tmName, seqTaskManager.get(tmName).getMaxThreadStats());
		}
		return maxThreadAllotmentDetails;
	}

	public static HashMap<String, ConcurrentHashMap<String, AtomicLong>> getCurrentThreadAllotmentDetails() {
		HashMap<String, ConcurrentHashMap<String, AtomicLong>> currentThreadAllotmentDetails = new HashMap<String, ConcurrentHashMap<String, AtomicLong>>();
		for(String tmName : parallelTaskManager.keySet()) {
			currentThreadAllotmentDetails.put(tmName, parallelTaskManager.get(tmName).getCurrentThreadAllotmentDetails());
		}
		for(String tmName : seqTaskManager.keySet()) {
			currentThreadAllotmentDetails.put(tmName, seqTaskManager.get(tmName).getCurrentThreadStats());
		}
		return currentThreadAllotmentDetails;
	}
	
	/**
	 * Collects getIsolationThreadStats from each sequential manager only.
	 */
	public static HashMap<String,HashMap<String,HashMap<String,Long>>> getIsolationDetails() {
		HashMap<String,HashMap<String, HashMap<String, Long>>> maxThreadAllotmentDetails = new HashMap<String, HashMap<String, HashMap<String, Long>>>();
		for(String tmName : seqTaskManager.keySet()) {
			
			maxThreadAllotmentDetails.put(tmName, seqTaskManager.get(tmName).getIsolationThreadStats());
		}
		return maxThreadAllotmentDetails;
	}

	/**
	 * Managers added by startManager are absent, since only the two kind maps are read.
	 */
	public static HashMap<String, Integer> getCurrentThreadCount() {
		HashMap<String, Integer> currentThreadDetails = new HashMap<String, Integer>();
		for(String tmName : parallelTaskManager.keySet()) {
			currentThreadDetails.put(tmName, parallelTaskManager.get(tmName).getCurrentThreadCount());
		}
		for(String tmName : seqTaskManager.keySet()) {
			currentThreadDetails.put(tmName, seqTaskManager.get(tmName).getCurrentThreadCount());
		}
		return currentThreadDetails;
	}
	
	public static HashMap<String, Integer> getPoolSize() {
		
		HashMap<String, Integer> poolSizeMap = new HashMap();
		
		for(String tmName : taskManager.keySet()) {
		
			poolSizeMap.put(tmName, taskManager.get(tmName).getPoolSize());
		}
		return poolSizeMap;
	}
	
	/**
	 * Sum of getPoolSize over every registered manager; 0 when none are registered.
	 */
	public static int getTotalPoolSize() {
			
		int totalPoolSize = 0;
		for(String tmName : taskManager.keySet()) {			
			totalPoolSize += taskManager.get(tmName).getPoolSize();
		}
		return totalPoolSize;
	}
	
	public static int getPoolSize(String tmName) {
			
		// The name must be registered; this method has no containsKey guard.
		return taskManager.get(tmName).getPoolSize();
	}
	
	/**
	 * A null tmName applies to every sequential manager. An unknown name gets an error string in
	 * the table instead of a result, so callers must handle both kinds of value.
	 */
	public static Hashtable<String, Object> startThreads(String tmName, String teName, String threadID) {
		
		Hashtable<String, Object> table = new Hashtable<String, Object>();
		if(tmName != null) {
			if(seqTaskManager.containsKey(tmName)) {
				
				table.put(tmName, seqTaskManager.get(tmName).startThreads(teName, threadID));
			} else {
				table.put(tmName, "invalid taskenginename");
			}
		} else {
			for(String tm : seqTaskManager.keySet()) {
				
				table.put(tm, seqTaskManager.get(tm).startThreads(teName, threadID));
			}
		}
		return table;
	}
	
	/**
	 * Same lookup rules as startThreads.
	 */
	public static Hashtable<String, Object> getThreadStatus(String tmName, String teName) {
		
		Hashtable<String, Object> table = new Hashtable<String, Object>();
		if(tmName != null) {
			if(seqTaskManager.containsKey(tmName)) {
				
				table.put(tmName, seqTaskManager.get(tmName).getThreadStatus(teName));
			} else {
				table.put(tmName, "invalid taskenginename");
			}
		} else {
			for(String tm : seqTaskManager.keySet()) {
				
				table.put(tm, seqTaskManager.get(tm).getThreadStatus(teName));
			}
		}
		return table;
	}
	
    /**
     * Before initialisation, or after the final shutdown report clears isInitialized, only the
     * zero count is returned. The count is inserted first, so it leads the LinkedHashMap's
     * iteration order.
     */
    public static LinkedHashMap<String, Object> getStatus() {

    	LinkedHashMap<String, Object> taskManagerStatus = new LinkedHashMap<String, Object>();
        			
        if(isInitialized) {
        	
        	taskManagerStatus.put("Number of Task Managers Running", taskManager.size());
        	
        	for (Map.Entry<String, AbsTaskManager> entry : taskManager.entrySet()) {

        		taskManagerStatus.put(entry.getKey(), entry.getValue().getStatus());
        	}
        } else {
        	
        	taskManagerStatus.put("Number of Task Managers Running", 0);
        }
        
        return taskManagerStatus;
    }
    
    /**
     * Unlike getStatus, this adds no count entry when initialised.
     */
    public static LinkedHashMap<String, Object> getDetailedStatus() {

        LinkedHashMap<String, Object> taskManagerStatus = new LinkedHashMap<String, Object>();
        
        if(isInitialized) {
        	
        	for (Map.Entry<String, AbsTaskManager> entry : taskManager.entrySet()) {
        		
        		taskManagerStatus.put(entry.getKey(), entry.getValue().getDetailedStatus());
        	}
        } else {
        	taskManagerStatus.put("Number of Task Managers Running", 0);
        }
        
        return taskManagerStatus;
    }
    
    /**
     * Does not check isInitialized; an unknown name returns a one-entry error map.
     */
    public static LinkedHashMap<String, Object> getDetailedStatus(String tmName) {
    	
    	if( ! taskManager.containsKey(tmName)) {
    		LinkedHashMap<String, Object> errorStatus = new LinkedHashMap<String, Object>();
    		errorStatus.put("Error", "Invalid Task Manager Name");
    		return errorStatus;
    	}
    	
    	return taskManager.get(tmName).getDetailedStatus();
    }
    
    /**
     * Returns an empty map unless a shutdown is in progress. For drain, Progress is the percentage
     * of managers with empty queues and no active threads: 3 idle out of 4 gives 3 * 100 / 4 = 75.
     * For shutdown, it is the mean of the reported percentages plus up to 75 for the share of
     * threads stopped.
     */
    protected static Map<String, String> getShutdownProgress(boolean isDrain) {
    	
    	Map<String, String> progress = new HashMap<String, String>();
    	
    	if(isShutDownInProgress) {
	    		
    		if(isDrain) {
    			
    			int count = 0;
    			int queueSize = 0;
    			int threads = 0;
    			for(String tmName : taskManager.keySet()) {
    				
    				queueSize += taskManager.get(tmName).getTotalQueueSize();
    				threads += taskManager.get(tmName).getActiveThreadCount();
    				if((taskManager.get(tmName).getTotalQueueSize() == 0) && (taskManager.get(tmName).getActiveThreadCount() == 0)) {
    					count++;
    				}
    			}
    			try {
    				// With no managers, the division by zero throws ArithmeticException and the
    				// catch reports 100.
    				progress.put("Progress", Integer.toString(count * 100 / taskManager.size()));
    				progress.put("Title", "TES Drain in progress pending events - " + (threads + queueSize));
    			} catch (Exception e) {
    				progress.put("Progress", "100");	
    				progress.put("Title", "TES Drain in progress ");	
    			}
    		} else {
    			
    			int total = 0;
    			for(Map.Entry<String, Integer> entry : shutdownStatus.entrySet()) {
    				
    				total += entry.getValue();
    			}
    			
    			int totalPoolSize = 0;
    			int currentPoolSize = 0;
    			
    			// During an AR shutdown only AR-enabled managers count toward the thread totals,
    			// matching the managers that were asked to stop.
    			if(isARInProgress) {
    				for(String tmName : taskManager.keySet()) {
        				if(taskManager.get(tmName).isAREnabled()) {
        					totalPoolSize += taskManager.get(tmName).getPoolSize();
    	    				currentPoolSize += taskManager.get(tmName).getCurrentThreadCount();
        				}	
    				}
    				
    			} else {
	    			for(String tmName : taskManager.keySet()) {
	    				totalPoolSize += taskManager.get(tmName).getPoolSize();
	    				currentPoolSize += taskManager.get(tmName).getCurrentThreadCount();
	    			}
    			}
    			try {
    				// Example: reports of 20 and 10 average to 30 / 2 = 15; with 40 pool threads
    				// and 10 still running, 75 * 30 / 40 = 56, so Progress is 71 and Title reads
    				// 30/40. Multiplying before dividing keeps integer precision. An empty status
    				// table or a zero pool size throws ArithmeticException, which is reported as
    				// 0.
    				progress.put("Progress", Integer.toString((total / shutdownStatus.size()) +  (75 * (totalPoolSize - currentPoolSize) / totalPoolSize)));
    				progress.put("Title", totalPoolSize - currentPoolSize + "/" + totalPoolSize + " threads Shutdown ");
    			} catch (Exception e) {
    				progress.put("Progress", "0");	
    				progress.put("Title", "TES Shutdown in progress");
    			}
    		}
		}
    	
    	return progress;
    }
    
    /**
     * The shutdown branch returns the shared shutdownStatus table itself, not a copy.
     */
    protected static Hashtable<String, Object> getShutdownStatus(boolean isDrain) {  
    	
    	Hashtable<String, Object> status = new Hashtable<String, Object>();
    	
    	if(isShutDownInProgress) {

    		// For drain, each manager's value is its pending queue size.
    		if(isDrain) {
    			for(String tmName : taskManager.keySet()) {
    				status.put(tmName, taskManager.get(tmName).getTotalQueueSize());
    			}
    		} else {
        	
    			status.put("TaskManagers", shutdownStatus);
    		}
    		logger.info("TES_SD --> ShutdownStatus " + shutdownStatus);
    	}
    	
    	return status;
    }
    
    /**
     * Builds a new table, unlike getShutdownStatus. For drain it holds queue size and active
     * threads per manager; otherwise it holds each manager's own shutdown status, limited to
     * AR-enabled managers during an AR shutdown.
     */
    protected static Hashtable<String, Object> getDetailedShutdownStatus(boolean isDrain) {
    
    	Hashtable<String, Object> status = new Hashtable<String, Object>();
    	
    	if(isShutDownInProgress) {
        	
    		Hashtable<String, Object> table = new Hashtable<String, Object>();
    		
    		if(isDrain) {
	    		for(String tmName : taskManager.keySet()) {
	    			Hashtable<String, Object> tmdetails = new Hashtable<String, Object>();
	    			tmdetails.put("queue size", taskManager.get(tmName).getTotalQueueSize());
	    			tmdetails.put("active threads", taskManager.get(tmName).getActiveThreadCount());
	    			table.put(tmName, tmdetails);
	    		}
    		} else if(isARInProgress) {
    		
    			for(String tmName : taskManager.keySet()) {
    				if(taskManager.get(tmName).isAREnabled()) {
    					table.put(tmName, taskManager.get(tmName).getShutdownStatus());
    				}
    			}
    		} else {
    			
    			for(String tmName : taskManager.keySet()) {
    				table.put(tmName, taskManager.get(tmName).getShutdownStatus());
    			}
    		}
    		status.put("TaskManagers", table);
    		logger.info("TES_SD --> ShutdownStatus " + shutdownStatus);
    	}
    	
    	return status;
    }
    
	/**
	 * Affects only later calls of the six-argument startManager; managers already created, and the
	 * conf path fixed at class load, are unchanged.
	 */
	public static void setServerHome(String serverhome) {
	
		serverHome = serverhome;
	}
	

	/**
	 * Like setServerHome, only later startManager calls see the new value.
	 */
	public static void setDataHome(String datahome) {
	
		dataHome = datahome;
	}
}
