/*
 * A concrete callback response dispatcher that uses one fixed queue directory named "default" and
 * hooks that do nothing. handleResponse queues each event on an executor whose ResponseTask
 * switches on the response code as the abstract listener does. A subclass therefore needs to
 * override only the hooks it cares about. preProcess returns true unless overridden.
 */
package com.adventnet.wms.servercommon.components.scn.als;

import com.adventnet.wms.common.service.callback.WMSServiceCBEvent;
import com.adventnet.wms.servercommon.ServerUtil;
import com.adventnet.wms.servercommon.components.executor.WMSThreadPoolExecutor;
import com.adventnet.wms.servercommon.components.executor.WmsTask;
import com.adventnet.wms.servercommon.components.queue.BufferedQueue;

import java.io.File;
import java.util.concurrent.TimeUnit;

public class DefaultCallBackListener {

    private WMSThreadPoolExecutor responseExecutor;
    private BufferedQueue responseQueue;

    public DefaultCallBackListener(int threadsCount) {
        // The path holds no category or listener, so every instance builds the same
        // default/response_tmp queue directory.
        responseQueue = new BufferedQueue(ServerUtil.dataHome + "newbqueue" + File.separator + "nfe_api" + File.separator + "default" + File.separator + "response_tmp", "response", 1000, true, "SCN", "Response_Queue");
        responseExecutor = new WMSThreadPoolExecutor("SCB/default-ResponseHandler", 1, threadsCount, 30L, TimeUnit.SECONDS, responseQueue, new ResponseTask());
    }

    public void handleResponse(WMSServiceCBEvent event) {
        responseExecutor.execute(event);
    }

    public boolean preProcess(WMSServiceCBEvent event) {
        return true;
    }

    public void onSuccess(WMSServiceCBEvent event, String data) {
    }

    public void onFailure(WMSServiceCBEvent event) {
    }

    public void onTimeout(WMSServiceCBEvent event) {
    }

    public void onCBNotRegistered(WMSServiceCBEvent event) {
    }

    public void onEventExpired(WMSServiceCBEvent event) {
    }

    private class ResponseTask implements WmsTask {

        @Override
        public void handle(Object object) {
            WMSServiceCBEvent event = (WMSServiceCBEvent) object;
            String responseCode = event.getResponseCode();

            // A null response code throws NullPointerException here. Unknown codes reach
            // onFailure, which is empty in this class, so nothing happens for them unless a
            // subclass overrides it.
            switch (responseCode) {
                case "200":
                    onSuccess(event, event.getResponseData());
                    break;
                case "408":
                    onTimeout(event);
                    break;
                case "501":
                    onCBNotRegistered(event);
                    break;
                case "412":
                    onEventExpired(event);
                    break;
                default:
                    onFailure(event);
                    break;
            }
        }
    }
}
