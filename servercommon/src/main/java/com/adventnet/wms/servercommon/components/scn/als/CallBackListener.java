/*
 * Routes callback response events for one category and listener pair to the subclass hook that
 * matches the response code. The constructor builds a BufferedQueue under a directory named from
 * the category and listener, then an executor over that queue with a ResponseTask. handleResponse
 * hands each event to that executor. ResponseTask.handle calls onSuccess with the response data,
 * or onTimeout, onCBNotRegistered, onEventExpired or onFailure.
 */
package com.adventnet.wms.servercommon.components.scn.als;

import com.adventnet.wms.common.service.callback.WMSServiceCBEvent;
import com.adventnet.wms.servercommon.ServerUtil;
import com.adventnet.wms.servercommon.components.executor.WMSThreadPoolExecutor;
import com.adventnet.wms.servercommon.components.executor.WmsTask;
import com.adventnet.wms.servercommon.components.queue.BufferedQueue;

import java.io.File;
import java.util.concurrent.TimeUnit;

public abstract class CallBackListener {

    private String listener;
    private String category;
    private WMSThreadPoolExecutor responseExecutor;
    private BufferedQueue responseQueue;

    public CallBackListener(String category, String listener, int threadsCount) {
        this.category = category;
        this.listener = listener;
        // The queue directory ends in category-listener, so each pair gets its own path. For
        // example, category "mail" and listener "inbox" give dataHome +
        // newbqueue/nfe_api/mail-inbox/response_tmp.
        responseQueue = new BufferedQueue(ServerUtil.dataHome + "newbqueue" + File.separator + "nfe_api" + File.separator + category + "-" + listener + File.separator + "response_tmp", "response", 1000, true, "SCN", "Response_handler");
        responseExecutor = new WMSThreadPoolExecutor("SCB/" + category + "-" + listener + "-ResponseHandler", 1, threadsCount, 30L, TimeUnit.SECONDS, responseQueue, new ResponseTask());
    }

    public void handleResponse(WMSServiceCBEvent event) {
        // Returns once the executor accepts the event; the matching hook runs later through the
        // ResponseTask the executor was built with.
        responseExecutor.execute(event);
    }

    public String getListener() {
        return listener;
    }

    public String getCategory() {
        return category;
    }

    public abstract boolean preProcess(WMSServiceCBEvent event);

    public abstract void onSuccess(WMSServiceCBEvent event, String data);

    public abstract void onFailure(WMSServiceCBEvent event);

    public abstract void onTimeout(WMSServiceCBEvent event);

    public abstract void onCBNotRegistered(WMSServiceCBEvent event);

    public abstract void onEventExpired(WMSServiceCBEvent event); //412

    private class ResponseTask implements WmsTask {

        @Override
        public void handle(Object object) {
            WMSServiceCBEvent event = (WMSServiceCBEvent) object;
            String responseCode = event.getResponseCode();

            // Codes are compared as exact strings, and any code other than "200", "408", "501" or
            // "412" goes to onFailure. A null code makes the string switch throw
            // NullPointerException.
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
