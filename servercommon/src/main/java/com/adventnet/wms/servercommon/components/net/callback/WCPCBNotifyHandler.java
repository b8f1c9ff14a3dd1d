/*
 * Delivers notification callbacks for one connection pool on worker threads of a
 * WMSThreadPoolExecutor whose queue is a BufferedQueue named after the pool. putData wraps each
 * packet in a WCPCBEvent and submits it, unless the handler has been closed. The inner
 * WCPCallBackNotifier receives each event, accepts type-4 or RTCP callback packets, and passes the
 * UTF-8 payload to WCPSessionManager.processNotifyPackets. start must be called to prestart the
 * worker threads.
 */
package com.adventnet.wms.servercommon.components.net.callback;

import com.adventnet.wms.servercommon.components.executor.WMSThreadPoolExecutor;
import com.adventnet.wms.servercommon.components.executor.WmsTask;
import com.adventnet.wms.servercommon.components.net.WCPServerConnPool;
import com.adventnet.wms.servercommon.components.net.WCPSessionManager;
import com.adventnet.wms.servercommon.components.net.WCPThreadLocal;
import com.adventnet.wms.servercommon.components.net.stats.WCPStats;
import com.adventnet.wms.servercommon.components.net.util.WCPPacket;
import com.adventnet.wms.servercommon.components.net.util.WCPUtil;
import com.adventnet.wms.servercommon.components.queue.BufferedQueue;

import java.util.Hashtable;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WCPCBNotifyHandler
{
	private Logger logger = Logger.getLogger(WCPCBNotifyHandler.class.getName());
	private boolean closed  = false;
	private BufferedQueue bq = null;
	private WCPServerConnPool connPool = null;
	private WMSThreadPoolExecutor wmsTPE = null;
	
	public WCPCBNotifyHandler(WCPServerConnPool connPool, String dir, String prefix, int maxSize)
	{
		this.connPool = connPool;
		// Uses a separate queue name for each pool, so pools do not share a queue.
		bq = new BufferedQueue(dir, prefix, maxSize, false, "WCP", "CBNotifyHandler-"+connPool.getPoolName());
		// Starts with one core thread and at most one thread, idling for 5 seconds; the setters
		// below can resize the pool.
		wmsTPE = new WMSThreadPoolExecutor("WCP/"+connPool.getPoolName() + "-CBNotifyHandler", 1, 1, 5, TimeUnit.SECONDS, bq, new WCPCallBackNotifier());
	}
	
    public void putData(String reqSource, String remoteServerip, WCPPacket wcpPacket)
    {
    	try
    	{
    		// After close, new events are dropped without any log entry.
    		if(!closed)
    		{
    			wmsTPE.execute(new WCPCBEvent(reqSource, remoteServerip, wcpPacket));
    		}
    	}
    	catch(Exception e)
    	{
    		logger.log(Level.SEVERE, "WCPERR--> [Exception - closeUnnecessaryConn][" + reqSource + "][" + remoteServerip + "]", e);
    	}
    }
    
    /**
     * Synchronized so that resize calls from different callers do not interleave.
     */
    public synchronized void setCorePoolSize(int size)
	{
    	wmsTPE.setCorePoolSize(size);
	}
    
    public synchronized void setMaximumPoolSize(int size)
	{
    	wmsTPE.setMaximumPoolSize(size);
	}
    
    public synchronized void setPoolSize(int coreSize, int maxSize)
	{
    	wmsTPE.setPoolSize(coreSize, maxSize);
	}
    
    public void start()
    {
    	wmsTPE.prestartAllCoreThreads();
    }

	public void closeCBNotifyHandler()
	{
		// Only stops new submissions; events already queued are neither drained nor cancelled
		// here.
		closed = true;
	}
	
	public long getQueueSize()
	{
		return bq.size();
	}
	
	public int getActiveThreadsCount()
	{
		return wmsTPE.getActivePoolSize();
	}
	
	public int getMaxThreadsCount()
	{
		return wmsTPE.getMaximumPoolSize();
	}
	
	class WCPCallBackNotifier implements WmsTask
	{
		public WCPCallBackNotifier(){};
		
		public void handle(Object wcpCBEvent)
		{
			long processTime = System.currentTimeMillis();
			
			WCPCBEvent cbe = (WCPCBEvent)wcpCBEvent;
			if(cbe != null)
			{
				try
				{
					if(cbe.getWCPPacket().getPacketType() == 4
							|| WCPUtil.isRTCPCBPacket(cbe.getWCPPacket()))
					{
						// With this header present, the event's IP and the header value are passed
						// on; without it, the event's source and IP are passed instead, as in the
						// branch below.
						String sourceIp = cbe.getWCPPacket().getHeader("x-req-source-ip");
						if(sourceIp != null)
						{
							WCPSessionManager.processNotifyPackets(connPool.getContext(), cbe.getIP(), sourceIp, new String(cbe.getWCPPacket().getPayLoadData(), "UTF-8"));
						}
						else
						{
							try 
							{
								Hashtable<String, String> headers = cbe.getWCPPacket().getHeaderAsTable();
								// The RTCP header table goes into a thread-local for the duration
								// of the call; the finally clears it so that the next event on the
								// same pooled thread cannot see stale values.
								WCPThreadLocal.setRTCPCBInfo(headers);
								WCPSessionManager.processNotifyPackets(connPool.getContext(), cbe.getSource(), cbe.getIP(), new String(cbe.getWCPPacket().getPayLoadData(), "UTF-8"));
	
							} 
							finally 
							{
								WCPThreadLocal.removeRTCPCBInfo();
							}
							
						}
					}
					else
					{
						logger.warning("Invalid packet inside CallBack Handler; packettype=" + cbe.getWCPPacket().getPacketType() + " ConnPool="+connPool.getPoolName());
					}
				}
				catch(Exception ex)
				{
					logger.log(Level.SEVERE, "WCPERR--> Error while executing callback inside connPool=" + connPool.getPoolName(), ex);
				}
			}
			// Records the processing time even when the event is null or was rejected.
			WCPStats.addWCPHandlerProcessingTime(connPool.getServerType(), connPool.getRemoteServerType(), connPool.getClusterName(), connPool.getPoolName(), connPool.getContext(), "CBNotifyHandler", (System.currentTimeMillis() - processTime));
		}
	}
}
