/*
 * Sends service callback events from the ALS notification engine to app servers over WCP, and
 * routes callback responses back to the ALS that produced them. dispatchCBEvent takes one of three
 * paths. It sends a direct WCP request when this node holds a connection for the product, app
 * server and per-API pool. It forwards the event to the ALS that holds that connection. Otherwise
 * it hands the event to the timeout listener for retry. Direct requests are tracked in pendingMap
 * by ALS nfid until updateResponse clears them; shutDown writes the still-pending payloads to a
 * disk-backed queue, and initialize replays them at the next start.
 */
package com.adventnet.wms.servercommon.components.scn.als.nfe;

import com.adventnet.wms.common.CommonUtil;
import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.common.service.callback.WMSServiceCBEvent;
import com.adventnet.wms.servercommon.ServerUtil;
import com.adventnet.wms.servercommon.components.net.WCPConnPoolConfig;
import com.adventnet.wms.servercommon.components.net.WCPDispatcher;
import com.adventnet.wms.servercommon.components.net.WCPSessionManager;
import com.adventnet.wms.servercommon.components.net.servlet.WCPFuture;
import com.adventnet.wms.servercommon.components.net.servlet.WCPRequest;
import com.adventnet.wms.servercommon.components.net.util.WCPUtil;
import com.adventnet.wms.servercommon.components.queue.BufferedQueue;
import com.adventnet.wms.servercommon.components.scn.ServiceCBNotificationManager;
import com.adventnet.wms.servercommon.components.scn.als.SCNDistributionManager;
import com.adventnet.wms.servercommon.components.scn.als.WCPConnectionInfo;
import com.adventnet.wms.servercommon.components.scn.als.wcp.listener.SCNCBResponseListener;
import com.adventnet.wms.servercommon.dc.DC;
import com.adventnet.wms.servercommon.grid.DistributionManager;

