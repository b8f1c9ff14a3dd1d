/*
 * Runs the events of isolated sequence ids (seqids) one queue at a time. Each seqid maps to one of
 * isolationThreads queues by the remainder of its hash, and a TaskDispatcher thread per queue
 * polls that queue and runs the registered task. isolationMap keeps a count for each isolated
 * seqid: one unit per queued event, plus one while the seqid is manually isolated. Each change to
 * that state is queued as a "seqid=value" line, and IsolationManager appends these lines to a temp
 * properties file and compacts them so that start() can restore them. start() blocks until
 * VersionControler has built the current queue version; VersionControler then drains older
 * versions before it starts the current dispatchers.
 */
package com.adventnet.wms.servercommon.components.executor;

import com.adventnet.wms.common.CommonUtil;
import com.adventnet.wms.common.WmsEvent;
import com.adventnet.wms.common.exception.WMSEventException;
import com.adventnet.wms.servercommon.ServerUtil;
import com.adventnet.wms.servercommon.components.constants.ComponentConstants;
import com.adventnet.wms.servercommon.components.queue.BufferedQueue;
import com.adventnet.wms.servercommon.dc.DC;
import com.adventnet.wms.servercommon.logging.util.ZohoLogsUtil;
import com.adventnet.wms.servercommon.stats.influx.StatsDB;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This "TaskEngine" is responsible for executing wmsevents, that belongs to a
 * sequence and are isolated.Events belonging to isolated sequential events are
 * executed in FIFO order.
 * 
 */

public class IsolatedSequentialTaskEngine {
	private static Logger logger = Logger.getLogger(IsolatedSequentialTaskEngine.class.getName());

	private String teName;
	private String tmName;
	private String tesVersion = "";
	private String dataHome;
	private boolean isAREnabled;

	/**
	 * Events each BufferedQueue keeps in memory. The stats methods also use it for the overflow
	 * flag, which compares the total queued count with activeThreadCount times this value.
	 */
	private final int inMemBufSize;

	/**
	 * Number of queues and dispatchers in the current version. It is the divisor that maps a seqid
	 * hash to a queue index, so a value of zero makes every such lookup throw ArithmeticException.
	 */
	private int isolationThreads = 0;
	/**
	 * add() accepts a new isolated seqid only while isolationMap holds no more than this many
	 * entries.
	 */
	private int maxIsolationLimit;

	/**
	 * Maps a version id to its queue map (queue index to queue). It holds the current version and
	 * any older versions still being drained, and stop() closes the queues of every version in it.
	 */
	private ConcurrentHashMap<String, ConcurrentHashMap<Integer, SequentialTaskQueue>> queuesMap = new ConcurrentHashMap<String, ConcurrentHashMap<Integer, SequentialTaskQueue>>();
	/**
	 * Queues of the current version, keyed by index from 0 to isolationThreads - 1.
	 * VersionControler replaces it, and the add, isolation and stats paths all read it.
	 */
	private ConcurrentHashMap<Integer, SequentialTaskQueue> currentQueueMap = new ConcurrentHashMap<Integer, SequentialTaskQueue>();
	/**
	 * Maps a queue index to the dispatcher currently serving it. Dispatchers are created and
	 * removed under threadsMapLock, so add() and a dispatcher that is exiting on an empty queue
	 * agree on whether a thread exists.
	 */
	private Hashtable<Integer, TaskDispatcher> threadsMap = new Hashtable<Integer, TaskDispatcher>();
	private ReentrantLock threadsMapLock = new ReentrantLock();

	/**
	 * start() holds this lock and awaits the condition until VersionControler signals that
	 * currentQueueMap is ready.
	 */
	private ReentrantLock versionLock = new ReentrantLock();
	private Condition versionCondition = versionLock.newCondition();

	/**
	 * Set by shutdown() and stop(), and cleared by restart(). VersionControler checks it to give
	 * up draining older versions.
	 */
	private boolean stopEngine;

	private String isoPropDir;
	private IsolationManager isolationManager;
	/**
	 * Maps a seqid to its count of pending isolated events, plus one unit while it is manually
	 * isolated. A key that is present means the seqid is isolated. Each AtomicLong is also the
	 * monitor that guards add and remove decisions for its seqid.
	 */
	private ConcurrentHashMap<String, AtomicLong> isolationMap = new ConcurrentHashMap<String, AtomicLong>();
	/**
	 * Seqids isolated through isolate(). Only the keys are read; the counter values are never
	 * used.
	 */
	private ConcurrentHashMap<String, AtomicLong> manualIsolationMap = new ConcurrentHashMap<String, AtomicLong>();
	/**
	 * Holds lines in properties syntax: "seqid=queueIndex" from add(), "seqid=-2" for a manual
	 * isolation and "seqid=-1" for a removal. IsolationManager consumes them.
	 */
	private LinkedBlockingQueue<String> isolationQueue = new LinkedBlockingQueue<String>();

	/**
	 * activeThreadCount counts dispatchers that are inside a task handle right now. threadCount
	 * counts dispatcher threads that are running.
	 */
	private AtomicInteger activeThreadCount = new AtomicInteger();
	private AtomicInteger threadCount = new AtomicInteger();
	/**
	 * Peak values: maxThreadCount for active handlers and maxIsolatedSeqIDCount for isolationMap
	 * size. The getters read and reset them.
	 */
	private Integer maxThreadCount = 0;
	private Integer maxIsolatedSeqIDCount = 0;

	/**
	 * When true, dispatchers call handleDrain on each task instead of its normal handle path.
	 */
	private boolean drain;
	private HashMap<String, com.adventnet.wms.servercommon.taskengine.WmsTask> taskMap;
	private HashMap<String, String> deferredMap;
	private SequentialTaskManager manager;

	private static final int LONG_BYTES = 8;
	/**
	 * Memory-mapped counter file with two longs per queue. Queue i keeps its in-count at offset
	 * i*16 and its out-count at i*16+8, so queue 3 uses bytes 48 and 56.
	 */
	private MappedByteBuffer mappedBB;
	private Map<Integer, Integer> inQueuePosition = new HashMap<Integer, Integer>();
	private Map<Integer, Integer> outQueuePosition = new HashMap<Integer, Integer>();
	/**
	 * In-count minus out-count for each queue, read when the mapping is set up and clamped at
	 * zero.
	 */
	private Map<Integer, Long> initialCountInQueue = new HashMap<Integer, Long>();

	/**
	 * Maps an operation to its dropped-event counter. The two maps below nest the same counter by
	 * rkey or by the "prd" value under each operation.
	 */
	private ConcurrentHashMap<String, AtomicLong> blockedTaskMap;
	private ConcurrentHashMap<String, ConcurrentHashMap<String, AtomicLong>> blockedRKeyMap;
	private ConcurrentHashMap<String, ConcurrentHashMap<String, AtomicLong>> blockedPrdMap;

	/**
	 * Constructor of IsolatedSequentialTaskEngine class
	 * 
	 * @param {@link
	 *            String} datahome, location where data has to be stored
	 * @param {@link
	 *            String} tmName, name of the taskmanager
	 * @param {@link
	 *            String} teName, name the taskengine
	 * @param {@link
	 *            String} tesVersion, version of the taskengine
	 * @param {@link
	 *            Integer} inMemBufSize, number of events in a queue
	 * @param {@link
	 *            Boolean} isAREnabled
	 * @param {@link
	 *            Integer} isolationThreads, Number of isolation worker threads
	 * @param {@link
	 *            Integer} maxIsolationLimit, maximum number of seqids which can
	 *            be isolated
	 * @param {@link
	 *            HashMap} with {@link
	 *            String}-{@link
	 *            WmsTask} mappings
	 * @param {@link
	 *            SequentialTaskManager}
	 * @param {@link
	 *            ConcurrentHashMap} of blocked operations
	 * @param {@link
	 *            ConcurrentHashMap} of blocked rkeys
	 * @param {@link
	 *            ConcurrentHashMap} of blocked prds
	 * @param {@link
	 *            HashMap} of deferredExecutors
	 */
	IsolatedSequentialTaskEngine(String dataHome, String tmName, String teName, String tesVersion, int inMemBufSize, boolean isAREnabled, int isolationThreads, int maxIsolationLimit, HashMap<String, com.adventnet.wms.servercommon.taskengine.WmsTask> taskMap,
			SequentialTaskManager manager, ConcurrentHashMap<String, AtomicLong> blockedTaskMap, ConcurrentHashMap<String, ConcurrentHashMap<String, AtomicLong>> blockedRKeyMap, ConcurrentHashMap<String, ConcurrentHashMap<String, AtomicLong>> blockedPrdMap, HashMap<String, String> deferredMap) {

		// Only stores settings. The directories, queues, mapped file and threads are created later
		// by start() and VersionControler.
		this.teName = teName;
		this.tmName = tmName;
		this.tesVersion = tesVersion;
		this.isolationThreads = isolationThreads;
		this.taskMap = taskMap;
		this.inMemBufSize = inMemBufSize;
		this.isAREnabled = isAREnabled;
		this.maxIsolationLimit = maxIsolationLimit;
		this.manager = manager;
		this.deferredMap = deferredMap;
		this.blockedTaskMap = blockedTaskMap;
		this.blockedRKeyMap = blockedRKeyMap;
		this.blockedPrdMap = blockedPrdMap;
		this.dataHome = dataHome;
	}

