/*
 * Loads one engine's task implementations from a properties file and routes events to them. handle
 * is the queued path: it rejects events when the engine is stopped, blocked or expired, sends
 * isolated ones to a separate executor, asks the task to filter, and adds accepted events to the
 * queue group registered with the shared scheduler. chain runs a task directly on the caller's
 * thread. process runs one event with its task and records timing. Operators can block, drop,
 * isolate and drain by engine, task, rkey or prd. These controls live in concurrent maps that
 * handle, chain and process check for each event, and the per-task rkey and prd maps exist only
 * for tasks loaded by start.
 */
package com.adventnet.wms.servercommon.components.executor;

import com.adventnet.wms.common.WmsEvent;
import com.adventnet.wms.common.exception.WMSEventException;
import com.adventnet.wms.common.exception.WMSTaskNotFoundException;
import com.adventnet.wms.servercommon.ServerUtil;
import com.adventnet.wms.servercommon.components.constants.ComponentConstants;
import com.adventnet.wms.servercommon.dc.DC;
import com.adventnet.wms.servercommon.logging.util.ZohoLogsUtil;
import com.adventnet.wms.servercommon.stats.influx.StatsDB;
import com.adventnet.wms.servercommon.taskengine.WmsTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The <code>com.adventnet.wms.servercommon.components.executor.TaskEngine</code> class handles
 * the <code>WmsEvent</code> by parallely executing the necessary tasks.
 *
 */

public class TaskEngine {

    private static Logger logger = Logger.getLogger(TaskEngine.class.getName());
    /**
     * Static, so every engine shares it and each call to start rewrites it with that task
     * manager's conf directory, which ends in a separator.
     */
    private static String taskConfDir;

    /**
     * Engine name, and the prefix of every key in the task-level block, drop and isolation maps,
     * formed as name + "." + task and matched against the event opr.
     */
    private final String name;
    private final String tmName;
    private final String serverHome;
    private final String dataHome;
    private final int inMemBufSize;
    /**
     * When true, process hands every event to handleDrain instead of the bounce, deferred or
     * normal paths.
     */
    private boolean drain;
    /**
     * Set by stop; once true, handle and chain reject each event and record a stopped error.
     */
    private boolean stopEngine = false;
    private boolean isBlocked = false;//blocks all the operations of TE
    private boolean isIsolated = false;//isolates all the operations of TE

    private TaskQueueGroup queueGroup;
    private ClassLoader classLoader;

    /**
     * Task name to loaded instance, filled in start; looked up through event.getTaskName() and
     * used by the control methods to validate task names.
     */
    private HashMap<String, WmsTask> taskMap = new HashMap<>();
    /**
     * engine.task keys whose events isBlocked rejects; each value counts the events rejected.
     * blockEngine adds every loaded task.
     */
    private ConcurrentHashMap<String,AtomicLong> blockedTaskMap = new ConcurrentHashMap<>();
    /**
     * engine.task to the number of events process still has to discard; the entry is removed when
     * the count reaches zero.
     */
    private ConcurrentHashMap<String,AtomicLong> droppedTaskMap = new ConcurrentHashMap<>();
    /**
     * engine.task to a map of blocked rkeys and their rejection counters; start creates one inner
     * map per loaded task, and the rkey methods only touch those inner maps.
     */
    private ConcurrentHashMap<String,ConcurrentHashMap<String,AtomicLong>> blockedRKeyMap = new ConcurrentHashMap<>();
    /**
     * Same layout as the rkey map, keyed by prd value within each engine.task.
     */
    private ConcurrentHashMap<String,ConcurrentHashMap<String,AtomicLong>> blockedPrdMap = new ConcurrentHashMap<>();
    /**
     * engine.task keys whose events handle sends to the isolation executor instead of the queue
     * group.
     */
    private ConcurrentHashMap<String,AtomicLong> isolatedTaskMap = new ConcurrentHashMap<>();
    /**
     * Engine-wide raw rkey values; handle turns a missing rkey into the string "null", so
     * isolating "null" catches events that carry none.
     */
    private ConcurrentHashMap<String,AtomicLong> isolatedRKeyMap = new ConcurrentHashMap<>();
    /**
     * Engine-wide raw prd values, with the same "null" rule as the rkey map.
     */
    private ConcurrentHashMap<String,AtomicLong> isolatedPrdMap = new ConcurrentHashMap<>();
    /**
     * Shared scheduler that start registers the queue group with and that handle notifies after
     * each add.
     */
    WMSQueueScheduler wmsQueueScheduler;
    /**
     * Runs events whose task, prd or rkey is isolated, bypassing the task filter and the queue
     * group.
     */
    WMSThreadPoolExecutor isolationExecutor;

