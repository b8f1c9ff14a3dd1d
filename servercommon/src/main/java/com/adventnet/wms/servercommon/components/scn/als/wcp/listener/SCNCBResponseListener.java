/*
 * Handles the results of callback deliveries sent over WCP. The rkey names the ALS server that
 * owns the notification. On that server the response is recorded in SCNExecutorService and passed
 * to dispatchResponse. On any other server it goes to the owner over the scn-isc pool as data type
 * 3, which ServiceMessageListener handles there the same way. onError first retries request
 * timeouts (code 408), then takes the same path.
 */
package com.adventnet.wms.servercommon.components.scn.als.wcp.listener;

import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.common.service.callback.WMSServiceCBEvent;
import com.adventnet.wms.servercommon.components.net.WCPDispatcher;
import com.adventnet.wms.servercommon.components.net.callback.WCPResponseCBListener;
import com.adventnet.wms.servercommon.components.net.servlet.WCPRequest;
import com.adventnet.wms.servercommon.components.net.servlet.WCPResponse;
import com.adventnet.wms.servercommon.components.scn.ServiceCBNotificationManager;
import com.adventnet.wms.servercommon.components.scn.als.SCNDistributionManager;
import com.adventnet.wms.servercommon.components.scn.als.nfe.SCNDispatcher;
import com.adventnet.wms.servercommon.components.scn.als.nfe.SCNExecutorService;
import com.adventnet.wms.servercommon.dc.DC;
import com.adventnet.wms.servercommon.stats.influx.StatsDB;

import java.util.logging.Level;
import java.util.logging.Logger;

public class SCNCBResponseListener implements WCPResponseCBListener {
	private static Logger logger = Logger.getLogger(SCNCBResponseListener.class.getName());
	public SCNCBResponseListener() {
	}

	@Override
	public void onResponse(WCPRequest request, WCPResponse response) {
		try {
			String rkey = request.getRKey();
			String alsIP = SCNDistributionManager.getServer(rkey);
			// SCNDispatcher is told about every response that carries an alsnfid, whichever server
			// owns it.
			String alsNfid = request.getParam("alsnfid");
			if(alsNfid != null){
				SCNDispatcher.updateResponse(alsNfid);
			}
			if(SCNDistributionManager.getServerIp().equals(alsIP)){
				String prd=request.getParam("prd");
				String appServerIP=request.getParam("appserverip");
				if(alsNfid != null){
					SCNExecutorService.updateResponse(prd,alsNfid,appServerIP,response.getResponseCode());
				}
				dispatchResponse (request,response);
			} else {
				dispatchToSourceALS(request,response,alsIP);
			}
		}catch(Exception e){
			logger.log(Level.WARNING, "Nfe --> Exception in SCNCBResponseListener onResponse ", e);
		}
	}
	@Override
	public void onError(WCPRequest request, WCPResponse response) {
		try {
				String rkey = request.getRKey();
				String alsIP = SCNDistributionManager.getServer(rkey);
				String alsNfid = request.getParam("alsnfid");
				if(alsNfid != null){
					SCNDispatcher.updateResponse(alsNfid);
				}
				// Only a 408 is retried; the event is rebuilt from the request data and its retry
				// count raised.
				if(response.getResponseCode().equals("408")){
					WMSServiceCBEvent event = HttpDataWraper.getWMSServiceCBEvent(request.getData());
					// A count of "0" allows re-dispatches at 0, 1, 2 and 3, so at most four
					// retries; at 4 the error is handled like any other.
					if(Integer.parseInt(event.getRetryCount())<=3){
						try{
							event.setRetryCount(Integer.toString(Integer.parseInt(event.getRetryCount()) + 1));
							boolean isDispatched = SCNDispatcher.dispatchCBEvent(event);
							// A successful re-dispatch ends handling here, so nothing is recorded
							// for this attempt; if dispatch returns false or throws, control falls
							// through to the normal error path.
							if(isDispatched){
								StatsDB.addData("als_nfe_out_stats", event.getAPIName(),event.getPrd(),event.getCategory(),event.getListener(),DC.getServertype(),DC.getCluster(),event.getOpr(),event.getAppServerIp(),1);
								return;
							}
						}catch(Exception e){
							event.setResponseCode("501");
						}
					}
				}
				if(SCNDistributionManager.getServerIp().equals(alsIP)){
					String prd=request.getParam("prd");
					String appServerIP=request.getParam("appserverip");
					if(alsNfid != null){
						SCNExecutorService.updateResponse(prd,alsNfid,appServerIP,response.getResponseCode());
					}
					dispatchResponse (request,response);
				} else {
					dispatchToSourceALS(request,response,alsIP);
				}
		}catch(Exception e){
			logger.log(Level.WARNING, "Nfe --> Exception in SCNCBResponseListener onError ", e);
		}
	}
	/**
	 * Copies the response code and any response data onto the rebuilt event and sends it to alsIP
	 * as data type 3; a send failure is only logged, and the response is still counted in
	 * scn_response.
	 */
	private void dispatchToSourceALS(WCPRequest request, WCPResponse response,String alsIP){
		WMSServiceCBEvent event = HttpDataWraper.getWMSServiceCBEvent(request.getData());
		event.setResponseCode(response.getResponseCode());
		if(response.getResponseData()!=null)
		event.setResponseData(response.getResponseData());
		try{
			WCPDispatcher.sendData("scn-isc", alsIP, 3,HttpDataWraper.getString(event));
		}catch(Exception e) {
			logger.log(Level.WARNING, "Nfe --> Exception in dispatchToSourceALS wcp re-direction to another alsip="+alsIP+" dispatch apiname - "+event.getAPIName()+" prd - "+event.getPrd()+" ip = "+event.getAppServerIp(), e);
		}
		StatsDB.addData("scn_response", event.getAPIName(),event.getPrd(),event.getCategory(),event.getListener(),response.getResponseCode(),DC.getServertype(),DC.getCluster(),event.getOpr(),event.getAppServerIp(),1);
	}
	/**
	 * Counts the response, then routes it by the x-cbevent-origin-ip header: absent means nowhere,
	 * another server's ip means back there through dispatchCBResponse, and this server's ip means
	 * local handling.
	 */
	private void dispatchResponse(WCPRequest request, WCPResponse response) {
		WMSServiceCBEvent event = HttpDataWraper.getWMSServiceCBEvent(request.getData());
		StatsDB.addData("scn_response", event.getAPIName(),event.getPrd(),event.getCategory(),event.getListener(),response.getResponseCode(),DC.getServertype(),DC.getCluster(),event.getOpr(),event.getAppServerIp(),1);
		String sourceip=request.getHeader("x-cbevent-origin-ip");
		if(sourceip==null) {
			return;
		}
		// response belongs to an event from another server: send it back there
		if(!sourceip.equals(SCNDistributionManager.getServerIp())){
			event.setResponseCode(response.getResponseCode());
			if(response.getResponseData()!=null)
			  event.setResponseData(response.getResponseData());
			SCNDispatcher.dispatchCBResponse(event);
			return;
		}
		// local event: hand the response back only when it was asked for
		if(Boolean.parseBoolean(request.getHeader("isresponseenabled"))){
			event.setResponseCode(response.getResponseCode());
			if(response.getResponseData()!=null)
				event.setResponseData(response.getResponseData());
			ServiceCBNotificationManager.handleResponse(event);
		}
	}
}
