/*
 * Dispatches a bundle operation request, given as a string map, to one of four abstract operations
 * that subclasses implement: load, unload, shut down all, or list. handleBundleEvent checks the
 * request first and returns false for a missing operation, a missing bundle name on load or
 * unload, or an unknown operation. Otherwise it returns the subclass's result, except for list,
 * whose table is only logged and which returns true.
 */
package com.adventnet.wms.servercommon.grid;

import com.adventnet.wms.common.CommonUtil;
import com.adventnet.wms.common.HttpDataWraper;

import java.util.Hashtable;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class BundleOprHandler
{
    private static final Logger LOGGER = Logger.getLogger(BundleOprHandler.class.getName());
    public final static String LOAD = "load";//No i18n
    public final static String UNLOAD = "unload";//No i18n
    public final static String BUNDLE_OPR = "bundleopr";//No i18n
    public final static String BUNDLE_NAME = "bundlename";//No i18n
    public final static String OPERATION_TYPE = "operationtype";//No i18n
    public final static String SHUTDOWN_ALL = "shutdownall";//No i18n
    public final static String LIST_BUNDLES = "list";
    
    public boolean handleBundleEvent(Map<String, String> params)
    {
        String bundleOpr = params.get(BUNDLE_OPR);
        String bundleName = params.get(BUNDLE_NAME);
        String operationType = params.get(OPERATION_TYPE);
        if(CommonUtil.isEmpty(bundleOpr))
        {
            LOGGER.severe("BUNDLE_OPR --> [EMPTY][" + BUNDLE_OPR + "]");
            return false;
        }
        // Only load and unload need a bundle name. shutdownall and list run without one, and
        // operationType is passed on unchecked.
        if((UNLOAD.equals(bundleOpr) || LOAD.equals(bundleOpr)) && CommonUtil.isEmpty(bundleName))
        {
            LOGGER.severe("BUNDLE_OPR --> [EMPTY][" + BUNDLE_NAME + "][must present inorder to perform load/unload" + "]");//No i18n
            return false;
        }
        // Matching is exact and case-sensitive, so a value such as Load reaches the default branch
        // and returns false.
        switch (bundleOpr)
        {
        case LOAD:
            return loadBundle(bundleName, operationType);
        case UNLOAD:
            return unLoadBundle(bundleName, operationType);
        case SHUTDOWN_ALL:
            return shutdownAllBundles(operationType);
        case LIST_BUNDLES:
        {
            Hashtable<String, Object> bundleList = listBundles();
            LOGGER.info("BUNDLE_OPR --> [BundleList : " + HttpDataWraper.getString(bundleList) +"]");
            return true;
        }
        default:
            LOGGER.log(Level.SEVERE, "BUNDLE_OPR --> [Unknown " + BUNDLE_OPR + " : {0}]", bundleOpr);
            return false;
        }
    }
    
    public abstract boolean loadBundle(String bundleName, String operationType);
    public abstract boolean unLoadBundle(String bundleName, String operationType);
    public abstract boolean shutdownAllBundles(String operationType);
    public abstract Hashtable<String, Object> listBundles();
}
