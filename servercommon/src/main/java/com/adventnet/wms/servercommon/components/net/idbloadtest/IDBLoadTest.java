/*
 * Runs an on-demand load test over a dedicated WCP connection pool and reports progress for each
 * batch. getInfo calls init lazily. Once the dispatcher and session manager are up, init creates
 * the shared status table, registers the servlet, builds the pool and attaches the message and
 * callback listeners. An operation from the allowed set starts an IDBLoadTestProducer thread under
 * a fresh batch id. A status query instead reads the IDBPayloadStatus entries in the static table,
 * which getMap also hands to the listener classes. Every answer is a Hashtable of display strings,
 * nested per batch.
 */
package com.adventnet.wms.servercommon.components.net.idbloadtest;

import com.adventnet.wms.common.CommonUtil;
import com.adventnet.wms.servercommon.components.net.WCPConnPoolConfig;
import com.adventnet.wms.servercommon.components.net.WCPDispatcher;
import com.adventnet.wms.servercommon.components.net.WCPSessionManager;
import com.adventnet.wms.servercommon.components.net.servlet.WCPServletMapper;
import com.adventnet.wms.servercommon.dc.DC;
import com.adventnet.wms.servercommon.runtime.WmsRuntime;
import com.adventnet.wms.servercommon.util.WMSUtil;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

public class IDBLoadTest extends WmsRuntime {
    private static final Logger LOGGER = Logger.getLogger(IDBLoadTest.class.getName());
    /**
     * Name of the WCP pool that init creates and that each producer thread is given.
     */
    private static String poolName = "idb-load-test-pool";
    /**
     * Set only after the whole setup in init succeeds, so a premature or failed attempt is retried
     * on the next call.
     */
    private static boolean isInit = false;
    /**
     * Operations that start a load run; null until an instance has been constructed, and each new
     * instance replaces it with a fresh set.
     */
    private static HashSet<String> oprVal = null;
    /**
     * Maps batch id to IDBPayloadStatus; created in init and shared with the listener through
     * getMap.
     */
    private static Hashtable<String, IDBPayloadStatus> status;

    public IDBLoadTest() {
        oprVal = new HashSet<>();
        oprVal.add("status");
        oprVal.add("data");
        oprVal.add("req");
        oprVal.add("timeddata");
        oprVal.add("timedreq");

    }