import java.io.File;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SCNDispatcher
{
	private static Logger logger = Logger.getLogger(SCNDispatcher.class.getName());	
	
	private static SCNCBResponseListener cbListener = new SCNCBResponseListener();	
	/**
	 * API name to pool name, filled lazily by dispatchCBEvent.
	 */
	private static Map<String,String> poolNameMap = new ConcurrentHashMap<>();	
	/**
	 * Source cluster to the pool created for it in dispatchCBResponse; this is a plain HashMap, so
	 * every read and write locks on the map itself.
	 */
	private static HashMap<String,String> poolMap = new HashMap<String,String>();	
	/**
	 * Read only when initialize builds the timeout listener, so setTimeOut takes effect only if it
	 * is called before initialize.
	 */
	private static long scnTimeout = 60000;
	private static SCNTimeOutListener listener;
	public final static String RKEY_DELIMITER = "-";	
	/**
	 * ALS nfid to the WCP request id of each directly sent request still awaiting an answer;
	 * shutDown persists the payloads of these requests.
	 */
	private static ConcurrentHashMap<String, String> pendingMap = new ConcurrentHashMap<>();
	private static BufferedQueue pendingQueue;
	
	public static void initialize()
	{
		// The listener is built before the replay below because a replayed event whose app server
		// has no connection is handed to it.
		listener = new SCNTimeOutListener(scnTimeout);
		pendingQueue = new BufferedQueue(ServerUtil.dataHome+"newbqueue"+File.separator+"nfe_api"+File.separator+"pending_tmp", "nfe_pending", 1000, true, "SCN", "Pending Queue");
		// Resends each event that a previous shutDown left in the queue.
		while(!pendingQueue.isEmpty())
		{
			String str = (String) pendingQueue.get();
			if(str != null)
			{
				WMSServiceCBEvent event = HttpDataWraper.getWMSServiceCBEvent(str); 
				dispatchCBEvent(event);
			}
		}
	}
	
	public static void updateResponse(String nfid)
	{
		// Once answered, the request is no longer persisted by shutDown.
		pendingMap.remove(nfid);
	}
	
	public static boolean dispatchCBEvent(WMSServiceCBEvent event)
	{
		// Pool name per API, e.g. API "chat" uses pool "chat-servicecb". The concurrent map is
		// shared by all callers without locking.
		if(!poolNameMap.containsKey(event.getAPIName()))
		{
			poolNameMap.put(event.getAPIName(), event.getAPIName()+RKEY_DELIMITER+"servicecb");
		}
		
		boolean isSent = false;
		if(WCPConnectionInfo.isConnPresent(event.getPrd(), event.getAppServerIp(), poolNameMap.get(event.getAPIName())))
		{
			try 
			{
				WCPRequest wcpRequest = new WCPRequest("scn/sendservicecb");	
				wcpRequest.addParam("prd", event.getPrd());
				if(!CommonUtil.isEmpty(event.getALSNfid())) {
					wcpRequest.addParam("alsnfid", event.getALSNfid());
				}
				wcpRequest.addParam("appserverip", event.getAppServerIp());
				if(event.getSourceIP() != null)
				{
					wcpRequest.addHeader("x-cbevent-origin-ip", event.getSourceIP());
				}
				if(event.getNfid()!=null){
					wcpRequest.addHeader("nfid", event.getNfid());
				}
				if(event.getSourceCluster() != null)
				{					
					wcpRequest.addHeader("cluster", event.getSourceCluster());
				}
				if(!CommonUtil.isEmpty(event.isResponseEnabled()))
				{
					wcpRequest.addHeader("isresponseenabled", event.isResponseEnabled());
				}
				String scnRkey = event.getSCNRkey();
				// Without an explicit routing key, one is built from the event: API "chat", prd
				// "p1", category "c" and listener "l" give "chat-p1-c-l".
				if(scnRkey == null)
				{
					StringBuffer rkeyBuffer = new StringBuffer();
					rkeyBuffer.append(event.getAPIName()).append(RKEY_DELIMITER);
					rkeyBuffer.append(event.getPrd()).append(RKEY_DELIMITER);
					rkeyBuffer.append(event.getCategory()).append(RKEY_DELIMITER);
					rkeyBuffer.append(event.getListener());
					scnRkey = rkeyBuffer.toString();
				}
				wcpRequest.setRkey(scnRkey);
				wcpRequest.setData(HttpDataWraper.getString(event));
				// The event timeout is a long and is narrowed to int here.
				wcpRequest.setTimeOut((int)event.getTimeOut());
				WCPFuture future = WCPDispatcher.sendCBRequest(event.getAPINameForWCP(), event.getAppServerIp(), poolNameMap.get(event.getAPIName()), wcpRequest, cbListener);
				String reqid = future.getRequest().getReqId();
				// Only events that carry an ALS nfid are tracked for replay; the entry lasts until
				// updateResponse.
				if(event.getALSNfid() != null)
				{
					pendingMap.put(event.getALSNfid(), reqid);
				}
				isSent = true;
			} 
			catch (Exception e) 
			{
				logger.log(Level.WARNING, "Nfe --> Exception in NotificationEngine wcp  dispatch apiname - "+event.getAPIName()+" prd - "+event.getPrd()+" ip = "+event.getAppServerIp(),e);
				isSent = false;
			}	
		}
		else
		{
			// With no local connection, another ALS may hold one, and the serialized event is
			// forwarded to it over the "scn-isc" pool.
			String alsIP = WCPConnectionInfo.getALSIP(event.getPrd(), event.getAppServerIp(), poolNameMap.get(event.getAPIName()));
			if(alsIP != null)
			{				
				try 
				{
					WCPDispatcher.sendData("scn-isc", alsIP, 2, HttpDataWraper.getString(event));
					isSent = true;
				} 
				catch (Exception e) 
				{
                    logger.log(Level.WARNING, "Nfe --> Exception in NotificationEngine wcp re-direction to another alsip="+alsIP+" dispatch apiname - "+event.getAPIName()+" prd - "+event.getPrd()+" ip = "+event.getAppServerIp(),e);
                    isSent = false;
				}
			}
			else
			{
				// When no node holds a connection, the event goes to the timeout listener with a
				// first retry count, and false is returned so the caller treats it as not sent.
				Hashtable<String, String> table = new Hashtable<>();
				table.put("prd", event.getPrd());
				table.put("engine", event.getEngine());
				table.put("ip", event.getAppServerIp());
				table.put("poolname", poolNameMap.get(event.getAPIName()));
				table.put("retrycount", "1");
				listener.touch(table);
			}				
		}
		
		return isSent;
	}

	public static void dispatchCBResponse(WMSServiceCBEvent event)
	{
		// Responses for events that came from this server are handled here, and only when the
		// event asked for a response.
		if(SCNDistributionManager.getServerIp().equals(event.getSourceIP()))
		{
			if(Boolean.parseBoolean(event.isResponseEnabled())){
				ServiceCBNotificationManager.handleResponse(event);
			}
		}
		else
		{
			// A different server in this same cluster gets the response forwarded directly by its
			// IP.
			if(DC.getCluster().equals(event.getSourceCluster()))
			{
				try 
				{
					WCPDispatcher.sendData("scn-isc", event.getSourceIP(), 4, HttpDataWraper.getString(event));
				} 
				catch (Exception e)
				{
					logger.log(Level.WARNING, "Nfe --> Exception in dispatchToSourceALS wcp re-direction to another alsip="+event.getSourceIP()+" dispatch apiname - "+event.getAPIName()+" prd - "+event.getPrd()+" ip = "+event.getAppServerIp(),e);
				}
			}
			else
			{
				// A different cluster needs a pool named "servicecb-<cluster>", created once. The
				// check is repeated under the per-pool lock so two threads do not both create it.
				// A failed creation is only logged, and the send below is still attempted.
				if(getPoolName(event.getSourceCluster()) == null)
				{
					String poolName = "servicecb-"+event.getSourceCluster();
					synchronized(WCPUtil.getObjLockForRegister(poolName))
					{
						if(getPoolName(event.getSourceCluster()) == null)
						{
							try
							{
								new WCPConnPoolConfig(poolName, DC.getServertype(), WCPUtil.getServerType(event.getSourceCluster()), event.getSourceCluster()).setContext("scn/callback").create();
								synchronized(poolMap)
								{
									poolMap.put(event.getSourceCluster(), poolName);
								}
							}
							catch(Exception e)
							{
								logger.log(Level.SEVERE, "CB_ERR --> Unable to create connection pool cluster = "+event.getSourceCluster(), e);
							}
						}
					}
				}
				try 
				{
					// Routing order: by routing key if there is one, else to the source IP while
					// it is still a server of that cluster, else to any server in the pool.
					if(event.getRkey() != null)
					{
						WCPDispatcher.sendData(getPoolName(event.getSourceCluster()), null,HttpDataWraper.getString(event), event.getRkey());
					}
					else if(DistributionManager.isServerPresent(event.getSourceCluster(), event.getSourceIP()))
					{
						WCPDispatcher.sendData(getPoolName(event.getSourceCluster()), event.getSourceIP(), HttpDataWraper.getString(event));
					}
					else
					{
						WCPDispatcher.sendData(getPoolName(event.getSourceCluster()), HttpDataWraper.getString(event));
					}
				} 
				catch (Exception e)
				{
					logger.log(Level.WARNING, "Nfe --> Exception in dispatchToSourceALS wcp re-direction to source ip ="+event.getSourceIP()+" dispatch apiname - "+event.getAPIName()+" prd - "+event.getPrd()+" ip = "+event.getAppServerIp(),e);
				}
			}
		}
	}

	private static String getPoolName(String cluster)
	{
		synchronized(poolMap)
		{
			return poolMap.get(cluster);
		}
	}

	public static void setTimeOut(long timeout)
	{
		scnTimeout = timeout;
	}
	
	public static void shutDown()
	{
		// Each pending request's payload is appended to the disk queue, so that initialize can
		// parse it back into an event and resend it.
		for(Map.Entry<String, String> entry : pendingMap.entrySet())
		{
			String wcpReqid = entry.getValue();
			WCPRequest request = WCPSessionManager.getWCPFutureObj(wcpReqid).getRequest();
			pendingQueue.add(request.getData());
		}
	}
	
}
