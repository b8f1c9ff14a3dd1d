package com.adventnet.wms.servercommon.components.net;

import com.adventnet.wms.servercommon.components.net.callback.WCPListener;
import com.adventnet.wms.servercommon.components.net.servlet.WCPRequest;
import com.adventnet.wms.servercommon.components.net.servlet.WCPResponse;
import com.adventnet.wms.servercommon.components.net.servlet.WCPServlet;
import com.adventnet.wms.servercommon.components.security.WMSSecurityUtil;
import com.zoho.wms.asyncweb.server.AsyncWebServer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Hashtable;

/**
 * The second instance of WCPTwoInstancesTest: the program's start (AsyncWebServer with
 * -Dserver.home), then the security conf of -Dwcp.security.conf (the _wmssecurityconf a grid would
 * push) and a listener for context "test". Prints WCP-PEER-READY when done.
 */
public class WCPPeer {

    /**
     * The "ctl" servlet: "echo" answers the request data, "sleep:<ms>" answers late, "meta" sends
     * a meta packet to the calling pool, "pause" pauses the caller's data streams for a second (answering when it resumes them),
     * "fail" throws.
     */
    public static class CtlServlet implements WCPServlet {
        public void wcpService(WCPRequest req, WCPResponse res) throws Exception {
            String op = req.getData();
            if (op.startsWith("sleep:")) {
                Thread.sleep(Long.parseLong(op.substring(6)));
            } else if ("fail".equals(op)) {
                throw new Exception("fail");
            } else if ("meta".equals(op)) {
                WCPSessionManager.sendMetaData(WCPThreadLocal.getPoolName(), WCPThreadLocal.getRemoteClusterName(), 1, "seeds-changed");
            } else if ("pause".equals(op)) {
                // Control packets to the caller's sessions (on one machine every peer has this
                // server's IP, which pauseDataStream(uri) leaves out).
                String cluster = WCPThreadLocal.getRemoteClusterName();
                String ip = WCPThreadLocal.getRemoteIp();
                WCPSessionManager.sendControlData(cluster, ip, 1, null, "srv");
                new Thread(() -> {
                    try {
                        Thread.sleep(1000);
                        WCPSessionManager.sendControlData(cluster, ip, 2, null, "srv");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }).start();
            }
            res.setResponseData("pause".equals(op) ? String.valueOf(System.currentTimeMillis() + 1000) : "echo:" + op + " from " + WCPThreadLocal.getRemoteClusterName());
            res.sendResponse();
        }
    }

    /** Data of context "test" is notified back to its sender; a forward tells its frwdinfo first. */
    public static class TestListener implements WCPListener {
        public void onMessage(String source, int dataType, String data) {
            try {
                WCPSessionManager.sendCBNotifyData(source, dataType, "got:" + data);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public void onError(String source, int errCode, String errMsg, String reqData) {
        }

        public Hashtable handleForward(String source, Hashtable frwdinfo) {
            onMessage(source, 0, "frwdinfo:" + frwdinfo.get("k"));
            return null;
        }
    }

    public static void main(String[] args) throws Exception {
        AsyncWebServer.main(args);
        WMSSecurityUtil.initialize(new String(Files.readAllBytes(Paths.get(System.getProperty("wcp.security.conf"))), StandardCharsets.UTF_8));
        WCPSessionManager.registerListener("test", new TestListener());
        System.out.println("WCP-PEER-READY");
    }
}
