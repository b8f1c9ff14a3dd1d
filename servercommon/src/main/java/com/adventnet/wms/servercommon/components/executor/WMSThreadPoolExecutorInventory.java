package com.adventnet.wms.servercommon.components.executor;

import com.adventnet.wms.servercommon.components.queue.BufferedQueue;

import java.util.Hashtable;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * This Class is used to manage (track modification) the number of threads pools of WMS server.
 */
public class WMSThreadPoolExecutorInventory {
    /**
     * Registry of live executors keyed by name, shared by every static method here; a name maps to
     * one executor at a time.
     */
    private static ConcurrentHashMap<String, WMSThreadPoolExecutor> EXECUTOR_LIST = new ConcurrentHashMap<String, WMSThreadPoolExecutor>();

    /**
     * First registration wins: a duplicate name returns false and leaves the existing executor in
     * place, so callers must check the result before assuming theirs is tracked.
     */
    protected static boolean register( String name, WMSThreadPoolExecutor executor) {
        if (!( EXECUTOR_LIST.containsKey(name))) {
            EXECUTOR_LIST.put(name, executor);
            return true;
        }
        return false;
    }
    /**
     * Used to set the Core &Maximum Pool Size of the already spawned thread pool
     */
    public static boolean setPoolSize(String name, int corePoolSize, int maximumPoolSize){
        if (( EXECUTOR_LIST.containsKey(name))) {
            EXECUTOR_LIST.get(name).setPoolSize(corePoolSize,  maximumPoolSize);  
            return true;
        }
        return false;
    }
    
    /**
     * Used to set the Core Pool Size of the already spawned thread pool
     */
    public static boolean setCorePoolSize(String name, int corePoolSize){
        if (( EXECUTOR_LIST.containsKey(name))) {
            EXECUTOR_LIST.get(name).setCorePoolSize(corePoolSize);  
            return true;
        }
        return false;
    }
    /**
     * Used to set the Maximum Pool Size of the already spawned thread pool
     */
    public static boolean setMaximumPoolSize(String name, int maximumPoolSize){
        if (( EXECUTOR_LIST.containsKey(name))) {
            EXECUTOR_LIST.get(name).setMaximumPoolSize(maximumPoolSize);  
            return true;
        }
        return false;
    }
    
    /**
     * Used to set the Keep Alive Time (in the given time unit) of the already spawned thread pool
     */
    public static boolean setKeepAliveTime(String name, long keepAliveTime, TimeUnit timeUnit){
        if (( EXECUTOR_LIST.containsKey(name))) {
            EXECUTOR_LIST.get(name).setKeepAliveTime(keepAliveTime, timeUnit);
            return true;
        }
        return false;
    }

    /**
     * Used to get the all the operation details from a Executor in Hashtable  format.
     */
    public static Hashtable<String, String> getStats(String name) {
        // An unknown name yields an empty table rather than an exception.
        Hashtable<String, String> statsTable = new Hashtable<String, String>();
        WMSThreadPoolExecutor exec = EXECUTOR_LIST.get(name);        
        if (exec != null) {
            // Active and current counts are read once each and reused, so the derived waiting
            // count matches the values reported beside it.
            int activePoolSize = exec.getActivePoolSize();
            int currentPoolSize = exec.getCurrentPoolSize();
            statsTable.put("CorePoolSize", Integer.toString(exec.getCorePoolSize()));
            statsTable.put("MaxPoolSize", Integer.toString(exec.getMaximumPoolSize()));
            statsTable.put("KeepAliveTime", Long.toString(exec.getKeepAliveTime(TimeUnit.MILLISECONDS))+" ms");
            statsTable.put("CompletedTaskCount", Long.toString(exec.getCompletedTaskCount()));
            statsTable.put("ActivePoolSize", Integer.toString(activePoolSize));
            statsTable.put("LargestPoolSize", Integer.toString(exec.getLargestPoolSize()));
            statsTable.put("LargestActivePoolSize", Integer.toString(exec.getLargestActivePoolSize()));
            statsTable.put("CurrentPoolSize", Integer.toString(currentPoolSize));
            // Idle threads are the pool threads not running a task, e.g. a current size of 10 with
            // 4 active gives 6.
            statsTable.put("WaitingThreadSize", Integer.toString((currentPoolSize-activePoolSize)));
            // Only one queue size is reported: BlockingQueueSize when a blocking queue is present,
            // otherwise BufferedQueueSize, so consumers must accept either key.
            if( exec.getBlockingQueue() != null){
                statsTable.put("BlockingQueueSize", Integer.toString(exec.getBlockingQueue().size()));
            }else{
                statsTable.put("BufferedQueueSize", Integer.toString(exec.getBufferedQueue().size()));
            }
        }
        return statsTable;        
    }
    
