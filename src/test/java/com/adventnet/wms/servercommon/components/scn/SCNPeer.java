package com.adventnet.wms.servercommon.components.scn;

import com.adventnet.wms.common.service.callback.WMSServiceCBEvent;
import com.adventnet.wms.servercommon.components.net.WCPConfManager;
import com.adventnet.wms.servercommon.components.scn.als.CallBackListener;
import com.zoho.wms.asyncweb.server.AsyncWebServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Hashtable;

/**
 * The SCN server of SCNTest: the program's start (-Dserver.home), then, for each stdin line
 * "send prd category listener opr timeoutSecs", a callback listener for category.listener and
 * ServiceCBNotificationManager.sendCBEvent; each outcome is printed "RESULT opr code data".
 * "nfe ..." (same arguments) sends by the older path instead (an engine of
 * NotificationExecutorService, of a server whose conf/scn.properties names the alscluster).
 * preProcess prints "PREPROCESS opr" and refuses an opr that starts with "reject".
 */
public class SCNPeer {

    static class PrintingListener extends CallBackListener {
        PrintingListener(String category, String listener) {
            super(category, listener, 2);
        }

        private void print(WMSServiceCBEvent event, String data) {
            System.out.println("RESULT " + event.getOpr() + " " + event.getResponseCode() + " " + data);
        }

        public boolean preProcess(WMSServiceCBEvent event) {
            System.out.println("PREPROCESS " + event.getOpr());
            return !event.getOpr().startsWith("reject");
        }

        public void onSuccess(WMSServiceCBEvent event, String data) {
            print(event, data);
        }

        public void onFailure(WMSServiceCBEvent event) {
            print(event, "failure");
        }

        public void onTimeout(WMSServiceCBEvent event) {
            print(event, "timeout");
        }

        public void onCBNotRegistered(WMSServiceCBEvent event) {
            print(event, "notregistered");
        }

        public void onEventExpired(WMSServiceCBEvent event) {
            print(event, "expired");
        }
    }

    public static void main(String[] args) throws Exception {
        // Request timeouts are checked every 500 ms (10 s by default).
        WCPConfManager.setWCPRequestTimeOutTrackerIntervalInMillis(500);
        AsyncWebServer.main(args);
        System.out.println("SCN-PEER-READY");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        Hashtable<String, Boolean> listeners = new Hashtable<>();
        for (String line; (line = in.readLine()) != null; ) {
            String[] cmd = line.trim().split(" ");
            boolean nfe = "nfe".equals(cmd[0]);
            if (cmd.length != 6 || !(nfe || "send".equals(cmd[0]))) {
                continue;
            }
            if (listeners.put(cmd[2] + "." + cmd[3], true) == null) {
                if (nfe) {
                    NotificationExecutorService.registerEngine(cmd[2], cmd[3], 2, 1, new PrintingListener(cmd[2], cmd[3]), Integer.parseInt(cmd[5]), 3);
                } else {
                    ServiceCBNotificationManager.registerListener(new PrintingListener(cmd[2], cmd[3]));
                }
            }
            Hashtable<String, String> fields = new Hashtable<>();
            fields.put("apiname", "scnapp");
            fields.put("prd", cmd[1]);
            fields.put("category", cmd[2]);
            fields.put("listener", cmd[3]);
            fields.put("opr", cmd[4]);
            fields.put("timeout", cmd[5]);
            WMSServiceCBEvent event = new WMSServiceCBEvent(fields);
            System.out.println("SENT " + cmd[4] + " " + (nfe ? NotificationExecutorService.sendCBNotification(event) : ServiceCBNotificationManager.sendCBEvent(event)));
        }
    }
}