	/**
	 * Startup order matters: build the directory, wait for VersionControler to set up the queues,
	 * restore the persisted isolations into those queues, and only then start IsolationManager to
	 * write new changes.
	 */
	protected void start() {
		// When tmName contains "-", the directory uses its second piece; for example "a-b-c" gives
		// "b".
		String[] bundle = tmName.split("-");
		String tmname = tmName;
		if (bundle.length > 1) {
			tmname = bundle[1];
		}
		// The path ends with a separator, so the file names below are appended to it directly.
		isoPropDir = dataHome + File.separator + "tes" + File.separator + tmname + File.separator + teName + File.separator;

		new File(isoPropDir).mkdirs();
		File isolatedseqidsFile = new File(isoPropDir + "isolatedSeqidFile.properties");
		File tempIsoSeqIdFile = new File(isoPropDir + "tempIsoSeqIdFile.properties");
		try {
			// The lock is taken before VersionControler starts. Its signal needs this lock, and
			// await() only gives the lock up while waiting, so the signal cannot come before
			// start() is waiting.
			versionLock.lock();
			VersionControler versionController = new VersionControler(this);
			versionController.start();
			try {
				versionCondition.await();
			} catch (InterruptedException e) {
				// An interrupt is only logged, and startup continues.
				logger.fine("InterruptedException");
			}

		} finally {
			versionLock.unlock();
		}
		try {
			Boolean isPropertiesAvailable = false;

			// The main file is used only when it loaded and is newer than the temp file. Otherwise
			// the temp file, which IsolationManager appends to, is read instead. File.lastModified
			// gives 0 for a missing file.
			Properties isoDetails = ServerUtil.getProperties(isoPropDir + "isolatedSeqidFile.properties");
			if ((isoDetails != null) && (isolatedseqidsFile.lastModified() > tempIsoSeqIdFile.lastModified())) {
				isPropertiesAvailable = true;
			}
			if (!isPropertiesAvailable) {
				isoDetails = ServerUtil.getProperties(isoPropDir + "tempIsoSeqIdFile.properties");
			}
			if (isoDetails != null) {
				Enumeration<?> e = isoDetails.propertyNames();
				while (e.hasMoreElements()) {
					String seqID = (String) e.nextElement();
					// Values are "-1" for removed, "-2" for manual and anything else for a queue
					// index written by add(). Removed entries are dropped so that the rewritten
					// files no longer carry them.
					if (!isoDetails.get(seqID).equals("-1")) {
						// A manual isolation comes back as the single manual unit, with no pending
						// events counted.
						if (isoDetails.get(seqID).equals("-2")) {
							isolationMap.put(seqID, new AtomicLong(1));
							manualIsolationMap.put(seqID, new AtomicLong());
						} else {
							// An automatic isolation is restored with count zero and marked on its
							// hash-chosen queue. The first dispatcher that finds that queue empty
							// then clears it through removeAllIsolatedSeqids.
							isolationMap.put(seqID, new AtomicLong());
							// The remainder is smaller than isolationThreads in magnitude, so
							// abs() gives a valid index. For example, a hash of -7 with 4 threads
							// gives -7 % 4 = -3, and abs gives 3.
							int code = Math.abs(seqID.hashCode() % isolationThreads);
							SequentialTaskQueue queue = currentQueueMap.get(code);
							queue.isolate(seqID);
						}
					} else {
						isoDetails.remove(seqID);
					}
				}
				// Both files are rewritten with the same cleaned set. The temp file then restarts
				// from this snapshot, and IsolationManager appends to it.
				try {
					try (FileOutputStream out = new FileOutputStream(isoPropDir + "tempIsoSeqIdFile.properties")) {
						isoDetails.store(out, null);
					}
					try (FileOutputStream out = new FileOutputStream(isoPropDir + "isolatedSeqidFile.properties")) {
						isoDetails.store(out, null);
					}
				} catch (FileNotFoundException e1) {
					logger.log(Level.SEVERE, "VS_ERR --> FileNotFoundException", e1);
				} catch (IOException e1) {
					logger.log(Level.SEVERE, "VS_ERR --> IOException", e1);
				}
			}

		} catch (Exception e) {
			logger.log(Level.SEVERE, "VS_ERR --> Exception while getting isolated seqids", e);
		}

		logger.info("NSINFO--> taskmanager - " + tmName + " taskengine - " + teName + " initialCountInQueue " + initialCountInQueue + " for taskmanager - " + tmName + " taskengine - " + teName);

		// The manager shares this engine's isolationQueue, so every line queued by add, isolate,
		// deisolate and release reaches the files.
		isolationManager = new IsolationManager(isolationQueue);
		isolationManager.start();

		stopEngine = false;

		logger.info("VS --> Sequential TaskEngine started tmname - " + tmName + " tename - " + teName + " bufSize - " + inMemBufSize + " workerThreads - " + isolationThreads + " maxIsolationLimit - " + maxIsolationLimit + " isAREnabled - " + isAREnabled + " deferredMap = "
				+ deferredMap);
		logger.info("VS --> Sequential TaskEngine started tmname - " + tmName + " tename - " + teName + " bufSize - " + inMemBufSize + " workerThreads - " + isolationThreads + " maxIsolationLimit - " + maxIsolationLimit + " isAREnabled - " + isAREnabled);

	}

	/**
	 * Returns true when the seqid is isolated and the event was taken, either queued on the
	 * seqid's queue or handed to a deferred executor. Returns false when the seqid is not
	 * isolated, so the caller must route the event itself.
	 */
	protected boolean addIfIsolated(WmsEvent event, String seqID) {
		boolean isIsolated = false;

		// A first unsynchronized lookup; most seqids are not isolated, and they return false
		// without locking anything.
		AtomicLong count = isolationMap.get(seqID);

		if (count != null) {

			int code = Math.abs(seqID.hashCode() % isolationThreads);
			synchronized (count) {
				// Rechecked under the counter's monitor. releaseIsolation may remove the seqid
				// between the lookup and the lock, and in that case the event is not queued here.
				if (isolationMap.containsKey(seqID)) {

					isIsolated = true;
					String opr = event.getOpr();

					// An operation with a deferred executor is diverted there, unless the event is
					// already a deferred batch coming back. In that case the isolation count is
					// not increased.
					String deferredName = deferredMap.get(opr);

					if ((deferredName != null) && !Boolean.parseBoolean(event.getHeader("isdeferredevent"))) {
						try {
							// Tags the event with its seqid as the deferred group id. If the
							// hand-off throws, control falls through and the event is queued in
							// isolation instead.
							event.putHeader("desgroupid", seqID);
							DeferredExecutorService.add(deferredName, event, false);

							return true;
						}

						catch (Exception e) {

							StringBuffer buffer = new StringBuffer();
							buffer.append("VS--> Exception in Adding to DES opr = ");
							buffer.append(opr);
							buffer.append(" deferredName = ");
							buffer.append(deferredName);
							logger.log(Level.SEVERE, buffer.toString(), e);
						}
					}

					// The count is increased and the event queued inside the same monitor, so a
					// dispatcher's decrement cannot reach zero and remove the seqid before this
					// event is counted.
					count.incrementAndGet();

					currentQueueMap.get(code).add(event);
				}
			}

			// Double-checked under threadsMapLock. A dispatcher that found this queue empty
			// removes itself under the same lock, so either that dispatcher sees the new event or
			// this code sees the missing entry and starts a new thread.
			if (!threadsMap.containsKey(code)) {
				try {
					this.threadsMapLock.lock();
					if (!threadsMap.containsKey(code)) {
						TaskDispatcher taskDispatcher = new TaskDispatcher(tmName, teName, currentQueueMap.get(code), code, false, true);
						taskDispatcher.start();
						threadsMap.put(code, taskDispatcher);
					}
				} finally {
					this.threadsMapLock.unlock();
				}
			}
		}
		return isIsolated;
	}

	/**
	 * Makes seqID isolated, with this event as its first pending event. Returns false without
	 * queueing when the isolation limit is reached, and the caller keeps the event.
	 */
	protected boolean add(WmsEvent event, String seqID) {
		boolean status = false;
		if (isolationMap.size() <= maxIsolationLimit) {
			// Count 1 stands for the event queued below; releaseIsolation removes the seqid when
			// that count reaches zero.
			isolationMap.put(seqID, new AtomicLong(1));

			int code = Math.abs(seqID.hashCode() % isolationThreads);

			SequentialTaskQueue queue = currentQueueMap.get(code);

			queue.add(event);
			// Marks the seqid on its queue so that removeAllIsolatedSeqids and deisolate can find
			// it there.
			queue.isolate(seqID);

			// The queue index is persisted so that start() can mark the seqid on the same queue
			// after a restart.
			isolationQueue.add(seqID + "=" + code + "\r\n");

			logger.info("VS --> seqid = " + seqID + " is isolated in taskmanager - " + tmName + " taskengine - " + teName);

			try {
				this.threadsMapLock.lock();
				if (!threadsMap.containsKey(code)) {
					TaskDispatcher taskDispatcher = new TaskDispatcher(tmName, teName, currentQueueMap.get(code), code, false, true);
					taskDispatcher.start();
					threadsMap.put(code, taskDispatcher);
				}

			} finally {
				this.threadsMapLock.unlock();
			}

			status = true;

			// Records the peak size that getMaxIsolatedSeqIDs reports.
			if (isolationMap.size() > maxIsolatedSeqIDCount) {
				maxIsolatedSeqIDCount = isolationMap.size();
			}
		}
		return status;
	}

