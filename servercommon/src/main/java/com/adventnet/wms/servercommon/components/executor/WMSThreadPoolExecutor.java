/*
 * Runs events from one queue, either a BufferedQueue or a java.util.concurrent BlockingQueue
 * chosen by the constructor, through one shared WmsTask on Worker threads that are started on
 * demand. execute enqueues each event and then calls addWorker. It starts a core worker while the
 * pool is below corePoolSize, or a non-core worker once the queue length reaches
 * threadCreationLimit and the pool is below maximumPoolSize. Workers loop on the queue and update
 * the active and completed counters; a non-core worker leaves when its timed poll returns nothing.
 * mainLock guards the worker sets and the id pool, while pool sizes are atomic counters read
 * without it.
 */
package com.adventnet.wms.servercommon.components.executor;

import com.adventnet.wms.servercommon.components.queue.BufferedQueue;
import com.adventnet.wms.servercommon.dc.DC;
import com.adventnet.wms.servercommon.stats.influx.StatsDB;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * WMSThreadPoolExecutor.. Worker threads are activated as follows:
 *  1. If the number of threads are below the core pool size, a new
 *     worker thread is created for every pending task added to the queue
 *  2. If the number of threads are below max pool size, and the queue size
 *     is more than the 'thread creation limit' a new worker will be created.
 *  3. Inactive worker threads (above the core pool size) will be terminated after keepaliveTime 
 * */
public class WMSThreadPoolExecutor{
	private Logger logger = Logger.getLogger(WMSThreadPoolExecutor.class.getName());
	
	private final String name;
	// constants
	private final Boolean isBlockingQueue;
	/**
	 * Exactly one of these two queues is non-null, and isBlockingQueue decides which one every
	 * method touches.
	 */
	private final BufferedQueue workQueue;
	private final BlockingQueue workBlockingQueue;
	private final ReentrantLock mainLock =new ReentrantLock();
	
	/**
	 * A worker can move between these two sets when setCorePoolSize promotes or demotes it.
	 */
	private final HashSet<Worker> coreWorkers = new LinkedHashSet<Worker>();
	private final HashSet<Worker> nonCoreWorkers = new LinkedHashSet<Worker>();
	/**
	 * Ids for non-core workers, kept sorted so addWorker takes the smallest free one. initialize
	 * fills it with corePoolSize+1 through maximumPoolSize; for example, core 2 and max 5 gives
	 * {3, 4, 5}.
	 */
	private final SortedSet<Integer> freeWorkerIds = new TreeSet<Integer>();
	
	/**
	 * High-water marks, updated without mainLock and reset by the protected reset methods.
	 */
	private int largestPoolSize = 0;
	private int largestActivePoolSize = 0;
    
	/**
	 * currentPoolSize counts started workers that have not yet left run(); activePoolSize counts
	 * those currently inside handler.handle.
	 */
	private AtomicInteger currentPoolSize = new AtomicInteger();
	private AtomicInteger activePoolSize = new AtomicInteger();
	private AtomicLong completedTaskCount = new AtomicLong();
	
	/**
	 * Held in milliseconds; workers read it on every timed poll, so setKeepAliveTime also affects
	 * workers that are already running.
	 */
	private volatile long keepAliveTime;
	private boolean isShutDown=false;

	private volatile int corePoolSize;
	private volatile int maximumPoolSize;
	/**
	 * Queue length at which execute starts a non-core worker. The constructors and the setter keep
	 * it between 1 and corePoolSize.
	 */
	private int threadCreationLimit;
    
