/*
 * Wraps one RocksDB database opened from a directory. open loads every column family already on
 * disk and keeps a handle for each one, by name, in cfHandles. The per-family reads, writes, sizes
 * and flushes all find their handle through handle(). Every write uses one shared WriteOptions.
 * Statistics are attached at open only when the adapter was built with recordStats. Backup,
 * file-deletion toggling, sequence numbers and getUpdatesSince let callers copy the db or follow
 * its changes. Every method after open expects db to be set, so it needs a successful open and no
 * close in between.
 */
package com.adventnet.wms.servercommon.rocksdb;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.rocksdb.BackupEngine;
import org.rocksdb.ColumnFamilyDescriptor;
import org.rocksdb.ColumnFamilyHandle;
import org.rocksdb.ColumnFamilyOptions;
import org.rocksdb.DBOptions;
import org.rocksdb.FlushOptions;
import org.rocksdb.HistogramType;
import org.rocksdb.Options;
import org.rocksdb.RocksDB;
import org.rocksdb.RocksDBException;
import org.rocksdb.RocksIterator;
import org.rocksdb.Statistics;
import org.rocksdb.TickerType;
import org.rocksdb.TransactionLogIterator;
import org.rocksdb.WriteBatch;
import org.rocksdb.WriteOptions;

/**
 * One open RocksDB database with its column families, over org.rocksdb. Writes report failure as
 * false (logged); reads throw.
 */
public class RocksDBAdapter
{
    private static Logger logger = Logger.getLogger(RocksDBAdapter.class.getName());

    /**
     * The native RocksDB library is loaded once, when the class loads, before any org.rocksdb
     * object is made here.
     */
    static
    {
        RocksDB.loadLibrary();
    }

    private RocksDB db = null;
    private DBOptions dbOptions = null;
    private ColumnFamilyOptions cfOptions = null;
    private Statistics statistics = null;
    private WriteOptions writeOptions = new WriteOptions();
    /**
     * Keys are the UTF-8 family names; after open this map also holds "default".
     */
    private ConcurrentHashMap<String, ColumnFamilyHandle> cfHandles = new ConcurrentHashMap<String, ColumnFamilyHandle>();

    public RocksDBAdapter(boolean recordStats)
    {
        // Without recordStats, statistics stays null, so open attaches nothing and getStatistics
        // returns an empty map.
        if (recordStats)
        {
            statistics = new Statistics();
        }
    }