	/**
	 * Manually isolates seqID until deisolate() is called. The extra unit added to its count keeps
	 * it isolated after its pending events finish, because releaseIsolation only removes it at
	 * zero. It always returns true, and nothing changes when the seqid is already manually
	 * isolated.
	 */
	public boolean isolate(String seqID) {
		if (!manualIsolationMap.containsKey(seqID)) {
			AtomicLong count = isolationMap.get(seqID);

			if (count != null) {
				synchronized (count) {
					// If the entry vanished between the lookup and the lock, a new counter of 1 is
					// stored in its place.
					if (isolationMap.containsKey(seqID)) {
						count.incrementAndGet();
					} else {
						isolationMap.put(seqID, new AtomicLong(1));
					}
				}
			} else {
				isolationMap.put(seqID, new AtomicLong(1));
			}

			// "-2" marks a manual isolation in the files, and start() restores it as count 1 plus
			// a manual entry.
			isolationQueue.add(seqID + "=-2\r\n");

			manualIsolationMap.put(seqID, new AtomicLong());

			logger.info("VS --> seqid = " + seqID + " is isolated manually in taskmanager - " + tmName + " taskengine - " + teName);
		}
		return true;
	}

	/**
	 * Takes back the manual unit. The seqid stays isolated while events are still pending, and
	 * releaseIsolation removes it after the last one. Returns false if seqID was not manually
	 * isolated.
	 */
	public boolean deisolate(String seqID) {
		if (manualIsolationMap.containsKey(seqID)) {
			AtomicLong count = isolationMap.get(seqID);

			if (count != null) {
				synchronized (count) {
					logger.info("VS --> seqid = " + seqID + " is deisolated manually in taskmanager - " + tmName + " taskengine - " + teName);
					// Reaching zero means no events are pending. For example, isolate() on an idle
					// seqid gives count 1, and this call brings it to 0, so the seqid is removed
					// now.
					if (count.decrementAndGet() == 0) {
						isolationMap.remove(seqID);
						currentQueueMap.get(Math.abs(seqID.hashCode() % isolationThreads)).deisolate(seqID);
						isolationQueue.add(seqID + "=-1\r\n");
						logger.info("VS --> seqid = " + seqID + " is deisolated in taskmanager - " + tmName + " taskengine - " + teName);

					}
				}
			}
			manualIsolationMap.remove(seqID);
			return true;
		}
		return false;
	}

	/**
	 * Returns the live maps rather than copies. "auto" also holds the manually isolated seqids,
	 * because isolate() puts them in isolationMap too.
	 */
	public HashMap<String, ConcurrentHashMap<String, AtomicLong>> getIsolatedSeqIDs() {
		HashMap<String, ConcurrentHashMap<String, AtomicLong>> map = new HashMap<String, ConcurrentHashMap<String, AtomicLong>>();
		map.put("auto", isolationMap);
		map.put("manual", manualIsolationMap);
		return map;
	}

	/**
	 * queueID must parse as an integer index of a current-version queue; otherwise the result is
	 * "invalid queue id". A drainCount of -1 drops everything, and values below -1 are rejected by
	 * drop().
	 */
	public String drainQueue(String queueID, int drainCount) {
		int queueid = 0;
		try {
			queueid = Integer.parseInt(queueID);
		} catch (NumberFormatException e) {
			return "invalid queue id";
		}
		if (currentQueueMap.containsKey(queueid)) {
			SequentialTaskQueue queue = currentQueueMap.get(queueid);

			// The stat records the size before minus the size after. For example, 120 before and
			// 20 after records 100; events added during the drop lower that figure.
			int previousSize = queue.size();
			logger.info("VS --> drain initiated taskmanager - " + tmName + " taskengine - " + teName + " queueID - " + queueID + " drainCount - " + drainCount + " queue size - " + previousSize);

			String result = queue.drop(drainCount);
			logger.info("VS --> drain completed taskmanager - " + tmName + " taskengine - " + teName + " queueID - " + queueID + " drainCount - " + drainCount + " queue size - " + queue.size());

			StatsDB.addDataInstant(System.currentTimeMillis(), "drainstats", DC.getServertype(), DC.getCluster(), tmName, teName, queueID, (previousSize - queue.size()));
			return result;
		}
		return "invalid queue id";
	}

	/**
	 * Clears each dispatcher's loop flag and interrupts it to wake it from its 30-second poll. It
	 * holds threadsMapLock so no dispatcher is added or removed during the loop. IsolationManager
	 * is stopped separately.
	 */
	public void shutdown() {
		stopEngine = true;
		try {
			this.threadsMapLock.lock();
			for (Integer count : threadsMap.keySet()) {
				threadsMap.get(count).shutdown();
				threadsMap.get(count).interrupt();
			}
		} finally {
			this.threadsMapLock.unlock();
		}
	}

	/**
	 * The flag ends the manager's outer loop, and the interrupt wakes it from take(). The manager
	 * then flushes the queued lines, compacts the files, waits for active handlers and reports
	 * shutdownCompleted to the manager.
	 */
	public void shutdownIsolationManager() {
		isolationManager.shutdown();
		isolationManager.interrupt();
	}

	/**
	 * Reopens only the current-version queues. Dispatchers are not started here; add() and
	 * addIfIsolated() start them when events arrive.
	 */
	public void restart() {
		stopEngine = false;
		for (SequentialTaskQueue que : currentQueueMap.values()) {
			if (que != null) {
				que.open();
			}
		}
	}

	/**
	 * Closes the queues of every version, old and current, which ends VersionControler's drain
	 * wait through stopEngine.
	 */
	protected void stop() {
		stopEngine = true;

		for (Map.Entry<String, ConcurrentHashMap<Integer, SequentialTaskQueue>> entry : queuesMap.entrySet()) {
			ConcurrentHashMap<Integer, SequentialTaskQueue> versionQueueMap = entry.getValue();

			for (Map.Entry<Integer, SequentialTaskQueue> versionMapEntry : versionQueueMap.entrySet()) {
				versionMapEntry.getValue().close();
			}
		}

		// The interrupt only breaks IsolationManager out of its current batch so that it compacts
		// the files. isthreadAlive stays true, so its loop keeps running.
		isolationManager.interrupt();
	}

	/**
	 * Counts only the current-version queues; events in older versions being drained are left out.
	 */
	public int getQueueSize() {
		int size = 0;
		for (SequentialTaskQueue que : currentQueueMap.values()) {
			size += que.size();
		}
		return size;
	}

	public int getCurrentThreadCount() {

		return threadCount.get();
	}

	public int getActiveThreadCount() {
		return activeThreadCount.get();
	}

	/**
	 * Reads the peak number of concurrently active handlers, and resets it to zero when asked.
	 */
	public int getMaxThreadCount(boolean reset) {
		int count = maxThreadCount;
		if (reset) {
			synchronized (maxThreadCount) {
				maxThreadCount = 0;
			}
		}
		return count;
	}

	/**
	 * Returns the peak seqid count since the last call, then restarts the peak from the present
	 * map size rather than from zero.
	 */
	public int getMaxIsolatedSeqIDs() {
		int count = maxIsolatedSeqIDCount;
		synchronized (maxIsolatedSeqIDCount) {
			maxIsolatedSeqIDCount = isolationMap.size();
		}
		return count;
	}

	public void setDrain(boolean isdrain) {
		this.drain = isdrain;
	}

	/**
	 * Lists only non-empty current queues, keyed by queue name.
	 */
	public Hashtable<String, Hashtable<String, String>> getIsolationQueueStats() {
		Hashtable<String, Hashtable<String, String>> returnhash = new Hashtable<String, Hashtable<String, String>>();
		for (SequentialTaskQueue que : currentQueueMap.values()) {
			if (!que.isEmpty()) {
				returnhash.put(que.getname(), que.getStats());
			}
		}
		return returnhash;

	}

	/**
	 * Sums the per-queue BufferedQueue stats for the current version.
	 */
	public Hashtable<String, String> getStats() {
		int in = 0;
		int out = 0;
		int size = 0;
		int waiting = 0;
		for (SequentialTaskQueue que : currentQueueMap.values()) {
			if (que != null) {
				Hashtable<String, String> stats = que.getStats();
				in += Integer.parseInt(stats.get("in"));
				out += Integer.parseInt(stats.get("out"));
				size += Integer.parseInt(stats.get("size"));
				waiting += Integer.parseInt(stats.get("waitingthreads"));
			}
		}

		// For example, with 2 active handlers and a buffer of 1000, a total size of 2500 is
		// reported as overflow. With no active handler, any non-zero size counts as overflow.
		boolean overflow = size > (activeThreadCount.get() * inMemBufSize) ? true : false;

		Hashtable<String, String> returnhash = new Hashtable<String, String>();
		returnhash.put("in", "" + in);
		returnhash.put("out", "" + out);
		returnhash.put("size", "" + size);
		returnhash.put("overflow", "" + overflow);
		returnhash.put("waitingthreads", "" + waiting);
		returnhash.put("totalthreads", "" + activeThreadCount.get());
		return returnhash;

	}

	public void clearStats() {
		for (SequentialTaskQueue que : currentQueueMap.values()) {
			if (que != null) {
				que.clearStats();
			}
		}
	}

