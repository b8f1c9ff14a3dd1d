/*
 * Runs named event tasks for one engine, either queued for worker threads or inline on the
 * caller's thread. start must run first: it fills taskMap from the engine's properties file, opens
 * the queues and starts the workers. After that, handle filters each event and adds it to a queue
 * chosen by priority. Each Worker polls its own queue and passes events to process, which picks
 * the task method from the drain flag and the event's state, then records timing. chain skips the
 * queues and calls the task at once. stop, restart and shutdown act on the shared queues and
 * threads.
 */
package com.adventnet.wms.servercommon.taskengine;

import com.adventnet.wms.common.WmsEvent;
import com.adventnet.wms.servercommon.ServerUtil;
import com.adventnet.wms.servercommon.components.constants.ComponentConstants;
import com.adventnet.wms.servercommon.components.queue.BufferedQueue;
import com.adventnet.wms.servercommon.logging.util.ZohoLogsUtil;
import com.adventnet.wms.servercommon.stats.influx.StatsDB;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Task engine of the static taskengine.TaskManager: its tasks come from
 * conf/taskengine/&lt;name&gt;.properties ("task=className"), and it owns fixed worker threads per
 * priority. Medium threads serve the medium queue, high threads the high queue (events with
 * priority 1) and low threads the low queue (priority -1); a priority without threads falls back
 * to the medium queue. With fifo every event goes to one queue, served by all the threads, so
 * events are taken in arrival order whatever their priority. Queues are BufferedQueues under
 * dataHome/newbqueue/taskengine/.
 */
public class TaskEngine {

	private static Logger logger = Logger.getLogger(TaskEngine.class.getName());

	private final String name;
	private final int bufSize;
	private final int mediumThreads;
	private final int highThreads;
	private final int lowThreads;
	private final boolean fifo;

	/**
	 * Read by every worker on each event; while true, process sends events to handleDrain before
	 * checking bounce or deferred state.
	 */
	private volatile boolean drain = false;
	/**
	 * Only handle and chain check this; workers keep polling after stop.
	 */
	private volatile boolean stopEngine = false;
	/**
	 * Written only during start, then read concurrently by callers of handle and chain and by
	 * every worker.
	 */
	private HashMap<String, WmsTask> taskMap = new HashMap<String, WmsTask>();
	/**
	 * Created on every start; hpqueue and lpqueue stay null in fifo mode or when their thread
	 * count is zero, so routing and getQueues test them for null.
	 */
	private BufferedQueue mpqueue;
	private BufferedQueue hpqueue;
	private BufferedQueue lpqueue;
	private ArrayList<Worker> workers = new ArrayList<Worker>();

	public TaskEngine(String name, int bufSize, int mediumThreads, int highThreads, int lowThreads, boolean fifo) {
		this.name = name;
		this.bufSize = bufSize;
		// Clamped so mpqueue always has a consumer; for example (…, 0, -3, 2, …) gives 1 medium, 0
		// high and 2 low threads.
		this.mediumThreads = Math.max(1, mediumThreads);
		this.highThreads = Math.max(0, highThreads);
		this.lowThreads = Math.max(0, lowThreads);
		this.fifo = fifo;
	}

	/**
	 * Loads the tasks, opens the queues and starts the workers. A task class that cannot be
	 * loaded is logged and skipped.
	 */
	public void start() {
		String confFile = ServerUtil.serverHome + File.separator + "conf" + File.separator + "taskengine" + File.separator + name + ".properties";
		Properties classMap = ServerUtil.getProperties(confFile);
		Enumeration<?> e = classMap.propertyNames();
		while (e.hasMoreElements()) {
			String taskName = (String) e.nextElement();
			String taskClass = classMap.getProperty(taskName).trim();
			try {
				// Uses the public no-argument constructor; a class that is not a WmsTask fails the
				// cast and lands in the same catch as a missing class.
				taskMap.put(taskName, (WmsTask) Class.forName(taskClass).getDeclaredConstructor().newInstance());
			} catch (Exception exp) {
				logger.log(Level.SEVERE, "TES_ERR --> TASK_NOT_FOUND Unable to load task " + taskName + " engine = " + name, exp);
				StatsDB.recordError(ComponentConstants.TES.getModuleCode(), ComponentConstants.TES.TASK_NOT_FOUND.getErrorCode(), 1);
			}
		}
		// No separator is added after dataHome, so its value must already end with one.
		String queueDir = ServerUtil.dataHome + "newbqueue" + File.separator + "taskengine" + File.separator;
		mpqueue = new BufferedQueue(queueDir + name + "-mpqueue_tmp", name + "-mpqueue", bufSize, false, "TE", name);
		if (!fifo && highThreads > 0) {
			hpqueue = new BufferedQueue(queueDir + name + "-hpqueue_tmp", name + "-hpqueue", bufSize, false, "TE", name);
		}
		if (!fifo && lowThreads > 0) {
			lpqueue = new BufferedQueue(queueDir + name + "-lpqueue_tmp", name + "-lpqueue", bufSize, false, "TE", name);
		}
		int index = 0;
		// With fifo and 4,2,1 threads, all 7 workers poll mpqueue; otherwise 4 poll mpqueue, 2
		// hpqueue and 1 lpqueue. index runs on across queues, naming threads TE-name-0 to
		// TE-name-6.
		int mpWorkers = fifo ? mediumThreads + highThreads + lowThreads : mediumThreads;
		for (int i = 0; i < mpWorkers; i++) {
			startWorker(mpqueue, index++);
		}
		if (hpqueue != null) {
			for (int i = 0; i < highThreads; i++) {
				startWorker(hpqueue, index++);
			}
		}
		if (lpqueue != null) {
			for (int i = 0; i < lowThreads; i++) {
				startWorker(lpqueue, index++);
			}
		}
		logger.info("TE --> TaskEngine " + name + " started tasks " + taskMap.keySet() + " threads " + index + " fifo " + fifo);
	}

