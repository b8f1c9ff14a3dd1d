/*
 * Runs a group of named task engines, listed in a per-manager config file, on one shared queue
 * scheduler and one isolation queue that has its own small executor. initialize must run first: it
 * builds the scheduler, the isolation queue and executor, creates and starts each engine, then
 * sizes both pools, and start afterwards starts the scheduler's fair policy allocator. Events
 * enter through delegate or chain, which drop disabled events, count them by opr and hand them to
 * the engine the event names. Work taken from the isolation queue runs through EventHandler, which
 * looks engines up in the same map. The admin methods block, isolate, drain or report by
 * forwarding to one engine or to every engine, and most answer with a status string.
 */
package com.adventnet.wms.servercommon.components.executor;

import com.adventnet.wms.common.WmsEvent;
import com.adventnet.wms.servercommon.ServerUtil;
import com.adventnet.wms.servercommon.TraceLogConfManager;
import com.adventnet.wms.servercommon.components.constants.ComponentConstants;
import com.adventnet.wms.servercommon.components.queue.BufferedQueue;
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
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TaskManager extends AbsTaskManager
{
	private static Logger logger = Logger.getLogger(TaskManager.class.getName());
	/**
	 * Written only by printTrace, for events whose opr and rkey have tracing turned on.
	 */
	private Logger msgtracelogger = Logger.getLogger("msgtracelogger");
	private String tmName;
	private String tesVersion = "";
	/**
	 * Set by blockAllEngines and cleared by unblockAllEngines. While it is set, the per-engine and
	 * per-task block, unblock and drop calls are refused, but the rkey, prd and isolation calls
	 * still go through.
	 */
	private boolean isBlocked = false;
	private boolean isAREnabled;
	private String taskConfDir;
	/**
	 * Engine name to engine, filled only by initialize. The scheduler and EventHandler hold this
	 * same map object, so engines added during initialize are visible to both.
	 */
	private HashMap<String, TaskEngine> taskEngine = new HashMap<String, TaskEngine>();
	/**
	 * Per-opr counts taken by delegate only, because chain does not call hit(String). getStats
	 * hands out this live map and resetStats empties it.
	 */
	private ConcurrentHashMap<String,AtomicLong> taskcounter = new ConcurrentHashMap<String, AtomicLong>(100, 0.75f, 16);
	/**
	 * Stays null until enablePrdStats, disablePrdStats or resetPrdStats runs. It maps prd to a
	 * table of opr counts.
	 */
	private ConcurrentHashMap<String, Hashtable<String,AtomicLong>> prdtaskcounter = null;
	/**
	 * Threshold in milliseconds for the slow-delegate log line; -1 turns that check off.
	 */
	private long timeout = -1;
	/**
	 * Keys are engine names or oprs. Each value is a table of disabled prds, and an empty table
	 * disables every prd. setIgnoreTasks replaces the whole table, and null counts as nothing
	 * disabled.
	 */
	private Hashtable ignoretasks = new Hashtable();
	private boolean prdstatsenabled = false;
	private WMSQueueScheduler wmsQueueScheduler = null;
	private int corePoolSize = 0;
	private int maxPoolSize = 0;
	private int isoPoolSize = 0;
	/**
	 * Overwritten after each engine starts, so it holds the start time of the last engine. The
	 * status methods measure running time from it.
	 */
	private long startupTime = 0;
	private BufferedQueue isolationQueue;
	private WMSThreadPoolExecutor isolationExecutor;
	/**
	 * Per-opr counts taken by both delegate and chain, shown as "Task Details" by
	 * getDetailedStatus.
	 */
	private ConcurrentHashMap<String, AtomicLong> tasksCountMap = new ConcurrentHashMap<>();

	/**
	 * Uses the service-wide server and data homes and no class loader.
	 */
	public boolean initialize(String tmName, String tesVersion, long timelimit, int corePoolSize, int maxPoolSize, int keepAliveTime, boolean isAREnabled)
	{
		return initialize(TaskExecutorService.serverHome, TaskExecutorService.dataHome, tmName, tesVersion, timelimit, corePoolSize, maxPoolSize, keepAliveTime, isAREnabled, null);

	}

	public boolean initialize(String serverHome, String dataHome, String tmName, String tesVersion, long timelimit, int corePoolSize, int maxPoolSize, int keepAliveTime, boolean isAREnabled)
	{
		return initialize(serverHome, dataHome, tmName, tesVersion, timelimit, corePoolSize, maxPoolSize, keepAliveTime, isAREnabled, null);
	}
	/**
	 * Returns false when an engine fails to start or any exception is thrown; the exception is
	 * logged and recorded as TM_INITIALIZATION_FAILED.
	 */
	public boolean initialize(String serverHome, String dataHome, String tmName, String tesVersion, long timelimit, int corePoolSize, int maxPoolSize, int keepAliveTime, boolean isAREnabled, ClassLoader classLoader)
	{
		try
		{
			this.tmName = tmName;
			this.tesVersion = tesVersion;
			this.isAREnabled = isAREnabled;
			wmsQueueScheduler = new WMSQueueScheduler(tmName, tesVersion, keepAliveTime , TimeUnit.MILLISECONDS);
			StringBuffer strBuffer = new StringBuffer();
			strBuffer.append(tmName);
			// A name such as "tes-mail" gives the directory name "mail". With more dashes, as in
			// "a-b-c", only the second piece, "b", is used.
			String[] bundle = tmName.split("-");
			String tmname = tmName;

			if (bundle.length > 1)
			{
				tmname = bundle[1];
			}
			taskConfDir = serverHome+File.separator + "conf" + File.separator + "taskmanager" + File.separator + tmname +  File.separator;
			// dataHome is joined with no separator, so it is expected to end with one. The queue
			// holds 500 and is tagged with the full manager name.
			isolationQueue = new BufferedQueue(dataHome +  "newbqueue" + File.separator + "tes" + File.separator + tmname + File.separator + "isolation_tmp", tmname + "-isolation", 500, isAREnabled, "TES", strBuffer.toString());
			// The executor starts with 0 core threads and at most 1; the maximum is reset once the
			// pool sizes are known below.
			isolationExecutor = new WMSThreadPoolExecutor("TES/" + tesVersion + "-"  + tmName + "-isolation", 0, 1, 30, TimeUnit.SECONDS, isolationQueue, new EventHandler(taskEngine));
			// Each property is "engineName=bufSize,medium,high,low". The buffer size must parse or
			// the whole call fails, while a missing or non-numeric ratio becomes 0.
			Properties tconf = ServerUtil.getProperties(taskConfDir + "taskengine.conf");
			Enumeration<?> e = tconf.propertyNames();
			int poolSize=0;

			while(e.hasMoreElements())
			{
				String teName = (String) e.nextElement();
				String teParam = (String)tconf.get(teName);
				String[] teParams = teParam.split(",");
				int bufSize = (new Integer( teParams[0] )).intValue();
				int mediumpriorityratio;
				try
				{
					mediumpriorityratio = (new Integer( teParams[1] )).intValue();
				}catch(Exception exp)
				{
					mediumpriorityratio =0;
				}
				int highpriorityratio;
				try
				{
					highpriorityratio = (new Integer( teParams[2] )).intValue();
				}catch(Exception exp)
				{
					highpriorityratio =0;
				}
				int lowpriorityratio;
				try
				{
					lowpriorityratio = (new Integer( teParams[3] )).intValue();
				}catch(Exception exp)
				{
					lowpriorityratio =0;
				}

				// The default pool size is the sum of every engine's three ratios. For example,
				// "100,2,3,1" and "50,1,1,0" give 6 + 2 = 8.
				poolSize+=mediumpriorityratio+highpriorityratio+lowpriorityratio;
				TaskEngine engine = new TaskEngine(serverHome, dataHome,teName, tmName,tesVersion, bufSize, highpriorityratio, mediumpriorityratio, lowpriorityratio, wmsQueueScheduler,isolationExecutor, isAREnabled, classLoader);
				if(engine.start()==false)
				{
					// This engine is not added to the map, and initialize stops here.
					return false;
				}
				taskEngine.put( teName, engine );
				startupTime = System.currentTimeMillis();
			}
			// A core or maximum size of zero or less falls back to the ratio sum.
			if (corePoolSize <= 0 )
			{
				corePoolSize = poolSize;
			}
			if (maxPoolSize <= 0)
			{
				maxPoolSize = poolSize;
			}
			this.corePoolSize = corePoolSize; 
			this.maxPoolSize = maxPoolSize;
			this.timeout = timelimit;
			wmsQueueScheduler.intialize(corePoolSize, maxPoolSize);
			wmsQueueScheduler.setTaskEngineMap(taskEngine);
			// The isolation pool gets a third of the maximum, with a floor of one. A maximum of 8
			// gives 2, and a maximum of 2 gives 0, which is raised to 1.
			isoPoolSize = maxPoolSize/3;
			if (isoPoolSize == 0)
			{
				isoPoolSize =1;	
			}
			isolationExecutor.setMaximumPoolSize(isoPoolSize);
			logger.info("TES --> Task Manager::"+tmName+" intialized "+taskEngine);
			return true;
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,"TES_ERR--> TM_INITIALIZATION_FAILED "+tmName, e);
			StatsDB.recordError(ComponentConstants.TES.getModuleCode(), ComponentConstants.TES.TM_INITIALIZATION_FAILED.getErrorCode(), 1);
		}

		return false;
	}

	public void start()
	{
		wmsQueueScheduler.startFairPolicyAllocator();
	}

	/**
	 * Null and disabled events are ignored. Counting and the "inqueuetime" stamp happen on the
	 * event as passed, before any duplicate is made. An engine name missing from the map throws
	 * inside the try and is logged as TM_DELEGATE_FAILED.
	 */
	public void delegate(WmsEvent event, boolean needsDuplication)
	{
		try
		{
			if(event == null)
			{
				return;
			}
			if (isDisabledEvent(event))
			{
				logger.fine("TES --> disabled event="+event);
				return;
			}
			long starttime = System.currentTimeMillis();
			printTrace(event, "delegate");
			incrementTaskCount(event);
			event.putData("inqueuetime", starttime+"");
			if(needsDuplication)
			{
				event = event.duplicate();
			}
			event.trackOpr("d");
			long duplicationtime = System.currentTimeMillis();
			String opr = event.getOpr();
			hit(opr);
			ServerUtil.logExternal(event, "delegate", "event_in");
			taskEngine.get(event.getTaskEngine()).handle(event);
			long totaltime = System.currentTimeMillis();
			// With timeout 100, a start at 0 and a return at 120, the line is logged. The logged
			// duplication time is the copy step alone, duplicationtime minus starttime.
			if (timeout != -1 && ((totaltime - starttime) >= timeout|| ((totaltime - duplicationtime) >= timeout)))
			{
				logger.info("TES --> Timeout in taskmanager totaltime: "+(totaltime -starttime)+" duplicationtime: "+(duplicationtime-starttime));
			}
			// Per-prd counts are taken only after the engine's handle returns without throwing.
			hit(event);
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,"TES_ERR --> TM_DELEGATE_FAILED Unable to delegate task event : "+event.getOpr(), e);
			StatsDB.recordError(ComponentConstants.TES.getModuleCode(), ComponentConstants.TES.TM_DELEGATE_FAILED.getErrorCode(), 1);
		}
	}

	/**
	 * Returns the engine's chain result. Null events, disabled events and exceptions, including an
	 * engine name missing from the map, all give false.
	 */
	public boolean chain(WmsEvent event)
	{
		try
		{
			if(event == null)
			{
				return false;
			}
			if (isDisabledEvent(event))
			{
				return false;
			}
			printTrace(event,"chain");
			event.trackOpr("c");
			incrementTaskCount(event);
			ServerUtil.logExternal(event, "chain", "event_start");
			return taskEngine.get(event.getTaskEngine()).chain(event);
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,"TES_ERR --> TM_CHAIN_FAILED Unable to chain task event : "+event.getOpr(), e);
			StatsDB.recordError(ComponentConstants.TES.getModuleCode(), ComponentConstants.TES.TM_CHAIN_FAILED.getErrorCode(), 1);
		}
		return false;
	}
	public void printTrace(WmsEvent event, String method)
	{
		if(TraceLogConfManager.isDebugEnabled(event.getOpr(), event.getRKey()))
		{
			msgtracelogger.info("TaskManager ["+method+"] ["+event.getOpr()+"] ["+event.getRKey()+"] [Event] "+event.toString());
			// Sets the trace flag on the event itself.
			event.enableTrace();
		}
	}

	public boolean isAREnabled()
	{
		return isAREnabled;
	}

	/**
	 * Shuts down the queue scheduler, and the isolation executor when the isolation queue still holds events.
	 */
	public void shutdown()
	{
		wmsQueueScheduler.shutdown();
		if (!isolationQueue.isEmpty())
		{
			logger.info("Isolation queue is not empty hence shutting it down for TaskManager: "+tmName);
			isolationExecutor.shutdown();
		}

	}

	/**
	 * Stops every task engine and closes the isolation queue.
	 */
	public void stopAllEngines()
	{
		for (TaskEngine engine : taskEngine.values()) 
		{
			engine.stop();
		}
		isolationQueue.close();
	}

	/**
	 * Restarts every engine and reopens the isolation queue, undoing stopAllEngines.
	 */
	public void restart()
	{
		for (TaskEngine engine : taskEngine.values()) 
		{
			engine.restart();
		}
		isolationQueue.open();
	}

	public ConcurrentHashMap<String,AtomicLong> getStats()
	{
		return taskcounter;
	}
	public void resetStats()
	{
		taskcounter.clear();
	}
	/**
	 * Counts delegate calls per opr. A null name is skipped, and a failure is only logged at INFO,
	 * so counting never stops the delegation.
	 */
	private void hit(String taskName)
	{
		if (taskName == null)
		{
			return;
		}
		try
		{
			// The counter is added only when absent, so two threads racing on a new name share
			// one counter.
			if (!taskcounter.containsKey(taskName))
			{
				taskcounter.putIfAbsent(taskName, new AtomicLong());
			}
			taskcounter.get(taskName).incrementAndGet();
		}
		catch(Exception exp)
		{
			logger.log(Level.INFO,"TES_ERR --> Error in adding stats. taskName :"+taskName,exp);
		}
	}
	/**
	 * Starts per-prd counting with an empty map, so earlier counts are dropped.
	 */
	public void enablePrdStats()
	{
		prdstatsenabled = true;
		prdtaskcounter = new ConcurrentHashMap<String, Hashtable<String,AtomicLong>>();
	}
	public void disablePrdStats()
	{
		prdstatsenabled = false;
		// An empty map is also swapped in here, so after a disable getPrdStats returns an empty
		// map, not null.
		prdtaskcounter = new ConcurrentHashMap<String, Hashtable<String,AtomicLong>>();
	}

	/**
	 * Only the scheduler changes. The maxPoolSize field and the isolation pool keep their values,
	 * so getPoolSize still reports the size set by initialize.
	 */
	public void setPoolSize(int corePoolSize, int maximumPoolSize){
		wmsQueueScheduler.setPoolSize(corePoolSize, maximumPoolSize);
	}

	public ConcurrentHashMap<String, Hashtable<String,AtomicLong>> getPrdStats()
	{
		return prdtaskcounter;
	}

	/**
	 * For isolation, a drainCount of -1 drops the whole isolation queue and any other count drops
	 * that many. If the drop reports false, the call falls through and drains teName's queue
	 * instead.
	 */
	public String drainQueue(String teName, String queueID, int drainCount, boolean isIsolation){
		if (isIsolation)
		{
			if (drainCount == -1)
			{
				if (isolationQueue.dropAll())
					return "Drain completed for "+isolationQueue.getFileName();
			}
			else
			{
				if (isolationQueue.drop(drainCount))
					return "Drain completed for "+isolationQueue.getFileName();
			}
		}
		if(taskEngine.containsKey(teName))
		{
			return taskEngine.get(teName).drainQueue(queueID, drainCount);
		}
		else
		{
			return "invalid taskenginename";
		}
	}
	/**
	 * Blocks each engine once and sets isBlocked. A second call only reports that the manager is
	 * already blocked.
	 */
	public String blockAllEngines()
	{
		if (isBlocked)
		{
			return "TaskManager - "+tmName+" is already blocked";
		} 
		for (TaskEngine engine : taskEngine.values()) 
		{
			engine.blockEngine();
		}
		isBlocked = true;
		return "blocked TaskManager - "+tmName;
	}

	public String blockEngine(String teName)
	{
		if (isBlocked)
		{
			return "TaskManager - "+tmName+" is blocked";
		} 

		if(taskEngine.containsKey(teName))
		{
			return taskEngine.get(teName).blockEngine();
		}
		else
		{
			return "invalid taskenginename";
		}
	}
	public String blockTask(String teName, String task)
	{
		if (isBlocked)
		{
			return "TaskManager - "+tmName+" is blocked";
		} 

		if(taskEngine.containsKey(teName))
		{
			return taskEngine.get(teName).blockTask(task);
		}
		else
		{
			return "invalid taskenginename";
		}
	}
	public String dropTask(String teName, String task, int count)
	{

		if (isBlocked)
		{
			return "TaskManager - "+tmName+" is blocked";
		}

		if (taskEngine.containsKey(teName))
		{
			return taskEngine.get(teName).dropTask(task, count);
		}
		else
		{
			return "invalid taskenginename";
		}
	}
	public String blockRkey(String teName, String task, String rkey)
	{ 
		if(taskEngine.containsKey(teName))
		{
			return taskEngine.get(teName).blockRkey(rkey, task);
		}
		else
		{
			return "invalid taskenginename";
		}
	}
	public String blockRkey(String teName, String rkey)
	{
		if(taskEngine.containsKey(teName))
		{
			return taskEngine.get(teName).blockRkey(rkey);
		}
		else
		{
			return "invalid taskenginename";
		}
	}
	/**
	 * Forwards to every engine, ignores isBlocked and each engine's answer, and always returns the
	 * same message.
	 */
	public String blockRkey(String rkey)
	{
		for (TaskEngine engine : taskEngine.values()) 
		{
			engine.blockRkey(rkey);
		}
		return "Blocked Rkey - "+rkey;
	}
	public String blockPrd(String teName, String task, String prd)
	{
		if(taskEngine.containsKey(teName))
		{
			return taskEngine.get(teName).blockPrd(prd, task);
		}
		else
		{
			return "invalid taskenginename";
		}
	}
	public String blockPrd(String teName, String prd)
	{
		if(taskEngine.containsKey(teName))
		{
			return taskEngine.get(teName).blockPrd(prd);
		}
		else
		{
			return "invalid taskenginename";
		}
	}
	public String blockPrd(String prd){
		for (TaskEngine engine : taskEngine.values()) 
		{
			engine.blockPrd(prd);
		}
		return "Blocked Prd - "+prd;
	}

	/**
	 * Unblocks each engine and clears isBlocked. It answers early when the manager is not blocked.
	 */
	public String unblockAllEngines()
	{
		if (!isBlocked)
		{
			return "TaskManager - "+tmName+" is already unblocked";
		} 
		for (TaskEngine engine : taskEngine.values()) 
		{
			engine.unblockEngine();
		}
		isBlocked = false;
		return "unblocked TaskManager - "+tmName;
	}

	/**
	 * Refused while the whole manager is blocked, so a single engine cannot be unblocked until
	 * unblockAllEngines runs.
	 */
	public String unblockEngine(String teName)
	{
		if (isBlocked)
		{
			return "TaskManager - "+tmName+" is blocked";
		} 

		if(taskEngine.containsKey(teName))
		{
			return taskEngine.get(teName).unblockEngine();
		}
		else
		{
			return "invalid taskenginename";
		}
	}
	public String unblockTask(String teName, String task)
	{
		if (isBlocked)
		{
			return "TaskManager - "+tmName+" is blocked";
		} 

		if(taskEngine.containsKey(teName))
		{
			return taskEngine.get(teName).unblockTask(task);
		}
		else
		{
			return "invalid taskenginename";
		}
	}
	public String unblockRkey(String teName, String task, String rkey)
	{ 
		if(taskEngine.containsKey(teName))
		{
			return taskEngine.get(teName).unblockRkey(rkey, task);
		}
		else
		{
			return "invalid taskenginename";
		}
	}
	public String unblockRkey(String teName, String rkey)
	{
		if(taskEngine.containsKey(teName))
		{
			return taskEngine.get(teName).unblockRkey(rkey);
		}
		else
		{
			return "invalid taskenginename";
		}
	}
	public String unblockRkey(String rkey)
	{
		for (TaskEngine engine : taskEngine.values()) 
		{
			engine.unblockRkey(rkey);
		}
		return "UnBlocked Rkey - "+rkey;
	}
	public String unblockPrd(String teName, String task, String prd)
	{
		if(taskEngine.containsKey(teName))
		{
			return taskEngine.get(teName).unblockPrd(prd, task);
		}
		else
		{
			return "invalid taskenginename";
		}
	}
	public String unblockPrd(String teName, String prd)
	{
		if(taskEngine.containsKey(teName))
		{
			return taskEngine.get(teName).unblockPrd(prd);
		}
		else
		{
			return "invalid taskenginename";
		}
	}
	public String unblockPrd(String prd)
	{
		for (TaskEngine engine : taskEngine.values()) 
		{
			engine.unblockPrd(prd);
		}
		return "UnBlocked Prd - "+prd;
	}



	/**
	 * Isolation and de-isolation calls never check isBlocked.
	 */
	public String isolateEngine( String teName )
	{
		if ( taskEngine.containsKey(teName) )
		{
			return taskEngine.get( teName ).isolatedEngine();
		}
		return "invalid taskenginename";
	}
	public String isolateTask( String teName, String task )
	{
		if ( taskEngine.containsKey(teName) )
		{
			return taskEngine.get( teName ).isolateTask( task );
		}
		return "invalid taskenginename";
	}
	public String isolatePrd( String prd )
	{
		for ( TaskEngine engine : taskEngine.values() ) 
		{
			engine.isolatePrd( prd );
		}
		return "Isolated Prd - "+prd;
	}
	public String isolateRkey( String rkey )
	{
		for ( TaskEngine engine : taskEngine.values() ) 
		{
			engine.isolateRkey( rkey );
		}
		return "Isolated Rkey - "+rkey;
	}
	public String isolatePrd( String teName, String prd )
	{
		if ( taskEngine.containsKey(teName) )
		{
			return taskEngine.get( teName ).isolatePrd( prd );
		}
		return "invalid taskenginename";
	}
	public String isolateRkey( String teName, String rkey )
	{
		if ( taskEngine.containsKey(teName) )
		{
			return taskEngine.get( teName ).isolateRkey( rkey );
		}
		return "invalid taskenginename";
	}

	public String deIsolateEngine( String teName )
	{
		if ( taskEngine.containsKey(teName) )
		{
			return taskEngine.get( teName ).deIsolateEngine( );
		}
		return "invalid taskenginename";
	}
	public String deIsolateTask( String teName, String task )
	{
		if ( taskEngine.containsKey(teName) )
		{
			return taskEngine.get( teName ).deIsolateTask( task );
		}
		return "invalid taskenginename";
	}
	public String deIsolatePrd( String prd )
	{
		for ( TaskEngine engine : taskEngine.values() ) 
		{
			engine.deIsolatePrd( prd );
		}
		return "DeIsolated Prd - "+prd;
	}
	public String deIsolateRkey( String rkey )
	{
		for ( TaskEngine engine : taskEngine.values() ) 
		{
			engine.deIsolateRkey( rkey );
		}
		return "DeIsolated Rkey - "+rkey;
	}
	public String deIsolatePrd( String teName, String prd )
	{
		if ( taskEngine.containsKey(teName) )
		{
			return taskEngine.get( teName ).deIsolatePrd( prd );
		}
		return "invalid taskenginename";
	}
	public String deIsolateRkey( String teName, String rkey )
	{
		if ( taskEngine.containsKey(teName) )
		{
			return taskEngine.get( teName ).deIsolateRkey( rkey );
		}
		return "invalid taskenginename";
	}
	/**
	 * Changes the maximum thread count of the running isolation executor and records it in
	 * isoPoolSize.
	 */
	public void setIsolationThreadsCount(int count)
	{
		isolationExecutor.setMaximumPoolSize(count);
		isoPoolSize = count;
	}

	/**
	 * Engines whose blocked map is empty are left out of the result.
	 */
	public HashMap<String, ConcurrentHashMap<String, Object>> getBlockedStatus(){
		HashMap<String, ConcurrentHashMap<String, Object>> result = new HashMap<String,ConcurrentHashMap<String, Object>>();
		for (TaskEngine engine : taskEngine.values()) 
		{
			ConcurrentHashMap<String, Object> map = engine.getBlockedStatus();
			if(!map.isEmpty())
			{
				result.put( engine.getName(), map);
			}
		}
		return result;
	}

	public HashMap<String, HashMap<String,ConcurrentHashMap<String,AtomicLong>>> getIsolationStatus()
	{
		HashMap<String, HashMap<String,ConcurrentHashMap<String,AtomicLong>>> result = new HashMap<String, HashMap<String,ConcurrentHashMap<String,AtomicLong>>>();
		for (TaskEngine engine : taskEngine.values()) 
		{
			HashMap<String, ConcurrentHashMap<String,AtomicLong>> map = engine.getIsolationStatus();
			if (!map.isEmpty())
			{
				result.put(engine.getName(), map);
			}
		}
		return result;
	}

	public void resetPrdStats(){
		prdtaskcounter = new ConcurrentHashMap<String, Hashtable<String,AtomicLong>>();
	}

	/**
	 * Each event is counted under its own prd and again under "wms". The "wms" entry therefore
	 * counts every event, including events with no prd, which addPrdTask skips for their own prd.
	 */
	private void hit(WmsEvent event)
	{
		if (!prdstatsenabled)
		{
			return;
		}
		String taskname = event.getOpr();
		if (taskname == null)
		{
			return;
		}
		String prd = event.getDataAsString("prd");
		addPrdTask(prd, taskname);
		addPrdTask("wms",taskname);
	}
	private void addPrdTask(String prd, String taskname)
	{
		if (prd == null)
		{
			return;
		}

		// When task engine stats are enabled, counts go to StatsDB and the local map is not
		// updated. The group is the opr up to its first dot, so "mail.send" gives "mail".
		if( StatsConf.isTaskEngineStatsEnabled())
		{
			StatsDB.addData("tasks", tmName, prd, taskname, taskname.split("\\.")[0],1);
			StatsDB.addData("tesinstats",DC.getServertype(),DC.getCluster(),prd,tmName,taskname.split("\\.")[0],taskname,1);
			return;
		}

		// Hashtable keeps each access atomic, and a new prd table is added only when absent so
		// racing threads share one table.
		Hashtable<String, AtomicLong> tcount = prdtaskcounter.get(prd);
		if (tcount == null)
		{
			tcount = new Hashtable<String, AtomicLong>();
			tcount.put(taskname, new AtomicLong());
			Hashtable<String, AtomicLong> existing = prdtaskcounter.putIfAbsent(prd, tcount);
			if (existing != null)
			{
				tcount = existing;
			}
		}
		AtomicLong al = tcount.get(taskname);
		if(al == null)
		{
			al = new AtomicLong();
			tcount.put(taskname, al);
		}
		al.incrementAndGet();
	}

	/**
	 * One entry per engine, keyed by engine name.
	 */
	public Hashtable<String, Hashtable<String, String>> getQueStats()
	{
		Hashtable<String, Hashtable<String, String>> details = new Hashtable<String, Hashtable<String, String>>();
		for (TaskEngine engine : taskEngine.values()) 
		{
			details.put(engine.getName(), engine.getStats());
		}
		return details; 
	}

	/**
	 * The isolation queue's figures are added under the key "isolation", next to the engine
	 * entries.
	 */
	public Hashtable<String, ArrayList<Hashtable<String, String>>> getWmsQStats()
	{
		Hashtable<String, ArrayList<Hashtable<String, String>>> details = new Hashtable<String, ArrayList<Hashtable<String, String>>>();
		for (TaskEngine engine : taskEngine.values()) 
		{
			details.put(engine.getName(), engine.getWmsQStats());
		}
		ArrayList<Hashtable<String, String>> isoDetails = new ArrayList<>();
		isoDetails.add(isolationQueue.getWmsQStats());
		details.put("isolation", isoDetails);
		return details; 
	}

	public void clearQueStats(){
		for (TaskEngine engine : taskEngine.values()) 
		{
			engine.clearStats();
		}
	}
	/**
	 * The event's engine name is checked before its opr. A key with an empty prd table disables
	 * everything under it, and otherwise only events whose prd is in that table are disabled. For
	 * example, {"mail": {"crm": …}} disables a mail event with prd "crm" but not one with prd
	 * "desk". When the engine key is present with a non-empty table, the opr key is never
	 * consulted.
	 */
	public boolean isDisabledEvent(WmsEvent event)
	{
		if( ignoretasks == null || ignoretasks.size() == 0)
		{
			return false;
		}
		//checking ignoretasks and ignoreprd is enabled
		String opr = event.getOpr();
		Hashtable disabledprds = null;

		if ( ignoretasks.containsKey(event.getTaskEngine()))
		{
			disabledprds = (Hashtable)ignoretasks.get(event.getTaskEngine());
			if (disabledprds==null || disabledprds.size() == 0)
			{
				return true;
			}
		}
		else if (ignoretasks.containsKey(opr))
		{
			disabledprds = (Hashtable)ignoretasks.get(opr);
			if (disabledprds==null || disabledprds.size() == 0)
			{
				return true;
			}
		}
		if(event.getData("prd") != null && disabledprds != null && disabledprds.containsKey(event.getData("prd")))
		{
			return true;
		}
		return false;

	}
	public void setIgnoreTasks(Hashtable properties)
	{
		ignoretasks = properties;
	}
	/**
	 * This method used to initiate drain
	 */
	public void initiateDrain()
	{
		// Each engine gets its drain flag set before it restarts.
		for (TaskEngine engine : taskEngine.values()) 
		{
			engine.setDrain(true);
			engine.restart();
		}
	}
	/**
	 * This method used to deinitiate drain
	 */
	public void stopDrain()
	{
		for (TaskEngine engine : taskEngine.values()) 
		{
			engine.setDrain(false);
		}
	}
	/**
	 * This method return the name of the taskmanager
	 */
	public String getName()
	{
		return tmName;
	}
	/*
	 *This methode will call getQueueSize() for every task engine present in TaskManager
	 *@Return the total queue size of the task engines and the isolation queue
	 */
	public int getTotalQueueSize()
	{
		int size = 0;
		for (TaskEngine engine : taskEngine.values()) 
		{
			size+=engine.getQueueSize();
		}
		size+=isolationQueue.size();
		return size;
	}

	/**
	 * Adds the isolation executor's largest pool size to the scheduler's figures, then resets that
	 * size. The scheduler map must hold "maxThreads": a scheduler value of 8 and an isolation peak
	 * of 2 give 10.
	 */
	public ConcurrentHashMap<String, Long> resetAndGetMaxThreadAllotmentDetails()
	{
		ConcurrentHashMap<String, Long> map = wmsQueueScheduler.resetAndGetMaxThreadAllotmentDetails();
		if (isolationExecutor.getLargestPoolSize()!= 0)
		{
			map.put("isolation", (long)isolationExecutor.getLargestPoolSize());
			map.put("maxThreads", map.get("maxThreads")+isolationExecutor.getLargestPoolSize());
		}
		isolationExecutor.resetLargestPoolSize();
		return map;
	}

	/**
	 * Same totals as above, but no counter is reset.
	 */
	public ConcurrentHashMap<String, Long> getMaxThreadAllotmentDetails()
	{
		ConcurrentHashMap<String, Long> map = wmsQueueScheduler.getMaxThreadAllotmentDetails();
		if (isolationExecutor.getLargestPoolSize()!= 0)
		{
			map.put("isolation", (long)isolationExecutor.getLargestPoolSize());
			map.put("maxThreads", map.get("maxThreads")+isolationExecutor.getLargestPoolSize());
		}
		return map;
	}

	/**
	 * The presence check uses the current pool size, while the figure added to "currentThreads" is
	 * the active thread count.
	 */
	public ConcurrentHashMap<String,AtomicLong> getCurrentThreadAllotmentDetails()
	{
		ConcurrentHashMap<String, AtomicLong> map = wmsQueueScheduler.getCurrentThreadAllotmentDetails();
		if (isolationExecutor.getCurrentPoolSize() !=0)
		{
			map.put("isolation", new AtomicLong(isolationExecutor.getActivePoolSize()));
			map.get("currentThreads").addAndGet(isolationExecutor.getActivePoolSize());
		}
		return map;
	}

	/**
	 * Scheduler threads plus isolation threads, idle or busy.
	 */
	public int getCurrentThreadCount(){
		return wmsQueueScheduler.getCurrentThreadCount()+isolationExecutor.getCurrentPoolSize();
	}

	public int getActiveThreadCount(){
		return wmsQueueScheduler.getActiveThreadCount()+isolationExecutor.getActivePoolSize();
	}

	/**
	 * Returns the maximum that initialize settled on, not any later setPoolSize value.
	 */
	public int getPoolSize(){
		return maxPoolSize;
	}

	public Hashtable<String, Object> getShutdownStatus()
	{
		return wmsQueueScheduler.getShutdownStatus();
	}
	private void incrementTaskCount(WmsEvent event)
	{
		// A new opr's counter is added only when absent, so a first event seen by two threads at
		// once keeps both counts. An event with no opr is not counted.
		if (event.getOpr() == null)
		{
			return;
		}
		if(tasksCountMap.containsKey(event.getOpr()))
		{
			tasksCountMap.get(event.getOpr()).incrementAndGet();
		}
		else
		{
			AtomicLong existing = tasksCountMap.putIfAbsent(event.getOpr(), new AtomicLong(1));
			if (existing != null)
			{
				existing.incrementAndGet();
			}
		}
	}
	/**
	 * Adds one thread per engine plus one more to the pool threads. With 3 engines and 5 pool
	 * threads the count is 9. "_order" records the key order before that key is itself added.
	 */
	@Override
	public LinkedHashMap<String, Object> getStatus()
	{
		LinkedHashMap<String, Object> taskDetails = new LinkedHashMap<String, Object>();
		long duration = System.currentTimeMillis()-startupTime;
		taskDetails.put("Thread Count", (getCurrentThreadCount()+(taskEngine.size()+1)));
		taskDetails.put("Total Execution Time", WMSUtil.HumanReadable.getDuration(duration, true));
		ArrayList<String> taskDetailsOrder = new ArrayList<String>(taskDetails.keySet());
		taskDetails.put("_order", taskDetailsOrder);
		return taskDetails;
	}

	@Override
	public LinkedHashMap<String, Object> getDetailedStatus()
	{
		LinkedHashMap<String, Object> taskDetails = new LinkedHashMap<String, Object>();
		long duration = System.currentTimeMillis()-startupTime;
		LinkedHashMap<String, Object> taskThreadDetails = new LinkedHashMap<String, Object>();
		taskThreadDetails.put("Max Thread Count", getPoolSize());
		taskThreadDetails.put("Created Thread Count", getCurrentThreadCount());
		// The scheduler's "currentThreads" counter, taken out of the map and used as the active
		// count.
		taskThreadDetails.put("Active Thread Count", getCurrentThreadAllotmentDetails().remove("currentThreads"));
		taskThreadDetails.put("Basic Thread Count", (taskEngine.size()+1));
		ArrayList<String> taskThreadDetailsOrder = new ArrayList<String>(taskThreadDetails.keySet());
		taskThreadDetails.put("_order", taskThreadDetailsOrder);
		taskDetails.put("Thread Details",taskThreadDetails );
		taskDetails.put("Total Execution Time", WMSUtil.HumanReadable.getDuration(duration, false));
		// The live counter map, so later events still change what a caller holds.
		taskDetails.put("Task Details", tasksCountMap);
		ArrayList<String> taskDetailsOrder = new ArrayList<String>(taskDetails.keySet());
		taskDetails.put("_order", taskDetailsOrder);
		return taskDetails;
	}

	/**
	 * Runs isolation-queue events on the isolation executor's threads by passing each event to its
	 * engine's process. An Error is recorded and rethrown. The "isolationcount" data point is
	 * recorded only when process returns normally.
	 */
	private class EventHandler implements WmsTask 
	{
		HashMap<String, TaskEngine> taskEngineMap;

		public EventHandler(HashMap<String, TaskEngine> taskEngineMap) 
		{
			this.taskEngineMap = taskEngineMap;
		}

		@Override
		public void handle(Object obj) 
		{
			WmsEvent event = (WmsEvent)obj;
			String opr = event.getOpr();
			String engineName = event.getTaskEngine();
			try
			{
				taskEngineMap.get(engineName).process(event);
			}
			catch (Error e)
			{
				StatsDB.recordError(ComponentConstants.TES.getModuleCode(),ComponentConstants.TES.TE_HANDLE_ERR.getErrorCode(),1);
				logger.log(Level.SEVERE, "TES_ERR --> TE_HANDLE_ERR Error while processing in WMSThreadPoolManager in "+tmName+" for event opr "+event.getOpr(), e);
				throw e;
			}
			StatsDB.addData("isolationcount" ,DC.getServertype(),DC.getCluster(), tmName, engineName ,opr , 1);
		}
	}

}