	private WmsTask  wmstask;
	private String state= "Running";
	/**
	 * Workers check isPaused at the top of each loop pass and park on pauseCondition until play()
	 * signals.
	 */
	private boolean isPaused = false;
	private boolean isStatsNeeded = false;
	private ReentrantLock pauseLock = new ReentrantLock();
	private Condition pauseCondition = pauseLock.newCondition();
	
	
	/**
	* Constructor for using Buffered Queue.
	*/
   public WMSThreadPoolExecutor(String name, int corePoolSize,int maximumPoolSize, 
                           long keepAliveTime, TimeUnit unit, BufferedQueue workQueue,WmsTask wmstask){
    // Passes maximumPoolSize as threadCreationLimit, which the next constructor clamps to
    // corePoolSize, so by default a non-core worker starts once the queue holds corePoolSize
    // events.
    this(name, corePoolSize, maximumPoolSize, keepAliveTime, unit, maximumPoolSize, workQueue, wmstask);
   }
   
   /**
	* Constructor for using Buffered Queue.
	*/
   public WMSThreadPoolExecutor(String name, int corePoolSize, int maximumPoolSize, 
                           long keepAliveTime, TimeUnit unit, 
                           int threadCreationLimit,BufferedQueue workQueue, WmsTask wmstask) {
       
       if (corePoolSize < 0 || maximumPoolSize <= 0 || maximumPoolSize < corePoolSize || keepAliveTime < 0)
           throw new IllegalArgumentException();
       
       if (workQueue == null || wmstask == null)
           throw new NullPointerException();
       
       // Clamps the limit; with core 4 a limit of 10 becomes 4, and with core 0 the limit becomes
       // 0 and then 1 below.
       if(corePoolSize < threadCreationLimit){
    	   threadCreationLimit = corePoolSize;
       }
       
       if(threadCreationLimit <= 0 ){
    	   threadCreationLimit =1;
       }
       // The unused queue field is final and must still be assigned, so it is set to null.
       workBlockingQueue=null;
       
       this.name = name;
       this.corePoolSize = corePoolSize;
       this.maximumPoolSize = maximumPoolSize;
       this.workQueue = workQueue;
       this.isBlockingQueue = false;
       this.keepAliveTime = unit.toMillis(keepAliveTime);
       this.wmstask = wmstask;
       this.threadCreationLimit = threadCreationLimit;
       // Stats go to StatsDB only when DC reports a server type at construction time.
       if(DC.getServertype()!=null) {isStatsNeeded=true;}
       // A duplicate name is only logged, and construction continues.
       if(! WMSThreadPoolExecutorInventory.register(name, this))
    	   logger.info("VS -->  Executor Name is duplicated name - "+name);
       // Must run last, because it reads the sizes and the queue assigned above.
       initialize();
    }
   
   /**
	* Constructor for using Blocking Queue.
	*/
   public WMSThreadPoolExecutor(String name, int corePoolSize,int maximumPoolSize, 
                           long keepAliveTime, TimeUnit unit, BlockingQueue workBlockingQueue,WmsTask wmstask){
    // Same defaulting of threadCreationLimit as the BufferedQueue constructor.
    this(name, corePoolSize, maximumPoolSize, keepAliveTime, unit, maximumPoolSize, workBlockingQueue, wmstask);
   }
   
   /**
	* Constructor for using Blocking Queue.
	*/
   public WMSThreadPoolExecutor(String name, int corePoolSize, int maximumPoolSize, 
                           long keepAliveTime, TimeUnit unit, 
                           int threadCreationLimit,BlockingQueue workBlockingQueue, WmsTask wmstask) {
       
       if (corePoolSize < 0 || maximumPoolSize <= 0 || maximumPoolSize < corePoolSize || keepAliveTime < 0)
           throw new IllegalArgumentException();
       
       if (workBlockingQueue == null || wmstask == null)
           throw new NullPointerException();
       
       if(corePoolSize < threadCreationLimit){
    	   threadCreationLimit = corePoolSize;
       }
       
       if(threadCreationLimit <= 0 ){
    	   threadCreationLimit =1;
       }
       workQueue=null;
       
       this.name = name;
       this.isBlockingQueue = true;
       this.corePoolSize = corePoolSize;
       this.maximumPoolSize = maximumPoolSize;
       this.workBlockingQueue = workBlockingQueue;
       this.keepAliveTime = unit.toMillis(keepAliveTime);
       this.wmstask = wmstask;
       this.threadCreationLimit = threadCreationLimit;
       if(DC.getServertype()!=null) {isStatsNeeded=true;}
       if(! WMSThreadPoolExecutorInventory.register(name, this))
    	   logger.info("VS -->  Executor Name is duplicated name - "+name);
       
       // initialize starts no workers for a blocking queue, so the first execute call starts them.
       initialize();
    }
    
    
    
