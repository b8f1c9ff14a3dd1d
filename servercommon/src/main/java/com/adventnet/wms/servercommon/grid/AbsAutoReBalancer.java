package com.adventnet.wms.servercommon.grid;

import com.adventnet.wms.common.CommonUtil;
import com.adventnet.wms.servercommon.dc.DC;
import com.adventnet.wms.servercommon.dc.DCConstants;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Registry of per-context load counters and per-prd hit counters, with a subclass hook for
 * rebalancing.
 */
public abstract class AbsAutoReBalancer
{
	private static final Logger LOGGER = Logger.getLogger(AbsAutoReBalancer.class.getName());

	/**
	 * Returned by getLoadInfo for a context with no counter; SUCCESS and FAILED are the results
	 * from rebalance.
	 */
	private static final Long CONTEXT_NOT_REGISTERED = -1L;
	private static final Long SUCCESS = 1L;
	private static final Long FAILED = 0L;

	private static Map<String, AbsAutoReBalancer> contextMap = new ConcurrentHashMap<>();
	private static Map<String, AtomicLong> contextLoadInfo = new ConcurrentHashMap<>();
	private static Hashtable<String,Hashtable<String,Hashtable<String,AtomicLong>>> contextVsHits = new Hashtable<String,Hashtable<String,Hashtable<String,AtomicLong>>> ();

