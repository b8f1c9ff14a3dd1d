/*
 * Accepts a callback event and routes it. Events from API requests whose PRD is not "RT" are
 * dropped. Events that already carry an app server IP are handed to SCNDispatcher. All others are
 * sent to the server that owns the event's rkey, or run locally through SCNExecutorService when
 * this server owns it. The response code is 200 on delivery and 501 on failure.
 */
package com.adventnet.wms.servercommon.components.scn.als.wcp.servlet;

import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.common.exception.WMSException;
import com.adventnet.wms.common.service.callback.WMSServiceCBEvent;
import com.adventnet.wms.servercommon.components.net.WCPDispatcher;
import com.adventnet.wms.servercommon.components.net.servlet.WCPRequest;
import com.adventnet.wms.servercommon.components.net.servlet.WCPResponse;
import com.adventnet.wms.servercommon.components.net.servlet.WCPServlet;
import com.adventnet.wms.servercommon.components.scn.als.SCNDistributionManager;
import com.adventnet.wms.servercommon.components.scn.als.nfe.SCNDispatcher;
import com.adventnet.wms.servercommon.components.scn.als.nfe.SCNExecutorService;
import com.adventnet.wms.servercommon.dc.DC;
import com.adventnet.wms.servercommon.stats.influx.StatsDB;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ServiceMessageServlet implements WCPServlet {

    private static final Logger LOGGER = Logger.getLogger(ServiceMessageServlet.class.getName());
    public static final String RKEY_DELIMITER = "-";
    @Override
    public void wcpService(WCPRequest request, WCPResponse response) throws Exception {

        try {

            // The PRD check applies only when an API name is present. On the rejected path the
            // method returns before any response code is set or sendResponse is called.
            if ((WCPServlet.getApiName() != null) && (!WCPServlet.getPRD().equals("RT"))) {
                LOGGER.info("SCN --> Not a RTCP API Request from prd = " + WCPServlet.getPRD());
                return;
            }

            WMSServiceCBEvent event = HttpDataWraper.getWMSServiceCBEvent(request.getData());
            try {
                boolean sendEvent;

                String rkey = event.getSCNRkey();

                // Fallback rkey joins API name, prd, category and listener with "-". For example,
                // values a, b, c and d give "a-b-c-d".
                if(rkey == null) {
                    StringBuffer rkeyBuffer = new StringBuffer();
                    rkeyBuffer.append(event.getAPIName()).append(RKEY_DELIMITER).
                            append(event.getPrd()).append(RKEY_DELIMITER).
                            append(event.getCategory()).append(RKEY_DELIMITER).
                            append(event.getListener());
                    rkey=rkeyBuffer.toString();
                }

                // When an app server IP is present the event goes straight to dispatch; a false
                // result becomes 501 and is recorded under scn_response.
                if (event.getAppServerIp() != null) {
                    sendEvent = SCNDispatcher.dispatchCBEvent(event);
                    if(sendEvent == false)
                    {
                        response.setResponseCode("501");
                        StatsDB.addData("scn_response", event.getAPIName(), event.getPrd(),
                            event.getCategory(), event.getListener(), "501", DC.getServertype(), DC.getCluster(), event.getOpr(), event.getAppServerIp(), 1);
                    }
                    else
                        response.setResponseCode("200");
                }
                else {

                	// The owning server is chosen by rkey, matching how RegisterNFSubscriber
                	// groups subscribers. A remote owner gets the serialized event over scn-isc; a
                	// local owner runs it directly. Both paths return 200.
                	String serverip = SCNDistributionManager.getServer(rkey);
                    if (!SCNDistributionManager.getServerIp().equals(serverip)) {
                        WCPDispatcher.sendData("scn-isc", serverip, 1, HttpDataWraper.getString(event));
                    } else {
                        SCNExecutorService.sendCBNotification(event);
                    }
                    response.setResponseCode("200");
                }
            }
            catch (WMSException e) {
                // A WMSException still falls through to the single sendResponse call after this
                // block.
                response.setResponseCode("501");
                StatsDB.addData("scn_response", event.getAPIName(), event.getPrd(),
                    event.getCategory(), event.getListener(), "501", DC.getServertype(), DC.getCluster(), event.getOpr(), event.getAppServerIp(), 1);                
            }
            response.sendResponse();
        }
        catch (Exception e){
            // Catches other failures, including a payload that fails to parse, and still replies,
            // with 501.
            LOGGER.log(Level.SEVERE, "Error sending data in NES event ",e);
            response.setResponseCode("501");
            response.sendResponse();
        }
    }

}
