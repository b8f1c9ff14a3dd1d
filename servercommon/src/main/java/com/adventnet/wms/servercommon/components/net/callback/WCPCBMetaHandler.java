/*
 * Runs one dedicated thread per server connection pool that drains a queue of callback events and,
 * about once a minute, recomputes per-IP connection statistics. Any thread can call putData to
 * queue an event, while only the run loop takes events off the queue. Each pass of the loop first
 * refreshes the statistics, then waits up to a minute for an event and passes it to execute, which
 * hands meta packets to the session manager. The statistics pass compares each IP's current
 * per-connection rate with the rate the pool reports, and from that picks an optimal connection
 * count that it publishes to WCPStats, closing a surplus connection when force close is on.
 * closeCBNotifyHandler ends the loop by setting the closed flag and dropping the queue.
 */
package com.adventnet.wms.servercommon.components.net.callback;

import com.adventnet.wms.servercommon.components.net.WCPConfManager;
import com.adventnet.wms.servercommon.components.net.WCPServerConnPool;
import com.adventnet.wms.servercommon.components.net.WCPSessionManager;
import com.adventnet.wms.servercommon.components.net.stats.WCPStats;
import com.adventnet.wms.servercommon.components.net.util.WCPPacket;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WCPCBMetaHandler extends Thread
{
    private static Logger logger = Logger.getLogger(WCPCBMetaHandler.class.getName());
    /**
     * Volatile because closeCBNotifyHandler replaces it with null from another thread.
     */
    private volatile LinkedBlockingQueue<WCPCBEvent> callbackQueue;
    private volatile boolean closed = false;
    private WCPServerConnPool connPool = null;
    /**
     * Starting at zero makes the first pass of the loop publish statistics at once.
     */
    private long lastStatusUpdateTime = 0;
    private boolean isForceCloseEnabled = true;
    
    public WCPCBMetaHandler(WCPServerConnPool connpool)
    {
        callbackQueue = new LinkedBlockingQueue<WCPCBEvent>();
        this.connPool = connpool;
    }

    public void putData(String remoteServerType, String remoteServerip, WCPPacket wcpPacket)
    {
    	try
    	{
			// The queue is unbounded, so put does not block the caller.
			callbackQueue.put(new WCPCBEvent(remoteServerType, remoteServerip, wcpPacket));
    	}
    	catch(Exception e)
    	{
    		logger.log(Level.SEVERE, "WCPERR--> [Exception - WCPCBMetaHandler putData][" + remoteServerType + "][" + remoteServerip + "]", e);
    	}
    }
    
	public void run()
	{
		this.setName("WCP/"+connPool.getPoolName() + "-CBMetaHandler");
		// closed is volatile, so this thread sees a close done from another thread.
		while(!closed)
		{
			try
			{
				updateLiveStats();
				// The timeout wakes the loop at least once a minute even with no traffic, so
				// statistics keep updating and the closed flag is rechecked; null means the wait
				// timed out.
				WCPCBEvent cbe = callbackQueue.poll(60000, TimeUnit.MILLISECONDS);
				if (cbe != null) execute(cbe);
		    }
			catch(Exception e)
		    {
		    	// A failed pass is only logged and the loop continues; the loop ends only when
		    	// closed is set.
		    	logger.log(Level.SEVERE, "WCPERR--> [Exception - WCPCBMetaHandler]", e);
		    }
		}
	}
	
	private void updateLiveStats()
	{
		try
		{
			long currentTime = System.currentTimeMillis();
			
			// Throttles the statistics work to once every 60 seconds, however often the loop
			// wakes.
			if((currentTime  - lastStatusUpdateTime) >= 60 * 1000L)
			{
	            Set<String> keySet = connPool.getIPSidMap().keySet();
				Iterator<String> itr = keySet.iterator();
				while(itr.hasNext())
				{
					String key = itr.next();
					long liveConnCount = connPool.getIPSidMap().get(key).size();
					long bqRatePerMin = connPool.getBqRatePerMin(key);
					// Gives the current rate per connection; with no live connections it divides
					// by 1. For example, 600 per minute over 3 connections gives 200, and over 0
					// connections gives 600.
					long currRatePerConn = bqRatePerMin/(liveConnCount > 0 ? liveConnCount : 1);
					connPool.setAvgRatePerConn(key, currRatePerConn);
					
					//Connection Optimization Logic
					long maxRatePerConn = connPool.getAvgRatePerConn(key);
					long optimalConnCount = 0;				
					if(maxRatePerConn > 0)
					{
						// Integer division, so the result is already truncated; for example, 600 /
						// 150 gives 4.
						optimalConnCount = (long)Math.floor(bqRatePerMin/maxRatePerConn);
					}
					
					// Shrinking case, which moves down one connection at a time. For example, with
					// live 5, min 2, rate 600, max 300 and current 120, the optimal count is 2;
					// the limit of 4 is above it, so the optimal count becomes 4 and one
					// connection may be closed.
					if((maxRatePerConn > currRatePerConn) && (liveConnCount > connPool.getMinConnPerIp()))
					{
						long optimalLimit = (liveConnCount - 1);
						if(optimalConnCount > 0 && optimalLimit > optimalConnCount)
						{
							optimalConnCount = optimalLimit;
							if(isForceCloseEnabled)
							{
								connPool.closeUnnecessaryConn(key);								
							}
							WCPStats.addUnnecessaryClose(connPool.getServerType(), connPool.getRemoteServerType(), connPool.getPoolName(), key);
						}
					}
					else if((maxRatePerConn <= currRatePerConn) && (liveConnCount < WCPConfManager.getWCPMaxConnPerIP()))
					{
						long optimalLimit = (liveConnCount + 1);
						if(optimalConnCount < WCPConfManager.getWCPMaxConnPerIP() && optimalLimit < optimalConnCount)
						{
							optimalConnCount = optimalLimit;
						}
					}
					else
					{
						// When neither case applies, the live count is reported as optimal.
						optimalConnCount = liveConnCount;
					}
					
					// IPs with no live connections are skipped for publishing, although their
					// average rate was still stored above.
					if(liveConnCount > 0)
					{
						WCPStats.updateLiveStats(connPool.getServerType(), connPool.getRemoteServerType(), connPool.getPoolName(),key, liveConnCount, optimalConnCount, bqRatePerMin, connPool.getLiveBQSize(key), connPool.getNotifyHandlerQueueSize(), connPool.getResponseHandlerQueueSize(), connPool.getIDBNotifyHandlerQueueSize(), WCPSessionManager.getCBResponseHandlerQueueSize(), callbackQueue.size(), connPool.getPendingResponses());
					}
				}
				WCPStats.addWCPSecurityStats(Boolean.toString(WCPConfManager.isWCPSecurityEnabled()), Boolean.toString(WCPConfManager.isWCPSecurityEnabledForAPI()));
				// Taken after the loop, so the next pass comes 60 seconds after this one finished.
				lastStatusUpdateTime = System.currentTimeMillis();
			}
		}
		catch (Exception e)
		{
			// Catching here keeps a statistics failure from ending the run loop.
			logger.log(Level.SEVERE, "WCPERR--> [WCPCBMetaHandler - updateLiveConnections]", e);
		}
	}
	
	
	/**
	 * Only packet type 3 is handed to the session manager, with its payload decoded as
	 * UTF-8. The processing time is recorded even when the event is null or handling fails.
	 */
	public void execute(WCPCBEvent wcpCBEvent)
	{
		long processTime = System.currentTimeMillis();
		
		WCPCBEvent cbe = wcpCBEvent;
		if(cbe != null)
		{
			try
			{
				int packetType = cbe.getWCPPacket().getPacketType();
				if(packetType == 3)
					WCPSessionManager.processMetaPackets(connPool.getPoolName(), cbe.getIP(),cbe.getWCPPacket().getPayLoadType(),  new String(cbe.getWCPPacket().getPayLoadData(), "UTF-8"));
				else
					logger.warning("Invalid packet inside CallBack Handler; packettype=" + cbe.getWCPPacket().getPacketType() + " ConnPool="+connPool.getPoolName());
			}
			catch(Exception ex)
			{
				logger.log(Level.SEVERE, "WCPERR--> Error while processMetaPackets. connPool=" + connPool.getPoolName(), ex);
			}
		}
		WCPStats.addWCPHandlerProcessingTime(connPool.getServerType(), connPool.getRemoteServerType(), connPool.getClusterName(), connPool.getPoolName(), connPool.getContext(), "CBMetaHandler", (System.currentTimeMillis() - processTime));
	}
	
	public void closeCBNotifyHandler()
	{
		closed = true;
		// After this, putData fails on the null queue inside its try and only logs the failure.
		callbackQueue = null;
	}
	
	public void enableForceCloseConn()
	{
		this.isForceCloseEnabled = true;
		logger.info("HB--> ForceClose Connection is Enabled. poolName="+this.connPool.getPoolName());
	}
	public void disableForceCloseConn()
	{
		this.isForceCloseEnabled = false;
		logger.info("HB--> ForceClose Connection is Disabled. poolName="+this.connPool.getPoolName());
	}
}