	/**
	 * 
	 * @param context
	 * @param instance
	 * @return registration success/failure
	 */
	public static boolean register(String context, AbsAutoReBalancer instance)
	{
		try
		{
			contextMap.put(context, instance);
			contextLoadInfo.put(context, new AtomicLong(0));
			contextVsHits.put(context, new Hashtable<String,Hashtable<String,AtomicLong>>());
			LOGGER.info("ARB--> registered " + context); // NO I18N
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "ARB-->Exception while registerting context : " + context, e); // NO I18N
			return false;
		}
		return true;
	}
	/**
	 * 
	 * @param contextList list of contexts for which the hit counts are needed
	 * @return Hashtable of context to prd to appServer to corresponding hit count since the last call; counts are reset
	 */
	public static Hashtable<String,Hashtable<String,Hashtable<String,Long>>> getHitsInfo(List<String> contextList)
	{
		Hashtable<String,Hashtable<String,Hashtable<String,Long>>> totalHits = new Hashtable<String,Hashtable<String,Hashtable<String,Long>>>();
		synchronized (contextVsHits)
		{
			LOGGER.info("ARB getHitsInfo --> contextList=" + contextList);//No I18N
			for (String context : contextList)
			{
				Hashtable<String,Hashtable<String,Long>> hitsCount = new Hashtable<String,Hashtable<String,Long>>();
				Hashtable<String,Hashtable<String,AtomicLong>> hits = contextVsHits.get(context);
				if (hits == null)
				{
					continue;
				}
				for(String prd:hits.keySet())
				{
					for(String appServerIp:hits.get(prd).keySet())
					{
						if(hitsCount.containsKey(prd) ==false)
						{
							hitsCount.put(prd,new Hashtable<String,Long>());
						}
						hitsCount.get(prd).put(appServerIp, hits.get(prd).get(appServerIp).longValue());
					}
				}
				totalHits.put(context, hitsCount);
				// The hit table is replaced rather than cleared, so an addApiHits call already
				// holding the old table adds to counts that are discarded.
				contextVsHits.put(context, new Hashtable<String,Hashtable<String,AtomicLong>>());
			}
		}
		// The machine up time is carried as the only key of an empty inner table under
		// MACHINE_UP_TIME; a context with that name would be overwritten.
		totalHits.put(DCConstants.MACHINE_UP_TIME,new Hashtable<String, Hashtable<String, Long>>());
		totalHits.get(DCConstants.MACHINE_UP_TIME).put(String.valueOf(DC.getMachineUpTime()),new Hashtable<String, Long>());		
		LOGGER.info("ARB getHitsInfo --> totalHits=" + totalHits);//No I18N
		return totalHits;
	}
	/**
	 * 
	 * @param context
	 * @param prd
	 * @param remoteIp
	 * method to update hits for prd's to see where the traffic is coming.
	 */
	public static void addApiHits(String context,String prd,String remoteIp)
	{
		try
		{
			if(CommonUtil.isEmpty(prd)==false && CommonUtil.isEmpty(remoteIp)==false&& contextVsHits.containsKey(context))
			{
				Hashtable<String,Hashtable<String,AtomicLong>> apiHits = contextVsHits.get(context);
				// The check and the put are not atomic, so two threads racing here can each create
				// a table and lose a count.
				if(apiHits.containsKey(prd) ==false)
				{
					apiHits.put(prd,new Hashtable<String,AtomicLong>());
				}
				if(apiHits.get(prd).containsKey(remoteIp)==false)
				{
					apiHits.get(prd).put(remoteIp,new AtomicLong(0));
				}
				apiHits.get(prd).get(remoteIp).incrementAndGet();
			}
		}
		catch(Exception e)
		{

		}
	}
	/**
	 * 
	 * @param contextList list of contexts for which the load numbers are needed
	 * @return Map of context, load info per context
	 */
	public static Map<String, Long> getLoadInfo(List<String> contextList)
	{
		Map<String, Long> data = new HashMap<>();
		for (String context : contextList)
		{
			data.put(context, getLoadInfo(context));
		}
		return data;
	}

	/**
	 * 
	 * @param context
	 * @return load info for the context, or -1 if the context is not registered
	 */
	public static Long getLoadInfo(String context)
	{
		if (contextLoadInfo.containsKey(context))
		{
			return contextLoadInfo.get(context).longValue();
		}
		else
		{
			return CONTEXT_NOT_REGISTERED;
		}
	}

	/**
	 * 
	 * @param context
	 * @throws Exception
	 */
	public static void increment(String context) throws Exception
	{
		if (contextLoadInfo.get(context) != null)
		{
			contextLoadInfo.get(context).incrementAndGet();
		}
		else
		{
			throw (new Exception("Context: " + context + " not registered"));
		}
	}

	/**
	 * 
	 * @param context
	 * @throws Exception
	 */
	public static void decrement(String context) throws Exception
	{
		if (contextLoadInfo.get(context) != null)
		{
			// Nothing stops the counter from going below zero.
			contextLoadInfo.get(context).decrementAndGet();
		}
		else
		{
			throw (new Exception("Context: " + context + " not registered"));
		}
	}

	/**
	 * 
	 * @param context
	 * @throws Exception
	 */
	public static void set(String context, long value) throws Exception
	{
		if (contextLoadInfo.get(context) != null)
		{
			contextLoadInfo.get(context).set(value);
		}
		else
		{
			throw (new Exception("Context: " + context + " not registered"));
		}
	}
	/**
	 * 
	 * @param rebalanceDetails
	 *            all details to be used to decide re balancing logic
	 * @return Map of context, success/failure for rebalancing
	 */
	public static Map<String, Long> rebalance(Map<String, Map<String, Object>> rebalanceDetails)
	{
		LOGGER.info("ARB rebalance --> rebalanceDetails=" + rebalanceDetails);//No I18N
		Map<String, Long> data = new HashMap<>();
		try
		{
			for (String context : rebalanceDetails.keySet())
			{
				// Tries each context up to 3 times. For example, false, false, true records
				// SUCCESS after the third try, and three false results record FAILED.
				if (contextMap.get(context) == null)
				{
					LOGGER.info("ARB-->context not registered for rebalance :" + context); // NO I18N
					continue;
				}
				int counter = 1;
				while (counter <= 3)
				{
					// An unregistered context is skipped with no entry in data; an exception thrown
					// by rebalanceContext ends the whole loop, so later contexts get no entry in data.
					if (contextMap.get(context).rebalanceContext(rebalanceDetails.get(context), context))
					{
						data.put(context, SUCCESS);
						break;
					}
					else if (++counter > 3)
					{
						data.put(context, FAILED);
						LOGGER.info("ARB-->failed to rebalance for context :" + context + " data : " + rebalanceDetails.get(context)); // NO I18N
						break;
					}
				}
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "ARB-->Exception while rebalancing context for rebalancing.data : " + rebalanceDetails, e); // NO I18N
		}
		LOGGER.info("ARB rebalance --> data=" + data);//No I18N
		return data;
	}

	/**
	 * 
	 * @param rebalanceDetails
	 * @param context
	 * @return boolean success/failure for rebalance, specific to each context
	 * @throws Exception
	 */
	public abstract boolean rebalanceContext(Map<String, Object> rebalanceDetails, String context) throws Exception;
}