    /**
     * used get the all the thread stats from all registered Executors in Hashtable<Hashtable<String,String>> format,
     * resetting the largest pool sizes afterwards.
     */
    public static Hashtable<String, Hashtable<String, String>> getThreadStats(){
        Hashtable<String, Hashtable<String, String>> threads = new Hashtable<String, Hashtable<String, String>>();
        Hashtable<String, String> thread;
        WMSThreadPoolExecutor executor;
        for( Map.Entry<String, WMSThreadPoolExecutor> obj: EXECUTOR_LIST.entrySet()){
            thread = new Hashtable<String, String>();
            executor = obj.getValue();
            thread.put("CorePoolSize", Integer.toString(executor.getCorePoolSize()) );
            thread.put("MaxPoolSize", Integer.toString(executor.getMaximumPoolSize()) );
            thread.put("LargestPoolSize", Integer.toString(executor.getLargestPoolSize()));
            thread.put("LargestActivePoolSize", Integer.toString(executor.getLargestActivePoolSize()));
            // The values are stored before the reset below, so the reported peaks are the ones
            // from before this call.
            threads.put(obj.getKey(), thread);
            executor.resetLargestActivePoolSize();
            executor.resetLargestPoolSize();
        }
        return threads;
    }
    /**
     * used get the non-empty queue sizes from all registered Executors in Hashtable<String,String> format.
     */
    public static Hashtable<String, String> getBQStats(){
        Hashtable<String, String> blockingQueueSize = new Hashtable<String, String>();
        WMSThreadPoolExecutor executor;
        int size = 0;
        for( Map.Entry<String, WMSThreadPoolExecutor> obj: EXECUTOR_LIST.entrySet()){
            size = 0;
            executor = obj.getValue();
            // The buffered queue is checked first, and the blocking queue is used only when there
            // is no buffered queue.
            BufferedQueue bBQ = executor.getBufferedQueue();
            if( bBQ != null ){
                size = bBQ.size();
            }else{
                BlockingQueue blockingQueue = executor.getBlockingQueue();
                if( blockingQueue != null){
                    size = blockingQueue.size();
                }
            }
            if(size > 0){
                blockingQueueSize.put(obj.getKey(),Integer.toString(size));
            }
        }
        return blockingQueueSize;
    }
    /**
     * Used to get the executor Core Pool size.
     */
    public static int getCorePoolSize(String name) throws Exception {
        if( EXECUTOR_LIST.containsKey(name)){
        	return EXECUTOR_LIST.get(name).getCorePoolSize();
        }else{
            throw new Exception("Invalid Executor Name");            
        }        
    }

     /**
      * Used to get the executor Maximum Pool size.
      */
    public static int getMaximumPoolSize(String name) throws Exception {
        if( EXECUTOR_LIST.containsKey(name)){
        	return EXECUTOR_LIST.get(name).getMaximumPoolSize();
        }else{
            throw new Exception("Invalid Executor Name");
        }        
    }
    /**
     * Used to get the executor Largest Pool size.
     */
    public static int getLargestPoolSize(String name) throws Exception {
        if( EXECUTOR_LIST.containsKey(name)){
            return EXECUTOR_LIST.get(name).getLargestPoolSize();
        }else{
            throw new Exception("Invalid Executor Name");
        }        
    }
    /**
     * Used to get the current Pool size of the Executor.
     */
    public static int getCurrentPoolSize(String name) throws Exception {
        if( EXECUTOR_LIST.containsKey(name)){
            return EXECUTOR_LIST.get(name).getCurrentPoolSize();
        }else{
            throw new Exception("Invalid Executor Name");
        }        
    }
    
    /**
     * Used to get the Remaining Queue Size of the Queue in Executor. 
     */
    public static int getQueueRemainingCapacity(String name) throws Exception {
        if( EXECUTOR_LIST.containsKey(name)){
            return EXECUTOR_LIST.get(name).getQueueRemainingCapacity();
        }else{
            throw new Exception("Invalid Executor Name");
        }        
    }
    
    /**
     * Used to get the Queue size of the Executor
     */
    public static int getQueueSize(String name) throws Exception {
        if( EXECUTOR_LIST.containsKey(name)){
            return EXECUTOR_LIST.get(name).getQueueSize();
        }else{
            throw new Exception("Invalid Executor Name");
        }        
    }
    /**
     * Used to get the Executor Completed Task count
     */
    public static long getCompletedTaskCount(String name) throws Exception {
        if( EXECUTOR_LIST.containsKey(name)){
            return EXECUTOR_LIST.get(name).getCompletedTaskCount();
        }else{
            throw new Exception("Invalid Executor Name");
        }        
    }
    