    /**
     * @param serverHome - the home path for the server
     * @param dataHome   - absolute path of the directory where event queues will be managed.
     * @param name       - the name of the task engine
     * @param tmName     - the name of the task manager
     * @param tesVersion - the task engine version
     * @param bufSize    - size of the event buffer
     */
    public TaskEngine(String serverHome, String dataHome, String name, String tmName, String tesVersion, int bufSize,int highprioritythreads,int mediumprioritythreads,int lowprioritythreads,WMSQueueScheduler wmsQueueScheduler, WMSThreadPoolExecutor isolationExecutor, boolean isAREnabled) {
        // Delegates with a null class loader, so start loads task classes through the
        // single-argument Class.forName, which uses this class's own loader.
        this(serverHome, dataHome, name, tmName, tesVersion, bufSize,highprioritythreads,mediumprioritythreads,lowprioritythreads,wmsQueueScheduler, isolationExecutor, isAREnabled, null);
    }
    
    public TaskEngine(String serverHome, String dataHome, String name, String tmName, String tesVersion, int bufSize, int highprioritythreads, int mediumprioritythreads, int lowprioritythreads, WMSQueueScheduler wmsQueueScheduler, WMSThreadPoolExecutor isolationExecutor, boolean isAREnabled, ClassLoader classLoader) {
    	this.name = name;
        this.tmName = tmName;
        this.inMemBufSize = bufSize;
        this.wmsQueueScheduler = wmsQueueScheduler;
        this.isolationExecutor = isolationExecutor;
        this.serverHome = serverHome;
        this.dataHome = dataHome;
        this.classLoader = classLoader;
        // The queue group is built here but is only registered with the scheduler in start.
        this.queueGroup = new TaskQueueGroup(dataHome, tmName, name, tesVersion, mediumprioritythreads,highprioritythreads,lowprioritythreads,this.inMemBufSize, isAREnabled);
    }

    /**
     * Initializes the task engine
     */
    public boolean start() {
        // Any exception outside the per-task loop makes start return false after recording
        // TE_INITIALIZATION_FAILED. A task class that fails to load is only logged and skipped, so
        // start can still return true with fewer tasks.
        try {
        	// With a dash in the task manager name, the conf folder uses the second segment:
        	// "a-b-c" gives "b". Without a dash the whole name is used.
        	String[] bundle = this.tmName.split("-");
        	
        	String tmname = this.tmName;
        	if (bundle.length > 1) {
        		tmname = bundle[1];
        	}
        	
            taskConfDir = serverHome + File.separator + "conf" + File.separator + "taskmanager" + File.separator+tmname+File.separator;
            // Each property maps a task name to a class name. newInstance needs a public
            // no-argument constructor.
            Properties classMap = ServerUtil.getProperties(taskConfDir + name + ".properties");
            Enumeration e = classMap.propertyNames();
            while (e.hasMoreElements()) {
                String taskName = (String) e.nextElement();
                String taskClass = (String) classMap.get(taskName);
                try {
                	if (classLoader == null) {
                		taskMap.put(taskName, (WmsTask) Class.forName(taskClass).newInstance());
                	} else {
                		taskMap.put(taskName, (WmsTask) Class.forName(taskClass, true, classLoader).newInstance());
                	}
                } catch (Exception exp) {
                    logger.log(Level.SEVERE,"TES_ERR --> TASK_NOT_FOUND Unable to load task " + taskName + " engine = " + name + " tmname = " + tmName,exp);
                    StatsDB.recordError(ComponentConstants.TES.getModuleCode(), ComponentConstants.TES.TASK_NOT_FOUND.getErrorCode(),1);
                }
            }
            
            // prepare is called only when the queue group already holds events at this point.
            if(!queueGroup.isEmpty()) {
            	wmsQueueScheduler.prepare(queueGroup);
            }
            
            // blockRkey, blockPrd and their unblock forms call get on these inner maps with no
            // null check, so each loaded task needs its map before those methods run.
            for(String task : taskMap.keySet()) {
            	blockedRKeyMap.put(this.name+"."+task, new ConcurrentHashMap<>());
            }
            for(String task : taskMap.keySet()) {
            	blockedPrdMap.put(this.name+"."+task, new ConcurrentHashMap<>());
            }
            
            // Added only after the tasks and the per-task block maps are set up.
            wmsQueueScheduler.add(queueGroup);
            
            return true;
        } catch (Exception e) {
            logger.log(Level.SEVERE,"TES_ERR--> TE_INITIALIZATION_FAILED "+name,e);
            StatsDB.recordError(ComponentConstants.TES.getModuleCode(), ComponentConstants.TES.TE_INITIALIZATION_FAILED.getErrorCode(),1);
            return false;
        }
    }

