/*
 * WCP servlet mapped as "sendbackupfile" through which the backup server asks this node to push a
 * local file to it. It requires bkpip and an existing local file, builds a RemoteFile for the
 * target cluster, path and DC, and transfers the file through the "fts" file system using
 * "bkpfile". The reply Hashtable carries the file length, transfer status code, status and code
 * "200", or code "500" with the exception message.
 */
package com.adventnet.wms.servercommon.components.backup.servlet;

import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.servercommon.components.fs.FileSystem;
import com.adventnet.wms.servercommon.components.fts.FTStatus;
import com.adventnet.wms.servercommon.components.fts.RemoteFile;
import com.adventnet.wms.servercommon.components.net.servlet.WCPRequest;
import com.adventnet.wms.servercommon.components.net.servlet.WCPResponse;
import com.adventnet.wms.servercommon.components.net.servlet.WCPServlet;
import com.adventnet.wms.servercommon.dc.DC;

import java.io.File;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SendBackupFile implements WCPServlet {


    private static final Logger LOGGER = Logger.getLogger(SendBackupFile.class.getName());

    @Override
    public void wcpService(WCPRequest req, WCPResponse res) throws Exception {

        String bkpIP = null, cluster = null, localFilePath = null;
        String dc = DC.getDCId();
        Hashtable<String, String> result = new Hashtable<>();
        try {
            bkpIP = req.getParam("bkpip");
            // Without bkpip there is no target, so the request fails with code 500.
            if (bkpIP == null) {
                throw new Exception("bkpIP null");
            }

            cluster = req.getParam("cluster");
            localFilePath = req.getParam("localfilepath");
            File file = new File(localFilePath);
            if (!file.exists()) {
                throw new Exception("file not exists");
            }
            // The length is recorded before the transfer, so a 500 reply for a later failure still
            // includes it.
            result.put("length", "" + file.length());

            String remoteFilePath = req.getParam("remotefilepath");
            // Defaults to false when absent; Boolean.parseBoolean gives true only for "true", in
            // any letter case.
            boolean override = (req.getParam("override") != null) ? Boolean.parseBoolean(req.getParam("override")) : false;
            // A dc parameter overrides this node's own DC id as the target DC.
            dc = (req.getParam("dc") != null) ? req.getParam("dc") : DC.getDCId();
            RemoteFile remoteFile = new RemoteFile(dc, cluster, remoteFilePath, bkpIP, null, override);
            FTStatus status = FileSystem.getFile("fts", localFilePath).transferTo("bkpfile", remoteFile);
            // A null status from transferTo is treated as a failed transfer and turns into a 500
            // reply.
            if (status == null) {
                throw new Exception("unable to transfer file");
            }
            LOGGER.log(Level.INFO, "SM--> sendFile, bkpIP:{0}, cluster:{1}, localFilePath:{2} , statusCode:{3}", new Object[]{bkpIP, cluster, localFilePath, status.getStatusCode()});
            result.put("ftstatuscode", "" + status.getStatusCode());

            result.put("status", status.getStatus());
            result.put("code", "200");
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "SM-->[EXCEPTION] sendFile, bkpIP:{0}, cluster:{1}, localFilePath:{2}" , new Object[]{bkpIP, cluster, localFilePath});
            // Code "500" and the exception message replace any success fields, while length and
            // ftstatuscode set earlier stay in the reply.
            result.put("code", "500");
            result.put("status", e.getMessage());
        } finally {
        
            // Runs on every path, so the backup server always receives a reply.
            res.setResponseData(HttpDataWraper.getString(result));
            res.sendResponse();
            
        }
    }

}
