package com.adventnet.wms.servercommon.tpexecutor;

import com.adventnet.wms.servercommon.components.executor.TaskExecutorService;
import com.adventnet.wms.servercommon.components.executor.WMSThreadPoolExecutorInventory;
import com.adventnet.wms.servercommon.dc.DC;
import com.adventnet.wms.servercommon.runtime.WmsRuntime;
import com.adventnet.wms.servercommon.stats.influx.StatsDB;
import com.adventnet.wms.servercommon.stats.influx.conf.StatsConf;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runtime "tpestats", run every minute by RuntimeAdmin: writes the thread pool stats of the
 * period to StatsDB and keeps them for getInfo.
 * <ul>
 * <li>executors (when wmstpe stats are on): tpethreadstats (core, max, largest and largest
 * active pool size of the period) and tpebqstats (queued tasks);</li>
 * <li>task managers (when task engine stats are on): tethreadallocation (most threads per engine
 * in the period), tefpstats (most active, created and configured threads per manager),
 * isolationstats (sequential isolation per engine) and, with backlog stats on, tesbklg (in, out
 * and size per queue).</li>
 * </ul>
 */
public class TPEStats extends WmsRuntime {

	private static final String[] TOTAL_KEYS = {"maxThreads", "maxActiveThreadsFromBegining", "maxThreadsFromBegining"};

	private volatile Hashtable<String, Object> lastStats = new Hashtable<String, Object>();

	@Override
	protected void periodicCollector(long timeElapsed) {
		Hashtable<String, Object> stats = new Hashtable<String, Object>();
		String servertype = DC.getServertype();
		String cluster = DC.getCluster();
		if (StatsConf.isWMSTPEStatsEnabled()) {
			Hashtable<String, Hashtable<String, String>> threads = WMSThreadPoolExecutorInventory.getThreadStats();
			for (Map.Entry<String, Hashtable<String, String>> entry : threads.entrySet()) {
				Hashtable<String, String> thread = entry.getValue();
				StatsDB.addData("tpethreadstats", servertype, cluster, entry.getKey(), Integer.parseInt(thread.get("CorePoolSize")), Integer.parseInt(thread.get("MaxPoolSize")),
						Integer.parseInt(thread.get("LargestPoolSize")), Integer.parseInt(thread.get("LargestActivePoolSize")));
			}
			Hashtable<String, String> backlog = WMSThreadPoolExecutorInventory.getBQStats();
			for (Map.Entry<String, String> entry : backlog.entrySet()) {
				StatsDB.addData("tpebqstats", servertype, cluster, entry.getKey(), Integer.parseInt(entry.getValue()));
			}
			stats.put("executors", threads);
			stats.put("executorbacklog", backlog);
		}
		if (StatsConf.isTaskEngineStatsEnabled()) {
			HashMap<String, ConcurrentHashMap<String, Long>> allotment = TaskExecutorService.resetAndGetMaxThreadAllotmentDetails();
			HashMap<String, Integer> created = TaskExecutorService.getCurrentThreadCount();
			HashMap<String, Integer> poolSize = TaskExecutorService.getPoolSize();
			for (Map.Entry<String, ConcurrentHashMap<String, Long>> entry : allotment.entrySet()) {
				String tmName = entry.getKey();
				ConcurrentHashMap<String, Long> engines = new ConcurrentHashMap<String, Long>(entry.getValue());
				Long maxThreads = engines.get("maxThreads");
				for (String key : TOTAL_KEYS) {
					engines.remove(key);
				}
				for (Map.Entry<String, Long> engine : engines.entrySet()) {
					StatsDB.addData("tethreadallocation", servertype, cluster, tmName, engine.getKey(), engine.getValue());
				}
				StatsDB.addData("tefpstats", servertype, cluster, tmName, maxThreads == null ? 0L : maxThreads, valueOf(created.get(tmName)), valueOf(poolSize.get(tmName)));
			}
			HashMap<String, HashMap<String, HashMap<String, Long>>> isolation = TaskExecutorService.getIsolationDetails();
			for (Map.Entry<String, HashMap<String, HashMap<String, Long>>> tm : isolation.entrySet()) {
				for (Map.Entry<String, HashMap<String, Long>> engine : tm.getValue().entrySet()) {
					HashMap<String, Long> values = engine.getValue();
					StatsDB.addData("isolationstats", servertype, cluster, tm.getKey(), engine.getKey(), values.get("isolatedseqids"), values.get("isolationthreads"), values.get("maxpoolsize"));
				}
			}
			stats.put("tesallotment", allotment);
			stats.put("tesisolation", isolation);
		}
		if (StatsConf.isTaskEngineBbklgEnabled()) {
			Hashtable<String, Hashtable<String, ArrayList<Hashtable<String, String>>>> queues = TaskExecutorService.getWmsQStats();
			for (Map.Entry<String, Hashtable<String, ArrayList<Hashtable<String, String>>>> tm : queues.entrySet()) {
				for (ArrayList<Hashtable<String, String>> engineQueues : tm.getValue().values()) {
					for (Hashtable<String, String> queue : engineQueues) {
						StatsDB.addData("tesbklg", servertype, cluster, tm.getKey(), queue.get("bqname"), Long.parseLong(queue.get("in")), Long.parseLong(queue.get("out")), Long.parseLong(queue.get("size")));
					}
				}
			}
			stats.put("tesbacklog", queues);
		}
		stats.put("collectedtime", Long.toString(System.currentTimeMillis()));
		lastStats = stats;
	}

	private static long valueOf(Integer value) {
		return value == null ? 0L : value.longValue();
	}

	/**
	 * The stats of the last period, as written to StatsDB.
	 */
	@Override
	public Hashtable getInfo(Hashtable params) {
		return lastStats;
	}
}
