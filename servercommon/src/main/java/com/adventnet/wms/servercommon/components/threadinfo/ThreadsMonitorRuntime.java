/*
 * Exposes the thread monitor through the WmsRuntime hooks. getInfo reads a request table: its opr
 * key turns monitoring or logging on or off, and while monitoring is on it returns either reset
 * interval figures, also written to StatsDB, or the full details table. periodicCollector sends a
 * detailed reset request each run, so it collects nothing until opr=start or enableThreadMoniter
 * turns monitoring on.
 */
package com.adventnet.wms.servercommon.components.threadinfo;

import com.adventnet.wms.servercommon.dc.DC;
import com.adventnet.wms.servercommon.runtime.WmsRuntime;
import com.adventnet.wms.servercommon.stats.influx.StatsDB;
import com.adventnet.wms.servercommon.util.WMSUtil;

import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ThreadsMonitorRuntime extends WmsRuntime {

    static Logger logger = Logger.getLogger(ThreadsMonitorRuntime.class.getName());
    /**
     * Static, so every instance shares it; monitoring starts off.
     */
    private static boolean isThreadMonitorEnabled = false;

    @Override
    protected void periodicCollector(long timeElapsed) {
	Hashtable input = new Hashtable();
	input.put("detailed", "true");
	input.put("reset", "true");
	getInfo(input);
    }

    @Override
    public Hashtable getInfo(Hashtable ht) {
	Hashtable<String, Object> table = new Hashtable();
        try {
            
            boolean reset = false;
            long start = System.currentTimeMillis();
            // Only the presence of detailed matters and its value is ignored, whereas reset must
            // parse as true.
            boolean isDetailed = ht.containsKey("detailed");
	    // opr is handled before the enabled check, so a start request returns data in the same
	    // call.
	    if(ht.containsKey("opr")){
		Object opr = ht.get("opr");
		if("start".equals(opr)){
                    isThreadMonitorEnabled = true;
		}
		else if("stop".equals(opr)){
                    isThreadMonitorEnabled = false;
		}
		else if("enablelogs".equals(opr)){
                    ThreadsCountMonitor.enableLogging();
		}
		else if("disablelogs".equals(opr)){
                    ThreadsCountMonitor.disableLogging();
		}
	    }
		
	    if(isThreadMonitorEnabled){
		if(isDetailed){
		    Hashtable deadLockTable = ThreadsCountMonitor.getDeadLock();
		    if(deadLockTable != null){
			table.put("DeadLock", deadLockTable);
		    }
		}
		if (ht.containsKey("reset")) {
		    // The value is cast to String; any other type throws ClassCastException, which the
		    // catch logs, and the table is returned as built so far.
		    reset = Boolean.parseBoolean((String) ht.get("reset"));
		}
		if(reset){
		    table.putAll(ThreadsCountMonitor.resetPeakThreadCount());
		    long end =System.currentTimeMillis(); 
		    // Values follow the field order of the threadstats definition in ThreadsCountMonitor;
		    // the final 1 fills the count field.
		    StatsDB.addDataInstant(end,"threadstats", DC.getCluster(), table.get("currentPeakThreadCount"), table
                        .get("newThreadsStarted"), table.get("maxAllowedThreadCount"),table.get("blockedThreadCount"),table.get("demoncount"),end-start,1);
		}
		else{
		    // This replaces the table, so a DeadLock entry added above is dropped in this branch.
		    table = ThreadsCountMonitor.getThreadDetails(isDetailed);
		    long timeTaken = System.currentTimeMillis()-start;
		    String str = WMSUtil.HumanReadable.getDuration(timeTaken);
		    logger.info("Time Taken For ThreadsMonitorRuntime Process --> "+ str);
		    table.put("Time Taken", str);
		}
	    }
	} 
	    catch (Exception e) {
		// Only the exception text is logged, without a stack trace.
		logger.log(Level.SEVERE, e.toString());
	    }
	return table;
      }	

    /**
     * Unlike opr=start, this can also turn on per-thread logging; passing false leaves the logging
     * flag as it was.
     */
    public static void enableThreadMoniter(boolean isloggingNeeded){
	isThreadMonitorEnabled = true;
	if(isloggingNeeded){
	    ThreadsCountMonitor.enableLogging();
	}
    }


}
