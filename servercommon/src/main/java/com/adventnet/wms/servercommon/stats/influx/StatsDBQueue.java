/*
 * Wraps one file-backed BBQueue per key, stored in the statsqueue folder under the configured
 * stats directory and bounded by the dispatch queue size, together with the target database,
 * retention policy and batching limits; add, addToNewFile and remove are synchronized on the
 * instance.
 */
package com.adventnet.wms.servercommon.stats.influx;

import com.adventnet.wms.servercommon.stats.influx.conf.StatsConf;

/**
 * Flat file based Queue for storing and retrieving stats while sending to wnet
 *
 */
class StatsDBQueue {

    private BBQueue bq = null;
    private String dbWithoutPrefix = "";
    private String database = "";
    private String rp = "";
    private String key = "";
    private long lastPolledTime = System.currentTimeMillis();
    /**
     * Shared by all instances: each constructor reassigns batchTime and batchSize from StatsConf,
     * and a value of zero or less turns that limit off.
     */
    private static long batchTime = -1;
    private static long batchSize = -1;

    public StatsDBQueue(String key, String database, String rp) {
        this.key = key;
        this.dbWithoutPrefix = database;
        // database carries the Influx prefix; dbWithoutPrefix keeps the name as given, and
        // setDatabase changes only the prefixed one.
        this.database = StatsDB.getInfluxPrefix() + database;
        this.rp = rp;
        this.bq = new BBQueue(StatsConf.getDirectory() + "/statsqueue/", key, StatsConf.getDispatchQueueSize());
        this.batchTime = StatsConf.getBatchTime();
        this.batchSize = StatsConf.getBatchSize();
    }

    protected synchronized void add(byte[] obj) {
        bq.add(obj);
    }

    protected synchronized void addToNewFile(byte[] obj) {
        bq.addToNewFile(obj);
    }

    protected synchronized byte[] remove() {
        return (byte[]) bq.get();
    }

    protected int size() {
        return bq.size();
    }

    protected void close() {
        bq.close();
    }

    protected String getDbWithoutPrefix() {
        return dbWithoutPrefix;
    }

    protected String database() {
        return database;
    }

    protected void setDatabase(String database) {
        this.database = database;
    }

    protected String rp() {
        return rp;
    }

    protected String key() {
        return key;
    }
    
    protected boolean isBatchWaiting() {
        long timegap = System.currentTimeMillis() - lastPolledTime;
        // True while either limit still holds: with batchTime 5000 and a poll 3000 ms ago it
        // waits, and it also waits while size is at most batchSize.
        return ((batchTime > 0 && timegap <= batchTime) || (batchSize > 0 && this.size() <= batchSize));
    }
    
    protected void setLastPolledTime(long lastpolledtime) {
        this.lastPolledTime = lastpolledtime;
    }

}
