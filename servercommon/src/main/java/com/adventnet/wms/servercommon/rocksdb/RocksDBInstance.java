/*
 * Opens one RocksDB store under the server data home and links each column family named in its
 * ".cf" properties file to a record binding class. Typed put, get and delete serialize or
 * deserialize through that binding around a call to the adapter. The constructor must finish
 * before any other call, since every data method reads the adapter and the binding map it fills.
 * Per-operation timings go to StatsDB when WDB stats are enabled, while recordDBInfo reports only
 * if the instance was built with recordStats. Backup, flush, file-deletion toggles and sequence
 * numbers pass straight to the adapter, and close shuts it and sets the closed flag.
 */
package com.adventnet.wms.servercommon.rocksdb;

import com.adventnet.wms.common.exception.WMSException;
import com.adventnet.wms.servercommon.ServerUtil;
import com.adventnet.wms.servercommon.dc.DC;
import com.adventnet.wms.servercommon.stats.influx.StatsDB;
import com.adventnet.wms.servercommon.stats.influx.conf.StatsConf;
import com.adventnet.wms.servercommon.wdb.engine.WDBRecordBinding;

import java.io.File;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.rocksdb.BackupEngine;
import org.rocksdb.RocksDBException;
import org.rocksdb.TransactionLogIterator;

/**
 * This class defines the interfaces for accessing RocksDB DB
 *
 */
public class RocksDBInstance
{

    private static Logger logger = Logger.getLogger(RocksDBInstance.class.getName());

    private static final String WDBTYPE = "rocksdb";

    private String dbName = null;
    public String rocksDBDataDir = null;

    private RocksDBAdapter rocksDB = null;
    
    private boolean isClosed = false;

    private boolean recordStats = false;
    
    /**
     * Column family name to binding, filled only by the constructor. A name not in the config
     * gives a null binding, so getKey throws inside put, get or delete, and that method reports it
     * as a WMSException.
     */
    private ConcurrentHashMap<String, WDBRecordBinding> binding = new ConcurrentHashMap<String, WDBRecordBinding>();

    /**
     * WDBInstance for the rocksdb type
     */
    public RocksDBInstance(String dbName, boolean recordStats) throws Exception
    {
        // Every failure below is logged and rethrown, so a caller gets no instance when the
        // directory, the adapter, the config file or a class could not be set up.
        try
        {
            this.recordStats = recordStats;
            this.dbName = dbName;
            
            // "rocksdbfiles" sits directly under the data home, while any other name goes under a
            // "rocksdb" subdirectory. For example, "users" becomes dataHome/rocksdb/users/.
            if(dbName.equals("rocksdbfiles")) {
                rocksDBDataDir = ServerUtil.dataHome + File.separator + dbName + File.separator;
            } else {
                rocksDBDataDir = ServerUtil.dataHome + File.separator + WDBTYPE + File.separator + dbName + File.separator;
            }
            File dir = new File(rocksDBDataDir);
            if (! dir.isDirectory())
            {
                dir.mkdirs();
            }
            // The result of mkdirs is ignored, so this check decides whether setup goes on.
            if(!dir.exists())
            {
                throw new Exception("Unable to setup rocksdb data home " + ServerUtil.dataHome + " for db=" + dbName);
            }
            logger.log(Level.INFO, "Initializing RocksDB Database dbName={0}", dbName);
            
            rocksDB = new RocksDBAdapter(recordStats);
            // A failed open ends setup, so no caller reaches an adapter that is not open.
            if(! rocksDB.open(rocksDBDataDir))
            {
                logger.info("RocksDB failed to initialize - Unable to open rocksdb directory");
                throw new Exception("Unable to open rocksdb directory " + rocksDBDataDir + " for db=" + dbName);
            }
            // Each property key is a column family name and its value is the binding class name.
            // The file is read from ROCKSDB_CONF_FILE_DIR/dbName/dbName.cf.
            Properties dbconf = ServerUtil.getProperties(RocksDBManager.ROCKSDB_CONF_FILE_DIR + dbName + File.separator + dbName + ".cf");
            Enumeration e = dbconf.propertyNames();
            while(e.hasMoreElements())
            {
                String cfName = (String)e.nextElement();
                String bindClass = (String)dbconf.get(cfName);
                // The binding is built through its no-argument constructor. A missing class or a
                // failed cast throws and ends setup through the catch below.
                WDBRecordBinding bindObject = (WDBRecordBinding) Class.forName(bindClass).newInstance();
                binding.put(cfName, bindObject);
                // A failed column family create is only logged. The binding stays registered and
                // setup continues, so later calls on that family reach the adapter regardless.
                if (! rocksDB.createColumnFamily(cfName))
                {
                    logger.log(Level.SEVERE, "Unable to create Column Family: {0}", cfName);
                }
                logger.log(Level.INFO, "Column Family Initialized: {0}", cfName);
            }
            logger.info("RocksDB initialized successfully");
        }
        catch( Exception exp)
        {
            logger.log(Level.SEVERE, "Unable to setup RocksDB", exp);
            if (rocksDB != null)
            {
                rocksDB.close();
            }
            throw exp;
        }
    }
    