    /**
     * Reopens the queue group; tasks and control maps are left as they are.
     */
    public void restart() {
        queueGroup.open();
    }

    public void setDrain(boolean isdrain) {
        drain = isdrain;
    }

    /**
     * The flag is set first so handle and chain start rejecting events before the queue group is
     * closed.
     */
    public void stop() {
        stopEngine = true;
        queueGroup.close();
    }

    /**
     * The checks run in a fixed order: stopped, then blocked or expired, then isolation, then task
     * lookup and filter. A blocked event therefore never reaches the isolation executor.
     */
    public void handle(WmsEvent event) {
    	String opr = event.getOpr();
        if (stopEngine) {
            StatsDB.addData("stopengine", DC.getServertype(), DC.getCluster(), tmName, name, opr, 1);
            StatsDB.recordError(ComponentConstants.TES.getModuleCode(), ComponentConstants.TES.TE_HANDLE_STOPPED.getErrorCode(),1);
            return;
        }
        // Missing prd and rkey become the string "null" because ConcurrentHashMap throws on a null
        // key in containsKey.
        String prd = event.getDataAsString("prd");
        if (prd == null) {
            prd = "null";
        }
        String rkey = event.getRKey();
        if (rkey == null) {
            rkey = "null";
        }
        if(isBlocked(event)) {
            return;
        }

        // opr is matched against engine.task keys; prd and rkey are matched against their raw
        // values.
        if(isolatedTaskMap.containsKey(opr) || isolatedPrdMap.containsKey(prd) || isolatedRKeyMap.containsKey(rkey)) {
        	isolationExecutor.execute(event);
        	return;
        }

        // calling filter method of task
        WmsTask task = taskMap.get(event.getTaskName());
        if (task == null) {
            StatsDB.recordError(ComponentConstants.TES.getModuleCode(), ComponentConstants.TES.INVALID_TASK.getErrorCode(),1);
            logger.log(Level.SEVERE, "TES_ERR --> INVALID_TASK Task {0} not found task manager - {1}", new Object[]{opr, tmName});
            return;
        }
        // filter decides whether the event is queued. Rejected events are counted in
        // tesfilterstats and logged, not recorded as errors.
        if (task.filter(event)) {
            queueGroup.add(event);
            wmsQueueScheduler.addQueue(queueGroup);
        } else {
            StatsDB.addData("tesfilterstats", DC.getServertype(), DC.getCluster(), tmName, name, opr, 1);
            ServerUtil.logExternal(event, "delegate", "event_filter_end");
        }
    }

