package com.adventnet.wms.servercommon.components.executor;

import com.adventnet.wms.common.CommonUtil;
import com.adventnet.wms.common.WmsEvent;
import com.adventnet.wms.common.exception.WMSEventException;
import com.adventnet.wms.common.exception.WMSTaskNotFoundException;
import com.adventnet.wms.servercommon.ServerUtil;
import com.adventnet.wms.servercommon.components.constants.ComponentConstants;
import com.adventnet.wms.servercommon.components.queue.BufferedQueue;
import com.adventnet.wms.servercommon.dc.DC;
import com.adventnet.wms.servercommon.logging.util.ZohoLogsUtil;
import com.adventnet.wms.servercommon.stats.influx.StatsDB;
import com.adventnet.wms.servercommon.taskengine.WmsTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Represents a Task Engine which will process all the WmsEvents received for the task engine.
 * Events with the same sequence id are processed in the order they arrive.
 * <ul>
 * For a given TaskEngine maintains the following types of queues
 *      <li>Normal queue</li> 
 *      <li>Isolation queue</li>
 *  </ul>
 * <ul>
 *  <li>Normal queue : one queue per worker thread. An event is routed to a queue by the hash of its
 *   sequence id and each queue is served by its own dispatcher thread.</li> 
 * <li>Isolation queue : events of isolated sequence ids, or of sequence ids having more pending events
 *   than the isolation threshold, are handed over to the {@link IsolatedSequentialTaskEngine}.
 * </li>
 *  </ul>
 */
@SuppressWarnings("rawtypes")
public class SequentialTaskEngine {

    private static Logger logger = Logger.getLogger(SequentialTaskEngine.class.getName());
    
    private static String taskConfDir;
    
    private final String teName; 
    private final String tmName;       
    private final String serverHome;
    private final String dataHome;
    private String tesVersion ="";
    
    private final int inMemBufSize;
    private SequentialTaskManager manager;
    private IsolatedSequentialTaskEngine isoEngine;
    private boolean isAREnabled;
    private final int workerThreads; 
    private final int isolationThreads;
    private final int maxEntriesforMap;
    private final int isoThreshold;
    private int maxIsolationLimit;
    private String seqDir;
    
    private boolean drain;
    private boolean stopEngine;
    private boolean isBlocked = false;
    
    private boolean isThreadStarted = false;
    private ClassLoader classLoader;

    
    private AtomicInteger threadCount = new AtomicInteger();
    private AtomicInteger activeThreadCount = new AtomicInteger();
    
    private static final int REQUEST_TYPE=121;

    
    private ConcurrentHashMap<String, ConcurrentHashMap<Integer, SequentialTaskQueue>>  queuesMap = new ConcurrentHashMap<String, ConcurrentHashMap<Integer,SequentialTaskQueue>>();;
    private ConcurrentHashMap<Integer, SequentialTaskQueue> currentQueueMap;
    
    private ConcurrentHashMap<TaskDispatcher, Integer> threadsMap = new ConcurrentHashMap<SequentialTaskEngine.TaskDispatcher, Integer>();
    private ConcurrentHashMap<Integer, TaskDispatcher> threadsIndexMap = new ConcurrentHashMap<Integer, SequentialTaskEngine.TaskDispatcher>();
    Map<String,AtomicLong> seqIDTracker;
    
    private ReentrantLock versionThreadLock = new ReentrantLock();
    private ReentrantLock versionQueueLock = new ReentrantLock();
    private Condition versionThreadCondition = versionThreadLock.newCondition();
    private Condition versionQueueCondition = versionQueueLock.newCondition();
    
    private HashMap<String, WmsTask> taskMap = new HashMap<String, WmsTask>();
    private ConcurrentHashMap<String, AtomicLong> droppedTaskMap = new ConcurrentHashMap<String, AtomicLong>();
    private ConcurrentHashMap<String, AtomicLong> blockedTaskMap = new ConcurrentHashMap<String, AtomicLong>();
    private ConcurrentHashMap<String, ConcurrentHashMap<String, AtomicLong>> blockedRKeyMap = new ConcurrentHashMap<String, ConcurrentHashMap<String, AtomicLong>>();
    private ConcurrentHashMap<String, ConcurrentHashMap<String, AtomicLong>> blockedPrdMap = new ConcurrentHashMap<String, ConcurrentHashMap<String, AtomicLong>>();
    
    /**
     * 
     * @param serverHome - Location of the server directory. WMS base directory.
     * @param dataHome - Location of the data directory for queues and sequence meta data
     * @param tmName - Name of the corresponding task manager 
     * @param teName - Name of the task engine
     * @param tesVersion - Version used in the thread names
     * @param bufSize - Amount of event to hold in-memory for a sequential queue
     * @param workerThreads - Amount of dispatcher threads
     * @param isolationThreads - Amount of threads in the isolation queue
     * @param isAREnabled - flag to set if need to support AR
     * @param maxEntriesforMap - Maximum entries of the sequence id tracker map
     * @param isoThreshold - Isolation threshold 
     * @param maxIsolationLimit - Isolation limit passed to the isolation engine
     * @param manager - SequentialTaskManager
     */
    public SequentialTaskEngine(String serverHome, String dataHome, String tmName,
        String teName, String tesVersion, int bufSize, int workerThreads, int isolationThreads,
        boolean isAREnabled, int maxEntriesforMap, int isoThreshold, int maxIsolationLimit, SequentialTaskManager manager) {
        this(serverHome, dataHome, tmName, teName, tesVersion, bufSize, workerThreads, isolationThreads, isAREnabled, maxEntriesforMap, isoThreshold, maxIsolationLimit, manager, null);
    }
    
    public SequentialTaskEngine(String serverHome, String dataHome, String tmName,
            String teName, String tesVersion, int bufSize, int workerThreads, int isolationThreads,
            boolean isAREnabled, int maxEntriesforMap, int isoThreshold, int maxIsolationLimit, SequentialTaskManager manager, ClassLoader classLoader) {
        this.tmName = tmName;
        this.teName = teName;
        this.tesVersion = tesVersion;
        this.inMemBufSize = bufSize;
        this.workerThreads = workerThreads;
        this.isolationThreads = isolationThreads;
        this.maxEntriesforMap = maxEntriesforMap;
        this.isoThreshold = isoThreshold;
        this.maxIsolationLimit = maxIsolationLimit;
        this.isAREnabled = isAREnabled;
        this.manager = manager;
        this.serverHome = serverHome;
        this.dataHome = dataHome;
        this.classLoader = classLoader;
    }

    /**
     * 
     * Provides the name of the task engine 
     * 
     * @return Returns the name
     *          of the task engine
     */
    public String getName() {
        return teName;
    }

