/*
 * Constants shared by the fs classes: servlet names and the classes they map to, pool, context,
 * cluster and server type names for the backup servers, default WFS storage and folder names,
 * status strings and restore timeouts. The nested classes group the type and operation labels that
 * File passes to FSStats.addStats, so each recorded operation is tagged with one of these pairs.
 */
package com.adventnet.wms.servercommon.components.fs;

class FSConstants {

    /**
     * registerBackup maps each of these names to the matching class name below, and only when no
     * servlet is yet registered under that name.
     */
    public static final String BKP_SENDBACKUP_SERVLET_NAME = "sendbackupfile";
    public static final String BKP_ACK_SERVLET_NAME = "backupack";
    public static final String BKP_SENDBACKUP = "com.adventnet.wms.servercommon.components.backup.servlet.SendBackupFile";
    public static final String BKP_ACK = "com.adventnet.wms.servercommon.components.backup.servlet.BackupAck";
    public static final String DEFAULT_WAL_CONNPOOL = "walconnpool";
    public static final String BKP_CONNPOOL = "bkpfsconnpool";
    public static final String DEFAULT_WAL_CONTEXT = "wal";
    public static final String BKPFS_CONTEXT = "bkpfs";
    /**
     * Used both as the target cluster of the backup pool and as the cluster whose first IP
     * getBkpIP picks.
     */
    public static final String BKPCLUSTER = "bkpserver-main";
    public static final String BKPSERVERTYPE = "bkpserver";

    public static final int DEFAULT_WAL_TYPE = 1;

    public static final String DEFAULT_WFS_STORAGE = "FS";
    public static final String DEFAULT_WFS_FOLDER = "WFS";
    public static final String DEFAULT_WFS_BKPFOLDER = "BKP";
    /**
     * File passes one of these as the status of each operation it records.
     */
    public static final String FAIL = "Fail";
    public static final String SUCESS = "Sucess";

    /**
     * Read and connect timeouts given to HttpConnection by restoreFromBackup.
     */
    public static final int RESTORE_READ_TIMEOUT = 5000;
    public static final int RESTORE_CONNECT_TIMEOUT = 3000;

    class WAL {

        public static final int APPEND = 1;
        public static final int CHECKPOINT = 2;
        public static final int DELETE = 3;
    }


    public  class WalStats {

        static final String TYPE = "WAL";
        static final String PUT = "append";
        static final String DEL = "delete";
        static final String GET = "restore";
        static final String GETPROG = "restore_prog";
        static final String CHECK = "checkpoint";

    }

    public class WFSStats {

        static final String TYPE = "WFS";
        static final String PUT = "save";
        static final String DEL = "delete";
        static final String GET = "load";
    }

    public class BackupStats {

        static final String TYPE = "BACKUP";
        static final String PUT = "take";
        static final String DEL = "delete";
        static final String GET = "restore";
    }

    public class FTSStats {

        static final String TYPE = "FTS";
        static final String SHIFT_TO = "trans_to";
        static final String SHIFT_FROM = "trans_from";
    }

}
