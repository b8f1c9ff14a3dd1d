/*
 * Keeps callback subscriber registrations in Redis hashes, one hash per server weight, named by
 * the DC and cluster prefix plus the weight. Each field joins apiName, prd, category, listener and
 * subscriber IP with $, and each value is a serialized map holding maxcount and registered_at.
 * initialise must run first, because the methods that default to this server read currentServerIP
 * and currentServerWeight, which it sets. Reads fall back to the successor weight's hash when a
 * hash is empty. The recheck and listing methods use SCNDistributionManager to keep only
 * subscribers whose rKey maps to this server.
 */
package com.adventnet.wms.servercommon.components.scn.als;

import com.adventnet.wms.common.CommonUtil;
import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.common.service.callback.CallBackSubscriber;
import com.adventnet.wms.servercommon.components.scn.als.nfe.SCNExecutorService;
import com.adventnet.wms.servercommon.components.scn.als.redis.SCBRedisUtil;
import com.adventnet.wms.servercommon.dc.DC;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public class SCNSubscriberInfo {

    private static final Logger LOGGER = Logger.getLogger(SCNSubscriberInfo.class.getName());
    private static final String SCB_REDIS_PREFIX = "SCB_SUBINFO_" + DC.getDCId() + "_" + DC.getCluster() + "_"; // Redis Hash map prefix
    /**
     * 24 × 60 × 60 × 1000 milliseconds.
     */
    private static final long THRESHOLD_INTERVAL = 86400000l; //24hr
    private static String currentServerIP;
    private static int currentServerWeight;

    public static void initialise() {
        currentServerIP = SCNDistributionManager.getServerIp();
        currentServerWeight = DC.getWeight();
    }

    public static void addSubscriberDetails(CallBackSubscriber subscriber) {
        StringBuffer weightBuffer = new StringBuffer();
        weightBuffer.append(SCB_REDIS_PREFIX).append(currentServerWeight);

        StringBuffer subscriberBuffer = new StringBuffer();
        subscriberBuffer.append(subscriber.getAPIName()).append("$").append(subscriber.getPrd()).append("$").append(subscriber.getCategory())
                .append("$").append(subscriber.getListener()).append("$").append(subscriber.getSubscriberIP());

        HashMap<String, String> map = new HashMap<>();
        map.put("maxcount", Integer.toString(subscriber.getMaxConcurrentRequest()));
        map.put("registered_at", Long.toString(subscriber.getRegisteredTime()));
        // Writing the same field again overwrites its value, so re-adding a subscriber refreshes
        // maxcount and registered_at rather than adding a second entry.
        SCBRedisUtil.hset(weightBuffer.toString(), subscriberBuffer.toString(), HttpDataWraper.getString(map));
    }

    public static void removeSubscriberDetails(CallBackSubscriber subscriber) {
        removeSubscriberDetails(currentServerWeight, subscriber);
    }

    /**
     * Builds the field exactly as addSubscriberDetails does, so an entry is deleted from the given
     * weight's hash only when all five parts match.
     */
    public static void removeSubscriberDetails(int weight, CallBackSubscriber subscriber) {
        StringBuffer weightBuffer = new StringBuffer();
        weightBuffer.append(SCB_REDIS_PREFIX).append(weight);

        StringBuffer subscriberBuffer = new StringBuffer();
        subscriberBuffer.append(subscriber.getAPIName()).append("$").append(subscriber.getPrd()).append("$").append(subscriber.getCategory())
                .append("$").append(subscriber.getListener()).append("$").append(subscriber.getSubscriberIP());
        SCBRedisUtil.hdel(weightBuffer.toString(), subscriberBuffer.toString());
    }

    /**
     * Takes the five field parts directly, for callers without a CallBackSubscriber, and always
     * deletes from this server's weight hash.
     */
    public static void removeSubscriberDetails(String apiName, String prd, String category, String listener, String ip) {
        StringBuffer weightBuffer = new StringBuffer();
        weightBuffer.append(SCB_REDIS_PREFIX).append(currentServerWeight);

        StringBuffer subscriberBuffer = new StringBuffer();
        subscriberBuffer.append(apiName).append("$").append(prd).append("$").append(category).append("$")
                .append(listener).append("$").append(ip);

        SCBRedisUtil.hdel(weightBuffer.toString(), subscriberBuffer.toString());
    }

    /**
     * Reads the given weight, or its successor when that hash is empty, and claims subscribers for
     * this server. Those whose rKey maps here are written into this server's weight hash. The rest
     * are deleted from this server's hash, and their executor, keyed by prd and category.listener,
     * is removed. When weight differs from this server's weight, the source hash itself is not
     * changed here.
     */
    public static void reCheckSubscriberDetails(int weight) {
        List<CallBackSubscriber> subscriberList = getALLSubscriberDetails(weight);
        for (CallBackSubscriber subscriber : subscriberList) {
            if (SCNDistributionManager.getServer(subscriber.getSCNRkey()).equals(currentServerIP)) { // rKey belongs to the current IP, else the details are removed from redis and executors
                addSubscriberDetails(subscriber);
                LOGGER.info("SCN --> rkey = " + subscriber.getSCNRkey() + " added to current weight = " + currentServerWeight); // NO I18N
            } else {
                removeSubscriberDetails(subscriber);
                SCNExecutorService.remove(subscriber.getPrd(), subscriber.getCategory() + "." + subscriber.getListener());
                LOGGER.info("SCN --> rkey = " + subscriber.getSCNRkey() + " removed from current weight = " + currentServerWeight); // NO I18N
            }
        }
    }

    public static List<CallBackSubscriber> getALLSubscriberDetails() {
        List<CallBackSubscriber> subscriberList = getALLSubscriberDetails(currentServerWeight);
        // getALLSubscriberDetails(int) returns a new ArrayList, so removeIf can drop entries in
        // place.
        subscriberList.removeIf(subscriber -> !SCNDistributionManager.getServer(subscriber.getSCNRkey()).equals(currentServerIP)); // if the rKey != the current IP ignore it
        return subscriberList;
    }

    /**
     * When the hash for this weight is empty, the successor's hash is read instead, provided the
     * successor weight is positive. Every stored entry is returned, whichever server its rKey
     * maps to.
     */
    public static List<CallBackSubscriber> getALLSubscriberDetails(int weight) {
        StringBuffer weightBuffer = new StringBuffer();
        weightBuffer.append(SCB_REDIS_PREFIX).append(weight);
        Map<String, String> map = SCBRedisUtil.hgetALL(weightBuffer.toString());
        List<CallBackSubscriber> subscriberList = new ArrayList<>();
        if (CommonUtil.isEmpty(map)) {
            int successorWeight = SCNDistributionManager.getSuccessor();
            LOGGER.info("SCN --> weight = " + currentServerWeight + " is empty checking for successor weight = " + successorWeight); // NO I18N
            if (successorWeight > 0) {
                weightBuffer = new StringBuffer();
                weightBuffer.append(SCB_REDIS_PREFIX).append(successorWeight);
                map = SCBRedisUtil.hgetALL(weightBuffer.toString());
            }
        }
        if (!CommonUtil.isEmpty(map)) {
            for (Map.Entry<String, String> entry : map.entrySet()) { // convert string to subscriber object
                String key = entry.getKey(); // key, prd, cat, listener, ip
                // Splitting on $ gives apiName, prd, category, listener and IP at indices 0 to 4.
                // The constructor takes them in the order prd, IP, category, listener, maxcount,
                // apiName. registered_at is not passed on, so a caller that needs it must read the
                // hash again.
                String keySplit[] = key.split("\\$");
                Map<String, String> valueMap = (Map) HttpDataWraper.getObject(entry.getValue());
                CallBackSubscriber subscriber = new CallBackSubscriber(keySplit[1], keySplit[4], keySplit[2], keySplit[3], Integer.parseInt(valueMap.get("maxcount")), keySplit[0]);
                subscriberList.add(subscriber);
            }
        }
        return subscriberList;
    }

    public static void removeOldSubscriberDetails() {
        removeOldSubscriberDetails(currentServerWeight);
    }

    public static void removeOldSubscriberDetails(int weight) { // remove subscribers older than the threshold
        List<CallBackSubscriber> subscriberList = getALLSubscriberDetails(weight);
        // The hash is read again for this exact weight. When the list came from the successor
        // fallback, this map is empty and every subscriber is skipped at the null check below.
        Map<String, String> storedMap = SCBRedisUtil.hgetALL(SCB_REDIS_PREFIX + weight);

        for (CallBackSubscriber subscriber : subscriberList) {
            // The registered time is the stored registered_at value of the subscriber's entry.
            String field = subscriber.getAPIName() + "$" + subscriber.getPrd() + "$" + subscriber.getCategory() + "$" + subscriber.getListener() + "$" + subscriber.getSubscriberIP();
            String storedValue = CommonUtil.isEmpty(storedMap) ? null : storedMap.get(field);
            if (storedValue == null) {
                continue;
            }
            Map<String, String> valueMap = (Map) HttpDataWraper.getObject(storedValue);
            // Example: an entry registered 25 hours ago gives 90,000,000 ms, which is above
            // 86,400,000, so it is deleted; one registered 23 hours ago stays.
            if ((System.currentTimeMillis() - Long.parseLong(valueMap.get("registered_at"))) > THRESHOLD_INTERVAL) {
                removeSubscriberDetails(weight, subscriber);
            }
        }
    }
}
