package com.adventnet.wms.servercommon.components.fs;

import com.adventnet.wms.common.HttpConnection;
import com.adventnet.wms.servercommon.components.backup.BackupAPI;
import com.adventnet.wms.servercommon.components.backup.BackupClient;
import com.adventnet.wms.servercommon.components.fts.FTGetListener;
import com.adventnet.wms.servercommon.components.fts.FTPutListener;
import com.adventnet.wms.servercommon.components.fts.FTS;
import com.adventnet.wms.servercommon.components.fts.FTStatus;
import com.adventnet.wms.servercommon.components.fts.RemoteFile;
import com.adventnet.wms.servercommon.components.net.WCPConnPoolConfig;
import com.adventnet.wms.servercommon.components.net.WCPDispatcher;
import com.adventnet.wms.servercommon.components.net.servlet.WCPFuture;
import com.adventnet.wms.servercommon.components.net.servlet.WCPRequest;
import com.adventnet.wms.servercommon.components.net.servlet.WCPServletMapper;
import com.adventnet.wms.servercommon.dc.DC;
import com.adventnet.wms.servercommon.wfs.WFD;
import com.adventnet.wms.servercommon.wfs.WFS;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A local file tied to an entity ID that can be backed up, stored in WFS and moved through FTS;
 * the local path also serves as the remote key.
 */
public final class File extends java.io.File {

    private static final Logger LOGGER = Logger.getLogger(File.class.getName());
    private static String bkpIP;
    /**
     * These flags are plain statics without synchronisation, so two threads can both run the
     * one-time registration.
     */
    private static boolean isBKPInitialized = false;
    private static boolean isWFSInitialized = false;
    private static boolean isFTSInitialized = false;

    private String entityID;

    private String localFilePath;


    public File(String entityID, String localFilePath) {
        super(localFilePath);
        this.entityID = entityID;
        this.localFilePath = localFilePath;
    }

    /**
     * Takes the Backup of the file.
     *
     * @throws java.lang.Exception on failure.
     */
    public void takeBackup() throws Exception {
        long startTime = System.currentTimeMillis();
        // Registration runs lazily on first use; if it throws, the flag stays false and the next
        // call tries again.
        if (!isBKPInitialized) {
            registerBackup();
            isBKPInitialized = true;
        }
        try {
            if (!Files.exists(Paths.get(this.localFilePath))) {
                throw new Exception("File Not exists");
            }
            this.length();
            String servletName = "fsbackup";
            String connPool = FSConstants.BKP_CONNPOOL;
            Hashtable<String, String> param = new Hashtable<>();
            param.put("cluster", DC.getCluster());
            param.put("entityid", entityID);
            param.put("remotefilepath", this.localFilePath);
            param.put("servertype", DC.getServertype());
            param.put("lmtime", "" + System.currentTimeMillis());

            WCPRequest req = new WCPRequest(servletName);
            // The timeout is passed as 30.
            req.setTimeOut((30)); // Timeout

            // Every entry in param becomes a request parameter; only the server type and the path
            // pick out the remote backup.
            for (String key : param.keySet()) {
                req.addParam(key, param.get(key));
            }

            WCPFuture futureObj = WCPDispatcher.sendRequest(connPool, req, null);
            // Blocks until the backup server replies; a failure comes back as an exception and is
            // counted as a failed take.
            futureObj.get();
            FSStats.addStats(FSConstants.BackupStats.TYPE, FSConstants.BackupStats.PUT, FSConstants.SUCESS, startTime);
        } catch (Exception ex) {
            String msg = "SM-->[FS][EXCEPTION] Exception in takeBackup,file not exists,entityID:" + entityID + "::filepath:" + this.localFilePath;
            LOGGER.log(Level.SEVERE, "SM-->[FS][EXCEPTION] Exception in takeBackup", ex);
            FSStats.addStats(FSConstants.BackupStats.TYPE, FSConstants.BackupStats.PUT, FSConstants.FAIL, startTime);
            throw ex;
        }
    }

