/*
 * Static front end to a versioned file store. A save streams the bytes into DFS, stores the
 * resulting WFD descriptor as a row in WFSFileMappingCF, and then trims older versions of the same
 * path beyond a version limit. Each row is keyed by storage, entity, folder, source path and a
 * time UUID. Load, read, existence and size calls go the other way: they fetch the mapping row,
 * parse it back into a WFD and, where bytes are needed, pass DFS the scope, block, name,
 * encryption and compression recorded in it. Deletes either remove the DFS file and the row at
 * once, or copy the WFD into WFSAtticCF and then drop the row. Many overloads fill omitted
 * arguments from private defaults and funnel into one core method per operation, and every
 * operation reports sizes, timings and error codes to WFSStats and StatsDB.
 */
package com.adventnet.wms.servercommon.wfs;

import com.adventnet.wms.servercommon.components.constants.ComponentConstants;
import com.adventnet.wms.servercommon.dc.DC;
import com.adventnet.wms.servercommon.stats.influx.StatsDB;
import com.adventnet.wms.servercommon.stats.influx.conf.StatsConf;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * Every member is static. The private defaults below are never reassigned in this class, so each
 * overload that omits an argument always passes the same value for it.
 */
public class WFS {

    private static Logger logger = Logger.getLogger(WFS.class.getName());

    /**
     * Used with matches(), so the whole dfsFilePath must consist of letters, digits, underscores
     * or hyphens. A name such as "a_b-1" passes and "a/b" fails. The core save only logs a failing
     * name and still writes it.
     */
    private static Pattern pattern = Pattern.compile("[A-Za-z0-9_-]*$");

    /**
     * Format number stamped into each WFD that save builds, unless the eleven-argument save is
     * called directly with another value.
     */
    private static int version = 2;

    /**
     * Default compression flag for overloads without isCompress. The flag is stored in the WFD so
     * that load and read pass the same flag back to DFS.
     */
    private static boolean isCompress = false;

    /**
     * Any value of zero or below makes save use WFSConfManager.getVersionCount(), so -1 means the
     * configured limit applies.
     */
    private static int versionCount = -1;

    /**
     * Null grid id handed to DFS.write by every overload that takes no gridID argument.
     */
    private static String gridID = null;

    /**
     * Null here makes the core save build a DFS name from storage, entity, folder and the new time
     * UUID.
     */
    private static String dfsFilePath = null;