    /**
     * @deprecated : Worker thread will be started by demand. When necessary (when the buffered queue
     *  is not empty), worker threads are started in {@link #initialize() initialize} method.
     */
    @Deprecated
    public void start(){ 
    	//no event driving thread. worker threads will be started by demand.
    }
    
    /**
     * If a buffered queue already holds events, starts one worker per queued event,
     * core workers first, up to maximumPoolSize workers in total.
     */
    private void initialize(){
    	// Refills the non-core id range for the current sizes.
    	freeWorkerIds.clear();
    	for (int i = corePoolSize+1; i <= maximumPoolSize; i++) {
    		freeWorkerIds.add(i);
    	}
    	
    	// Only a BufferedQueue that already holds events gets workers here.
    	if(!isBlockingQueue && !workQueue.isEmpty()){
    		int queueSize = workQueue.size();
    		// With core 2 and max 5: a queue of 1 starts 1 core worker, a queue of 3 starts 2 core
    		// and 1 non-core, and a queue of 7 starts 2 core and 3 non-core.
    		if(queueSize < corePoolSize){
    			for (int i = 0; i < queueSize; i++) {
    				addWorker(true);
    			}
    		}else if (queueSize < maximumPoolSize){
    			for (int i = 0; i < corePoolSize; i++) {
    				addWorker(true);
    			}
    			for (int i = corePoolSize; i < queueSize; i++) {
    				addWorker(false);
    			}
    		}else{
    			for (int i = 0; i < corePoolSize; i++) {
    				addWorker(true);
    			}
    			for (int i = corePoolSize; i < maximumPoolSize; i++) {
    				addWorker(false);
    			}
    		}
    	}
        isShutDown=false;
        logger.info("NSTPE--> Pool="+ name+" started sucessfully. CurrentPoolSize="+ currentPoolSize.get()+" CorePoolSize="+corePoolSize+" MaxPoolSize="+maximumPoolSize);
    }
    
    /**
     * Enqueues the event and then starts at most one worker, following the rules in the class
     * comment.
     */
    public void execute(Object event){
    	//null events are rejected
    	if (event == null) { throw new NullPointerException(); }
    	
    	// The event is queued even after shutdown; only the worker start is skipped below.
    	if(isBlockingQueue){workBlockingQueue.add(event);}
    	else{workQueue.add(event);}
    	
    	if(isStatsNeeded){StatsDB.addData("tpeinstats", DC.getServertype(), DC.getCluster(), name, 1);}
       if(isShutDown)
    	   return;
       
       if( isBlockingQueue ){
    	   // Example with core 2, max 4 and limit 2: with 2 workers running, a queue of 1 adds
    	   // nobody and a queue of 2 adds a non-core worker.
    	   if(currentPoolSize.get() < corePoolSize ){
    		   addWorker(true);
    	   }else if(workBlockingQueue.size() >= threadCreationLimit && currentPoolSize.get() < maximumPoolSize){
    		   addWorker(false);
    	   }
       }else{
    	   if(currentPoolSize.get() < corePoolSize ){
    		   addWorker(true);
    	   }else if(workQueue.size() >= threadCreationLimit && currentPoolSize.get() < maximumPoolSize){
    		   addWorker(false);
    	   }
       }
    }
    
    /**
     * Returns false, if this TPE is initialized with Buffered Queue. True if the TPE is initialized with Blocking Queue. 
     * */
    public boolean isBlockingQueue() {		return isBlockingQueue;	}

