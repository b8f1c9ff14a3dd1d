/*
 * Each packet passed to putData becomes a WCPCBEvent handed to a thread pool whose work queue is a
 * BufferedQueue. Pooled WCPIDBCallBackNotifier tasks then check the packet type, build a key from
 * the source header and the type name, and hand the event to the connection pool. start()
 * prestarts the core threads, the three setters resize the pool, and the getters report backlog
 * and thread counts. closeCBNotifyHandler() only sets a flag; it stops new events and leaves
 * queued ones in the executor.
 */
package com.adventnet.wms.servercommon.components.net.callback;

import com.adventnet.wms.servercommon.components.executor.WMSThreadPoolExecutor;
import com.adventnet.wms.servercommon.components.executor.WmsTask;
import com.adventnet.wms.servercommon.components.net.WCPServerConnPool;
import com.adventnet.wms.servercommon.components.net.stats.WCPStats;
import com.adventnet.wms.servercommon.components.net.util.WCPConstants;
import com.adventnet.wms.servercommon.components.net.util.WCPPacket;
import com.adventnet.wms.servercommon.components.queue.BufferedQueue;

import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Thread pool that forwards IDB notify packets of type 4, 8 or 13 to the connection pool, passing
 * the raw complete packet bytes.
 */
public class WCPIDBCBNotifyHandler
{
    private Logger logger = Logger.getLogger(WCPIDBCBNotifyHandler.class.getName());
	private boolean closed  = false;
	private BufferedQueue bq = null;
	private WCPServerConnPool connPool = null;
	private WMSThreadPoolExecutor wmsTPE = null;
	
    public WCPIDBCBNotifyHandler(WCPServerConnPool connPool, String dir, String prefix, int maxSize)
    {
		this.connPool = connPool;
		// The executor below takes this queue as its work queue, so getQueueSize() reports events
		// not yet picked up by a thread.
		bq = new BufferedQueue(dir, prefix, maxSize,false, "WCP", "IDBCBNotifyHandler-"+connPool.getPoolName());
		// The pool begins with one core thread and one maximum thread and a 5 second keep-alive,
		// until a setter changes the sizes.
		wmsTPE = new WMSThreadPoolExecutor("WCP/"+connPool.getPoolName() + "-WCPIDBCBNotifyHandler", 1, 1, 5, TimeUnit.SECONDS, bq, new WCPIDBCallBackNotifier());
	}
    
    public void putData(String reqSource, String ip, WCPPacket wcpPacket)
    {
    	try
    	{
    		// Once closed is set, events are dropped without any log line.
    		if(!closed)
    		{
    			wmsTPE.execute(new WCPCBEvent(reqSource, ip, wcpPacket));
    		}
    	}
    	catch(Exception ex)
    	{
    		// This log line labels reqSource as connPool.
    		logger.log(Level.SEVERE, "Error while adding packet into TPE; connPool="+reqSource+" ip="+ip, ex);
    	}
    }
    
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
    
    /**
     * Core threads are created here, not in the constructor, so this must be called before events
     * can be handled promptly.
     */
    public void start()
    {
    	wmsTPE.prestartAllCoreThreads();
    }

	public void closeCBNotifyHandler()
	{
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
	
	class WCPIDBCallBackNotifier implements WmsTask
	{
		public WCPIDBCallBackNotifier(){};
		
		public void handle(Object wcpCBEvent)
		{
			// The elapsed time is recorded at the end even for a null event or a failed handling.
			long processTime = System.currentTimeMillis();
			
			WCPCBEvent cbe = (WCPCBEvent)wcpCBEvent;
			if(cbe != null)
			{
				try
				{
					int packetType = cbe.getWCPPacket().getPacketType();
					if(packetType == 4 || packetType == 8 || packetType == 13)
					{
						String sourceIp = cbe.getWCPPacket().getHeader("x-req-source-ip");
						// If the header is absent, the key begins with the text "null". The packet
						// type name is appended, e.g. "ip:TYPE".
						sourceIp = sourceIp+":"+WCPConstants.PacketType.getPacketTypeString(packetType);
						// Unlike the payload-only handlers, this passes the complete packet bytes,
						// headers included.
						connPool.processIDBNotifyPackets(connPool.getContext(), cbe.getIP(), sourceIp, cbe.getWCPPacket().getCompletePacketData());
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
			WCPStats.addWCPHandlerProcessingTime(connPool.getServerType(), connPool.getRemoteServerType(), connPool.getClusterName(), connPool.getPoolName(), connPool.getContext(), "IDBCallBackNotifier", (System.currentTimeMillis() - processTime));
		}
	}
}
