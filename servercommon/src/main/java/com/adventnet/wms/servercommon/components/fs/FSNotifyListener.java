package com.adventnet.wms.servercommon.components.fs;

import java.util.Hashtable;

/**
 * Callback for the outcome of a request that asked to be notified.
 */
public interface FSNotifyListener {

    /**
     * Called when a notified request succeeds.
     *
     * @param remoteFilePath
     * @param entityID
     * @param params
     */
    public abstract void handleSuccess(String entityID, String remoteFilePath, Hashtable params);

    /**
     * Called when a notified request fails.
     *
     * @param remoteFilePath
     * @param entityID
     * @param params
     */
    public abstract void handleFailure(String entityID, String remoteFilePath, Hashtable params);

}
