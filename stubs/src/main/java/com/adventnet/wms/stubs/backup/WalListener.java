/*
 * Part of the backup-server stand-in (see BackupServerStandIn): the WCP data listener of the
 * context "wal", fed by WALFile's backup mode (pool "walconnpool").
 */
package com.adventnet.wms.stubs.backup;

import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.servercommon.components.net.callback.WCPListener;

import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WalListener implements WCPListener {

    private static final Logger LOGGER = Logger.getLogger(WalListener.class.getName());

    public void onMessage(String source, int reqId, String reqData) {
        try {
            BackupServerStandIn.applyWal((Hashtable<String, String>) HttpDataWraper.getObject(reqData));
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "bad WAL message from " + source, e);
        }
    }

    public void onError(String source, int errCode, String errMsg, String reqData) {
        LOGGER.log(Level.WARNING, "WAL error from {0}: {1} {2}", new Object[]{source, errCode, errMsg});
    }

    public Hashtable handleForward(String source, Hashtable reqData) {
        return null;
    }
}
