/*
 * Handles a request to register or unregister a batch of callback subscribers. The request carries
 * a serialized list of subscriber strings. Each subscriber gets a source IP and is grouped under
 * the server that SCNDistributionManager assigns to its rkey. A request that came straight from a
 * client is re-sent once to every other owning server, marked as forwarded. The group owned by
 * this server is then added to or removed from both SCNSubscriberInfo and the NF engine, and the
 * caller gets "success" or "failure".
 */
package com.adventnet.wms.servercommon.components.scn.als.wcp.servlet;

import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.common.service.callback.CallBackSubscriber;
import com.adventnet.wms.servercommon.components.net.WCPDispatcher;
import com.adventnet.wms.servercommon.components.net.WCPThreadLocal;
import com.adventnet.wms.servercommon.components.net.servlet.WCPRequest;
import com.adventnet.wms.servercommon.components.net.servlet.WCPResponse;
import com.adventnet.wms.servercommon.components.net.servlet.WCPServlet;
import com.adventnet.wms.servercommon.components.scn.als.SCNDistributionManager;
import com.adventnet.wms.servercommon.components.scn.als.SCNSubscriberInfo;
import com.adventnet.wms.servercommon.components.scn.als.nfe.SCNExecutorService;
import com.adventnet.wms.servercommon.dc.DC;
import com.adventnet.wms.servercommon.stats.influx.StatsDB;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RegisterNFSubscriber implements WCPServlet {

    private static Logger logger = Logger.getLogger(RegisterNFSubscriber.class.getName());

    @Override
    public void wcpService(WCPRequest request, WCPResponse response) throws Exception {
        logger.info("SCN --> register req received params - "+request.getParam("cbsubscriber")+" "+request.getParam("opr"));
        try {
            // Captured once before the loop because it is used both as the subscriber IP and as
            // the remotappserverip value sent with forwarded copies.
            String subscriberIP = WCPThreadLocal.getRemoteIp();
            // A missing opr means register. Any value other than "register" is recorded as
            // "UNRegister" in the stats below, but only the exact value "unregister" removes local
            // state.
            String opr = request.getParam("opr");
            if (opr == null) {
                opr = "register";
            }

            // Each element is a string that the CallBackSubscriber constructor parses into one
            // subscriber.
            List rawSubscribersList = (List) HttpDataWraper.getObject(request.getParam("cbsubscriber"));

            // Keyed by owning server IP, so each remote server gets one forward and the local
            // group can be handled in bulk.
            Map<String, List<CallBackSubscriber>> subscribersMap = new HashMap<String, List<CallBackSubscriber>>();

            for (String currentSub : (List<String>) rawSubscribersList) {
                CallBackSubscriber cbSubscriber = new CallBackSubscriber(currentSub);
                if (!Boolean.parseBoolean(request.getHeader("x-req-scn-forwarded"))) {
                    cbSubscriber.setSubscriberIP(subscriberIP);
                } else {
                    cbSubscriber.setSubscriberIP(request.getParam("remotappserverip"));
                }
                String alsIP = SCNDistributionManager.getServer(cbSubscriber.getSCNRkey());

                if (!subscribersMap.containsKey(alsIP)) {
                    subscribersMap.put(alsIP, new ArrayList<CallBackSubscriber>());
                }

                subscribersMap.get(alsIP).add(cbSubscriber);

                // Stats are written only for subscribers owned by this server, so each subscriber
                // is counted once, on its owner, even though every server that receives the list
                // parses all of it.
                if (!alsIP.equals(SCNDistributionManager.getServerIp())) {
                    continue;
                }

                if ("register".equals(opr)) {
                    StatsDB.addData("scn_subscriber_info",cbSubscriber.getAPIName(), cbSubscriber.getPrd(),
                    		cbSubscriber.getCategory(), cbSubscriber.getListener(), "Register", DC.getServertype(), DC.getCluster(), cbSubscriber.getSubscriberIP(), 1);
                }
                else {
                    StatsDB.addData("scn_subscriber_info",cbSubscriber.getAPIName(), cbSubscriber.getPrd(),
                    		cbSubscriber.getCategory(), cbSubscriber.getListener(), "UNRegister", DC.getServertype(), DC.getCluster(), cbSubscriber.getSubscriberIP(), 1);
                }

            }

            // Only the server that received the request first forwards it, and the forwarded
            // header stops further hops. Example: A is owned locally, B by X and C by Y, so X and
            // Y each get one copy of the full list and each acts only on its own group.
            if (!Boolean.parseBoolean(request.getHeader("x-req-scn-forwarded"))) {
                for (String alsIP : subscribersMap.keySet()) {
                    if (!alsIP.equals(SCNDistributionManager.getServerIp())) {

                        WCPRequest req = new WCPRequest("scn/registerservicecb");
                        // The whole original payload is sent, not just that server's group,
                        // because the receiver regroups it and keeps only what it owns.
                        req.addParam("cbsubscriber", request.getParam("cbsubscriber"));
                        req.addParam("remotappserverip", subscriberIP);
                        req.addHeader("x-req-scn-forwarded", "true");
                        req.addParam("opr", opr);
                        req.addParam("isredirected","true");
                        WCPDispatcher.sendRequest("scn-isc", alsIP, req, null);
                    }
                }
            }

            // When no subscriber in the list maps to this server, no local state changes.
            if (subscribersMap.get(SCNDistributionManager.getServerIp()) != null) {
                if ("register".equals(opr)) {
                    RegisterNFSubscriber.addToSubscriberRedisConnInfo(subscribersMap.get(SCNDistributionManager.getServerIp()));
                    RegisterNFSubscriber.registerToNFEngine(subscribersMap.get(SCNDistributionManager.getServerIp()));
                } else if ("unregister".equals(opr)) {
                    RegisterNFSubscriber.removeFromSubscriberRedisConnInfo(subscribersMap.get(SCNDistributionManager.getServerIp()));
                    RegisterNFSubscriber.unregisterFromNFEngine(subscribersMap.get(SCNDistributionManager.getServerIp()));
                }
            }

            // Reported even if some NF engine calls failed, because the helpers below log those
            // errors and keep going.
            response.setResponseData("success");
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error processing register nf request data = " + request.getReqAsData(), e);
            response.setResponseData("failure");
            response.setResponseCode(500);
        } finally {
            // Runs on both the success and failure paths, so the caller always gets a reply.
            response.sendResponse();
        }
    }

    public static void addToSubscriberRedisConnInfo(List<CallBackSubscriber> subscriberList) {
        for (CallBackSubscriber subscriber : subscriberList) {        
            SCNSubscriberInfo.addSubscriberDetails(subscriber);
        }
    }
    
    public static void removeFromSubscriberRedisConnInfo(List<CallBackSubscriber> subscriberList) {
        for (CallBackSubscriber subscriber : subscriberList) {        
            SCNSubscriberInfo.removeSubscriberDetails(subscriber);
        }
    }

    /**
     * Each subscriber is tried on its own: a failure is logged and the loop moves on, so the
     * result is true in every case.
     */
    public static boolean registerToNFEngine(List<CallBackSubscriber> subscribersList) {

        for (CallBackSubscriber currentSubscriber : subscribersList) {
            try {
                SCNExecutorService.registerIP(currentSubscriber);
            } catch (Exception e) {
                logger.log(Level.SEVERE, "SUBREG --> Error while adding to NF Engine "+ currentSubscriber.toString(), e);
            }
        }

        return true;
    }

    /**
     * Same pattern as registerToNFEngine: each removal is tried separately, errors are logged, and
     * true is returned.
     */
    public static boolean unregisterFromNFEngine(List<CallBackSubscriber> subscribersList) {

        for (CallBackSubscriber currentSubscriber : subscribersList) {
            try {
                SCNExecutorService.removeIP(currentSubscriber);
            } catch (Exception e) {
                logger.log(Level.SEVERE, "SUBREG --> Error while adding to NF Engine "+ currentSubscriber.toString(), e);
            }
        }

        return true;
    }
}