    /**
     * Runs the task on the calling thread, skipping the filter, isolation and the queue group.
     * Returns true only when task.handle finishes without throwing. Bounced events and failed
     * checks return false, and a missing task is also recorded as TE_HANDLE_EXP.
     */
    public boolean chain(WmsEvent event) {
        String opr = event.getOpr();
        if (stopEngine) {
            StatsDB.addData("stopengine", DC.getServertype(), DC.getCluster(), tmName, name, opr, 1);
            StatsDB.recordError(ComponentConstants.TES.getModuleCode(), ComponentConstants.TES.TE_CHAIN_STOPPED.getErrorCode(),1);
            return false;
        }
        String rkey = event.getRKey();
        if (rkey == null) {
            rkey = "null";
        }

        if(isBlocked(event)) {
            return false;
        }
        try {
            if (opr == null) {
                throw new WMSEventException("Operation Not Defined");
            }
            WmsTask task = taskMap.get(event.getTaskName());
            if (task == null) {
                StatsDB.recordError(ComponentConstants.TES.getModuleCode(), ComponentConstants.TES.INVALID_TASK.getErrorCode(),1);
                logger.log(Level.SEVERE, "TES_ERR --> INVALID_TASK Task {0} not found task manager - {1}", new Object[]{opr, tmName});
                throw new WMSTaskNotFoundException("Task " + opr + " not found");
            }
            if (event.isBounced()) {
                return false;
            }
            // process and isBlocked read this field to compute queuing time and the latency logged
            // for TTL drops.
            event.putData("inqueuetime", "" + System.currentTimeMillis());
            task.handle(event);
            return true;
        } catch (Exception exp) {
            logger.log(Level.INFO,"TES_ERR --> Unable to chain task : " + exp.getMessage() + " : " + opr, exp);
            StatsDB.recordError(ComponentConstants.TES.getModuleCode(), ComponentConstants.TES.TE_HANDLE_EXP.getErrorCode(),1);
            return false;
        }
    }

    /**
     * Both sizes cover the whole queue group, so drainstats records the group's net change: 120
     * before and 20 after records 100, and events added during the drain lower the figure.
     */
    public String drainQueue(String queueID,int drainCount) {
    	int previousSize = queueGroup.size();
        logger.info("TES --> drain initiated taskmanager - "+tmName+" taskengine - "+name+" queueID - "+queueID+" drainCount - "+drainCount+" queue size - "+previousSize);
        String result = queueGroup.drain(queueID,drainCount);
        logger.info("TES --> drain completed taskmanager - "+tmName+" taskengine - "+name+" queueID - "+queueID+" drainCount - "+drainCount+" queue size - "+queueGroup.size());
        StatsDB.addDataInstant(System.currentTimeMillis(),"drainstats",DC.getServertype(),DC.getCluster(),tmName,name,queueID,previousSize-queueGroup.size());
        return result;
    }

    /**
     * Adds every loaded task to blockedTaskMap, keeping the counters of tasks already there, then
     * sets isBlocked. While it is set, blockTask, dropTask and unblockTask refuse to act.
     */
    public String blockEngine() {
        if(isBlocked) return "TaskEngine - "+name+" is already blocked";
        for(String task : taskMap.keySet()) {
            if(!blockedTaskMap.containsKey(this.name+"."+task)) {
                blockedTaskMap.put(this.name+"."+task,new AtomicLong());
            }
        }
        isBlocked = true;
        return "Blocked TaskEngine - "+name;
    }

    public String blockTask(String task) {
        if(isBlocked) return "TaskEngine - "+name+" is blocked";
        if(!taskMap.containsKey(task)) return "invalid task";
        if(!blockedTaskMap.containsKey(this.name+"."+task)) {
            blockedTaskMap.put(this.name+"."+task,new AtomicLong());
            return "Blocked Task - "+name+"."+task;
        }
        return "Task - "+name+"."+task+" is alredy blocked";
    }
    
    /**
     * Sets a countdown of count events that process discards. Calling it again replaces the
     * remaining count instead of adding to it: dropTask("t", 2) discards the next two events with
     * opr name.t that reach process.
     */
    public String dropTask(String task,int count) {
    	if(count <= 0) return "Invalid count - "+count;
    	if(isBlocked) return "TaskEngine - "+name+" is blocked";
        if(!taskMap.containsKey(task)) return "invalid task";

        droppedTaskMap.put(this.name+"."+task,new AtomicLong(count));
        return "Dropped Task - "+name+"."+task;
    }
    
    /**
     * Adds the rkey to the inner map of every task loaded at start. put replaces any existing
     * counter, so blocking again resets the count to zero.
     */
    public String blockRkey(String rkey) {
        for(String opr : blockedRKeyMap.keySet()) {
            blockedRKeyMap.get(opr).put(rkey,new AtomicLong());
        }
        return "Blocked Rkey - "+rkey;
    }
    
    /**
     * Blocks the rkey for one task. The taskMap check ensures the inner map exists, because start
     * created one for each loaded task.
     */
    public String blockRkey(String rkey,String task) {
        if(!taskMap.containsKey(task)) return "invalid task";
        blockedRKeyMap.get(this.name+"."+task).put(rkey,new AtomicLong());
        return "RKey - "+rkey+" is blocked";
    }

