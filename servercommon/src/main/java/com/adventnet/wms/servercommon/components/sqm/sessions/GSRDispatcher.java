/*
 * Moves session recording and send requests onto a thread pool so callers do not do the work
 * themselves. Each call wraps its request in an SQMDataDispatcher with a process type, and the
 * pool queues it in a BufferedQueue. SQMDispatchHandler then switches on the type to call
 * GSRTimeOutListener. init must run first; until then both entry points drop requests without
 * logging.
 */
package com.adventnet.wms.servercommon.components.sqm.sessions;

import com.adventnet.wms.servercommon.ServerUtil;
import com.adventnet.wms.servercommon.components.executor.WMSThreadPoolExecutor;
import com.adventnet.wms.servercommon.components.executor.WmsTask;
import com.adventnet.wms.servercommon.components.queue.BufferedQueue;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.concurrent.TimeUnit;

public class GSRDispatcher extends Thread{

    public static final String GSR_DISPATCHER = "GSR_DISPATCHER";

    private static final int RECORD_SESSION = 1;
    private static final int SEND_GRP_SESSION_DATA = 2;

    private static WMSThreadPoolExecutor tpe;
    private static boolean isInitialized = false;

    /**
     * GlobalSessionRecorder.init calls this. isInitialized is set only after the executor is
     * built, so a failure while creating the queue or the pool leaves both entry points inert.
     */
    static void init() {
        BufferedQueue bq = new BufferedQueue(ServerUtil.dataHome + "sqm", "gsr", 1000, false);

        tpe = new WMSThreadPoolExecutor(GSR_DISPATCHER, 3, 10, 5L, TimeUnit.SECONDS, bq, new SQMDispatchHandler());
        isInitialized =  true;
    }

    static void recordSession(Hashtable<String, String> sessionData) {
        if (isInitialized) {
            tpe.execute(new SQMDataDispatcher(RECORD_SESSION, sessionData));
        }
    }

    static void sendData() {
        if (isInitialized) {
            // Passing a null map works because the SEND_GRP_SESSION_DATA branch never reads
            // dataMap.
            tpe.execute(new SQMDataDispatcher(SEND_GRP_SESSION_DATA, null));
        }
    }

    static class SQMDataDispatcher implements Serializable {

        private final int processType;
        private final Hashtable<String, String> dataMap;

        SQMDataDispatcher(int processType, Hashtable<String, String> dataMap) {
            this.processType = processType;
            this.dataMap = dataMap;
        }
    }

    static class SQMDispatchHandler implements WmsTask {
        @Override
        public void handle(Object obj) {
            SQMDataDispatcher dispatcher = (SQMDataDispatcher) obj;
            switch (dispatcher.processType) {
                case RECORD_SESSION:
                    GSRTimeOutListener.recordSession(dispatcher.dataMap);
                    break;
                case SEND_GRP_SESSION_DATA:
                    GSRTimeOutListener.sendDataToSQM();
                    break;
            }
        }
    }
}
