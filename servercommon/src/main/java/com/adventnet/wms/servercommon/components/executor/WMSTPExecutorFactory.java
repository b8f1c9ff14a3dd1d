/*
 * Keeps one process-wide registry of named WMSThreadPoolExecutor instances, filled from a
 * properties file under the server's conf directory or by direct calls, and lets callers submit
 * events, resize pools, shut them down and read statistics by name. initialize builds one executor
 * per property entry. Each executor is backed either by a BufferedQueue under the data home or by
 * an unbounded LinkedBlockingQueue. reinitialize and updateExecutor later adjust only executors
 * that are already registered. Every method is static and works on the shared executorMap, so
 * execute, resize and stats calls find nothing for a name until initialize or createNewExecutor
 * has registered it.
 */
package com.adventnet.wms.servercommon.components.executor;

import com.adventnet.wms.servercommon.ServerUtil;
import com.adventnet.wms.servercommon.components.queue.BufferedQueue;

import java.io.File;
import java.io.FileInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds no instance state; everything goes through the static map and the fixed configuration
 * path.
 */
public class WMSTPExecutorFactory {
    
    private static Logger logger=Logger.getLogger(WMSTPExecutorFactory.class.getName());
    
    /**
     * Built once when the class loads, so a later change to ServerUtil.serverHome does not move
     * the file that initialize and reinitialize read.
     */
    private static String confFile=ServerUtil.serverHome + File.separator +"conf" + File.separator + "wmstpexecutor.properties";
    
    /**
     * Maps each executor name to its executor. It is a ConcurrentHashMap, so a null name passed to
     * put, get or containsKey throws NullPointerException; the create methods catch that and
     * return false.
     */
    private static ConcurrentHashMap<String,WMSThreadPoolExecutor> executorMap=new ConcurrentHashMap<>();

