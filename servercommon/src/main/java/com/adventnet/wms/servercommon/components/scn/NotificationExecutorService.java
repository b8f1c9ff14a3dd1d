package com.adventnet.wms.servercommon.components.scn;

import com.adventnet.wms.common.service.callback.WMSServiceCBEvent;
import com.adventnet.wms.servercommon.components.net.WCPConnPoolConfig;
import com.adventnet.wms.servercommon.components.net.WCPSessionManager;
import com.adventnet.wms.servercommon.components.net.util.WCPUtil;
import com.adventnet.wms.servercommon.components.scn.als.CallBackListener;
import com.adventnet.wms.servercommon.components.scn.listener.ServiceMessageListener;
import com.adventnet.wms.servercommon.dc.DC;

import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The older service callback path: a server that is not an SCN (ALS) server sends its events to
 * the ALS cluster through one NotificationEngine per "category.listener". Each engine posts an
 * event over the "servicecb" pool to the ALS servlet scn/sendcbtoals; the ALS answers the
 * application server's result back on this server's "scn/callback" context
 * (scn.listener.ServiceMessageListener), which calls updateResponse.
 */
public class NotificationExecutorService {

	private static Logger logger = Logger.getLogger(NotificationExecutorService.class.getName());
	private static final String POOL_NAME = "servicecb";
	private static ConcurrentHashMap<String, EngineInfo> engineMap = new ConcurrentHashMap<String, EngineInfo>();
	/** nfid -> prd of every event sent and not yet answered, shared by all engines. */
	private static ConcurrentHashMap<String, String> sentMap = new ConcurrentHashMap<String, String>();

	private static class EngineInfo {
		final NotificationEngine engine;
		final int timeoutInSecs;
		final boolean responseEnabled;

		EngineInfo(NotificationEngine engine, int timeoutInSecs, boolean responseEnabled) {
			this.engine = engine;
			this.timeoutInSecs = timeoutInSecs;
			this.responseEnabled = responseEnabled;
		}
	}

	/**
	 * Takes the ALS answers on context "scn/callback" and creates the "servicecb" pool to the ALS
	 * cluster (kept when already created; without seeds yet, WCP retries it later).
	 */
	public static boolean initialise(String alsCluster) {
		try {
			WCPSessionManager.registerListener("scn/callback", new ServiceMessageListener());
			new WCPConnPoolConfig(POOL_NAME, DC.getServertype(), WCPUtil.getServerType(alsCluster), alsCluster).setContext("scn/callback").create();
			logger.info("NFE --> NotificationExecutorService initialised alscluster = " + alsCluster);
			return true;
		} catch (Exception e) {
			logger.log(Level.SEVERE, "NFE_ERR --> Unable to initialise NotificationExecutorService alscluster = " + alsCluster, e);
		}
		return false;
	}

	/**
	 * Starts the engine of category.listener (once): at most dispatchCount events of a prd in
	 * flight, responseThreads threads for the listener's callbacks (0: no response is asked for),
	 * timeoutInSecs for the ALS to take an event and for its answer to come, an unanswered event
	 * sent again up to retryCount times.
	 */
	public static synchronized boolean registerEngine(String category, String listenerName, int dispatchCount, int responseThreads, CallBackListener listener, int timeoutInSecs, int retryCount) {
		String key = category + "." + listenerName;
		if (engineMap.containsKey(key)) {
			return false;
		}
		try {
			NotificationEngine engine = new NotificationEngine(category, listenerName, dispatchCount, responseThreads, listener, timeoutInSecs, retryCount, sentMap);
			engineMap.put(key, new EngineInfo(engine, timeoutInSecs, responseThreads > 0));
			return true;
		} catch (Exception e) {
			logger.log(Level.SEVERE, "NFE_ERR --> Unable to start NotificationEngine " + key, e);
		}
		return false;
	}

	/** Queues the event on the engine of its category.listener; false when none is registered. */
	public static boolean sendCBNotification(WMSServiceCBEvent event) {
		EngineInfo info = engineMap.get(event.getEngine());
		if (info == null) {
			logger.info("NFE_ERR --> No NotificationEngine for " + event.getEngine() + " prd = " + event.getPrd());
			return false;
		}
		if (event.getNfid() == null) {
			event.getFields().put(WMSServiceCBEvent.NFID, NotificationEngine.geNfid());
		}
		info.engine.sendCBNotification(event);
		return true;
	}

	/**
	 * The outcome of a sent event (the ALS's answer, or 408 / an error code from this side): frees
	 * its slot and, when the engine asked for responses, hands it to the engine's callbacks.
	 */
	public static void updateResponse(WMSServiceCBEvent event) {
		EngineInfo info = engineMap.get(event.getEngine());
		if (info == null) {
			logger.info("NFE_ERR --> Response for unknown engine " + event.getEngine() + " nfid = " + event.getNfid());
			return;
		}
		NotificationTimeOutListener.remove(event.getNfid());
		if (info.responseEnabled) {
			info.engine.updateResponse(event);
		} else {
			info.engine.updateResponse(event.getNfid());
		}
	}

	static boolean isPending(String nfid) {
		return nfid != null && sentMap.containsKey(nfid);
	}

	/** The engine's timeout, 0 for an unknown engine. */
	static int getTimeOutInSecs(String engine) {
		EngineInfo info = engineMap.get(engine);
		return info == null ? 0 : info.timeoutInSecs;
	}
}