    /**
     * Opens (creating when missing) the db in the given directory with every column family it
     * already has, since RocksDB refuses an open that leaves one out.
     */
    public boolean open(String dir)
    {
        try
        {
            // setCreateMissingColumnFamilies lets the open create any listed family that is not on
            // disk yet.
            dbOptions = new DBOptions().setCreateIfMissing(true).setCreateMissingColumnFamilies(true);
            if (statistics != null)
            {
                dbOptions.setStatistics(statistics);
            }
            cfOptions = new ColumnFamilyOptions();
            List<byte[]> names;
            try (Options options = new Options())
            {
                names = RocksDB.listColumnFamilies(options, dir);
            }
            List<ColumnFamilyDescriptor> descriptors = new ArrayList<ColumnFamilyDescriptor>();
            // The default family goes first, and the handles come back in descriptor order, so the
            // loop at the end pairs handles.get(i) with descriptors.get(i).
            descriptors.add(new ColumnFamilyDescriptor(RocksDB.DEFAULT_COLUMN_FAMILY, cfOptions));
            for (byte[] name : names)
            {
                // The default family is skipped because it was added above; names are compared as
                // strings because byte arrays only compare equal by reference.
                if (!new String(name, StandardCharsets.UTF_8).equals(new String(RocksDB.DEFAULT_COLUMN_FAMILY, StandardCharsets.UTF_8)))
                {
                    descriptors.add(new ColumnFamilyDescriptor(name, cfOptions));
                }
            }
            List<ColumnFamilyHandle> handles = new ArrayList<ColumnFamilyHandle>();
            db = RocksDB.open(dbOptions, dir, descriptors, handles);
            for (int i = 0; i < handles.size(); i++)
            {
                // With families default and sessions on disk, cfHandles becomes default→handles[0]
                // and sessions→handles[1].
                cfHandles.put(new String(descriptors.get(i).getName(), StandardCharsets.UTF_8), handles.get(i));
            }
            return true;
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "Unable to open rocksdb at " + dir, e);
            // db is reset to null so that isOpen reports false after a failed open.
            db = null;
            return false;
        }
    }

    public boolean isOpen()
    {
        return db != null;
    }

    /**
     * True when the column family exists already or was created now.
     */
    public synchronized boolean createColumnFamily(String cfName)
    {
        // Because the method is synchronized, two callers with the same name create the family
        // only once; a name already known returns true without touching the db.
        if (cfHandles.containsKey(cfName))
        {
            return true;
        }
        try
        {
            // A new family gets the same cfOptions as the families opened at start.
            cfHandles.put(cfName, db.createColumnFamily(new ColumnFamilyDescriptor(cfName.getBytes(StandardCharsets.UTF_8), cfOptions)));
            return true;
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "Unable to create column family " + cfName, e);
            return false;
        }
    }

    private ColumnFamilyHandle handle(String cfName) throws RocksDBException
    {
        ColumnFamilyHandle handle = cfHandles.get(cfName);
        if (handle == null)
        {
            // An unknown family becomes a RocksDBException: get and getKeys pass it on, while put
            // and delete log it and return false.
            throw new RocksDBException("No column family " + cfName);
        }
        return handle;
    }

    public boolean put(String cfName, byte[] key, byte[] value)
    {
        try
        {
            db.put(handle(cfName), writeOptions, key, value);
            return true;
        }
        catch (Exception e)
        {
            logger.log(Level.WARNING, "rocksdb put failed in " + cfName, e);
            return false;
        }
    }

    public boolean put(byte[] key, byte[] value)
    {
        try
        {
            // The overloads without a family name read and write the default column family.
            db.put(writeOptions, key, value);
            return true;
        }
        catch (Exception e)
        {
            logger.log(Level.WARNING, "rocksdb put failed", e);
            return false;
        }
    }

    /**
     * Null when the key is absent.
     */
    public byte[] get(String cfName, byte[] key) throws RocksDBException
    {
        return db.get(handle(cfName), key);
    }

    public byte[] get(byte[] key) throws RocksDBException
    {
        return db.get(key);
    }

    public boolean delete(String cfName, byte[] key)
    {
        try
        {
            db.delete(handle(cfName), writeOptions, key);
            return true;
        }
        catch (Exception e)
        {
            logger.log(Level.WARNING, "rocksdb delete failed in " + cfName, e);
            return false;
        }
    }

    /**
     * Keys of a column family in key order.
     */
    public List<byte[]> getKeys(String cfName) throws RocksDBException
    {
        List<byte[]> keys = new ArrayList<byte[]>();
        try (RocksIterator it = db.newIterator(handle(cfName)))
        {
            for (it.seekToFirst(); it.isValid(); it.next())
            {
                keys.add(it.key());
            }
        }
        return keys;
    }

    /**
     * Applies a serialized WriteBatch (WriteBatch.data()) atomically.
     */
    public boolean write(byte[] writeBatchData)
    {
        // The serialized batch is rebuilt as a native WriteBatch, and try-with-resources frees it
        // whether or not the write succeeds.
        try (WriteBatch batch = new WriteBatch(writeBatchData))
        {
            db.write(writeOptions, batch);
            return true;
        }
        catch (Exception e)
        {
            logger.log(Level.WARNING, "rocksdb batch write failed", e);
            return false;
        }
    }

    public void createBackup(BackupEngine backupEngine) throws RocksDBException
    {
        // Passing true flushes the memtables before the backup, so recent writes are included in
        // it.
        backupEngine.createNewBackup(db, true);
    }

    public long getNumRecords(String cfName)
    {
        try
        {
            // RocksDB only estimates this count; -1 covers any failure, including an unknown
            // family.
            return db.getLongProperty(handle(cfName), "rocksdb.estimate-num-keys");
        }
        catch (Exception e)
        {
            return -1;
        }
    }

    /**
     * Bytes in the column family's SST files plus its memtables.
     */
    public long getDBSize(String cfName)
    {
        try
        {
            ColumnFamilyHandle handle = handle(cfName);
            // For 10 MB of SST files and 2 MB of memtables, the result is 12 MB, in bytes.
            return db.getLongProperty(handle, "rocksdb.total-sst-files-size") + db.getLongProperty(handle, "rocksdb.cur-size-all-mem-tables");
        }
        catch (Exception e)
        {
            return -1;
        }
    }

    /**
     * wal_sync_micros: mean WAL sync time; write_stall: total micros writes were stalled. Empty
     * when the adapter was built without stats.
     */
    public HashMap<String, Double> getStatistics()
    {
        HashMap<String, Double> stats = new HashMap<String, Double>();
        if (statistics != null)
        {
            // The value is the mean of the WAL sync histogram, not its total.
            stats.put("wal_sync_micros", statistics.getHistogramData(HistogramType.WAL_FILE_SYNC_MICROS).getAverage());
            // The ticker counts up over the life of this Statistics object, so this value is a
            // running total.
            stats.put("write_stall", (double) statistics.getTickerCount(TickerType.STALL_MICROS));
        }
        return stats;
    }

    public boolean flushDB()
    {
        // setWaitForFlush(true) makes the call return only after every family in cfHandles has
        // been flushed.
        try (FlushOptions options = new FlushOptions().setWaitForFlush(true))
        {
            db.flush(options, new ArrayList<ColumnFamilyHandle>(cfHandles.values()));
            return true;
        }
        catch (Exception e)
        {
            logger.log(Level.WARNING, "rocksdb flush failed", e);
            return false;
        }
    }

    public boolean disableFileDeletions()
    {
        try
        {
            // While deletions are off, RocksDB keeps its obsolete files, for example while they
            // are copied; enableFileDeletions must follow, or the files keep piling up.
            db.disableFileDeletions();
            return true;
        }
        catch (Exception e)
        {
            logger.log(Level.WARNING, "rocksdb disableFileDeletions failed", e);
            return false;
        }
    }

    public boolean enableFileDeletions()
    {
        try
        {
            db.enableFileDeletions();
            return true;
        }
        catch (Exception e)
        {
            logger.log(Level.WARNING, "rocksdb enableFileDeletions failed", e);
            return false;
        }
    }

    /**
     * A caller can note this number now and later pass it to getUpdatesSince to read the writes
     * made after it.
     */
    public long getLatestSequenceNumber()
    {
        return db.getLatestSequenceNumber();
    }

    /**
     * The returned iterator walks the write-ahead log from seqNo onward, and the caller must close
     * it.
     */
    public TransactionLogIterator getUpdatesSince(long seqNo) throws Exception
    {
        return db.getUpdatesSince(seqNo);
    }

    public synchronized void close()
    {
        // The column family handles are closed before the db itself, as RocksDB requires.
        for (ColumnFamilyHandle handle : cfHandles.values())
        {
            handle.close();
        }
        cfHandles.clear();
        if (db != null)
        {
            db.close();
            db = null;
        }
        if (dbOptions != null)
        {
            dbOptions.close();
        }
        if (cfOptions != null)
        {
            cfOptions.close();
        }
        if (statistics != null)
        {
            statistics.close();
        }
    }
}
