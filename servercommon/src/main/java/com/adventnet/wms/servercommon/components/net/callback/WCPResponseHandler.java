/*
 * Delivers WCP response packets to the callers waiting on them. putData wraps each packet in a
 * WCPCBEvent and submits it to an executor whose work queue is a BufferedQueue. The
 * WCPResponseNotifier task then takes the reqid header of each type-8 packet, removes the pending
 * WCPFuture from the connection pool and completes it with a WCPResponse decoded from the payload.
 * closeCBNotifyHandler only blocks new submissions; events already queued are still handled. start
 * prestarts the worker thread.
 */
package com.adventnet.wms.servercommon.components.net.callback;

import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.servercommon.components.executor.WMSThreadPoolExecutor;
import com.adventnet.wms.servercommon.components.executor.WmsTask;
import com.adventnet.wms.servercommon.components.net.WCPServerConnPool;
import com.adventnet.wms.servercommon.components.net.servlet.WCPFuture;
import com.adventnet.wms.servercommon.components.net.servlet.WCPResponse;
import com.adventnet.wms.servercommon.components.net.stats.WCPStats;
import com.adventnet.wms.servercommon.components.net.util.WCPPacket;
import com.adventnet.wms.servercommon.components.queue.BufferedQueue;

import java.util.Hashtable;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Handles incoming WCP response packets and resolves the matching WCPFuture
 */
public class WCPResponseHandler
{
	private Logger logger = Logger.getLogger(WCPResponseHandler.class.getName());
	/**
	 * Set by closeCBNotifyHandler and read in putData; once true, incoming packets are dropped
	 * without logging.
	 */
	private boolean closed = false;

	private BufferedQueue bq = null;
	private WCPServerConnPool connPool = null;
	private WMSThreadPoolExecutor wmsTPE = null;

	/**
	 * To initialise queue and task objects
	 */
	public WCPResponseHandler(WCPServerConnPool connPool, String dir, String fileName, int queueSize)
	{
		this.connPool = connPool;
		// The queue becomes the executor's work queue, so getQueueSize reports events still
		// waiting to be handled.
		bq = new BufferedQueue(dir, fileName, queueSize, false, "WCP", "ResponseHandler-"+connPool.getPoolName());
		// Core and maximum size are both 1, so one worker handles events until setPoolSize or the
		// other setters resize it; idle threads are kept 5 seconds.
		wmsTPE = new WMSThreadPoolExecutor(
				"WCP/"+connPool.getPoolName()+"-ResponseHandler",
				1,
				1,
				5l, 
				TimeUnit.SECONDS,
				bq,
				new WCPResponseNotifier());
	}

	public void putData(String poolName, String ip, WCPPacket wcpPacket)
	{
		try
		{
			if((!closed))
			{
				wmsTPE.execute(new WCPCBEvent(poolName, ip, wcpPacket));
			}
		}
		catch(Exception ex)
		{
			// Submission failures are logged and swallowed, so the caller never sees them and the
			// packet is lost.
			logger.log(Level.SEVERE, "WCPERR--> putData exception with poolName : "+poolName+" :: ip : "+ip, ex);
		}
	}

	public synchronized void setCorePoolSize(int corePoolSize)
	{
		wmsTPE.setCorePoolSize(corePoolSize);
	}

	public synchronized void setMaximumPoolSize(int maximumPoolSize)
	{
		wmsTPE.setMaximumPoolSize(maximumPoolSize);
	}

	public synchronized void setPoolSize(int corePoolSize, int maximumPoolSize)
	{
		wmsTPE.setPoolSize(corePoolSize, maximumPoolSize);
	}

	public void start()
	{
		// Starts the core worker up front so it is already waiting when the first packet is
		// queued.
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

	/**
	 * Executor callback that receives each queued WCPCBEvent as a plain Object.
	 */
	class WCPResponseNotifier implements WmsTask
	{
		@Override
		public void handle(Object wcpCBEvent)
		{
			long processTime = System.currentTimeMillis();
			WCPCBEvent cbe = (WCPCBEvent) wcpCBEvent;
			if (cbe != null) 
			{
				try {
					// packet type 8 is a WCP response
					if (cbe.getWCPPacket().getPacketType() == 8) 
					{
						// request id format: cluster@ip@sid@reqid
						String id = cbe.getWCPPacket().getHeaderAsTable().get("reqid");
						// For example, "c1@h@s9@42" gives reqid "42". An id with fewer than four
						// parts, or a missing header, throws; the catch below logs it, and the
						// future is left pending.
						String[] splt = id.split("@");
						String clusterName = splt[0];
						String ip = splt[1];
						String sid = splt[2];
						String reqid = splt[3];
						// The future is removed rather than read, so it is completed at most once;
						// a duplicate response for the same reqid finds null and takes the logging
						// branch.
						WCPFuture future = connPool.removeWCPFutureObj(reqid);

						if (future != null) 
						{
							String data = new String(cbe.getWCPPacket().getPayLoadData(), "UTF-8");
							// The UTF-8 payload string is turned back into the header/value table
							// that WCPResponse is built from.
							Hashtable<String, String> ht = (Hashtable<String, String>) HttpDataWraper.getObject(data);
							WCPResponse res = new WCPResponse(ht);
							future.setResponse(res);
						} 
						else 
						{
							logger.info("[WCP][No WCPFutureObject]["+connPool.getPoolName()+"]["+clusterName+"]["+ip+"]["+sid+"]["+reqid+"]");
						}
					}
					else
					{
						logger.warning("Invalid packet inside WCPResponse Handler; packettype="+cbe.getWCPPacket().getPacketType()+" ConnPool="+connPool.getPoolName());
					}

				}
				catch(Exception ex)
				{
					logger.log(Level.SEVERE, "WCPERR--> Error while executing WCPReponse inside connPool="+connPool.getPoolName(), ex);
				}

			}
			
			// Runs even for a null event or after an exception, so failed handling is also counted
			// in the timing.
			WCPStats.addWCPHandlerProcessingTime(connPool.getServerType(), connPool.getRemoteServerType(), connPool.getClusterName(), connPool.getPoolName(), connPool.getContext(), "ResponseHandler", (System.currentTimeMillis() - processTime));
		}

	}
}