	/**
	 * Same totals as getStats, plus the BufferedQueue file counters, summed over the current
	 * queues.
	 */
	public Hashtable<String, String> getWmsQStats() {
		long in = 0;
		long out = 0;
		long size = 0;
		long createdfiles = 0;
		long proccesdfiles = 0;
		long savetofiletime = 0;
		long loadfromfiletime = 0;
		long remainingfiles = 0;

		for (SequentialTaskQueue que : currentQueueMap.values()) {
			if (que != null) {
				Hashtable<String, String> stats = que.getWmsQStats();
				in += Long.parseLong("" + stats.get("in"));
				out += Long.parseLong("" + stats.get("out"));
				size += Long.parseLong("" + stats.get("size"));

				createdfiles += Long.parseLong("" + stats.get("createdfiles"));
				proccesdfiles += Long.parseLong("" + stats.get("proccesdfiles"));
				savetofiletime += Long.parseLong("" + stats.get("savetofiletime"));
				loadfromfiletime += Long.parseLong("" + stats.get("loadfromfiletime"));

				remainingfiles += Long.parseLong("" + stats.get("remainingfiles"));

			}
		}

		boolean overflow = size > (activeThreadCount.get() * inMemBufSize) ? true : false;

		Hashtable<String, String> returnhash = new Hashtable<String, String>();
		returnhash.put("in", "" + in);
		returnhash.put("out", "" + out);
		returnhash.put("size", "" + size);
		returnhash.put("bqname", "iso-seq-" + teName);
		returnhash.put("overflow", "" + overflow);

		returnhash.put("createdfiles", "" + createdfiles);
		returnhash.put("proccesdfiles", "" + proccesdfiles);
		returnhash.put("savetofiletime", "" + savetofiletime);
		returnhash.put("loadfromfiletime", "" + loadfromfiletime);

		returnhash.put("remainingfiles", "" + remainingfiles);

		return returnhash;
	}

	/**
	 * Adds one to the queue's persisted in-count in the mapped file; the out-count works the same
	 * way. The positions are set up by VersionControler, so these calls depend on it having run.
	 */
	public void incrementInQueue(int queueId) {

		long count = mappedBB.getLong(inQueuePosition.get(queueId));
		mappedBB.putLong(inQueuePosition.get(queueId), ++count);
	}

	public void incrementOutQueue(int queueId) {

		long count = mappedBB.getLong(outQueuePosition.get(queueId));
		mappedBB.putLong(outQueuePosition.get(queueId), ++count);
	}

	private long getInQueue(int queueId) {
		return mappedBB.getLong(inQueuePosition.get(queueId));
	}

	private long getOutQueue(int queueId) {

		return mappedBB.getLong(outQueuePosition.get(queueId));
	}

	/**
	 * Zeroes the in-count once the queue is found empty, so the next startup computes no pending
	 * events for it.
	 */
	private void resetInQueue(int queueId) {
		mappedBB.putLong(inQueuePosition.get(queueId), 0l);
	}

	/**
	 * Writes the "<teName>_iso.meta" file: a "versions" list plus, for each version, its number of
	 * queues.
	 */
	private void storeVersionDetails(Properties versionDetails) throws IOException {
		try (FileOutputStream out = new FileOutputStream(isoPropDir + teName + "_iso.meta")) {
			versionDetails.store(out, null);
		}
	}

	private void resetOutQueue(int queueId) {
		mappedBB.putLong(outQueuePosition.get(queueId), 0l);
	}

	/**
	 * Returns true when the event must be dropped: its operation is blocked, its rkey or prd is
	 * blocked for that operation, or its expiry time has passed. Expiry counts only when it is
	 * above zero. An operation with no entry in the per-key maps (no such task) is not blocked
	 * here, so it reaches the invalid-task handling.
	 */
	private boolean isBlocked(WmsEvent event) {
		// Checks run in order: blocked operation, then blocked rkey, then blocked prd, then
		// expiry. The first match decides the log reason.
		String opr = event.getOpr();

		if (blockedTaskMap.containsKey(opr)) {
			try {
				// The NullPointerException catch covers an entry removed between containsKey and
				// get. The event is still dropped either way.
				blockedTaskMap.get(opr).incrementAndGet();
			} catch (NullPointerException e) {

				logger.fine("NullPointerException --> " + e.getMessage());
			}

			ServerUtil.logExternal(event, "delegate", "event_dropped_opr_blocked");
			StatsDB.addData("blockedevents", DC.getServertype(), DC.getCluster(), tmName, teName, opr, 1);
			return true;
		} else if ((event.getRKey() != null) && blockedRKeyMap.containsKey(opr) && (blockedRKeyMap.get(opr).containsKey(event.getRKey()))) {
			try {
				blockedRKeyMap.get(opr).get(event.getRKey()).incrementAndGet();
			} catch (NullPointerException e) {
				logger.fine("NullPointerException --> " + e.getMessage());
			}

			ServerUtil.logExternal(event, "delegate", "event_dropped_rkey_blocked");
			StatsDB.addData("blockedevents", DC.getServertype(), DC.getCluster(), tmName, teName, opr, 1);
			return true;
		} else if ((event.getDataAsString("prd") != null) && blockedPrdMap.containsKey(opr) && (blockedPrdMap.get(opr).containsKey(event.getDataAsString("prd")))) {
			try {
				blockedPrdMap.get(opr).get(event.getDataAsString("prd")).incrementAndGet();
			} catch (NullPointerException e) {
				logger.fine("NullPointerException --> " + e.getMessage());
			}

			ServerUtil.logExternal(event, "delegate", "event_dropped_prd_blocked");
			StatsDB.addData("blockedevents", DC.getServertype(), DC.getCluster(), tmName, teName, opr, 1);
			return true;
		} else {
			long expirytime = event.getExpiryTime();
			if (expirytime > 0 && expirytime < System.currentTimeMillis()) {
				// "inqueuetime" is a millisecond string. When present, the drop log records how
				// long the event waited.
				String inqtime = (String) event.getData("inqueuetime");
				if (inqtime != null) {
					ServerUtil.logExternal(event, "delegate", System.currentTimeMillis() - Long.parseLong(inqtime), 0l, "event_dropped_ttl");
				} else {
					ServerUtil.logExternal(event, "delegate", 0l, 0l, "event_dropped_ttl");
				}
				StatsDB.addData("droppedevents", DC.getServertype(), DC.getCluster(), tmName, teName, opr, 1);
				return true;
			} else
				return false;
		}
	}

	/**
	 * Wraps one BufferedQueue for one queue index of one version. It also tracks the seqids
	 * isolated into that queue so that they can be released when the queue empties.
	 */
	class SequentialTaskQueue {

		private BufferedQueue bq;
		private String queueName;
		private boolean isCurrentVersion;

		/**
		 * Seqid to a placeholder value; only the keys matter.
		 */
		private ConcurrentHashMap<String, Integer> isolationSeqidMap = new ConcurrentHashMap<String, Integer>();

		/**
		 * Constructor of SequentialTaskQueue class
		 * 
		 * @param {@link
		 *            String} tmName, name of the taskmanager
		 * @param {@link
		 *            String} queueName, name of the sequentialTaskQueue.
		 * @param {@link
		 *            String} version, version of the bufferedqueue
		 * @param {@link
		 *            Integer} inMemBufSize, number of events in a queue
		 * @param {@link
		 *            Boolean} isAREnabled
		 * @param {@link
		 *            Integer} queueId
		 * @param {@link
		 *            Boolean} isCurrentVersion
		 * @param {@link
		 *            IsolatedSequentialTaskEngine}
		 */
		public SequentialTaskQueue(String tmName, String queueName, String version, int inMemBufSize, boolean isAREnabled, int queueId, boolean isCurrentVersion, IsolatedSequentialTaskEngine isoTE) {
			this.queueName = queueName;
			this.isCurrentVersion = isCurrentVersion;
			// There is no separator between dataHome and "newbqueue". VersionControler deletes
			// drained versions using the same path pattern, so the two must stay in step.
			String filePath = dataHome + "newbqueue" + File.separator + "tes" + File.separator + tmName + File.separator + teName + File.separator + "isolated" + File.separator + version + File.separator + queueName + "_tmp";
			String fileName = "iso-" + queueName;

			// Only current-version queues get a listener bound to their queue index and this
			// engine. Older versions are opened just to be drained.
			if (isCurrentVersion) {
				bq = new BufferedQueue(filePath, fileName, inMemBufSize, isAREnabled, new SequentialIsoQueueListener(filePath, fileName, queueId, isoTE));
				StringBuffer strBuffer = new StringBuffer();
				strBuffer.append(tmName).append("-").append(teName);
				bq.setCategory("TES");
				bq.setSubCategory(strBuffer.toString());

			} else {
				StringBuffer strBuffer = new StringBuffer();
				strBuffer.append(tmName).append("-").append(teName);
				bq = new BufferedQueue(filePath, fileName, inMemBufSize, isAREnabled, "TES", strBuffer.toString());
			}
		}

		/**
		 * adds a WmsEvent to this SequentialTaskQueue
		 * 
		 * @param {@link
		 *            WmsEvent} event
		 */
		public void add(WmsEvent event) {
			bq.add(event);
		}

		/**
		 * removes and returns the WmsEvent, which is ready to be processed.
		 * 
		 * @return {@link
		 *         WmsEvent} that is ready too be processed.
		 */

		public WmsEvent remove() {

			WmsEvent event = null;
			// Waits up to 30 seconds. Null on timeout is how a dispatcher learns to check whether
			// it should exit.
			event = (WmsEvent) bq.poll(30000);
			return event;
		}

		/**
		 * Total number of events in the queue used by taskEngine.
		 * 
		 */
		public int size() {
			return bq.size();
		}

		/**
		 * whether the size of the queue is zero or not
		 * 
		 */
		public boolean isEmpty() {
			return bq.isEmpty();
		}

