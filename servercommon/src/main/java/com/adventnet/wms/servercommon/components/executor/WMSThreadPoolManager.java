/*
 * Runs WmsEvent objects on a resizable pool of worker threads, and each worker hands its event to
 * the TaskEngine that the event names. add starts a core worker while the pool is below the core
 * size. It starts a non-core worker once the backlog reaches maximumPoolSize, and otherwise blocks
 * the caller until a worker takes an event. Core workers block on the shared queue, while non-core
 * workers poll with the keep-alive time, exit when idle and give their numeric id back to
 * freeWorkerIds. mainLock guards the two worker sets and the free-id set.
 */
package com.adventnet.wms.servercommon.components.executor;

import com.adventnet.wms.common.WmsEvent;
import com.adventnet.wms.servercommon.components.constants.ComponentConstants;
import com.adventnet.wms.servercommon.stats.influx.StatsDB;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WMSThreadPoolManager {
	private Logger logger = Logger.getLogger(WMSThreadPoolManager.class.getName());

	private final String tmName;
	private String tesVersion = "";
	/**
	 * The queue itself is unbounded; the limit of maximumPoolSize queued events comes only from
	 * the wait in add.
	 */
	private BlockingQueue<WmsEvent> workQueue;
	private ReentrantLock blockingQueueLock = new ReentrantLock();
	/**
	 * add waits on this condition when the queue is full, and a worker signals it once for every
	 * event it takes.
	 */
	private Condition blockingQueueFull = blockingQueueLock.newCondition();
	private final ReentrantLock mainLock = new ReentrantLock();
	private final HashSet<Worker> coreWorkers = new LinkedHashSet<Worker>();
	private final HashSet<Worker> nonCoreWorkers = new LinkedHashSet<Worker>();
	/**
	 * Ids for non-core workers, handed out smallest first; initialize and setMaximumPoolSize fill
	 * it, and a non-core worker that leaves puts its id back.
	 */
	private final SortedSet<Integer> freeWorkerIds = new TreeSet<Integer>();

	private int largestPoolSize = 0;
	/**
	 * largestActivePoolSize is the peak active count since construction, while
	 * maximumActivePoolSize is the peak since the last resetMaxStats.
	 */
	private int largestActivePoolSize = 0;
	private long maximumActivePoolSize = 0;
	private AtomicInteger currentPoolSize = new AtomicInteger();
	private AtomicInteger activePoolSize = new AtomicInteger();
	private AtomicLong completedTaskCount = new AtomicLong();
	private HashMap<String, TaskEngine> taskEngineMap;
	/**
	 * Held in milliseconds and read by non-core workers at each poll, so a change applies to their
	 * next wait.
	 */
	private volatile long keepAliveTime;
	private TimeUnit unit;
	private boolean isShutDown = false;
	private volatile int corePoolSize;
	private volatile int maximumPoolSize;
	private String state = "Running";
	/**
	 * Per engine name: how many workers are inside process right now (current map) and the highest
	 * such count seen (max map).
	 */
	private ConcurrentHashMap<String, AtomicLong> currentThreadAllocationMap = new ConcurrentHashMap<String, AtomicLong>();
	private ConcurrentHashMap<String, Long> maxThreadAllocationMap = new ConcurrentHashMap<String, Long>();


	public WMSThreadPoolManager(String tmName, String tesVersion, int corePoolSize, int maximumPoolSize, long keepAliveTime, java.util.concurrent.TimeUnit unit) {
		if( corePoolSize < 0 || maximumPoolSize <= 0 || maximumPoolSize < corePoolSize || keepAliveTime < 0) {
			throw new IllegalArgumentException();
		}
		this.tmName = tmName;
		this.tesVersion = tesVersion;
		this.corePoolSize = corePoolSize;
		this.maximumPoolSize = maximumPoolSize;
		this.workQueue = new LinkedBlockingQueue<WmsEvent>();
		this.unit = unit;
		this.keepAliveTime = unit.toMillis(keepAliveTime);
	}

	public void initialize() {
		freeWorkerIds.clear();
		// Ids run from corePoolSize+1 to maximumPoolSize, so core 2 and max 5 give {3, 4, 5}; core
		// workers take their id from the pool count instead.
		for (int i = corePoolSize+1; i <= maximumPoolSize; i++) {
			freeWorkerIds.add(i);
		}
		isShutDown = false;
		logger.info("VS -->  WMSThreadPoolManager initializedName = "+tmName+" CorePoolSize = "+corePoolSize+" MaxPoolSize = "+maximumPoolSize+" KeepAliveTime = "+keepAliveTime+" TimeUnit = "+unit);
	}

	public void add(WmsEvent event) {
		if(event == null) {
			throw new NullPointerException();
		}
		// Once shutdown or drain has set the flag, events are dropped without an error.
		if(isShutDown){
			return;
		}
		try {
			blockingQueueLock.lock();
			// The worker starts before the event is queued; a core worker just blocks in take
			// until the event arrives.
			if (currentPoolSize.get() < corePoolSize) {
				addWorker(true);
			} else {
				// A non-core worker is added only once the backlog has reached maximumPoolSize,
				// e.g. 10 queued events with max 10; this branch does not wait, so the queue can
				// grow past max while workers can still be added.
				if (workQueue.size() >= maximumPoolSize && currentPoolSize.get() < maximumPoolSize) {
					addWorker(false);
				} else {
					// Blocks while the queue holds maximumPoolSize or more events; each take in
					// Worker.run signals once, and after an interrupted await the loop checks
					// again.
					while(workQueue.size() > maximumPoolSize -1) {
						try {
							blockingQueueFull.await();
						}catch(Exception e) {
							logger.fine("VS_ERR --> Exception while waiting for adding in blockingqueue in "+tmName);
						}
					}
				}
			}
			workQueue.add(event);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "VS_ERR --> Exception while adding in blockingqueue in "+tmName, e);
		}finally {
			blockingQueueLock.unlock();
		}
	}

	public int getActivePoolSize() {
		return  activePoolSize.get();
	}

	public int getCurrentPoolSize() {
		return currentPoolSize.get();
	}

	public long getCompletedTaskCount() {
		return completedTaskCount.get();
	}

	public int getCorePoolSize() {
		return corePoolSize;
	}

	/**
	 * keepAliveTime is held in milliseconds, so the conversion is from MILLISECONDS.
	 */
	public long getKeepAliveTime(TimeUnit unit){
		return unit.convert(keepAliveTime,TimeUnit.MILLISECONDS);
	}

	public int getLargestPoolSize() {
		return largestPoolSize;
	}
	public int getLargestActivePoolSize() {
		return largestActivePoolSize;
	}

	protected void resetLargestPoolSize() {
		largestPoolSize = currentPoolSize.get();
	}

	protected void resetLargestActivePoolSize() {
		largestActivePoolSize = activePoolSize.get();
	}

	public int getMaximumPoolSize() {
		return maximumPoolSize;
	}

	/**
	 * Returns the current allotment of the threads to TaskEngines
	 *
	 * @return the current allotment of the threads to TaskEngines
	 */ 
	public ConcurrentHashMap<String, AtomicLong> getCurrentThreadAllotmentDetails()
	{
		// The shared live map is returned, so callers see the per-engine counters keep changing,
		// with the currentThreads entry beside the engine names.
		ConcurrentHashMap<String, AtomicLong> threadAllocationMap = currentThreadAllocationMap;
		threadAllocationMap.put("currentThreads", new AtomicLong(activePoolSize.get()));
		return threadAllocationMap;
	}


	/**
	 * Returns the maximum allotment of the threads to TaskEngines
	 *
	 * @return the maximum allotment of the threads to TaskEngines
	 */ 
	public ConcurrentHashMap<String, Long> getMaxThreadAllotmentDetails()
	{
		// Same live map that the workers update, with three summary entries added beside the
		// per-engine peaks.
		ConcurrentHashMap<String, Long> threadAllocationMap = maxThreadAllocationMap;
		threadAllocationMap.put("maxThreads", maximumActivePoolSize);
		threadAllocationMap.put("maxActiveThreadsFromBegining", (long)largestActivePoolSize);
		threadAllocationMap.put("maxThreadsFromBegining", (long)largestPoolSize);
		return threadAllocationMap;
	}

	public Hashtable<String, Object> getShutdownStatus() {
		Hashtable<String, Object> table = new Hashtable<String, Object>();
		table.put("blocking queue size", workQueue.size());
		// The AtomicInteger itself is stored, so its printed value is the count at the time it is
		// read.
		table.put("remaining threads", currentPoolSize);
		return table;
	}

	public void resetMaxStats() {
		// Dropping the map forgets every per-engine peak until that engine's next event;
		// largestActivePoolSize is left as it is.
		maxThreadAllocationMap = new ConcurrentHashMap<String, Long>();
		maximumActivePoolSize = activePoolSize.get();
	}

	public int prestartAllCoreThreads() {
		// Stops when addWorker refuses, that is once currentPoolSize reaches corePoolSize, and
		// returns how many workers were started.
		int n = 0;
		while (addWorker(true))
			++n;
		return n;
	}

	public String toString() {
		return super.toString()+ "[" + state + ", pool size = " + currentPoolSize.get() + ", active threads = " + activePoolSize.get() + ", queued tasks = " + workQueue.size() + ", completed tasks = " + completedTaskCount.get()+  "]";
	}

	public synchronized void setPoolSize(int corePoolSize, int maxPoolSize) {
		if( corePoolSize < 0 || maxPoolSize <= 0 || maxPoolSize < corePoolSize || keepAliveTime < 0) {
			throw new IllegalArgumentException();
		}
		// The order keeps each setter's own check from failing: core 5/max 10 to (2, 3) lowers
		// core first so max 3 is not below core, while (12, 20) raises max first so core 12 is not
		// above max.
		if (maxPoolSize < (this.corePoolSize)) {
			setCorePoolSize(corePoolSize);
			setMaximumPoolSize(maxPoolSize);
		}
		else {
			setMaximumPoolSize(maxPoolSize);
			setCorePoolSize(corePoolSize);
			
		}
	}

	
	public synchronized void setCorePoolSize(int corePoolSize) {
		if(isShutDown){
			return;
		}
		try {
			mainLock.lock();
			if (corePoolSize > maximumPoolSize || corePoolSize < 0) {
				throw new IllegalArgumentException();
			}
			// delta is new minus old, so corePoolSize - delta below is the old core size.
			int delta = corePoolSize - this.corePoolSize;
			this.corePoolSize = corePoolSize;
			if (delta > 0) {
				// Growing the core promotes existing non-core workers in insertion order, at most
				// delta of them; no thread is started here, so add starts any more that are
				// needed.
				if (currentPoolSize.get() > corePoolSize - delta) {
					for (Iterator<Worker> iterator = nonCoreWorkers.iterator(); iterator.hasNext(); ) {
						Worker worker = iterator.next();
						worker.setasCore();
						coreWorkers.add(worker);
						iterator.remove();
						if (--delta == 0) {
							return;
						}
					}
				}
			} else if (delta < 0) {
				// Demoted workers are interrupted so that a take blocked in run wakes, reads
				// isCore again and switches to polling, which lets them exit once idle.
				for (Iterator<Worker> iterator = coreWorkers.iterator(); iterator.hasNext(); ) {
					Worker worker = iterator.next();
					worker.removeAsCore();
					worker.interrupt();
					iterator.remove();
					nonCoreWorkers.add(worker);
					if (++delta == 0) {
						return;
					}
				}
			}
		} finally {
			mainLock.unlock();
		}
	}

	public synchronized void setMaximumPoolSize(int maximumPoolSize) {
		if(isShutDown){
			return;
		}
		int delta=0;
		try {
			mainLock.lock();
			if (corePoolSize > maximumPoolSize || maximumPoolSize < 1) {
				throw new IllegalArgumentException();
			}
			delta = maximumPoolSize - this.maximumPoolSize;
			if (delta < 0) {
				// Only non-core workers are told to stop, at most the excess (pool 8 and new max 5
				// stop 3); they leave the sets themselves when run ends, after any current task.
				if (currentPoolSize.get() > maximumPoolSize) {
					int excess = currentPoolSize.get() - maximumPoolSize;
					for (Iterator iterator = nonCoreWorkers.iterator(); iterator.hasNext(); ) {
						Worker worker = (Worker)iterator.next();
						worker.shutdown();
						worker.interrupt();
						if (--excess == 0) {
							break;
						}
					}
				}
		    	} else if (delta != 0) {
				// Growing the maximum from 10 to 13 adds ids 11, 12 and 13.
				for (int i = 1; i <= delta; i++) {
					freeWorkerIds.add(i+this.maximumPoolSize);
				}
			}
			this.maximumPoolSize = maximumPoolSize;
		} finally {
			mainLock.unlock();
		}
		// Workers start after mainLock is released; when shrinking, delta is zero or negative and
		// nothing starts.
		for (int i = 0; i < delta; i++) {
			addWorker(false);
		}
	}

	public void setKeepAliveTime(long time, TimeUnit unit) {
		if (isShutDown){
			return;
		}
		
		this.keepAliveTime = unit.toMillis(time);
	}

	public void setTaskEngineMap(HashMap<String, TaskEngine> taskEngineMap) {
		this.taskEngineMap = taskEngineMap;
	}

	public boolean shutdown() {
		if(isShutDown){
			return false;
		}
		// The first phase waits up to 200 sleeps of 10 ms for the queue to empty and logs the
		// backlog every 100 sleeps.
		long maxLimit = 200L;
		long count=0L;
		try {
			while(count++ < maxLimit && !(workQueue.isEmpty())){
				if(count%100 == 0){
					logger.info("VS --> WMSThreadPoolManager - "+tmName+" blocking queue size = "+workQueue.size());
				}
				try {
					Thread.sleep(10);
				}catch(InterruptedException e){
					logger.fine("VS_ERR --> InterruptedException while ShuttingDown "+tmName);
				}
			}
			TaskExecutorService.updateShutdownStatus(tmName, 25);
			// mainLock is held until return, so a finishing worker's exit cleanup in run waits for
			// it; activePoolSize is lowered outside the lock, so the wait below still sees it
			// fall.
			mainLock.lock();
			state = "Shutting down";
			isShutDown = true;
			for (Worker worker: coreWorkers) {
				worker.shutdown();
				worker.interrupt();
			}
			for (Worker worker: nonCoreWorkers) {
				worker.shutdown();
				worker.interrupt();
			}
			// The second budget is what the first phase left unused plus 400: if the queue empties
			// at count 51, it allows 549 sleeps; if the first loop runs out, count is 201 and 399
			// sleeps remain.
			maxLimit = maxLimit - count;
			count = 0;
			maxLimit = maxLimit + 400;
			while(count < maxLimit){
				count++;
				try {
					Thread.sleep(10);
				}catch(InterruptedException e){
					logger.fine("VS_ERR --> InterruptedException while ShuttingDown "+tmName);
				}
				// Zero must hold on two reads 10 ms apart, since a worker may have taken an event
				// but not yet raised the count.
				if(activePoolSize.get() == 0){
					try {
						Thread.sleep(10);
					}catch(InterruptedException e){
						logger.fine("VS_ERR --> InterruptedException while ShuttingDown "+tmName);
					}
					if(activePoolSize.get() == 0){
						break;
					}
				}
				if(count%100 == 0){
					logger.info("VS --> WMSThreadPoolManager - "+tmName+" pending threads = "+activePoolSize.get());
				}
			}
			// Terminated is set and true is returned even if the budget ran out with workers still
			// active.
			state = "Terminated";
			return true;
		} finally {
			mainLock.unlock();
		}
	}

	/**
	 * Unlike shutdown, drain has no time limit, and add keeps accepting events while it waits
	 * because isShutDown is set only afterwards.
	 */
	public boolean drain() {
		if(isShutDown){
			return false;
		}
		state = "Draining";		
		while(!(workQueue.isEmpty())){
			try {
				Thread.sleep(100);
			}catch(InterruptedException e){
				logger.fine("VS_ERR --> InterruptedException while ShuttingDown "+tmName);
			}
		}
		try {
			mainLock.lock();
			isShutDown = true;
			for (Worker worker: coreWorkers) {
				worker.shutdown();
				worker.interrupt();
			}
			for (Worker worker: nonCoreWorkers) {
				worker.shutdown();
				worker.interrupt();
			}
			while(true){
				try {
					Thread.sleep(100);
				}catch(InterruptedException e){
					logger.fine("VS_ERR --> InterruptedException while ShuttingDown "+tmName);
				}
				if(activePoolSize.get() == 0){
					try {
						Thread.sleep(100);
					}catch(InterruptedException e){
						logger.fine("VS_ERR --> InterruptedException while ShuttingDown "+tmName);
					}
					if(activePoolSize.get() == 0){
						break;
					}
				}
			}
			state = "Terminated";
			return true;
		} finally {
			mainLock.unlock();
		}
	}

	private synchronized boolean addWorker(boolean isCore) {
		// Core workers start only while the pool is below corePoolSize; non-core workers start
		// only below maximumPoolSize and while a free id remains.
		if (currentPoolSize.get() >= (isCore?corePoolSize:maximumPoolSize)) {
			return false;
		}
		if(!isCore && freeWorkerIds.isEmpty()) {
			return false;
		}
		int i = 0;
		try {
			mainLock.lock();
			// A core worker's id is the pool count after the increment, so the third core worker
			// gets 3; a non-core worker takes the smallest free id, so {4, 6} gives 4.
			i = currentPoolSize.incrementAndGet();
			if(!isCore) {
				i = freeWorkerIds.iterator().next();
			}
			Worker worker = new Worker(isCore,keepAliveTime,workQueue,taskEngineMap,"TES/"+tesVersion+"-"+tmName+"-"+i,i);
			worker.start();
			if (isCore) {
				coreWorkers.add(worker);
			} else {
				nonCoreWorkers.add(worker);
			}
			// Removing the id keeps two live non-core workers from sharing it.
			freeWorkerIds.remove(i);
		} finally {
			mainLock.unlock();
		}
		if (currentPoolSize.get() > largestPoolSize) {
			largestPoolSize = currentPoolSize.get();
		}
		return true;
	}

	/**
	 * One pool thread; isCore selects between a blocking take and a keep-alive poll, and it can
	 * change while the thread runs.
	 */
	class Worker extends Thread {
		private int threadIndex;
		private boolean isCore;
		private BlockingQueue<WmsEvent> workQueue;
		private boolean isThreadAlive = true;
		private String opr = "";
		HashMap<String, TaskEngine> taskEngineMap;

		public Worker(boolean isCore, long keepAliveTime, BlockingQueue<WmsEvent> workQueue, HashMap<String, TaskEngine> taskEngineMap, String threadName, int index) {
			this.isCore = isCore;
			this.workQueue = workQueue;
			this.setName(threadName);
			threadIndex = index;
			this.taskEngineMap = taskEngineMap;
		}

		public void run() {
			while(isThreadAlive) {
				try {
					WmsEvent event = null;
					if(isCore) {
						try {
							// An interrupt from shutdown or demotion makes take throw; continue
							// returns to the loop test, so isThreadAlive and isCore are read
							// again.
							event = workQueue.take();
						} catch (InterruptedException e2) {
							logger.fine("VS_ERR --> Exception while getting element from blocking Queue ");
							continue;
						}
					}else {
						try {
							// Returns null after keepAliveTime ms with no event, or when
							// interrupted, and that null leads to the exit branch below.
							event = workQueue.poll(keepAliveTime,TimeUnit.MILLISECONDS);
						} catch (InterruptedException e1) {
							logger.fine("VS_ERR --> Exception while getting element from blocking Queue ");
						}
					}
					if(event != null) {
						try{
							// Wakes one caller waiting in add, since the queue now holds one event
							// fewer.
							blockingQueueLock.lock();
							blockingQueueFull.signal();
						}finally {
							blockingQueueLock.unlock();
						}
						if(activePoolSize.incrementAndGet() > largestActivePoolSize) {
							largestActivePoolSize = activePoolSize.get();
						}
						if(activePoolSize.get() > maximumActivePoolSize){
							maximumActivePoolSize = activePoolSize.get();
						}
						opr = event.getOpr();
						String engineName = event.getTaskEngine();
						incrementThreadCount(engineName);
						try {
							// A missing engine name raises a NullPointerException, which the outer
							// catch logs after activePoolSize and the engine's thread count are
							// decremented. The worker keeps running.
							taskEngineMap.get(engineName).process(event);
						} catch (RuntimeException e) {
							// Undoes both counts before the rethrow, because the outer catch only
							// logs and the loop goes on to the next event.
							decrementThreadCount(engineName);
							activePoolSize.decrementAndGet();
							throw e;
						} catch (Error e) {
							// An Error is not caught by the outer catch(Exception), so this thread
							// ends and all its bookkeeping is undone here.
							activePoolSize.decrementAndGet();
							StatsDB.recordError(ComponentConstants.TES.getModuleCode(), ComponentConstants.TES.TE_HANDLE_ERR.getErrorCode(), 1L);
							logger.log(Level.SEVERE, "VS_ERR --> TE_HANDLE_ERR Error while processing in WMSThreadPoolManager in "+tmName+" for event opr "+event.getOpr(),e);
							try {
								mainLock.lock();
								if(isCore) {
									coreWorkers.remove(this);
								}else {
									nonCoreWorkers.remove(this);
									// The id goes back only if it is still in the non-core range,
									// so ids above a lowered maximum are dropped.
									if(threadIndex <= maximumPoolSize && threadIndex > corePoolSize) {
										freeWorkerIds.add(threadIndex);
									}
								}
							} finally {
								mainLock.unlock();
							}
							// Checked before this worker lowers currentPoolSize, so the pool is
							// marked shut only if it was at maximumPoolSize and no listed worker
							// remains.
							if(coreWorkers.isEmpty() && nonCoreWorkers.isEmpty() && currentPoolSize.get() == maximumPoolSize) {
								state = "Terminated due to Error";
								isShutDown = true;
							}
							decrementThreadCount(engineName);
							// the cleanup after the loop is skipped when the Error is rethrown, so
							// the pool size is lowered here and add can start a replacement
							currentPoolSize.decrementAndGet();
							throw e;
						}
						decrementThreadCount(engineName);
						activePoolSize.decrementAndGet();
					}else {
						try {
							// Only a non-core worker can get here with no event; it stops and
							// frees its id, and the cleanup after the loop lowers currentPoolSize.
							mainLock.lock();
							if(!isCore) {
								isThreadAlive = false;
								nonCoreWorkers.remove(this);
								if(threadIndex <= maximumPoolSize && threadIndex >= corePoolSize) {
									freeWorkerIds.add(threadIndex);
								}
							}
						} finally {
							mainLock.unlock();
						}
					}
				} catch (Exception e) {
					logger.log(Level.SEVERE, "VS_ERR --> Exception in worker threads in WMSThreadPoolManager", e);
				}
			}
			try {
				// Reached when the loop ends by timeout or stop flag; removing from the sets again
				// changes nothing, and the sorted set ignores a duplicate id.
				mainLock.lock();
				if(isCore) {
					coreWorkers.remove(this);
				}else {
					nonCoreWorkers.remove(this);
					if(threadIndex <= maximumPoolSize && threadIndex > corePoolSize) {
						freeWorkerIds.add(threadIndex);
					}
				}
				currentPoolSize.decrementAndGet();
			} finally {
				mainLock.unlock();
			}
		}

		private void incrementThreadCount(String engineName) {
			try
			{
				// putIfAbsent creates an engine's counter on its first event, and the max map
				// keeps the highest value that counter reaches; a null engine name makes the map
				// throw, which is logged at FINE.
				currentThreadAllocationMap.putIfAbsent(engineName, new AtomicLong(0));
				if (currentThreadAllocationMap.containsKey(engineName))
				{
					long counter = currentThreadAllocationMap.get(engineName).incrementAndGet();
					if (maxThreadAllocationMap.containsKey(engineName))
					{
						if (counter > maxThreadAllocationMap.get(engineName).longValue())
						{
							maxThreadAllocationMap.put(engineName, counter);
						}
					}
					else
					{
						maxThreadAllocationMap.put(engineName, counter);
					}
				}
				else
				{
					currentThreadAllocationMap.put(engineName, new AtomicLong(1));
					maxThreadAllocationMap.put(engineName, 1L);
				}
			}
			catch(Exception e)
			{
				logger.log(Level.FINE, "VS_ERR --> Exception while incrementing thread count in queueThreadCountMap", e);
			}
		}

		private void decrementThreadCount(String engineName)
		{
			try
			{
				// Never lowers a counter below zero; an engine with no counter throws
				// NullPointerException, which is logged at FINE.
				if (currentThreadAllocationMap.get(engineName).get() > 0)
				{
					currentThreadAllocationMap.get(engineName).decrementAndGet();
				}
			}
			catch(Exception e)
			{
				logger.log(Level.FINE, "VS_ERR --> Exception while decrementing thread count in queueThreadCountMap", e);
			}
		}

		void shutdown() {
			// Only sets the flag, which the loop reads at its next test, so callers also interrupt
			// the thread to wake a blocked take or poll.
			isThreadAlive = false;
		}

		void setasCore() {
			this.isCore = true;
		}

		void removeAsCore() {
			this.isCore = false;
		}
	}
}
