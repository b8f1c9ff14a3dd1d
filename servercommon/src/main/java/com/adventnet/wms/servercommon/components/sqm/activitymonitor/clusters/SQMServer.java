/*
 * Declares the activity monitors for the SQM server's Main and ZVP clusters, each constructor
 * passing its cluster code and class to the ActivityMonitor base. Main groups its counters into
 * four modules with module codes 1 to 4, and ZVP holds one call-analysis module with code 1.
 * Module names here contain spaces, and sub-module codes are unique only inside one enum.
 */
package com.adventnet.wms.servercommon.components.sqm.activitymonitor.clusters;

import com.adventnet.wms.servercommon.components.sqm.activitymonitor.ActivityMonitor;
import com.adventnet.wms.servercommon.components.sqm.activitymonitor.ActivityMonitorConstants;

public class SQMServer {

    public static class Main extends ActivityMonitor{

        public Main(){
            // Pass the cluster code and the monitor class
            super(ActivityMonitorConstants.Clusters.SQMSERVER_MAIN.getClusterCode(), Main.class);
        }

        /**
         * Codes 1 to 12 follow declaration order; DELETE_OLDER_FILES shares its constant name with
         * two other modules but has code 12 here.
         */
        public enum AnomalyDetection{
            CACHE_BUILDER(1,"Cache Builder"),
            GRPBY_CACHE_BUILDER(2,"GroupBy cache Builder"),
            CACHE_UPDATER(3,"Cache Updater"),
            GRPBY_CACHE_UPDATER(4,"GroupBy Cache Updater"),
            SEASONAL_AD(5,"Seasonal Detection"),
            GRPBY_SEASONAL_AD(6,"GroupBy Seasonal Detection"),
            THRESHOLD_AD(7,"Threshold Detection"),
            GRPBY_THRESHOLD_AD(8,"GroupBy Threshold Detection"),
            TAG_DIG_ALERT(9, "Tag Based Dig"),
            REDIRECT_DIG_ALERT(10, "Redirect Based Dig"),
            EVENT_NOTIFIER(11, "Event notification"),
            DELETE_OLDER_FILES(12, "Delete older AD data files");

            /**
             * Unlike the single-word names in other clusters, this name has spaces and differs
             * from the enum's type name.
             */
            private static final String MODULE_NAME = "Anomaly Detection";
            private static final int MODULE_CODE = 1;
            private final int subModuleCode;
            private final String subModuleName;

            AnomalyDetection(int subModuleCode, String subModuleName){
                this.subModuleCode = subModuleCode;
                this.subModuleName = subModuleName;
            }
        }

        /**
         * Codes jump from 9 to 21, so 10 to 20 are unassigned in this module.
         */
        public enum GlobalSessionRecorder {
            ON_MESSAGE(1, "onMessage event received"),
            IP_FROM_IP2LOCATOR(2, "Get data from IPLocation"),
            IP_FROM_IP2LOCATOR_ERROR(3, "Error - Get data from IPLocation"),
            IP_FROM_ROCKS_DB(4, "Get data from RocksDB"),
            WRITE_IN_FILE(5, "Write IP data in file"),
            READ_FROM_FILE(6, "Read IP data from file"),
            SYNC_WITH_SERVER(7, "Sync data with server"),
            REQUEST_TO_SERVER(8, "Request missing data with server"),
            DELETE_OLDER_FILES(9, "Delete older NA data files"),
            CHECK_SESSION_DROP(21, "Check Session drop"),
            ANALYSE_SESSION_DROP(22, "Analyse Session drop"),
            NOTIFY_SESSION_DROP(23, "Notify Session drop");

            private static final String MODULE_NAME = "Global Session Recorder";
            private static final int MODULE_CODE = 2;
            private final int subModuleCode;
            private final String subModuleName;

            GlobalSessionRecorder(int subModuleCode, String subModuleName){
                this.subModuleCode = subModuleCode;
                this.subModuleName = subModuleName;
            }
        }

        /**
         * Its four constants repeat the names, codes and labels of the first four
         * GlobalSessionRecorder entries; only the enum type and MODULE_CODE 3 tell them apart.
         */
        public enum GlobalFunctionUsageRecorder {
            ON_MESSAGE(1, "onMessage event received"),
            IP_FROM_IP2LOCATOR(2, "Get data from IPLocation"),
            IP_FROM_IP2LOCATOR_ERROR(3, "Error - Get data from IPLocation"),
            IP_FROM_ROCKS_DB(4, "Get data from RocksDB");

            private static final String MODULE_NAME = "Global Function Usage Recorder";
            private static final int MODULE_CODE = 3;
            private final int subModuleCode;
            private final String subModuleName;

            GlobalFunctionUsageRecorder(int subModuleCode, String subModuleName){
                this.subModuleCode = subModuleCode;
                this.subModuleName = subModuleName;
            }
        }

        /**
         * DELETE_OLDER_FILES has code 4 here and a different label from the constants of that name
         * in the other two modules.
         */
        public enum QosUsageExporter {
            STORE_IN_FILE(1, "Store QoS Usage data in files"),
            NOTIFY_TO_ADMIN(2, "Notified admin to export data"),
            EXPORTED_DATA(3, "Export Usage data files to Admin"),
            DELETE_OLDER_FILES(4, "Delete older files");

            private static final String MODULE_NAME = "QoS Usage Exporter";
            private static final int MODULE_CODE = 4;
            private final int subModuleCode;
            private final String subModuleName;

            QosUsageExporter(int subModuleCode, String subModuleName){
                this.subModuleCode = subModuleCode;
                this.subModuleName = subModuleName;
            }
        }
    }

    /**
     * A second monitor in the same server class, constructed with a different cluster code than
     * Main.
     */
    public static class ZVP extends ActivityMonitor{

        public ZVP(){
            super(ActivityMonitorConstants.Clusters.SQMSERVER_ZVP.getClusterCode(), ZVP.class);
        }

        /**
         * Module code 1 is also used by Main.AnomalyDetection, though the two belong to different
         * monitor classes; sub-module codes 1 to 6 follow declaration order.
         */
        public enum CallAnalyser{
            ON_SERVLET(1,"onServlet event received"),
            DIRECT_CALL(2,"Direct Call"),
            CONFERENCE_CALL(3,"Conference Call"),
            BROADCAST_CALL(4,"Broadcast Call"),
            STREAMING_CALL(5,"Streaming Call"),
            UNIFIED_SDP_CALL(6,"UnifiedSDP Call");

            private static final String MODULE_NAME = "Call Analyser";
            private static final int MODULE_CODE = 1;
            private final int subModuleCode;
            private final String subModuleName;

            CallAnalyser(int subModuleCode, String subModuleName){
                this.subModuleCode = subModuleCode;
                this.subModuleName = subModuleName;
            }
        }
    }
}
