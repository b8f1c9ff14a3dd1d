/*
 * Runs one scheduling thread per connection pool. Producers register BufferedQueues with addQueue,
 * and run keeps taking the next queue round-robin from getQueue. For each queue it picks one of
 * that queue's IP's connection sids with a rotating per-IP cursor, then calls registerWrite on the
 * live connection. The queue list, its membership map, the queue-to-IP map, the cursor map, tail
 * and currentSize are shared by callers and this thread and change only while listLock is held.
 * getQueue waits on listEmpty until addQueue signals it, so the thread idles while nothing is
 * registered.
 */
package com.adventnet.wms.servercommon.components.net;

import com.adventnet.wms.common.CommonUtil;
import com.adventnet.wms.servercommon.components.net.connection.WCPConnection;
import com.adventnet.wms.servercommon.components.queue.BufferedQueue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WCPNIOLoadBalancer extends Thread {

    private static final Logger LOGGER = Logger.getLogger(WCPNIOLoadBalancer.class.getName());
    WCPConnPoolConfig conf = null;
    WCPServerConnPool connPool = null;
    /**
     * Per-IP cursor into that IP's sid list; addQueue resets it to 0 whenever it registers a new
     * queue for the IP.
     */
    private Map<String, AtomicInteger> lb_rr_index = new HashMap<String, AtomicInteger>();
    /**
     * Round-robin order of the queues handed out by getQueue; tail indexes the next one and
     * currentSize tracks its length.
     */
    private List<BufferedQueue> currentProcessingList = new ArrayList<BufferedQueue>();
    /**
     * Membership check that keeps addQueue from appending a queue twice; the stored values are
     * always 0.
     */
    private Map<BufferedQueue,Integer> currentProcessingMap = new LinkedHashMap<BufferedQueue,Integer>();
    /**
     * getQueue drops empty queues from the list and map but not from here, so only removeQueue
     * deletes an entry.
     */
    private Map<BufferedQueue,String> bqIPInfo = new LinkedHashMap<BufferedQueue,String>();
    private ReentrantLock listLock = new ReentrantLock();
    private Condition listEmpty = listLock.newCondition();
    private int tail = 0;
    private int currentSize = 0;

    public WCPNIOLoadBalancer (WCPConnPoolConfig config, WCPServerConnPool connPool) {
        this.conf = config;
        this.connPool = connPool;
        // This names the balancer thread itself, because the constructor runs on the caller's
        // thread.
        this.setName("WCP/"+"WCPNIOLoadBalancer-"+connPool.getPoolName());
    }

    /**
     * Takes the queue out of scheduling and drops the per-IP cursor. currentSize is decremented
     * only when the queue was in the list.
     */
    public void removeQueue(BufferedQueue queue) {
        try
        {
            this.listLock.lock ();
            LOGGER.log (Level.INFO, "HB--> WCPNIOLoadBalancer removeQueue bqIPInfo={0} currentProcessingList={1} queue={2}", new Object[]{bqIPInfo, currentProcessingList, queue});
            if (this.currentProcessingList.remove (queue)) {
                this.currentSize--;
            }
            this.currentProcessingMap.remove (queue);
            String ip = this.bqIPInfo.remove (queue);
            // The cursor is kept while another queue of this IP is still registered.
            if (!this.bqIPInfo.containsValue (ip)) {
                this.lb_rr_index.remove (ip);
            }
            LOGGER.log (Level.INFO, "HB--> WCPNIOLoadBalancer removeQueue bqIPInfo={0} currentProcessingList={1} poolName={2}", new Object[]{bqIPInfo, currentProcessingList, conf.getPoolName ()});
        }
        catch (Exception e)
        {
            LOGGER.log (Level.SEVERE, "WCP_ERR --> WCPNIOLoadBalancer Error while removeQueue for connPoolInfo" + this.conf, e);
        }
        finally
        {
            this.listLock.unlock ();
        }

    }

    public void addQueue(String ip, BufferedQueue queue) {
        // A paused pool registers nothing, so the queue is not scheduled until it is added again
        // while the pool is not paused.
        if (connPool.isPaused ()) {
            return;
        }
        try {
            this.listLock.lock ();
            if( !this.currentProcessingMap.containsKey (queue) ) {
                this.currentProcessingList.add (queue);
                this.currentProcessingMap.put (queue, 0);
                this.bqIPInfo.put (queue, ip);
                this.lb_rr_index.put (ip, new AtomicInteger (0));
                this.currentSize++;
            }
            // Signalled even when the queue was already present, which wakes a thread blocked in
            // getQueue.
            this.listEmpty.signal ();
        }
        catch (Exception e) {
            LOGGER.log(Level.SEVERE, "WCP_ERR --> WCPNIOLoadBalancer Error while adding queue for "+connPool.getPoolName ()+" for ip="+ip, e);
        }
        finally
        {
            this.listLock.unlock ();
        }
    }

    /**
     * Returns the queue at tail and advances tail. An empty queue is still returned but is dropped
     * from the list and map, and tail steps back so that the queue sliding into its slot is not
     * skipped. For example, with list [A,B,C] and tail 2, C is returned, tail becomes 3 and wraps
     * to 0. If C was empty, the size drops to 2, tail goes back to 2 and also wraps to 0.
     */
    public BufferedQueue getQueue()
    {
        BufferedQueue queue=null;
        try
        {
            this.listLock.lock ();
            while (this.currentProcessingList.isEmpty ())
            {
                try
                {
                    this.listEmpty.await ();
                    
                }
                catch (InterruptedException e1)
                {
                    // An interrupt is only logged and the wait resumes, so the thread stays here
                    // while the list is empty.
                    LOGGER.fine ("WCP_ERR -->  Exception while waiting when list is empty for "+this.connPool.getPoolName ());
                }

            }

            queue=this.currentProcessingList.get (tail++);
            if(queue.isEmpty()) {
                this.currentProcessingList.remove (queue);
                this.currentProcessingMap.remove (queue);
                this.currentSize--;
                this.tail--;
            }
            if (this.tail >= this.currentSize)
            {
                this.tail = 0;
            }


        }
        catch (Exception e)
        {
            LOGGER.log (Level.SEVERE, "WCP_ERR --> WMS_QUEUE_SCHEDULER_EXCEPTION Exception while getting queue currentsize = "+currentSize+" tail = "+tail+" list size = "+this.currentProcessingList.size (), e);
            // After a failure tail restarts at 0, and the method returns whatever queue was
            // already assigned, possibly null.
            tail = 0;
        }
        finally
        {
            this.listLock.unlock ();
        }
        return queue;
    }

    public void run() {
       LOGGER.log(Level.INFO, "NIOWriterThread started. poolName={0} context={1}", new Object[]{conf.getPoolName(), conf.getContext()});
        String sid = null;
        WCPConnection conn = null;
       while (true) {
          try {
              // With no connection in the pool the thread sleeps 50 ms instead of taking a queue.
              if(connPool.hasConnection()) {
                   BufferedQueue queue = getQueue();
                   // Skips a queue that getQueue has just dropped as empty, and a null returned
                   // after a failure in getQueue.
                   if (queue!=null && !queue.isEmpty() ) {
                       String ip;
                       AtomicInteger cursor;
                       // The IP and cursor are read under listLock because addQueue and
                       // removeQueue change these maps; the AtomicInteger is then advanced outside
                       // the lock.
                       this.listLock.lock ();
                       try {
                           ip = this.bqIPInfo.get (queue);
                           cursor = lb_rr_index.get (ip);
                       } finally {
                           this.listLock.unlock ();
                       }
                       // Incrementing before use makes the first pick after a reset index 1. With
                       // 3 connections the cursor goes 0→1, 1→2, then 3, which resets to 0, giving
                       // 1, 2, 0, 1, and so on.
                       int index = cursor.incrementAndGet ();
                       if (index >= connPool.getConnectionCount (ip) ) {
                           cursor.set (0);
                           index = 0;
                       }
                       try {
                           // If the sid list lookup throws, the queue is fully unregistered
                           // through removeQueue and the loop moves on.
                           sid = connPool.getSidList (ip).get (index);
                       } catch (Exception ex) {
                           LOGGER.log(Level.WARNING, "NIOERR--> Exception in getSidList poolName="+connPool.getPoolName ()+" ip="+ip, ex);
                           removeQueue(queue);
                           continue;
                       }
                        try {
                           if (!CommonUtil.isEmpty (sid)) {
                               conn = connPool.getConnection(sid);
                               if (conn != null && conn.isAlive ()) {
                                   conn.registerWrite ();
                                   // An optional 1 ms pause after each registerWrite spaces out
                                   // the write registrations.
                                   if (conf.isNIORegisterWriteDelayEnabled ()) {
                                       Thread.sleep (1);
                                   }
                               }
                           } else {
                               LOGGER.log (Level.WARNING, "NIOERR--> sid is null");
                               Thread.sleep (10);
                           }
                        } catch (Exception e2) {
                           // conn can still be null or stale here, because the exception may come
                           // before getConnection assigns it, so sid and the pool are logged instead.
                           LOGGER.log (Level.WARNING, "NIOERR--> Exception in NIOWriterThread. sid="+sid+" poolName="+connPool.getPoolName (), e2);
                        }
                   }
               }
              else {
                    Thread.sleep (50);
              }
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "Exception in WCPNIOLoadBalancer.", ex);
          }
       }
    }
}
