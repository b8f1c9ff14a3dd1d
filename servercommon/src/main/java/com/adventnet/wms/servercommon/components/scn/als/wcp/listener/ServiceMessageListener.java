/*
 * Receives data that ALS servers send each other on the scn/callback context, decodes it into a
 * WMSServiceCBEvent and acts by data type. Type 1 delivers a notification through
 * SCNExecutorService, 2 dispatches an event, 3 records a forwarded response and dispatches it, and
 * 4 only dispatches a response. Other types are ignored, and any exception is logged, not passed
 * back to WCP.
 */
package com.adventnet.wms.servercommon.components.scn.als.wcp.listener;

import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.common.exception.WMSException;
import com.adventnet.wms.common.service.callback.WMSServiceCBEvent;
import com.adventnet.wms.servercommon.components.net.callback.WCPListener;
import com.adventnet.wms.servercommon.components.scn.als.nfe.SCNDispatcher;
import com.adventnet.wms.servercommon.components.scn.als.nfe.SCNExecutorService;
import com.adventnet.wms.servercommon.dc.DC;
import com.adventnet.wms.servercommon.stats.influx.StatsDB;

import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ServiceMessageListener implements WCPListener {
    private static final Logger LOGGER = Logger.getLogger(ServiceMessageListener.class.getName());
	@Override
	public void onMessage(String source, int dataType, String data) {
		try{
			WMSServiceCBEvent event = HttpDataWraper.getWMSServiceCBEvent(data);
			switch (dataType) {
			case 1:
				try{
					// When this server has no manager or engine for the event, the failure becomes
					// a 501 response that is counted in stats and sent back through SCNDispatcher.
					SCNExecutorService.sendCBNotification(event);
				} catch (WMSException e) {
					StringBuffer strBuffer = new StringBuffer();
	    			strBuffer.append("Error sending data in NES event rkey").append(event.getSCNRkey());
	    			LOGGER.log(Level.SEVERE,strBuffer.toString(),e);
	    			event.setResponseCode("501");
		    		StatsDB.addData("scn_response", event.getAPIName(), event.getPrd(), event.getCategory(), event.getListener(), "501", DC.getServertype(), DC.getCluster(), event.getOpr(), event.getAppServerIp(), 1);
		    		SCNDispatcher.dispatchCBResponse(event);
				}
				break;

			case 2:
				SCNDispatcher.dispatchCBEvent(event);
				break;
			case 3:
				// SCNCBResponseListener sends type 3 to the owning server, so the response is
				// recorded here before it is passed on.
				SCNExecutorService.updateResponse(event.getPrd(),event.getALSNfid(),event.getAppServerIp(),event.getResponseCode());
				SCNDispatcher.dispatchCBResponse(event);
				break;
			case 4:
				SCNDispatcher.dispatchCBResponse(event);
				break;
			default:
				break;
			}
		}catch(Exception e) {
			LOGGER.log(Level.SEVERE,"NFE_ERR --> Exception in ServiceMessageListener ",e);
		}
	}

	@Override
	public void onError(String poolName, int dataType, String data, String reason) {
	}

	@Override
	public Hashtable handleForward(String source, Hashtable header) {
		return null;
	}

}