		/**
		 * drops given number of events in the queue
		 * 
		 * @param {@link
		 *            Integer} drainCount
		 * @return {@link
		 *         String}
		 */

		public String drop(int drainCount) {
			// A count of 0 or more is passed to BufferedQueue.drop; -1 means drop all.
			if (drainCount < -1) {
				return "invalid count";
			} else if (drainCount == -1) {
				if (bq.dropAll()) {
					return "Drain completed for " + queueName;
				} else {
					return "Drain failed for " + queueName;
				}
			} else if (bq.drop(drainCount)) {
				return "Drain completed for " + queueName;
			} else {
				return "Drain failed for " + queueName;
			}

		}

		/**
		 * returns the stats of this queue.
		 * 
		 */

		public Hashtable<String, String> getStats() {
			return bq.getStats();
		}

		public Hashtable<String, String> getWmsQStats() {

			return bq.getWmsQStats();
		}

		public void clearStats() {
			bq.clearStats();
		}

		public void open() {
			bq.open();
		}

		public void close() {
			bq.close();
		}

		public String getname() {
			return queueName;
		}

		public void isolate(String seqID) {
			isolationSeqidMap.put(seqID, 1);
		}

		public void deisolate(String seqID) {
			isolationSeqidMap.remove(seqID);
		}

		/**
		 * Called when a dispatcher finds its queue empty. Every seqid still mapped to this queue,
		 * unless it is manually isolated, is dropped and a "-1" line is written, so the files do
		 * not restore stale isolations.
		 */
		public void removeAllIsolatedSeqids() {

			// Older-version queues skip this step, because their seqids belong to the current
			// version's bookkeeping.
			if (isCurrentVersion) {
				for (Map.Entry<String, Integer> entry : isolationSeqidMap.entrySet()) {
					String seqID = entry.getKey();
					AtomicLong count = isolationMap.get(seqID);
					if (count != null) {
						// Uses the same monitor as addIfIsolated and releaseIsolation, so a
						// removal here does not interleave with their update of this seqid.
						synchronized (count) {

							// Manual isolations survive an empty queue; only deisolate() ends
							// them.
							if (manualIsolationMap.containsKey(seqID)) {
								continue;
							}
							isolationMap.remove(seqID);
							isolationQueue.add(seqID + "=-1\r\n");
							isolationSeqidMap.remove(seqID);
						}
					} else {
						// The seqid is already gone from isolationMap. A "-1" line is still
						// written so that a stale file entry is cleared.
						isolationQueue.add(seqID + "=-1\r\n");
						isolationSeqidMap.remove(seqID);
					}
				}
			}
		}
	}

	/**
	 * One thread per queue, handling events in queue order. It exits after a timed-out poll finds
	 * its queue empty, and add() starts a replacement later.
	 */
	class TaskDispatcher extends Thread {
		private SequentialTaskQueue queue;
		private int queueId;
		private String teName;
		private String tmName;

		/**
		 * Events that were pending from before a restart. Release begins only after this many are
		 * processed. Every constructor call in this class passes isOldDataAvailable as false, so
		 * the value stays 0.
		 */
		private long initialSize = 0;

		private AtomicInteger processedCount;
		/**
		 * Cleared by shutdown() or by an idle exit, and checked once per loop iteration.
		 */
		boolean dispatchTask = true;

		private boolean isDraininitiated = false;
		private int drainCount = 0;
		private boolean isCurrentVersion;

		/**
		 * Constructor of TaskDispatcher class
		 * 
		 * @param {@link
		 *            String} tmName, name of the taskmanager
		 * @param {@link
		 *            String} teName, name of the taskengine
		 * @param {@link
		 *            SequentialTaskQueue} residing in Taskengine
		 * @param {@link
		 *            Integer} queueId
		 * @param {@link
		 *            Boolean} isOldDataAvailable
		 * @param {@link
		 *            Boolean} isCurrentVersion
		 */

		public TaskDispatcher(String tmName, String teName, SequentialTaskQueue queue, int queueId, boolean isOldDataAvailable, boolean isCurrentVersion) {
			// The thread name carries the version, task manager, engine and queue index.
			super("TES/" + IsolatedSequentialTaskEngine.this.tesVersion + "-" + tmName + "-" + teName + "-iso-" + queueId);
			this.tmName = tmName;
			this.queue = queue;
			this.queueId = queueId;
			this.teName = teName;
			this.isCurrentVersion = isCurrentVersion;
			this.processedCount = new AtomicInteger();

			if (isOldDataAvailable) {
				initialSize = initialCountInQueue.get(queueId);
			}
		}

		/**
		 * The thread runs until dispatchTask is cleared. An Error thrown by a task also ends it,
		 * after being rethrown.
		 */
		public void run() {
			threadCount.incrementAndGet();
			while (dispatchTask) {
				WmsEvent event = null;
				try {
					event = queue.remove();

					// A null result means the poll timed out. The decision to exit is made under
					// threadsMapLock so that it cannot race with add() starting a dispatcher for
					// this index.
					if (event == null) {

						try {
							threadsMapLock.lock();
							if (queue.isEmpty()) {
								dispatchTask = false;
								// Removes only its own entry. An old-version dispatcher sharing
								// this index must not remove a current-version dispatcher
								// registered later.
								if (threadsMap.get(queueId) == this) {
									threadsMap.remove(queueId);
								}

								// With the queue empty, nothing is pending for its seqids, so
								// their isolations are released and both mapped counters go back
								// to zero.
								if (isCurrentVersion) {
									// to remove isolated seqids from properties
									// file
									queue.removeAllIsolatedSeqids();
									// to clear data from mmap
									IsolatedSequentialTaskEngine.this.resetInQueue(queueId);
									IsolatedSequentialTaskEngine.this.resetOutQueue(queueId);
								}

							}
						} finally {
							threadsMapLock.unlock();
						}
						// Returns to the loop check, which ends the thread once dispatchTask is
						// false.
						continue;
					}

					String opr = event.getOpr();

					// A blocked or expired event is dropped but was counted when it was queued, so
					// one unit is released to keep the seqid from staying isolated.
					if (isBlocked(event)) {
						if (isCurrentVersion) {
							releaseIsolation(event.getSeqID());
						}
						continue;
					}

					// Attaches the event's request id to logging for this iteration; the finally
					// block below removes it.
					ZohoLogsUtil.setEventReqId(event);

					if (event.isTampered()) {
						StatsDB.addData("testampered", DC.getServertype(), DC.getCluster(), tmName, teName, opr, 1);
					}

					// Tracks the peak number of concurrent handlers that getMaxThreadCount
					// reports.
					if (activeThreadCount.incrementAndGet() > maxThreadCount) {
						maxThreadCount = activeThreadCount.get();
					}
					processedCount.incrementAndGet();

					// Stays -1 when the header is missing, and is used in the timing calculation
					// below.
					long inqtime = -1;
					String inqTime = (String) event.getData("inqueuetime");
					if (inqTime != null) {
						inqtime = Long.parseLong(inqTime);
					}

					// Thrown into the outer catch, which logs TE_PROCESS_EXP for the event.
					if (opr == null) {
						throw new WMSEventException("Operation Not Defined");
					}

					// The task is looked up by the event's task name, not its operation. An
					// unknown task is logged, and its isolation unit is released.
					com.adventnet.wms.servercommon.taskengine.WmsTask task = taskMap.get(event.getTaskName());
					if (task == null) {
						StatsDB.recordError(ComponentConstants.TES.getModuleCode(), ComponentConstants.TES.INVALID_TASK.getErrorCode(), 1);
						logger.log(Level.SEVERE, "TES_ERR --> INVALID_TASK Task {0} not found task manager - {1}", new Object[] { opr, tmName });
						activeThreadCount.decrementAndGet();
						if (isCurrentVersion) {
							releaseIsolation(event.getSeqID());
						}
						continue;
					}

					// Flags this thread as running an isolated task for the task code.
					// WmsTask.clear() in the finally block resets it after each event.
					com.adventnet.wms.servercommon.taskengine.WmsTask.setAsIsolatedTask(true);
					long stime = System.currentTimeMillis();
					String handleType = "";

					String rkey = event.getRKey();
					try {
						// Precedence is drain mode, then bounced events, then deferred batches,
						// then the normal handle path.
						if (drain) {
							handleType = "drain";
							task.handleDrain(event);
						} else if (event.isBounced()) {
							handleType = "bounce";
							task.handleBounce(event.getBounceDetails(), event);
						} else if (Boolean.parseBoolean(event.getHeader("isdeferredevent"))) {
							handleType = "defer";
							// A deferred event carries its batch in "desdata", and the task gets
							// the whole list.
							List list = (List) event.getData("desdata");
							task.handle(list);
						} else {
							handleType = "handle";
							task.handle(event);
						}
					} catch (Exception e) {
						// An exception from the task is only logged. The event still counts as
						// processed and releases its isolation below, so a failing event does not
						// hold its seqid isolated.
						StringBuffer buffer = new StringBuffer();
						buffer.append("TES_ERR --> TE_HANDLE_EXP Exception in isolated sequential task evt: opr = ").append(opr).append(" || tmname = ");
						buffer.append(tmName).append(" || reqid = ");
						buffer.append(event.getHeader("reqid")).append(" || rkey = ");
						buffer.append(rkey).append(" || isBounced = ").append(event.isBounced()).append(" || drain = ").append(drain);

						logger.log(Level.SEVERE, buffer.toString(), e);
						StatsDB.recordError(ComponentConstants.TES.getModuleCode(), ComponentConstants.TES.TE_HANDLE_EXP.getErrorCode(), 1);
					} catch (Error e) {
						// An Error ends this thread: both counters are lowered, the index is freed
						// for a new dispatcher, and the Error is rethrown. The outer catch handles
						// only Exception, so the final threadCount decrement is skipped, which is
						// why it happens here.
						StringBuffer buffer = new StringBuffer();
						buffer.append("VS_ERR --> TE_HANDLE_ERR Error while processing in isolated sequential TaskEngine in ").append(opr).append(" || tmname = ");
						buffer.append(tmName).append(" || reqid = ");
						buffer.append(event.getHeader("reqid")).append(" || rkey = ");
						buffer.append(rkey).append(" ||  thred id = ");
						buffer.append(Thread.currentThread().getName());
						logger.log(Level.SEVERE, buffer.toString(), e);
						activeThreadCount.decrementAndGet();
						threadCount.decrementAndGet();
						try {
							threadsMapLock.lock();
							threadsMap.remove(queueId);
						} finally {
							threadsMapLock.unlock();
						}
						throw e;
					} finally {
						// Runs for the normal, exception and Error paths alike.
						com.adventnet.wms.servercommon.taskengine.WmsTask.clear();
					}
					long currenttime = System.currentTimeMillis();
					long executiontime = currenttime - stime;
					// For example, an event queued at 1000 whose handle ran from 1500 to 1700
					// gives an execution time of 200 and a queuing time of 1700 - 1000 - 200 =
					// 500.
					long queuingTime = currenttime - inqtime - executiontime;
					StatsDB.addData("taskenginetime", tmName, teName, opr, 1, (currenttime - inqtime - executiontime), executiontime);

					// Events without a "prd" value are reported under "unknown".
					String prd = event.getDataAsString("prd");
					if (prd == null) {
						prd = "unknown";
					}

					StatsDB.addData("tesoutstats", DC.getServertype(), DC.getCluster(), tmName, teName, opr, prd, handleType, 1, (currenttime - inqtime - executiontime), executiontime);
					StatsDB.addData("seqstats", DC.getServertype(), DC.getCluster(), tmName, teName, opr, "iso-" + queueId, 1, (currenttime - inqtime - executiontime), executiontime);

					ServerUtil.logExternal(event, "delegate", queuingTime, executiontime, "event_end");

					activeThreadCount.decrementAndGet();

					// Old-version dispatchers never release isolation, so only current-version
					// work decrements the seqid counts. Failures here are ignored.
					if (isCurrentVersion && processedCount.get() > initialSize) {
						try {
							releaseIsolation(event.getSeqID());
						}

						catch (Exception e) {
						}
					}
				} catch (Exception exp) {
					// Logs the event and its routing details for any exception outside the task
					// handle.
					StringBuffer buffer = new StringBuffer();
					buffer.append("TES_ERR --> TE_PROCESS_EXP Exception in isolated sequential task evt: opr = ").append(event.getOpr());
					buffer.append(" || tmname = ").append(tmName).append(" || reqid = ");
					buffer.append(event.getHeader("reqid")).append(" || rkey = ");
					buffer.append(event.getRKey()).append(" || isBounced = ").append(event.isBounced()).append(" || drain = ").append(drain);
					logger.log(Level.SEVERE, buffer.toString(), exp);
					StatsDB.recordError(ComponentConstants.TES.getModuleCode(), ComponentConstants.TES.TE_PROCESS_EXP.getErrorCode(), 1);
					ServerUtil.logExternal(event, "delegate", "event_error:" + exp.getMessage());
				} finally {
					// Clears the request id set earlier, even when the iteration ended by continue
					// or by an exception.
					ZohoLogsUtil.removeEventReqId();
				}
			}
			threadCount.decrementAndGet();
		}

