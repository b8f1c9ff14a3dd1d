/*
 * Records per-method hit counts and durations in StatsDB through addBCIData, tagged with the DC
 * cluster. Server hits carry the build label; component hits carry the repository name and a
 * ComponentsBlogRuntime value chosen by repository. Both methods catch any exception and log it at
 * SEVERE, so callers never see a failure.
 */
package com.adventnet.wms.servercommon.instrumentation;

import com.adventnet.wms.servercommon.blog.ComponentsBlogRuntime;
import com.adventnet.wms.servercommon.dc.DC;
import com.adventnet.wms.servercommon.stats.influx.StatsDB;

import java.util.logging.Level;
import java.util.logging.Logger;

public class MethodCallStatsCounter {

    private static final Logger LOGGER = Logger.getLogger(MethodCallStatsCounter.class.getName());

    public static void addServerHitsStats(String component, String className, String methodName, String lineNumber, int hits, long duration, int count) {
        try {
            StatsDB.addBCIData("bci_server_hits", DC.getCluster(), DC.getBLogValue("BuildLabel"), component, className, methodName, lineNumber, hits, duration, count);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "SH --> Error while adding stats.", e); //No I18N
        }
    }

    public static void addComponentHitsStats(String repo, String component, String className, String methodName, String lineNumber, int hits, long duration, int count) {
        try {
            String blogValue = null;
            // The repository name is matched ignoring case: servercommon reads slot 0, common slot
            // 1, awsframework slot 2; any other name leaves the value null, and a null repo throws
            // a NullPointerException that the catch below logs.
            if (repo.equalsIgnoreCase("servercommon")) {
                blogValue = ComponentsBlogRuntime.getBlog(0);
            } else if (repo.equalsIgnoreCase("common")) {
                blogValue = ComponentsBlogRuntime.getBlog(1);
            } else if (repo.equalsIgnoreCase("awsframework")) {
                blogValue = ComponentsBlogRuntime.getBlog(2);
            }
            StatsDB.addBCIData("bci_component_hits", DC.getCluster(), repo, blogValue, component, className, methodName, lineNumber, hits, duration, count);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "SH --> Error while adding stats.", e); //No I18N
        }
    }
}