    /**
     * 
     * The initializes the task engine by setting up the required nescessities for the task engine to perform its functions. 
     * <ul>
     * <li>create an external data directory for storing seqeunce meta data and files</li> 
     * <li>load all the corresponding task definitions from its corresponding task configuration file</li>
     * <li>start the task isolation engine</li>
     * <li>start a version controler</li>
     * <li>start the corresponding task dispatcher threads</li>
     * <li>create the sequence id tracker map using an LRU algorithm</li>
     * 
     * </ul>
     * 
     * @return true on successful initialization of the corresponding task engine else false.
     */
    public boolean initialize() {
        try {
            // For a manager name with a dash, the second part is used for the data and conf paths,
            // while tmName itself is used in thread and queue names.
            String[] bundle = tmName.split("-");
            String tmname = tmName;
            if(bundle.length>1){
                tmname = bundle[1];
            }
            seqDir = dataHome + File.separator + "tes" +
                   File.separator + tmname + File.separator + teName + File.separator;
            new File(seqDir).mkdirs();
            taskConfDir = serverHome + File.separator + "conf" + File.separator + "taskmanager"
            + File.separator + tmname +File.separator;
            Properties classMap = ServerUtil.getProperties(taskConfDir + teName + ".properties");
            HashMap<String, String> deferredMap = new HashMap<String, String>();
            Enumeration e = classMap.propertyNames();
            while (e.hasMoreElements()) {
                String taskName = (String) e.nextElement();
                String value = (String) classMap.get(taskName);
                String[] valueSplit = value.split(",");
                String taskClass = valueSplit[0];
                
                // A deferred entry needs four comma separated fields: class, deferredTime,
                // interval and maxLimit. Fewer fields throw here and fail the whole initialize.
                if(valueSplit.length>1){
                    long deferredTime = Long.parseLong(valueSplit[1]);
                    long interval = Long.parseLong(valueSplit[2]);
                    int maxLimit = Integer.parseInt(valueSplit[3]);
                    String opr = teName+"."+taskName;
                    String deferredName = "TES-"+tmName+"-"+teName+"-"+taskName;
                    deferredMap.put(opr, deferredName);
                    DeferredExecutorService.startEngine(deferredName, deferredTime, interval, maxLimit, tmName,opr, inMemBufSize,isAREnabled);
                }
                
                try {
                    if(classLoader == null) {
                        taskMap.put(taskName, (WmsTask) Class.forName(taskClass).newInstance());
                    }
                    else{    
                        taskMap.put(taskName, (WmsTask) Class.forName(taskClass, true, classLoader).newInstance());
                    }
                } catch (Exception exp) {
                    logger.log(Level.SEVERE,"TES_ERR --> TASK_NOT_FOUND Unable to load task "+taskName+" engine = "+teName+" tmname = "+ tmName,exp);
                    StatsDB.recordError(ComponentConstants.TES.getModuleCode(), ComponentConstants.TES.TASK_NOT_FOUND.getErrorCode(),1);
                }
            }
            isoEngine = new IsolatedSequentialTaskEngine(dataHome, tmName, teName, tesVersion, inMemBufSize, isAREnabled, isolationThreads, maxIsolationLimit, taskMap, manager, blockedTaskMap, blockedRKeyMap, blockedPrdMap,deferredMap);
            isoEngine.start();
            try{
                versionQueueLock.lock();
                VersionControler versionController = new VersionControler();
                versionController.start();
                // The caller waits until VersionControler has set currentQueueMap and signalled.
                // Without this wait, handle could see a null currentQueueMap.
                versionQueueCondition.await();
            }finally{
                versionQueueLock.unlock();
            }
            seqIDTracker = Collections.synchronizedMap(new LruCacheMap(maxEntriesforMap));
            stopEngine = false;
            // Per-task rkey and prd maps are created once here. Tasks that are missing here make
            // the per-task block calls return invalid task.
            for(String task:taskMap.keySet()){
                blockedRKeyMap.put(teName+"."+task, new ConcurrentHashMap<String, AtomicLong>());
            }
            for(String task:taskMap.keySet()){
                blockedPrdMap.put(teName+"."+task, new ConcurrentHashMap<String, AtomicLong>());
            }
            logger.info("VS --> Sequential TaskEngine started tmname - " + tmName + " tename - "+teName+
                    " bufSize - "+inMemBufSize+" workerThreads - "+workerThreads+" maxEntriesforMap - "+
                    maxEntriesforMap+" isoThreshold - "+isoThreshold+" maxIsolationLimit - "+maxIsolationLimit+" isAREnabled - "+isAREnabled);
        } catch (Exception e) {
            logger.log(Level.SEVERE,"TES_ERR--> TE_INITIALIZATION_FAILED " + teName, e);
            StatsDB.recordError( ComponentConstants.TES.getModuleCode(),ComponentConstants.TES.TE_INITIALIZATION_FAILED.getErrorCode(),1);
            return false;
        }
        return true;
    }

    /**
     * 
     * Shuts down the task engine . Iterates through each of the dispatcher threads  and interupts them.
     * Also shuts down the corresponding isolation engine.
     * 
     */
    public void shutdown(){
        for(TaskDispatcher dispatcher:threadsMap.keySet()){
            dispatcher.shutdown();
            dispatcher.interrupt();
        }
        isoEngine.shutdown();
    }
    
    /**
     * 
     * Restarts the previous stopped engine
     * 
     * <p> 
     * clears the stop flag of the corresponding task engine
     * and reopens the current queues and the task isolation engine</p>
     * 
     */
    public void restart(){
        stopEngine=false;
        for(SequentialTaskQueue que:currentQueueMap.values()){
            if(que!=null){
                que.open();
            }
        }
        isoEngine.restart();
    }

    /**
     * 
     * Fetches the list of sequence meta data files of this engine to be transferred
     * @return ArrayList of File 
     * 
     */
    protected ArrayList<File> getARTransferFiles() {
        ArrayList<File> list = new ArrayList<File>();
        list.add(new File(seqDir+"isolatedSeqidFile.properties"));
        list.add(new File(seqDir+"tempIsoSeqIdFile.properties"));
        list.add(new File(seqDir+teName+".meta"));
        list.add(new File(seqDir+teName+"_iso.meta"));
        return list;
    }

    /**
     * 
     * Fetches the current thread count which is the sum of thread in the normal queue 
     * and the isolation queueu 
     * 
     * @return - the current thread count. 
     * 
     */
    public int getCurrentThreadCount(){
        return threadCount.get() + isoEngine.getCurrentThreadCount();
    }

    /**
     * 
     * Fetches the number of task engine dispatcher threads whichare actively processing WmsEvents and not just 
     * waiting idly in the corresponding queue. 
     * 
     * @return number of active threads
     */
    public int getActiveThreadCount(){
        return activeThreadCount.get() + isoEngine.getActiveThreadCount();
    }
    
    /**
     * 
     * 
     * @return number of dispatcher threads running for the normal queues
     */
    public int getNormalThreadCount(){
        return threadCount.get();
    }

    /**
     * 
     * 
     * @return number of active threads in the isolation queue 
     */
    public int getIsolationThreadsCount(){
        return isoEngine.getActiveThreadCount();
    }
    
    
    /**
     * 
     * @return The number of normal dispatcher threads added to the maximum thread count 
     *  reported by the isolation engine 
     */
    public int getMaximumThreadCount(){
        return threadCount.get() + isoEngine.getMaxThreadCount(false);
    }

    /**
     * 
     * 
     * @return The maximum isolation thread count reported by the isolation engine.
     */
    public int getMaximumIsolationThreadCount(){
        return isoEngine.getMaxThreadCount(true);
    }
    
    /**
     * 
     * @return The Initial thread count which was assigned to this engine through configuration
     */
    public int getPoolSize(){
        return workerThreads+isolationThreads ;
    }

    /**
     * 
     * @return The normal thread count which was assigned to this engine through configuration
     */
    public int getNormalPoolSize(){
        return workerThreads;
    }

    /**
     * 
     * @return The isolation thread count which was assigned to this engine through configuration
     */
    public int getIsolatedPoolSize(){
        return isolationThreads;
    }

    /**
     * 
     * <p> If set to true, the dispatcher threads will pass the events to 
     * WmsTask.handleDrain(WmsEvent) instead of the normal handling.</p>
     * 
     * @param isdrain - flag to drain the dispatched WmsEvents
     */
    public void setDrain(boolean isdrain){
        drain = isdrain;
        isoEngine.setDrain(isdrain);
    }

    /**
     * 
     * Returns the maximum number of isolated sequence ids reported by the isolation engine
     *
     * @return the maximum number of isolated sequence ids 
     */
    public int getMaxIsolatedSeqIDs(){
        return isoEngine.getMaxIsolatedSeqIDs();
    }
    
    /**
     * 
     * <p> Starts the dispatcher threads of the current queues that are not running.</p>
     * 
     * <p>
     * <ul>
     * <li> To start a particular thread enter a value for the parameter in the range [0, workerThreads)
     * <li> To start all missing threads enter the value as all
     * </ul>
     *</p> 
     * @param threadID a thread index or all
     * 
     * @return message with the started threads or the error
     */
    public String startThreads(String threadID){
        StringBuffer buffer = new StringBuffer();
        int count = 0;
        if(threadID.equalsIgnoreCase("all")){
            for(int i=0; i< workerThreads; i++){
                if(!threadsIndexMap.containsKey(i)){
                    // The thread at index i serves the current version's queue i, so the queue
                    // assignment stays the same as the hash routing.
                    TaskDispatcher taskDispatcher = new TaskDispatcher(tmName, teName, currentQueueMap.get(i),i,true);
                    taskDispatcher.start();
                    threadsMap.put(taskDispatcher, 0);
                    threadsIndexMap.put(i, taskDispatcher);
                    if(count++ == 0){
                     buffer.append("started "); 
                    }
                    buffer.append(i).append(",");
                }
            }
            if(count == 0){
                buffer.append("All Threads are available");
            }else{
                buffer.deleteCharAt(buffer.length()-1);
                buffer.append(" threads");
                buffer.toString();
            }
        }else{
            try {
                int i = Integer.parseInt(threadID);
                // Only indexes in [0, workerThreads) are valid.
                if(!(i<workerThreads && i>=0)){
                    buffer.append("Invalid thread id");
                    return buffer.toString();
                }
                if(!threadsIndexMap.containsKey(i)){
                    TaskDispatcher taskDispatcher = new TaskDispatcher(tmName, teName, currentQueueMap.get(i),i,true);
                    taskDispatcher.start();
                    threadsMap.put(taskDispatcher, 0);
                    threadsIndexMap.put(i, taskDispatcher);
                    buffer.append("started ").append(i).append(" thread");
                }
            }catch (NumberFormatException e) {
                buffer.append("Invalid thread id");
            }
        }
        return buffer.toString();
    }
    