    /**
     * Returns the number of active running threads
     * */
    public int getActivePoolSize(){ return activePoolSize.get();}
    
    /**
     * Same clamp as the constructors: with core 3, a request of 8 becomes 3 and a request of 0
     * becomes 1.
     */
    public void setThreadCreationLimit(int threadCreationLimit){
    	if(corePoolSize < threadCreationLimit){
    		threadCreationLimit = corePoolSize;
    	}
    	if(threadCreationLimit <= 0 ){
    		threadCreationLimit =1;
    	}
    	this.threadCreationLimit = threadCreationLimit;
    }
    
    /**
     * A BufferedQueue reports no capacity here, so -1 is returned for it.
     */
    public int getQueueRemainingCapacity(){
    	if(isBlockingQueue){
    		return workBlockingQueue.remainingCapacity();
    	}else{
    		return -1;
    	}
    }
    
    public int getQueueSize() {
       if(isBlockingQueue){
    	   return workBlockingQueue.size();
       }else{
    	   return workQueue.size();
       }
   }
    
    public int getThreadCreationLimit(){
    	return threadCreationLimit;
    }
    
    public int getCurrentPoolSize(){
    	return currentPoolSize.get();
    }
    
    /**
     * Completed plus queued events; events being handled right now are counted in neither.
     */
    public long getTotalTaskCount() {
    	if(isBlockingQueue){ return getCompletedTaskCount() + workBlockingQueue.size();}
    	else{ return getCompletedTaskCount() + workQueue.size();}
    }

    public long getCompletedTaskCount() { return  completedTaskCount.get(); }
    
    public int getCorePoolSize() { return this.corePoolSize;}
    
    public long getKeepAliveTime(TimeUnit unit) {
    	return unit.convert(keepAliveTime, TimeUnit.MILLISECONDS);
    }
    
    public int getLargestPoolSize() { return largestPoolSize; }
    
    public int getLargestActivePoolSize() { return largestActivePoolSize; }
    
    /**
     * Resets the largest pool size to be equal to the current pool size. 
     */
    protected void resetLargestPoolSize() { this.largestPoolSize = currentPoolSize.get(); }
    
    protected void resetLargestActivePoolSize() { this.largestActivePoolSize = activePoolSize.get(); }

    public int  getMaximumPoolSize(){ return this.maximumPoolSize;}
    
    public BufferedQueue getBufferedQueue() { return workQueue;}
    
    public BlockingQueue getBlockingQueue() {return workBlockingQueue;}
    
    /**
     * Repeats addWorker(true) until it refuses, that is until currentPoolSize reaches
     * corePoolSize, and returns how many workers started (0 if the pool was already full).
     */
    public int prestartAllCoreThreads() {
    	int n = 0;
    	while (addWorker(true)) { n++; }
    	return n;
    }
    
    public String toString(){
    	// workQueue or workBlockingQueue can't be null at any point of time either in Constructor or in Caller
    	if(isBlockingQueue){
    		return super.toString()+"[" +state+", pool size = " + currentPoolSize.get() 
    				+ ", active threads = " + activePoolSize.get() + ", queued tasks = " +  workBlockingQueue.size() + ", completed tasks = "
    				+ completedTaskCount.get() +"]";
    	}else{
    		return super.toString()+"[" +state+", pool size = " + currentPoolSize.get() 
    				+ ", active threads = " + activePoolSize.get() + ", queued tasks = " +  workQueue.size() + ", completed tasks = "
    				+ completedTaskCount.get() +"]";
    	}
    }
    
    
    //run time changes
    public synchronized void setPoolSize(int corePoolSize, int maxPoolSize) {
    	if (corePoolSize < 0  || maxPoolSize <= 0 || maxPoolSize < corePoolSize || keepAliveTime < 0)
    		throw new IllegalArgumentException();
    	
    	// Orders the calls so that each setter's own check passes. For core 4 and max 8 changed to
    	// (1, 2), the core is lowered first; for core 2 and max 4 changed to (6, 10), the max is
    	// raised first.
    	if(maxPoolSize < this.corePoolSize){
    		setCorePoolSize(corePoolSize);
    		setMaximumPoolSize(maxPoolSize);
    	}else{
    		setMaximumPoolSize(maxPoolSize);
    		setCorePoolSize(corePoolSize);
    	}
    	
    }
	
