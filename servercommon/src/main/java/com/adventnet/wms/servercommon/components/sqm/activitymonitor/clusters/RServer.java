/*
 * Declares activity monitors for two R server clusters, Main and DevMain, each passing its own
 * cluster code and class to the ActivityMonitor base. Both carry a MultiDCChatOperations enum with
 * identical constants, codes 1 to 5 and module code 1, so the two monitors differ only in the
 * cluster code they are built with.
 */
package com.adventnet.wms.servercommon.components.sqm.activitymonitor.clusters;

import com.adventnet.wms.servercommon.components.sqm.activitymonitor.ActivityMonitor;
import com.adventnet.wms.servercommon.components.sqm.activitymonitor.ActivityMonitorConstants;

public class RServer {

    public static class Main extends ActivityMonitor{

        /**
         * Every ServerModules should have their separate ActivityMonitor
         */
        public Main(){
            // Pass the cluster code and the monitor class
            super(ActivityMonitorConstants.Clusters.RSERVER_MAIN.getClusterCode(), Main.class);
        }

        /**
         * Sub-module codes 1 to 5 follow declaration order; the module code is the static
         * MODULE_CODE shared by all constants, not a per-constant value.
         */
        public enum MultiDCChatOperations {
            CREATE_CHAT(1,"MultiDC Chats Created"),
            SEND_CHAT_MSG(2,"Messages Sent in MultiDC Chats"),
            EDIT_CHAT_MSG(3,"Messages Edited in MultiDC Chats"),
            SEND_ADDL_MSG(4,"Reactions Sent in MultiDC Chats"),
            DELETE_CHAT_MSG(5,"Messages deleted in MultiDC Chats");

            private final int subModuleCode;
            private final String subModuleName;
            private static final String MODULE_NAME = "MultiDCChatOperations";
            private static final int MODULE_CODE = 1;

            MultiDCChatOperations(int subModuleCode, String subModuleName){
                this.subModuleCode = subModuleCode;
                this.subModuleName = subModuleName;
            }
        }
    }

    public static class DevMain extends ActivityMonitor{

        public DevMain(){
            super(ActivityMonitorConstants.Clusters.RSERVER_DEVMAIN.getClusterCode(), DevMain.class);
        }

        /**
         * A separate type from Main.MultiDCChatOperations despite the same names and codes, so a
         * constant added or changed in one enum does not appear in the other.
         */
        public enum MultiDCChatOperations {
            CREATE_CHAT(1,"MultiDC Chats Created"),
            SEND_CHAT_MSG(2,"Messages Sent in MultiDC Chats"),
            EDIT_CHAT_MSG(3,"Messages Edited in MultiDC Chats"),
            SEND_ADDL_MSG(4,"Reactions Sent in MultiDC Chats"),
            DELETE_CHAT_MSG(5,"Messages deleted in MultiDC Chats");

            private final int subModuleCode;
            private final String subModuleName;
            private static final String MODULE_NAME = "MultiDCChatOperations";
            private static final int MODULE_CODE = 1;

            MultiDCChatOperations(int subModuleCode, String subModuleName){
                this.subModuleCode = subModuleCode;
                this.subModuleName = subModuleName;
            }
        }
    }
}