    /**
     * Used to Pause the Executor
     */
    public static void pause(String name) throws Exception{
        if( EXECUTOR_LIST.containsKey(name)){
            // Asynchronous pause: this returns without waiting for running tasks to stop.
            EXECUTOR_LIST.get(name).pauseAsync();
        }else{
            throw new Exception("Invalid Executor Name");
        }         
    }
    /**
     * Used to play the Executor
     */
    public static void play(String name) throws Exception{
        if( EXECUTOR_LIST.containsKey(name)){
            EXECUTOR_LIST.get(name).play();
        }else{
            throw new Exception("Invalid Executor Name");
        }       
    }
    
    /**
     * Returns false when the name was not registered, leaving the registry unchanged.
     */
    protected static boolean remove( String name){
        if( EXECUTOR_LIST.containsKey(name) ){
            EXECUTOR_LIST.remove(name);
            return true;
        }
        return false;        
    }
    /**
     * Used to get the Details of Blocked Task that are present in Queue of Executor
     */
    protected static Hashtable<String, String> getBacklogStats() throws Exception{
        Hashtable<String, String> returnHash = new Hashtable<String, String>();
        // The "result" key marks the no-backlog case, both when no executor is registered and when
        // every queue is empty.
        if( EXECUTOR_LIST.size() == 0) {
            returnHash.put("result", "No Backlog Present");
        } else {
        Set<Entry<String, WMSThreadPoolExecutor>> entrys = EXECUTOR_LIST.entrySet();
        for (Map.Entry<String, WMSThreadPoolExecutor> entry : entrys) {
            String name = entry.getKey();
            // Goes through the checked getter, so an executor removed between iteration and lookup
            // surfaces as an Exception from this method.
            int qs = getQueueSize(name);
            // Only executors with queued tasks are listed, keyed by executor name with the queue
            // size as text.
            if (qs != 0) {
                returnHash.put(name, Integer.toString(qs));
            }
        }
        //Checking whether queue size is zero, if so updating result
        if(returnHash.size() == 0){
            returnHash.put("result", "No Backlog Present");
        }
        }
        
        return returnHash;
    }
    /**
     * Used to get the Overall information about Executors
     */
    protected static Hashtable<String, String> getStats() {
        Hashtable<String, String> returnHash = new Hashtable<String, String>();
        // With no executors only the "result" entry is added; the loop below then adds nothing.
        if( EXECUTOR_LIST.size() == 0) {
            returnHash.put("result", "No data Available");
        } 
        Set<Entry<String, WMSThreadPoolExecutor>> entrys = EXECUTOR_LIST.entrySet();
        for (Map.Entry<String, WMSThreadPoolExecutor> entry : entrys) {
            // Each value is the executor's own toString, so the text format depends entirely on
            // WMSThreadPoolExecutor.
            returnHash.put(entry.getKey(), entry.getValue().toString());
        }
        return returnHash;
    }
    /**
     * Used to get the operational details of the Executors
     */
    protected static Hashtable<String, String> getOverAllStats() throws Exception {
        Hashtable<String, String> returnHash = new Hashtable<String, String>();
        if( EXECUTOR_LIST.size() == 0) {
            returnHash.put("result", "No data Available");
        }else{
            // Running totals across every registered executor; all are int except the
            // completed-task total, which is long.
            int tcs=0, tms=0, tqs=0, tblqs=0, tbfqs=0 ,acount = 0;
            long pcount = 0;
            Set<Entry<String, WMSThreadPoolExecutor>> entrys = EXECUTOR_LIST.entrySet();
            for (Map.Entry<String, WMSThreadPoolExecutor> entry : entrys) {
                String name = entry.getKey();
                tcs += getCorePoolSize(name);
                tms += getMaximumPoolSize(name);
                tqs += getQueueSize(name);            
                // Each executor contributes its queue size to exactly one of the blocking or
                // buffered totals, chosen by isBlockingQueue.
                if( entry.getValue().isBlockingQueue() ){
                        tblqs += entry.getValue().getBlockingQueue().size();
                }else{
                        tbfqs += entry.getValue().getBufferedQueue().size();
                }
                acount += entry.getValue().getActivePoolSize();
                // The long completed count is accumulated into a long total.
                pcount += getCompletedTaskCount(name);
            }
            // Labels and values are matched by position, so both arrays must keep the same order
            // and length.
            String[] details = { "TotalCorePoolSize", "TotalMaximumPoolSize",//No I18N
                    "TotalQueueSize", "TotalBlockingqueue", "TotalBufferedqueue",//No I18N
                    "TotalActiveCount" ,"TotalProcessedCount"};//No I18N
            long[] data = { tcs, tms, tqs, tblqs, tbfqs, acount, pcount };
            for( int i = 0; i < details.length; i++ ){
                returnHash.put(details[i], Long.toString(data[i]));
            }            
        }
        
        return returnHash;
    }
}