	/**
	 * After shutdown, size changes are ignored without an error.
	 */
	public synchronized void setCorePoolSize(int corePoolSize){
		if (isShutDown)
			return;
		
		try{
			mainLock.lock();
			if (corePoolSize > maximumPoolSize || corePoolSize < 0) {
				throw new  IllegalArgumentException();
			}
			
			// A positive delta only promotes existing non-core workers, up to delta of them; it
			// starts no new threads, and later execute calls add any missing core workers.
			int delta = corePoolSize - this.corePoolSize ;
			this.corePoolSize=corePoolSize;
			if(delta > 0){
				if(!nonCoreWorkers.isEmpty()){
					Iterator<Worker> iterator = nonCoreWorkers.iterator();
					while (iterator.hasNext()) { //take W from nonCoreThreds and make it core thread
						Worker worker = iterator.next();
						// The promoted worker keeps its index and switches to the untimed queue
						// call on its next loop pass.
						worker.setasCore();
						coreWorkers.add(worker);
						iterator.remove();
						if(--delta == 0) break;
					}
				}
			}else if(delta < 0){
				// Demotes up to -delta core workers. The interrupt wakes one blocked in take(), so
				// on its next pass it uses the timed poll and can leave after keepAliveTime.
				Iterator<Worker> iterator = coreWorkers.iterator();
				while (iterator.hasNext()) { 
					Worker worker = iterator.next();
					worker.removeAsCore();
					worker.interrupt();
					iterator.remove();
					nonCoreWorkers.add(worker);
					
					if(++delta == 0) break;
				}
			}
			
		}finally{
			mainLock.unlock();
		}
		
		// Unlike setThreadCreationLimit, this raises the limit to the new core size (limit 2 with
		// new core 5 gives 5). It does not lower the limit when core shrinks, except that core 0
		// sets it to 1.
		if(corePoolSize > threadCreationLimit)
			threadCreationLimit =  corePoolSize;
		if(corePoolSize == 0 ){
			threadCreationLimit=1;
		}
		
	}
	

	public synchronized void setMaximumPoolSize(int maximumPoolSize) {
		if (isShutDown)
			return;
		
		int delta = 0;
		try{
			mainLock.lock();
			if (corePoolSize > maximumPoolSize || maximumPoolSize < 1){
				throw new  IllegalArgumentException();
			}
			
			delta = maximumPoolSize - this.maximumPoolSize;
			// When shrinking, as many non-core workers as exceed the new maximum are told to stop.
			// They leave after their current wait or task finishes.
			if(delta < 0 ){
				// Only non-core workers are stopped; if there are fewer of them than the excess,
				// the loop ends when the set runs out.
				if( currentPoolSize.get() > maximumPoolSize ){
					int excess = currentPoolSize.get() - maximumPoolSize;
					for (Worker worker : nonCoreWorkers) {
						worker.shutdown();
						worker.interrupt();
						if(--excess == 0) break;
					}
				}
			}else if(delta != 0){
				// Growing adds the ids above the old maximum; for example, going from 5 to 7 adds
				// 6 and 7.
				for (int i = 1; i <=delta; i++) {
					freeWorkerIds.add(i+this.maximumPoolSize);
				}
			}
			
			this.maximumPoolSize=maximumPoolSize;
		}finally{
			mainLock.unlock();
		}
		
		// Runs after the lock is released. A negative delta skips it, and each addWorker(false)
		// may still refuse once the pool is full.
		for (int i = 0; i<delta; i++) {
			addWorker(false);
		}

	}

