package com.adventnet.wms.servercommon.components.sqm.sessions;

import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.servercommon.TimeOutListener;
import com.adventnet.wms.servercommon.components.net.WCPDispatcher;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The batch of session records (register / unregister) on its way to the session-quality server
 * over the "gsr_sqm" pool: sent as one list when it holds BATCH_SIZE records, or SEND_INTERVAL
 * after its first record. A batch that cannot be sent stays for the next send, behind no more
 * than MAX_PENDING records (the oldest are dropped beyond that).
 */
public class GSRTimeOutListener extends TimeOutListener {

    private static final Logger LOGGER = Logger.getLogger(GSRTimeOutListener.class.getName());
    static final int BATCH_SIZE = 100;
    static final long SEND_INTERVAL = 5000L;
    static final int MAX_PENDING = 10000;
    private static final String BATCH_KEY = "gsr_batch";

    private static final GSRTimeOutListener TRACKER = new GSRTimeOutListener();
    private static final ArrayList<Hashtable<String, String>> batch = new ArrayList<>();

    private GSRTimeOutListener() {
        super("GSRTimeOutListener", SEND_INTERVAL);
    }

    static void recordSession(Hashtable<String, String> sessionData) {
        boolean full;
        synchronized (batch) {
            if (batch.isEmpty()) {
                TRACKER.touch(BATCH_KEY);
            }
            batch.add(sessionData);
            full = batch.size() >= BATCH_SIZE;
        }
        if (full) {
            sendDataToSQM();
        }
    }

    static void sendDataToSQM() {
        ArrayList<Hashtable<String, String>> records;
        synchronized (batch) {
            if (batch.isEmpty()) {
                return;
            }
            records = new ArrayList<>(batch);
            batch.clear();
        }
        try {
            WCPDispatcher.sendData(GlobalSessionRecorder.GSR_POOL_NAME, HttpDataWraper.getString(records));
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "[GSR][Unable to send " + records.size() + " session records to SQM]", e);
            synchronized (batch) {
                batch.addAll(0, records);
                while (batch.size() > MAX_PENDING) {
                    batch.remove(0);
                }
                TRACKER.touch(BATCH_KEY);
            }
        }
    }

    @Override
    public void handleExpired(ArrayList expiredKeys) {
        GSRDispatcher.sendData();
    }
}
