/*
 * Declares the activity monitor for the PN server's main cluster. Its constructor hands the
 * ActivityMonitorConstants cluster code and its own class to the ActivityMonitor base, and its
 * nested enums list the counters that can be recorded. Each enum is one module with a module name
 * and code, and each constant is a sub-module with its own code and label.
 */
package com.adventnet.wms.servercommon.components.sqm.activitymonitor.clusters;

import com.adventnet.wms.servercommon.components.sqm.activitymonitor.ActivityMonitor;
import com.adventnet.wms.servercommon.components.sqm.activitymonitor.ActivityMonitorConstants;

public class PNServer {

    /**
     * Every ServerModules should have their separate ActivityMonitor
     */
    public static class Main extends ActivityMonitor{

        public Main(){
            // Pass the cluster code and the monitor class
            super(ActivityMonitorConstants.Clusters.PNSERVER_MAIN.getClusterCode(), Main.class);
        }

        /**
         * Sub-module codes are set explicitly, so they skip 5 and 8 to 15 here and stay fixed if
         * constants are reordered, while ordinal() would change.
         */
        public enum Operation {
            ZOHO_REGISTRATION(1,"Zoho App New Registered Devices Count"),
            ZOHO_UNREGISTRATION(2,"Unregistered Device Count"),
            ADD_ACCOUNT(3,"Add Account Operation Count"),
            REMOVE_ACCOUNT(4,"Remove Account Operation Count"),
            SDK_REGISTRATION(6,"SDK App New Registered Devices Count"),
            SDK_UNREGISTRATION(7,"SDK Unregistered Devices Count"),
            PORTAL_UPDATION(16,"MPN Portal Updation");

            private static final String MODULE_NAME = "Operation";
            private static final int MODULE_CODE = 1;
            private final int subModuleCode;
            private final String subModuleName;

            Operation(int subModuleCode, String subModuleName){
                this.subModuleCode = subModuleCode;
                this.subModuleName = subModuleName;
            }
        }

        /**
         * Codes run from 8 to 19 without 12 and do not follow declaration order (15 comes before
         * 13 and 14). None of them clashes with an Operation code in this class.
         */
        public enum Notification {
            ZOHO_NOTIFICATION_HITS(8, "Zoho Notification Hits"),
            IOS_DELIVERY(9, "IOS Notifications Delivered"),
            AND_DELIVERY(10, "AND Notifications Delivered"),
            WIN_DELIVERY(11, "WIN Notification Delivered"),
            SDK_NOTIFICATION_HITS(15, "SDK Notification Hits"),
            SDK_IOS_DELIVERY(13, "SDK IOS Notifications Delivered"),
            SDK_AND_DELIVERY(14, "SDK AND Notification Delivered"),
            DROP_ON_NODEVICE(17, "Drop On No Devices For Users"),
            SDK_DROP_ON_NODEVICE(18, "SDK Drop On No Devices For Users"),
            OTHER_DELIVERY(19, "Other Delivery Issues");

            private static final String MODULE_NAME = "Notification";
            private static final int MODULE_CODE = 2;
            private final int subModuleCode;
            private final String subModuleName;

            Notification(int subModuleCode, String subModuleName){
                this.subModuleCode = subModuleCode;
                this.subModuleName = subModuleName;
            }
        }
    }
}
