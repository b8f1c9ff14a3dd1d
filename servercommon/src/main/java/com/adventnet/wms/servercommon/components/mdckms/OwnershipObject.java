/*
 * Holds one key's ownership record: a sequence number, last state-change time, app UUIDs, state,
 * owner DC and follower DCs, plus optional server details and links to a previous and a
 * conflicting record. Objects come from field values or from a Hashtable of strings shaped like
 * toString's output. setOwnerDC is the only setter that bumps the sequence and stamps the change
 * time; the other setters just assign.
 */
package com.adventnet.wms.servercommon.components.mdckms;

import com.adventnet.wms.common.CommonUtil;
import com.adventnet.wms.common.HttpDataWraper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

public class OwnershipObject {

    private long sequenceID;

    private long stateChangeTime;

    private long appUUID;

    private OwnershipState state;

    private String ownerDC;

    private Set<String> followerDC;

    /**
     * Stays 0 unless the seven-argument or Hashtable constructor sets it.
     */
    private long appUUIDBeforeStateChange;

    private Map<String, String> serverDetails;

    private OwnershipObject previousOwner;

    private OwnershipObject conflictOwner;

    /**
     * The follower set is kept as given, so later addFollowerDC calls change the caller's set too.
     */
    public OwnershipObject(long sequenceID, long stateChangeTime, long appUUID, OwnershipState state, String ownerDC, Set<String> followerDC) {
        this.sequenceID = sequenceID;
        this.stateChangeTime = stateChangeTime;
        this.appUUID = appUUID;
        this.state = state;
        this.ownerDC = ownerDC;
        this.followerDC = followerDC;
    }

    public OwnershipObject(long sequenceID, long stateChangeTime, long appUUID, OwnershipState state, String ownerDC, Set<String> followerDC, long appUUIDBeforeStateChange) {
        this.sequenceID = sequenceID;
        this.stateChangeTime = stateChangeTime;
        this.appUUID = appUUID;
        this.state = state;
        this.ownerDC = ownerDC;
        this.followerDC = followerDC;
        this.appUUIDBeforeStateChange = appUUIDBeforeStateChange;
    }

    /**
     * Every numeric key must be present and parse as a long, or NumberFormatException is thrown; a
     * missing state makes valueOf throw. Server details and the linked records are not read back.
     */
    public OwnershipObject(Hashtable<String,String> ownershipDetails){
        this.sequenceID = Long.parseLong(ownershipDetails.get("sequenceID"));
        this.stateChangeTime = Long.parseLong(ownershipDetails.get("stateChangeTime"));
        this.appUUID = Long.parseLong(ownershipDetails.get("appUUID"));
        this.state = OwnershipState.valueOf(ownershipDetails.get("state"));
        this.ownerDC = ownershipDetails.get("ownerDC");
        this.followerDC = new HashSet<String>(CommonUtil.getList(ownershipDetails.get("followerDC")));
        this.appUUIDBeforeStateChange = Long.parseLong(ownershipDetails.get("appUUIDBeforeStateChange"));
    }

    public void setSequenceID(long sequenceID) {
        this.sequenceID = sequenceID;
    }

    public long getSequenceID() {
        return this.sequenceID;
    }

    /**
     * Example: sequence 3 becomes 4 and the change time becomes now.
     */
    private void incrementSequenceID() {
        sequenceID++;
        setStateChangeTime(System.currentTimeMillis());
    }

    public void setStateChangeTime(long stateChangeTime) {
        this.stateChangeTime = stateChangeTime;
    }

    public long getStateChangeTime() {
        return this.stateChangeTime;
    }

    public void setAppUUID(long appUUID) {
        this.appUUID = appUUID;
    }

    public long getAppUUID() {
        return this.appUUID;
    }

    public void setAppUUIDBeforeStateChange(long appUUIDBeforeStateChange) {
        this.appUUIDBeforeStateChange = appUUIDBeforeStateChange;
    }

    public long getAppUUIDBeforeStateChange() {
        return this.appUUIDBeforeStateChange;
    }

    public void setState(OwnershipState state) {
        
    		this.state = state;
    }

    public OwnershipState getState() {
        return state;
    }

    /**
     * The sequence bumps on every call, even when the owner DC is unchanged.
     */
    public void setOwnerDC(String ownerDC) {
        this.ownerDC = ownerDC;
        incrementSequenceID();
    }

    public String getOwnerDC() {
        return ownerDC;
    }

    public void setFollowerDC(Set<String> followerDC) {
        this.followerDC = followerDC;
    }

    public Set<String> getFollowerDC() {
        return followerDC;
    }

    /**
     * The set is created on first use; adding a name already present changes nothing.
     */
    public void addFollowerDC(String dcName) {
        if(this.followerDC == null) {
            this.followerDC = new HashSet<>();
        }
        this.followerDC.add(dcName);
    }

    public static OwnershipState getOwnershipState(String state) {
        // Throws IllegalArgumentException for an unknown name and NullPointerException for null.
        return OwnershipState.valueOf(state);
    }

    public static String getString(OwnershipState state) {
        return state.name();
    }

    public void addServerDetails(String key, String value) {
        if(serverDetails == null) {
            // Created on first use, so getServerDetails() returns null until a detail is added.
            serverDetails = new HashMap(3);
        }
        serverDetails.put(key, value);
    }

    public Map<String, String> getServerDetails() {
        return serverDetails;
    }

    public String getServerDetails(String key) {
        // Null-safe: returns null when no details exist or the key is absent.
        return serverDetails != null ? serverDetails.get(key) : null;
    }

    public void setPreviousOwner(OwnershipObject prevOwnershipObject) {
        this.previousOwner = prevOwnershipObject;
    }

    public OwnershipObject getPreviousOwner() {
        return previousOwner;
    }

    public void setConflictOwner(OwnershipObject conflictOwnershipObject) {
        this.conflictOwner = conflictOwnershipObject;
    }

    public OwnershipObject getConflictOwner() {
        return conflictOwner;
    }

    /**
     * The output feeds the Hashtable constructor. No followers print as "".
     */
    @Override
    public String toString() {
        // String concatenation turns null fields into the text "null"; the previous and conflict
        // owners are not written.
        Hashtable details = new Hashtable();
        details.put("sequenceID", sequenceID + "");
        details.put("stateChangeTime", stateChangeTime + "");
        details.put("appUUID", appUUID + "");
        details.put("state", state + "");
        details.put("ownerDC", ownerDC + "");
        details.put("followerDC", followerDC == null ? "" : followerDC + "");
        details.put("appUUIDBeforeStateChange", appUUIDBeforeStateChange + "");
        details.put("serverDetails", serverDetails + "");
        return HttpDataWraper.getString(details);
    }
}
