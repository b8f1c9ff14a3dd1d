/*
 * Queues and dispatches service callback events for one product, category and listener, spreading
 * them over subscriber app servers under a per-server concurrency limit. Each subscriber IP gets
 * one token in freeIPQueue per allowed concurrent request. The Dispatcher thread takes a token
 * before sending, and updateResponse returns it when the app server answers. Events enter through
 * sendCBNotification into a disk-backed queue; the thread polls them, waits for a token until the
 * event's expiry, and sends through SCNDispatcher. IPs whose send fails are parked in blockedIPMap
 * with their capacity, and the thread answers 501 once no IP is left.
 */
package com.adventnet.wms.servercommon.components.scn.als.nfe;

import com.adventnet.wms.common.service.callback.CallBackSubscriber;
import com.adventnet.wms.common.service.callback.WMSServiceCBEvent;
import com.adventnet.wms.servercommon.ServerUtil;
import com.adventnet.wms.servercommon.components.queue.BufferedQueue;
import com.adventnet.wms.servercommon.components.scn.ServiceCBNotificationManager;
import com.adventnet.wms.servercommon.components.scn.als.SCNSubscriberInfo;
import com.adventnet.wms.servercommon.dc.DC;
import com.adventnet.wms.servercommon.stats.influx.StatsDB;