    /**
     * 
     * Provides the list of thread index which are not running for the corresponding task engine
     * 
     * @return the missing thread indexes or a message that all threads are available
     */
    public String getThreadStatus(){
        StringBuffer buffer = new StringBuffer();
        String str = "";
        int count = 0;
        for(int i=0; i< workerThreads; i++){
            if(!threadsIndexMap.containsKey(i)){
                buffer.append(i).append(",");
                count++;
            }
        }
        if(count == 0){
            str = "All Threads are available";
        }else{
            buffer.deleteCharAt(buffer.length()-1);
            str = buffer.toString();
        }
        return str;
    }
    
    /**
     * 
     * <p>Method to stop the engine . 
     * Marks the engine as stopped so that no further events are accepted, closes the queues of all 
     * versions and stops the isolation engine.
     * </p> 
     */
    public void stop() {
        this.stopEngine= true;
        for(Map.Entry<String, ConcurrentHashMap<Integer, SequentialTaskQueue>> entry:queuesMap.entrySet()){
            ConcurrentHashMap<Integer, SequentialTaskQueue> versionQueueMap = entry.getValue();
            for(Map.Entry<Integer, SequentialTaskQueue> versionMapEntry:versionQueueMap.entrySet()){
                versionMapEntry.getValue().close();
            }
        }
        isoEngine.stop();
    }

    /**
     * 
     * 
     * @param seqID attribute to set as isolated for the corresponding sequential task engine
     * @return true on success else returns false
     */
    public boolean isolate(String seqID) {
        return isoEngine.isolate(seqID);
    }
    
    /**
     * 
     * @param seqID to un-isolate from the isolated entries
     * @return true on success else returns false
     */
    public boolean deisolate(String seqID) {
        return isoEngine.deisolate(seqID);
    }

    
    /**
     * 
     * 
     * @return  a list of all isolated sequence ids
     */
    public HashMap<String,ConcurrentHashMap<String, AtomicLong>> getIsolatedSeqIDs(){
        return isoEngine.getIsolatedSeqIDs();
    }
    
    /**
     * 
     * Enables Debug to track Sequence IDs in a queue.
     * <p> When enabled, the stats for seqDebug will be updated for all events taken from 
     * the corresponding queue for the specified duration </p>
     * 
     * @param queueid Specified queue to enable the debugger
     * @param duration Time upto which the debugger should be enabled
     * @return String value as an acknowledgement
     */
    public String enableDebug(int queueid,long duration){
        if(currentQueueMap.containsKey(queueid)){
            currentQueueMap.get(queueid).enableDebug(duration);
            return "Debug enabled for queue - "+queueid;
        }else{
            return "invalid queueID";
        }
    }

    /**
     * Disables the debug feature enabled using {@link #enableDebug(int, long)}
     * 
     * @param queueid queueid Specified queue to disable the debugger
     * @return String value as an acknowledgement
     */
    public String disableDebug(int queueid){
        if(currentQueueMap.containsKey(queueid)){
            currentQueueMap.get(queueid).disableDebug();
            return "Debug disabled for queue - "+queueid;
        }else{
            return "invalid queueID";
        }
    }
    /**
     * <p>
     * Removes a specified the number entry from the corresponding qeueue
     * </p>
     * <ul>
     * <li>When isIsolation is set, the drain is done by the isolation engine.</li>
     * <li>Otherwise the queueID is the index of a current normal queue.</li>
     * <li>A drainCount of -1 drops all the entries of the queue.</li>
     * </ul>
     * 
     * 
     * @param queueID queue to drain
     * @param drainCount number of entries to remove from the corresponding queue
     * @param isIsolation true to drain an isolation queue
     * @return result of the drain as a string - failed or completed ...
     */
    public String drainQueue(String queueID, int drainCount,boolean isIsolation) {
        if(isIsolation){
            return isoEngine.drainQueue(queueID, drainCount);
        }
        int queueid = -1;
        try {
            queueid = Integer.parseInt(queueID);
        } catch (NumberFormatException e) {
            return "invalid queue id";
        }
        if (currentQueueMap.containsKey(queueid)) {
            SequentialTaskQueue queue = currentQueueMap.get(queueid);
            int previousSize = queue.size();
            logger.info("VS --> drain initiated taskmanager - "+tmName+" taskengine - "+teName+" queueID - "+queueID+" drainCount - "+drainCount+" queue size - "+previousSize);
            String result = queue.drop(drainCount);
            logger.info("VS --> drain completed taskmanager - "+tmName+" taskengine - "+teName+" queueID - "+queueID+" drainCount - "+drainCount+" queue size - "+queue.size());
            StatsDB.addDataInstant(System.currentTimeMillis(),"drainstats",DC.getServertype(), DC.getCluster(), tmName, teName, queueID, previousSize-queue.size());
            return result;
        }
        return "invalid queue id";
    }

    /**
     * 
     * Block the corresponding task engine from receiving further WmsEvents
     * 
     * @return A string message indicating whether the corresponding taskengine is blocked or not
     */
    public String blockEngine(){
        if(isBlocked){
            return "TaskEngine - "+teName+" is already blocked";
        }
        for(String task:taskMap.keySet()){
            // The presence check uses the stored key teName.task, so existing entries and their
            // counts are kept.
            if(!blockedTaskMap.containsKey(teName+"."+task)){
                blockedTaskMap.put(teName+"."+task, new AtomicLong());
            }
        }
        isBlocked = true;
        return "Blocked TaskEngine - "+teName ;
    }

    /**
     * 
     * 
     * Blocks a mentioned task in the corresponding task manager 
     * 
     * @param task - task name to block
     * @return A string message indicating whether the task has been successfully blocked or not
     */
    public String blockTask(String task){
        if(isBlocked){
            return "TaskEngine - "+teName+" is blocked";
        }
        if(!taskMap.containsKey(task)){
            return "invalid task";
        }
        if(!blockedTaskMap.containsKey(teName+"."+task)){
            blockedTaskMap.put(teName+"."+task, new AtomicLong());
        }else{
            return "Task - "+teName+"."+task+" is alredy blocked";
        }
        return "Blocked Task - "+teName+"."+task ;
    }

    /**
     * 
     * drop specified task in a paticular task engine for an entered count
     * 
     * @param task Task name to drop
     * @param count count of task to be dropped
     * @return returns a string which maps to the updated task
     */
    public String dropTask(String task,int count){
        if(count<=0){
            return "Invalid count - "+count;
        }
        if(isBlocked){
            return "TaskEngine - "+teName+" is blocked";
        }
        if(!taskMap.containsKey(task)){
            return "invalid task";
        }
            // Any earlier remaining drop count for the task is replaced, not added to.
            droppedTaskMap.put(teName+"."+task, new AtomicLong(count));
        return "Dropped Task - "+teName+"."+task ;
    }
    
    /**
     * 
     * Blocks a specified routing key which can range across multiple tasks
     * 
     * @param rkey the routing key of the WmsEvents to be blocked.
     * @return a string equivalent of the updated routing key
     */
    public String blockRkey(String rkey){
        for(String opr:blockedRKeyMap.keySet()){
            blockedRKeyMap.get(opr).put(rkey, new AtomicLong());
        }
        return "Blocked Rkey - "+rkey;// Blocked Rkey - /users/userID/123";
    }

    /**
     * 
     * Blocks a specified routing key for a specific task 
     * 
     * @param rkey the routing key of the WmsEvents to be blocked.
     * @param task task name for which the rkey to be blocked
     * @return a string equivalent of the updated routing key
     */
    public String blockRkey(String rkey,String task){
        if(!taskMap.containsKey(task)){
            return "invalid task";
        }
        // The per-task maps exist only for tasks loaded in initialize, which is guaranteed by the
        // taskMap check above.
        blockedRKeyMap.get(teName+"."+task).put(rkey, new AtomicLong());
        return "RKey - "+rkey+" is blocked"; //RKey - /users/userID/12345 is blocked
    }

