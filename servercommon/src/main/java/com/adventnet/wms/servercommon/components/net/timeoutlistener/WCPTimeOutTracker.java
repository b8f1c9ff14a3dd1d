/*
 * Shares one sorted map between the callers' threads, which touch and remove ids, and the sweeper
 * thread started by the constructor, which takes out the due ids in one batch. Each subclass
 * decides what happens to that batch in handleExpired.
 */
package com.adventnet.wms.servercommon.components.net.timeoutlistener;

import com.adventnet.wms.servercommon.components.net.WCPConfManager;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Keeps ids by their expiry time. A daemon thread wakes every
 * WCPConfManager.getWCPRequestTimeOutTrackerIntervalInMillis(), takes out the ids whose expiry
 * has passed and hands them to handleExpired.
 */
public abstract class WCPTimeOutTracker {

    private static final Logger LOGGER = Logger.getLogger(WCPTimeOutTracker.class.getName());

    /**
     * Sorting by expiry lets takeExpired stop at the first key that is not yet due. Each key's id
     * set is concurrent, so adds and removes from different threads need no lock.
     */
    private final ConcurrentSkipListMap<Long, Set<String>> expiryMap = new ConcurrentSkipListMap<>();

    protected WCPTimeOutTracker(String name) {
        Thread sweeper = new Thread(this::sweepLoop, name);
        sweeper.setDaemon(true);
        sweeper.start();
    }

    public void touch(long expiryTime, String id) {
        // compute creates the set and adds the id in one atomic step, so two touches with the same
        // expiry cannot each create a set and lose an id.
        expiryMap.compute(expiryTime, (k, ids) -> {
            if (ids == null) {
                ids = ConcurrentHashMap.newKeySet();
            }
            ids.add(id);
            return ids;
        });
    }

    public void remove(long expiryTime, String id) {
        // The id is found only under the same expiryTime that touch used. Returning null drops a
        // key whose set is now empty.
        expiryMap.computeIfPresent(expiryTime, (k, ids) -> {
            ids.remove(id);
            return ids.isEmpty() ? null : ids;
        });
    }

    /**
     * Takes out and returns every id whose expiry is before now.
     */
    ArrayList<Object> takeExpired(long now) {
        ArrayList<Object> expired = new ArrayList<>();
        Map.Entry<Long, Set<String>> entry;
        // With keys 1000 and 2000 and now 1500, key 1000 is taken and the loop stops at 2000. A
        // key equal to now waits for the next sweep.
        while ((entry = expiryMap.firstEntry()) != null && entry.getKey() < now) {
            Set<String> ids = expiryMap.remove(entry.getKey());
            // The key may have been emptied and dropped by remove after firstEntry read it.
            if (ids != null) {
                expired.addAll(ids);
            }
        }
        return expired;
    }

    protected abstract void handleExpired(ArrayList<Object> ids);

    private void sweepLoop() {
        while (true) {
            try {
                // The 100 ms floor keeps a zero or negative configured interval from spinning the
                // loop.
                Thread.sleep(Math.max(100L, WCPConfManager.getWCPRequestTimeOutTrackerIntervalInMillis()));
                ArrayList<Object> expired = takeExpired(System.currentTimeMillis());
                if (!expired.isEmpty()) {
                    handleExpired(expired);
                }
            } catch (InterruptedException e) {
                LOGGER.log(Level.INFO, "WCP timeout tracker stopped. thread={0}", Thread.currentThread().getName());
                return;
            } catch (Throwable t) {
                LOGGER.log(Level.SEVERE, "WCPERR--> Exception in timeout tracker " + Thread.currentThread().getName(), t);
            }
        }
    }
}