    /**
     * Returns true only when every entry in the file has been parsed and registered.
     */
    public static boolean initialize()
    {
        try {
            logger.info("MG_WTPE --> Initializing WMSTPExecutorFactory");
            Properties wmstpProps=new Properties();
            // A missing file or any parse error in any entry aborts the whole load and returns
            // false, leaving earlier entries already registered.
            try (FileInputStream in = new FileInputStream(confFile)) {
                wmstpProps.load(in);
            }
            // each entry: corePoolSize,maxPoolSize,keepAliveTime,taskClass,queueSize[,isBufferedQueue]
            for(Enumeration e = wmstpProps.propertyNames(); e.hasMoreElements() ;) {
                    String name=(String) e.nextElement();
                    String[] data=wmstpProps.getProperty(name).split(",");
                    // Fields are split on bare commas and not trimmed, so "4, 10,..." makes
                    // parseInt throw on " 10" and the whole load fails. For the entry
                    // "4,10,60000,some.TaskClass,500", the executor gets core 4, max 10, a
                    // keep-alive of 60000 ms and a size of 500 on the plain-queue path.
                    int corePoolSize = Integer.parseInt(data[0]);
                    int maxPoolSize = Integer.parseInt(data[1]);
                    long keepAliveTime = Long.parseLong(data[2]);
                    // Creates the task reflectively, so the class needs an accessible no-argument
                    // constructor. A class that does not implement WmsTask ends in a
                    // ClassCastException caught below.
                    WmsTask wmstask = (WmsTask) Class.forName(data[3]).newInstance();
                    int queueSize = Integer.parseInt(data[4]);
                    boolean isBufferedQueue=false;
                    // Always false on this path, so no file entry can turn the flag on; only the
                    // nine-argument createNewExecutor can pass true.
                    boolean isAREnabled=false;
                    WMSThreadPoolExecutor wtpe;
                    if(data.length>5){
                        // Boolean.parseBoolean gives true only for "true" in any letter case; any
                        // other text, including " true" with a leading space, picks the plain
                        // queue.
                        isBufferedQueue=Boolean.parseBoolean(data[5]);
                    }
                    if(isBufferedQueue){
                        // The queue directory is appended straight after ServerUtil.dataHome with
                        // no separator added, giving dataHome + "newbqueue/wmstpe/<name>_tmp".
                        // Here queueSize sizes the BufferedQueue, and the executor is built
                        // without a thread-creation limit.
                        BufferedQueue bq=new BufferedQueue(ServerUtil.dataHome + "newbqueue"+File.separator +"wmstpe"+ File.separator + name + "_tmp",name,queueSize,isAREnabled,"wmstpe","wmstpe");
                        wtpe=new WMSThreadPoolExecutor(name, corePoolSize, maxPoolSize, keepAliveTime, TimeUnit.MILLISECONDS, bq, wmstask);
                    }else{
                        // The queue itself is unbounded. queueSize is passed to the executor as
                        // the same limit that reinitialize later resets through
                        // setThreadCreationLimit.
                        BlockingQueue bq=new LinkedBlockingQueue();
                        wtpe=new WMSThreadPoolExecutor(name, corePoolSize, maxPoolSize, keepAliveTime, TimeUnit.MILLISECONDS, queueSize, bq, wmstask);
                    }
                    // An existing name is overwritten. Calling initialize again therefore replaces
                    // each executor in the map without shutting down the one it displaces.
                    executorMap.put(name, wtpe);
            }
            logger.info("MG_WTPE --> Initialized WMSTPExecutorFactory");
            return true;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "MG_ERR --> Exception while initializing in WMSTPExecutorFactory {0}" , e.getMessage());
            return false;
        }
    }
    
    /**
     * Rereads the same file but never creates, removes or rebuilds executors. Fields 3 and 5 (task
     * class and queue type) are ignored, so those can only change on a restart. Names in the file
     * that were never registered are logged and skipped.
     */
    public static boolean reinitialize()
    {
        try {
            logger.info("Reinitializing WMSTPExecutorFactory");
            Properties wmstpProps=new Properties();
            try (FileInputStream in = new FileInputStream(confFile)) {
                wmstpProps.load(in);
            }
            for(Enumeration e = wmstpProps.propertyNames(); e.hasMoreElements() ;) {
                    String name=(String) e.nextElement();
                    String[] data=wmstpProps.getProperty(name).split(",");
                    int corePoolSize = Integer.parseInt(data[0]);
                    int maxPoolSize = Integer.parseInt(data[1]);
                    long keepAliveTime = Long.parseLong(data[2]);
                    // Field 4 is still parsed for every entry, so a malformed size aborts the pass
                    // even for a buffered executor that never uses it.
                    int queueSize = Integer.parseInt(data[4]);
                    if(!executorMap.containsKey(name)){
                        logger.info("MG_WTPE --> skipped Reinitialized WMSTPExecutorFactory because not initialized");
                        continue;
                    }
                    // Pool sizes, then keep-alive, then the thread limit are applied in turn. An
                    // exception partway through leaves this executor and earlier entries updated
                    // and later entries unchanged.
                    executorMap.get(name).setPoolSize(corePoolSize,maxPoolSize);
                    executorMap.get(name).setKeepAliveTime(keepAliveTime, TimeUnit.MILLISECONDS);
                    // Only executors on a blocking queue take the new size; a buffered queue keeps
                    // the capacity it was created with.
                    if(executorMap.get(name).isBlockingQueue()){
                        executorMap.get(name).setThreadCreationLimit(queueSize);
                    }
            }
            logger.info("MG_WTPE --> Reinitialized WMSTPExecutorFactory");
            return true;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "MG_ERR --> Exception while reinitializing in WMSTPExecutorFactory {0}" , e.getMessage());
            return false;
        }
    }
    
    /**
     * Gives a plain, unbounded queue with no AR flag by delegating through the eight-argument
     * overload, which passes -1 as bqsize.
     */
    public static boolean createNewExecutor(String name,int corePoolSize,int maxPoolSize,int keepAliveTime,WmsTask wmstask,int threadCreationLimit){
        return createNewExecutor(name,corePoolSize,maxPoolSize,keepAliveTime,wmstask,threadCreationLimit,false,false);
    }
    
    public static boolean createNewExecutor(String name,int corePoolSize,int maxPoolSize,int keepAliveTime,WmsTask wmstask,int threadCreationLimit,boolean isBufferedQueue,boolean isAREnabled){
        return createNewExecutor(name,corePoolSize,maxPoolSize,keepAliveTime,wmstask,threadCreationLimit,-1,isBufferedQueue,isAREnabled);
    }
    
    /**
     * Gives a plain queue bounded to bqsize, or an unbounded one when bqsize is -1.
     */
    public static boolean createNewExecutor(String name,int corePoolSize,int maxPoolSize,int keepAliveTime,WmsTask wmstask,int threadCreationLimit,int bqsize){
        return createNewExecutor(name, corePoolSize, maxPoolSize, keepAliveTime, wmstask, threadCreationLimit,bqsize,false, false);
    }
    
    /**
     * Uses the caller's LinkedBlockingQueue rather than building one, and offers no buffered
     * option. keepAliveTime is read as milliseconds, as in every overload.
     */
    public static boolean createNewExecutor(String name,int corePoolSize,int maxPoolSize,int keepAliveTime,WmsTask wmstask,int threadCreationLimit,LinkedBlockingQueue queue){
        try {
            executorMap.put(name, new WMSThreadPoolExecutor(name, corePoolSize, maxPoolSize, keepAliveTime, TimeUnit.MILLISECONDS, threadCreationLimit, queue, wmstask));
            logger.info("MG_WTPE --> Created new executor in WMSTPExecutorFactory");
            return true;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "MG_ERR --> Exception while creating new executor in WMSTPExecutorFactory {0}" , e.getMessage());
            return false;
        }
    }

    /**
     * The overload the others end in; it returns false instead of throwing when construction
     * fails.
     */
    public static boolean createNewExecutor(String name,int corePoolSize,int maxPoolSize,int keepAliveTime,WmsTask wmstask,int threadCreationLimit,int bqsize,boolean isBufferedQueue,boolean isAREnabled){
        try {
            WMSThreadPoolExecutor wtpe;
            if(isBufferedQueue){
                // On the buffered path, threadCreationLimit is used as the BufferedQueue capacity
                // and bqsize is ignored. The directory layout matches initialize, so a name shared
                // with a file entry maps to the same directory.
                BufferedQueue bq=new BufferedQueue(ServerUtil.dataHome + "newbqueue"+File.separator +"wmstpe"+ File.separator + name + "_tmp",name,threadCreationLimit,isAREnabled,"wmstpe","wmstpe");
                wtpe=new WMSThreadPoolExecutor(name, corePoolSize, maxPoolSize, keepAliveTime, TimeUnit.MILLISECONDS, bq, wmstask);
            }else{
                BlockingQueue bq;
                // -1 means unbounded. Any other value goes to LinkedBlockingQueue(int), which
                // rejects zero or negative sizes with IllegalArgumentException; bqsize 0 or -5
                // therefore returns false.
                if(bqsize==-1){
                    bq=new LinkedBlockingQueue();
                }else{
                    bq=new LinkedBlockingQueue(bqsize);
                }
                wtpe=new WMSThreadPoolExecutor(name, corePoolSize, maxPoolSize, keepAliveTime, TimeUnit.MILLISECONDS, threadCreationLimit, bq, wmstask);
            }
            executorMap.put(name, wtpe);
            logger.info("MG_WTPE --> Created new executor in WMSTPExecutorFactory");
            return true;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "MG_ERR --> Exception while creating new executor in WMSTPExecutorFactory {0}" , e.getMessage());
            return false;
        }
    }
    
    /**
     * Runtime counterpart of one reinitialize entry. It returns false both for an unknown name and
     * for an exception, so the two cases differ only in the log.
     */
    public static boolean updateExecutor(String name,int corePoolSize,int maxPoolSize,int keepAliveTime,int queueSize){
        try {
            if(executorMap.containsKey(name)){
                    executorMap.get(name).setPoolSize(corePoolSize,maxPoolSize);
                    executorMap.get(name).setKeepAliveTime(keepAliveTime, TimeUnit.MILLISECONDS);
                    if(executorMap.get(name).isBlockingQueue()){
                        executorMap.get(name).setThreadCreationLimit(queueSize);
                    }
                    logger.info("MG_WTPE --> updated executor in WMSTPExecutorFactory");
                    return true;
            }else{
                logger.info("MG_WTPE --> skipped updating WMSTPExecutorFactory because not initialized");
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "MG_ERR --> Exception while updating executor in WMSTPExecutorFactory {0}" , e.getMessage());
        }
        return false;
    }
    
    /**
     * Null arguments are rejected before the lookup, and an unknown name is logged and returns
     * false. True means the event was handed to the executor, not that it ran. Exceptions from
     * executor.execute are not caught here.
     */
    public static boolean execute(String name,Object event){
        if(name == null || event == null){
            throw new NullPointerException();
        }
        WMSThreadPoolExecutor executor = executorMap.get(name);
        if(executor == null){
            logger.log(Level.SEVERE, "MG_ERR --> No executor named {0} in WMSTPExecutorFactory", name);
            return false;
        }
        executor.execute(event);
        return true;
    }
    
    /**
     * Returns false only when nothing is registered. Entries stay in the map after shutdown, so
     * stats still list them and execute still finds them by name.
     */
    public static boolean shutdown(){
        logger.info("MG_WTPE --> WMSTPExecutorFactory shutdown processs started");
        if(executorMap.size()==0){
            return false;
        }
        for (Map.Entry<String,WMSThreadPoolExecutor> entry : executorMap.entrySet()) {
            entry.getValue().shutdown();
        }
        logger.info("MG_WTPE --> WMSTPExecutorFactory shutdown processs successfully completed");
        return true;
    }
    
    /**
     * Unlike the no-argument shutdown, an unknown name throws; the executor also stays registered
     * here.
     */
    public static boolean shutdown(String name) throws Exception{
        if(executorMap.containsKey(name)){
            executorMap.get(name).shutdown();
            return true;
        }else{
            throw new Exception("Invalid Executor Name");
        }
    }
    
    /**
     * Same per-executor tables as getStats(), but an empty registry gives an empty table rather
     * than a placeholder entry.
     */
    public static Hashtable<String, Hashtable<String,String>> getDetailedStats(){
        Hashtable<String, Hashtable<String,String>> threadDetails = new Hashtable< >();
        for(String name :executorMap.keySet()) {
            threadDetails.put(name,getStats(name));
        }
        return threadDetails;
    }
    
    /**
     * This and the other whole-registry getters return one entry per executor name, with the value
     * as a decimal string; an empty registry gives an empty table.
     */
    public static Hashtable<String,String> getCorePoolSize() throws Exception{
        Hashtable<String,String> ht=new Hashtable<String,String>();
        for (Map.Entry<String,WMSThreadPoolExecutor> entry : executorMap.entrySet()) {
            ht.put(entry.getKey(), Integer.toString(entry.getValue().getCorePoolSize()));
        }
        return ht;
    }
    
    public static Hashtable<String,String> getMaximumPoolSize() throws Exception {
        Hashtable<String,String> ht=new Hashtable<String,String>();
        for (Map.Entry<String,WMSThreadPoolExecutor> entry : executorMap.entrySet()) {
            ht.put(entry.getKey(), Integer.toString(entry.getValue().getMaximumPoolSize()));
        }
        return ht;
    }
    
    public static Hashtable<String,String> getLargestPoolSize() throws Exception{
        Hashtable<String,String> ht=new Hashtable<String,String>();
        for (Map.Entry<String,WMSThreadPoolExecutor> entry : executorMap.entrySet()) {
            ht.put(entry.getKey(), Integer.toString(entry.getValue().getLargestPoolSize()));
        }
        return ht;
    }
    
    public static Hashtable<String,String> getCurrentPoolSize() throws Exception{
        Hashtable<String,String> ht=new Hashtable<String,String>();
        for (Map.Entry<String,WMSThreadPoolExecutor> entry : executorMap.entrySet()) {
            ht.put(entry.getKey(), Integer.toString(entry.getValue().getCurrentPoolSize()));
        }
        return ht;
    }
    
    public static Hashtable<String,String> getActivePoolSize() throws Exception{
        Hashtable<String,String> ht=new Hashtable<String,String>();
        for (Map.Entry<String,WMSThreadPoolExecutor> entry : executorMap.entrySet()) {
            ht.put(entry.getKey(), Integer.toString(entry.getValue().getActivePoolSize()));
        }
        return ht;
    }
    
    /**
     * The per-name getters throw a plain Exception for an unknown name, where execute returns
     * false and getStats(String) returns an empty table.
     */
    public static int getActivePoolSize(String name) throws Exception{
        if(executorMap.containsKey(name)){
            return executorMap.get(name).getActivePoolSize();
        }else{
            throw new Exception("Invalid Executor Name");
        }
    }
    
    public static int getQueueSize(String name) throws Exception{
        if(executorMap.containsKey(name)){
            return executorMap.get(name).getQueueSize();
        }else{
            throw new Exception("Invalid Executor Name");
        }
    }
    
    public static int getQueueRemainingCapacity(String name) throws Exception{
        if(executorMap.containsKey(name)){
            return executorMap.get(name).getQueueRemainingCapacity();
        }else{
            throw new Exception("Invalid Executor Name");
        }
    }
    
    public static Hashtable<String,String> getQueueRemainingCapacity() throws Exception {
        Hashtable<String,String> ht=new Hashtable<String,String>();
        for (Map.Entry<String,WMSThreadPoolExecutor> entry : executorMap.entrySet()) {
            ht.put(entry.getKey(), Integer.toString(entry.getValue().getQueueRemainingCapacity()));
        }
        return ht;
    }
    
    public static Hashtable<String,String> getQueueSize() throws Exception {
        Hashtable<String,String> ht=new Hashtable<String,String>();
        for (Map.Entry<String,WMSThreadPoolExecutor> entry : executorMap.entrySet()) {
            ht.put(entry.getKey(), Integer.toString(entry.getValue().getQueueSize()));
        }
        return ht;
    }
    
    public static Hashtable<String,String> getCompletedTaskCount() throws Exception{
        Hashtable<String,String> ht=new Hashtable<String,String>();
        for (Map.Entry<String,WMSThreadPoolExecutor> entry : executorMap.entrySet()) {
            ht.put(entry.getKey(), Long.toString(entry.getValue().getCompletedTaskCount()));
        }
        return ht;
    }
    
    public static long getCompletedTaskCount(String name) throws Exception {
        if(executorMap.containsKey(name)){
            return executorMap.get(name).getCompletedTaskCount();
        }else{
            throw new Exception("Invalid Executor Name");
        }
    }
    
    public static Hashtable<String,String> getTotalTaskCount() throws Exception {
        Hashtable<String,String> ht=new Hashtable<String,String>();
        for (Map.Entry<String,WMSThreadPoolExecutor> entry : executorMap.entrySet()) {
            ht.put(entry.getKey(), Long.toString(entry.getValue().getTotalTaskCount()));
        }
        return ht;
    }
    
    public static long getTotalTaskCount(String name) throws Exception {
        if(executorMap.containsKey(name)){
            return executorMap.get(name).getTotalTaskCount();
        }else{
            throw new Exception("Invalid Executor Name");
        }
    }
    /**
     * With no executors, the result holds a single "result" key mapped to a status message.
     * Callers therefore need to check for that key before treating entries as executor names.
     */
    public static Hashtable<String,Hashtable<String, String>> getStats() {
        Hashtable<String,Hashtable<String, String>> returnHash = new Hashtable<String,Hashtable<String, String>>();
        if(executorMap.size()==0){
            Hashtable<String, String> ht=new Hashtable();
            ht.put("status", "No data Available");
            returnHash.put("result", ht);
        }
        for(String name :executorMap.keySet()) {
            returnHash.put(name,getStats(name));
        }
        return returnHash;
    }
    
    /**
     * An unknown name yields an empty table rather than an exception.
     */
    public static Hashtable<String, String> getStats(String name){
        Hashtable<String,String> table = new Hashtable<String, String>();
        WMSThreadPoolExecutor executor=executorMap.get(name);
        if(executor!=null){
                // Active and current counts are read once and reused, so WaitingThreadSize uses
                // the same two readings that are reported. For example, 8 current and 5 active
                // gives 3 waiting.
                int activePoolSize=executor.getActivePoolSize(),currentPoolSize=executor.getCurrentPoolSize();
                table.put("CorePoolSize",Integer.toString(executor.getCorePoolSize()));
                table.put("MaxPoolSize",Integer.toString(executor.getMaximumPoolSize()));
                table.put("KeepAliveTime",Long.toString(executor.getKeepAliveTime(TimeUnit.MILLISECONDS))+" ms");
                table.put("CompletedTaskCount",Long.toString(executor.getCompletedTaskCount()));
                table.put("ActivePoolSize",Integer.toString(activePoolSize));
                table.put("LargestPoolSize",Integer.toString(executor.getLargestPoolSize()));
                table.put("LargestActivePoolSize",Integer.toString(executor.getLargestActivePoolSize()));
                table.put("CurrentPoolSize",Integer.toString(currentPoolSize));
                table.put("WaitingThreadSize",Integer.toString(currentPoolSize-activePoolSize));
                // A null blocking queue marks an executor built on a BufferedQueue. Each table
                // therefore carries exactly one of the two queue-size keys, and that key shows
                // which queue the executor uses.
                if(executor.getBlockingQueue()!=null){
                    table.put("BlockingQueueSize",Integer.toString(executor.getBlockingQueue().size()));
                }else{
                    table.put("BufferedQueueSize",Integer.toString(executor.getBufferedQueue().size()));
                }
        }
        return table;
    }
    
}