    /**
     * Works like the engine-wide blockRkey, including the counter reset on a repeat.
     */
    public String blockPrd(String prd) {
        for(String opr : blockedPrdMap.keySet()) {
            blockedPrdMap.get(opr).put(prd,new AtomicLong());
        }
        return "Blocked prd - "+prd;
    }

    public String blockPrd(String prd,String task) {
        if(!taskMap.containsKey(task)) return "invalid task";
        blockedPrdMap.get(this.name+"."+task).put(prd,new AtomicLong());
        return "Prd - "+prd+" is blocked";
    }

    /**
     * Works like blockEngine for isolation. prd and rkey isolation are kept separately and are not
     * touched.
     */
    public String isolatedEngine() {
        if(isIsolated) return "TaskEngine - "+name+" is already isolated";
        for(String task : taskMap.keySet()) {
            if(!isolatedTaskMap.containsKey(this.name+"."+task)) {
                isolatedTaskMap.put(this.name+"."+task,new AtomicLong());
            }
        }
        isIsolated = true;
        return "Isolated TaskEngine - "+name;
    }

    public String isolateTask(String task) {
        if(isIsolated) return "TaskEngine - "+name+" is isolated";
        if(!taskMap.containsKey(task)) return "invalid task";
        if(!isolatedTaskMap.containsKey(this.name+"."+task)) {
            isolatedTaskMap.put(this.name+"."+task,new AtomicLong());
            return "Isolated Task - "+name+"."+task;
        }
        return "Task - "+name+"."+task+" is alredy isolated";
    }

    /**
     * prd isolation is engine-wide: handle checks the event prd against these keys for every task.
     */
    public String isolatePrd(String prd) {
        if(isIsolated) return "TaskEngine - "+name+" is isolated";
        if(!isolatedPrdMap.containsKey(prd)) {
            isolatedPrdMap.put(prd,new AtomicLong());
            return "Isolated Prd - "+prd;
        }
        return "Prd - "+prd+" is alredy isolated";
    }

    public String isolateRkey(String rkey) {
        if(isIsolated) return "TaskEngine - "+name+" is isolated";
        if(!isolatedRKeyMap.containsKey(rkey)) {
            isolatedRKeyMap.put(rkey,new AtomicLong());
            return "Isolated RKey - "+rkey;
        }
        return "RKey - "+rkey+" is alredy isolated";
    }

    /**
     * Replaces blockedTaskMap with an empty map, so tasks blocked one by one before blockEngine
     * are unblocked too. rkey and prd blocks stay.
     */
    public String unblockEngine() {
        if(!isBlocked) return "TaskEngine - "+name+" is already unblocked";
        blockedTaskMap = new ConcurrentHashMap<>();
        isBlocked = false;
        return "Unblocked TaskEngine - "+name;
    }

    public String unblockTask(String task) {
        if(isBlocked) return "TaskEngine - "+name+" is blocked";
        if(!taskMap.containsKey(task)) return "invalid task";
        if(blockedTaskMap.containsKey(this.name+"."+task)) {
            blockedTaskMap.remove(this.name+"."+task);
            return "Unblocked Task - "+name+"."+task;
        }
        return "Task - "+name+"."+task+" is not blocked";
    }
    
    /**
     * Removes the rkey from every task's inner map. Removing a value that is not there changes
     * nothing, so the same message comes back either way.
     */
    public String unblockRkey(String rkey) {
        for(String opr : blockedRKeyMap.keySet()) {
            blockedRKeyMap.get(opr).remove(rkey);
        }
        return "UnBlocked Rkey - "+rkey;
    }
    
    public String unblockRkey(String rkey,String task) {
        if(!taskMap.containsKey(task)) return "invalid task";
        blockedRKeyMap.get(this.name+"."+task).remove(rkey);
        return "RKey - "+rkey+" is unblocked";
    }
    
    public String unblockPrd(String prd) {
        for(String opr : blockedPrdMap.keySet()) {
            blockedPrdMap.get(opr).remove(prd);
        }
        return "UnBlocked prd - "+prd;
    }
    