	private void startWorker(BufferedQueue queue, int index) {
		Worker worker = new Worker(queue, "TE-" + name + "-" + index);
		workers.add(worker);
		worker.start();
	}

	/**
	 * Queues the event on the queue of its priority, if its task accepts it.
	 */
	public void handle(WmsEvent event) {
		if (stopEngine) {
			StatsDB.recordError(ComponentConstants.TES.getModuleCode(), ComponentConstants.TES.TE_HANDLE_STOPPED.getErrorCode(), 1);
			return;
		}
		WmsTask task = taskMap.get(event.getTaskName());
		if (task == null) {
			StatsDB.recordError(ComponentConstants.TES.getModuleCode(), ComponentConstants.TES.INVALID_TASK.getErrorCode(), 1);
			// The message prints the operation, not the task-name key that failed.
			logger.log(Level.SEVERE, "TES_ERR --> INVALID_TASK Task {0} not found engine - {1}", new Object[]{event.getOpr(), name});
			return;
		}
		if (!task.filter(event)) {
			ServerUtil.logExternal(event, "delegate", "event_filter_end");
			return;
		}
		// An event with priority 1 on an engine with no high threads has a null hpqueue and goes
		// to mpqueue, as does any priority other than 1 or -1.
		if (event.getTaskPriority() == 1 && hpqueue != null) {
			hpqueue.add(event);
		} else if (event.getTaskPriority() == -1 && lpqueue != null) {
			lpqueue.add(event);
		} else {
			mpqueue.add(event);
		}
	}

	/**
	 * Runs the event's task on the caller's thread. True when the task handled it without an
	 * exception.
	 */
	public boolean chain(WmsEvent event) {
		if (stopEngine) {
			StatsDB.recordError(ComponentConstants.TES.getModuleCode(), ComponentConstants.TES.TE_CHAIN_STOPPED.getErrorCode(), 1);
			return false;
		}
		WmsTask task = taskMap.get(event.getTaskName());
		if (task == null) {
			StatsDB.recordError(ComponentConstants.TES.getModuleCode(), ComponentConstants.TES.INVALID_TASK.getErrorCode(), 1);
			logger.log(Level.SEVERE, "TES_ERR --> INVALID_TASK Task {0} not found engine - {1}", new Object[]{event.getOpr(), name});
			return false;
		}
		// Bounced events are refused here, whereas process routes them to handleBounce; the drain
		// flag is not consulted either.
		if (event.isBounced()) {
			return false;
		}
		try {
			// Overwrites any enqueue time, so the task sees when it was chained; the task runs
			// synchronously on this thread.
			event.putData("inqueuetime", "" + System.currentTimeMillis());
			task.handle(event);
			return true;
		} catch (Exception exp) {
			logger.log(Level.INFO, "TES_ERR --> Unable to chain task : " + exp.getMessage() + " : " + event.getOpr(), exp);
			StatsDB.recordError(ComponentConstants.TES.getModuleCode(), ComponentConstants.TES.TE_HANDLE_EXP.getErrorCode(), 1);
			return false;
		}
	}

