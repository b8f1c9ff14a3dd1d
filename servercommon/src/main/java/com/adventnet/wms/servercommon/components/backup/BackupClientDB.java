package com.adventnet.wms.servercommon.components.backup;

import com.adventnet.wms.servercommon.components.backup.wdb.BackupObject;
import com.adventnet.wms.servercommon.rocksdb.RocksDBInstance;
import com.adventnet.wms.servercommon.rocksdb.RocksDBManager;

import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The backup client's queue of files to back up, kept in the RocksDB database "backupclient"
 * (column family "bkpfiles", key = local file path), so it survives a restart. Queuing a path
 * again replaces its entry.
 */
final class BackupClientDB {

    private static final Logger LOGGER = Logger.getLogger(BackupClientDB.class.getName());
    static final String DB_NAME = "backupclient";
    static final String CF_NAME = "bkpfiles";

    private static RocksDBInstance getDB() throws Exception {
        RocksDBInstance db = RocksDBManager.getInstance(DB_NAME);
        if (db == null) {
            throw new Exception("RocksDB " + DB_NAME + " is not open (BackupClient.initialize)");
        }
        return db;
    }

    static synchronized void setCache(String filePath, BackupObject obj) {
        try {
            getDB().put(CF_NAME, filePath, obj);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "SM-->[BKP][BKPEXCEPTION] Unable to queue file for backup, filePath:{0} Exception:{1}", new Object[]{filePath, e});
        }
    }

    /**
     * Takes up to count files off the head of the queue (path order) and returns them by path.
     */
    static synchronized Hashtable<String, BackupObject> getHeadFiles(int count) {
        Hashtable<String, BackupObject> files = new Hashtable<>();
        try {
            RocksDBInstance db = getDB();
            for (byte[] key : db.getDBAdaptor().getKeys(CF_NAME)) {
                if (files.size() >= count) {
                    break;
                }
                String filePath = new String(key, StandardCharsets.UTF_8);
                BackupObject obj = (BackupObject) db.get(CF_NAME, filePath);
                db.delete(CF_NAME, filePath);
                if (obj != null) {
                    files.put(filePath, obj);
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "SM-->[BKP][BKPEXCEPTION] Unable to read backup queue, Exception:{0}", new Object[]{e});
        }
        return files;
    }
}
