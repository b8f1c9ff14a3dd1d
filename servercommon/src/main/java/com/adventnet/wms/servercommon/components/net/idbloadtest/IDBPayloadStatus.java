package com.adventnet.wms.servercommon.components.net.idbloadtest;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Counters of one load-test batch. The sending side counts data sent and the responses or errors
 * that come back; the receiving side counts data received and responses sent. A batch has ended
 * once its count of messages has come back (sending side) or arrived (receiving side).
 */
public class IDBPayloadStatus {

    private final String batchId;
    private final long count;
    private final long startTime;
    private final String type;
    private volatile String dc;
    private volatile String cluster;
    private final AtomicLong dataSent = new AtomicLong();
    private final AtomicLong dataReceived = new AtomicLong();
    private final AtomicLong responseSent = new AtomicLong();
    private final AtomicLong responseReceived = new AtomicLong();
    private final AtomicLong errorReceived = new AtomicLong();
    private volatile long lastReceivedTime = -1;

    public IDBPayloadStatus(String batchId, long count, long originTime, String type) {
        this.batchId = batchId;
        this.count = count;
        this.startTime = originTime;
        this.type = type;
    }

    public void dataSent() {
        dataSent.incrementAndGet();
    }

    public void dataRecieved() {
        dataReceived.incrementAndGet();
        lastReceivedTime = System.currentTimeMillis();
    }

    public void responseSent() {
        responseSent.incrementAndGet();
    }

    public void responseReceived() {
        responseReceived.incrementAndGet();
        lastReceivedTime = System.currentTimeMillis();
    }

    public void errorReceived() {
        errorReceived.incrementAndGet();
        lastReceivedTime = System.currentTimeMillis();
    }

    public void setDC(String dc) {
        this.dc = dc;
    }

    public String getDC() {
        return dc;
    }

    public void setCluster(String cluster) {
        this.cluster = cluster;
    }

    public String getCluster() {
        return cluster;
    }

    public long getCount() {
        return count;
    }

    public long getDataSent() {
        return dataSent.get();
    }

    public long getDataReceived() {
        return dataReceived.get();
    }

    public long getResponseSent() {
        return responseSent.get();
    }

    public long getResponseReceived() {
        return responseReceived.get();
    }

    public long getErrorReceived() {
        return errorReceived.get();
    }

    public long getStartTime() {
        return startTime;
    }

    public String getType() {
        return type;
    }

    public boolean isEnded() {
        if (dataSent.get() > 0) {
            return responseReceived.get() + errorReceived.get() >= count;
        }
        return dataReceived.get() >= count;
    }

    /**
     * Time from the batch start to the latest message that came back or arrived; -1 before the
     * first one.
     */
    public long getTotalTime() {
        long last = lastReceivedTime;
        return (last == -1) ? -1 : last - startTime;
    }

    /**
     * The share of total that done falls short of, in percent: 40 of 50 gives 20.0.
     */
    public double calcPercentange(long done, long total) {
        if (total <= 0) {
            return 0.0;
        }
        return ((total - done) * 100.0) / total;
    }

    public double getDataReceivedPercentageLoss() {
        return calcPercentange(dataReceived.get(), count);
    }

    public double getResponseReceivedPercentageLoss() {
        return calcPercentange(responseReceived.get(), count);
    }
}