		/**
		 * Takes one unit off the seqid's count. At zero or below, the seqid is removed, persisted
		 * as "-1" and unmarked on this queue. For example, add() gives 1 and two addIfIsolated
		 * calls give 3, so after three processed events the seqid is freed. A manual unit keeps it
		 * at 1 instead.
		 */
		private void releaseIsolation(String seqID) {
			AtomicLong count = isolationMap.get(seqID);
			if (count == null) {
				return;
			}
			synchronized (count) {
				// Compares with <= 0 rather than == 0, so a count that starts at zero, as restored
				// by start(), is still released.
				if (count.decrementAndGet() <= 0) {
					isolationMap.remove(seqID);
					isolationQueue.add(seqID + "=-1\r\n");
					queue.deisolate(seqID);
					logger.info("VS --> seqid = " + seqID + " is deisolated in taskmanager - " + tmName + " taskengine - " + teName);
				}
			}
		}

		/**
		 * Only clears the flag. A thread blocked in poll notices it after the 30-second timeout
		 * unless it is also interrupted, as shutdown() does.
		 */
		protected void shutdown() {
			dispatchTask = false;
		}
	}

	/**
	 * Sets up the queue versions from the meta file, then signals start(). It then drains older
	 * versions in list order, and finally starts current-version dispatchers and rewrites the meta
	 * file to list only the current version.
	 */
	class VersionControler extends Thread {
		private IsolatedSequentialTaskEngine isoEngine;

		public VersionControler(IsolatedSequentialTaskEngine isoEngine) {
			this.setName("TES/" + tesVersion + "-" + tmName + "-" + teName + "-iso-versioncontroler");
			this.isoEngine = isoEngine;
		}