	private void process(WmsEvent event) {
		String opr = event.getOpr();
		WmsTask task = taskMap.get(event.getTaskName());
		if (task == null) {
			StatsDB.recordError(ComponentConstants.TES.getModuleCode(), ComponentConstants.TES.INVALID_TASK.getErrorCode(), 1);
			return;
		}
		// A non-positive expiry means none; an expired event is dropped before timing starts, so
		// it adds nothing to the taskenginetime stats.
		long expirytime = event.getExpiryTime();
		if (expirytime > 0 && expirytime < System.currentTimeMillis()) {
			ServerUtil.logExternal(event, "delegate", "event_dropped_ttl");
			return;
		}
		long stime = System.currentTimeMillis();
		ZohoLogsUtil.setEventReqId(event);
		// These static settings are made before the task runs and undone in finally, even when the
		// task throws, before the worker takes its next event.
		WmsTask.setAsIsolatedTask(false);
		try {
			if (drain) {
				task.handleDrain(event);
			} else if (event.isBounced()) {
				task.handleBounce(event.getBounceDetails(), event);
			} else if (Boolean.parseBoolean(event.getHeader("isdeferredevent"))) {
				task.handle((List<Object>) event.getData("desdata"));
			} else {
				task.handle(event);
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "TES_ERR --> TE_HANDLE_EXP Exception in task evt: opr = " + opr + " || engine = " + name + " || rkey = " + event.getRKey(), e);
			StatsDB.recordError(ComponentConstants.TES.getModuleCode(), ComponentConstants.TES.TE_HANDLE_EXP.getErrorCode(), 1);
		} finally {
			WmsTask.clear();
			ZohoLogsUtil.removeEventReqId();
		}
		// Wait time works out to stime minus inqtime; e.g. inqueuetime 1000, stime 1300 and end
		// 1350 give execution 50 and wait 300. Without inqueuetime the wait is 0.
		long currenttime = System.currentTimeMillis();
		long executiontime = currenttime - stime;
		long inqtime = stime;
		String iqtime = (String) event.getData("inqueuetime");
		if (iqtime != null) {
			// A non-numeric value throws here, out of process, and the Worker loop logs it after
			// the task has already run.
			inqtime = Long.parseLong(iqtime);
		}
		StatsDB.addData("taskenginetime", "old", name, opr, 1, currenttime - inqtime - executiontime, executiontime);
		ServerUtil.logExternal(event, "delegate", currenttime - inqtime - executiontime, executiontime, "event_end");
	}

	public String getName() {
		return name;
	}

	/**
	 * in, out and size summed over the engine's queues.
	 */
	public Hashtable<String, String> getStats() {
		long in = 0;
		long out = 0;
		long size = 0;
		for (BufferedQueue queue : getQueues()) {
			Hashtable<String, String> stats = queue.getStats();
			in += Long.parseLong(stats.get("in"));
			out += Long.parseLong(stats.get("out"));
			size += Long.parseLong(stats.get("size"));
		}
		Hashtable<String, String> result = new Hashtable<String, String>();
		result.put("in", Long.toString(in));
		result.put("out", Long.toString(out));
		result.put("size", Long.toString(size));
		// Counts every worker started, including ones already told to shut down.
		result.put("threads", Integer.toString(workers.size()));
		return result;
	}

	public ArrayList<Hashtable<String, String>> getWmsQStats() {
		ArrayList<Hashtable<String, String>> stats = new ArrayList<Hashtable<String, String>>();
		for (BufferedQueue queue : getQueues()) {
			stats.add(queue.getWmsQStats());
		}
		return stats;
	}

	public void clearStats() {
		for (BufferedQueue queue : getQueues()) {
			queue.clearStats();
		}
	}

	/**
	 * Order is medium, high, low; before start every queue is null, so the stats methods report
	 * zeros or an empty list.
	 */
	private ArrayList<BufferedQueue> getQueues() {
		ArrayList<BufferedQueue> queues = new ArrayList<BufferedQueue>();
		if (mpqueue != null) {
			queues.add(mpqueue);
		}
		if (hpqueue != null) {
			queues.add(hpqueue);
		}
		if (lpqueue != null) {
			queues.add(lpqueue);
		}
		return queues;
	}

	/**
	 * Applies to events processed after the change; handle keeps queuing as usual.
	 */
	public void setDrain(boolean isdrain) {
		drain = isdrain;
	}

	/**
	 * Reopens the queues closed by stop; the stop flag stays.
	 */
	public void restart() {
		for (BufferedQueue queue : getQueues()) {
			queue.open();
		}
	}

	/**
	 * Refuses new events and closes the queues, which keeps what they hold on disk.
	 */
	public void stop() {
		// The flag is raised before the queues close, so handle and chain refuse events rather
		// than adding to a closing queue.
		stopEngine = true;
		for (BufferedQueue queue : getQueues()) {
			queue.close();
		}
	}

	/**
	 * Ends the worker threads once they finish their current event.
	 */
	public void shutdown() {
		for (Worker worker : workers) {
			worker.shutdown();
			// The interrupt can cut short a worker waiting in poll; without it, a waiting worker
			// sees the cleared flag only after its poll returns.
			worker.interrupt();
		}
	}

	class Worker extends Thread {

		private final BufferedQueue queue;
		/**
		 * Written by shutdown from another thread, so volatile makes the change visible to the run
		 * loop.
		 */
		private volatile boolean alive = true;

		Worker(BufferedQueue queue, String threadName) {
			super(threadName);
			this.queue = queue;
		}

		@Override
		public void run() {
			while (alive) {
				try {
					// Waits up to 500 ms; a null result just loops, so the alive flag is rechecked
					// at least that often while the queue is empty.
					WmsEvent event = (WmsEvent) queue.poll(500L);
					if (event != null) {
						process(event);
					}
				} catch (Exception e) {
					logger.log(Level.SEVERE, "TES_ERR --> TE_PROCESS_EXP Exception in worker of engine " + name, e);
				}
			}
		}

		/**
		 * Only clears the flag; the engine's shutdown also interrupts the thread.
		 */
		void shutdown() {
			alive = false;
		}
	}
}
