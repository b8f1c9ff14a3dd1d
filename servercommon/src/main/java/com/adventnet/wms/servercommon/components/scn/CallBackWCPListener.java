package com.adventnet.wms.servercommon.components.scn;

import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.common.service.callback.WMSServiceCBEvent;
import com.adventnet.wms.servercommon.components.net.callback.WCPResponseCBListener;
import com.adventnet.wms.servercommon.components.net.servlet.WCPRequest;
import com.adventnet.wms.servercommon.components.net.servlet.WCPResponse;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The ALS's answer to a NotificationEngine's scn/sendcbtoals request. 200 means the ALS took the
 * event: with responses asked for, the application server's result comes later on
 * "scn/callback"; without, the event is done. Any other code (the ALS refused it, 501 not
 * registered, or 408 when the ALS did not answer in time) is the event's outcome.
 */
public class CallBackWCPListener implements WCPResponseCBListener {

	private static Logger logger = Logger.getLogger(CallBackWCPListener.class.getName());
	private final boolean isResponseEnabled;

	public CallBackWCPListener(boolean isResponseEnabled) {
		this.isResponseEnabled = isResponseEnabled;
	}

	@Override
	public void onResponse(WCPRequest request, WCPResponse response) {
		if ("200".equals(response.getResponseCode())) {
			if (!isResponseEnabled) {
				complete(request, response);
			}
			return;
		}
		complete(request, response);
	}

	@Override
	public void onError(WCPRequest request, WCPResponse response) {
		complete(request, response);
	}

	private void complete(WCPRequest request, WCPResponse response) {
		try {
			WMSServiceCBEvent event = HttpDataWraper.getWMSServiceCBEvent(request.getData());
			event.setResponseCode(response.getResponseCode());
			NotificationExecutorService.updateResponse(event);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "NFE_ERR --> Unable to handle ALS response code = " + response.getResponseCode(), e);
		}
	}
}