    /**
     * Synchronized so that concurrent getInfo calls set up the pool and listeners once.
     * WCPDispatcher and WCPSessionManager must both report initialised; otherwise it logs a
     * warning and returns false without changing state. Any exception during setup is logged and
     * leaves isInit false.
     */
    public static synchronized boolean init() {
        if (!isInit) {

            if (WCPDispatcher.isInitialised() && WCPSessionManager.isInitialised()) {
                try {
                    // The table must exist before the listener is constructed below, because
                    // IDBLoadTestListener copies getMap into a static field when its class is
                    // initialised.
                    status = new Hashtable<>();
                    WCPServletMapper.addServlet("idbloadtestservlet", "com.adventnet.wms.servercommon.components.net.idbloadtest.IDBLoadTestServlet");
                    // The context name set here is the same one both listeners are registered
                    // under below; changing it in one place but not the others would separate the
                    // pool from its listeners.
                    com.adventnet.wms.servercommon.components.net.WCPConnPoolConfig conf = new WCPConnPoolConfig(poolName, DC.getServertype(), DC.getServertype(), DC.getCluster()).setContext("idb-load-test-context");
                    WCPDispatcher.createWCPConnPool(conf);
                    WCPSessionManager.registerListener("idb-load-test-context", new IDBLoadTestListener());
                    WCPSessionManager.registerCBListener("idb-load-test-context", new IDBLoadTestCBListener());
                    LOGGER.info("SH --> idb-load-test-pool successfully created");
                    isInit = true;
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "SH --> Exception in initializing listener", e);
                }
            } else {
                LOGGER.warning("SH --> WCPDispatcher and WCPSessionManager not initialized");
            }
        }
        return isInit;
    }

    /**
     * Reads "operation" and "batchid" from params as Strings. Every outcome, including setup
     * failure and bad input, comes back as a key/value entry in the returned table. Any exception
     * is logged, and whatever entries were put so far are still returned.
     */
    @Override
    public Hashtable getInfo(Hashtable params) {

        Hashtable<String, Object> resultMap = new Hashtable<>();
        try {
            String opr = (String) params.get("operation");

            // init is retried on each call until it succeeds, so the first status or load request
            // is what sets the component up.
            if (init() == false) {
                resultMap.put("Not able to initialize", "check if WCPDispatcher and WCPSessionManager are initialized");
            } else {
                // Status is reported for the "status" operation, or when neither an operation nor a batch id is given
                if ("status".equalsIgnoreCase(opr) || (opr == null && CommonUtil.isEmpty((String) params.get("batchid")))) {
                    // With a non-empty batch id, a detailed report is built for that one batch; an
                    // unknown id yields only the "invalid batchid" entry.
                    if (params.containsKey("batchid") && !CommonUtil.isEmpty((String) params.get("batchid"))) {
                        String batchId = (String) params.get("batchid");
                        IDBPayloadStatus st = status.get(batchId);
                        if (st == null) {
                            resultMap.put("invalid batchid", "Pls check the batchid you have entered.");
                        } else {
                            Hashtable<String, String> batchDetails = new Hashtable<>();
                            // capitalize turns a type such as "data" into "Data" for use in the
                            // labels.
                            String type = capitalize(st.getType());
                            // A batch with some data sent and none received is reported as an
                            // outgoing round trip to the destination cluster. Every other
                            // combination, including all zeros, uses the response-side labels.
                            if ((st.getDataSent() != 0) && (st.getDataReceived() == 0)) {
                                if (st.isEnded()) {
                                    batchDetails.put("Total RTT", WMSUtil.HumanReadable.getDuration(st.getTotalTime(), true));
                                    // "_order" holds a JSON-style array giving the display order
                                    // of the labels. Each name in it must match a key put into
                                    // batchDetails exactly, including the capitalized type.
                                    batchDetails.put("_order", "[\"Start Time\",\"Destination Cluster\",\"No. of " + type + " Sent\",\"Per. of " + type + " Sent\",\"Response Received\",\"Error Received\",\"Per. of " + type + " Loss\",\"Total RTT\"]");
                                } else {
                                    batchDetails.put("RTT (Not received fully)", WMSUtil.HumanReadable.getDuration(st.getTotalTime(), true));
                                    batchDetails.put("_order", "[\"Start Time\",\"Destination Cluster\",\"No. of " + type + " Sent\",\"Per. of " + type + " Sent\",\"Response Received\",\"Error Received\",\"Per. of " + type + " Loss\",\"RTT (Not received fully)\"]");
                                }
                                batchDetails.put("No. of " + type + " Sent", String.valueOf(st.getDataSent()));
                                // The value is 100 minus what calcPercentange returns for the sent
                                // count against the batch count.
                                batchDetails.put("Per. of " + type + " Sent", String.valueOf((100.0 - (st.calcPercentange(st.getDataSent(), st.getCount())))) + "%");
                                batchDetails.put("Response Received", String.valueOf(st.getResponseReceived()));
                                batchDetails.put("Error Received", String.valueOf(st.getErrorReceived()));
                                batchDetails.put("Per. of " + type + " Loss", String.valueOf(st.getResponseReceivedPercentageLoss()) + "%");
                                batchDetails.put("Destination Cluster", st.getCluster());

                            } else {
                                if (st.isEnded()) {
                                    batchDetails.put("Total Forward Time", WMSUtil.HumanReadable.getDuration(st.getTotalTime(), true));
                                    batchDetails.put("_order", "[\"Start Time\",\"No. of Response Sent\",\"Per. of Response Sent\",\"" + type + " Received\",\"Error Received\",\"Per. of " + type + " Loss\",\"Total Forward Time\"]");
                                } else {
                                    batchDetails.put("Forward time (Not received fully)", WMSUtil.HumanReadable.getDuration(st.getTotalTime(), true));
                                    batchDetails.put("_order", "[\"Start Time\",\"No. of Response Sent\",\"Per. of Response Sent\",\"" + type + " Received\",\"Error Received\",\"Per. of " + type + " Loss\",\"Forward time (Not received fully)\"]");
                                }
                                batchDetails.put("No. of Response Sent", String.valueOf(st.getResponseSent()));
                                batchDetails.put("Per. of Response Sent", String.valueOf((100.0 - (st.calcPercentange(st.getResponseSent(), st.getCount())))) + "%");
                                batchDetails.put(type + " Received", String.valueOf(st.getDataReceived()));
                                batchDetails.put("Error Received", String.valueOf(st.getErrorReceived()));
                                batchDetails.put("Per. of " + type + " Loss", String.valueOf(st.getDataReceivedPercentageLoss()) + "%");

                            }
                            batchDetails.put("Start Time", WMSUtil.HumanReadable.getTime(st.getStartTime()));
                            // The detailed report is keyed by the batch's DC, not by its batch id.
                            resultMap.put(st.getDC(), batchDetails);
                        }
                    } else {
                        // Without a batch id, every tracked batch is summarised and keyed by its
                        // id. Times are shown as raw numbers, and a totalTime of -1 is reported as
                        // in progress.
                        Set<String> ids = status.keySet();
                        for (Iterator<String> it = ids.iterator(); it.hasNext();) {
                            String batchId = it.next();
                            IDBPayloadStatus st = status.get(batchId);
                            Hashtable<String, String> batchDetails = new Hashtable<>();
                            batchDetails.put("count", String.valueOf(st.getCount()));
                            batchDetails.put("start time", WMSUtil.HumanReadable.getTime(st.getStartTime()));

                            if ((st.getDataSent() != 0) && (st.getDataReceived() == 0)) {
                                if (st.getTotalTime() != -1) {
                                    batchDetails.put("Total round trip time", String.valueOf(st.getTotalTime()));
                                } else {
                                    batchDetails.put("Request is", "in progress");
                                }
                                batchDetails.put("Destination DC", st.getDC());
                                batchDetails.put("Destination Cluster", st.getCluster());
                            } else {
                                if (st.getTotalTime() != -1) {
                                    batchDetails.put("total forward time", String.valueOf(st.getTotalTime()));
                                } else {
                                    batchDetails.put("Request is", "in progress");
                                }
                                // In this branch the stored DC and cluster are labelled as the
                                // source; for entries created by IDBLoadTestListener they come
                                // from the payload's origin fields.
                                batchDetails.put("Source DC", st.getDC());
                                batchDetails.put("Source Cluster", st.getCluster());
                            }
                            batchDetails.put("Type", st.getType());
                            resultMap.put(batchId, batchDetails);
                        }
                    }
                } else if (oprVal.contains(opr)) {
                    // Each run gets a fresh random UUID as its batch id. The producer runs on its
                    // own thread, so this call returns at once with only the id, and progress is
                    // read later through the status operation.
                    String batchID = UUID.randomUUID().toString();
                    new Thread(new IDBLoadTestProducer(params, 1, poolName, batchID)).start();
                    resultMap.put("Request has been started. Check with batch id : ", batchID);
                } else {
                    resultMap.put("Invalid opr", "Check with 'man idbloadtest'");
                }
            }

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "SH --> ERROR", e);
        }
        return resultMap;
    }

    /**
     * Upper-cases the first character. For null or an empty string the substring call throws; the
     * exception is ignored and the input is returned unchanged.
     */
    private static String capitalize(String str) {
        String retStr = str;
        try {
            retStr = str.substring(0, 1).toUpperCase() + str.substring(1);
        } catch (Exception e) {
        }
        return retStr;
    }

    /**
     * Gives the listener classes the same table that getInfo reads; it stays null until init has
     * run.
     */
    public static Hashtable<String, IDBPayloadStatus> getMap() {
        return status;
    }
}
