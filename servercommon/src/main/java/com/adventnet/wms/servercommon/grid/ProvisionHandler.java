/*
 * Sets up a node's provisioning from conf/<provisionId>.properties under the server.home
 * directory, then runs the matching provisioning routine in startProvisioning. Later deprovision
 * and prepare-for-kill requests arrive through handleProvision, which decodes the map and runs the
 * work on a single-thread executor with a five-slot queue, so requests run one at a time in
 * arrival order. Subclasses supply the concrete steps, and ARManager handles active replacement.
 * initialise must succeed before startProvisioning, because it sets the type and map that
 * startProvisioning reads.
 */
package com.adventnet.wms.servercommon.grid;

import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.servercommon.dc.DCConstants;
import com.adventnet.wms.servercommon.grid.ar.ARManager;
import com.adventnet.wms.servercommon.util.FileUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class ProvisionHandler {
    
    private final Logger logger = Logger.getLogger(ProvisionHandler.class.getName());
    
    /**
     * Stays -1 when initialise has not run or provtype is missing or not an integer.
     */
    private int provisionType = -1;
    
    private boolean provStatus = false;
    
    private Map<String,String> provisionMap = null;
    
    private ThreadPoolExecutor tpexecutor = null; 
    
    /**
     * When the single worker is busy and five tasks are waiting, execute throws
     * RejectedExecutionException, which handleProvision turns into false.
     */
    private ArrayBlockingQueue<Runnable> workQueue = new ArrayBlockingQueue<>(5);
    
    public ProvisionHandler() {
        this.tpexecutor = new ThreadPoolExecutor(1, 1, 300, TimeUnit.SECONDS, workQueue);
    }
    
    /**
     * Returns false if the file cannot be read or provmap cannot be decoded; a bad provtype alone
     * is ignored.
     */
    public boolean initialise(long provisionId) {
        try {
            String serverHome = System.getProperty("server.home");
            Properties provisionProp = FileUtil.getFileAsProperties(serverHome + File.separator + "conf" + File.separator + provisionId+".properties");
            this.provStatus = Boolean.parseBoolean((String) provisionProp.get("status"));
            
            try {
                this.provisionType = Integer.parseInt((String) provisionProp.get("provtype"));
            } catch (Exception e) {
            }

            // The provisioning map is decoded only when status is true; otherwise an empty map is
            // used, so getProvMap is not null after a successful call.
            if(provStatus) {
                this.provisionMap = (Map<String, String>) HttpDataWraper.getObject((String) provisionProp.get("provmap"));
            }
            else {
                this.provisionMap = new HashMap();
                logger.info("NS--> Provisioning map is not set as status is false. ");
            }
            
            logger.info("NS--> Successfully initialised ProvisionHandler. ");
            return true;
        }
        catch(Exception e) {
            logger.log(Level.SEVERE, "NSERR--> Error while initialising ProvisionHandler. \n", e);
            return false;
        }
    }
    
    public int getProvType() {
        return this.provisionType;
    }
    
    public Map<String,String> getProvMap() {
        return this.provisionMap;
    }
    
    /**
     * Returns false for an unknown type or any exception; otherwise returns whatever the chosen
     * routine returns.
     */
    public boolean startProvisioning() {
        boolean status = false;
        try {
            logger.info("AR-->" + this.provisionType);
            if(this.provisionType == DCConstants.PROV_NEW) {
                status = provisionAsNewNode(this.provisionMap);
            } else if(this.provisionType == DCConstants.PROV_WARM) {
                status = provisionWarmly(this.provisionMap);
            } else if(this.provisionType == DCConstants.PROV_UPGRADE) {
                status = provisionAsUpgrade(this.provisionMap);
            } else if(this.provisionType == DCConstants.PROV_REPLACE_ACTIVE) {
                // Active replacement here goes to ARManager in SERVER_MODE_REPLACEMENT mode, not
                // to provisionAsReplaceActive.
                status = ARManager.startActiveReplacement(ARManager.SERVER_MODE_REPLACEMENT, this.provisionMap);
            } else if(this.provisionType == DCConstants.PROV_REPLACE_FAILED) {
               status = provisionAsReplaceFailure(this.provisionMap);
            } else {
                logger.info("NS--> Invalid provision type: "+this.provisionType);
            }
        }
        catch(Exception e) {
            logger.log(Level.SEVERE, "NS--> Error inside start Provisioning method. provisionType="+this.provisionType, e);
        }
        return status;
    }
    
    public abstract boolean provisionAsNewNode(Map<String,String> provMap);
    
    public abstract boolean provisionAsReplaceActive(Map<String,String> provMap);

    public abstract boolean provisionAsReplaceFailure(Map<String,String> provMap);

    public abstract boolean provisionWarmly(Map<String,String> provMap);
    
    public abstract boolean provisionAsUpgrade(Map<String,String> provMap);
    
    public abstract void deprovisionInEvictMode(Map<String,String> provMap);
    
    public abstract void prepareFor(Map<String,String> provMap);
    
    /**
     * Empty by default; subclasses may override it.
     */
    public void prepareForForceKill(Map<String,String> provMap) {

    }
    
    /**
     * A true result means only that the map decoded and the task was queued; whatever the queued
     * work returns is not reported back to the caller.
     */
    public boolean handleProvision(int opr, int type, String provisionMap) throws Exception {
        logger.info("NS_DEBUG--> provMap " + provisionMap + " type " + type);
        try {
            Map<String,String> provMap = (Map<String, String>) HttpDataWraper.getObject(provisionMap);
            tpexecutor.execute(new Runnable() {
                @Override
                public void run() {
                
                    logger.info("NS_DEBUG--> Inside handleProvision Thread; provMap = " + provMap + " opr="+opr);
                    // Operation and type pairs other than those handled here are queued but do
                    // nothing when they run.
                    if(opr == DCConstants.DEPROVISION) {
                        if(type == DCConstants.DEPROV_ACTIVE) {
                            try {
                                ARManager.startActiveReplacement(ARManager.SERVER_MODE_REPLACED, provMap);
                            } catch(Exception e) {
                                logger.log(Level.SEVERE, "NS--> Error while starting Active Replacement provMap="+provMap, e);
                            }
                        }
                        else if(type == DCConstants.EVICT) {
                            deprovisionInEvictMode(provMap);
                        }
                    }
                    else if(opr == DCConstants.PREPAREFORKILL) {
                        // For an upgrade, ARManager.waitTillARComplete is called with a ten-second
                        // limit before prepareFor runs.
                        if("upgrade".equals(provMap.get("opr"))) {
                            ARManager.waitTillARComplete(10, TimeUnit.SECONDS);
                        }
                        prepareFor(provMap);
                    }
                }
            });
            return true;
        }
        catch(Exception e) {
            logger.log(Level.SEVERE, "NSERR--> Error inside handleProvision type="+type+" provisionMap="+provisionMap, e);
            return false;
        }
    }
}