    /**
     * 
     * Blocks a specified product across all tasks
     * @param prd - name of the product that would be blocked
     * @return Blocked message is displayed with the respective prd value 
     */
    public String blockPrd(String prd){
        for(String opr:blockedPrdMap.keySet()){
            blockedPrdMap.get(opr).put(prd, new AtomicLong());
        }
        return "Blocked prd - "+prd;//Blocked prd - mail
    }

    /**
     * 
     * blocks a respective product for a specific task
     * 
     * @param prd prd name that has to be blocked
     * @param task task name for which the prd has to be blocked
     * @return String value indicating whether the prd is blocked for the task
     */
    public String blockPrd(String prd,String task){
        if(!taskMap.containsKey(task)){
            return "invalid task";
        }
        blockedPrdMap.get(teName+"."+task).put(prd, new AtomicLong());
        return "Prd - "+prd+" is blocked";//Prd - mail is blocked
    }
    
    
    
    /**
     * 
     * Unblocks the corresponding task engine from receiving further WmsEvents
     * 
     * @return A string message indicating whether the corresponding taskengine is unblocked or not
     */
    public String unblockEngine(){
        if(!isBlocked){
            return "TaskEngine - "+teName+" is already unblocked";
        }
        // The map is cleared in place, as the isolation engine shares it. This discards the
        // engine-wide entries and also any single-task blocks.
        blockedTaskMap.clear();
        isBlocked = false;
        return "Unblocked TaskEngine - "+teName;
    }

    /**
     * 
     * Unblocks a mentioned task in the corresponding task manager 
     * 
     * @param task - task name to unblock
     * @return A string message indicating whether the task has been successfully unblocked or not
     */
    public String unblockTask(String task){
        if(isBlocked){
            return "TaskEngine - "+teName+" is blocked";
        }
        if(!taskMap.containsKey(task)){
            return "invalid task";
        }
        if(blockedTaskMap.containsKey(teName+"."+task)){
            blockedTaskMap.remove(teName+"."+task);
        }else{
            return "Task - "+teName+"."+task+" is not blocked";
        }
        return "Unblocked Task - "+teName+"."+task ;
    }
    
    /**
     * 
     * unblocks a specified routing key which can range across multiple tasks
     * 
     * @param rkey the routing key of the WmsEvents to be unblocked.
     * @return a string equivalent of the updated routing key
     */
    public String unblockRkey(String rkey){
        for(String opr:blockedRKeyMap.keySet()){
            blockedRKeyMap.get(opr).remove(rkey);
        }
        return "UnBlocked Rkey - "+rkey;// UnBlocked Rkey - /users/userID/123";
    }

    /**
     * 
     * Unblocks a specified routing key for a specific task 
     * 
     * @param rkey the routing key of the WmsEvents to be unblocked.
     * @param task task name for which the rkey to be unblocked
     * @return a string equivalent of the updated routing key
     */
    public String unblockRkey(String rkey,String task){
        if(!taskMap.containsKey(task)){
            return "invalid task";
        }
        blockedRKeyMap.get(teName+"."+task).remove(rkey);
        return "RKey - "+rkey+" is unblocked"; //RKey - /users/userID/12345 is unblocked
    }

    /**
     * 
     * Unblocks a specified product across all tasks
     * @param prd - name of the product that would be unblocked
     * @return unblocked message is displayed with the respective prd value 
     */
    public String unblockPrd(String prd){
        for(String opr:blockedPrdMap.keySet()){
            blockedPrdMap.get(opr).remove(prd);
        }
        return "UnBlocked prd - "+prd;//UnBlocked prd - mail
    }

    /**
     * 
     * unblocks a respective product for a specific task
     * 
     * @param prd prd name that has to be unblocked
     * @param task task name for which the prd has to be unblocked
     * @return String value indicating whether the prd is unblocked for the task
     *
     */
    public String unblockPrd(String prd,String task){
        if(!taskMap.containsKey(task)){
            return "invalid task";
        }
        blockedPrdMap.get(teName+"."+task).remove(prd);
        return "Prd - "+prd+" is unblocked";//Prd - mail is unblocked
    }
    
    /**
     * 
     * Method to fetch all the corresponding block details of the tasks in the corresponding engine
     * 
     * @return map with the non empty blocked task, rkey and prd maps under the keys task, rkey and prd 
     */
    public ConcurrentHashMap<String, Object> getBlockedStatus(){
        ConcurrentHashMap<String,Object> map = new ConcurrentHashMap<String, Object>();
        if(!blockedTaskMap.isEmpty()){
            map.put("task", blockedTaskMap);
        }
        ConcurrentHashMap<String,ConcurrentHashMap<String,AtomicLong>> rkeyMap = new ConcurrentHashMap<String, ConcurrentHashMap<String,AtomicLong>>();
        rkeyMap.putAll(blockedRKeyMap);
        // The copies are shallow, so removing empty entries here leaves the live maps untouched,
        // while the inner maps returned are still the live ones.
        for(Map.Entry<String, ConcurrentHashMap<String,AtomicLong>> entry:rkeyMap.entrySet()){
            if(entry.getValue().isEmpty()){
                rkeyMap.remove(entry.getKey());
            }
        }
        if(!rkeyMap.isEmpty()){
            map.put("rkey", rkeyMap);
        }
        ConcurrentHashMap<String,ConcurrentHashMap<String,AtomicLong>> prdMap = new ConcurrentHashMap<String, ConcurrentHashMap<String,AtomicLong>>();
        prdMap.putAll(blockedPrdMap);
        for(Map.Entry<String, ConcurrentHashMap<String,AtomicLong>> entry:prdMap.entrySet()){
            if(entry.getValue().isEmpty()){
                prdMap.remove(entry.getKey());
            }
        }
        if(!prdMap.isEmpty()){
            map.put("prd", prdMap);
        }
        return map;
    }
    
    
    /**
     * 
     * Returns the isolation queue stats of the isolation engine
     * 
     * @return A hashtable of hash table with the stats of each isolation queue
     */
    public Hashtable<String, Hashtable<String,String>> getIsolationQueueStats(){
        return isoEngine.getIsolationQueueStats();
    }
    
    /**
     * 
     * Computes the queue size as a total sum of all the normal queues and and the isolation queue
     * @return the total queue size
     */
    public int getQueueSize(){
        int size = 0;
        for(SequentialTaskQueue que:currentQueueMap.values()){
            size = size+ que.size();
        }
        size = size+isoEngine.getQueueSize();
        return size;
    }
    
