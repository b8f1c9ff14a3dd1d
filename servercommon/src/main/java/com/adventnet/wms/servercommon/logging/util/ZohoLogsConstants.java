/*
 * Names the log type and the two custom field keys used for event request ids.
 */
package com.adventnet.wms.servercommon.logging.util;

public class ZohoLogsConstants {
    public static final String LOGTYPE = "application";
    
    public static final String C_EVENT_REQID = "_c_event_reqid";
    public static final String C_EVENT_REQID_FOR_CHAIN = "_c_event_reqid_chain";
}
