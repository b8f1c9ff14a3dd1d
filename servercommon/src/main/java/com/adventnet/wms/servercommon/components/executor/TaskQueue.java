/*
 * Wraps a BufferedQueue that holds one priority level of an executor's events, forwards each call
 * to it, and turns drop requests into status messages. Its storage lives under dataHome in
 * newbqueue/tes/<tmName>/<queueName>_tmp, and it is tagged with the component "TES" and the
 * "tmName-teName" pair.
 */
package com.adventnet.wms.servercommon.components.executor;

import com.adventnet.wms.common.WmsEvent;
import com.adventnet.wms.servercommon.components.queue.BufferedQueue;

import java.io.File;
import java.util.Hashtable;

public class TaskQueue {
	
	private BufferedQueue bq;
	private String queueName;
	
	public TaskQueue(String dataHome,String tmName,String teName, String queueName, int inMemBufSize,boolean isAREnabled)
	{
	
		this.queueName = queueName;
		StringBuffer strBuffer = new StringBuffer();
		strBuffer.append(tmName).append("-").append(teName);
		bq = new BufferedQueue(dataHome+"newbqueue" + File.separator + "tes" + File.separator +
				               tmName + File.separator + queueName + "_tmp",
				               queueName,inMemBufSize,isAREnabled,"TES",strBuffer.toString());
	}
	
	public void add(WmsEvent event)
	{
		bq.add(event);
	}
	
	/**
	 * Returns whatever bq.get(5) yields, cast to WmsEvent; the group checks isEmpty before calling
	 * it.
	 */
	public WmsEvent remove()
	{
		return ((WmsEvent)bq.get(5));
	}
	
	public int size()
	{
		return bq.size();
	}
	
	public boolean isEmpty()
	{
		return bq.isEmpty();
	}
		
	/**
	 * A drainCount of -1 drops everything, 0 or more drops that many, and anything below -1 is
	 * rejected without touching the queue; for example, -2 returns "invalid count". A false result
	 * from the BufferedQueue gives the "Drain failed" message.
	 */
	public String drop(int drainCount)
	{
		if(drainCount < -1)
		{
			return "invalid count";
		}
		if(drainCount == -1)
		{
			if(bq.dropAll())
			{
				return "Drain completed for " + queueName;
			}
		}
		else if(bq.drop(drainCount))
		{
			return "Drain completed for " + queueName;
		}
		return "Drain failed for " + queueName;
	}
	
	public Hashtable<String,String> getStats()
	{
		return bq.getStats();
	}
	
	public Hashtable<String,String> getWmsQStats()
	{
		return bq.getWmsQStats();
	}
	
	public void clearStats()
	{
		bq.clearStats();
	}
	
	public void open()
	{
		bq.open();
	}
	
	public void close()
	{
		bq.close();
	}
	
	public String getname()
	{
		return queueName;
	}
	
}