		public void run() {
			try {
				Properties versionDetails = ServerUtil.getProperties(isoPropDir + teName + "_iso.meta");
				logger.info("VS --> isolation versionDetails = " + versionDetails + " for taskmanager - " + tmName + " taskengine - " + teName);

				if (versionDetails != null) {

					// "versions" is a comma-separated list, as the append below shows; the last
					// entry is the current version.
					String versions = versionDetails.get("versions").toString();

					ArrayList<String> versionList = CommonUtil.getList(versions);

					// create queues for all versions except the last version

					for (int i = 0; i < versionList.size() - 1; i++) {

						ConcurrentHashMap<Integer, SequentialTaskQueue> map = null;
						String version = versionList.get(i);
						// A version listed without a queue-count entry gets no queues and is
						// skipped by the drain loop too.
						if (versionDetails.containsKey(version)) {
							int queueSize = Integer.parseInt((String) versionDetails.get(version));
							map = new ConcurrentHashMap<Integer, SequentialTaskQueue>();

							for (int j = 0; j < queueSize; j++) {
								// Older versions get non-current queues without a listener; these
								// are only read until empty.
								SequentialTaskQueue que = new SequentialTaskQueue(tmName, teName + "-" + j, version, inMemBufSize, isAREnabled, j, false, isoEngine);
								map.put(j, que);
							}

							queuesMap.put(version, map);

						}

					}

					// creates last version of queues

					String version = versionList.get(versionList.size() - 1);

					// The last version is reused only if its queue count matches the configured
					// worker count, because the hash-to-queue mapping depends on that count.
					int lastQueueSize = Integer.parseInt((String) versionDetails.get(version));

					if (lastQueueSize == (isolationThreads)) {
						RandomAccessFile raf = null;
						try {
							// Reopens the existing counter file so that the pending counts from
							// the previous run survive.
							raf = new RandomAccessFile(isoPropDir + teName + ".mmap", "rw");
							// The size is two longs per queue; with 4 threads that is 64 bytes. In
							// Java a mapping stays valid after its channel is closed, so the close
							// below is safe for the buffer.
							mappedBB = raf.getChannel().map(FileChannel.MapMode.READ_WRITE, 0, isolationThreads * 2 * LONG_BYTES);
						} catch (FileNotFoundException e) {

							logger.log(Level.SEVERE, "VS_ERR --> FileNotFoundException ", e);
						} catch (IOException io) {

							logger.log(Level.SEVERE, "VS_ERR --> IOException ", io);
						} finally {
							if (raf != null) {
								try {
									raf.close();
								} catch (IOException e) {
									logger.log(Level.FINE, "VS_ERR --> IOException ", e);
								}

							}
						}

						ConcurrentHashMap<Integer, SequentialTaskQueue> map = new ConcurrentHashMap<Integer, SequentialTaskQueue>();
						for (int i = 0; i < lastQueueSize; i++) {
							inQueuePosition.put(i, i * 2 * LONG_BYTES);
							outQueuePosition.put(i, (i * 2 * LONG_BYTES) + LONG_BYTES);
							// For example, an in-count of 10 and an out-count of 7 give 3 pending.
							// A negative result is stored as 0.
							long size = (getInQueue(i) - getOutQueue(i));
							initialCountInQueue.put(i, (size > 0 ? size : 0l));
							SequentialTaskQueue que = new SequentialTaskQueue(tmName, teName + "-" + i, version, inMemBufSize, isAREnabled, i, true, isoEngine);
							map.put(i, que);
						}
						queuesMap.put(version, map);
						// From this point, add and addIfIsolated use the reused queues.
						currentQueueMap = map;
						logger.info("VS --> Current versionID = " + version + " workers count = " + isolationThreads + " in taskmanager - " + tmName + " taskengine - " + teName);
					} else {

						// The worker count changed, so the old last version becomes one more old
						// version to drain, and a new timestamp version takes its place.
						ConcurrentHashMap<Integer, SequentialTaskQueue> map = new ConcurrentHashMap<Integer, SequentialTaskQueue>();

						for (int i = 0; i < lastQueueSize; i++) {

							SequentialTaskQueue que = new SequentialTaskQueue(tmName, teName + "-" + i, version, inMemBufSize, isAREnabled, i, false, isoEngine);
							map.put(i, que);

						}
						queuesMap.put(version, map);

						// Deletes the old counter file, whose layout belonged to the previous
						// queue count.
						new File(isoPropDir + teName + ".mmap").delete();
						map = new ConcurrentHashMap<Integer, SequentialTaskQueue>();
						version = Long.toString(System.currentTimeMillis());

						RandomAccessFile raf = null;

						raf = null;
						try {
							raf = new RandomAccessFile(isoPropDir + teName + ".mmap", "rw");
							mappedBB = raf.getChannel().map(FileChannel.MapMode.READ_WRITE, 0, isolationThreads * 2 * LONG_BYTES);
						} catch (FileNotFoundException e) {

							logger.log(Level.SEVERE, "VS_ERR --> FileNotFoundException ", e);
						} catch (IOException io) {

							logger.log(Level.SEVERE, "VS_ERR --> IOException ", io);
						} finally {
							if (raf != null) {
								try {
									raf.close();
								} catch (IOException e) {
									logger.log(Level.FINE, "VS_ERR --> IOException ", e);
								}

							}
						}

						for (int i = 0; i < isolationThreads; i++) {
							inQueuePosition.put(i, i * 2 * LONG_BYTES);
							outQueuePosition.put(i, (i * 2 * LONG_BYTES) + LONG_BYTES);
							long size = (getInQueue(i) - getOutQueue(i));
							initialCountInQueue.put(i, (size > 0 ? size : 0l));
							SequentialTaskQueue que = new SequentialTaskQueue(tmName, teName + "-" + i, version, inMemBufSize, isAREnabled, i, true, isoEngine);

							map.put(i, que);

						}
						// Appending the new version keeps it last, so the drain loop's size - 1
						// bound now includes the former last version.
						versions = versions + "," + version;
						versionList.add(version);
						versionDetails.setProperty("versions", versions);

						versionDetails.setProperty(version, Long.toString(isolationThreads));
						currentQueueMap = map;
						queuesMap.put(version, map);
						try {
							storeVersionDetails(versionDetails);
						} catch (IOException e) {
							logger.log(Level.SEVERE, "VS_ERR --> Exception in writing properties", e);

						}
						logger.info("VS --> New Version created versionID = " + version + " workers count = " + isolationThreads + " in taskmanager - " + tmName + " taskengine - " + teName);

					}
					logger.info("VS --> Isolated Seq queuesMap = " + queuesMap + " for taskmanager - " + tmName + " taskengine - " + teName);

					// Lets start() continue as soon as the current queues exist; draining older
					// versions continues in this thread afterwards.
					try {
						versionLock.lock();
						versionCondition.signal();
					} finally {
						versionLock.unlock();
					}

					// Versions are drained oldest first. The label lets stopEngine abandon every
					// remaining version at once.
					l1: for (int i = 0; i < versionList.size() - 1; i++) {
						version = versionList.get(i);

						if (versionDetails.containsKey(version)) {

							long time = System.currentTimeMillis();
							logger.info("VS --> taskmanager - " + tmName + " taskengine - " + teName + " draining version id - " + version + " in isolation");
							int queueSize = Integer.parseInt((String) versionDetails.get(version));
							ConcurrentHashMap<Integer, SequentialTaskQueue> versionQueuemap = queuesMap.get(version);

							TaskDispatcher taskDispatcher = null;

							for (int j = 0; j < queueSize; j++) {
								// Old-version dispatchers take the index slot in threadsMap. While
								// one is there, add() does not start a current dispatcher for that
								// index, so older events finish before newer ones.
								taskDispatcher = new TaskDispatcher(tmName, teName, versionQueuemap.get(j), j, false, false);
								taskDispatcher.start();
								threadsMap.put(j, taskDispatcher);
							}

							try {
								// Gives the new dispatchers a moment to start taking events before
								// emptiness is polled.
								Thread.sleep(1000);
							} catch (InterruptedException e) {
								logger.fine("InterruptedException int VersionControler");
							}

							while (true) {
								// Waits until the version's queues are empty and no event is
								// being handled at all, including by
								// current-version dispatchers, before the version is treated as
								// drained. It polls once a second and gives up if the engine
								// stops.
								boolean queuesEmpty = true;
								for (SequentialTaskQueue que : versionQueuemap.values()) {
									if (!que.isEmpty()) {
										queuesEmpty = false;
									}
								}
								// activeThreadCount covers dispatchers of every version, so the
								// wait also lasts while any current-version handler is busy.
								if (queuesEmpty && activeThreadCount.get() == 0) {
									logger.info("VS --> taskmanager - " + tmName + " taskengine - " + teName + "version id = " + version + " is drained in " + (System.currentTimeMillis() - time) + " ms in isolation");
									// Removes the version from the meta file first, so a restart
									// does not try to drain it again.
									versionDetails.remove(version);
									ArrayList<String> list = CommonUtil.getList(versionDetails.getProperty("versions"));
									list.remove(version);
									versionDetails.setProperty("versions", CommonUtil.getString(list));
									try {
										storeVersionDetails(versionDetails);
									} catch (IOException e) {
										logger.log(Level.SEVERE, "VS_ERR --> Exception in writing properties", e);

									}
									queuesMap.remove(version);
									// Deletes the drained version's on-disk queue data, using the
									// same path that SequentialTaskQueue builds.
									deleteRecursive(new File(dataHome + "newbqueue" + File.separator + "tes" + File.separator + tmName + File.separator + teName + File.separator + "isolated" + File.separator + version + File.separator));
									break;
								} else {
									try {
										Thread.sleep(1000);
									} catch (InterruptedException e) {
										logger.fine("InterruptedException int VersionControler");
									}
									// The engine stopped, so every remaining version is left, and
									// the current-version startup below is skipped as well.
									if (stopEngine) {
										break l1;
									}
								}
							}
						}

					}

					// Starts a current dispatcher for any index that has none or that only has an
					// old-version one, then records only the current version as live.
					if (!stopEngine) {

						version = versionList.get(versionList.size() - 1);

						int queueSize = Integer.parseInt((String) versionDetails.get(version));

						ConcurrentHashMap<Integer, SequentialTaskQueue> versionQueuemap = queuesMap.get(version);

						TaskDispatcher taskDispatcher = null;

						for (int j = 0; j < queueSize; j++) {

							try {
								threadsMapLock.lock();
								// An index may already have a current dispatcher, started by add()
								// after the signal; that one is kept.
								TaskDispatcher existing = threadsMap.get(j);
								if (existing == null || !existing.isCurrentVersion) {
									taskDispatcher = new TaskDispatcher(tmName, teName, versionQueuemap.get(j), j, false, true);
									taskDispatcher.start();
									threadsMap.put(j, taskDispatcher);
								}
							} finally {
								threadsMapLock.unlock();
							}
						}
						versionDetails.setProperty("versions", version);
						try {
							storeVersionDetails(versionDetails);
						} catch (IOException e) {
							logger.log(Level.SEVERE, "VS_ERR --> Exception in writing properties", e);

						}
					}

				} else {

					// With no meta file (a first run), a new counter file, a timestamp version and
					// one queue and dispatcher per index are created.
					RandomAccessFile raf = null;
					try {
						raf = new RandomAccessFile(isoPropDir + teName + ".mmap", "rw");
						mappedBB = raf.getChannel().map(FileChannel.MapMode.READ_WRITE, 0, isolationThreads * 2 * LONG_BYTES);
					} catch (FileNotFoundException e) {
						logger.log(Level.SEVERE, "VS_ERR --> FileNotFoundException ", e);
					} catch (IOException io) {
						logger.log(Level.SEVERE, "VS_ERR --> IOException ", io);
					} finally {
						if (raf != null) {
							try {
								raf.close();
							} catch (IOException e) {
								logger.log(Level.FINE, "VS_ERR --> IOException ", e);
							}

						}
					}

					// A fresh map, so the previous currentQueueMap reference is not reused.
					currentQueueMap = new ConcurrentHashMap<Integer, SequentialTaskQueue>();
					TaskDispatcher taskDispatcher = null;
					String version = Long.toString(System.currentTimeMillis());

					for (int i = 0; i < isolationThreads; i++) {
						inQueuePosition.put(i, i * 2 * LONG_BYTES);
						outQueuePosition.put(i, (i * 2 * LONG_BYTES) + LONG_BYTES);
						long size = (getInQueue(i) - getOutQueue(i));
						initialCountInQueue.put(i, (size > 0 ? size : 0l));

						SequentialTaskQueue que = new SequentialTaskQueue(tmName, teName + "-" + i, version, inMemBufSize, isAREnabled, i, true, isoEngine);
						currentQueueMap.put(i, que);
						taskDispatcher = new TaskDispatcher(tmName, teName, que, i, false, true);
						taskDispatcher.start();
						threadsMap.put(i, taskDispatcher);

					}

					// The new version is recorded as the only version in the meta file.
					queuesMap.put(version, currentQueueMap);
					versionDetails = new Properties();

					versionDetails.setProperty("versions", version);

					versionDetails.setProperty(version, Long.toString(isolationThreads));
					try {
						storeVersionDetails(versionDetails);
					} catch (IOException e) {
						logger.log(Level.SEVERE, "VS_ERR --> Exception in writing properties", e);

					}
					logger.info("VS --> New Version created versionID = " + version + " workers count = " + isolationThreads + " in taskmanager - " + tmName + " taskengine - " + teName);

					// Signalled only after the queues and dispatchers exist.
					try {
						versionLock.lock();
						versionCondition.signal();
					} finally {
						versionLock.unlock();
					}
				}

			} catch (Exception e) {
				// Any failure above, such as an unreadable meta file, falls back to a fresh start:
				// a new counter file, a new timestamp version and dispatchers for every index.
				logger.log(Level.SEVERE, "VS_ERR --> Exception in VersionController for IsolationSequentialTaskEngine ", e);
				// The counter file is deleted so that the counts from the failed layout are not
				// read.
				new File(isoPropDir + teName + ".mmap").delete();
				RandomAccessFile raf = null;
				try {
					raf = new RandomAccessFile(isoPropDir + teName + ".mmap", "rw");
					mappedBB = raf.getChannel().map(FileChannel.MapMode.READ_WRITE, 0, isolationThreads * 2 * LONG_BYTES);
				} catch (FileNotFoundException exp) {
					logger.log(Level.SEVERE, "VS_ERR --> FileNotFoundException ", exp);
				} catch (IOException io) {
					logger.log(Level.SEVERE, "VS_ERR --> IOException ", io);
				} finally {
					if (raf != null) {
						try {
							raf.close();
						} catch (IOException exp) {
							logger.log(Level.FINE, "VS_ERR --> IOException ", exp);
						}

					}
				}

				// Older versions are not reloaded on this path, and the new meta file lists only
				// the new version.
				currentQueueMap = new ConcurrentHashMap<Integer, SequentialTaskQueue>();
				TaskDispatcher taskDispatcher = null;
				String version = Long.toString(System.currentTimeMillis());

				for (int i = 0; i < isolationThreads; i++) {
					inQueuePosition.put(i, i * 2 * LONG_BYTES);
					outQueuePosition.put(i, (i * 2 * LONG_BYTES) + LONG_BYTES);
					long size = (getInQueue(i) - getOutQueue(i));
					initialCountInQueue.put(i, (size > 0 ? size : 0l));

					SequentialTaskQueue que = new SequentialTaskQueue(tmName, teName + "-" + i, version, inMemBufSize, isAREnabled, i, true, isoEngine);
					currentQueueMap.put(i, que);
					taskDispatcher = new TaskDispatcher(tmName, teName, que, i, false, true);
					taskDispatcher.start();
					threadsMap.put(i, taskDispatcher);

				}
				queuesMap.put(version, currentQueueMap);
				Properties versionDetails = new Properties();

				versionDetails.setProperty("versions", version);

				versionDetails.setProperty(version, Long.toString(isolationThreads));
				try {
					storeVersionDetails(versionDetails);
				} catch (IOException exp) {
					logger.log(Level.SEVERE, "VS_ERR --> Exception in writing properties", exp);

				}
				logger.info("VS --> New Version created versionID = " + version + " workers count = " + isolationThreads + " in taskmanager - " + tmName + " taskengine - " + teName);

				try {
					versionLock.lock();
					versionCondition.signal();
				} finally {
					versionLock.unlock();
				}

			}

		}
	}

