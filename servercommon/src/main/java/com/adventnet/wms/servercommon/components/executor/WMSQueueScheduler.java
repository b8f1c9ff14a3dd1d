package com.adventnet.wms.servercommon.components.executor;

import com.adventnet.wms.common.WmsEvent;
import com.adventnet.wms.servercommon.components.constants.ComponentConstants;
import com.adventnet.wms.servercommon.stats.influx.StatsDB;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Shares one thread pool among the task engines of a parallel TaskManager. The fair policy
 * allocator thread visits the queue groups that have work in turn and moves one event from each
 * to the pool per visit, so a busy engine cannot keep the threads from the others. The pool is a
 * WMSThreadPoolManager, whose workers run TaskEngine.process for the event's engine; its add
 * blocks while the pool's queue is full, which holds further events in the engines' own queues.
 */
public class WMSQueueScheduler {

	private static Logger logger = Logger.getLogger(WMSQueueScheduler.class.getName());

	/**
	 * How long the allocator waits when a full pass over the busy groups found no event ready
	 * (each group refills its hand-off slot on its own thread).
	 */
	private static final long IDLE_WAIT_MS = 5;

	private final String tmName;
	private final String tesVersion;
	private final long keepAliveTime;
	private final TimeUnit unit;
	private WMSThreadPoolManager threadPool;

	private final ArrayList<TaskQueueGroup> queueGroups = new ArrayList<TaskQueueGroup>();
	/**
	 * Groups that may hold events, in the order they are served.
	 */
	private final LinkedHashSet<TaskQueueGroup> busyGroups = new LinkedHashSet<TaskQueueGroup>();
	private final ReentrantLock lock = new ReentrantLock();
	private final Condition workPresent = lock.newCondition();

	private FairPolicyAllocator allocator;
	private volatile boolean isShutDown = false;

	public WMSQueueScheduler(String tmName, String tesVersion, long keepAliveTime, TimeUnit unit) {
		this.tmName = tmName;
		this.tesVersion = tesVersion;
		this.keepAliveTime = keepAliveTime;
		this.unit = unit;
	}

	/**
	 * Creates the pool. A manager whose engines give no ratios has a pool size of 0, which still
	 * gets one thread.
	 */
	public void intialize(int corePoolSize, int maxPoolSize) {
		if (maxPoolSize < 1) {
			maxPoolSize = 1;
		}
		if (corePoolSize > maxPoolSize) {
			corePoolSize = maxPoolSize;
		}
		threadPool = new WMSThreadPoolManager(tmName, tesVersion, corePoolSize, maxPoolSize, keepAliveTime, unit);
		threadPool.initialize();
	}

	public void setTaskEngineMap(HashMap<String, TaskEngine> taskEngineMap) {
		threadPool.setTaskEngineMap(taskEngineMap);
	}

	/**
	 * Marks a group that already holds events (a backlog kept on disk) so it is served once the
	 * allocator starts.
	 */
	public void prepare(TaskQueueGroup queueGroup) {
		addQueue(queueGroup);
	}

