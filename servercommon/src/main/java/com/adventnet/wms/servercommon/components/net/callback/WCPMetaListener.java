package com.adventnet.wms.servercommon.components.net.callback;

/**
 * Receives meta packets (e.g. seed changes) that arrive on a pool; registered per pool name.
 */
public interface WCPMetaListener {

    public void onNotification(String poolName, String source, int metaType, String data);
}
