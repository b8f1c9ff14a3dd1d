/*
 * Part of the backup-server stand-in (see BackupServerStandIn): the WCP request "fsbackup" that
 * fs.File.takeBackup sends (cluster, entityid, remotefilepath, servertype, lmtime). It is answered at
 * once; then the stand-in asks the client, on a pool to the client's cluster (seeded with the
 * client's address, on this server's wcpprops port), to push the file: its WCP servlet
 * "sendbackupfile" sends the file over FTS into the store. The outcome goes back to the client's
 * WCP servlet "backupack" (bkpresult: status 200 or 500, entityid, remotepath).
 */
package com.adventnet.wms.stubs.backup;

import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.servercommon.components.net.WCPConnPoolConfig;
import com.adventnet.wms.servercommon.components.net.WCPDispatcher;
import com.adventnet.wms.servercommon.components.net.WCPThreadLocal;
import com.adventnet.wms.servercommon.components.net.servlet.WCPRequest;
import com.adventnet.wms.servercommon.components.net.servlet.WCPResponse;
import com.adventnet.wms.servercommon.components.net.servlet.WCPServlet;
import com.adventnet.wms.servercommon.dc.DC;

import java.net.InetAddress;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FsBackupServlet implements WCPServlet {

    private static final Logger LOGGER = Logger.getLogger(FsBackupServlet.class.getName());

    @Override
    public void wcpService(WCPRequest req, WCPResponse res) throws Exception {
        String cluster = req.getParam("cluster");
        String entity = req.getParam("entityid");
        String path = req.getParam("remotefilepath");
        String clientIp = WCPThreadLocal.getRemoteIp();
        if (cluster == null || path == null || clientIp == null) {
            res.setResponseCode(400);
            res.setResponseStr("cluster and remotefilepath are needed");
        } else {
            res.setResponseCode(200);
            res.setResponseStr("queued");
            new Thread(() -> backup(clientIp, cluster, entity, path), "bkp-" + path).start();
        }
        res.sendResponse();
    }

    /** The pool to the client's cluster, seeded with the client's address; made on first use. */
    static String pool(String clientIp, String cluster) throws Exception {
        String pool = "bkpclient-" + cluster;
        if (WCPDispatcher.getConnPoolConfig(pool) == null) {
            Hashtable<String, String> seeds = new Hashtable<>();
            seeds.put(clientIp, "1");
            new WCPConnPoolConfig(pool, DC.getServertype(), cluster.split("-")[0], cluster).setContext("bkpfs").setSeedsMap(seeds).create();
        }
        return pool;
    }

    static void backup(String clientIp, String cluster, String entity, String path) {
        String pool = "bkpclient-" + cluster;
        String bkpIp = InetAddress.getLoopbackAddress().getHostAddress();
        Hashtable<String, String> result = new Hashtable<>();
        result.put("entityid", entity == null ? "" : entity);
        result.put("remotepath", path);
        try {
            pool(clientIp, cluster);
            WCPRequest send = new WCPRequest("sendbackupfile");
            send.addParam("bkpip", bkpIp);
            send.addParam("cluster", DC.getCluster());
            send.addParam("dc", DC.getDCId());
            send.addParam("localfilepath", path);
            send.addParam("remotefilepath", BackupServerStandIn.filePath(entity, path).toString());
            send.addParam("override", "true");
            send.setTimeOutInMillis(120000L);
            WCPResponse answer = WCPDispatcher.sendRequest(pool, send, null).get();
            Hashtable sent = answer.getResponseData() == null ? new Hashtable() : (Hashtable) HttpDataWraper.getObject(answer.getResponseData());
            result.put("status", "200".equals(sent.get("code")) && "200".equals(sent.get("ftstatuscode")) ? "200" : "500");
            result.put("message", String.valueOf(sent.get("status")));
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "backup of " + path + " from " + clientIp + " failed", e);
            result.put("status", "500");
            result.put("message", String.valueOf(e));
        }
        try {
            WCPRequest ack = new WCPRequest("backupack");
            ack.addParam("bkpip", bkpIp);
            ack.addParam("cluster", DC.getCluster());
            ack.addParam("bkpresult", HttpDataWraper.getString(result));
            WCPDispatcher.sendRequest(pool, ack, null).get();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "backup ack of " + path + " to " + clientIp + " failed", e);
        }
    }
}