    /**
     * Brings up configuration, Cassandra access, DFS and cleanup in that order, and returns false
     * at the first one that reports failure, so later ones are not started. Stats setup runs
     * before all of them, and its failure does not stop the rest. Any Exception also gives false,
     * while an Error is logged and then rethrown to the caller.
     */
    public static boolean initialize() {
        try {
            initInfluxStatsConf();

            if (!WFSConfManager.initialize()) {
                logger.log(Level.SEVERE, "WFSERR--> WFS confManager not initialized");
                return false;
            }

            if (!WFSCassandraManager.initialize()) {
                logger.log(Level.SEVERE, "WFSERR--> WFS cassandra manager not initialized");
                return false;
            }

            if (!DFS.initialize()) {
                logger.log(Level.SEVERE, "WFSERR--> DFS not initialized");
                return false;
            }

            if (!WFSCleanupManager.initialize()) {
                logger.log(Level.SEVERE, "WFSERR--> WFSCleanup not initialized");
                return false;
            }

            logger.log(Level.INFO, "WFS--> WFS initialized Successfully");
            return true;
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "WFSERR--> WFS not initialized Ex:{0}", ex);
            return false;
        } catch (Error er) {
            logger.log(Level.SEVERE, "WFSERR--> WFS not initialized Ex:{0}", er);
            throw er;
        }
    }

    /**
     * Registers three metric definitions with StatsConf and starts StatsDB only when they load.
     * WFSStats.enableStats runs whenever no exception comes first, even if loading returns false.
     * Any exception here is logged and recorded as an error code and is not passed on, so
     * initialize goes on regardless.
     */
    private static void initInfluxStatsConf() {
        try {
            Hashtable<String, String> statsDefs = new Hashtable<>();
            statsDefs.put("wfs_overall_data", "[[\"qos\",\"qos_wfs\",\"\",\"wfs_overall_data\",false],[\"servertype\",\"storage\",\"foldername\",\"opr\",\"type\"],[],[\"count\",\"timetaken\"]]");
            statsDefs.put("wfs_monitoring_error", "[[\"qos\",\"qos_wfs\",\"\",\"wfs_monitoring_error\",false],[\"error_type\",\"servertype\",\"cluster\"],[],[\"count\"]]");
            statsDefs.put("wfsfilesize", "[[\"qos\",\"qos_wfs\",\"\",\"qos_wfs_sizemetric\",false,true,\"1024\"],[\"storage\",\"foldername\",\"type\",\"opr\"],[],[\"objsize\"]]");
            if (StatsConf.loadStatsKeyDef(statsDefs)) {
                StatsDB.initialize();
                logger.log(Level.INFO, "WFS--> Influx Stats Initialized!!");
            }
            WFSStats.enableStats();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "WFS--> Error initializing Influx ", e);
            StatsDB.recordError(ComponentConstants.WFS_ENUM.getModuleCode(),
                    ComponentConstants.WFS_ENUM.WFS_INFLUXSTATS_NOTINITIALIZE.getErrorCode(), 1L);
        }
    }

    /* WFS save methods */
    public static WFD save(String storage, String folderName, String entityID, String sourcePath, String gridID, InputStream fis, long size, int versionCount, String dfsFilePath) throws Exception {
        // Stream overloads like this one take the version and compression from the class defaults,
        // and let any exception from the core save reach the caller.
        return WFS.save(storage, folderName, entityID, sourcePath, gridID, fis, size, versionCount, dfsFilePath, WFS.version, WFS.isCompress);
    }

    /**
     * Same as above, but the DFS name is generated from storage, entity, folder and time UUID.
     */
    public static WFD save(String storage, String folderName, String entityID, String sourcePath, String gridID, InputStream fis, long size, int versionCount) throws Exception {
        return WFS.save(storage, folderName, entityID, sourcePath, gridID, fis, size, versionCount, WFS.dfsFilePath, WFS.version, WFS.isCompress);
    }

    /**
     * Uses the default grid id and version count, so old versions are trimmed to the configured
     * limit.
     */
    public static WFD save(String storage, String folderName, String entityID, String sourcePath, InputStream fis, long size, String dfsFilePath) throws Exception {
        return WFS.save(storage, folderName, entityID, sourcePath, WFS.gridID, fis, size, WFS.versionCount, dfsFilePath, WFS.version, WFS.isCompress);
    }

    /**
     * Caller supplies the grid id; the version limit and DFS name fall back to defaults.
     */
    public static WFD save(String storage, String folderName, String entityID, String sourcePath, String gridID, InputStream fis, long size) throws Exception {
        return WFS.save(storage, folderName, entityID, sourcePath, gridID, fis, size, WFS.versionCount, WFS.dfsFilePath, WFS.version, WFS.isCompress);
    }

    /**
     * The fewest-argument stream form: every optional setting comes from the class defaults.
     */
    public static WFD save(String storage, String folderName, String entityID, String sourcePath, InputStream fis, long size) throws Exception {
        return WFS.save(storage, folderName, entityID, sourcePath, WFS.gridID, fis, size, WFS.versionCount, WFS.dfsFilePath, WFS.version, WFS.isCompress);
    }

    /**
     * Path overloads open the file themselves, pass file.length() as the size and close the stream
     * once the core save returns. Any failure yields null instead of an exception. That covers a
     * missing file, a DFS or mapping error, and a null path, since new FileInputStream(null)
     * throws NullPointerException.
     */
    public static WFD save(String storage, String folderName, String entityID, String sourcePath, String gridID, String localFilePath, int versionCount) {
        File file = null;
        if (localFilePath != null) {
            file = new File(localFilePath);
        }
        // The try-with-resources closes the stream even when the core save throws, and the catch
        // then turns that throw into null.
        try (FileInputStream fis = new FileInputStream(file)) {
            return WFS.save(storage, folderName, entityID, sourcePath, gridID, fis, file.length(), versionCount, WFS.dfsFilePath, WFS.version, WFS.isCompress);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Same pattern, using the default grid id and a caller-chosen version limit.
     */
    public static WFD save(String storage, String folderName, String entityID, String sourcePath, String localFilePath, int versionCount) {
        File file = null;
        if (localFilePath != null) {
            file = new File(localFilePath);
        }
        try (FileInputStream fis = new FileInputStream(file)) {
            return WFS.save(storage, folderName, entityID, sourcePath, WFS.gridID, fis, file.length(), versionCount, WFS.dfsFilePath, WFS.version, WFS.isCompress);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Same pattern, with the configured version limit.
     */
    public static WFD save(String storage, String folderName, String entityID, String sourcePath, String gridID, String localFilePath) {
        File file = null;
        if (localFilePath != null) {
            file = new File(localFilePath);
        }
        try (FileInputStream fis = new FileInputStream(file)) {
            return WFS.save(storage, folderName, entityID, sourcePath, gridID, fis, file.length(), WFS.versionCount, WFS.dfsFilePath, WFS.version, WFS.isCompress);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Same pattern with every optional setting defaulted.
     */
    public static WFD save(String storage, String folderName, String entityID, String sourcePath, String localFilePath) {
        File file = null;
        if (localFilePath != null) {
            file = new File(localFilePath);
        }
        try (FileInputStream fis = new FileInputStream(file)) {
            return WFS.save(storage, folderName, entityID, sourcePath, WFS.gridID, fis, file.length(), WFS.versionCount, WFS.dfsFilePath, WFS.version, WFS.isCompress);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * File overloads differ from the path ones only in taking the File directly. A null File still
     * ends in null through the caught exception.
     */
    public static WFD save(String storage, String folderName, String entityID, String sourcePath, File file) {
        try (FileInputStream fis = new FileInputStream(file)) {
            return WFS.save(storage, folderName, entityID, sourcePath, WFS.gridID, fis, file.length(), WFS.versionCount, WFS.dfsFilePath, WFS.version, WFS.isCompress);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Caller-chosen version limit; a versionCount of zero or below still means the configured
     * limit.
     */
    public static WFD save(String storage, String folderName, String entityID, String sourcePath, File file, int versionCount) {
        try (FileInputStream fis = new FileInputStream(file)) {
            return WFS.save(storage, folderName, entityID, sourcePath, WFS.gridID, fis, file.length(), versionCount, WFS.dfsFilePath, WFS.version, WFS.isCompress);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Caller-chosen grid id, configured version limit.
     */
    public static WFD save(String storage, String folderName, String entityID, String sourcePath, String gridID, File file) {
        try (FileInputStream fis = new FileInputStream(file)) {
            return WFS.save(storage, folderName, entityID, sourcePath, gridID, fis, file.length(), WFS.versionCount, WFS.dfsFilePath, WFS.version, WFS.isCompress);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Caller-chosen grid id and version limit. Failures return null, as in the other File
     * overloads.
     */
    public static WFD save(String storage, String folderName, String entityID, String sourcePath, String gridID, File file, int versionCount) {
        try (FileInputStream fis = new FileInputStream(file)) {
            return WFS.save(storage, folderName, entityID, sourcePath, gridID, fis, file.length(), versionCount, WFS.dfsFilePath, WFS.version, WFS.isCompress);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Overloads with isCompress let the caller choose compression per call. The chosen flag is
     * written into the WFD so that later reads decompress the same way.
     */
    public static WFD save(String storage, String folderName, String entityID, String sourcePath, String gridID, InputStream fis, long size, int versionCount, String dfsFilePath, boolean isCompress) throws Exception {
        return WFS.save(storage, folderName, entityID, sourcePath, gridID, fis, size, versionCount, dfsFilePath, WFS.version, isCompress);
    }

    /**
     * Caller-chosen compression with the generated DFS name.
     */
    public static WFD save(String storage, String folderName, String entityID, String sourcePath, String gridID, InputStream fis, long size, int versionCount, boolean isCompress) throws Exception {
        return WFS.save(storage, folderName, entityID, sourcePath, gridID, fis, size, versionCount, WFS.dfsFilePath, WFS.version, isCompress);
    }

    /**
     * Caller-chosen compression and DFS name, with the default grid id and version limit.
     */
    public static WFD save(String storage, String folderName, String entityID, String sourcePath, InputStream fis, long size, String dfsFilePath, boolean isCompress) throws Exception {
        return WFS.save(storage, folderName, entityID, sourcePath, WFS.gridID, fis, size, WFS.versionCount, dfsFilePath, WFS.version, isCompress);
    }

    public static WFD save(String storage, String folderName, String entityID, String sourcePath, String gridID, InputStream fis, long size, boolean isCompress) throws Exception {
        return WFS.save(storage, folderName, entityID, sourcePath, gridID, fis, size, WFS.versionCount, WFS.dfsFilePath, WFS.version, isCompress);
    }

    public static WFD save(String storage, String folderName, String entityID, String sourcePath, InputStream fis, long size, boolean isCompress) throws Exception {
        return WFS.save(storage, folderName, entityID, sourcePath, WFS.gridID, fis, size, WFS.versionCount, WFS.dfsFilePath, WFS.version, isCompress);
    }

    /**
     * Same open, measure and close pattern as the path overloads above, but with caller-chosen
     * compression. Failures give null.
     */
    public static WFD save(String storage, String folderName, String entityID, String sourcePath, String gridID, String localFilePath, int versionCount, boolean isCompress) {
        File file = null;
        if (localFilePath != null) {
            file = new File(localFilePath);
        }
        try (FileInputStream fis = new FileInputStream(file)) {
            return WFS.save(storage, folderName, entityID, sourcePath, gridID, fis, file.length(), versionCount, WFS.dfsFilePath, WFS.version, isCompress);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Default grid id, caller-chosen version limit and compression.
     */
    public static WFD save(String storage, String folderName, String entityID, String sourcePath, String localFilePath, int versionCount, boolean isCompress) {
        File file = null;
        if (localFilePath != null) {
            file = new File(localFilePath);
        }
        try (FileInputStream fis = new FileInputStream(file)) {
            return WFS.save(storage, folderName, entityID, sourcePath, WFS.gridID, fis, file.length(), versionCount, WFS.dfsFilePath, WFS.version, isCompress);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Caller-chosen grid id and compression, configured version limit.
     */
    public static WFD save(String storage, String folderName, String entityID, String sourcePath, String gridID, String localFilePath, boolean isCompress) {
        File file = null;
        if (localFilePath != null) {
            file = new File(localFilePath);
        }
        try (FileInputStream fis = new FileInputStream(file)) {
            return WFS.save(storage, folderName, entityID, sourcePath, gridID, fis, file.length(), WFS.versionCount, WFS.dfsFilePath, WFS.version, isCompress);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Caller-chosen compression only; everything else comes from the defaults.
     */
    public static WFD save(String storage, String folderName, String entityID, String sourcePath, String localFilePath, boolean isCompress) {
        File file = null;
        if (localFilePath != null) {
            file = new File(localFilePath);
        }
        try (FileInputStream fis = new FileInputStream(file)) {
            return WFS.save(storage, folderName, entityID, sourcePath, WFS.gridID, fis, file.length(), WFS.versionCount, WFS.dfsFilePath, WFS.version, isCompress);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Writes the stream to DFS first, and only when DFS returns a block id does it record the
     * mapping row and trim old versions. A null block id gives a null return, a log line and the
     * WFS_BLOCKID_NULL error count. Exceptions from DFS, the mapping table or UUID parsing are not
     * caught here and reach the caller.
     */
    public static WFD save(String storage, String folderName, String entityID, String sourcePath, String gridID, InputStream fis, long size, int versionCount, String dfsFilePath, int version, boolean isCompress) throws Exception {
        String blockID = null;
        WFD fd = null;
        int versionLimit = 0;
        List result;
        Hashtable dbData;
        Random rand = new Random();
        // Picks a scope in 1..range. With a range of 8, nextInt(8) gives 0..7 and the +1 shifts it
        // to 1..8. Random.nextInt needs a positive range and otherwise throws
        // IllegalArgumentException. The scope is kept in the WFD because load, read and delete
        // must give it back to DFS.
        String scopeID = "" + (rand.nextInt(WFSConfManager.getScopeIDRange()) + 1);
        // One time UUID serves as the version key of the mapping row, as the WFD's tuuid and as
        // the tail of a generated DFS name.
        UUID tuuid = WFSUtil.getTimeUUID();
        if (dfsFilePath == null) {
            // For storage "docs", entity "42" and folder "img" this gives "docs_42_img_" followed
            // by the UUID. The UUID's hyphens pass the pattern, so the check below fails only if
            // one of the three parts holds other characters.
            dfsFilePath = storage + "_" + entityID + "_" + folderName + "_" + tuuid ;
        }
        // Only logged; the write still goes ahead with the name as given.
        if (!pattern.matcher(dfsFilePath).matches()) { //No I18N
            StringBuilder sb = new StringBuilder();
            sb.append("WFSERR--> dfsFilePath contains splCharacters, EntityID=").append(entityID).append(" dfsFilePath=").append(dfsFilePath);
            logger.log(Level.SEVERE, sb.toString()); //No I18N
        }
        // Also log-only: a name longer than 255 characters is still passed to DFS.
        if (dfsFilePath.length() > 255) {
            StringBuilder sb = new StringBuilder();
            sb.append("WFS--> dfsFilePath length greater than 255, EntityID=").append(entityID).append(" dfsFilePath=").append(dfsFilePath);
            logger.log(Level.SEVERE, sb.toString()); //No I18N
        }
        // The WFS size stat is counted before the write, so it includes failed saves. The DFS size
        // stat below counts only writes that returned a block id.
        WFSStats.addWFSFileSizeStat(storage, folderName, "WFS", "SAVE", size); //No I18N
        // The timer starts just before DFS.write. The DFS WRITE stat measures the write alone, and
        // the later WFS stat reuses this start, so it covers the write plus the mapping insert.
        long startTime = System.currentTimeMillis();
        blockID = DFS.write(scopeID, entityID, dfsFilePath, fis, gridID, isCompress);
        WFSStats.addWFSOverallStat(DC.getServertype(), storage, folderName, "DFS", "WRITE", System.currentTimeMillis() - startTime); //No I18N
        if (blockID != null) {
            WFSStats.addWFSFileSizeStat(storage, folderName, "DFS", "SAVE", size); //No I18N
            // Encryption is recorded as configured at this moment, so a later change to that
            // setting does not alter how this version is read back.
            fd = new WFD(storage, entityID, sourcePath, folderName, dfsFilePath, blockID, size, "" + tuuid, scopeID, WFSConfManager.isFileEncryptionEnabled(), isCompress, version);
            // The row holds the WFD's string form, which load, delete and the listing methods
            // parse back with new WFD(String).
            WFSFileMappingCF.insertData(storage, entityID, folderName, sourcePath, tuuid, fd.toString());
            // Turns startTime into milliseconds elapsed since just before the DFS write.
            startTime = System.currentTimeMillis() - startTime;
            // Example: versionCount 0 with a configured count of 5 gives a limit of 5, while
            // versionCount 3 gives 3.
            versionLimit = (versionCount <= 0) ? WFSConfManager.getVersionCount() : versionCount;
            // Asks for one row more than the limit, starting at the new version. If that extra row
            // comes back, there are more versions than allowed. A single row means only the new
            // version was found, which is reported below as CREATE; more rows are reported as
            // UPDATE.
            result = WFSFileMappingCF.getList(storage, entityID, folderName, sourcePath, versionLimit + 1, tuuid, null); //cleanup the older versions
            if (result.size() > 1) {
                WFSStats.addWFSOverallStat(DC.getServertype(), storage, folderName, "WFS", "UPDATE", startTime);
            } else {
                WFSStats.addWFSOverallStat(DC.getServertype(), storage, folderName, "WFS", "CREATE", startTime);
            }
            // With a limit of 3 and four rows returned, the fourth row's ctime becomes the tuuid
            // from which cleanup removes versions, in getList's order. Nothing is trimmed when
            // cleanup is disabled in configuration.
            if (WFSConfManager.isCleanupEnabled() && result.size() > versionLimit) {
                dbData = (Hashtable) result.get(result.size() - 1);
                // ctime is read as a time UUID string. UUID.fromString throws if it is missing or
                // malformed, and that exception leaves save.
                cleanup(storage, entityID, folderName, sourcePath, UUID.fromString((String) dbData.get("ctime")));
            }
        } else {
            // No exception on this path: the caller sees only the null return, while the failure
            // goes to the log and two error counters.
            logger.log(Level.INFO, "WFS--> save failed!! null blockID storage:{0}::entityID:{1}::filePath:{2}", new Object[]{storage, entityID, sourcePath}); //No I18N
            StatsDB.recordError(ComponentConstants.WFS_ENUM.getModuleCode(),
                    ComponentConstants.WFS_ENUM.WFS_BLOCKID_NULL.getErrorCode(), 1L);
            WFSStats.addErrorStats("WFS_BLOCKID_NULL"); //No I18N
        }
        return fd;
    }

    /**
     * Registers an already written WFD as a new version without touching DFS. It needs a non-null
     * block id and a true result from insertData, then reports and trims versions exactly like the
     * core save. Success returns the same WFD. Any other outcome gives null, including an
     * exception from parsing the tuuid or from the version query.
     */
    public static WFD save(WFD wfd, int versionCount) {
        int versionLimit = 0;
        List result;
        Hashtable dbData;
        // Size stat is counted even when the insert is later refused.
        WFSStats.addWFSFileSizeStat(wfd.getStorage(), wfd.getFolderName(), "WFS", "SAVE", wfd.getSize()); //No I18N
        long startTime = System.currentTimeMillis();
        try {
            // The block-id check comes first, so a WFD without one never reaches the mapping
            // table.
            if (wfd.getBlockID() != null && WFSFileMappingCF.insertData(wfd.getStorage(), wfd.getEntityID(), wfd.getFolderName(), wfd.getSourcePath(), UUID.fromString(wfd.getTuuid()), wfd.toString())) {
                WFSStats.addWFSFileSizeStat(wfd.getStorage(), wfd.getFolderName(), "DFS", "SAVE", wfd.getSize()); //No I18N
                // Elapsed time here covers only the mapping insert, since no DFS write happens on
                // this path.
                startTime = System.currentTimeMillis() - startTime;
                versionLimit = (versionCount <= 0) ? WFSConfManager.getVersionCount() : versionCount;
                result = WFSFileMappingCF.getList(wfd.getStorage(), wfd.getEntityID(), wfd.getFolderName(), wfd.getSourcePath(), versionLimit + 1, UUID.fromString(wfd.getTuuid()), null); //cleanup the older versions

                if (result.size() > 1) {
                    WFSStats.addWFSOverallStat(DC.getServertype(), wfd.getStorage(), wfd.getFolderName(), "WFS", "UPDATE", startTime);
                } else {
                    WFSStats.addWFSOverallStat(DC.getServertype(), wfd.getStorage(), wfd.getFolderName(), "WFS", "CREATE", startTime);
                }

                if (WFSConfManager.isCleanupEnabled() && result.size() > versionLimit) {
                    dbData = (Hashtable) result.get(result.size() - 1);
                    cleanup(wfd.getStorage(), wfd.getEntityID(), wfd.getFolderName(), wfd.getSourcePath(), UUID.fromString((String) dbData.get("ctime")));
                }

                return wfd;
            }
        } catch (Exception ex) {
            // Every exception is logged with the null-block-id message whatever its cause, and
            // ends in a null return.
            logger.log(Level.INFO, "WFS--> save failed!! null blockID storage:{0}::entityID:{1}::filePath:{2}", new Object[]{wfd.getStorage(), wfd.getEntityID(), wfd.getSourcePath()}); //No I18N
        }
        return null;
    }
    /*WFS save methods ends*/

 /*WFS load methods starts*/
    public static boolean load(WFD wfd, String destPath) throws FileNotFoundException {
        // Loads the exact version named by the WFD's tuuid. A null WFD or null path returns false
        // without touching storage, while an unparsable tuuid throws IllegalArgumentException to
        // the caller.
        if (wfd != null && destPath != null) {
            return WFS.load(wfd.getStorage(), wfd.getFolderName(), wfd.getEntityID(), wfd.getSourcePath(), UUID.fromString(wfd.getTuuid()), destPath);
        }
        return false;
    }

    public static boolean load(WFD wfd, File file) throws FileNotFoundException {
        if (wfd != null && file != null) {
            // Same as above, with the target File supplied by the caller.
            return WFS.load(wfd.getStorage(), wfd.getFolderName(), wfd.getEntityID(), wfd.getSourcePath(), UUID.fromString(wfd.getTuuid()), file);
        }
        return false;
    }

    /**
     * Only the WFD is null-checked; the stream goes to the core load as given.
     */
    public static boolean load(WFD wfd, FileOutputStream fos) throws FileNotFoundException {

        if (wfd != null) {
            return WFS.load(wfd.getStorage(), wfd.getFolderName(), wfd.getEntityID(), wfd.getSourcePath(), UUID.fromString(wfd.getTuuid()), fos);

        }
        return false;
    }

    public static boolean load(String storage, String folderName, String entityID, String filePath, String destPath) throws FileNotFoundException {
        // A null tuuid names no version, so which row is loaded is decided by
        // WFSFileMappingCF.getData.
        return WFS.load(storage, folderName, entityID, filePath, null, destPath);
    }

    public static boolean load(String storage, String folderName, String entityID, String filePath, UUID tuuid, String destPath) throws FileNotFoundException {
        // new File(destPath) throws NullPointerException for a null path, and that exception
        // reaches the caller.
        return WFS.load(storage, folderName, entityID, filePath, tuuid, new File(destPath));
    }

    public static boolean load(String storage, String folderName, String entityID, String filePath, File file) {
        return WFS.load(storage, folderName, entityID, filePath, null, file);
    }

    public static boolean load(String storage, String folderName, String entityID, String filePath, UUID tuuid, File file) {
        // Opening the FileOutputStream creates or truncates the file before the row is looked up,
        // and the stream is closed once the load returns. Any exception gives false with no log
        // line, including a file that cannot be opened.
        try (FileOutputStream fos = new FileOutputStream(file)) {
            return WFS.load(storage, folderName, entityID, filePath, tuuid, fos);
        } catch (Exception ex) {
        }
        return false;
    }

    public static boolean load(String storage, String folderName, String entityID, String filePath, FileOutputStream fos) {
        return WFS.load(storage, folderName, entityID, filePath, null, fos);
    }

    /**
     * Looks up the mapping row, parses its data into a WFD and has DFS write the bytes into fos,
     * using the scope, block, name, encryption and compression recorded at save time. It returns
     * true only when DFS.load reports success. A missing row gives false with no error recorded,
     * while a failed DFS load is logged and counted as WFS_LOAD_FAILURE. This method does not
     * close fos.
     */
    public static boolean load(String storage, String folderName, String entityID, String filePath, UUID tuuid, FileOutputStream fos) {

        long startTime = System.currentTimeMillis();
        Hashtable<String, String> dbData = WFSFileMappingCF.getData(storage, entityID, folderName, filePath, tuuid);
        WFD wfd = null;

        if (dbData != null && dbData.get("data") != null) {
            wfd = new WFD(dbData.get("data"));
            long dfsTime = System.currentTimeMillis();
            boolean status = false;

            // The entity id, like the other DFS arguments, comes from the stored WFD rather than
            // from the caller's arguments.
            status = DFS.load(wfd.getScopeID(), wfd.getEntityID(), wfd.getBlockID(), wfd.getDfsFilePath(), wfd.isEncrypt(), fos, wfd.isCompress());

            if (status) {
                WFSStats.addWFSFileSizeStat(storage, folderName, "DFS", "LOAD", wfd.getSize()); //No I18N
                WFSStats.addWFSFileSizeStat(storage, folderName, "WFS", "LOAD", wfd.getSize()); //No I18N
                WFSStats.addWFSOverallStat(DC.getServertype(), storage, folderName, "DFS", "LOAD", (System.currentTimeMillis() - dfsTime));
                // The WFS time runs from before the mapping lookup, so it includes the DFS time
                // reported just above.
                WFSStats.addWFSOverallStat(DC.getServertype(), storage, folderName, "WFS", "LOAD", (System.currentTimeMillis() - startTime));
                return status;
            }

            logger.log(Level.INFO, "WFS--> load failed!! status null storage:{0}::entityID:{1}::filePath:{2}", new Object[]{storage, entityID, filePath}); //No I18N
            StatsDB.recordError(ComponentConstants.WFS_ENUM.getModuleCode(),
                    ComponentConstants.WFS_ENUM.WFS_LOAD_FAILURE.getErrorCode(), 1L);
            WFSStats.addErrorStats("WFS_LOAD_FAILURE"); //No I18N
        }
        return false;
    }
    /*WFS load methods ends*/

 /*WFS delete methods begins */
    public static boolean delete(String storage, String entityID) {
        // Leaves folder and path null; which rows that matches is decided by
        // WFSFileMappingCF.getData.
        return WFS.delete(storage, entityID, null, null);
    }

    public static boolean delete(String storage, String entityID, String folderName) {
        return WFS.delete(storage, entityID, folderName, null, null);
    }

    public static boolean delete(String storage, String entityID, String folderName, String filePath) {
        return WFS.delete(storage, entityID, folderName, filePath, null);
    }

    /**
     * Removes at most one row per call. It fetches up to 10 candidate rows, or 1 when a tuuid is
     * given, and returns true as soon as one is deleted, so clearing three matching versions takes
     * three calls. Rows with a missing scope, entity, storage or folder are counted as errors and
     * skipped. A row whose removal fails lets the loop try the next one. A null storage or
     * entityID returns false before any query.
     */
    public static boolean delete(String storage, String entityID, String folderName, String filePath, UUID tuuid) {
        WFD wfd;
        Hashtable dbData;
        int limit = 10;

        if (storage == null || entityID == null) {
            return false;
        }

        if (tuuid != null) {
            limit = 1;
        }
        // The tuuid goes in as both bounds of the query.
        List<Hashtable> returnList = WFSFileMappingCF.getData(storage, entityID, folderName, filePath, limit, tuuid,tuuid);

        // A deleted row returns at once, so a batch that runs to its end removed nothing; it is
        // not queried again, since the same rows would come back forever.
        if (returnList.size() > 0) {
            for (Object object : returnList) {
                dbData = (Hashtable) object;
                if (dbData != null && dbData.get("data") != null) {
                    wfd = new WFD((String) dbData.get("data"));
                    // These four fields are needed to address DFS and the mapping row, so without
                    // them the row cannot be removed.
                    if (wfd.getScopeID() == null || wfd.getEntityID() == null || wfd.getStorage() == null || wfd.getFolderName() == null) {
                        logger.log(Level.INFO, "WFS-->delete failed!! scope id/entityID null. ScopeID:{0} storage:{1}::entityID:{2}::filePath:{3}", new Object[]{wfd.getScopeID(), storage, entityID, filePath}); //No I18N
                        StatsDB.recordError(ComponentConstants.WFS_ENUM.getModuleCode(),
                                ComponentConstants.WFS_ENUM.WFS_DELETE_SCOPEID_NULL.getErrorCode(), 1L);
                        WFSStats.addErrorStats("WFS_DELETE_FAILURE"); //No I18N
                        continue;
                    }
                    long startTime = System.currentTimeMillis();
                    // Force delete is set per storage and folder in configuration. It removes the
                    // DFS file first and drops the mapping row only after DFS confirms, so a
                    // failed DFS delete leaves the row still pointing at the file.
                    if (WFSConfManager.isForceDelete(wfd.getStorage(), wfd.getFolderName())) {
                        if (DFS.deleteFile(wfd.getScopeID(), wfd.getBlockID(), wfd.getDfsFilePath())) {
                            // Stats here use the caller's folderName, which is null when called
                            // through delete(storage, entityID).
                            WFSStats.addWFSOverallStat(DC.getServertype(), storage, folderName, "DFS", "FORCE_DELETE", (System.currentTimeMillis() - startTime));
                            tuuid = UUID.fromString(wfd.getTuuid());
                            WFSFileMappingCF.deleteData(wfd.getStorage(), wfd.getEntityID(), wfd.getFolderName(), wfd.getSourcePath(), tuuid);
                            WFSStats.addWFSOverallStat(DC.getServertype(), storage, folderName, "WFS", "FORCE_DELETE", (System.currentTimeMillis() - startTime));
                            return true;
                        }
                        logger.log(Level.INFO, "WFS-->force delete failed!! storage:{0}::entityID:{1}::filePath:{2}", new Object[]{storage, entityID, filePath}); //No I18N
                        StatsDB.recordError(ComponentConstants.WFS_ENUM.getModuleCode(),
                                ComponentConstants.WFS_ENUM.WFS_DELETE_FAILURE.getErrorCode(), 1L);
                        WFSStats.addErrorStats("WFS_FORCE_DELETE_FAILURE"); //No I18N
                    } else {
                        // Without force delete the DFS file is left in place. The WFD is copied
                        // into the attic table, and the mapping row is dropped only if that insert
                        // succeeds.
                        if (WFSAtticCF.insert(wfd)) {
                            WFSFileMappingCF.deleteData(wfd.getStorage(), wfd.getEntityID(), wfd.getFolderName(), wfd.getSourcePath(), UUID.fromString(wfd.getTuuid()));
                            WFSStats.addWFSOverallStat(DC.getServertype(), storage, folderName, "WFS", "DELETE", (System.currentTimeMillis() - startTime));
                            return true;
                        }
                        logger.log(Level.INFO, "WFS-->delete failed!! storage:{0}::entityID:{1}::filePath:{2}", new Object[]{storage, entityID, filePath}); //No I18N
                        StatsDB.recordError(ComponentConstants.WFS_ENUM.getModuleCode(),
                                ComponentConstants.WFS_ENUM.WFS_DELETE_FAILURE.getErrorCode(), 1L);
                        WFSStats.addErrorStats("WFS_DELETE_FAILURE"); //No I18N

                    }
                }
            }
        }
        return false;
    }

    /**
     * This removes every version of the path from the given tuuid onward, as returned by getList,
     * in batches of 10. It stops with false when a batch throws, or when a batch comes back the
     * same as the last one (none of its rows could go). It re-queries after each batch until
     * nothing is left.
     */
    private static boolean cleanup(String storage, String entityID, String folderName, String filePath, UUID tuuid) {
        List result = WFSFileMappingCF.getList(storage, entityID, folderName, filePath, 10, tuuid, null);
        // With 23 removable rows the batches are 10, 10 and 3, and then an empty list ends the
        // loop with true.
        while (result.size() > 0) {
            if (!cleanup(storage, entityID, folderName, filePath, tuuid, result)) {
                return false;
            }
            List next = WFSFileMappingCF.getList(storage, entityID, folderName, filePath, 10, tuuid, null);
            // List.equals compares the Hashtables element by element in order, so getting back the
            // same rows with the same data counts as no progress.
            if (next.equals(result)) {
                return false;
            }
            result = next;
        }
        return true;
    }

    /**
     * Applies the same force-delete or attic rule as delete to every row in one batch, but carries
     * on after each success or failure instead of returning. Incomplete rows are skipped without
     * any error stat. It returns true even when some rows could not be removed, and only an
     * exception gives false.
     */
    private static boolean cleanup(String storage, String entityID, String folderName, String filePath, UUID tuuid, List result) {

        try {
            WFD wfd;
            Hashtable dbData;
            for (Object object : result) {
                dbData = (Hashtable) object;
                if (dbData != null && dbData.get("data") != null) {
                    wfd = new WFD((String) dbData.get("data"));
                    if (wfd.getScopeID() == null || wfd.getEntityID() == null || wfd.getStorage() == null || wfd.getFolderName() == null) {
                        continue;
                    }

                    long startTime = System.currentTimeMillis();

                    if (WFSConfManager.isForceDelete(wfd.getStorage(), wfd.getFolderName())) {
                        if (DFS.deleteFile(wfd.getScopeID(), wfd.getBlockID(), wfd.getDfsFilePath())) {
                            WFSStats.addWFSOverallStat(DC.getServertype(), storage, folderName, "DFS", "FORCE_DELETE", (System.currentTimeMillis() - startTime));
                            // Reassigns the tuuid parameter, so the exception log below reports
                            // the last force-deleted version rather than the starting one.
                            tuuid = UUID.fromString(wfd.getTuuid());
                            WFSFileMappingCF.deleteData(wfd.getStorage(), wfd.getEntityID(), wfd.getFolderName(), wfd.getSourcePath(), UUID.fromString(wfd.getTuuid()));
                            WFSStats.addWFSOverallStat(DC.getServertype(), storage, folderName, "WFS", "FORCE_DELETE", (System.currentTimeMillis() - startTime));
                            continue;
                        }
                        logger.log(Level.INFO, "WFS-->force delete failed!! storage:{0}::entityID:{1}::filePath:{2}", new Object[]{storage, entityID, filePath}); //No I18N
                        StatsDB.recordError(ComponentConstants.WFS_ENUM.getModuleCode(),
                                ComponentConstants.WFS_ENUM.WFS_DELETE_FAILURE.getErrorCode(), 1L);
                        WFSStats.addErrorStats("WFS_FORCE_DELETE_FAILURE"); //No I18N
                    } else {
                        if (WFSAtticCF.insert(wfd)) {
                            // The attic insert must succeed first, so a row whose WFD could not be
                            // copied stays in the mapping table and can reappear in the next
                            // batch.
                            WFSFileMappingCF.deleteData(wfd.getStorage(), wfd.getEntityID(), wfd.getFolderName(), wfd.getSourcePath(), UUID.fromString(wfd.getTuuid()));
                            WFSStats.addWFSOverallStat(DC.getServertype(), storage, folderName, "WFS", "DELETE", (System.currentTimeMillis() - startTime));
                            continue;
                        }
                        logger.log(Level.INFO, "WFS-->delete failed!! storage:{0}::entityID:{1}::filePath:{2}", new Object[]{storage, entityID, filePath}); //No I18N
                        StatsDB.recordError(ComponentConstants.WFS_ENUM.getModuleCode(),
                                ComponentConstants.WFS_ENUM.WFS_DELETE_FAILURE.getErrorCode(), 1L);
                        WFSStats.addErrorStats("WFS_DELETE_FAILURE"); //No I18N
                    }
                }
            }
            return true;
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "WFS-->[WFSEXCEPTION] Cleanup Exception!! storage:" + storage + "::entityID:" + entityID + "::filePath:" + filePath + "::tuuid:" + tuuid, ex); //No I18N
            StatsDB.recordError(ComponentConstants.WFS_ENUM.getModuleCode(),
                    ComponentConstants.WFS_ENUM.WFS_CLEANUP_FAILED.getErrorCode(), 1L);
            WFSStats.addErrorStats("WFS_CLEANUP_FAILED"); //No I18N
        }
        return false;
    }

    /**
     * Fetches up to limit rows chosen by WFSFileMappingCF.getCleanupData and deletes each by its
     * exact tuuid through delete, so each call removes at most that one row. Per-row results are
     * only logged. The method returns the storage and entity of the last row handled, or null when
     * no rows came back or an exception was thrown. Example: with rows for entities A then B, the
     * result holds B's storage and "B".
     */
    public static String[] cleanup(String storage, String entityID, int limit) {
        try {
            ArrayList<WFD> result = WFSFileMappingCF.getCleanupData(storage, entityID, limit);
            for (WFD wfd : result) {
                // An unparsable tuuid throws here, which ends the whole batch in the catch below
                // with a null result.
                boolean status = WFS.delete(wfd.getStorage(), wfd.getEntityID(), wfd.getFolderName(), wfd.getSourcePath(), UUID.fromString(wfd.getTuuid()));
                logger.log(Level.INFO, "SM-->[WFS][CLEAN] wfsCleanup: status:{0} :: wfd :{1}", new Object[]{status, wfd});
                storage = wfd.getStorage();
                entityID = wfd.getEntityID();
            }
            if (result.size() > 0) {
                String[] res = new String[2];
                res[0] = storage;
                res[1] = entityID;
                return res;
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "SM-->[EXCEPTION] Exception in wfsCleanupFn:", e);
        }
        return null;
    }
    /*WFS delete methods ends */

 /*WFS getInputStream methods starts*/
    public static InputStream getInputStream(String storage, String entityID, String folderName, String filePath) {
        // A null tuuid names no version; the row is whichever getData returns.
        return WFS.getInputStream(storage, entityID, folderName, filePath, null);
    }

    /**
     * getWFD counts a missing row as WFS_GETWFD_FAILURE, and the null WFD then gives null here
     * without a second error.
     */
    public static InputStream getInputStream(String storage, String entityID, String folderName, String filePath, UUID tuuid) {

        WFD wfd = WFS.getWFD(storage, entityID, folderName, filePath, tuuid);
        return WFS.getInputStream(wfd);
    }

    /**
     * Opens a DFS stream for the stored version with its encryption and compression flags. On
     * success the stream is returned open and stats are recorded; otherwise the failure is logged
     * and counted and null is returned. A null WFD gives null silently.
     */
    public static InputStream getInputStream(WFD wfd) {
        if (wfd != null) {
            long dfsTime = System.currentTimeMillis();
            InputStream stream = DFS.read(wfd.getScopeID(), wfd.getEntityID(), wfd.getBlockID(), wfd.getDfsFilePath(), wfd.isEncrypt(), wfd.isCompress());

            if (stream != null) {
                WFSStats.addWFSFileSizeStat(wfd.getStorage(), wfd.getFolderName(), "DFS", "READ", wfd.getSize()); //No I18N
                WFSStats.addWFSFileSizeStat(wfd.getStorage(), wfd.getFolderName(), "WFS", "READ", wfd.getSize()); //No I18N   
                WFSStats.addWFSOverallStat(DC.getServertype(), wfd.getStorage(), wfd.getFolderName(), "DFS", "READ", (System.currentTimeMillis() - dfsTime));
                // Both READ timings start from the same moment, and the size stats use the size
                // stored in the WFD rather than a count of bytes read.
                WFSStats.addWFSOverallStat(DC.getServertype(), wfd.getStorage(), wfd.getFolderName(), "WFS", "READ", (System.currentTimeMillis() - dfsTime));
                return stream;
            }
            logger.log(Level.INFO, "WFS--> read failed!! status null storage:{0}::entityID:{1}::filePath:{2}", new Object[]{wfd.getStorage(), wfd.getEntityID(), wfd.getSourcePath()}); //No I18N
            StatsDB.recordError(ComponentConstants.WFS_ENUM.getModuleCode(),
                    ComponentConstants.WFS_ENUM.WFS_READ_FAILURE.getErrorCode(), 1L);
            WFSStats.addErrorStats("WFS_READ_FAILURE"); //No I18N
        }
        return null;
    }
    /*WFS getInputStream methods ends*/

 /*WFS other Metod spart from Input Stream*/
    public static boolean isFileExists(WFD wfd) {
        // Checks the mapping row for the WFD's version rather than the WFD object itself. An
        // unparsable tuuid throws.
        if (wfd != null) {
            return WFS.isFileExists(wfd.getStorage(), wfd.getEntityID(), wfd.getFolderName(), wfd.getSourcePath(), UUID.fromString(wfd.getTuuid()));
        }
        return false;
    }

    public static boolean isFileExists(String storage, String entityID, String folderName, String filePath) {
        return WFS.isFileExists(storage, entityID, folderName, filePath, null);
    }

    /**
     * True only when a mapping row exists and its parsed WFD has a DFS name. DFS itself is not
     * consulted, and a missing row records no error, unlike getWFD.
     */
    public static boolean isFileExists(String storage, String entityID, String folderName, String filePath, UUID tuuid) {
        Hashtable dbData = WFSFileMappingCF.getData(storage, entityID, folderName, filePath, tuuid);
        WFD wfd = null;
        if ((dbData != null) && (dbData.get("data") != null)) {
            wfd = new WFD((String) dbData.get("data"));
        }
        return ((wfd != null) && (wfd.getDfsFilePath() != null));
    }

    /**
     * Returns the parsed WFD for the row. When there is no row, or the row has no data, it returns
     * null and counts WFS_GETWFD_FAILURE.
     */
    public static WFD getWFD(String storage, String entityID, String folderName, String filePath, UUID tuuid) {
        Hashtable dbData = WFSFileMappingCF.getData(storage, entityID, folderName, filePath, tuuid);
        WFD wfd = null;
        if ((dbData != null) && (dbData.get("data") != null)) {
            wfd = new WFD((String) dbData.get("data"));
        } else {
            logger.log(Level.INFO, "WFS--> getWFD failed!! wfdData null, storage:{0}::entityID:{1}::filePath:{2}", new Object[]{storage, entityID, filePath}); //No I18N
            StatsDB.recordError(ComponentConstants.WFS_ENUM.getModuleCode(),
                    ComponentConstants.WFS_ENUM.WFS_GETWFD_FAILURE.getErrorCode(), 1L);
            WFSStats.addErrorStats("WFS_GETWFD_FAILURE"); //No I18N
        }
        return wfd;
    }

    /**
     * A missing row and a zero-length file both give 0; only the error count recorded by getWFD
     * tells them apart.
     */
    public static long getFileSize(String storage, String entityID, String folderName, String filePath) {
        WFD wfd = WFS.getWFD(storage, entityID, folderName, filePath, null);
        if (wfd != null) {
            return wfd.getSize();
        }
        return 0L;
    }

    /**
     * Returns one WFD per distinct source path, up to count paths, in the order getFileMap first
     * met them. wfd, when given, is passed to the query as its starting point.
     */
    public static List<WFD> getFileList(String storage, String entityID, String folderName, int count, WFD wfd) {
        Set<WFD> data = Collections.synchronizedSet(getFileSet(storage, entityID, folderName, count, wfd));
        return new ArrayList<WFD>(data);
    }

    /**
     * The LinkedHashSet keeps the map's insertion order, which the list built from it keeps too.
     */
    private static LinkedHashSet<WFD> getFileSet(String storage, String entityID, String folderName, int count, WFD wfd) {
        Map<String, WFD> resultMap = Collections.synchronizedMap(getFileMap(storage, entityID, folderName, count, wfd));
        return new LinkedHashSet<WFD>(resultMap.values());
    }

    /**
     * Pages through mapping rows for the folder, keeping the first WFD seen for each source path,
     * so repeated versions of a path count once. If a page yields fewer distinct paths than count,
     * it recurses from the last parsed row, asks only for the shortfall and merges in paths not
     * already present. Recursion stops when a page has no usable row.
     */
    private static LinkedHashMap<String, WFD> getFileMap(String storage, String entityID, String folderName, int count, WFD wfd) {
        List<Hashtable> list = new ArrayList<>();
        LinkedHashMap<String, WFD> resultMap = new LinkedHashMap<String, WFD>();
        LinkedHashSet<WFD> resultSet = new LinkedHashSet<WFD>();

        list = WFSFileMappingCF.getData(storage, entityID, folderName, count, wfd);

        LinkedHashMap<String, WFD> iterateMap = new LinkedHashMap<String, WFD>();

        WFD latestwfd = null;
        for (Hashtable<String, String> data : list) {
            // Rows lacking filepath or ctime are skipped and do not move latestwfd, so the next
            // page is requested from the last usable row.
            if (data.get("filepath") != null && data.get("ctime") != null) {
                latestwfd = new WFD(data.get("data"));
                resultSet.add(latestwfd);
            } else {
                continue;
            }

            // First occurrence wins, so the earlier-returned version of a path is kept and later
            // ones are dropped.
            if (!resultMap.containsKey(latestwfd.getSourcePath())) {
                resultMap.put(latestwfd.getSourcePath(), latestwfd);
            }
        }
        // Example: count 5 and a page with rows for a, a and b gives two paths. The call recurses
        // from the b row asking for 3 more, and new paths from that page are added after a and b.
        if (resultMap.size() < count && latestwfd != null) {

            iterateMap = getFileMap(storage, entityID, folderName, count - resultMap.size(), latestwfd);

            for (String filepath : iterateMap.keySet()) {
                latestwfd = iterateMap.get(filepath);

                // Paths found on later pages never replace those from this page.
                if (!resultMap.containsKey(filepath)) {
                    resultMap.put(filepath, latestwfd);
                }
            }
        }
        return resultMap;
    }

    /*WFS other Metod spart from Input Stream ends*/
    public static boolean updateWFSConf(Hashtable<String, String> newConf) {
        // Passes the map to WFSConfManager and returns its result. None of the three update
        // methods here adds checks of its own.
        return WFSConfManager.updateWFSConf(newConf);
    }

    public static boolean updateAtticProps(Hashtable<String, String> newConf) {
        // Attic settings go to WFSConfManager unchanged.
        return WFSConfManager.updateAtticProps(newConf);
    }

    public static boolean updateEARConfiguration(Hashtable<String, String> newConf) {
        // EAR settings go to WFSConfManager unchanged.
        return WFSConfManager.updateEARConfiguration(newConf);
    }

}
