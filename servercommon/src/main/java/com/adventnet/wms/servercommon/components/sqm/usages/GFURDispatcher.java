package com.adventnet.wms.servercommon.components.sqm.usages;

import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.servercommon.components.net.WCPDispatcher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Functional usages on their way to the session-quality server over the "gur_sqm" pool: equal
 * records (same remote ip, prd, category and sub category) are counted together, and every
 * SEND_INTERVAL the counts go as one list of records, each with its "count". Counts that cannot
 * be sent are kept for the next send.
 */
public class GFURDispatcher {

    private static final Logger LOGGER = Logger.getLogger(GFURDispatcher.class.getName());
    static final long SEND_INTERVAL = 5000L;

    private static final HashMap<Hashtable<String, String>, Long> counts = new HashMap<>();
    private static Timer timer;

    static synchronized void init() {
        if (timer == null) {
            timer = new Timer("GFURDispatcher", true);
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    sendData();
                }
            }, SEND_INTERVAL, SEND_INTERVAL);
        }
    }

    static void recordUsage(Hashtable<String, String> usageData) {
        synchronized (counts) {
            counts.merge(usageData, 1L, Long::sum);
        }
    }

    static void sendData() {
        HashMap<Hashtable<String, String>, Long> sending;
        synchronized (counts) {
            if (counts.isEmpty()) {
                return;
            }
            sending = new HashMap<>(counts);
            counts.clear();
        }
        ArrayList<Hashtable<String, String>> records = new ArrayList<>();
        for (Map.Entry<Hashtable<String, String>, Long> entry : sending.entrySet()) {
            Hashtable<String, String> record = new Hashtable<>(entry.getKey());
            record.put("count", String.valueOf(entry.getValue()));
            records.add(record);
        }
        try {
            WCPDispatcher.sendData(GlobalFunctionalUsageRecorder.GUR_POOL_NAME, HttpDataWraper.getString(records));
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "[GUR][Unable to send " + records.size() + " usage records to SQM]", e);
            synchronized (counts) {
                for (Map.Entry<Hashtable<String, String>, Long> entry : sending.entrySet()) {
                    counts.merge(entry.getKey(), entry.getValue(), Long::sum);
                }
            }
        }
    }
}
