/*
 * WCP servlet mapped as "registerbackupserver" through which the backup server announces its
 * address. It stores the serverip parameter in BackupClient and answers with an encoded Hashtable
 * saying whether registration succeeded.
 */
package com.adventnet.wms.servercommon.components.backup.servlet;

import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.servercommon.components.backup.BackupClient;
import com.adventnet.wms.servercommon.components.net.servlet.WCPRequest;
import com.adventnet.wms.servercommon.components.net.servlet.WCPResponse;
import com.adventnet.wms.servercommon.components.net.servlet.WCPServlet;

import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RegisterBkpServer implements WCPServlet {
  
    private static final Logger LOGGER = Logger.getLogger(RegisterBkpServer.class.getName());

    public RegisterBkpServer() {
    }

    @Override
    public void wcpService(WCPRequest request, WCPResponse response) throws Exception {
        Hashtable<String, String> result = new Hashtable<>();
        // Starts as "false" so the reply reports failure when anything below throws.
        result.put("isregister", "false");

        try {
            String serverip = request.getParam("serverip");
            // A missing serverip stores null, after which notifyBackup and restore skip their work
            // and deleteFromBackup throws.
            BackupClient.setBkpServerIP(serverip);
            result.put("isregister", "true");
            // A successful reply always reports MIME as disabled.
            result.put("mimeenabled", "false");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,"SM-->[BKP][BKPEXCEPTION]  Error while Registering serverip in wcpservlet RegisterBkpServer.\n Exception : ", e);
        }

        response.setResponseData(HttpDataWraper.getString(result));
        response.sendResponse();
    }

}