	public  void setKeepAliveTime(long time, TimeUnit unit) {
		if (isShutDown)
			return;
		this.keepAliveTime = unit.toMillis(time);
	}
    
	
    /**
     * Sets isShutDown first so execute stops starting workers, then tells every worker to stop and
     * interrupts it. It waits in 50 ms steps until two reads in a row show no active task, then
     * unregisters the executor. A second call returns false.
     */
    public boolean shutdown(){
    	if (isShutDown)  { return false;}
    	isShutDown = true;
    	
    	try{
    		mainLock.lock();
    		state ="Shutting down";
    		for (Worker worker : coreWorkers) {
    			worker.shutdown();
    			worker.interrupt();
    		}
    		for (Worker worker : nonCoreWorkers) {
    			worker.shutdown();
    			worker.interrupt();
    		}
    		
    		// Two zero readings 50 ms apart are needed, so a worker that has just taken an event
    		// has time to raise the active count.
    		while (true) {
    			try {Thread.sleep(50);} catch (InterruptedException e) {logger.fine("VS_ERR --> InterruptedException while ShuttingDown "+ name);}
    			if(activePoolSize.get() == 0){
    				try {Thread.sleep(50);} catch (InterruptedException e) {logger.fine("VS_ERR --> InterruptedException while ShuttingDown "+ name);}
    				if(activePoolSize.get() == 0){
    					state ="Terminated";
    					break;
    				}
    			}
    		} 
    	}finally{
    		mainLock.unlock();
    	}
		WMSThreadPoolExecutorInventory.remove(name);
    	return true;
    }
    
    
    /**
     * Waits in 100 ms steps for the queue to empty, then stops the workers in the same way as
     * shutdown and returns true; it returns false if the executor was already shut down.
     */
    public boolean  drain(){
    	if (isShutDown)  
    		return false;
    	
    	state ="Draining";
    	if(isBlockingQueue){
    		while(true){
    			if(workBlockingQueue.isEmpty()){break;}
    			try {Thread.sleep(100);} catch (InterruptedException e) { logger.fine("VS_ERR --> InterruptedException while ShuttingDown "+ name);}
    		}
    	}else{
    		while(true){
    			if(workQueue.isEmpty()){break;}
    			try {Thread.sleep(100);} catch (InterruptedException e) { logger.fine("VS_ERR --> InterruptedException while ShuttingDown "+ name);}
    		}
    	}
    	
    	try{
    		mainLock.lock();
    		// The flag is set only after the queue empties, so during the wait execute still
    		// accepts events and starts workers.
    		isShutDown = true;
    		for (Worker worker : coreWorkers) {
    			worker.shutdown();
    			worker.interrupt();
    		}
    		for (Worker worker : nonCoreWorkers) {
    			worker.shutdown();
    			worker.interrupt();
    		}
    		while (true) {
    			try {Thread.sleep(100);} catch (InterruptedException e) {logger.fine("VS_ERR --> InterruptedException while ShuttingDown "+ name);}
    			if(activePoolSize.get() == 0){
    				try {Thread.sleep(100);} catch (InterruptedException e) {logger.fine("VS_ERR --> InterruptedException while ShuttingDown "+ name);}
    				if(activePoolSize.get() == 0){
    					state ="Terminated";
    					return true;
    				}
    			}
    		}
    	}finally{
    		mainLock.unlock();
    	}
    }
    
    /**
     * Only sets the flag. Each worker finishes its current task and parks at the top of its next
     * pass; one blocked on the queue parks after it handles the event it receives.
     */
    public void pauseAsync(){
    	state = "Paused";
    	isPaused = true;
    }
    
    /**
     * Blocks, checking every 500 ms, until no worker is inside handler.handle.
     */
    public void pauseSync(){
    	state = "Paused";
    	isPaused = true;
    	while(true){
    		if(activePoolSize.get() == 0){
    			return;
    		}
    		try{Thread.sleep(500);}catch(InterruptedException e){logger.fine("VS --> InterruptedException");}
    	}
    }
    
