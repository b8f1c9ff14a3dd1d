/*
 * Declares the activity monitor for the RTCP server's main cluster, giving the ActivityMonitor
 * base its cluster code and class, with a single Function module whose constants name the counted
 * handlers and tasks.
 */
package com.adventnet.wms.servercommon.components.sqm.activitymonitor.clusters;

import com.adventnet.wms.servercommon.components.sqm.activitymonitor.ActivityMonitor;
import com.adventnet.wms.servercommon.components.sqm.activitymonitor.ActivityMonitorConstants;

public class RTCPServer {

    public static class Main extends ActivityMonitor{

        public Main(){
            // Pass the cluster code and the monitor class
            super(ActivityMonitorConstants.Clusters.RTCPSERVER_MAIN.getClusterCode(), Main.class);
        }

        /**
         * A single module with code 1; sub-module codes 1 to 7 match declaration order, and each
         * is paired with the label that describes that counter.
         */
        public enum Function {
            ZVPMEDIA_EVENT_HANDLER(1,"Zvpmedia event handler"),
            RTCPLATFORM_EVENT_HANDLER(2,"Rtcplatform event handler"),
            SQM_NOTIFIER(3,"Send confernce data to SQM after end"),
            INTERNAL_REQ_FORWARDING(4,"Internal Rtcpserver IP Allocation"),
            RTCP_LOGGER(5, "Record Conference Events in RTCPLogger"),
            GET_CONFERENCE_CACHE(6, "Get conference cache"),
            GET_USER_CACHE(7, "Get user cache");

            private static final String MODULE_NAME = "Function";
            private static final int MODULE_CODE = 1;
            private final int subModuleCode;
            private final String subModuleName;

            Function(int subModuleCode, String subModuleName){
                this.subModuleCode = subModuleCode;
                this.subModuleName = subModuleName;
            }
        }
    }
}
