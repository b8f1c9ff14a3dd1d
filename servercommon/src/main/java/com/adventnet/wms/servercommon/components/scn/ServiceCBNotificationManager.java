/*
 * Sets up the callback notification service and is the static front door for sending events and
 * routing their responses. initialise wires the Redis handler, connection and subscriber info,
 * registers each subscriber IP, then starts the executor service, dispatcher and stats.
 * sendCBEvent stamps an event, gives it a fresh nfid and either forwards it to the server that
 * owns its rkey or hands it to the local executor service. Responses come back through
 * updateResponse, which informs the executor service, and handleResponse, which passes them to a
 * listener. preProcess lets a listener veto a dispatch. All methods share the static listener map
 * and the default listener.
 */
package com.adventnet.wms.servercommon.components.scn;

import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.common.exception.WMSException;
import com.adventnet.wms.common.service.callback.CallBackSubscriber;
import com.adventnet.wms.common.service.callback.WMSServiceCBEvent;
import com.adventnet.wms.servercommon.components.net.WCPDispatcher;
import com.adventnet.wms.servercommon.components.scn.als.CallBackListener;
import com.adventnet.wms.servercommon.components.scn.als.DefaultCallBackListener;
import com.adventnet.wms.servercommon.components.scn.als.SCBRedisHandler;
import com.adventnet.wms.servercommon.components.scn.als.SCNDistributionManager;
import com.adventnet.wms.servercommon.components.scn.als.SCNSubscriberInfo;
import com.adventnet.wms.servercommon.components.scn.als.WCPConnectionInfo;
import com.adventnet.wms.servercommon.components.scn.als.nfe.SCNDispatcher;
import com.adventnet.wms.servercommon.components.scn.als.nfe.SCNEngine;
import com.adventnet.wms.servercommon.components.scn.als.nfe.SCNExecutorService;
import com.adventnet.wms.servercommon.components.scn.als.redis.SCBRedisUtil;
import com.adventnet.wms.servercommon.dc.DC;
import com.adventnet.wms.servercommon.stats.influx.StatsDB;
import com.adventnet.wms.servercommon.stats.influx.conf.StatsConf;

