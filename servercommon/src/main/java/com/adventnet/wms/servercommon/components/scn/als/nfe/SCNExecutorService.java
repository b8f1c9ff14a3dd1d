/*
 * Routes callback-notification work for each prd to its own SCNManager, which is created when the
 * prd's first subscriber registers and is kept in a static map that nothing in this class removes
 * from. initialise wires the WCP side once: the session listener, the scn/callback message
 * listener, two servlets and the scn-isc pool. The other static methods look up the prd's manager
 * and delegate to it. An unknown prd is a silent no-op everywhere except sendCBNotification, which
 * throws. All managers share sentMap, so updateResponse can find an engine from a notification id
 * alone.
 */
package com.adventnet.wms.servercommon.components.scn.als.nfe;

import com.adventnet.wms.common.exception.WMSException;
import com.adventnet.wms.common.service.callback.CallBackSubscriber;
import com.adventnet.wms.common.service.callback.WMSServiceCBConstants;
import com.adventnet.wms.common.service.callback.WMSServiceCBEvent;
import com.adventnet.wms.servercommon.components.net.WCPConnPoolConfig;
import com.adventnet.wms.servercommon.components.net.WCPSessionManager;
import com.adventnet.wms.servercommon.components.net.servlet.WCPServletMapper;
import com.adventnet.wms.servercommon.components.scn.als.wcp.listener.ServiceMessageListener;
import com.adventnet.wms.servercommon.components.scn.als.wcp.listener.WCPAPISessionListener;
import com.adventnet.wms.servercommon.components.scn.als.wcp.servlet.RegisterNFSubscriber;
import com.adventnet.wms.servercommon.components.scn.als.wcp.servlet.ServiceMessageServlet;
import com.adventnet.wms.servercommon.dc.DC;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * WCP based ServiceCBNotification delivery system. SCNExecutorService
 * creates one SCNManager instance per PRD, which handles the
 * notifications of that PRD.
 */
public class SCNExecutorService {

	private static Logger logger = Logger.getLogger(SCNExecutorService.class.getName());
	/**
	 * Keyed by prd; entries are added only in registerIP.
	 */
	private static ConcurrentHashMap<String, SCNManager> nfeManagerMap = new ConcurrentHashMap();
	/**
	 * Maps an nfid to its engine name ("category.listener"), one instance handed to every
	 * SCNManager; updateResponse drops a response whose nfid is absent.
	 */
	private static ConcurrentHashMap<String, String> sentMap = new ConcurrentHashMap();
	
	/**
	 * Registers the session listener, binds the listener and servlets, then creates the "scn-isc"
	 * pool. Returns false if any step throws, and steps already done stay in place; a pool whose
	 * seeds the admin server cannot give yet (no grid access key at start) is retried by WCP.
	 */
	public static boolean initialise(){
		try{
		boolean wcpSessionListenerState=WCPSessionManager.registerSessionListener(new WCPAPISessionListener());
		logger.info("SCNExecutorService--> WCP Session listener initialized " + wcpSessionListenerState);
		WCPSessionManager.registerListener("scn/callback", new ServiceMessageListener());
		// callback response handler pool is kept between 5 and 15 threads
		WCPSessionManager.setCBResponseHandlerPoolSize(5,15);
		WCPServletMapper.addServlet("scn/registerservicecb", RegisterNFSubscriber.class.getName());
		WCPServletMapper.addServlet("scn/sendcbtoals", ServiceMessageServlet.class.getName());
		// Whatever status create returns is only logged, and initialise still returns true.
		int status = new WCPConnPoolConfig("scn-isc", DC.getServertype(), DC.getServertype(), DC
			.getCluster()).setContext("scn/callback").enableAR(true).create();
		logger.info("SCNExecutorService--> WCP Connection Pool created status=" + status);
		logger.info("SCNExecutorService--> Initialised successfully");
		return true;
		}
		catch(Exception e){
			logger.log(Level.SEVERE,"SCNError--> Exception inside initialisation of SCNExecutorService",e);
		}
		return false;
	}
	public static void registerIP(CallBackSubscriber subscriber){
		String prd=subscriber.getPrd();
		SCNManager manager=nfeManagerMap.get(prd);
		// Double-checked creation: the unlocked get keeps the common path lock-free, and the
		// second get under the lock stops two concurrent first registrations for one prd from
		// making two managers.
		if(manager==null){
			synchronized (nfeManagerMap) {
				manager=nfeManagerMap.get(prd);
				if(manager==null){
					manager=new SCNManager(prd,sentMap);
					nfeManagerMap.put(prd,manager);
				}
			}
		}
		manager.registerIP(subscriber);
	}
	
	public static void removeIP(CallBackSubscriber subscriber){
		String prd=subscriber.getPrd();
		SCNManager nfeManager=nfeManagerMap.get(prd);
		if(nfeManager!=null){
			nfeManager.removeIP(subscriber);
		}
	}
	
	/**
	 * engine is the full engine name, category and listener joined by a dot, and a null one is
	 * ignored; SCNTimeOutListener calls this when a connection did not come back.
	 */
	public static void removeIP(String prd,String engine,String appServerIP){
		if(engine!=null && nfeManagerMap.containsKey(prd)){
			nfeManagerMap.get(prd).removeIP(engine, appServerIP);
		}
	}
	
	public static void block(String prd,String engine,String appServerIP){
		if(engine!=null && nfeManagerMap.containsKey(prd)){
			nfeManagerMap.get(prd).block(engine,appServerIP);
		}
	}
	
	public static void unblock(String prd,String engine,String appServerIP){
		// Exceptions are logged, not thrown, so a failure for one entry does not cut short the
		// loop in SCNTimeOutListener.handleExpired.
		try{
		if(engine!=null && nfeManagerMap.containsKey(prd)){
			nfeManagerMap.get(prd).unblock(engine,appServerIP);
		}
		}catch(Exception e){
			logger.log(Level.SEVERE,"SCNError--> Exception unblocking appserver ip = "+appServerIP+" prd = "+prd,e);
		}
	}
	public static void sendCBNotification(WMSServiceCBEvent event) throws WMSException{
		String prd=event.getPrd();
		if(nfeManagerMap.containsKey(prd)){
			nfeManagerMap.get(prd).sendCBNotification(event);
			return;
		}
		// The error code is set on the event before throwing, so the caller can read it from the
		// event.
		event.setErrorCode(WMSServiceCBConstants.ERROR.PRD_NOT_REGISTERED.getErrorCode());
		throw new WMSException("Prd - "+prd+"or listener - "+event.getListener()+" not registered");
	}
	
	public static void updateResponse(String prd,String nfid,String appServerIP,String response) {
		// The engine comes from sentMap by nfid, not from the caller, and prd must still match a
		// registered manager.
		String engine = sentMap.get(nfid);
		if(engine!=null && nfeManagerMap.containsKey(prd)){
			nfeManagerMap.get(prd).updateResponse(nfid,appServerIP,engine,response);
		}
	}
	public static void remove(String prd, String engine) {
		if(nfeManagerMap.containsKey(prd)){
			nfeManagerMap.get(prd).remove(engine);
		}
	}
	
	/**
	 * Closes every engine of every manager but leaves both maps filled, so later lookups still
	 * find the closed objects.
	 */
	public static void close(){
		for(Map.Entry<String,SCNManager> entry : nfeManagerMap.entrySet()) {
			entry.getValue().close();
		}
	}
		
	public static void close(String prd, String engine) {
		if(nfeManagerMap.containsKey(prd)){
			nfeManagerMap.get(prd).close(engine);
		}
	}

}
