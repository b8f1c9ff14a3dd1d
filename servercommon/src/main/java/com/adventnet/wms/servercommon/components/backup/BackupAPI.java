/*
 * Entry point for other components to back up, restore and delete files through the backup server.
 * A backup request is only put into the BackupClientDB cache here, while restore is passed
 * straight to BackupClient. Deletion posts directly to the backup server address that BackupClient
 * learned when the server registered, so it cannot work before that registration.
 */
package com.adventnet.wms.servercommon.components.backup;

import com.adventnet.wms.common.HttpConnection;
import com.adventnet.wms.servercommon.components.backup.wdb.BackupObject;

import java.util.logging.Level;
import java.util.logging.Logger;

public class BackupAPI {

    private static final Logger LOGGER = Logger.getLogger(BackupAPI.class.getName());

    /**
     * Rejects a null path or object by logging at SEVERE and returning without caching anything,
     * so the caller gets no signal that the backup was dropped.
     */
    public static void takeBackup(String filePath, BackupObject obj) {
        if (filePath == null || obj == null) {
            LOGGER.log(Level.SEVERE, "SM-->[BKP] Error takeBackup in BackupClient. filePath:{0} or BackupObject:{1}", new Object[]{filePath, obj});
            return;
        }
        BackupClientDB.setCache(filePath, obj);
    }

    /**
     * Returns true only when BackupClient got a 200 reply and wrote the file to destPath; every
     * other outcome returns false.
     */
    public static boolean restoreFileFromBackup(String entityID, String filePath, String destPath) {
        return BackupClient.restoreFileFromBackup(entityID, filePath,destPath);
    }

    /**
     * Passes a null remote path, so the request carries no remotefilePath parameter and only chid
     * and prd, when set, go to the server.
     */
    public static boolean deleteFromBackup(String prd, String chid) throws Exception {
        return deleteFromBackup(prd, chid, null);
    }

    /**
     * Either returns true or throws: a missing server IP, a non-200 reply and any connection error
     * are all logged and rethrown, so false is never returned.
     */
    public static boolean deleteFromBackup(String prd, String chid, String remotefilePath) throws Exception {
        try {
            if (BackupClient.getBkpServerIP() == null) {
                throw new Exception("SM-->[BKPDELETE] Unable to get BKPServer IP");
            }
            HttpConnection conn = new HttpConnection("http://" + BackupClient.getBkpServerIP() + ":6060/deletebkpfile");
            
            // Each parameter is sent only when non-null, leaving it to the server to decide what
            // to delete from the ones present.
            if (chid != null) {
                conn.addParameter("chid", chid);
            }
            if (prd != null) {
                conn.addParameter("prd", prd);
            }
            if (remotefilePath != null) {
                conn.addParameter("remotefilePath", remotefilePath);
            }
            
            conn.doPost();
            if (conn.getStatusCode() != 200) {
                throw new Exception("SM-->[BKPDELETE] Unable to delete chat from backup server");
            }
            LOGGER.log(Level.INFO, "SM-->[BKPDELETE] Chat deleted from backup server, chid: {0}", new Object[]{chid});
            return true;
        } catch (Exception ex) {
           LOGGER.log(Level.SEVERE, "SM-->[BKPDELETE][BKPEXCEPTION] Unable to delete chat from backup server, chid: {0} Exceptio: {1}", new Object[]{chid, ex});
           throw ex;
        }
    }

}