	/**
	 * Persists isolation changes. It appends queued lines to the temp file in batches of up to
	 * 100, then compacts it. For example, the lines "a=2", "b=-2" and "a=-1" load as a=-1 and
	 * b=-2, because a later key replaces an earlier one, and compaction keeps only b=-2.
	 */
	class IsolationManager extends Thread {
		/**
		 * Cleared by shutdown(), after which the thread flushes, compacts and reports shutdown
		 * completion.
		 */
		private boolean isthreadAlive = true;

		private LinkedBlockingQueue<String> isolationQueue = new LinkedBlockingQueue<String>();

		/**
		 * Replaces the field's own empty queue with the engine's shared queue.
		 */
		IsolationManager(LinkedBlockingQueue<String> isolationQueue) {
			this.setName("TES/" + tesVersion + "-" + tmName + "-" + teName + "-isolation manager");
			this.isolationQueue = isolationQueue;

		}

		public void run() {
			// Each pass reopens the temp file in append mode, writes one batch and compacts.
			while (isthreadAlive) {
				FileOutputStream conf = null;

				try {
					try {
						File isolatedseqids = new File(isoPropDir + "tempIsoSeqIdFile.properties");

						// Makes sure the file exists before appending.
						isolatedseqids.createNewFile();
						conf = new FileOutputStream(isolatedseqids, true);
					} catch (Exception e) {
						logger.log(Level.SEVERE, "VS_ERR --> Exception in FileOutputStream while initializing", e);
					}
					// A batch ends after 100 lines, when the flag is cleared, or when take() is
					// interrupted.
					for (int count = 0; (count < 100) && isthreadAlive; count++) {
						String confEntry = null;

						try {
							// Blocks until a line is queued.
							confEntry = isolationQueue.take();

						} catch (InterruptedException e) {

							logger.log(Level.FINE, "VS_ERR --> InterruptedException", e);
							// An interrupt ends the current batch early, so the compaction below
							// runs right away.
							break;
						}

						try {
							conf.write(confEntry.getBytes());
						} catch (IOException e) {

							logger.log(Level.SEVERE, "VS_ERR --> Exception in FileOutputStream while writing", e);
						}
					}

				} finally {
					try {

						conf.close();
					}

					catch (IOException e) {

						logger.log(Level.SEVERE, "VS_ERR --> Exception in FileOutputStream while closing", e);

					}
				}

				// Reloads the appended file so that the last line for each seqid wins.
				Properties oldProp = ServerUtil.getProperties(isoPropDir + "tempIsoSeqIdFile.properties");
				Properties newProp = new Properties();
				Enumeration<?> e = oldProp.propertyNames();
				while (e.hasMoreElements()) {
					String seqID = (String) e.nextElement();
					String value = (String) oldProp.get(seqID);
					// "-1" entries are dropped, so removed seqids disappear from both files.
					if (!"-1".equals(value)) {

						newProp.setProperty(seqID, value);
					}
				}

				try {
					// Both files get the same compacted set. start() picks the newer one, or falls
					// back to the temp file.
					try (FileOutputStream out = new FileOutputStream(isoPropDir + "tempIsoSeqIdFile.properties")) {
						newProp.store(out, null);
					}
					try (FileOutputStream out = new FileOutputStream(isoPropDir + "isolatedSeqidFile.properties")) {
						newProp.store(out, null);
					}
				} catch (IOException e1) {
					logger.log(Level.SEVERE, "VS_ERR --> Exception in writing properties", e1);
				}
			}

			// After the loop ends, any lines still queued are written without blocking, using
			// poll, and the files are compacted one last time.
			FileOutputStream conf = null;

			try {
				try {
					File isolatedseqids = new File(isoPropDir + "tempIsoSeqIdFile.properties");

					isolatedseqids.createNewFile();
					conf = new FileOutputStream(isolatedseqids, true);
				} catch (Exception e) {
					logger.log(Level.SEVERE, "VS_ERR --> Exception in FileOutputStream while initializing", e);
				}
				// Stops once the queue is empty; lines queued after that are not written.
				while (!isolationQueue.isEmpty()) {
					String confEntry = null;

					confEntry = isolationQueue.poll();

					if (confEntry != null) {
						try {
							conf.write(confEntry.getBytes());
						} catch (IOException e) {

							logger.log(Level.SEVERE, "VS_ERR --> Exception in FileOutputStream while writing", e);
						}
					}
				}

			} finally {
				try {

					conf.close();
				}

				catch (IOException e) {

					logger.log(Level.SEVERE, "VS_ERR --> Exception in FileOutputStream while closing", e);

				}
			}

			Properties oldProp = ServerUtil.getProperties(isoPropDir + "tempIsoSeqIdFile.properties");
			Properties newProp = new Properties();
			Enumeration<?> e = oldProp.propertyNames();
			while (e.hasMoreElements()) {
				String seqID = (String) e.nextElement();
				String value = (String) oldProp.get(seqID);
				if (!"-1".equals(value)) {
					newProp.setProperty(seqID, value);
				}
			}
			try {
				try (FileOutputStream out = new FileOutputStream(isoPropDir + "tempIsoSeqIdFile.properties")) {
					newProp.store(out, null);
				}
				try (FileOutputStream out = new FileOutputStream(isoPropDir + "isolatedSeqidFile.properties")) {
					newProp.store(out, null);
				}
			} catch (IOException e1) {
				logger.log(Level.SEVERE, "VS_ERR --> Exception in writing properties", e1);
			}

			// Polls every 100 ms until no dispatcher is inside a handle, and only then reports
			// that shutdown has completed.
			while (activeThreadCount.get() != 0) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e1) {
					logger.fine("VS_ERR --> Exception while ShuttingDown " + tmName);
				}
			}
			logger.info("VS --> TES_SD IsoSeqTaskManager - " + tmName + " SeqTaskEngine - " + teName + " is shutdown");
			// Tells the owning SequentialTaskManager that this engine has finished shutting down.
			manager.shutdownCompleted();

		}

		/**
		 * Only clears the flag; shutdownIsolationManager() also interrupts the thread to wake it
		 * from take().
		 */
		protected void shutdown() {
			isthreadAlive = false;
		}
	}

	/**
	 * Deletes children before their directory, because File.delete does not remove a directory
	 * that is not empty.
	 */
	private static void deleteRecursive(File file) {
		if (file.isDirectory()) {
			for (File subfiles : file.listFiles()) {
				deleteRecursive(subfiles);
			}
		}
		file.delete();
	}

}
