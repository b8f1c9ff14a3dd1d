/*
 * Builds named task engines from a config file and routes each event to the engine named by the
 * part of its operation before the first dot, so "chat.sendmessage" goes to engine "chat". Both
 * delegate and chain first drop null events and events that isDisabledEvent rejects, then trace
 * the event and hand it off. delegate also counts hits per operation and, once enablePrdStats has
 * been called, per product. The engine map is filled only by initialize, so initialize must run
 * before delegate, chain or any lifecycle or stats method can find an engine.
 */
package com.adventnet.wms.servercommon.taskengine;

import com.adventnet.wms.common.WmsEvent;
import com.adventnet.wms.servercommon.ServerUtil;
import com.adventnet.wms.servercommon.TraceLogConfManager;
import com.adventnet.wms.servercommon.stats.influx.StatsDB;
import com.adventnet.wms.servercommon.stats.influx.conf.StatsConf;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TaskManager 
{
	private static Logger logger = Logger.getLogger(TaskManager.class.getName());
	private static Logger msgtracelogger = Logger.getLogger("msgtracelogger");
	

	/**
	 * Directory under the server home that holds taskengine.conf; it ends with a separator, so a
	 * file name can be appended directly.
	 */
	private static String taskConfDir = ServerUtil.serverHome + File.separator + "conf" + File.separator + "taskengine" + File.separator;
	
	private static HashMap<String, TaskEngine> taskEngine = new HashMap<String,TaskEngine>();
	
	//taskcounter holds stats information
	private static ConcurrentHashMap<String, AtomicLong> taskcounter = new ConcurrentHashMap<String, AtomicLong>(100,0.75f,16);
    /**
     * Per-product counters, keyed by product and then by operation. The map stays null until
     * enablePrdStats runs, and hit(WmsEvent) returns early until then.
     */
    private static ConcurrentHashMap<String, Hashtable<String,AtomicLong>> prdtaskcounter = null;
	/**
	 * Slow-delegation threshold in milliseconds; -1 turns the timing log off.
	 */
	private static long timeout = -1;
	/**
	 * Maps a module prefix or a full operation name to a table of disabled products; an empty
	 * table disables that key for every product.
	 */
	private static Hashtable ignoretasks = new Hashtable();
	
	private static boolean prdstatsenabled = false;
	
	public static boolean initialize()
	{
		return initialize(-1);
	}
	
	public static boolean initialize(long timelimit)
	{	
		//create task engines
		Properties tconf = ServerUtil.getProperties(taskConfDir+"taskengine.conf");
		Enumeration e = tconf.propertyNames();
		while(e.hasMoreElements())
		{
			String teName = (String)e.nextElement();
			String teParam = (String)tconf.get(teName);
			// Each value is "bufSize,medium[,high[,low[,fifo]]]", so "1000,10,2" gives high 2, low
			// 0 and fifo false. A value with fewer than two fields, or with a non-numeric field,
			// throws an exception that leaves initialize.
			String[] teParams = teParam.split(",");
			boolean fifo =false;
		
			int bufSize = new Integer(teParams[0]);
			int mediumprioritythreads = new Integer(teParams[1]);
			int highprioritythreads=0;
			int lowprioritythreads=0;
			
			if(teParams.length > 2)//If high priority and low priority threads are configured
			{
				highprioritythreads = new Integer(teParams[2]);
		
				if (teParams.length > 3)
				{
					lowprioritythreads = new Integer(teParams[3]);
					if(teParams.length > 4)
					{
						fifo =Boolean.parseBoolean(teParams[4]);
					}
				}
			}
			
			TaskEngine engine = new TaskEngine(teName, bufSize, mediumprioritythreads,highprioritythreads,lowprioritythreads,fifo);
			
			engine.start();
			
			taskEngine.put(teName, engine);
		}
		timeout = timelimit;
		logger.info("Task Manager intialized "+taskEngine);
		return true;	
	}
	
	public static void delegate(WmsEvent event)
	{
		try 
		{
			if(event == null)
			{
				return;
			}
			
			if(isDisabledEvent(event))
			{
				logger.fine("disabled event="+event);
				return;
			}
			// The start time is taken before tracing and logging, so the timing check below
			// includes that work.
			long starttime = System.currentTimeMillis();
			printTrace(event, "delegate");
			if("route.sendchatmsg".equals(event.getOpr()) || "chat.sendmessage".equals(event.getOpr()) )
			{
				logger.info("delegate event opr = "+event.getOpr() + "  event = "+event.getData("reqid"));
			}
			else
			{
				logger.fine("delegate event opr = "+event.getOpr() + "  event = "+event.getData("reqid"));
			}
			// Stored on the event as epoch milliseconds in a string, before duplicate is called.
			event.putData("inqueuetime", ""+starttime);
			
			event = event.duplicate();
			
			event.trackOpr("d");
			
			long duplicationtime = System.currentTimeMillis();
			// The per-operation count is raised before the hand-off, so it counts the attempt even
			// if handle throws.
			hit(event.getOpr());
			ServerUtil.logExternal(event, "delegate", "event_start");
			// A prefix with no configured engine makes get return null, and the call then throws
			// into the catch block below.
			taskEngine.get(event.getOpr().split("\\.")[0]).handle(event);

			long totaltime = System.currentTimeMillis();
			// With timeout 500, a start at 1000 and a finish at 1600, the elapsed 600 is at least
			// 500, so the delay is logged; the logged duplicationtime is the time spent until
			// duplication finished.
			if(timeout != -1 && ((totaltime - starttime >= timeout) || (totaltime - duplicationtime >= timeout))) 
			{
				logger.info("Timeout in taskmanager totaltime: "+(totaltime - starttime) + " duplicationtime: " + (duplicationtime - starttime));
			}
			// The per-product count runs only after handle returns without throwing.
			hit(event);
		}
		catch (Exception e) 
		{
			logger.log(Level.INFO,"Unable to delegate task event : "+event,e);
		}
		
	}
	
	public static boolean chain(WmsEvent event)
	{
		try 
		{
			if(event == null)
			{
				return false;
			}
			
			if(isDisabledEvent(event))
			{
				return false;
			}
			
			printTrace(event, "chain");
			event.trackOpr("c");
			ServerUtil.logExternal(event, "chain", "event_start");
			logger.fine("chain event opr = "+event.getOpr() + "  event = "+event);
			
			// Returns the engine's own chain result; null, disabled and failed events give false.
			return taskEngine.get(event.getOpr().split("\\.")[0]).chain(event);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			logger.info("Unable to chain task "+e.getMessage()+" event="+event);
			return false;
		}
	}
	
	
	public static void printTrace(WmsEvent event,String method)
	{
		if(TraceLogConfManager.isDebugEnabled(event.getOpr(),event.getRKey()))
		{
			msgtracelogger.info("TaskManager ["+method+"] ["+event.getOpr()+"] ["+event.getRKey()+"] [Event] "+event.toString());
			// Calls enableTrace on the event only when debug is enabled for its operation and
			// routing key.
			event.enableTrace();
		}
	}
	
	public static void shutdown()
	{
		for(TaskEngine engine : taskEngine.values())
		{
			engine.shutdown();
		}
	}
	
	public static void restart()
	{
		for(TaskEngine engine : taskEngine.values())
		{
			engine.restart();
		}
	}

	/**
	 * Returns the live counter map rather than a copy, so callers see later increments and lose
	 * entries when resetStats clears it.
	 */
	public static ConcurrentHashMap getStats()
	{
		return taskcounter;
	}
	
	public static void resetStats()
	{
		taskcounter.clear();
	}
	
	private static void hit(String taskName)
	{
		try
		{
			if(taskName == null)
			{
				return;
			}
			// putIfAbsent keeps the first counter, so concurrent first hits share one counter.
			taskcounter.putIfAbsent(taskName, new AtomicLong());
			taskcounter.get(taskName).incrementAndGet();
		}
		catch(Exception exp)
		{
			logger.log(Level.INFO,"Error in adding stats. taskName :"+taskName,exp);
		}
	}
	
	public static void enablePrdStats()
	{
		prdstatsenabled = true ;
		// Each call replaces any earlier per-product counts with a new empty map.
		prdtaskcounter = new ConcurrentHashMap<String, Hashtable<String,AtomicLong>>();
	}
	
	public static ConcurrentHashMap<String, Hashtable<String,AtomicLong>> getPrdStats()
	{
		return prdtaskcounter;
	}
	
	public static void resetPrdStats()
	{
		prdtaskcounter = new ConcurrentHashMap<String, Hashtable<String,AtomicLong>>();
	}
	
	private static void hit(WmsEvent event)
	{
		if(!prdstatsenabled)
		{
			return;
		}
		String taskname = event.getOpr();
		if(taskname == null)
		{
			return;
		}
		String prd = event.getDataAsString("prd");
		
		// Counts each operation under the event's product and again under "wms", which sums over
		// all products; an event without "prd" is counted only under "wms".
		addPrdTask(prd,taskname);
		
		addPrdTask("wms",taskname);
		
	}
	
	private static void addPrdTask(String prd,String taskname)
	{
		if(prd == null)
		{
			return;
		}
		// When task-engine stats go to StatsDB, the in-memory map is skipped, so getPrdStats gets
		// no entries from this path.
		if(StatsConf.isTaskEngineStatsEnabled())
		{
			StatsDB.addData("tasks","old",prd,taskname,taskname.split("\\.")[0],1);
			return;
		}
		Hashtable<String,AtomicLong> tcount = prdtaskcounter.get(prd);
		if(tcount == null)
		{
			tcount = new Hashtable<String,AtomicLong>();
			tcount.put(taskname, new AtomicLong());
			// putIfAbsent settles a race between two first hits for one product: the thread that
			// loses adopts the winner's table and drops its own.
			Hashtable<String,AtomicLong> existing = prdtaskcounter.putIfAbsent(prd, tcount);
			if(existing != null)
			{
				tcount = existing;
			}
		}
		AtomicLong al;
		// The lock makes the get-then-put for a new operation atomic, so two threads never install
		// separate counters; the increment itself needs no lock.
		synchronized(tcount)
		{
			al = tcount.get(taskname);
			if(al == null)
			{
				al = new AtomicLong();
				tcount.put(taskname, al);
			}
		}
		al.incrementAndGet();
	}
	
	public static Hashtable getQueStats()
	{
		Hashtable details = new Hashtable();
		for(TaskEngine engine : taskEngine.values())
		{
			details.put(engine.getName(), engine.getStats());
		}
		return details;
	}
	
	public static Hashtable<String,ArrayList<Hashtable<String,String>>> getWmsQStats()
	{
		Hashtable<String,ArrayList<Hashtable<String,String>>> details = new Hashtable<String,ArrayList<Hashtable<String,String>>>();
		for(TaskEngine engine : taskEngine.values())
		{
			details.put(engine.getName(), engine.getWmsQStats());
		}
		return details;
	}
	
	public static void clearQueStats()
	{
		for(TaskEngine engine : taskEngine.values())
		{
			engine.clearStats();
		}
	}
	
	//checking both disabled events and disabled prd 
	public static boolean isDisabledEvent(WmsEvent event)
	{
		// With no ignore table, nothing is disabled.
		if (ignoretasks== null || ignoretasks.size() == 0) 
		{
			return false;
		}
		Hashtable disabledprds = null;
		// The prefix key is checked first; if it exists with a non-empty product table, the
		// full-operation key is never consulted.
		if (ignoretasks.containsKey(event.getOpr().split("\\.")[0])) 
		{
			disabledprds = (Hashtable)ignoretasks.get(event.getOpr().split("\\.")[0]);
			
			if(disabledprds == null || disabledprds.size() == 0)
			{
				return true;
			}
        }
		else if(ignoretasks.containsKey(event.getOpr()))
		{	
			disabledprds = (Hashtable)ignoretasks.get(event.getOpr());
			if(disabledprds == null || disabledprds.size() == 0)
			{
				return true;
			}
		}
		
		// With the ignore table {chat: {p1: x}}, an event "chat.send" with prd p1 is disabled,
		// while the same event with prd p2 is not.
		if(event.getData("prd") != null && disabledprds != null && disabledprds.containsKey(event.getData("prd")) )
		{
			return true;
		}
		return false;
	}
	
	public static void setIgnoreTasks(Hashtable properties) 
	{
		TaskManager.ignoretasks = properties;
	}
	
	public static void initiateDrain()
	{
		for(TaskEngine teng: taskEngine.values())
		{
			// For each engine the drain flag is set before the restart.
			teng.setDrain(true);
			teng.restart();
		}
	}
	
	public static void stopEngine(String engineName)
	{
		TaskEngine engine = taskEngine.get(engineName);
		if(engine != null)
		{
			engine.stop();
		}
	}
	
	public static void stopAllEngines()
	{
		for(TaskEngine teng: taskEngine.values())
		{
			teng.stop();
		}
	}
	
	public static void stopDrain()
	{
		for(TaskEngine teng: taskEngine.values())
		{
			// Only clears the flag; the engines are not restarted here.
			teng.setDrain(false);
		}
	}
	
	
}