    /**
     * 
     * <p> Routes the event to the normal queue chosen by the hash of its sequence id, 
     * if the task's filter accepts it.</p>
     * <p>The pending event count of the sequence id is tracked for isolation.</p>
     * @param event the WmsEvent to be handled
     */
    public void handle(WmsEvent event) {
        String opr = event.getOpr();
        if(stopEngine){
            StatsDB.addData("stopengine",DC.getServertype(), DC.getCluster(), tmName, teName, opr, 1);
            StatsDB.recordError(ComponentConstants.TES.getModuleCode(), ComponentConstants.TES.TE_HANDLE_STOPPED.getErrorCode(),1);
            return;
        }
        if(isBlocked(event)){
            return;
        }
        String seqID = event.getSeqID();
        if(seqID == null){
            seqID = "null"; 
            event.putHeader("seqID", seqID);
        }
        com.adventnet.wms.servercommon.taskengine.WmsTask task = taskMap.get(event.getTaskName());
        if(task == null){
            StatsDB.recordError(ComponentConstants.TES.getModuleCode(),ComponentConstants.TES.INVALID_TASK.getErrorCode(),1);
            logger.log(Level.SEVERE,"TES_ERR --> INVALID_TASK Task {0} not found task manager - {1}",new Object[]{opr,tmName});
            return;
        }
        int index;
        boolean filter = task.filter(event);
        if(filter){
            // The remainder is taken before Math.abs, so a negative hashCode still gives an index
            // in [0, workerThreads). For example, -7 % 4 is -3, and abs gives 3. The same sequence
            // id always maps to the same queue, which is what keeps its events in order. A
            // workerThreads of zero throws ArithmeticException here.
            index = Math.abs(seqID.hashCode() % workerThreads);
            currentQueueMap.get(index).add(event);
        }else{
            StatsDB.addData("tesfilterstats",DC.getServertype(), DC.getCluster(), tmName, teName, opr, 1);
            ServerUtil.logExternal(event, "delegate", "event_filter_end");
            return;
        }
        // The tracker is updated only for events added to a queue, as dispatchers only decrement
        // counts for events they take from a queue.
        try {
            synchronized (seqIDTracker) {
                if(seqIDTracker.containsKey(seqID)){
                    seqIDTracker.get(seqID).incrementAndGet();
                }else{
                    seqIDTracker.put(seqID, new AtomicLong(1));
                }
            }
        }catch (Exception e) {
        }
    }
    
    
    /**
     * 
     * To be used to chain events within task handle/handlebounce
     * 
     * Runs the handle of the event's task directly in the calling thread
     * 
     * @param event The WmsEvent that has to be chained and executed in the other task or the same task 
     * @return returns true if the chain has been successful else returns false
     */
    public boolean chain(WmsEvent event) {
        String opr = event.getOpr();
        if(stopEngine){
            StatsDB.addData("stopengine",DC.getServertype(), DC.getCluster(), tmName, teName, opr, 1);
            StatsDB.recordError(ComponentConstants.TES.getModuleCode(), ComponentConstants.TES.TE_CHAIN_STOPPED.getErrorCode(),1);
            return false;
        }
        if(isBlocked(event)){
            return false;
        }
        try{
         if(opr==null){
             throw new WMSEventException("Operation Not Defined");
         }
         WmsTask task = taskMap.get(event.getTaskName());
         if(task == null){
             StatsDB.recordError(ComponentConstants.TES.getModuleCode(),ComponentConstants.TES.INVALID_TASK.getErrorCode(),1);
             logger.log(Level.SEVERE,"TES_ERR --> INVALID_TASK Task {0} not found task manager - {1}",new Object[]{opr,tmName});
             throw new WMSTaskNotFoundException("Task "+opr+" not found");
         }
         // Bounced events are not run by chain and give false without an error stat.
         if(event.isBounced()){
             return false;
         }
         // inqueuetime is set just before the direct call, so expiry logging for chained events
         // has a start time.
         event.putData("inqueuetime", ""+System.currentTimeMillis());
         task.handle(event);
        }catch(Exception exp){
            logger.log(Level.SEVERE," TE_HANDLE_EXP Unable to chain task : " + exp.getMessage() + " : " + opr,exp);
            StatsDB.recordError(ComponentConstants.TES.getModuleCode(),ComponentConstants.TES.TE_HANDLE_EXP.getErrorCode(),1);
            return false;
        }
        return true;
    }  
    
    
    public Hashtable<String, String> getStats() {
        int in = 0;
        int out = 0;
        int size = 0;
        int waiting = 0;
        for(SequentialTaskQueue que:currentQueueMap.values()){
            if(que!=null){
                Hashtable<String, String> stats = que.getStats();
                in = in + Integer.parseInt(stats.get("in"));
                out = out + Integer.parseInt(stats.get("out"));
                size = size + Integer.parseInt(stats.get("size"));
                waiting = waiting + Integer.parseInt(stats.get("waitingthreads"));
            }
        }
        Hashtable<String, String> isolationStats = isoEngine.getStats();
        in = in + Integer.parseInt(""+isolationStats.get("in"));
        out = out + Integer.parseInt(""+isolationStats.get("out"));
        size = size + Integer.parseInt(""+isolationStats.get("size"));
        waiting = waiting + Integer.parseInt(""+isolationStats.get("waitingthreads"));
        // Overflow means the total pending count, including the isolation engine's, is greater
        // than the combined in-memory buffer of the normal queues.
        boolean overflow = size > (workerThreads * inMemBufSize);
        Hashtable<String, String> returnhash = new Hashtable<String, String>();
        returnhash.put("in", "" + in);// no i18n
        returnhash.put("out", "" + out);// no i18n
        returnhash.put("size", "" + size);// no i18n
        returnhash.put("overflow", "" + overflow);// no i18n
        returnhash.put("waitingthreads", ""+waiting);// no i18n
        // totalthreads adds normal dispatchers to the active isolation threads, not to all of
        // them.
        returnhash.put("totalthreads", ""+ (threadCount.get()+isoEngine.getActiveThreadCount()));// no i18n
        return returnhash;
    }


    public void clearStats() {
        for(SequentialTaskQueue que:currentQueueMap.values()){
            if(que!=null){
                que.clearStats();
            }
        }
        isoEngine.clearStats();
    }

    public ArrayList<Hashtable<String, String>> getWmsQStats() {
        ArrayList<Hashtable<String, String>> qstats =  new ArrayList<Hashtable<String,String>>();
        long in = 0;
        long out = 0;
        long size = 0;
        long createdfiles = 0;
        long proccesdfiles = 0;
        long savetofiletime = 0;
        long loadfromfiletime = 0;
        long remainingfiles = 0;
        
        for(SequentialTaskQueue que:currentQueueMap.values()){
            if(que!=null){
                Hashtable<String, String> stats = que.getWmsQStats();
                in = in + Long.parseLong(""+stats.get("in"));
                out = out + Long.parseLong(""+stats.get("out"));
                size = size + Long.parseLong(""+stats.get("size"));
                createdfiles = createdfiles + Long.parseLong(""+stats.get("createdfiles"));
                proccesdfiles = proccesdfiles + Long.parseLong(""+stats.get("proccesdfiles"));
                savetofiletime = savetofiletime + Long.parseLong(""+stats.get("savetofiletime"));
                loadfromfiletime = loadfromfiletime + Long.parseLong(""+stats.get("loadfromfiletime"));
                remainingfiles = remainingfiles + Long.parseLong(""+stats.get("remainingfiles"));
            }
        }
        Hashtable<String, String> isolationStats = isoEngine.getWmsQStats();
        boolean overflow = size > (workerThreads * inMemBufSize);
        Hashtable<String, String> returnhash = new Hashtable<String, String>();
        returnhash.put("in", "" + in);// no i18n
        returnhash.put("out", "" + out);// no i18n
        returnhash.put("size", "" + size);// no i18n
        returnhash.put("bqname", "seq-"+teName);// no i18n
        returnhash.put("overflow", "" + overflow);// no i18n 
        returnhash.put("createdfiles", "" + createdfiles);// no i18n
        returnhash.put("proccesdfiles", "" + proccesdfiles);// no i18n
        returnhash.put("savetofiletime", "" + savetofiletime);// no i18n
        returnhash.put("loadfromfiletime", "" + loadfromfiletime);// no i18n
        returnhash.put("remainingfiles", "" + remainingfiles);
        qstats.add(returnhash);
        qstats.add(isolationStats);
        return qstats;
    }
    
    /**
     * 
     * Checks whether the event must not be processed: it has no operation, or its task, routing key 
     * or product is blocked, or it has expired. Blocked and expired events are counted and logged.
     * 
     * @param event the WmsEvent to check
     * @return true if the event has to be dropped
     */
    private boolean isBlocked(WmsEvent event){
        String opr = event.getOpr();
        if(opr == null){
            ServerUtil.logExternal(event, "delegate", "event_opr_not_present");
            return true;
        }
        // Keys of blockedTaskMap have the form teName.task, so they are checked against the
        // event's opr directly.
        if(blockedTaskMap.containsKey(opr)){
            try{
                blockedTaskMap.get(opr).incrementAndGet();
            }catch (NullPointerException e) {
                logger.fine("NullPointerException --> "+e.getMessage());
            }
            ServerUtil.logExternal(event, "delegate", "event_dropped_opr_blocked");
            StatsDB.addData("blockedevents",DC.getServertype(), DC.getCluster(), tmName, teName, opr, 1);
            return true;
        }
        ConcurrentHashMap<String, AtomicLong> rkeyMap = blockedRKeyMap.get(opr);
        if(event.getRKey()!=null && rkeyMap!=null && rkeyMap.containsKey(event.getRKey())){
            try{
                blockedRKeyMap.get(opr).get(event.getRKey()).incrementAndGet();
            }catch (NullPointerException e) {
                logger.fine("NullPointerException --> "+e.getMessage());
            }
            ServerUtil.logExternal(event, "delegate", "event_dropped_rkey_blocked");
            StatsDB.addData("blockedevents",DC.getServertype(), DC.getCluster(), tmName, teName, opr, 1);
            return true;
        }
        ConcurrentHashMap<String, AtomicLong> prdMap = blockedPrdMap.get(opr);
        if(event.getDataAsString("prd")!=null && prdMap!=null && prdMap.containsKey(event.getDataAsString("prd"))){
            try{
                blockedPrdMap.get(opr).get(event.getDataAsString("prd")).incrementAndGet();
            }catch (NullPointerException e) {
                logger.fine("NullPointerException --> "+e.getMessage());
            }
            ServerUtil.logExternal(event, "delegate", "event_dropped_prd_blocked");
            StatsDB.addData("blockedevents",DC.getServertype(), DC.getCluster(), tmName, teName, opr, 1);
            return true;
        }
        long expirytime = event.getExpiryTime();
        // An expiry time of zero or below means the event never expires.
        if(expirytime>0 && expirytime<System.currentTimeMillis()){
            String inqtime = (String) event.getData("inqueuetime");
            if(inqtime!=null){
                // inqueuetime is stored as a string of milliseconds. It is set in chain and is
                // parsed here to report how long the event waited.
                ServerUtil.logExternal(event, "delegate", System.currentTimeMillis()-Long.parseLong(inqtime), 0L, "event_dropped_ttl");
            }else{
                ServerUtil.logExternal(event, "delegate", 0L, 0L, "event_dropped_ttl");
            }
            StatsDB.addData("droppedevents",DC.getServertype(), DC.getCluster(), tmName, teName, opr, 1);
            return true;
        }
        return false;
    }
    
