/*
 * Stand-in for the session-quality server (cluster "sqmserver-main"), an outside server that the
 * session and usage recorders of this program send their batches to over WCP. It is started on
 * this program's own start (AsyncWebServer, -Dserver.home=<home> whose dc.conf names cluster
 * sqmserver-main and whose webengine.properties gives its wcp port) and takes on the given WCP
 * contexts (<servertype>_sqm_gsr, <servertype>_sqm_gur) the JSON lists the recorders send,
 * printing each as "SQM-DATA <context> <list>" and keeping the sids that are registered. With a
 * recorder named (host:wcpport and cluster), it reconciles every 5 seconds as AbsGSRListener
 * expects: asks the recorder's sqm/gslistner for get_all_sids and sends the sids it does not
 * hold back with request_missing_sids, so the recorder records them again.
 *
 *   java -Dserver.home=<home> -cp <classes> com.adventnet.wms.stubs.sqm.SQMServerStandIn <context>[,<context>] [<host:wcpport> <cluster>]
 */
package com.adventnet.wms.stubs.sqm;

import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.servercommon.components.net.WCPConnPoolConfig;
import com.adventnet.wms.servercommon.components.net.WCPDispatcher;
import com.adventnet.wms.servercommon.components.net.WCPSessionManager;
import com.adventnet.wms.servercommon.components.net.callback.WCPListener;
import com.adventnet.wms.servercommon.components.net.servlet.WCPRequest;
import com.adventnet.wms.servercommon.components.net.servlet.WCPResponse;
import com.adventnet.wms.servercommon.dc.DC;
import com.zoho.wms.asyncweb.server.AsyncWebServer;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public class SQMServerStandIn {

    private static final Set<String> liveSids = ConcurrentHashMap.newKeySet();

    static class BatchListener implements WCPListener {
        private final String context;

        BatchListener(String context) {
            this.context = context;
        }

        public void onMessage(String source, int dataType, String data) {
            System.out.println("SQM-DATA " + context + " " + data);
            Object records = HttpDataWraper.getObject(data);
            if (records instanceof List) {
                for (Object record : (List) records) {
                    Map fields = (Map) record;
                    Object sid = fields.get("sid");
                    if (sid != null) {
                        if ("unregister".equals(fields.get("opr"))) {
                            liveSids.remove(sid.toString());
                        } else {
                            liveSids.add(sid.toString());
                        }
                    }
                }
            }
        }

        public void onError(String source, int errCode, String errMsg, String reqData) {
        }

        public Hashtable handleForward(String source, Hashtable frwdinfo) {
            return null;
        }
    }

    private static void reconcile() throws Exception {
        WCPRequest all = new WCPRequest("sqm/gslistner");
        all.addParam("type", "get_all_sids");
        WCPResponse res = WCPDispatcher.sendRequest("gsr_recorder", all, null).get(20, TimeUnit.SECONDS);
        Object sids = HttpDataWraper.getObject(res.getResponseData());
        ArrayList<String> missing = new ArrayList<>();
        if (sids instanceof List) {
            for (Object sid : (List) sids) {
                if (!liveSids.contains(sid.toString())) {
                    missing.add(sid.toString());
                }
            }
        }
        if (!missing.isEmpty()) {
            WCPRequest resync = new WCPRequest("sqm/gslistner");
            resync.addParam("type", "request_missing_sids");
            resync.setData(HttpDataWraper.getString(missing));
            WCPDispatcher.sendRequest("gsr_recorder", resync, null).get(20, TimeUnit.SECONDS);
            System.out.println("SQM-MISSING " + missing);
        }
    }

    public static void main(String[] args) throws Exception {
        AsyncWebServer.main(new String[0]);
        for (String context : args[0].split(",")) {
            WCPSessionManager.registerListener(context, new BatchListener(context));
        }
        if (args.length > 2) {
            int colon = args[1].lastIndexOf(':');
            Hashtable<String, String> seeds = new Hashtable<>();
            seeds.put(args[1].substring(0, colon), "1");
            new WCPConnPoolConfig("gsr_recorder", DC.getServertype(), args[2].split("-")[0], args[2]).setContext("sqm_recorder")
                    .setPort(Integer.parseInt(args[1].substring(colon + 1))).setSeedsMap(seeds).create();
            Thread reconciler = new Thread(() -> {
                while (true) {
                    try {
                        Thread.sleep(5000);
                        reconcile();
                    } catch (InterruptedException e) {
                        return;
                    } catch (Exception e) {
                        System.out.println("SQM-RECONCILE-FAILED " + e);
                    }
                }
            }, "SQMReconciler");
            reconciler.setDaemon(true);
            reconciler.start();
        }
        System.out.println("SQM-READY");
    }
}
