/*
 * WCP servlet mapped as "backupack" that the backup server calls to report the outcome of a
 * backup. It decodes the bkpresult parameter into a Hashtable and hands the entity id, remote path
 * and full map to the FileSystem notify listener as either a success or a failure.
 */
package com.adventnet.wms.servercommon.components.backup.servlet;

import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.servercommon.components.fs.FSNotifyListener;
import com.adventnet.wms.servercommon.components.fs.FileSystem;
import com.adventnet.wms.servercommon.components.net.servlet.WCPRequest;
import com.adventnet.wms.servercommon.components.net.servlet.WCPResponse;
import com.adventnet.wms.servercommon.components.net.servlet.WCPServlet;

import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BackupAck implements WCPServlet {


    private static final Logger LOGGER = Logger.getLogger(BackupAck.class.getName());

    @Override
    public void wcpService(WCPRequest req, WCPResponse res) throws Exception {

        try {
            FSNotifyListener notify = FileSystem.getNotifyListener();
            String bkpIP = req.getParam("bkpip");
            String cluster = req.getParam("cluster");
            String bkpResultStr = req.getParam("bkpresult");
            LOGGER.info("SM-->[ACK] bkpIP:" + bkpIP + "::cluster :" + cluster + ":: bkpresult:" + bkpResultStr);
            // bkpip and cluster are only logged; all further handling depends on the decoded map.
            Hashtable<String, String> bkpResult = (Hashtable<String, String>) HttpDataWraper.getObject(bkpResultStr);

            // With no listener or an undecodable result the acknowledgement is simply dropped.
            if (bkpResult != null && notify != null) {
                String bkpStatus = bkpResult.get("status");
                // Only the exact string "200" counts as success; any other status goes to
                // handleFailure, and a map without a status key throws, which is caught and
                // logged.
                if (bkpStatus.equals("200")) {
                    notify.handleSuccess(bkpResult.get("entityid"), bkpResult.get("remotepath"), bkpResult);
                } else {
                    notify.handleFailure(bkpResult.get("entityid"), bkpResult.get("remotepath"), bkpResult);
                }
            }

        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "SM-->[FS][EXCEPTION] exception in ack", ex);
        } finally {
            // A reply is sent in every case, even after an exception, and it carries no data.
            res.sendResponse();
        }

    }

}
