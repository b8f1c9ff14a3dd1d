/*
 * Builds one load-test data message as a string-to-string table through chained setters, each
 * returning this, and serializes it with HttpDataWraper in toString. The keys match those the
 * load-test callbacks read back, such as batchid, msg_starttime, dc, origin_dc and payloadsize.
 */
package com.adventnet.wms.servercommon.components.net.idbloadtest;

import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.servercommon.dc.DC;

import java.util.Hashtable;

/**
 * One load-test data message; toString gives the text that is sent and that IDBLoadTestListener
 * reads back.
 */
public class IDBPayload {

    private final Hashtable<String, String> ht = new Hashtable<>();

    public IDBPayload(String batchId) {
        put("batchid", batchId);
    }

    /**
     * Null values are skipped because Hashtable rejects them, so a setter given null leaves any
     * earlier value for that key in place.
     */
    private IDBPayload put(String key, String value) {
        if (value != null) {
            ht.put(key, value);
        }
        return this;
    }

    public IDBPayload setReqOriginTime(long originTime) {
        return put("origintime", Long.toString(originTime));
    }

    public IDBPayload setStartTime() {
        // Stamps the current time. The receiving callbacks subtract it from their own clock to get
        // the round trip, so it belongs just before the message is sent.
        return put("msg_starttime", Long.toString(System.currentTimeMillis()));
    }

    public IDBPayload setBatchCount(long batchCount) {
        return put("batchcount", Long.toString(batchCount));
    }

    public IDBPayload setCount(long count) {
        return put("count", Long.toString(count));
    }

    public IDBPayload setDC(String dc) {
        return put("dc", dc);
    }

    /**
     * The sending DC and cluster, from this server.
     */
    public IDBPayload setOriginDC() {
        put("origin_dc", DC.getDCId());
        return put("origin_cluster", DC.getCluster());
    }

    public IDBPayload setPayload(String payload) {
        return put("payload", payload);
    }

    public IDBPayload setPayloadSize(int size) {
        return put("payloadsize", Integer.toString(size));
    }

    @Override
    public String toString() {
        return HttpDataWraper.getString(ht);
    }
}
