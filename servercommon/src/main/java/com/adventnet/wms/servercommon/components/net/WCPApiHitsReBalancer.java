/*
 * Sends control packets that move API connections to other servers, and reports whether every send
 * succeeded. A details map that holds a "hits" key is read as remote IP → (redirect IP → control
 * type), and each pair gets one packet through WCPSessionManager.sendControlDataToApi. Any other
 * map is read as JSON of redirect IP → session count, and that many connections are taken from
 * WCPSessionManager by a running index and sent a REDIRECT. Each send records a "success" or
 * "failed" row in StatsDB. An error outside a single send is logged and rethrown.
 */
package com.adventnet.wms.servercommon.components.net;

import com.adventnet.wms.common.CommonUtil;
import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.servercommon.components.net.util.WCPConstants;
import com.adventnet.wms.servercommon.dc.DC;
import com.adventnet.wms.servercommon.grid.AbsAutoReBalancer;
import com.adventnet.wms.servercommon.stats.influx.StatsDB;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class WCPApiHitsReBalancer extends AbsAutoReBalancer {
    
    private static final Logger LOGGER = Logger.getLogger(WCPApiHitsReBalancer.class.getName());
    public static final String CONTEXT = "wcpapi";
    public static final String CONTEXT_ROUTER = "router";

    @Override
    public boolean rebalanceContext(Map<String, Object> rebalanceDetails, String context) throws Exception 
    {
        // Starts true and becomes false only when a send throws, so an empty map or a target with
        // zero sessions returns true.
        boolean sendControlPacketResult=true;

        if(rebalanceDetails.containsKey("hits"))
        {
            
            try {
            
                // The marker key is removed from the caller's own map, so the loop below sees only
                // remote-IP keys.
                rebalanceDetails.remove("hits");
                
            LOGGER.info("WMSAPI Hits rebalancer--> " + rebalanceDetails+ " for context : " + context);
            
                for(String remoteIp: rebalanceDetails.keySet()) {
                    
                    // This is an unchecked cast. A value that is not a Hashtable throws
                    // ClassCastException, which the outer catch logs and rethrows, and the
                    // remaining remote IPs are skipped.
                    Hashtable<String, Integer> redirectIpContolType=(Hashtable<String, Integer>)rebalanceDetails.get(remoteIp);

                    for(String redirectIp:redirectIpContolType.keySet()){
                        int controlType = redirectIpContolType.get(redirectIp).intValue();
                        // A new header is built for each pair, so one redirect target never
                        // carries over into the next packet.
                        Hashtable<String, String> header = new Hashtable<String, String>();
                        header.put("redirectip", redirectIp);
                        header.put("x-wcp-isarb-control-packet","true");
                        // A failure here is logged and counted as "failed", and the loop moves on
                        // to the next redirect IP instead of ending the call.
                        try{
                            WCPSessionManager.sendControlDataToApi(WCPSessionManager.getApiName(remoteIp), remoteIp, controlType,header);
                            StatsDB.addData("wcpapirebalancer", DC.getCluster(),
                                redirectIp, WCPSessionManager.getApiName(remoteIp),
                                WCPSessionManager.getPrd(remoteIp), remoteIp,
                                "success", 1);
                            LOGGER.info("WMSAPI Hits rebalance source="+WCPSessionManager.getApiName(remoteIp)+" remoteIp="+remoteIp+" poolName="+WCPSessionManager.getPoolName(remoteIp)+" controlType="+WCPConstants.CONTROL.getName(controlType));
                            
                        }catch(Exception e){
                            LOGGER.log(Level.SEVERE, "ARB HITS-->Exception while sending control packet to remoteip :"+remoteIp+" source="+WCPSessionManager.getApiName(remoteIp)+" for context : " + context + " controlType="+WCPConstants.CONTROL.getName(controlType), e);
                            StatsDB.addData("wcpapirebalancer", DC.getCluster(),
                                redirectIp, WCPSessionManager.getApiName(remoteIp),
                                WCPSessionManager.getPrd(remoteIp), remoteIp,
                                "failed", 1);
                            sendControlPacketResult=false;
                        }
                    }
                }

            }catch(Exception e){
                LOGGER.log(Level.SEVERE, "ARB HITS-->Exception in rebalanceContext : " + context, e);
                throw e;
            }

        }else{
            
            try {
                
            LOGGER.info("WMSAPI Session rebalancer--> " + rebalanceDetails+ " for context : " + context);
            
            // The map is turned into a string and parsed as JSON. getLong throws on a value that
            // is not numeric, which ends the whole call through the catch below.
            JSONObject rebalanceData=new JSONObject(HttpDataWraper.getString(rebalanceDetails));
            int remoteIndex=0;

             for (Iterator<String> keys = rebalanceData.keys(); keys.hasNext();) {
                String redirectip=keys.next(); 
                long sessions=rebalanceData.getLong(redirectip);
                // Remote IPs are taken by an index shared across redirect IPs, so each target
                // gets connections not already chosen for an earlier target.
                for(int counter=0;counter<sessions;counter++){
                    Hashtable<String,String> header =new Hashtable<String,String>();
                    header.put("redirectip",redirectip);
                    // The index is incremented before the empty check, so the next redirect IP
                    // resumes after the slot that came back empty. For example, with counts A:2
                    // and B:3, A takes indices 0 and 1 and B takes 2, 3 and 4.
                    String remoteip=WCPSessionManager.getRemoteip(remoteIndex++);
                    // An empty remote IP ends only the current redirect IP's loop. Later redirect
                    // IPs still try the next indices.
                    if(CommonUtil.isEmpty(remoteip)){
                        break;
                    }
                    try{
                    // Unlike the hits branch, this send goes on the router context with a fixed
                    // REDIRECT control and the "api" argument.
                    WCPSessionManager.sendControlData(WCPApiHitsReBalancer.CONTEXT_ROUTER,remoteip,WCPConstants.CONTROL.REDIRECT,header,"api");
                    StatsDB.addData("wcpapirebalancer", DC.getCluster(),
                            redirectip, WCPSessionManager.getApiName(remoteip),
                            WCPSessionManager.getPrd(remoteip), remoteip,
                            "success", 1);
                     LOGGER.info("WMSAPI Session rebalance source="+WCPSessionManager.getApiName(remoteip)+" remoteIp="+remoteip+" poolName="+WCPSessionManager.getPoolName(remoteip));
                    }catch(Exception e){
                        // A failed redirect does not stop the loop, so later sessions are still
                        // moved.
                        sendControlPacketResult=false;
                     LOGGER.log(Level.SEVERE, "ARB SESSION-->Exception while sending control packet to remoteip :"+remoteip+" for context : " + context, e);
                     StatsDB.addData("wcpapirebalancer", DC.getCluster(),
                            redirectip, WCPSessionManager.getApiName(remoteip),
                            WCPSessionManager.getPrd(remoteip), remoteip,
                            "failed", 1);
                    }
                }
                
            }

        }catch(Exception e){
            LOGGER.log(Level.SEVERE, "ARB SESSION-->Exception while sending control packet for context : " + context, e);
            throw e;

        }

    }

    // This is reached only when nothing was rethrown. It is false if at least one send failed.
    return sendControlPacketResult;
    }

}
