/*
 * Receives callback event responses as WCP messages. Each message is parsed into a
 * WMSServiceCBEvent, passed to NotificationExecutorService.updateResponse, and recorded under
 * scn_response using the event's own response code. onError ignores errors and handleForward
 * returns null.
 */
package com.adventnet.wms.servercommon.components.scn.listener;

import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.common.service.callback.WMSServiceCBEvent;
import com.adventnet.wms.servercommon.components.net.callback.WCPListener;
import com.adventnet.wms.servercommon.components.scn.NotificationExecutorService;
import com.adventnet.wms.servercommon.dc.DC;
import com.adventnet.wms.servercommon.stats.influx.StatsDB;

import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ServiceMessageListener implements WCPListener {

    private static final Logger LOGGER = Logger.getLogger(ServiceMessageListener.class.getName());
    @Override
    public void onError(String poolName, int dataType, String data, String reason) {
    }

    @Override
    public void onMessage(String source, int dataType, String data) {

        try{
            WMSServiceCBEvent event = HttpDataWraper.getWMSServiceCBEvent(data);
            NotificationExecutorService.updateResponse(event);
            // Written only after updateResponse returns, so an event whose update throws is logged
            // but not counted.
            StatsDB.addData("scn_response", event.getAPIName(), event.getPrd(),
                event.getCategory(), event.getListener(), event.getResponseCode(), DC.getServertype(), DC.getCluster(), event.getOpr(), event.getAppServerIp(), 1);
        }  catch(Exception e)
        {
            // Exceptions are logged and not rethrown, so a bad message does not reach the caller
            // of onMessage.
            LOGGER.log(Level.SEVERE, "NFE_ERR --> Exception in ServiceMessageListener ", e);
        }
    }

    @Override
    public Hashtable handleForward(String source, Hashtable header) {
        return null;
    }
}