    public void play(){
    	if(isPaused){
    		state = "Running";
    		try{
    			// The flag is cleared before signalling, so a worker that rechecks it under
    			// pauseLock does not wait again.
    			isPaused = false;
    			pauseLock.lock();
    			pauseCondition.signalAll();
    		}finally{
    			pauseLock.unlock();
    		}
    	}
    }
	
	

   /**
    * Refuses when the pool is at the bound for the requested kind, or when a non-core worker has
    * no free id. A core worker's id is the new pool count, and a non-core worker's id is the
    * smallest free id; for example, with workers name_1 and name_2 running and free ids {3, 4, 5},
    * the next non-core worker is name_3.
    */
   private synchronized boolean addWorker(boolean isCore){ 
    	if(currentPoolSize.get() >= (isCore?corePoolSize:maximumPoolSize)) 
    		return false;
    	if(!isCore && freeWorkerIds.isEmpty())
    		return false;
		
    	int count=0;
    	try{
    		mainLock.lock();
    		count = currentPoolSize.incrementAndGet();
    		if(!isCore)
    			count = freeWorkerIds.iterator().next();
    		Worker worker=null;
    		if(isBlockingQueue){
    			worker = new Worker(isCore, this.keepAliveTime, workBlockingQueue,this.wmstask, this.name +"_"+count, count);
    		}else{
    			worker = new Worker(isCore, this.keepAliveTime, workQueue,this.wmstask, this.name +"_"+count, count);
    		}
    		worker.start();

    		if(isCore)
    			coreWorkers.add(worker);
    		else nonCoreWorkers.add(worker);
    		
    		// Marks the id as taken, so the next non-core worker gets a different one.
    		freeWorkerIds.remove(count);
    	}finally{
    		mainLock.unlock();
    	}
    	
    	// Updated outside the lock, so the mark can trail a concurrent change.
    	if(currentPoolSize.get() > largestPoolSize)
    		largestPoolSize = currentPoolSize.get();
    	
    	return true;
    }
   
   /**
    * One pool thread bound to the executor's queue and handler; its isCore flag decides whether it
    * blocks without limit or leaves when idle.
    */
   class Worker extends Thread {
         private int threadIndex;
         private boolean isCore;
         private WmsTask handler;
         private BufferedQueue workQueue;
         private BlockingQueue workBlockingQueue;
         private boolean isBlockingQueue;
         /**
          * Checked once per loop pass; cleared by shutdown() or when a non-core worker finds
          * nothing to take.
          */
         private boolean isThreadAlive = true;
         
         public Worker(boolean isCore,final long keepAliveTime, BufferedQueue workQueue, WmsTask handler, String threadName, int index) {
        	 this.isCore=isCore;
        	 this.workQueue=workQueue;
             this.handler = handler;
             setName(threadName);
             threadIndex = index;
             isBlockingQueue = false;
         }
         
         public Worker(boolean isCore,final long keepAliveTime, BlockingQueue workBlockingQueue, WmsTask handler, String threadName, int index) {
        	 this.isCore=isCore;
        	 this.workBlockingQueue=workBlockingQueue;
             this.handler = handler;
             setName(threadName);
             threadIndex = index;
             isBlockingQueue = true;
         }