    public boolean isClosed()
    {
        return isClosed;
    }
    
    public String getDBName()
    {
        return dbName;
    }

    public String getDBDataDir()
    {
        return rocksDBDataDir;
    }

    public RocksDBAdapter getDBAdaptor()
    {
        return rocksDB;
    }

    public WDBRecordBinding getCFRecordBinding(String cfName) 
    {
        return binding.get(cfName);
    }
    
    /**
     * Inserts the given object with the key given
     */
    public long put(String cfName, String skey, Object value) throws WMSException 
    {
        try 
        {
            // Timing is split into a "putbind" phase (serialize) and a "putdb" phase (write). The
            // return value is the serialized size in bytes. Any failure, including a false from
            // the adapter, counts as "putfail" and is rethrown as a new WMSException that names
            // the family and key.
            WDBRecordBinding rbind = binding.get(cfName);
            long startTime = System.nanoTime();
            byte[] serializedData = rbind.serialize(value);
            if (StatsConf.isWDBStatsEnabled())
                StatsDB.addData("wdbhits", DC.getServertype(), DC.getCluster(), WDBTYPE, dbName, cfName, "putbind", 1, System.nanoTime()-startTime, serializedData!=null? serializedData.length : 0);
            startTime = System.nanoTime();
            if(! rocksDB.put(cfName, rbind.getKey(skey), serializedData))
            {
                throw new WMSException("Unable to put record for " + cfName);
            }
            if (StatsConf.isWDBStatsEnabled())
            {
                StatsDB.addData("wdbhits", DC.getServertype(), DC.getCluster(), WDBTYPE, dbName, cfName, "putdb", 1, System.nanoTime()-startTime, serializedData!=null? serializedData.length : 0);
                StatsDB.addData("wdbsizemetric", DC.getServertype(), DC.getCluster(), dbName, cfName, serializedData.length);
            }
            return serializedData.length;
        }
        catch(Exception e) 
        {
            if (StatsConf.isWDBStatsEnabled())
                StatsDB.addData("wdbhits", DC.getServertype(), DC.getCluster(), WDBTYPE, dbName, cfName, "putfail", 1, 0, 0);
            logger.log(Level.WARNING, "Unable to put the record from rocksdb; cfNsame:="+cfName+" skey :"+skey, e);
            throw new WMSException("Unable to put record ["+cfName+"] ["+skey+"]");
        }
    }

    /**
     * Retrieves the object associated from the DB 
     */
    public Object get(String cfName, String skey) throws WMSException
    {
        try
        {
            WDBRecordBinding rbind = binding.get(cfName);
            long startTime = System.nanoTime();
            // Whatever the adapter returns for the key goes straight to deserialize. The stats
            // record length 0 when those bytes are null.
            byte[] serializedData = rocksDB.get(cfName, rbind.getKey(skey));
            if (StatsConf.isWDBStatsEnabled())
                StatsDB.addData("wdbhits", DC.getServertype(), DC.getCluster(), WDBTYPE, dbName, cfName, "getdb", 1, System.nanoTime()-startTime, serializedData!=null? serializedData.length : 0);
            startTime = System.nanoTime();
            // Deserialization is timed separately as "getbind", so storage latency and decoding
            // cost show up as distinct metrics.
            Object obj = rbind.deserialize(serializedData);
            if (StatsConf.isWDBStatsEnabled())
                StatsDB.addData("wdbhits", DC.getServertype(), DC.getCluster(), WDBTYPE, dbName, cfName, "getbind", 1, System.nanoTime()-startTime, serializedData!=null? serializedData.length : 0);
            return obj;
        }
        catch (Exception e)
        {
            if (StatsConf.isWDBStatsEnabled())
                StatsDB.addData("wdbhits", DC.getServertype(), DC.getCluster(), WDBTYPE, dbName, cfName, "getfail", 1, 0, 0);
            logger.log(Level.WARNING, "Unable to get the record from rocksdb; " + " cfName=" + cfName+" skey :"+skey, e);
            throw new WMSException("Unable to get record ["+cfName+"] ["+skey+"]");
        }
    }

