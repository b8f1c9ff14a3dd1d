/*
 * Part of the backup-server stand-in (see BackupServerStandIn): the WCP request "fsbackup" that
 * fs.File.takeBackup sends (cluster, entityid, remotefilepath, servertype, lmtime). The stand-in
 * runs on the client's machine, so it copies the file from that path into its store.
 */
package com.adventnet.wms.stubs.backup;

import com.adventnet.wms.servercommon.components.net.servlet.WCPRequest;
import com.adventnet.wms.servercommon.components.net.servlet.WCPResponse;
import com.adventnet.wms.servercommon.components.net.servlet.WCPServlet;

import java.nio.file.Paths;

public class FsBackupServlet implements WCPServlet {

    @Override
    public void wcpService(WCPRequest req, WCPResponse res) throws Exception {
        try {
            String path = req.getParam("remotefilepath");
            BackupServerStandIn.store(req.getParam("entityid"), path, Paths.get(path));
            res.setResponseCode(200);
            res.setResponseStr("backed up");
        } catch (Exception e) {
            res.setResponseCode(500);
            res.setResponseStr("backup failed: " + e);
        } finally {
            res.sendResponse();
        }
    }
}