import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ServiceCBNotificationManager {

	 private static Logger logger = Logger.getLogger(ServiceCBNotificationManager.class.getName());
	 /**
	  * Listeners keyed by category.listener. The map is static, so every caller in the process
	  * sees the same registrations.
	  */
	 private static ConcurrentHashMap<String, CallBackListener> listenerMap = new ConcurrentHashMap<String, CallBackListener>();
	 /**
	  * Fallback listener used by sendCBEvent, handleResponse and preProcess when no listener is
	  * registered under the event's engine key. Null means there is no fallback.
	  */
	 private static DefaultCallBackListener defaltListener = null;
	 
	 /**
	  * Returns true only when every step completes. The first exception is logged, false is
	  * returned, and the remaining steps are skipped. SCNSubscriberInfo is initialised before its
	  * subscriber list is read.
	  */
	 public static boolean initialise(SCBRedisHandler redisHandler){
		 try {
			 SCBRedisUtil.initialize(redisHandler);
			 WCPConnectionInfo.initialise();
			 SCNSubscriberInfo.initialise();
			 List<CallBackSubscriber> subscriberList = SCNSubscriberInfo.getALLSubscriberDetails();
			 for (CallBackSubscriber subscriber : subscriberList) {
				 // Subscriber IPs are registered before the executor service initializes.
				 SCNExecutorService.registerIP(subscriber);
			 }
			 SCNExecutorService.initialise();
			 SCNDispatcher.initialize();
			 initInfluxStatsConf();
			 logger.info("ServiceCBNotificationManager is initialized");
			 return true;
		 } 
		 catch(Exception e) {
			 logger.log(Level.SEVERE,"CB_ERR -->  Unable to initialise  CallBackExecutorService ", e);
		 }
		 return false;
	 }
	 

	 public static void registerListener(CallBackListener listener){
		 // The key is category.listener; handleResponse and preProcess look it up with
		 // event.getEngine(), so the two must match. Registering again under a key replaces the
		 // earlier listener.
		 listenerMap.put(listener.getCategory()+"."+listener.getListener(), listener);
	 }
	 
	 /**
	  * Replaces any earlier default listener; passing null removes the fallback.
	  */
	 public static void registerDefaultListener(DefaultCallBackListener listener){
		 defaltListener  = listener;
	 }

	 
	 /**
	  * Returns the nfid generated below. If an exception is thrown before that assignment, null is
	  * returned. The retry count is reset to 1 on every call, even for an event that was sent
	  * before.
	  */
	 public static String sendCBEvent(WMSServiceCBEvent event) {
		 String nfid = null;
		 try {
	      event.setSourceIP(SCNDistributionManager.getServerIp());
	      event.setSourceCluster(DC.getCluster());
	      event.setRetryCount("1");
		  // Responses are requested only if someone can consume them: a listener registered under
		  // the event's engine key, or the default listener.
		  if(listenerMap.containsKey(event.getEngine()) || defaltListener != null){
			  event.enableResponse();
		  }
		  // The nfid is stored as the ALS nfid, which updateResponse later reads back with
		  // getALSNfid.
		  nfid = SCNEngine.geNfid();
		  event.setALSNfid(nfid);

		  String serverip = SCNDistributionManager.getServer(event.getSCNRkey());

		  // An event is dispatched locally only when the rkey maps to this server's IP; otherwise
		  // it is forwarded to the owning server.
		  if(!SCNDistributionManager.getServerIp().equals(serverip)) {

			  WCPDispatcher.sendData("scn-isc",serverip,1,HttpDataWraper.getString(event));
		  }
		  else {
		  
			  SCNExecutorService.sendCBNotification(event);
		  }
		 }
		 catch(WMSException e) {
			// WMSException is treated as no registration: code 501 goes straight to the response
			// handler, and nfid is still returned. Other exceptions are only logged.
			event.setResponseCode("501");
			StatsDB.addData("scn_response", event.getAPIName(), event.getPrd(), event.getCategory(), event.getListener(), "501", DC.getServertype(), DC.getCluster(), event.getOpr(), event.getAppServerIp(), 1);
			handleResponse(event);
		 }
		 catch(Exception e) {
			logger.log(Level.SEVERE,"CB_ERR --> Unable to send service cb category "+event.getCategory()+" listener = "+event.getListener()+" prd = "+event.getPrd(),e);	 
		 }
		 return nfid;
	}
	 
	/**
	 * Passes the prd, ALS nfid, app server IP and response code to the executor service. An
	 * exception is only logged, so the caller gets no sign that the update failed.
	 */
	public static void updateResponse(WMSServiceCBEvent event) {
		 try {
			 
		     SCNExecutorService.updateResponse(event.getPrd(), event.getALSNfid(), event.getAppServerIp(), event.getResponseCode());
		 }
		 catch(Exception e) {
			logger.log(Level.SEVERE,"CB_ERR -->  Unable to update response to nfe cb category "+event.getCategory()+" listener = "+event.getListener()+" prd = "+event.getPrd(),e);	 
		  }
     }
	 
     public static void handleResponse(WMSServiceCBEvent event){
	 
		 try{
			 // A specific listener takes precedence over the default one; with neither registered,
			 // the response is dropped.
			 CallBackListener  listener = listenerMap.get(event.getEngine());
			 if(listener != null){
				 listener.handleResponse(event);
			 }
			 else if(defaltListener != null){
				 defaltListener.handleResponse(event);
			 }
		 }
		 catch(Exception e){
			 logger.log(Level.SEVERE,"CB_ERR --> Exception in handling response to nfe cb category "+event.getCategory()+" listener = "+event.getListener()+" prd = "+event.getPrd(),e);	 
		 }
	}
	
    /**
     * The result decides whether the event is dispatched. With no specific listener and no default
     * listener it returns true, so events go out. If a listener throws, it returns false. For
     * example, a specific listener whose preProcess throws gives false even when a default
     * listener exists.
     */
    public static boolean preProcess(WMSServiceCBEvent event){
	 
		 try{
				CallBackListener  listener = listenerMap.get(event.getEngine());
				if(listener != null){
				  return listener.preProcess(event);
				}
				else if(defaltListener == null){
					return true;
				}
				else {
					return defaltListener.preProcess(event);
				}
			 }
			 catch(Exception e){
				 logger.log(Level.SEVERE,"CB_ERR --> Exception in pre processing to nfe cb category "+event.getCategory()+" listener = "+event.getListener()+" prd = "+event.getPrd(),e);	 
			 }
			return false;
		}	
    
  
    /**
     * Forwards the value unchanged to SCNDispatcher; no unit is applied here.
     */
    public static void setDefaultTimeOut(long timeout) {
     	SCNDispatcher.setTimeOut(timeout);
    }
    
	@SuppressWarnings("rawtypes")
	private static void initInfluxStatsConf() {
		
		 Hashtable<String, String> statsDefs = new Hashtable<String, String>();
		 // Each entry maps a stats name to its key definition. Statistics are initialized only if
		 // the definitions load.
		 statsDefs.put("scn_subscriber_info", "[[\"qos\",\"qos_scn\",\"\",\"scn_subscriber_info\",false],[\"api\",\"prd\",\"category\",\"listener\",\"operation\",\"servertype\",\"cluster\"],[\"appserverip\"],[\"count\"]]");
		 statsDefs.put("als_nfe_in_stats", "[[\"qos\",\"qos_scn\",\"\",\"als_nfe_in_stats\",false],[\"api\",\"prd\",\"category\",\"listener\",\"servertype\",\"cluster\",\"opr\"],[],[\"count\"]]");
		 statsDefs.put("als_nfe_out_stats", "[[\"qos\",\"qos_scn\",\"\",\"als_nfe_out_stats\",false],[\"api\",\"prd\",\"category\",\"listener\",\"servertype\",\"cluster\",\"opr\"],[\"appserverip\"],[\"count\"]]");
		 statsDefs.put("scn_response", "[[\"qos\",\"qos_scn\",\"\",\"als_scn_response\",false],[\"api\",\"prd\",\"category\",\"listener\",\"response\",\"servertype\",\"cluster\",\"opr\"],[\"appserverip\"],[\"count\"]]");
		 	
		    	// If the definitions fail to load, StatsDB is left uninitialised and nothing is
		    	// logged here.
		    	boolean loadStaus = StatsConf.loadStatsKeyDef(statsDefs);
		    	if (loadStaus) {
					com.adventnet.wms.servercommon.stats.influx.StatsDB.initialize();
					logger.log(Level.INFO, "[CallBackExecutorService - Influx Stats Initialized!!]");
			    }
		 
	}
    
}
