/*
 * Holds the SCNEngine instances of one prd, keyed by category + "." + listener (category "chat"
 * and listener "msg" give "chat.msg"), and forwards each call to the matching engine. Engines are
 * created lazily in registerIP under a double-checked lock, and each receives the sentMap shared
 * by SCNExecutorService. A call naming an unknown engine does nothing, except sendCBNotification,
 * which marks the event LISTENER_NOT_REGISTERED and throws.
 */
package com.adventnet.wms.servercommon.components.scn.als.nfe;

import com.adventnet.wms.common.exception.WMSException;
import com.adventnet.wms.common.service.callback.CallBackSubscriber;
import com.adventnet.wms.common.service.callback.WMSServiceCBConstants;
import com.adventnet.wms.common.service.callback.WMSServiceCBEvent;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

public class SCNManager {
		
	private String prd;
	private static Logger logger = Logger.getLogger(SCNManager.class.getName());
	private ConcurrentHashMap<String, SCNEngine> nfeEngineMap = new ConcurrentHashMap();
	/**
	 * Same map instance as SCNExecutorService.sentMap; it is only passed on to engines here.
	 */
	private ConcurrentHashMap<String, String> sentMap;
	
	protected SCNManager(String prd,ConcurrentHashMap<String, String> sentMap) {
		this.prd=prd;
		this.sentMap=sentMap;
		logger.info("Nfe --> new NotificationManager started prd = "+prd);
	}
	protected void registerIP(CallBackSubscriber subscriber) {
		String category=subscriber.getCategory();
		String listener=subscriber.getListener();
		String engineName=category+"."+listener;
		SCNEngine engine=nfeEngineMap.get(engineName);
		if(engine==null){
			synchronized (nfeEngineMap) {
				// The recheck under the lock stops two first registrations for one engine name
				// from creating two engines.
				engine=nfeEngineMap.get(engineName);
				if(engine==null){
					engine=new SCNEngine(subscriber.getPrd(),category,listener,sentMap);
					nfeEngineMap.put(engineName,engine);
				}
			}
		}
		engine.registerIP(subscriber);
	}
	protected void removeIP(CallBackSubscriber subscriber) {
		String engineName=subscriber.getCategory()+"."+subscriber.getListener();
		SCNEngine engine=nfeEngineMap.get(engineName);
		if(engine!=null){
			engine.removeIP(subscriber);
		}
	}
	
	/**
	 * nfeEngine must be the full "category.listener" name, the same key that registerIP builds.
	 */
	protected void removeIP(String nfeEngine,String appServerIP) {
		if(nfeEngineMap.containsKey(nfeEngine)){
			nfeEngineMap.get(nfeEngine).removeIP(appServerIP);
		}
	}
	
	protected void block(String nfeEngine,String appServerIP) {
		if(nfeEngineMap.containsKey(nfeEngine)){
			nfeEngineMap.get(nfeEngine).block(appServerIP);
		}
	}
	
	protected void unblock(String nfeEngine,String appServerIP) {
		if(nfeEngineMap.containsKey(nfeEngine)){
			nfeEngineMap.get(nfeEngine).unblock(appServerIP);
		}
	}
	
	/**
	 * Drains the engine before taking it out of the map, whereas close(String) closes it but
	 * leaves it mapped.
	 */
	protected void remove(String nfeEngine) {
		if(nfeEngineMap.containsKey(nfeEngine)){
			nfeEngineMap.get(nfeEngine).drain();
			nfeEngineMap.remove(nfeEngine);
		}
	}
	
	protected void close(){
		for(Map.Entry<String,SCNEngine> entry : nfeEngineMap.entrySet()) {
			entry.getValue().close();
		}
	}
	
	protected void close(String nfeEngine) {
		if(nfeEngineMap.containsKey(nfeEngine)){
			nfeEngineMap.get(nfeEngine).close();
		}
	}
	/**
	 * The event's engine name must match a key built by registerIP; the error code is set on the
	 * event before the throw so the caller can report it.
	 */
	protected void sendCBNotification(WMSServiceCBEvent event) throws WMSException {
		String nfeEngine=event.getEngine();
		if(nfeEngineMap.containsKey(nfeEngine)){
			nfeEngineMap.get(nfeEngine).sendCBNotification(event);
			return;
		}
		event.setErrorCode(WMSServiceCBConstants.ERROR.LISTENER_NOT_REGISTERED.getErrorCode());
		throw new WMSException("Engine - "+nfeEngine+" is not registered");
	}
	
	protected void updateResponse(String nfid,String appServerIP,String nfeEngine,String response) {
		if(nfeEngineMap.containsKey(nfeEngine)){
			nfeEngineMap.get(nfeEngine).updateResponse(nfid,appServerIP,response);
		}
	}

}
