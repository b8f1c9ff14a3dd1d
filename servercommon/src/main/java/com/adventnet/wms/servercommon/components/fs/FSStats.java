/*
 * Records file-system operation metrics in the stats database: two key definitions are registered
 * when the class loads, then the addStats overloads write either a file size or an operation count
 * with its elapsed time. A static flag gates each write, so nothing is recorded until enableStats
 * has run; initialisation turns the flag on unless an exception is thrown first. Failures while
 * writing are logged and swallowed, so metrics never break the calling operation.
 */
package com.adventnet.wms.servercommon.components.fs;

import com.adventnet.wms.servercommon.dc.DC;
import com.adventnet.wms.servercommon.stats.influx.StatsDB;
import com.adventnet.wms.servercommon.stats.influx.conf.StatsConf;

import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FSStats {

    private static Logger logger = Logger.getLogger(FSStats.class.getName());
    private static boolean fsStats = false;
    private static boolean initStats = false;
    /**
     * Read once at class load and sent as the server tag of each operation record.
     */
    private static final String SERVER = DC.getServertype();

    static {
        initiaizeFSStats();
    }

    /**
     * Returns true only if this call changed the flag; a second call in a row returns false.
     */
    public static boolean disableStats() {
        if (fsStats) {
            fsStats = false;
            return true;
        }
        return false;
    }

    public static boolean enableStats() {
        if (!fsStats) {
            fsStats = true;
            return true;
        }
        return false;
    }

    public static void initiaizeFSStats() {

        if (!initStats) {
            try {
                Hashtable<String, String> fsStats = new Hashtable<>();
                fsStats.put("fs_monitoring_data", "[[\"qos\",\"qos_fs\",\"\",\"fs_total_data\",false],[\"server\",\"type\",\"opr\",\"status\"],[],[\"count\",\"exectime\"]]");
                fsStats.put("fs_monitoring_filesize", "[[\"qos\",\"qos_fs\",\"\",\"file_size_monitor\",false,true,1,,,,,3],[\"type\"],[],[\"sizerange\"]]");
                // StatsDB is initialised only when the key definitions load, but stats are still
                // enabled below if nothing throws.
                if (StatsConf.loadStatsKeyDef((fsStats))) {
                    StatsDB.initialize();
                    logger.log(Level.INFO, "AK-->[EXCEPTION][FS] Influx Stats Initialized!! for FS");
                }
                FSStats.enableStats();
            } catch (Exception e) {
                logger.log(Level.SEVERE, "AK-->[EXCEPTION][FS] Error initializing Influx for FS ", e);
            }
        }

    }

    public static void addStats(String type, long size) {
        if (fsStats) {
            try {
                StatsDB.addData("fs_monitoring_filesize", type, size);
            } catch (Exception e) {
                logger.log(Level.INFO, "AK-->[EXCEPTION][FS] in addstats " + e.getMessage(), e);
            }
        }
    }

    /**
     * Counts one operation with its elapsed time; a startTime taken 250 ms earlier records an
     * exectime of 250.
     */
    public static void addStats(String type, String operation, String status, long startTime) {
        if (fsStats) {
            try {
                StatsDB.addData("fs_monitoring_data", SERVER, type, operation, status, 1, System.currentTimeMillis() - startTime);
            } catch (Exception e) {
                logger.log(Level.INFO, "AK-->[EXCEPTION][FS] in addstats " + e.getMessage(), e);
            }
        }
    }
}