    public String unblockPrd(String prd,String task) {
        if(!taskMap.containsKey(task)) return "invalid task";
        blockedPrdMap.get(this.name+"."+task).remove(prd);
        return "Prd - "+prd+" is unblocked";
    }

    /**
     * Discards all task isolation, including per-task entries added earlier. prd and rkey
     * isolation are kept.
     */
    public String deIsolateEngine() {
        if(!isIsolated) return "TaskEngine - "+name+" is already deisolated";
        isolatedTaskMap = new ConcurrentHashMap<>();
        isIsolated = false;
        return "Deisolated TaskEngine - "+name;
    }

    public String deIsolateTask(String task) {
        if(isIsolated) return "TaskEngine - "+name+" is isolated";
        if(!taskMap.containsKey(task)) return "invalid task";
        if(isolatedTaskMap.containsKey(this.name+"."+task)) {
            isolatedTaskMap.remove(this.name+"."+task);
            return "Deisolated Task - "+name+"."+task;
        }
        return "Task - "+name+"."+task+" is not isolated";
    }

    public String deIsolatePrd(String prd) {
        if(isIsolated) return "TaskEngine - "+name+" is isolated";
        if(isolatedPrdMap.containsKey(prd)) {
            isolatedPrdMap.remove(prd);
            return "Deisolated Prd - "+prd;
        }
        return "Prd - "+prd+" is not isolated";
    }

    public String deIsolateRkey(String rkey) {
        if(isIsolated) return "TaskEngine - "+name+" is isolated";
        if(isolatedRKeyMap.containsKey(rkey)) {
            isolatedRKeyMap.remove(rkey);
            return "Deisolated RKey - "+rkey;
        }
        return "RKey - "+rkey+" is not isolated";
    }

    /**
     * Returns only non-empty sections under "task", "rkey" and "prd". The task section is the live
     * blockedTaskMap. The rkey and prd sections are shallow copies with empty tasks removed, but
     * their inner maps and counters are the live ones.
     */
    public ConcurrentHashMap<String,Object> getBlockedStatus() {
        ConcurrentHashMap<String,Object> map = new ConcurrentHashMap<>();
        if(!blockedTaskMap.isEmpty()) {
            map.put("task",blockedTaskMap);
        }
        ConcurrentHashMap<String,ConcurrentHashMap<String,AtomicLong>> rkeyMap = new ConcurrentHashMap<>();
        rkeyMap.putAll(blockedRKeyMap);
        // Removing entries while iterating is allowed here because ConcurrentHashMap iterators
        // never throw ConcurrentModificationException.
        for(Map.Entry<String,ConcurrentHashMap<String,AtomicLong>> entry : rkeyMap.entrySet()) {
            if(entry.getValue().isEmpty()) {
                rkeyMap.remove(entry.getKey());
            }
        }
        if(!rkeyMap.isEmpty()) {
            map.put("rkey", rkeyMap);
        }
        ConcurrentHashMap<String,ConcurrentHashMap<String,AtomicLong>> prdMap = new ConcurrentHashMap<>();
        prdMap.putAll(blockedPrdMap);
        for(Map.Entry<String,ConcurrentHashMap<String,AtomicLong>> entry : prdMap.entrySet()) {
            if(entry.getValue().isEmpty()) {
                prdMap.remove(entry.getKey());
            }
        }
        if(!prdMap.isEmpty()) {
            map.put("prd", prdMap);
        }
        return map;
    }

    /**
     * Returns the live isolation maps, not copies, and leaves out the empty ones.
     */
    public HashMap<String,ConcurrentHashMap<String,AtomicLong>> getIsolationStatus() {
        HashMap<String,ConcurrentHashMap<String,AtomicLong>> map = new HashMap<>();
        if(!isolatedTaskMap.isEmpty()) {
            map.put("task",isolatedTaskMap);
        }
        if(!isolatedPrdMap.isEmpty()) {
            map.put("prd",isolatedPrdMap);
        }
        if(!isolatedRKeyMap.isEmpty()) {
            map.put("rkey",isolatedRKeyMap);
        }
        return map;
    }

    public Hashtable<String, String> getStats() {
        return queueGroup.getStats();
    }

    public ArrayList<Hashtable<String, String>> getWmsQStats() {
        return queueGroup.getWmsQStats();
    }

