/*
 * Declares the activity-monitor cluster for the media server: the nested Main monitor registers
 * under the ZVPMEDIASERVER_MAIN cluster code, and its four enums list the activities it tracks.
 * Each enum is one module with its own name and a module code from 1 to 4. Each constant is a
 * submodule carrying a display name and a code that restarts at 1 inside every enum.
 */
package com.adventnet.wms.servercommon.components.sqm.activitymonitor.clusters;

import com.adventnet.wms.servercommon.components.sqm.activitymonitor.ActivityMonitor;
import com.adventnet.wms.servercommon.components.sqm.activitymonitor.ActivityMonitorConstants;

public class ZVPMediaServer 
{
    public static class Main extends ActivityMonitor
    {
        public Main()
        {
            // Main.class is passed rather than getClass(), so a subclass of Main would still be
            // reported to the ActivityMonitor base under this class.
            super(ActivityMonitorConstants.Clusters.ZVPMEDIASERVER_MAIN.getClusterCode(), Main.class );
        }
        public  enum ConferenceHandler
        {

            /**
             * Codes here run 1 to 5 in declaration order, and a new constant needs a code not
             * already used in this enum; the same numbers recur in the other enums, which differ
             * only by their MODULE_CODE.
             */
            MEDIA_SERVER_EXCEPTIONS("Media Exception",1),
            INITIATE_CONFERENCE_HANDLER("Initiate Conference",2),
            JOIN_CONFERENCE_HANDLER("Join Conference",3),
            LEAVE_CONFERENCE_HANDLER("Leave Conference",4),
            END_CONFERENCE_HANDLER("End Conference",5);
            private final int subModuleCode;
            private final String subModuleName;

            /**
             * Both module fields are static, so every constant of the enum shares them and they
             * describe the module as a whole, here module 1.
             */
            private static final String MODULE_NAME="Conference Monitor";
            private static final int MODULE_CODE=1;

            /**
             * The name comes first and the code second, the reverse of the order the fields are
             * declared in above.
             */
            ConferenceHandler(String subModuleName, int subModuleCode ) {
                this.subModuleCode = subModuleCode;
                this.subModuleName = subModuleName;
            }

        }


        public enum RecordingHandler
        {
            START_RECORDING("Start Recording",1),
            /**
             * START_CALLBACK_SENT and STOP_CALLBACK_SENT also exist in StreamingHandler; because
             * they live in separate enums they are distinct constants with their own names and
             * module codes.
             */
            START_CALLBACK_SENT("Start Recording Callback Sent",2),
            STOP_RECORDING("Stop Recording",3),
            STOP_CALLBACK_SENT("Stop Recording Callback Sent",4),
            RECORDING_DETAILS("Recording Details",5),
            TRANSFER_MEDIA("Transfer Media",6);

            private final int subModuleCode;
            private final String subModuleName;
            private static final String MODULE_NAME = "Recording Monitor";
            private static final int MODULE_CODE = 2;

            RecordingHandler(String subModuleName, int subModuleCode) {
                this.subModuleCode = subModuleCode;
                this.subModuleName = subModuleName;
            }
        }

        public enum StreamingHandler
        {
            START_STREAMING("Start Streaming",1),
            START_CALLBACK_SENT("Start Streaming Callback Sent",2),
            STOP_STREAMING("Stop Streaming",3),
            STOP_CALLBACK_SENT("Stop Streaming Callback Sent",4),
            STREAM_ENABLED("Stream Enabled",5),
            STREAM_CREATION("Stream Creation",6);

            private final int subModuleCode;
            private final String subModuleName;
            private static final String MODULE_NAME = "Streaming Monitor";
            private static final int MODULE_CODE = 3;

            StreamingHandler(String subModuleName, int subModuleCode) {
                this.subModuleCode = subModuleCode;
                this.subModuleName = subModuleName;
            }
        }
        public enum RTCPClientStatsHandler
        {
            FORM_RTCP_CLIENTSTATS_DATA("Form ClientStats",1),
            SEND_DATA_TO_RTCPSERVER("Send Data To RTCPServer",2);

            private final int subModuleCode;
            private final String subModuleName;

            private static final String MODULE_NAME = "RTCPClient Stats Monitor";
            /**
             * Each enum's MODULE_CODE differs from the others', running 1 to 4 in declaration
             * order across the four enums.
             */
            private static final int MODULE_CODE = 4;

            RTCPClientStatsHandler(String subModuleName, int subModuleCode) {
                this.subModuleCode = subModuleCode;
                this.subModuleName = subModuleName;
            }
        }


    }
}