    /**
     * 
     * Dispatcher thread which processes the events of a specified queue
     * <p>
     * The thread fetches WmsEvent from the corresponsing queue , handle the 
     * event and proceed with the next sequential event for a particular queue.
     * Threads of an older version stop once their queue is empty.
     * </p>
     * 
     *
     */
    class TaskDispatcher extends Thread  {
        private int index;
        private  String teName;
        private String tmName;
        private boolean isCurrentVersion;
        private SequentialTaskQueue queue;
        private boolean dispatchTask=true;
        private AtomicInteger processedCount;
        
        public TaskDispatcher(String tmName, String teName, SequentialTaskQueue queue, int index, boolean isCurrentVersion){
            super("TES/"+tesVersion+"-" + tmName + "-" + teName + "-" + index);
            this.tmName = tmName;
            this.queue = queue;
            this.index = index;
            this.teName = teName;
            this.isCurrentVersion = isCurrentVersion;
            processedCount = new AtomicInteger();
        }

        @Override
        public void run() {
            threadCount.incrementAndGet();
            while (dispatchTask) {
                WmsEvent event = null;
                try {
                    if(!isCurrentVersion){
                        event = queue.poll();
                        // An old-version dispatcher polls with a 500 ms timeout and exits only
                        // when it gets nothing and its queue is empty, so draining ends without
                        // blocking forever; the current version uses remove and never leaves the
                        // loop on its own.
                        if(event==null && queue.isEmpty()){
                            dispatchTask = false;
                            continue;
                        }
                    }else{
                        event = queue.remove();
                    }
                    if(event == null){
                        continue;
                    }
                    if(isBlocked(event)){
                        continue;
                    }
                    ZohoLogsUtil.setEventReqId(event);
                        String opr = event.getOpr();
                        // A drop count set by dropTask is spent one event at a time. The entry is
                        // removed at zero, so later events of that operation run normally again.
                        if(droppedTaskMap.containsKey(opr)){
                            try{
                                long count = droppedTaskMap.get(opr).decrementAndGet();
                                if(count<=0){
                                    droppedTaskMap.remove(opr);
                                }
                                continue;
                            }catch (NullPointerException e) {
                                logger.fine("NullPointerException --> "+e.getMessage());
                                continue;
                            }
                        }
                        // activeThreadCount is incremented only for events that reach this point.
                        // Each early continue after it decrements first, and the decrement at the
                        // end of the loop balances the normal path.
                        processedCount.incrementAndGet();
                        activeThreadCount.incrementAndGet();
                        if (event.isTampered()) {
                            StatsDB.addData("testampered",DC.getServertype(), DC.getCluster(), tmName, teName, opr, 1);
                        }
                        String seqID = event.getSeqID();
                        AtomicLong count;
                        synchronized (seqIDTracker) {
                        count = seqIDTracker.get(seqID);
                        if(count==null){
                            count = new AtomicLong(1);
                        }                                
                        // A missing tracker entry is treated as a count of one, so the decrement
                        // gives zero and nothing is removed. The entry is dropped once its count
                        // reaches zero, so the next handle starts counting again from one.
                        long seqcount = count.decrementAndGet();
                        if (seqcount == 0) {
                            seqIDTracker.remove(seqID);
                        }
                        }
                        // Events of an explicitly isolated sequence id are handed over before the
                        // threshold check, which keeps them ordered with the events already
                        // waiting in the isolation queue.
                        if(isoEngine.addIfIsolated(event,seqID)){
                            activeThreadCount.decrementAndGet();
                            continue;
                            }
                        // The threshold is checked against the count that is left after this event
                        // was taken off. For example, with an isoThreshold of 5 and seven pending
                        // events, the count drops to 6, which is above 5, so the event moves to
                        // the isolation engine. When the isolation engine refuses it, processing
                        // continues here.
                        if (count != null && count.get() > isoThreshold && isoEngine.add(event,seqID)) {
                            activeThreadCount.decrementAndGet();
                            continue;
                            }
                    long inqtime =-1;
                    if(event.getData("inqueuetime")!=null){
                        inqtime = Long.parseLong((String) event.getData("inqueuetime"));
                    }
                    
                    WmsTask task = taskMap.get(event.getTaskName());
                    if(task == null){
                        StatsDB.recordError(ComponentConstants.TES.getModuleCode(),ComponentConstants.TES.INVALID_TASK.getErrorCode(),1);
                        logger.log(Level.SEVERE,"TES_ERR --> INVALID_TASK Task {0} not found task manager - {1}",new Object[]{opr,tmName});
                        activeThreadCount.decrementAndGet();
                        continue;
                    }
                    // The isolated-task flag is reset before each handle, and the thread-local
                    // state is cleared in the finally, so nothing carries over between events on
                    // this thread.
                    com.adventnet.wms.servercommon.taskengine.WmsTask.setAsIsolatedTask(false);
                    long stime = System.currentTimeMillis();
                    String handleType="";
                    try{
                        if (drain) {
                            handleType = "drain";
                            task.handleDrain(event);
                        } else if(event.isBounced()){
                            handleType = "bounce";
                            task.handleBounce(event.getBounceDetails(), event);
                        } else if(Boolean.parseBoolean(event.getHeader("isdeferredevent"))){
                            handleType = "defer";
                            task.handle((List)event.getData("desdata"));
                        } else{
                            handleType = "handle";
                            task.handle(event);
                            }
                    } catch (Exception e) {
                        StringBuffer buffer = new StringBuffer();
                        buffer.append("TES_ERR --> TE_HANDLE_EXP Exception in sequential task evt: opr = ")
                                .append(opr).append(" || tmname = ").append(tmName).append(" || reqid = ")
                                .append(event.getHeader("reqid")).append(" || rkey = ").append(event.getRKey())
                                .append(" || isBounced = ").append(event.isBounced()).append(" || drain = ")
                                .append(drain);
                        logger.log(Level.SEVERE,buffer.toString(),e);
                        StatsDB.recordError(ComponentConstants.TES.getModuleCode(),ComponentConstants.TES.TE_HANDLE_EXP.getErrorCode(),1);   
                    } catch (Error e) {
                        // On an Error the thread deregisters itself and rethrows. This lets
                        // startThreads recreate the index, because the index is missing from
                        // threadsIndexMap.
                        if (threadCount.decrementAndGet() == 0) {
                                isoEngine.shutdownIsolationManager();
                                }
                        activeThreadCount.decrementAndGet();
                        StatsDB.recordError(ComponentConstants.TES.getModuleCode(),ComponentConstants.TES.TE_HANDLE_ERR.getErrorCode(),1);
                        threadsMap.remove(this);
                        threadsIndexMap.remove(index);
                        StringBuffer buffer = new StringBuffer();
                        buffer.append("VS_ERR --> TE_HANDLE_ERR Error while processing in sequential TaskEngine in ")
                                .append(opr).append(" || tmname = ").append(tmName).append(" || reqid = ")
                                .append(event.getHeader("reqid")).append(" || rkey = ").append(event.getRKey())
                                .append(" ||  thred id = ").append(Thread.currentThread().getName());                           
                        logger.log(Level.SEVERE,buffer.toString(),e);
                        throw e;
                    }finally{
                        com.adventnet.wms.servercommon.taskengine.WmsTask.clear();
                    }
                    String prd = event.getDataAsString("prd");
                    if(prd == null){
                        prd ="unknown";
                    }
                    long currenttime = System.currentTimeMillis();
                    long executiontime = currenttime-stime;
                    // When inqueuetime is absent, inqtime stays -1, so the recorded queuing time
                    // is about the current epoch time rather than a duration.
                    long queuingTime = currenttime-inqtime-executiontime;
                    StatsDB.addData("taskenginetime",tmName, teName, opr, 1, currenttime-inqtime-executiontime, executiontime);
                    StatsDB.addData("tesoutstats",DC.getServertype(), DC.getCluster(), tmName, teName, opr,prd, handleType, 1, currenttime-inqtime-executiontime, executiontime);
                    StatsDB.addData("seqstats",DC.getServertype(), DC.getCluster(), tmName, teName, opr, index, 1, currenttime-inqtime-executiontime, executiontime);
                    ServerUtil.logExternal(event, "delegate", queuingTime, executiontime, "event_end");
                } catch (Exception exp) {
                    StringBuffer buffer = new StringBuffer();
                    buffer.append("TES_ERR --> TE_PROCESS_EXP Exception in sequential task evt: opr = ").append(event.getOpr())
                    .append(" || tmname = ").append(tmName).append(" || reqid = ").append(event.getHeader("reqid"))
                    .append(" || rkey = ").append(event.getRKey()).append(" || isBounced = ").append(event.isBounced())
                    .append(" || drain = ").append(drain);
                    logger.log(Level.SEVERE,buffer.toString(),exp);
                    StatsDB.recordError(ComponentConstants.TES.getModuleCode(),ComponentConstants.TES.TE_PROCESS_EXP.getErrorCode(),1);
                    ServerUtil.logExternal(event, "delegate", "event_error:"+exp.getMessage());
                }finally{
                    ZohoLogsUtil.removeEventReqId();
                }
                activeThreadCount.decrementAndGet();
            }
            // Only a current-version dispatcher that brings the count to zero shuts down the
            // isolation manager. Old-version dispatchers that finish draining must not do this.
            if (threadCount.decrementAndGet() == 0 && isCurrentVersion) {
                logger.info("VS --> TES_SD SeqTaskManager - "+tmName+" SeqTaskEngine - "+teName+" is shutdown");
                isoEngine.shutdownIsolationManager();
            }
            threadsMap.remove(this);
            threadsIndexMap.remove(index);
        }
        
