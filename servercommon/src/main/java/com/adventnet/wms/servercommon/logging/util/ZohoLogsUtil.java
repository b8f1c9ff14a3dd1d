/*
 * Adds and removes an event's "reqid" as custom fields on the LogClientThreadLocal context, under
 * the "application" log type. Every method returns at once unless enableCustomFields has set the
 * shared static flag. Each set method pairs with its own remove method. The plain and chain
 * variants use separate field keys, so both can be present at the same time.
 */
package com.adventnet.wms.servercommon.logging.util;

import com.adventnet.wms.common.CommonUtil;
import com.adventnet.wms.common.WmsEvent;
import com.zoho.logs.logclient.LogClientThreadLocal;

public class ZohoLogsUtil {

    /**
     * Starts false, so nothing is added until enableCustomFields runs. The remove methods check it
     * too, so turning it off between a set and its remove leaves the field in place.
     */
    private static boolean isCustomFieldsEnabled = Boolean.FALSE;

    public static void enableCustomFields() {
        ZohoLogsUtil.isCustomFieldsEnabled = Boolean.TRUE;
    }

    public static void disableCustomFields() {
        ZohoLogsUtil.isCustomFieldsEnabled = Boolean.FALSE;
    }

    public static void setEventReqId(WmsEvent event) {
        if (!isCustomFieldsEnabled) {
            return;
        }
        // A reqid that CommonUtil.isEmpty reports empty adds nothing and leaves any earlier field
        // value as it was.
        String reqid = event.getDataAsString("reqid");
        if (!CommonUtil.isEmpty(reqid)) {
            LogClientThreadLocal.addCustomField(ZohoLogsConstants.LOGTYPE, ZohoLogsConstants.C_EVENT_REQID, reqid);
        }
    }

    public static void removeEventReqId() {
        if (!isCustomFieldsEnabled) {
            return;
        }
        LogClientThreadLocal.removeCustomField(ZohoLogsConstants.LOGTYPE, ZohoLogsConstants.C_EVENT_REQID);
    }

    public static void setEventReqIdForChainedTask(WmsEvent event) {
        if (!isCustomFieldsEnabled) {
            return;
        }
        String reqid = event.getDataAsString("reqid");
        if (!CommonUtil.isEmpty(reqid)) {
            LogClientThreadLocal.addCustomField(ZohoLogsConstants.LOGTYPE, ZohoLogsConstants.C_EVENT_REQID_FOR_CHAIN, reqid);
        }
    }

    public static void removeEventReqIdFromChainedTask() {
        if (!isCustomFieldsEnabled) {
            return;
        }
        LogClientThreadLocal.removeCustomField(ZohoLogsConstants.LOGTYPE, ZohoLogsConstants.C_EVENT_REQID_FOR_CHAIN);
    }

}
