package com.adventnet.wms.servercommon.rocksdb;

import com.adventnet.wms.servercommon.ServerUtil;

import java.io.File;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Opens the RocksDB databases named in the conf and hands them out by name. Each database is a
 * folder conf/rocksdb/&lt;db&gt;/ holding &lt;db&gt;.cf (column family = WDBRecordBinding class);
 * its data lives under dataHome/rocksdb/&lt;db&gt;/.
 */
public class RocksDBManager
{
    private static Logger logger = Logger.getLogger(RocksDBManager.class.getName());

    public static final String ROCKSDB_CONF_FILE_DIR = ServerUtil.serverHome + File.separator + "conf" + File.separator + "rocksdb" + File.separator;

    private static final long STATS_INTERVAL = 60 * 1000L;

    private static Hashtable<String, RocksDBInstance> instances = new Hashtable<String, RocksDBInstance>();

    private static Timer statsTimer = null;

    /**
     * Opens every configured database not open yet (a closed one is opened again). With
     * recordStats, each database's sizes and RocksDB statistics go to "rocksdbstats" every minute.
     * False when a database could not be opened.
     */
    public static synchronized boolean initialize(boolean recordStats)
    {
        boolean ok = true;
        File[] dbDirs = new File(ROCKSDB_CONF_FILE_DIR).listFiles();
        if (dbDirs == null)
        {
            logger.log(Level.SEVERE, "No rocksdb conf folder {0}", ROCKSDB_CONF_FILE_DIR);
            return false;
        }
        for (File dbDir : dbDirs)
        {
            String dbName = dbDir.getName();
            if (!new File(dbDir, dbName + ".cf").isFile())
            {
                continue;
            }
            RocksDBInstance instance = instances.get(dbName);
            if (instance != null && !instance.isClosed())
            {
                continue;
            }
            try
            {
                instance = new RocksDBInstance(dbName, recordStats);
                if (instance.getDBAdaptor() == null || !instance.getDBAdaptor().isOpen())
                {
                    logger.log(Level.SEVERE, "RocksDB {0} could not be opened", dbName);
                    ok = false;
                    continue;
                }
                instances.put(dbName, instance);
            }
            catch (Exception e)
            {
                logger.log(Level.SEVERE, "RocksDB " + dbName + " could not be set up", e);
                ok = false;
            }
        }
        if (recordStats && statsTimer == null)
        {
            statsTimer = new Timer("RocksDBStats", true);
            statsTimer.schedule(new TimerTask()
            {
                public void run()
                {
                    long now = System.currentTimeMillis();
                    for (RocksDBInstance instance : instances.values().toArray(new RocksDBInstance[0]))
                    {
                        try
                        {
                            if (!instance.isClosed())
                            {
                                instance.recordDBInfo(now);
                            }
                        }
                        catch (Exception e)
                        {
                            logger.log(Level.WARNING, "RocksDB stats failed for " + instance.getDBName(), e);
                        }
                    }
                }
            }, STATS_INTERVAL, STATS_INTERVAL);
        }
        return ok;
    }

    /**
     * The open database of that name, or null.
     */
    public static RocksDBInstance getInstance(String dbName)
    {
        RocksDBInstance instance = instances.get(dbName);
        return (instance == null || instance.isClosed()) ? null : instance;
    }
}