import java.io.File;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SCNEngine 
{
	private static Logger logger = Logger.getLogger(SCNEngine.class.getName());	
	private String prd;
	private String category;
	private String listener;
	private String engine;
	private String apiname;
	/**
	 * Subscriber IP to its maximum number of concurrent requests, for IPs that can currently
	 * receive events.
	 */
	private ConcurrentHashMap<String,Integer> ipMap = new ConcurrentHashMap<>();
	/**
	 * Subscriber IP to requests sent and not yet answered; an entry can outlive the IP in ipMap
	 * until its last answer arrives.
	 */
	private ConcurrentHashMap<String,AtomicInteger> dispatchedIPMap = new ConcurrentHashMap<>();
	/**
	 * Capacity saved by block for IPs taken out of service.
	 */
	private ConcurrentHashMap<String,Integer> blockedIPMap = new ConcurrentHashMap<>();
	/**
	 * ALS nfid to engine name for each event sent; the map is supplied by the caller.
	 */
	private ConcurrentHashMap<String, String> sentMap;

	private BufferedQueue dispatchQueue;
	/**
	 * Holds one entry per free slot; for example, an IP registered with a maximum of 3 appears
	 * three times.
	 */
	private BlockingQueue<String> freeIPQueue = new LinkedBlockingQueue<>();
	private Dispatcher dispatcher;

	protected SCNEngine(String prd,String category,String listener, ConcurrentHashMap<String, String> sentMap)
	{
		this.prd = prd;
		this.category = category;
		this.listener = listener;
		this.sentMap = sentMap;
		// Engine name, used in logs and as the value stored in sentMap.
		engine = category+"."+listener;
		dispatchQueue = new BufferedQueue(ServerUtil.dataHome+"newbqueue"+File.separator+"nfe_api"+File.separator+prd+File.separator+category+"-"+listener+"_tmp", category+"-"+listener , 1000, true, "SCN", "Dispatch_Queue");
		dispatcher = new Dispatcher();
		// The thread starts at once, so an event polled before any IP registers is answered 501.
		dispatcher. start();
		logger.info("SCN --> new NotificationEngine started prd = "+prd+" category = "+category+" listener = "+listener);
	}

	protected void registerIP(CallBackSubscriber subscriber)
	{
		String ip = subscriber.getSubscriberIP();
		String apiname = subscriber.getAPIName();
		int maxConcurrrentCount = subscriber.getMaxConcurrentRequest();
		synchronized(freeIPQueue)
		{
			// A repeated registration of a known IP changes nothing, so its maximum cannot be
			// raised without removing the IP first.
			if(!ipMap.containsKey(ip))
			{
				ipMap.put(ip, maxConcurrrentCount);
				// Holds the value from the latest newly added IP; removeIP uses it for stats and
				// cleanup.
				this.apiname = apiname;
				dispatchedIPMap.putIfAbsent(ip, new AtomicInteger());
				for(int i = 0;i < maxConcurrrentCount; i++)
				{
					freeIPQueue.add(ip);
				}
				logger.info("SCN --> new IP added prd = "+prd+" category = "+category+" listener = "+listener+" ip = "+ip+" count = "+maxConcurrrentCount);
			}
		}
		// By this point the IP is in ipMap in every case, so unblock adds no second set of tokens.
		if(blockedIPMap.containsKey(ip))
		{
			unblock(ip);
		}
	}

	protected void removeIP(CallBackSubscriber subscriber)
	{
		String ip = subscriber.getSubscriberIP();
		synchronized(freeIPQueue)
		{
			int maxConcurrrentCount = 0;
			if(ipMap.containsKey(ip))
			{
				maxConcurrrentCount = ipMap.remove(ip);
			}
			// Only tokens still in the queue are removed. Tokens held by in-flight requests are
			// not returned later, because updateResponse finds the IP missing from ipMap.
			for(int i = 0; i < maxConcurrrentCount; i++)
			{
				freeIPQueue.remove(ip);
			}
			// The in-flight counter is kept while requests are outstanding so their answers can
			// still decrement it; updateResponse drops it at zero.
			if(dispatchedIPMap.containsKey(ip))
			{
				AtomicInteger i = 	dispatchedIPMap.get(ip);
				if(i.get() == 0)
				{
					dispatchedIPMap.remove(ip);
				}
			}
		}
		SCNSubscriberInfo.removeSubscriberDetails(subscriber);
		blockedIPMap.remove(ip);
		// With no IP left, the dispatcher is interrupted out of a blocking take so it can answer
		// waiting events with 501.
		if(ipMap.isEmpty() && blockedIPMap.isEmpty())
		{
			dispatcher.interrupt();
		}
		StatsDB.addData("scn_subscriber_info", apiname, prd, category, listener, "UNRegister", DC.getServertype(), DC.getCluster(), subscriber.getSubscriberIP(), 1);
		logger.info("SCN --> new IP removed prd = "+prd+" category = "+category+" listener = "+listener+" ip = "+ip);
	}

	/**
	 * Same steps as the subscriber overload, keyed by IP alone and used when an app server answers
	 * 501; subscriber details are removed using the engine's stored apiname.
	 */
	protected void removeIP(String ip)
	{
		synchronized(freeIPQueue)
		{
			int maxConcurrrentCount = 0;
			if(ipMap.containsKey(ip))
			{
				maxConcurrrentCount = ipMap.remove(ip);
			}
			for(int i = 0; i < maxConcurrrentCount; i++)
			{
				freeIPQueue.remove(ip);
			}
			if(dispatchedIPMap.containsKey(ip))
			{
				AtomicInteger i = 	dispatchedIPMap.get(ip);
				if(i.get() == 0)
				{
					dispatchedIPMap.remove(ip);
				}
			}
		}
		SCNSubscriberInfo.removeSubscriberDetails(apiname, prd, category, listener, ip);
		blockedIPMap.remove(ip);
		if(ipMap.isEmpty() && blockedIPMap.isEmpty())
		{
			dispatcher.interrupt();
		}
		StatsDB.addData("scn_subscriber_info", apiname, prd, category, listener, "UNRegister", DC.getServertype(), DC.getCluster(), ip, 1);
		logger.info("SCN --> IP removed prd = "+prd+" category = "+category+" listener = "+listener+" ip = "+ip);
	}

	/**
	 * Moves the IP's capacity into blockedIPMap and removes its slots. If the IP is no longer in
	 * ipMap, nothing is done.
	 */
	protected void block(String ip)
	{
		Integer maxConcurrrentCount = ipMap.remove(ip);
		if(maxConcurrrentCount == null)
		{
			return;
		}
		// putIfAbsent keeps the first saved capacity if the IP is blocked again.
		blockedIPMap.putIfAbsent(ip, maxConcurrrentCount);
		// Tokens the dispatcher already holds are discarded later, when it finds the IP absent
		// from ipMap.
		for(int i  = 0; i < maxConcurrrentCount; i++)
		{
			freeIPQueue.remove(ip);
		}
		StringBuffer strBuffer = new StringBuffer();
		strBuffer.append("SCN -->  Blocked ip = ").append(ip).append("prd = ").append(prd).append(" engine = ").append(engine);
		logger.info(strBuffer.toString());
	}

	/**
	 * Restores the capacity saved by block, keeping any existing in-flight counter. It does nothing if the
	 * IP was re-registered in the meantime.
	 */
	protected void unblock(String ip)
	{
		if(blockedIPMap.containsKey(ip))
		{
			int maxConcurrrentCount = blockedIPMap.get(ip);
			synchronized(freeIPQueue)
			{
				if(!ipMap.containsKey(ip))
				{
					ipMap.put(ip, maxConcurrrentCount);
					dispatchedIPMap.putIfAbsent(ip, new AtomicInteger());
					for(int i = 0;i < maxConcurrrentCount; i++)
					{
						freeIPQueue.add(ip);
					}
				}
			}
			StringBuffer strBuffer = new StringBuffer();
			strBuffer.append("SCN -->  Unblocked ip = ").append(ip).append("prd = ").append(prd).append(" engine = ").append(engine);
			logger.info(strBuffer.toString());
		}
		else
		{
			StringBuffer strBuffer = new StringBuffer();
			strBuffer.append("SCN --> Unable to unblock ip = ").append(ip).append("prd = ").append(prd).append(" engine = ").append(engine);
			logger.info(strBuffer.toString());
		}

	}
	

	protected void sendCBNotification(WMSServiceCBEvent event)
	{
		// Events without an ALS nfid get a random UUID, which later keys sentMap and the
		// dispatcher's pending tracking.
		if(event.getALSNfid() == null)
		{
			event.setALSNfid(geNfid());
		}
		StatsDB.addData("als_nfe_in_stats",  event.getAPIName() , event.getPrd(), event.getCategory(), event.getListener(), DC.getServertype(), DC.getCluster(), event.getOpr(), 1);
		this.dispatchQueue.add(event);
	}

	protected void updateResponse(String nfid, String appServerIP, String response)
	{
		// A 501 answer removes the app server before its slot is handled, so the token below is
		// not returned for it.
		if(appServerIP != null && "501".equals(response))
		{
			removeIP(appServerIP);
		}
		// Only the first answer for a sent nfid frees a slot, because repeats find no sentMap
		// entry. Example: maximum 2 with one request in flight sends the counter from 1 to 0 and
		// puts the token back, giving two free slots.
		if(sentMap.containsKey(nfid))
		{
			sentMap.remove(nfid);
			if(ipMap.containsKey(appServerIP))
			{
				dispatchedIPMap.get(appServerIP).decrementAndGet();
				freeIPQueue.add(appServerIP);
			}
			else if(dispatchedIPMap.containsKey(appServerIP))
			{
				if(dispatchedIPMap.get(appServerIP).decrementAndGet() == 0)
				{
					dispatchedIPMap.remove(appServerIP);
				}
			}
		}
	}

	/**
	 * Lets the thread finish queued events and stop once the queue is empty; no interrupt is sent,
	 * so a thread waiting for a token keeps waiting.
	 */
	protected void drain()
	{
		dispatcher.drain();
	}
	
	/**
	 * Stops the thread without waiting for the queue to empty; the interrupt ends any wait for a
	 * token.
	 */
	protected void close()
	{
		dispatcher.close();
	}

	private class Dispatcher extends Thread
	{
		private volatile boolean isActive = true;
		private volatile boolean isDrain = false;

		public Dispatcher()
		{
			super("NFE/"+prd+"-"+category+"."+listener+"-dispatcher");
		}
		public void run()
		{
			logger.info("SCN -->  Dispatcher Thread Started - "+prd+"-"+category+"."+listener);
			while(isActive)
			{
				try
				{
					// In drain mode the loop exits only once the queue is empty, so events still
					// queued are sent first.
					if(isDrain && dispatchQueue.isEmpty())
					{
						break;
					}
					WMSServiceCBEvent event = (WMSServiceCBEvent) dispatchQueue.poll();
					if(event != null)
					{
						// Events rejected by preProcess are counted as 412 in the stats and
						// dropped without a response.
						if(!ServiceCBNotificationManager.preProcess(event)){
							StatsDB.addData("als_nfe_out_stats",  event.getAPIName() , event.getPrd(), event.getCategory(), event.getListener(), DC.getServertype(), DC.getCluster(), event.getOpr(), event.getAppServerIp(), 1);
							StatsDB.addData("scn_response", event.getAPIName(), event.getPrd(), event.getCategory(), event.getListener(),"412", DC.getServertype(), DC.getCluster(), event.getOpr(), event.getAppServerIp(), 1);
							continue;
						}
						while(true)
						{
							String ip = null;
							// With no IP at all, not even a blocked one, the event is answered 501
							// at once.
							if(ipMap.isEmpty() && blockedIPMap.isEmpty())
							{
								event.setResponseCode("501");
								SCNDispatcher.dispatchCBResponse(event);
								break;
							}
							long expirytime = event.getExpiryTime();
							// An expiry of 30 or less is treated as none, and the thread waits for
							// a token without limit; larger values are compared against
							// System.currentTimeMillis.
							if(expirytime <= 30)
							{
								try
								{
									ip = freeIPQueue.take();
								}
								catch(InterruptedException e)
								{
									ip = null;
									// An interrupt while the thread is still active, such as one
									// from removeIP, repeats the loop so the emptiness check above
									// runs again.
									if(!isActive)
									{
										break;
									}
								}
							}
							else
							{
								try 
								{
									// Example: an expiry 5000 ms ahead gives a wait of at most
									// 5000 ms; an expiry already passed skips the wait and falls
									// through to the 412 path.
									long waittime = (expirytime - System.currentTimeMillis());
									if(waittime > 0)
									{
										ip = freeIPQueue.poll(waittime, TimeUnit.MILLISECONDS);
									}
								} 
								catch (InterruptedException e) 
								{
									ip = null;
								}
								// Past expiry, the event is answered with 412 whether or not a
								// slot arrived. A slot taken here is put back.
								if(System.currentTimeMillis() > expirytime)
								{
									if(ip != null && ipMap.containsKey(ip))
									{
										freeIPQueue.add(ip);
									}
									event.setResponseCode("412");
									StatsDB.addData("als_nfe_out_stats",  event.getAPIName() , event.getPrd(), event.getCategory(), event.getListener(), DC.getServertype(), DC.getCluster(), event.getOpr(), event.getAppServerIp(), 1);
									StatsDB.addData("scn_response", event.getAPIName(), event.getPrd(), event.getCategory(), event.getListener(),event.getResponseCode(), DC.getServertype(), DC.getCluster(), event.getOpr(), event.getAppServerIp(), 1);
									SCNDispatcher.dispatchCBResponse(event);
									break;
								}
							}
							if(ip != null)
							{
								// A token for an IP no longer in ipMap is left over from block or
								// removeIP and is dropped.
								if(ipMap.containsKey(ip))
								{
									// The counter stops in-flight requests from going past the
									// maximum; above it, the token is dropped and the loop takes
									// another.
									if((dispatchedIPMap.get(ip)).incrementAndGet() <= ipMap.get(ip))
									{
										event.setAppServerIp(ip);
										try
										{
											if(dispatch(event)){
												// On success the loop exits before the decrement
												// below, so the request stays counted until
												// updateResponse.
												break;
											} else {
												// On failure, dispatch has already sent a 400
												// response; the IP is blocked and the same event is
												// tried on the next token.
												block(ip);
											}
										}
										catch(Exception e)
										{
											logger.log(Level.WARNING, "SCN --> Exception in NotificationEngine dispatch engine - "+engine+" prd - "+prd,e);
											block(ip);
										}
									}
									(dispatchedIPMap.get(ip)).decrementAndGet();
								}
							} 
						}
					}
				}
				catch(Exception e)
				{
					logger.log(Level.WARNING, "SCN --> Exception in NotificationEngine dispatch engine - "+engine+" prd - "+prd, e);
				}
			}
			logger.info("SCN -->  Dispatcher Thread completed - "+prd+"-"+category+"."+listener+" isActive - "+isActive+" isDrain = "+isDrain );
		}

		private boolean dispatch(WMSServiceCBEvent event)
		{
			// A missing retry count starts at "1".
			if(event.getRetryCount() == null)
			{
				event.setRetryCount("1");
			}
			boolean isDispatched = SCNDispatcher.dispatchCBEvent(event);
			if(isDispatched)
			{
				// Recording the nfid lets updateResponse recognise the answer and free the slot.
				sentMap.put(event.getALSNfid(), engine);
				StatsDB.addData("als_nfe_out_stats",  event.getAPIName() , event.getPrd(), event.getCategory(), event.getListener(), DC.getServertype(), DC.getCluster(), event.getOpr(), event.getAppServerIp(), 1);
			}
			else
			{
				StatsDB.addData("als_nfe_out_stats",  event.getAPIName() , event.getPrd(), event.getCategory(), event.getListener(), DC.getServertype(), DC.getCluster(), event.getOpr(), event.getAppServerIp(), 1);
				StatsDB.addData("scn_response", event.getAPIName(), event.getPrd(), event.getCategory(), event.getListener(),"400", DC.getServertype(), DC.getCluster(), event.getOpr(), event.getAppServerIp(), 1);
				event.setResponseCode("400");
				SCNDispatcher.dispatchCBResponse(event);
			}
			return isDispatched;
		}

		void close()
		{
			isActive = false;
			interrupt();
			logger.info("SCN -->  Dispatcher Thread Closed - "+prd+"-"+category+"."+listener);
		}
		
		void drain()
		{
			isDrain = true;
			logger.info("SCN -->  Dispatcher Thread Drained - "+prd+"-"+category+"."+listener);
		}
	}
	 
	/**
	 * Returns a random UUID string, used as the ALS nfid.
	 */
	public static String geNfid()
	{
		return UUID.randomUUID().toString();
	}
}