    /**
     * Restores the file from its backup if exists
     *
     * @return InputStream containing the data.
     */
    public InputStream restoreFromBackup() throws Exception {
        if (!isBKPInitialized) {
            registerBackup();
            isBKPInitialized = true;
        }
        long startTime = System.currentTimeMillis();
        try {
            // Uses the first IP of the backup cluster; if none is known, the address the backup
            // server registered with the backup client.
            HttpConnection con = new HttpConnection("http://" + getBkpIP() + ":6060/restorefile", FSConstants.RESTORE_READ_TIMEOUT, FSConstants.RESTORE_CONNECT_TIMEOUT);
            con.addParameter("entityid", entityID);
            con.addParameter("servertype", DC.getServertype());
            con.addParameter("remotefilepath", this.localFilePath);
            HttpURLConnection uc = (HttpURLConnection) con.getConnection(true);
            // Success is recorded once the stream is obtained, before the caller reads it.
            InputStream in = uc.getInputStream();
            FSStats.addStats(FSConstants.BackupStats.TYPE, FSConstants.BackupStats.GET, FSConstants.SUCESS, startTime);
            return in;

        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "SM-->[FS][EXCEPTION] Exception in BKPRestore , entityID:" + entityID + "::remoteFilePath:" + this.localFilePath, ex);
            FSStats.addStats(FSConstants.BackupStats.TYPE, FSConstants.BackupStats.GET, FSConstants.FAIL, startTime);
            throw ex;
        }
    }

    /**
     * Deletes the backup of file.
     *
     * @throws java.lang.Exception on failure.
     */
    public void deleteFromBackup() throws Exception {
        if (!isBKPInitialized) {
            registerBackup();
            isBKPInitialized = true;
        }
        long startTime = System.currentTimeMillis();
        try {
            // A false result is thrown and counted as a failure.
            if (BackupAPI.deleteFromBackup(DC.getServertype(), entityID, this.localFilePath)) {
                FSStats.addStats(FSConstants.BackupStats.TYPE, FSConstants.BackupStats.DEL, FSConstants.SUCESS, startTime);
            } else {
                throw new Exception("Unable to deleteFromBackup");
            }
        } catch (Exception e) {
            FSStats.addStats(FSConstants.BackupStats.TYPE, FSConstants.BackupStats.DEL, FSConstants.FAIL, startTime);
            throw e;
        }
    }

    /**
     * Saves the content of the file into storage.
     *
     * @return WFD
     */
    public WFD saveToStorage() throws Exception {
        return this.saveToStorage(FSConstants.DEFAULT_WFS_STORAGE, DC.getServertype(), this.localFilePath);
    }

    /**
     * Save the content of the file into storage.
     *
     * @param storage
     * @param folder
     * @param fileID
     * @return WFD
     */
    public WFD saveToStorage(String storage, String folder, String fileID) throws Exception {

        if (!isWFSInitialized) {
            registerWFS();
            isWFSInitialized = true;
        }
        long startTime = System.currentTimeMillis();
        WFD wfd = null;
        try {
            // Checked before calling WFS so a missing file is counted as a failed save.
            if (!this.exists()) {
                throw new Exception("File Not exists");
            }

            this.length();
            wfd = WFS.save(storage, folder, entityID, fileID, this.localFilePath);
            // A null WFD is treated the same as a missing file.
            if (wfd == null) {
                throw new Exception("File Not exists");
            }
            FSStats.addStats(FSConstants.WFSStats.TYPE, FSConstants.WFSStats.PUT, FSConstants.SUCESS, startTime);
            return wfd;
        } catch (Exception e) {
            FSStats.addStats(FSConstants.WFSStats.TYPE, FSConstants.WFSStats.PUT, FSConstants.FAIL, startTime);
            throw e;
        }

    }

    /**
     * Loads the file from storage WFS.
     *
     * @return InputStream
     */
    public InputStream loadFromStorage() throws Exception {
        return this.loadFromStorage(FSConstants.DEFAULT_WFS_STORAGE, DC.getServertype(), this.localFilePath);
    }

    /**
     * Loads the file from storage WFS of given filepath.
     *
     * @param storage
     * @param folder
     * @param filepath
     * @return InputStream
     */
    public InputStream loadFromStorage(String storage, String folder, String filepath) throws Exception {
        if (!isWFSInitialized) {
            registerWFS();
            isWFSInitialized = true;
        }
        long startTime = System.currentTimeMillis();
        InputStream stream = null;
        try {
            // The order here is storage, entity, folder, path, which differs from the order
            // WFS.save takes.
            stream = WFS.getInputStream(storage, entityID, folder, filepath);
            if (stream == null) {
                throw new Exception("unable to load");
            }
            FSStats.addStats(FSConstants.WFSStats.TYPE, FSConstants.WFSStats.GET, FSConstants.SUCESS, startTime);
            return stream;
        } catch (Exception e) {
            FSStats.addStats(FSConstants.WFSStats.TYPE, FSConstants.WFSStats.GET, FSConstants.FAIL, startTime);
            throw e;
        }
    }

    /**
     * Deletes the file from storage WFS.
     *
     * @return true on success, throws Exception on failure
     */
    public boolean deleteFromStorage() throws Exception {
        return this.deleteFromStorage(FSConstants.DEFAULT_WFS_STORAGE, DC.getServertype(), this.localFilePath);
    }

    /**
     * Deletes the file from storage WFS.
     *
     * @param storage
     * @param folder
     * @param filepath
     * @return true on success, throws Exception on failure
     */
    public boolean deleteFromStorage(String storage, String folder, String filepath) throws Exception {
        if (!isWFSInitialized) {
            registerWFS();
            isWFSInitialized = true;
        }
        long startTime = System.currentTimeMillis();
        try {
            // A false result is turned into an exception so every failure reaches the caller the
            // same way.
            if (!WFS.delete(storage, entityID, folder, filepath)) {
                throw new Exception("Unable to delteFromStorage");
            }
            FSStats.addStats(FSConstants.WFSStats.TYPE, FSConstants.WFSStats.DEL, FSConstants.SUCESS, startTime);
            return true;

        } catch (Exception e) {
            FSStats.addStats(FSConstants.WFSStats.TYPE, FSConstants.WFSStats.DEL, FSConstants.FAIL, startTime);
            throw e;
        }
    }

    /**
     * Initializes FTS with the given access flags and listeners.
     *
     * @param allowRead
     * @param allowWrite
     * @param getListener
     * @param putListener
     * @return boolean
     */
    public static boolean registerFTS(boolean allowRead, boolean allowWrite, FTGetListener getListener, FTPutListener putListener) throws Exception {

        try {
            FTS.initialize(allowRead, allowWrite, getListener, putListener);
            LOGGER.log(Level.INFO, "SM-->[FS] FTS initialized succesfully");
            isFTSInitialized = true;
            return true;
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "SM-->[FS][EXCEPTION] Exception in FTS initialization", ex);
            throw ex;
        }
    }

    /**
     * Sends the content of the file to the remote server throws Exception on
     * failure.
     *
     * @param destinationDC
     * @param destinationCluster
     * @param destinationIP
     * @param destinationFilePath
     * @return FTStatus
     * @throws java.lang.Exception
     */
    public FTStatus transferTo(String destinationDC,
            String destinationCluster,
            String destinationIP,
            String destinationFilePath) throws Exception {

        // transferTo and transferFrom with explicit parameters share the "fs" channel.
        String processChannel = "fs";
        RemoteFile remoteFile = new RemoteFile(destinationDC,
                destinationCluster,
                destinationFilePath,
                destinationIP,
                this.entityID,
                true);
        return this.transferTo(processChannel, remoteFile);
    }

    /**
     * Sends the content of the file to the remote server throws Exception on
     * failure.
     *
     * @param processChannel
     * @param remoteFile
     * @return FTStatus
     */
    public FTStatus transferTo(String processChannel, RemoteFile remoteFile) throws Exception {
        if (!isFTSInitialized) {
            // Uses the default listeners with read and write allowed; a later explicit registerFTS
            // call is not made by this path.
            registerFTS();
            isFTSInitialized = true;
        }
        long startTime = System.currentTimeMillis();
        FTStatus status = null;
        try {
            if (!this.exists()) {
                throw new Exception("File not exist");
            }
            this.length();
            status = FTS.transferFile(this.localFilePath, remoteFile, processChannel);
            FSStats.addStats(FSConstants.FTSStats.TYPE, FSConstants.FTSStats.SHIFT_TO, FSConstants.SUCESS, startTime);
            return status;
        } catch (Exception e) {
            FSStats.addStats(FSConstants.FTSStats.TYPE, FSConstants.FTSStats.SHIFT_TO, FSConstants.FAIL, startTime);
            throw e;
        }
    }

    /**
     * Fetches the file from the given remote server into the local file path
     * over the "fs" process channel.
     *
     * @param sourceDC
     * @param sourceCluster
     * @param sourceIP
     * @param sourceFilePath
     * @return FTStatus
     * @throws java.lang.Exception
     */
    public FTStatus transferFrom(String sourceDC,
            String sourceCluster,
            String sourceIP,
            String sourceFilePath) throws Exception {

        String processChannel = "fs";
        RemoteFile remoteFile = new RemoteFile(sourceDC,
                sourceCluster,
                sourceFilePath,
                sourceIP,
                this.entityID,
                true);
        return this.transferFrom(processChannel, remoteFile);
    }

    /**
     * Fetches the remote file into the local file path over the given process
     * channel.
     *
     * @param processChannel
     * @param remoteFile
     * @return FTStatus
     * @throws java.lang.Exception
     */
    public FTStatus transferFrom(String processChannel, RemoteFile remoteFile) throws Exception {
        if (!isFTSInitialized) {
            registerFTS();
            isFTSInitialized = true;
        }
        long startTime = System.currentTimeMillis();
        FTStatus status = null;
        try {
            // No local existence check here, because the local path is the target of the fetch.
            status = FTS.fetchFile(this.localFilePath, remoteFile, processChannel);
            FSStats.addStats(FSConstants.FTSStats.TYPE, FSConstants.FTSStats.SHIFT_FROM, FSConstants.SUCESS, startTime);
            return status;

        } catch (Exception e) {
            FSStats.addStats(FSConstants.FTSStats.TYPE, FSConstants.FTSStats.SHIFT_FROM, FSConstants.FAIL, startTime);
            throw e;
        }
    }

    /**
     * Deletes the file from backups, WFS, and file system
     *
     * @return true on success, throws Exception on failure.
     */
    public boolean deleteAll() throws Exception {
        // Runs in order backup, storage, then local file; if a step throws, the later steps are
        // skipped.
        long startTime = System.currentTimeMillis();
        try {
            this.deleteFromBackup();
            this.deleteFromStorage();
            // A local file that stays after delete counts as a failure.
            if (!this.delete() && this.exists()) {
                throw new Exception("Unable to delete local file");
            }
            FSStats.addStats("FILE", "delete", FSConstants.SUCESS, startTime);
            return true;
        } catch (Exception e) {
            FSStats.addStats("FILE", "delete", FSConstants.FAIL, startTime);
            throw e;
        }
    }

    /**
     * Sets up the pool to the backup cluster and maps the two backup servlets, adding each only
     * when it is not mapped yet.
     */
    private static boolean registerBackup() throws Exception {
        try {
            // set backupfs connpool.
            WCPConnPoolConfig walConnPool = new WCPConnPoolConfig(FSConstants.BKP_CONNPOOL, DC.getServertype(), FSConstants.BKPSERVERTYPE, FSConstants.BKPCLUSTER);
            walConnPool.setContext(FSConstants.BKPFS_CONTEXT);
            walConnPool.enableAR(true);
            walConnPool.create();

            if (WCPServletMapper.getServlet(FSConstants.BKP_SENDBACKUP_SERVLET_NAME) == null) {
                WCPServletMapper.addServlet(FSConstants.BKP_SENDBACKUP_SERVLET_NAME, FSConstants.BKP_SENDBACKUP);
            }
            if (WCPServletMapper.getServlet(FSConstants.BKP_ACK_SERVLET_NAME) == null) {
                WCPServletMapper.addServlet(FSConstants.BKP_ACK_SERVLET_NAME, FSConstants.BKP_ACK);
            }
            LOGGER.log(Level.INFO, "SM-->[FS] BKP initialized succesfully");
            return true;
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "SM-->[FS][EXCEPTION] Exception in BKP initialization", ex);
            throw ex;
        }
    }

    private static boolean registerWFS() throws Exception {
        try {
            // WFS reads server.dir, so it is copied from server.home before initialize.
            System.setProperty("server.dir", System.getProperty("server.home"));
            if (WFS.initialize() == false) {
                throw new Exception("WFS failed to start");
            }
            LOGGER.log(Level.INFO, "SM-->[FS] WFS initialized succesfully");
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "SM-->[FS][EXCEPTION] Exception in WFS initialization", ex);
            throw ex;
        }
        return true;
    }

    private static boolean registerFTS() throws Exception {
        boolean allowRead = true;
        boolean allowWrite = true;
        FTGetListener getListener = new FTSGetListener();
        FTPutListener putListener = new FTSPutListener();
        // The flag is set only after the call returns, so it stays false if initialisation throws.
        boolean registered = registerFTS(allowRead, allowWrite, getListener, putListener);
        isFTSInitialized = registered;
        return registered;
    }

    /**
     * The first IP found is cached for the life of the process, so it never changes after a later
     * cluster change.
     */
    private static String getBkpIP() {
        if (bkpIP == null && DC.getIpsOfACluster(FSConstants.BKPCLUSTER) != null) {
            List<String> ips = (List) DC.getIpsOfACluster(FSConstants.BKPCLUSTER).get("ips");
            if (ips != null && ips.size() > 0) {
                setBkpIP(ips.get(0));
            }
        }
        return bkpIP != null ? bkpIP : BackupClient.getBkpServerIP();
    }

    private static void setBkpIP(String ip) {
        bkpIP = ip;
    }


}