        protected void shutdown(){
            dispatchTask = false;
        }
        
    }    
    
    /**
     * 
     * Creates an internal abstraction for a sequential task queue 
     * <ul>
     * <li> Translates to a backed queue {@see BufferedQueue} internally</li>
     * <li> Encapsulates a set of methods relevant for this function for the corresponding queue </li>
     * </ul>
     */
    class SequentialTaskQueue {

        private BufferedQueue bq;
        private String queueName;
        private boolean isDebugEnabled = false;
        private long debugEnabledTime;
        private long debugDuration;
        
        public SequentialTaskQueue(String tmName, String queueName, int inMemBufSize, boolean isAREnabled, String version) {
            this.queueName = queueName;
            StringBuffer strBuffer = new StringBuffer();
            strBuffer.append(tmName).append("-").append(teName);
            // Each version has its own directory under normal, so queues of old and new versions
            // with the same index never share files.
            bq = new BufferedQueue(dataHome + "newbqueue" +File.separator+ "tes" +File.separator+ tmName + File.separator + teName + File.separator+ "normal" +File.separator+ version +File.separator+ queueName + "_tmp",
                    queueName, inMemBufSize, isAREnabled, "TES", strBuffer.toString());
        }

        public void add(WmsEvent event) {
            bq.add(event);
        }

        public WmsEvent remove() {
            WmsEvent event = null;
            // Debug stats stop being recorded on the first remove after the duration has passed,
            // not at an exact time.
            event = (WmsEvent) bq.poll();
            if(isDebugEnabled){
                if(event!=null){
                    StatsDB.addData("seqdebug",DC.getServertype(),DC.getCluster(),tmName,teName, event.getOpr(), event.getSeqID(), 1);
                }
                if((System.currentTimeMillis()-debugEnabledTime)>debugDuration){
                    isDebugEnabled = false;
                    }
                }
            return event;
        }
        
        public WmsEvent poll() {
            // This waits up to 500 ms, and a null result tells the caller nothing arrived in that
            // time.
            return (WmsEvent) bq.poll(500);
        }

        public String drop(int drainCount) {
            // A drainCount of -1 drops everything, and other negative values are rejected.
            if(drainCount < -1){
                return "invalid count";
            }
            if(drainCount == -1){
                if(bq.dropAll()){
                    return "Drain completed for "+queueName;
                }
            }else{
                if(bq.drop(drainCount)){
                    return "Drain completed for "+queueName;
                }
            }
            return "Drain failed for "+queueName;
        }
        
        public int size() {
            return bq.size();
        }

        public boolean isEmpty() {
            return bq.isEmpty();
        }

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

        protected void enableDebug(long debugDuration) {
            this.isDebugEnabled = true;
            this.debugDuration = debugDuration;
            debugEnabledTime = System.currentTimeMillis();
        }

        protected void disableDebug() {
            this.isDebugEnabled = false;
        }
    }
    
    /**
     * 
     * Controls the version of a task engine incase of additional thread addition. 
     * <p>
     *  If the current engine hold a set of corresponding queues along with its associated dispatcher threads 
     *  maps it to a version and along with the corresponding queue count it contains. 
     *  Same is performed for the new set of queues that have to be introduced after the drain.</p>
     * Note: When number of threads  assigned to the engine is changed , the threads will be drained 
     * and removed and a new set of threads are introduced to the TaskEngine   
     */
    class VersionControler extends Thread{
     
        public VersionControler(){
           super("TES/"+tesVersion+"-"+tmName+"-"+teName+"-versioncontroler");
        }

