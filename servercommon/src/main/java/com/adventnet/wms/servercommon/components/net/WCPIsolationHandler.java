/*
 * Runs incoming WCPBQObjects on a thread pool and keeps a pending-message count for each isolation
 * key. handle raises the key's counter and queues the object. WCPTask then either delivers the
 * data to the session's connection and lowers the counter, or, once the count passes
 * isolationThreshold, records the key in isolationTable and sends it to a second isolation pool.
 * IsolationWCPTask delivers there and removes the key again when the count falls below half the
 * threshold. The cache and isolationTable are shared by both pools.
 */
package com.adventnet.wms.servercommon.components.net;

import com.adventnet.wms.servercommon.LockManager;
import com.adventnet.wms.servercommon.components.executor.WMSThreadPoolExecutor;
import com.adventnet.wms.servercommon.components.executor.WmsTask;
import com.adventnet.wms.servercommon.components.net.connection.WCPConnection;
import com.adventnet.wms.servercommon.components.net.stats.WCPStats;
import com.adventnet.wms.servercommon.components.queue.BufferedQueue;
import com.adventnet.wms.servercommon.dc.DC;
import com.adventnet.wms.servercommon.util.WMSUtil;

import java.util.Date;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WCPIsolationHandler 
{
    private static final Logger LOGGER = Logger.getLogger(WCPIsolationHandler.class.getName()); 
    /**
     * Per-key pending counts, capped at 5000 keys in least-recently-used order. An evicted key
     * loses its count, and a later get returns null, which the tasks catch as
     * NullPointerException.
     */
    private LruCacheMap<String,AtomicLong> cache=new LruCacheMap<String, AtomicLong>(5000);
    private int isolationThreshold;
    private int maxIsolationLimit;
    private String name;
    private BufferedQueue queue;
    private BufferedQueue isolationQueue;
    private WMSThreadPoolExecutor executor;
    private WMSThreadPoolExecutor isolationExecutor;
    private boolean isIsolationEnabled=false;
    /**
     * This is static, so all handler instances share the same per-key lock objects.
     */
    private static LockManager isolationLock=new LockManager();
    
    /**
     * Maps each isolated key to the millisecond time it was isolated. Keys found here are sent to
     * the isolation pool.
     */
    private Hashtable<String,Long> isolationTable=new Hashtable<String, Long>();
    
    public WCPIsolationHandler(String bqFolderName,String bqFileName,int corePoolSize,int maximumPoolSize,int isolationMaxPoolSize,int queueSize,int isolationThreshold,int maxIsolationLimit,boolean isIsoEnabled)
    {
        this.name=bqFileName;
        queue = new BufferedQueue(WCPConfManager.getWCPHome()+bqFolderName,bqFileName,queueSize,false,"WCP","WCPIsolationHandler_"+bqFileName);
        queue.closeAndClear();
        queue.open();
        executor = new WMSThreadPoolExecutor("WCP/"+bqFolderName,corePoolSize,maximumPoolSize,30,TimeUnit.SECONDS,queue,new WCPTask());
        // When isIsoEnabled is false, isolation can still be switched on later through
        // initIsolation.
        if (isIsoEnabled) {
        	initIsolation(bqFolderName, bqFileName, queueSize, isolationMaxPoolSize);
        }
        this.isolationThreshold=isolationThreshold;
        this.maxIsolationLimit=maxIsolationLimit;
        LOGGER.log(Level.INFO,"WCPISO--> WCPIsolationHandler Initialization. bqFolderName={0} bqFileName={1} corePoolSize={2} isolationMaxPoolSize={3} queueSize={4} isolationThreshold={5} isIsolationEnabled={6}",new Object[]{bqFolderName,bqFileName,corePoolSize,isolationMaxPoolSize,queueSize,isolationThreshold,isIsolationEnabled});
    }

    /**
     * Synchronized and guarded by the flag, so repeated calls create the isolation queue and pool
     * only once. The isolation pool starts with one core thread and grows up to
     * isolationMaxPoolSize.
     */
    public synchronized boolean initIsolation(String bqFolderName,String bqFileName,int queueSize,int isolationMaxPoolSize)
    {
    	if (!isIsolationEnabled) {
            isolationQueue = new BufferedQueue(WCPConfManager.getWCPHome()+bqFolderName,bqFileName+"_iso",queueSize,false,"WCP","WCPIsolationHandler_"+bqFileName+"_iso");
            isolationQueue.closeAndClear();
            isolationQueue.open();
            isolationExecutor = new WMSThreadPoolExecutor("WCP/"+bqFolderName+"_iso",1,isolationMaxPoolSize,30,TimeUnit.SECONDS,isolationQueue,new IsolationWCPTask());
            isIsolationEnabled=true;
    	}
        LOGGER.log(Level.INFO,"WCPISO--> initIsolation. bqFolderName={0} bqFileName={1} queueSize={2} isolationMaxPoolSize={3} isIsolationEnabled={4}",new Object[]{bqFolderName,bqFileName,queueSize,isolationMaxPoolSize,isIsolationEnabled});
        return isIsolationEnabled;
    }
    
    
    public void  handle(WCPBQObject object)
    {
    	final String isolationKey=object.getIsolationID();
    	// Get and put here run together under the cache lock, so concurrent calls do not lose
    	// counts.
    	synchronized(cache)
    	{
    	AtomicLong counter=cache.get(isolationKey);
    	if(counter==null)
    	{
    		// The first pending message for a key starts the count at 1.
    		counter=new AtomicLong(1);
    	}
    	else
    	{
    		counter.incrementAndGet();
    	}
    	// The put also marks the key as recently used, which keeps busy keys from being evicted.
    	cache.put(isolationKey,counter);
    	}
    	// The counter is raised before queuing, so the task already sees this message included in
    	// the count.
    	executor.execute(object);
    }
    
    /**
     * Runs on the main pool for each queued object.
     */
    class  WCPTask implements WmsTask 
    {
        @Override
        public void handle(Object object) 
        {
        	final WCPBQObject wcpObject= (WCPBQObject) object;
        	final String isolationKey=wcpObject.getIsolationID();
        	if(isIsolationEnabled)
        	{
        		try
            	{
                	// An already isolated key goes straight to the isolation pool. Its counter is
                	// left as is, and IsolationWCPTask lowers it later.
                	if (isolationTable.containsKey(isolationKey)) 
                    {
                		isolationExecutor.execute(wcpObject);
                		WCPStats.addWCPIsolationStats(DC.getCluster(), wcpObject.getRemoveServerType(), wcpObject.getRemoteIp(), name, 0, 0, 0, 0, 0, 1, 0);
                		return;
                    }
                	// With a threshold of 100, the 101st pending message isolates the key. Because
                	// the check is <=, the table can grow to maxIsolationLimit + 1 keys. A missing
                	// counter throws NullPointerException, and the object falls through to normal
                	// delivery.
                	if(cache.get(isolationKey).get()>isolationThreshold && isolationTable.size()<=maxIsolationLimit)
                	{
                	    try
                        {
                	        // The check is repeated under the per-key lock, so only one thread
                	        // records the isolation time, the stat and the log line for that key.
                	        if (!isolationTable.containsKey(isolationKey)) 
                	        {
                	            synchronized(isolationLock.lock(isolationKey)) 
                                {
                	                if (!isolationTable.containsKey(isolationKey)) {
                	                    WCPStats.addWCPIsolationStats(DC.getCluster(), wcpObject.getRemoveServerType(), wcpObject.getRemoteIp(), name, 1, System.currentTimeMillis(), 0, 0, 0, 0, 0);
                	                    isolationTable.put(isolationKey, System.currentTimeMillis());
                	                    LOGGER.info("WCPISO--> This isolationKey = "+isolationKey+" has been isolated");
                	                }   
                                }
                            }
                        }
                	    finally
                        {
                	        isolationLock.release(isolationKey);
                        }
        				// The object goes to the isolation pool even when another thread added the
        				// key first.
        				WCPStats.addWCPIsolationStats(DC.getCluster(), wcpObject.getRemoveServerType(), wcpObject.getRemoteIp(), name, 0, 0, 0, 0, 0, 1, 0);
        				isolationExecutor.execute(wcpObject);
        				return;
                	}
            	}
        		catch (NullPointerException e) 
                {
				}
        	}
        	
        	final String serverSessionId=wcpObject.getServerSessionId();
        	final WCPConnection wcpConnection= WCPSessionManager.getConnection(serverSessionId);
        	if(wcpConnection!=null)
        	{
        		// The data is delivered on this pool's thread, so a slow connection holds one
        		// main-pool thread.
        		wcpConnection.onMessage(wcpObject.getData());
        	}
        	else
        	{
        		LOGGER.severe("NSWCPERR--> Session is not present for this serverSessionId="+serverSessionId+" isolationKey="+isolationKey);
        	}
        	try
        	{
        		// The decrement happens whether or not the session was found, so the count
        		// reflects queued objects rather than delivered ones.
        		cache.get(isolationKey).decrementAndGet();
        	}
        	catch (NullPointerException e) 
            {
			}
        }		
	}
    
    /**
     * Runs on the isolation pool for objects of isolated keys.
     */
    class IsolationWCPTask implements WmsTask 
    {
        @Override
        public void handle(Object object) 
        {
            final WCPBQObject wcpObject= (WCPBQObject) object;
            WCPStats.addWCPIsolationStats(DC.getCluster(), wcpObject.getRemoveServerType(), wcpObject.getRemoteIp(), name, 0, 0, 0, 0, 0, 0, 1);
            final String isolationKey=wcpObject.getIsolationID();
            final String serverSessionId=wcpObject.getServerSessionId();
            final WCPConnection wcpConnection= WCPSessionManager.getConnection(serverSessionId);
            if(wcpConnection!=null)
            {
            	wcpConnection.onMessage(wcpObject.getData());
            }
            else
            {
            	LOGGER.severe("NSWCPERR--> Session is not present for this serverSessionId="+serverSessionId+" isolationKey="+isolationKey);
            }
            try
            {
            	// Release uses half the threshold, in integer division. With a threshold of 100,
            	// the key is de-isolated only when its count drops to 49, so it does not flip back
            	// and forth around 100.
            	if(cache.get(isolationKey).decrementAndGet()<isolationThreshold/2 && isolationTable.containsKey(isolationKey))
                {
                	// The isolation time stored in isolationTable gives the duration reported in
                	// the stat and the log.
                	long isolatedTime = isolationTable.remove(isolationKey);
                	long time = System.currentTimeMillis();
                	long duration = time - isolatedTime;
                	WCPStats.addWCPIsolationStats(DC.getCluster(),wcpObject.getRemoveServerType(), wcpObject.getRemoteIp(), name, 0, 0, 1, time, duration, 0, 0);
                	StringBuffer logBuffer = new StringBuffer();
        			logBuffer.append("WCPISO--> This isolationKey = ").append(isolationKey).append(" has been de-isolated. Isolated Time = ").append(new Date(isolatedTime).toString())
        			.append(" Deisolated time = ").append(new Date(time).toString()).append("  Total isolated Time = ").append(WMSUtil.HumanReadable.getDuration(duration));
        			LOGGER.info(logBuffer.toString());
                }
            }
            catch (NullPointerException e) 
            {
			}
        }		
	}
    
    /**
     * A LinkedHashMap in access order with synchronized get and put. Because the third constructor
     * argument is true, each get or put moves the key to the end, so eviction removes the least
     * recently used key.
     */
    static private class LruCacheMap<K,V> extends LinkedHashMap<K, V>
    {
		private final int maxEntries;

		public LruCacheMap(final int maxEntries) 
        {
		    super(maxEntries + 1, 1.0f, true);
		    this.maxEntries = maxEntries;
		}

		@Override
		public synchronized V get(Object key)
		{
		    return super.get(key);
		}

		@Override
		public synchronized V put(K key, V value)
		{
		    return super.put(key, value);
		}

		/**
		 * Returns <tt>true</tt> if this <code>LruCache</code> has more entries
		 * than the maximum specified when it was created.
		 *
		 * <p>
		 * This method <em>does not</em> modify the underlying <code>Map</code>;
		 * it relies on the implementation of <code>LinkedHashMap</code> to do
		 * that, but that behavior is documented in the JavaDoc for
		 * <code>LinkedHashMap</code>.
		 * </p>
		 *
		 * @param eldest
		 *            the <code>Entry</code> in question; this implementation
		 *            doesn't care what it is, since the implementation is only
		 *            dependent on the size of the cache
		 * @return <tt>true</tt> if the eldest entry should be removed
		 * @see java.util.LinkedHashMap#removeEldestEntry(Map.Entry)
		 */
		@Override
		protected boolean removeEldestEntry(final Map.Entry<K,V> eldest) 
		{
		    
		    // Called after each insert. The put that makes the size 5001 drops the eldest entry,
		    // which brings the size back to 5000.
		    if (super.size() > maxEntries) 
		    {
		        return true;
		    }
		    return false;
		}
	} 
}