    public void clearStats() {
        queueGroup.clearStats();
    }

    public int getQueueSize() {
        return queueGroup.size();
    }
    
    /**
     * Runs the block and TTL checks again, so a block applied after an event was queued still
     * stops it. The drop countdown is applied before the task lookup.
     */
    public void process(WmsEvent event) {
    	String opr = event.getOpr();
        try {
            if(isBlocked(event)) return;

            // The outer finally removes this request id, so it is cleared on every return below,
            // including the early ones.
            ZohoLogsUtil.setEventReqId(event);
            if (event.isTampered()) {
                StatsDB.addData("testampered", DC.getServertype(), DC.getCluster(), tmName, name, opr, 1);
            }

            // With a count of 2, the first event decrements it to 1 and is discarded. The second
            // decrements it to 0, is discarded and removes the entry. The third is processed. The
            // catch covers another thread removing the entry between containsKey and get.
            if(droppedTaskMap.containsKey(opr)) {
            	try {
            		long count = droppedTaskMap.get(opr).decrementAndGet();
            		if(count <= 0) {
            			droppedTaskMap.remove(opr);
            		}
            		return;
            	} catch (NullPointerException e) {
            		logger.fine("NullPointerException --> "+e.getMessage());
            		return;
            	}
            }
            

            // Stays -1 when the event carries no inqueuetime.
            long inqtime = -1;
            String iqtime = (String) event.getData("inqueuetime");
            if (iqtime != null) {
                inqtime = Long.parseLong(iqtime);
            }

            WmsTask task = taskMap.get(event.getTaskName());
            if (task == null) {
                StatsDB.recordError(ComponentConstants.TES.getModuleCode(), ComponentConstants.TES.INVALID_TASK.getErrorCode(),1);
                logger.log(Level.SEVERE, "TES_ERR --> INVALID_TASK Task {0} not found task manager - {1}", new Object[]{opr, tmName});
                return;
            }
            // Marks this run as the non-isolated path. WmsTask.clear in the finally runs whether
            // or not the task throws.
            WmsTask.setAsIsolatedTask(false);
            long stime = System.currentTimeMillis();
            String handleType = "";
            // Drain mode wins over bounce, and bounce wins over the isdeferredevent header. Only
            // otherwise does the plain handle run. handleType records which path ran, for
            // tesoutstats.
            try {
                if (drain) {
                    handleType = "drain";
                    task.handleDrain(event);
                } else if (event.isBounced()) {
                    handleType = "bounce";
                    task.handleBounce(event.getBounceDetails(), event);
                } else if(Boolean.parseBoolean(event.getHeader("isdeferredevent"))) {
                    handleType = "defer";
                    // Deferred events carry their payload as a list under desdata, which goes to
                    // the list overload of handle.
                    task.handle((List<Object>)event.getData("desdata"));
                } else {
                    handleType="handle";
                    task.handle(event);
                }
            } catch (Exception e) {
                StringBuffer buffer = new StringBuffer();
                buffer.append("TES_ERR --> TE_HANDLE_EXP Exception in task evt: opr = ").append(opr);
                buffer.append(" || tmname = ").append(tmName).append(" || reqid = ").append(event.getHeader("reqid"));
                buffer.append(" || rkey = ").append(event.getRKey()).append(" || isBounced = ").append(event.isBounced()).append(" || drain = ").append(drain);
                logger.log(Level.SEVERE, buffer.toString(), e);
                StatsDB.recordError(ComponentConstants.TES.getModuleCode(), ComponentConstants.TES.TE_HANDLE_EXP.getErrorCode(), 1);
            } finally{
                WmsTask.clear();
            }

            // A missing prd is reported as "unknown" in stats, unlike the "null" handle uses for
            // lookups.
            String prd = event.getDataAsString("prd");
            if (prd == null) {
                prd = "unknown";
            }
            long currenttime = System.currentTimeMillis();
            long executiontime = currenttime - stime;
            // Queuing time is the time since inqueuetime minus execution time: inqueuetime 1000,
            // start 1300 and end 1350 give execution 50 and queuing (1350 - 1000) - 50 = 300.
            long queuingTime = (currenttime - inqtime) - executiontime;

            StatsDB.addData("taskenginetime", tmName, name, opr, 1, currenttime - inqtime - executiontime, executiontime);
            StatsDB.addData("tesoutstats", DC.getServertype(), DC.getCluster(), tmName, name,opr, prd,handleType, 1, currenttime - inqtime - executiontime, executiontime);
            ServerUtil.logExternal(event, "delegate", queuingTime, executiontime, "event_end");
        } catch (Exception exp) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("TES_ERR --> TE_PROCESS_EXP Exception in task evt: opr = ").append(opr);
            buffer.append(" || tmname = ").append(tmName).append(" || reqid = ").append(event.getHeader("reqid"));
            buffer.append(" || rkey = ").append(event.getRKey());
            logger.log(Level.SEVERE, buffer.toString(), exp);
            ServerUtil.logExternal(event, "delegate", "event_error:" + exp.getMessage());
            StatsDB.recordError(ComponentConstants.TES.getModuleCode(), ComponentConstants.TES.TE_PROCESS_EXP.getErrorCode(), 1);
        } finally {
            ZohoLogsUtil.removeEventReqId();
        }
    }

    /**
     * Returns true when the event must be discarded. It checks, in order, a missing opr, a task
     * block, an rkey block for that task, a prd block for that task and an expired TTL. Each block
     * hit bumps the matching counter, so getBlockedStatus shows how many events each block
     * rejected.
     */
    private boolean isBlocked(WmsEvent event) {
    	String opr = event.getOpr();
        // A missing opr is treated as blocked and logged rather than thrown, because handle and
        // process call this before any other use of opr as a key.
        if (opr == null) {
            ServerUtil.logExternal(event, "delegate", "event_opr_not_present");
            return true;
        }
        if(blockedTaskMap.containsKey(opr)) {
            try {
                blockedTaskMap.get(opr).incrementAndGet();
            } catch(NullPointerException e) {
                logger.fine("NullPointerException --> "+e.getMessage());
            }
            ServerUtil.logExternal(event, "delegate", "event_dropped_opr_blocked");
            StatsDB.addData("blockedevents",DC.getServertype(), DC.getCluster(), tmName, name,opr,1);
            return true;
        }
        // The rkey is checked for null first because ConcurrentHashMap.containsKey throws on a
        // null key.
        if(event.getRKey() != null && blockedRKeyMap.containsKey(opr) && blockedRKeyMap.get(opr).containsKey(event.getRKey())) {
            try {
                blockedRKeyMap.get(opr).get(event.getRKey()).incrementAndGet();
            } catch(NullPointerException e) {
                logger.fine("NullPointerException --> "+e.getMessage());
            }
            ServerUtil.logExternal(event, "delegate", "event_dropped_rkey_blocked");
            StatsDB.addData("blockedevents",DC.getServertype(), DC.getCluster(), tmName, name,opr,1);
            return true;
        }
        if(event.getDataAsString("prd") != null && blockedPrdMap.containsKey(opr) && blockedPrdMap.get(opr).containsKey(event.getDataAsString("prd"))) {
            try {
                blockedPrdMap.get(opr).get(event.getDataAsString("prd")).incrementAndGet();
            } catch(NullPointerException e) {
                logger.fine("NullPointerException --> "+e.getMessage());
            }
            ServerUtil.logExternal(event, "delegate", "event_dropped_prd_blocked");
            StatsDB.addData("blockedevents",DC.getServertype(), DC.getCluster(), tmName, name,opr,1);
            return true;
        }

        // An expiry of zero or less means no TTL. Expiry 5000 with the clock at 6000 drops the
        // event, which is counted in droppedevents rather than blockedevents.
        long expirytime = event.getExpiryTime();
        if(expirytime > 0 && expirytime < System.currentTimeMillis()) {
            String inqtime = (String) event.getData("inqueuetime");
            // Latency is measured from inqueuetime when it is present; otherwise it is logged as
            // 0.
            if(inqtime != null)
                ServerUtil.logExternal(event, "delegate",(System.currentTimeMillis() - Long.parseLong(inqtime)),0 , "event_dropped_ttl");
            else
                ServerUtil.logExternal(event, "delegate",0 ,0 , "event_dropped_ttl");

            StatsDB.addData("droppedevents",DC.getServertype(), DC.getCluster(), tmName, name,opr,1);
            return true;
        }

        return false;
    }

    public String getName() {
        return name;
    }

}