    /**
     * Removes the object from DB
     */
    public void delete(String cfName, String skey) throws WMSException
    {
        try
        {
            WDBRecordBinding rbind = binding.get(cfName);
            long startTime = System.nanoTime();
            // A false from the adapter is turned into an exception here, so the catch below counts
            // "deletefail" for it as well as for thrown errors.
            if  (! rocksDB.delete(cfName, rbind.getKey(skey)))
            {
                throw new WMSException("Unable to delete record");
            }
            if (StatsConf.isWDBStatsEnabled())
                StatsDB.addData("wdbhits", DC.getServertype(), DC.getCluster(), WDBTYPE, dbName, cfName, "deletedb", 1, System.nanoTime()-startTime, 0);
        }
        catch (Exception e)
        {
            if (StatsConf.isWDBStatsEnabled())
                StatsDB.addData("wdbhits", DC.getServertype(), DC.getCluster(), WDBTYPE, dbName, cfName, "deletefail", 1, 0, 0);
            logger.log(Level.WARNING, "Unable to delete the record from rocksdb " + cfName + " skey :"+skey, e);
            throw new WMSException("Unable to delete record ["+cfName+"] ["+skey+"]");
        }
    }
    
    /**
     * Stores the current time in milliseconds under the raw key "verification", bypassing bindings
     * and column families. The same string is returned so a caller can compare it with
     * getVerificationRecord later.
     */
    public String putVerificationRecord() throws Exception {        
        String verifyTime = String.valueOf(System.currentTimeMillis());
        if(! rocksDB.put("verification".getBytes(), verifyTime.getBytes()))
        {
            throw new Exception("verification record put failed");
        }
        return verifyTime;
    }
    
    public String getVerificationRecord() {
        try {
            // Any failure yields the literal text "null" instead of an exception. That includes an
            // absent record, because new String on a null array throws.
            return new String(rocksDB.get("verification".getBytes()));
        } catch(Exception e) {
            return "null";
        }
    }
    
    /**
     * Commit the writeBatch
     */
    public boolean write(byte[] writeBatchData) 
    {
        // The batch arrives already serialized as bytes, so any group of changes in it is applied
        // through this one adapter call.
        return rocksDB.write(writeBatchData);
    }
    
    public void createBackup(BackupEngine backupEngine) throws RocksDBException
    {
        rocksDB.createBackup(backupEngine);
    }
    
    public void recordDBInfo(long timems)
    {
        if (recordStats) {
            // Writes one row per bound column family with its record count and size. It then
            // writes one "all" row carrying the adapter's wal_sync_micros and write_stall
            // statistics, all stamped with the caller's timems.
            for (String colName :binding.keySet()) {
                StatsDB.addDataInstant(timems, "rocksdbstats", getDBName(), colName, rocksDB.getNumRecords(colName), rocksDB.getDBSize(colName), 0 , 0);
            }
            HashMap<String, Double> stats = rocksDB.getStatistics();
            StatsDB.addDataInstant(timems, "rocksdbstats", getDBName(), "all", 0, 0, 
                stats.get("wal_sync_micros"), stats.get("write_stall"));
        }
    }
    
    public boolean flushDB() 
    {
        return rocksDB.flushDB();
    }
    
    public boolean disableFileDeletions() 
    {
        // While disabled, RocksDB keeps obsolete files on disk until enableFileDeletions is
        // called, so the two calls must be paired.
        return rocksDB.disableFileDeletions();
    }
    
    public boolean enableFileDeletions() 
    {
        return rocksDB.enableFileDeletions();
    }
    
    public long getLatestSequenceNumber() {
        // Paired with getUpdatesSince: a sequence number read here can later be used to iterate
        // the log entries written after it.
        return rocksDB.getLatestSequenceNumber();
    }
    
    protected TransactionLogIterator getUpdatesSince(long seqNo) throws Exception {
        // Returns an iterator over write-ahead log updates from seqNo onward. Access is protected,
        // so only this package or subclasses can use it.
        return rocksDB.getUpdatesSince(seqNo);
    }

    /**
     * Close the database
     */
    public void close() 
    {
        // Nothing checks isClosed first, and the flag is set only after the adapter's close
        // returns.
        rocksDB.close();
        isClosed = true;
    }
}