         public void run() {
        	 while(isThreadAlive){
        		
        		try{  
        			
        			Object event = null;
        			// isPaused is read again under pauseLock, so a play() that runs between the
        			// two reads is not missed.
        			if(isPaused){
						try{
							pauseLock.lock();
							if(isPaused){
								pauseCondition.await();
							}
						}catch(InterruptedException e){
							logger.fine("VS --> InterruptedException");
						}finally{
							pauseLock.unlock();
						}
        			}
        			
        			 try{
        				 
	        			 if(isBlockingQueue){
	        				 // Core workers wait without a time limit; non-core workers wait up to
	        				 // keepAliveTime, and a null result ends them below.
	        				 if(isCore){ event = workBlockingQueue.take();}
	        				 else{ event = workBlockingQueue.poll(keepAliveTime, TimeUnit.MILLISECONDS);}
	        			 }else{
	        				 if(isCore){ event = workQueue.poll();}
	        				 else{ event = workQueue.poll(keepAliveTime);}
	        			 }
	        			 
					}catch(InterruptedException e){
						// An interrupt from shutdown or demotion leaves event null, and the loop
						// then rechecks isThreadAlive.
						logger.fine("VS --> InterruptedException");
					}
        			
        			if (event != null) {
        				if(activePoolSize.incrementAndGet() > largestActivePoolSize)
        					largestActivePoolSize = activePoolSize.get();
        				try{
        					long srtTime = System.currentTimeMillis();
        					handler.handle(event);
        					completedTaskCount.incrementAndGet();
        					if(isStatsNeeded){StatsDB.addData("tpeoutstats", DC.getServertype(), DC.getCluster(), name, 1, System.currentTimeMillis() - srtTime);}
        				}catch(Exception e){
        					logger.log(Level.SEVERE, "VS_ERR --> Exception while processing in WMSThreadPoolExecutor in "+ name, e);
        				}catch(Error e){
        					activePoolSize.decrementAndGet();
        					StringBuffer buffer = new StringBuffer();
        					buffer.append("VS_ERR --> Error while processing in WMSThreadPoolManager in ").append(name).append(" thred id - ").append(threadIndex);
        					logger.log(Level.SEVERE, buffer.toString(), e);
        					try{
        						mainLock.lock();
        						if(isCore)
        							coreWorkers.remove(this);
        						else nonCoreWorkers.remove(this);
        						// The id is returned only while it still lies in the current
        						// non-core range.
        						if(!isCore && threadIndex <= maximumPoolSize && threadIndex > corePoolSize)
        							freeWorkerIds.add(threadIndex);
        					}finally{
        						mainLock.unlock();
        					}
        					// Marks the executor as terminated when no workers remain and the pool
        					// count still equals maximumPoolSize before the decrement below.
        					if(coreWorkers.isEmpty() && nonCoreWorkers.isEmpty() && currentPoolSize.get() == maximumPoolSize){
        						state = "Terminated due to Error";
        						isShutDown=true;
        					}
        					// the cleanup after the loop is skipped when the Error is rethrown
        					currentPoolSize.decrementAndGet();
        					throw e;
        				}
        				activePoolSize.decrementAndGet();
        			}else{        				
        				try{
        					mainLock.lock();
	    					if(!isCore){
	    						isThreadAlive = false;
	        					nonCoreWorkers.remove(this);
	        					if(threadIndex <= maximumPoolSize && threadIndex > corePoolSize) //only hand the id back if it still lies within the current pool range
	        						freeWorkerIds.add(threadIndex);
	    					}
    					}finally{
    						mainLock.unlock();
    					}
        			}
        		}catch(Exception e){
        			logger.log(Level.SEVERE, "VS_ERR --> Exception in worker threads", e);
        		}
        	 }
        	
        	 // worker is leaving: drop it from its set and from the pool size
        	 try{
        		 mainLock.lock();
	        	 if(isCore){
	        		 coreWorkers.remove(this);
	        	 }else{ 
	        		 nonCoreWorkers.remove(this);
	        		 if(threadIndex <= maximumPoolSize && threadIndex > corePoolSize)
	        			 freeWorkerIds.add(threadIndex);
	        	 }
	        	 
	        	 // Every worker that leaves the loop normally lowers the pool count exactly once
	        	 // here.
	        	 currentPoolSize.decrementAndGet();
        	 }finally{
        		 mainLock.unlock();
        	 }
         }
         
         /**
          * Takes effect at the next loop check, so callers interrupt the worker as well to cut
          * short a blocking wait.
          */
         void shutdown() {
 			isThreadAlive = false;
 		 }
         
         void setasCore(){isCore=true;}
         void removeAsCore(){isCore=false;}
      }
}
