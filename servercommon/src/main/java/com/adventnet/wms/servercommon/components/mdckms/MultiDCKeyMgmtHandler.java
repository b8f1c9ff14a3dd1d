package com.adventnet.wms.servercommon.components.mdckms;

import com.adventnet.wms.servercommon.components.mdckms.stats.MultiDCKeyMgmtStats;
import com.adventnet.wms.servercommon.dc.DC;

import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Logger;

public class MultiDCKeyMgmtHandler {

    private static final Logger LOGGER = Logger.getLogger(MultiDCKeyMgmtHandler.class.getName());

    public static void initialize(Properties redisConfProps) throws Exception {
        MultiDCKeyMgmtConfHandler.initialize(redisConfProps);
    }

    /**
     * Registers with no follower list.
     */
    public static OwnershipObject register(String key) throws Exception {
        return register(key, null);
    }

    /**
    * Returns ownerShipObject as destination DC by key.
    *
    * First check local cache for ownerDC. If cache value is not present, request it from the DR DC through WCP.
    * If no ownership object comes back for the given key,
    * create ownershipObject as owner DC with this DC_Id.
    * Add it to local cache and return it.
    */
    public static OwnershipObject register(String key, Set<String> dcList) throws Exception {
        // Order: local Redis first, then the DR DC over WCP. Only if both return nothing does this
        // DC claim ownership. Whatever is found remotely is cached locally.
        OwnershipObject ownershipObject = RedisManager.lookup(key);
        if (ownershipObject == null) {
            ownershipObject = WCPManager.register(key, dcList);
            if (ownershipObject == null) {
                // The dcList argument is passed on here; the new owner object carries it as
                // followers.
                ownershipObject = createOwnershipObject(dcList);
            }
            RedisManager.add(key, ownershipObject);
        }
        return ownershipObject;
    }

    /**
     * Overwrites any existing entry, claiming ownership for this DC without asking the DR DC.
     */
    public static void forceRegisterAsOwner(String key) throws Exception {
        RedisManager.add(key, createOwnershipObject());
    }

    public static void forceRegister(String key, OwnershipObject ownershipObject) throws Exception {
        RedisManager.add(key, ownershipObject);
    }

    public static void forceRegister(String key, Map<String,String> ownershipObject) throws Exception {
        RedisManager.add(key, ownershipObject);
    }

    public static void remove(String key) throws Exception {
        RedisManager.remove(key);
    }

    public static OwnershipObject localLookup(String key) throws Exception {
        return RedisManager.lookup(key);
    }

    public static OwnershipObject getOwnerShipObject(Map<String, String> values){
        return RedisManager.convertMapToOwnershipObject(values);
    }

    /**
     * Returns the flattened field map, or null when the key is absent. Stats are recorded only for
     * hits.
     */
    public static Map lookup(String key) throws Exception {
        long startTime = System.currentTimeMillis();
        OwnershipObject ownershipObject = RedisManager.lookup(key);
        if(ownershipObject == null) return null;
        MultiDCKeyMgmtStats.addLookupRequest(key, System.currentTimeMillis() - startTime);
        return RedisManager.getMapValues(ownershipObject);
    }
    
    private static OwnershipObject createOwnershipObject() {
        // A new owner starts at sequence 1 with appUUID 0, and the state change time is now.
        return new OwnershipObject(1, System.currentTimeMillis(), 0, OwnershipState.owner, DC.getDCId(), null);
    }

    public static OwnershipObject createOwnershipObject(Set<String> dcList) {
        return new OwnershipObject(1, System.currentTimeMillis(), 0, OwnershipState.owner, DC.getDCId(), dcList);
    }
}