        @Override
        public void run() {
            try {
                Properties versionDetails = ServerUtil.getProperties(seqDir+teName+".meta");
                logger.info("VS --> versionDetails = "+versionDetails+" for taskmanager - "+tmName+" taskengine - "+teName);
                if (versionDetails != null) {
                    String versions = versionDetails.get("versions").toString();
                    ArrayList<String> versionList = CommonUtil.getList(versions);
                    ConcurrentHashMap<Integer, SequentialTaskQueue> map = null;
                    for (String version : versionList) {
                        if(versionDetails.containsKey(version)){
                        int queueSize = Integer.parseInt((String) versionDetails.get(version));
                         map = new ConcurrentHashMap<Integer, SequentialTaskEngine.SequentialTaskQueue>();
                        for(int i=0; i<queueSize; i++){
                            SequentialTaskQueue que = new SequentialTaskQueue(tmName, teName+"-"+i, inMemBufSize, isAREnabled, version);
                            map.put(i, que);
                            }
                        queuesMap.put(version, map);
                        }
                    }
                    if(map == null){
                        map = new ConcurrentHashMap<Integer, SequentialTaskQueue>();
                    }
                    // Existing queues are reused only when the last listed version has exactly
                    // workerThreads queues. Otherwise a new version, named by the current time in
                    // milliseconds, is appended and becomes the current one. The older versions
                    // are then drained before it starts.
                    if(map.size() == workerThreads){
                        currentQueueMap = map;
                    }else{
                        map = new ConcurrentHashMap<Integer, SequentialTaskQueue>();
                        String version = Long.toString(System.currentTimeMillis());
                        for(int i=0; i< workerThreads; i++){
                            SequentialTaskQueue que = new SequentialTaskQueue(tmName, teName+"-"+i, inMemBufSize, isAREnabled, version);
                            map.put(i, que);
                        }
                        queuesMap.put(version, map);
                        versions = versions+","+version;
                        versionList.add(version);
                        versionDetails.setProperty("versions", versions);
                        versionDetails.setProperty(version, Long.toString(workerThreads));
                        currentQueueMap = map;
                        try {
                        	storeVersionDetails(versionDetails);
                        } catch (IOException e) {
                            logger.log(Level.SEVERE,"VS_ERR --> Exception in writing properties",e);
                        }
                        logger.info("VS --> New Version created versionID = "+version+" workers count = "+workerThreads);
                    }

                        logger.info("VS --> Seq queuesMap = "+queuesMap+" for taskmanager - "+tmName+" taskengine - "+teName);
                        try{
                            versionQueueLock.lock();
                            versionQueueCondition.signal();
                        }finally{
                            versionQueueLock.unlock();
                        }
                        try {
                            versionThreadLock.lock();
                            // Older versions are drained only after start() is called. The flag
                            // covers the case where start() signalled before this await was
                            // reached, which would otherwise be a lost wakeup.
                            if(!isThreadStarted){
                                versionThreadCondition.await();
                            }
                        }finally{
                            versionThreadLock.unlock();
                        }
                        // drain the older versions one after another before starting the latest one
                        versionLoop:
                        for (int i = 0; i < versionList.size()-1; i++) {
                            String version = versionList.get(i);
                            if(versionDetails.containsKey(version)){
                                long time = System.currentTimeMillis();
                                logger.info("VS --> taskmanager - "+tmName+" taskengine - "+teName+" draining version id - "+version);
                                int queueSize = Integer.parseInt((String) versionDetails.get(version));
                                    ConcurrentHashMap<Integer, SequentialTaskQueue> versionQueuemap =queuesMap.get(version);
                                    for (int j = 0; j < queueSize; j++) {
                                        TaskDispatcher taskDispatcher = new TaskDispatcher(tmName, teName,
                                                versionQueuemap.get(j), j, false);
                                        taskDispatcher.start();
                                        threadsMap.put(taskDispatcher, 0);
                                        threadsIndexMap.put(j, taskDispatcher);
                                    }
                                try {
									Thread.sleep(1000);
								} catch (InterruptedException e) {
									logger.fine("InterruptedException int VersionControler");
								}
                                    // Because the loop tests threadCount, it counts every
                                    // dispatcher, including ones started through startThreads. It
                                    // exits through continue once all dispatchers of the drained
                                    // version have stopped. When the engine is stopped it breaks,
                                    // which leaves the remaining versions and the latest one
                                    // unstarted.
                                    do {
                                        if (threadCount.get() == 0) {
                                            logger.info("VS --> taskmanager - "+tmName+" taskengine - "+teName+"version id = " + version + " is drained in " + (System.currentTimeMillis() - time) + " ms ");
                                            versionDetails.remove(version);
                                            ArrayList<String> list = CommonUtil.getList(versions);
                                            list.remove(version);
                                            versionDetails.setProperty("versions", CommonUtil.getString(list));
                                            try {
                                            	storeVersionDetails(versionDetails);
                                            } catch (IOException e) {
                                                logger.log(Level.SEVERE,"VS_ERR --> Exception in writing properties",e);
                                            }
                                            queuesMap.remove(version);
                                            // Only the drained version's queue directory is
                                            // deleted. This runs after the meta file is rewritten,
                                            // so a crash in between cannot point the meta file at
                                            // a missing queue.
                                            deleteRecursive(new File(dataHome+"newbqueue" +File.separator+ "tes" +File.separator+  tmName + File.separator + teName + File.separator + "normal" + File.separator + version+File.separator));
                                            continue versionLoop;
                                        }
                                        try {
											Thread.sleep(1000);
										} catch (InterruptedException e) {
											 logger.fine("InterruptedException int VersionControler");
										}
                                    } while (!stopEngine);
                                    break;
                            }
                        }
                    if (!stopEngine) {
                        String version = versionList.get(versionList.size()-1);
                        int queueSize = Integer.parseInt((String) versionDetails.get(version));
                        ConcurrentHashMap<Integer, SequentialTaskQueue> versionQueuemap =queuesMap.get(version);
                        for(int j = 0; j < queueSize; j++) {
                            TaskDispatcher taskDispatcher = new TaskDispatcher(tmName, teName, versionQueuemap.get(j), j, true);
                            taskDispatcher.start();
                            threadsMap.put(taskDispatcher, 0);
                            threadsIndexMap.put(j, taskDispatcher);
                        }
                        // After the latest version is started, the meta file lists only that
                        // version, so the next initialize treats it as the sole version.
                        versionDetails.setProperty("versions", version);
                        try {
                        	storeVersionDetails(versionDetails);
                        } catch (IOException e) {
                            logger.log(Level.SEVERE,"VS_ERR --> Exception in writing properties",e);
                        }
                    }
                } else {
                    // With no meta file, dispatchers start at once without waiting for start(),
                    // and the initialize waiter is signalled after the first meta file is written.
                    currentQueueMap = new ConcurrentHashMap<Integer, SequentialTaskQueue>();
                    String version = Long.toString(System.currentTimeMillis());
                    for (int i = 0; i < workerThreads; i++) {
                        SequentialTaskQueue que = new SequentialTaskQueue(tmName, teName + "-" + i, inMemBufSize, isAREnabled, version);
                        currentQueueMap.put(i, que);
                        TaskDispatcher taskDispatcher = new TaskDispatcher(tmName, teName, que, i, true);
                        taskDispatcher.start();
                        threadsMap.put(taskDispatcher, 0);
                        threadsIndexMap.put(i,taskDispatcher);
                    }
                    versionDetails = new Properties();
                    versionDetails.setProperty("versions", version);
                    versionDetails.setProperty(version, Long.toString(workerThreads));
                    queuesMap.put(version, currentQueueMap);
                    try {
                    	storeVersionDetails(versionDetails);
                    } catch (IOException e) {
                        logger.log(Level.SEVERE,"VS_ERR --> Exception in writing properties",e);
                    }
                    logger.info("VS --> New Version created versionID = "+version+" workers count = "+workerThreads);
                    try{
                        versionQueueLock.lock();
                        versionQueueCondition.signal();
                    }finally{
                        versionQueueLock.unlock();
                    }
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE,"VS_ERR --> Exception in VersionController for SequentialTaskEngine ",e);
                // On any failure a fresh version is created and signalled, so initialize never
                // waits forever, but queues of earlier versions are left unread.
                currentQueueMap = new ConcurrentHashMap<Integer, SequentialTaskQueue>();
                String version = Long.toString(System.currentTimeMillis());
                for (int i = 0; i < workerThreads; i++) {
                    SequentialTaskQueue que = new SequentialTaskQueue(tmName, teName + "-" + i, inMemBufSize, isAREnabled, version);
                    currentQueueMap.put(i, que);
                    TaskDispatcher taskDispatcher = new TaskDispatcher(tmName, teName, que, i, true);
                    taskDispatcher.start();
                    threadsMap.put(taskDispatcher, 0);
                    threadsIndexMap.put(i,taskDispatcher);
                }
                Properties versionDetails = new Properties();
                versionDetails.setProperty("versions", version);
                versionDetails.setProperty(version, Long.toString(workerThreads));
                queuesMap.put(version, currentQueueMap);
                try {
                	storeVersionDetails(versionDetails);
                } catch (IOException exp) {
                    logger.log(Level.SEVERE,"VS_ERR --> Exception in writing properties",exp);
                }
                logger.info("VS --> New Version created versionID = "+version+" workers count = "+workerThreads);
                try{
                    versionQueueLock.lock();
                    versionQueueCondition.signal();
                }finally{
                    versionQueueLock.unlock();
                }
            }
        }
        
    }
    
    /**
     * This releases the VersionControler, which then drains older versions and starts the current
     * dispatchers. Before this call no events are processed except in the fresh-start path.
     */
    public void start(){
        try{
            versionThreadLock.lock();
            isThreadStarted = true;
            versionThreadCondition.signal();
        }finally{
            versionThreadLock.unlock();
        }
    }
    
    private static class LruCacheMap<K,V> extends LinkedHashMap<K,V> {
        private final int maxEntries;

        public LruCacheMap(final int maxEntries) {
            // Access order is set to true, so gets refresh recency. Capacity is maxEntries plus
            // one with a load factor of 1.0, so the map never resizes before the eldest entry is
            // evicted.
            super(maxEntries + 1, 1.0f, true);
            this.maxEntries = maxEntries;
        }

        @Override
        protected boolean removeEldestEntry(final Map.Entry<K, V> eldest) {
            // Eviction forgets the pending count of the least recently used sequence id. A later
            // handle for that id then starts again from one.
            return super.size() > maxEntries;
        }
    }
    
    /**
     * listFiles returns null for unreadable directories, which would throw here.
     */
    private static void deleteRecursive(File file){
        if(file.isDirectory()){
            for(File subfiles:file.listFiles()){
                deleteRecursive(subfiles);
            }
        }
        file.delete();
    }

    private void storeVersionDetails(Properties versionDetails) throws IOException {
        FileOutputStream out = new FileOutputStream(seqDir+teName+".meta");
        try {
            versionDetails.store(out, null);
        } finally {
            out.close();
        }
    }

    @Override
    public String toString() {
        return "Task Engine : "+teName+" - "+inMemBufSize+" - "+workerThreads;
    }

}