	/**
	 * Registers an engine's queue group.
	 */
	public void add(TaskQueueGroup queueGroup) {
		lock.lock();
		try {
			if (!queueGroups.contains(queueGroup)) {
				queueGroups.add(queueGroup);
			}
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Tells the allocator that the group has just received an event.
	 */
	public void addQueue(TaskQueueGroup queueGroup) {
		lock.lock();
		try {
			busyGroups.add(queueGroup);
			workPresent.signal();
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Starts the allocator thread once; later calls do nothing.
	 */
	public synchronized void startFairPolicyAllocator() {
		if (allocator != null || isShutDown) {
			return;
		}
		allocator = new FairPolicyAllocator();
		allocator.start();
		logger.info("TES --> fair policy allocator started for " + tmName + " groups " + queueGroups.size());
	}

	public void setPoolSize(int corePoolSize, int maximumPoolSize) {
		threadPool.setPoolSize(corePoolSize, maximumPoolSize);
	}

	/**
	 * Stops taking events from the engines, hands the events already taken to the pool, shuts the
	 * pool down (it reports 25% to TaskExecutorService) and reports the manager as shut down.
	 * Events still queued in the engines stay in their queues.
	 */
	public boolean shutdown() {
		if (isShutDown) {
			return false;
		}
		isShutDown = true;
		FairPolicyAllocator running;
		synchronized (this) {
			running = allocator;
		}
		if (running != null) {
			running.interrupt();
			try {
				running.join(5000);
			} catch (InterruptedException e) {
				logger.fine("TES_SD --> InterruptedException while stopping allocator of " + tmName);
			}
		}
		ArrayList<TaskQueueGroup> groups;
		lock.lock();
		try {
			groups = new ArrayList<TaskQueueGroup>(queueGroups);
		} finally {
			lock.unlock();
		}
		for (TaskQueueGroup group : groups) {
			WmsEvent event = group.shutDown();
			if (event != null) {
				// The allocater has already taken it off the engine queue.
				threadPool.add(event);
			}
		}
		boolean status = threadPool.shutdown();
		logger.info("TES_SD --> WMSQueueScheduler - " + tmName + " is shutdown status " + status);
		TaskExecutorService.shutdownCompleted(tesVersion, tmName);
		return status;
	}

	public int getActiveThreadCount() {
		return threadPool.getActivePoolSize();
	}

	public int getCurrentThreadCount() {
		return threadPool.getCurrentPoolSize();
	}

	/**
	 * Threads now working for each engine, plus "currentThreads" for the whole pool. A new map on
	 * every call.
	 */
	public ConcurrentHashMap<String, AtomicLong> getCurrentThreadAllotmentDetails() {
		return new ConcurrentHashMap<String, AtomicLong>(threadPool.getCurrentThreadAllotmentDetails());
	}

	/**
	 * Most threads each engine had at once since the last reset, plus "maxThreads" for the pool.
	 */
	public ConcurrentHashMap<String, Long> getMaxThreadAllotmentDetails() {
		return new ConcurrentHashMap<String, Long>(threadPool.getMaxThreadAllotmentDetails());
	}

	public ConcurrentHashMap<String, Long> resetAndGetMaxThreadAllotmentDetails() {
		ConcurrentHashMap<String, Long> map = getMaxThreadAllotmentDetails();
		threadPool.resetMaxStats();
		return map;
	}

	public Hashtable<String, Object> getShutdownStatus() {
		Hashtable<String, Object> table = threadPool.getShutdownStatus();
		int pending = 0;
		lock.lock();
		try {
			for (TaskQueueGroup group : queueGroups) {
				pending += group.size();
			}
		} finally {
			lock.unlock();
		}
		table.put("engine queue size", pending);
		return table;
	}

	class FairPolicyAllocator extends Thread {

		FairPolicyAllocator() {
			setName("TES/" + tesVersion + "-" + tmName + "-fairpolicyallocator");
		}

		@Override
		public void run() {
			while (!isShutDown) {
				try {
					ArrayList<TaskQueueGroup> groups;
					lock.lock();
					try {
						while (busyGroups.isEmpty() && !isShutDown) {
							workPresent.await();
						}
						groups = new ArrayList<TaskQueueGroup>(busyGroups);
					} finally {
						lock.unlock();
					}
					boolean dispatched = false;
					for (TaskQueueGroup group : groups) {
						if (isShutDown) {
							break;
						}
						WmsEvent event = group.getEvent();
						if (event != null) {
							threadPool.add(event);
							dispatched = true;
						} else {
							// Dropped only while its queues are empty; checked under the lock
							// addQueue takes, so an event added meanwhile puts it back.
							lock.lock();
							try {
								if (group.isEmpty()) {
									busyGroups.remove(group);
								}
							} finally {
								lock.unlock();
							}
						}
					}
					if (!dispatched) {
						lock.lock();
						try {
							if (!busyGroups.isEmpty() && !isShutDown) {
								workPresent.await(IDLE_WAIT_MS, TimeUnit.MILLISECONDS);
							}
						} finally {
							lock.unlock();
						}
					}
				} catch (InterruptedException e) {
					logger.fine("TES --> fair policy allocator of " + tmName + " interrupted");
				} catch (Exception e) {
					logger.log(Level.SEVERE, "TES_ERR --> TASKQUEUEGROUP_EXCEPTION Exception in fair policy allocator of " + tmName, e);
					StatsDB.recordError(ComponentConstants.TES.getModuleCode(), ComponentConstants.TES.TASKQUEUEGROUP_EXCEPTION.getErrorCode(), 1L);
				}
			}
		}
	}
}
