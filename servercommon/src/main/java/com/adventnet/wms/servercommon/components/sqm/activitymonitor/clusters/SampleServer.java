/*
 * Shows how a server declares activity monitors and records counts. Each nested ActivityMonitor
 * subclass passes a cluster code and its own class to the base, and its nested enums are the
 * modules whose constants are counted. ServerSideImpl shows the call order: construct a monitor,
 * call initialise, then pass enum constants to the static ActivityMonitor.recordActivity.
 */
package com.adventnet.wms.servercommon.components.sqm.activitymonitor.clusters;

import com.adventnet.wms.servercommon.components.sqm.activitymonitor.ActivityMonitor;
import com.adventnet.wms.servercommon.components.sqm.activitymonitor.ActivityMonitorConstants;

public class SampleServer {

    /**
     * Every ServerModules should have their separate ActivityMonitor
     * For Example -> SampleModule All the Info regarding Sample Module is recorded here.
     *
     * - Each Module should have its own group
     */
    public static class Main extends ActivityMonitor {

        /**
         * Main.class is handed over with the cluster code, tying this subclass to the
         * SAMPLESERVER_MAIN entry.
         */
        public Main() {
            super(ActivityMonitorConstants.Clusters.SAMPLESERVER_MAIN.getClusterCode(), Main.class);
        }

        /**
         * Every module enum here has the same shape: a static MODULE_NAME and MODULE_CODE, plus a
         * subModuleCode and subModuleName set by the constructor for each constant.
         */
        public enum SampleModule1 {

            SUB_MODULE_1(1,"Submodule 1 purpose"),
            SUB_MODULE_2(2,"Submodule 2 purpose"),
            SUB_MODULE_3(3,"Submodule 3 purpose");

            private static final String MODULE_NAME = "Sample Module 1 (Easy for Duplicating)";
            private static final int MODULE_CODE = 1;
            private final int subModuleCode;
            private final String subModuleName;

            SampleModule1(int subModuleCode, String subModuleName){
                this.subModuleCode = subModuleCode;
                this.subModuleName = subModuleName;
            }
        }

        /**
         * Told apart from SampleModule1 by MODULE_CODE 2, even though its sub-module codes 1 and 2
         * overlap SampleModule1's.
         */
        public enum SampleModule2 {

            SUB_MODULE_1(1,"Submodule 1 purpose"),
            SUB_MODULE_2(2,"Submodule 2 purpose");

            private static final String MODULE_NAME = "Sample Module 2 (Easy for Duplicating)";
            private static final int MODULE_CODE = 2;
            private final int subModuleCode;
            private final String subModuleName;

            SampleModule2(int subModuleCode, String subModuleName){
                this.subModuleCode = subModuleCode;
                this.subModuleName = subModuleName;
            }
        }
    }

    /**
     * Project based monitoring can also be achieved by following this approach
     */
    public static class Pre extends ActivityMonitor {

        /**
         * Built with the SAMPLESERVER_PRE cluster code, so Pre and Main are two monitors declared
         * under one server class.
         */
        public Pre() {
            super(ActivityMonitorConstants.Clusters.SAMPLESERVER_PRE.getClusterCode(), Pre.class);
        }

        /**
         * Has the same name and module code as Main.SampleModule1 but is a distinct type with five
         * sub-modules, declared under Pre.
         */
        public enum SampleModule1 {

            SUB_MODULE_1(1,"Submodule 1 purpose"),
            SUB_MODULE_2(2,"Submodule 2 purpose"),
            SUB_MODULE_3(3,"Submodule 3 purpose"),
            SUB_MODULE_4(4,"Submodule 4 purpose"),
            SUB_MODULE_5(5,"Submodule 5 purpose");

            private static final String MODULE_NAME = "Sample Module 1 (Easy for Duplicating)";
            private static final int MODULE_CODE = 1;
            private final int subModuleCode;
            private final String subModuleName;

            SampleModule1(int subModuleCode, String subModuleName){
                this.subModuleCode = subModuleCode;
                this.subModuleName = subModuleName;
            }
        }
    }

    /**
     * Sample usage in the server side implementation
     */
    private void ServerSideImpl() {

        // For Each Server this should be initialised first
        Main sampleServerMain = new Main();
        sampleServerMain.initialise(true, false);

        // Any Activity can be recorded like this
        ActivityMonitor.recordActivity(Main.SampleModule1.SUB_MODULE_1);
        ActivityMonitor.recordActivity(Main.SampleModule1.SUB_MODULE_2);
        // recordActivity is static and receives only the constant, so this entry and
        // Main.SampleModule1.SUB_MODULE_2, both with code 2, differ only by their enum type and
        // module code.
        ActivityMonitor.recordActivity(Main.SampleModule2.SUB_MODULE_2);

        Pre sampleServerPre = new Pre();
        // Pre is initialised with the same arguments as Main before any of its constants are
        // recorded.
        sampleServerPre.initialise(true, false);

        ActivityMonitor.recordActivity(Pre.SampleModule1.SUB_MODULE_1);
        ActivityMonitor.recordActivity(Pre.SampleModule1.SUB_MODULE_2);

    }
}
