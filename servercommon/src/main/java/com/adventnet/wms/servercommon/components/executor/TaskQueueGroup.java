/*
 * Holds up to three priority queues for one executor and passes their events to workers one at a
 * time through a single hand-off slot, nextEvent. add stores an event and marks its queue as
 * pending in queueMap. A dedicated allocator thread, woken through queueEmpty, cycles over the
 * medium, high and low queues, moves each event into the slot, and waits on nextEventPresent until
 * a worker empties it with getEvent. All access to queueMap and the slot happens under queueLock,
 * and shutDown stops the allocator and hands back any event left in the slot.
 */
package com.adventnet.wms.servercommon.components.executor;

import com.adventnet.wms.common.WmsEvent;
import com.adventnet.wms.servercommon.components.constants.ComponentConstants;
import com.adventnet.wms.servercommon.stats.influx.StatsDB;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TaskQueueGroup {
	
	private Logger logger = Logger.getLogger(TaskQueueGroup.class.getName());
	private boolean isQueueEventAllocaterAlive = true;
	private String teName;
	private String tmName;
	private String tesVersion = "";
	/**
	 * Each ratio is how many events that queue may place in the slot per allocator round.
	 */
	int mediumpriorityratio = 0;
	int highpriorityratio = 0;
	int lowpriorityratio = 0;
	/**
	 * Keys are the queues that may still hold events; the value is never read. A queue is removed
	 * only when the allocator finds it empty.
	 */
	private Map<TaskQueue,Integer> queueMap = new HashMap<TaskQueue,Integer>();

	private TaskQueue mpqueue;
	private TaskQueue hpqueue;
	private TaskQueue lpqueue;

	private ReentrantLock queueLock = new ReentrantLock();
	private Condition queueEmpty = queueLock.newCondition();
	private Condition nextEventPresent = queueLock.newCondition();
	private QueueEventAllocater queueEventAllocater;
	/**
	 * A single hand-off slot: null means a worker has nothing to take and the allocator may fill
	 * it.
	 */
	private WmsEvent nextEvent = null;
	
	public TaskQueueGroup(String dataHome,String tmName,String teName,String tesVersion,int mediumprioritythreads,int highprioritythreads,int lowprioritythreads,int bufSize,boolean isAREnabled) {
		this.teName = teName;
		this.tmName = tmName;
		this.tesVersion = tesVersion;
		// Each ratio is the total thread count divided by that level's threads, rounded up; for
		// example, 4 medium, 2 high and 2 low threads give a total of 8 and ratios of 2, 4 and 4.
		// With no medium threads the medium ratio is forced to 1, because the medium queue always
		// exists.
		int totalThreads = mediumprioritythreads + highprioritythreads + lowprioritythreads;
		if(mediumprioritythreads>0)
		{
			mediumpriorityratio= (int) Math.ceil( (double) totalThreads/mediumprioritythreads);
		}
		else
		{
			mediumpriorityratio = 1 ;
		}
		if(highprioritythreads > 0)
		{
			highpriorityratio =(int) Math.ceil( (double) totalThreads/highprioritythreads);
		}
		if(lowprioritythreads>0)
		{
			lowpriorityratio = (int) Math.ceil((double) totalThreads/ lowprioritythreads);
		}
		mpqueue = new TaskQueue(dataHome,this.tmName,teName,teName+"-mpqueue",bufSize,isAREnabled);
		// Queues that already hold events when created are registered now, so the allocator serves
		// them without waiting for a new add.
		if(!mpqueue.isEmpty())
		{
			queueMap.put(mpqueue, 0);
		}
		// The high and low queues are created only when threads are configured for them; otherwise
		// they stay null.
		if(highprioritythreads !=0)
		{
			
			hpqueue = new TaskQueue(dataHome,tmName,teName,teName+"-hpqueue",bufSize,isAREnabled);
			if(!hpqueue.isEmpty())
			{
				queueMap.put(hpqueue, 0);
			}
		}
		if(lowprioritythreads != 0)
		{
			lpqueue = new TaskQueue(dataHome,tmName,teName,teName+"-lpqueue",bufSize,isAREnabled);
			if(!lpqueue.isEmpty())
			{
				queueMap.put(lpqueue, 0);
			}
		}
		
		queueEventAllocater = new QueueEventAllocater();
		queueEventAllocater.start();
	}
	
	
	public void add(WmsEvent event)
	{
		
		TaskQueue queue;
		// Priority 1 goes to the high queue and -1 to the low queue, each only if that queue
		// exists; any other value, or a missing queue, falls back to medium.
		if(event.getTaskPriority() == 1 && hpqueue != null) {
			hpqueue.add(event);
			queue = hpqueue;
		}
		else if(event.getTaskPriority() == -1 && lpqueue != null)
		{
			lpqueue.add(event);
			queue = lpqueue;
		}
		else
		{
			mpqueue.add(event);
			queue = mpqueue;
		}
		// The event is stored before the lock is taken. Registering the queue and signalling under
		// the lock wakes an allocator that is blocked on an empty map.
		try
		{
			queueLock.lock();
			queueMap.put(queue, 0);
			queueEmpty.signal();
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,"VS_ERR --> Exception in TaskQueueGroup at add for " +teName + " tmName="+ tmName,e);
		}
		finally
		{
			queueLock.unlock();
		}
		
		
	}
	/**
	 * Does not block and returns null if the allocator has not filled the slot yet. Taking the
	 * event signals the allocator that the slot is free.
	 */
	public WmsEvent getEvent() 
	{
		WmsEvent event = null;
		try
		{
			queueLock.lock();
			event = nextEvent;
			nextEvent = null;
			nextEventPresent.signal();
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,"VS_ERR --> Exception in TaskQueueGroup at getEvent for " +teName + " tmName="+ tmName,e);
		}
		finally
		{
			queueLock.unlock();
		}
		return event;
	}
	public int size()
	{
		int size = 0;
		if(lpqueue!=null)
		{
			size += lpqueue.size();
		}
		if(mpqueue!=null)
		{
			size += mpqueue.size();
		}
		if(hpqueue!=null)
		{
			size += hpqueue.size();
		}
		return size;
	}

	/**
	 * Reports the set of pending queues rather than their sizes, so it can stay false after the
	 * last event has left until the allocator unregisters the queue.
	 */
	public boolean isEmpty()
	{
		boolean isEmpty=false;
		try
		{
			queueLock.lock() ;
			if(queueMap.isEmpty()) {
				isEmpty = true;
			}
			else {
				isEmpty = false;
			}
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,"VS_ERR --> Exception in TaskQueueGroup at isEmpty for " +teName + " tmName="+ tmName,e);
		}
		finally {
			queueLock.unlock();
		}
		return isEmpty;
	}
	
	/**
	 * queueID is "mp", "hp", "lp" or "all"; naming a level whose queue was not created also yields
	 * "invalid queue id". For "all" the messages from each existing queue are joined with commas.
	 */
	public String drain(String queueID,int drainCount)
	{
		if(queueID.equals("mp"))
		{
			if(mpqueue!=null)
			{
				return mpqueue.drop(drainCount);
			}
		}
		else if(queueID.equals("hp"))
		{
			if(hpqueue!=null)
			{
				return hpqueue.drop(drainCount);
			}
		}
		else if(queueID.equals("lp"))
		{
			if(lpqueue!=null)
			{
				return lpqueue.drop(drainCount);
			}
		}
		else if(queueID.equals("all"))
		{
			String result = mpqueue.drop(drainCount);
			if(hpqueue!=null)
			{
				result = result + ", " + hpqueue.drop(drainCount);
			}
			if(lpqueue!=null)
			{
				result = result + ", " + lpqueue.drop(drainCount);
			}
			return result;
		}
	
		return "invalid queue id";
		
	}
	
	public void close() {
		if(lpqueue !=null)
			lpqueue.close();
		
		if(mpqueue != null)
			mpqueue.close();
		
		if(hpqueue != null)
			hpqueue.close();
		
	}

	public void open() {
		if(lpqueue !=null)
			lpqueue.open();
		
		if(mpqueue != null)
			mpqueue.open();
		
		if(hpqueue !=null)
			hpqueue.open();
		
		
	}	
	/**
	 * Sums the "in", "out" and "size" counters across the existing queues; each queue's stats must
	 * hold these as integer strings.
	 */
	public Hashtable<String,String> getStats()
	{
		Hashtable<String,String> stats = mpqueue.getStats();
		int in = Integer.parseInt(stats.get("in"));
		int out = Integer.parseInt(stats.get("out"));
		int size = Integer.parseInt(stats.get("size"));
		if(hpqueue != null)
		{
			stats = hpqueue.getStats();
			in += Integer.parseInt(stats.get("in"));
			out += Integer.parseInt(stats.get("out"));
			size += Integer.parseInt(stats.get("size"));
		}
		if(lpqueue != null)
		{
			stats = lpqueue.getStats();
			in += Integer.parseInt(stats.get("in"));
			out += Integer.parseInt(stats.get("out"));
			size += Integer.parseInt(stats.get("size"));
		}
		Hashtable<String,String> returnhash = new Hashtable<String,String>();
		returnhash.put("in",""+in);
		returnhash.put("out",""+out);
		returnhash.put("size",""+size);
		return returnhash;
	}
	
	public void clearStats()
	{
		if(lpqueue != null)
		{
			lpqueue.clearStats();
		}
		if(mpqueue != null)
		{
			mpqueue.clearStats();
		}
		if(hpqueue != null)
		{
			hpqueue.clearStats();;
		}
	}

	/**
	 * The returned event was taken from its queue but never handed to a worker, so returning it
	 * lets the caller handle it. The interrupt wakes the allocator from any await so it sees the
	 * cleared flag.
	 */
	public WmsEvent shutDown() {
		queueEventAllocater.shutDown();
		queueEventAllocater.interrupt();
		return nextEvent;
	}
	
	public ArrayList<Hashtable<String,String>> getWmsQStats()
	{
		ArrayList<Hashtable<String,String>> qstats = new ArrayList<Hashtable<String,String>>();
		if(mpqueue != null)
		{
			qstats.add(mpqueue.getWmsQStats());
		}
		if(hpqueue != null)
		{
			qstats.add(hpqueue.getWmsQStats());
		}
		if(lpqueue != null)
		{
			qstats.add(lpqueue.getWmsQStats());
		}
		return qstats;
	}
	
	/**
	 * Called only by the allocator thread while it holds queueLock, which await releases while
	 * waiting. Null or unregistered queues are skipped because they are not keys in queueMap.
	 */
	public void handleQueue(TaskQueue queue,int count)
	{
		try
		{
			if(queueMap.containsKey(queue))
			{
				// Moves up to count events into the slot one at a time, each time waiting for a
				// worker to take the previous one.
				for(int i=0;i < count && isQueueEventAllocaterAlive;i++) {
					while(nextEvent != null && isQueueEventAllocaterAlive)
					{
						try
						{
							nextEventPresent.await();
						}
						catch(Exception e)
						{
							logger.fine("VS_ERR --> Exception in TaskQueueGroup in handleQueue for "+teName);
						}
					}
					// Reached with a full slot only after shutdown cleared the flag; stops without
					// overwriting the pending event.
					if(nextEvent != null) break;
					if(queue.isEmpty())
					{
						// Unregistering the empty queue is what lets the allocator sleep once
						// every queue is drained.
						queueMap.remove(queue);
						break;
					}
					nextEvent = queue.remove();
				}
			
			}
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,"TES_ERR --> TASKQUEUEGROUP_EXCEPTION Exception in handleQueue for "+queue.getname() + " tmName="+ tmName ,e);
			StatsDB.recordError(ComponentConstants.TES.getModuleCode(), ComponentConstants.TES.TASKQUEUEGROUP_EXCEPTION.getErrorCode(), 1L);
		}
	}
	
	class QueueEventAllocater extends Thread
	{
		public QueueEventAllocater()
		{
			setName("TES/" + tesVersion + "-" + tmName + "-" + teName + "-eventAllocater");
		}
		
		@Override
		public void run() 
		{
			
			// Each round serves medium, then high, then low, and sleeps on queueEmpty only if no
			// queue is pending when the round starts.
			while(isQueueEventAllocaterAlive)
			{
				try
				{
					queueLock.lock();
					if(queueMap.isEmpty())
					{
						try
						{
							queueEmpty.await();
						}
						catch(Exception e)
						{
							logger.fine("VS_ERR --> Exception in TaskQueueGroup "+teName);
						}
						
					}
					handleQueue(mpqueue,mediumpriorityratio);
					handleQueue(hpqueue,highpriorityratio);
					handleQueue(lpqueue,lowpriorityratio);
					
				}
				catch(Exception e)
				{
				    logger.log(Level.SEVERE,"TES_ERR --> TASKQUEUEGROUP_EXCEPTION Exception in QueueEventAllocater for " +teName + " tmName="+ tmName,e);
				    StatsDB.recordError(ComponentConstants.TES.getModuleCode(), ComponentConstants.TES.TASKQUEUEGROUP_EXCEPTION.getErrorCode(), 1L);
				}
				finally
				{
					queueLock.unlock();
				}
			}
		}
		
		/**
		 * Only clears the flag; the caller also interrupts the thread to end any wait.
		 */
		protected void shutDown()
		{
			isQueueEventAllocaterAlive = false;
		}
		
	}

	
	public String getTMName(){
		return tmName;
	}
	public String getName()
	{
		return teName;
	}

}
