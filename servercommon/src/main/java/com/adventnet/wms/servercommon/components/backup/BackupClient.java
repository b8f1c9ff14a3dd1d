/*
 * Client side of the backup system, kept as static state shared by every caller. initialize builds
 * the single instance, whose constructor maps the three servlets the backup server calls, creates
 * the "bks" connection pool and loads BackupConfManager, and then requires RocksDB to start. The
 * backup server's IP is unknown until the registerbackupserver servlet sets it, and notifyBackup,
 * restoreFileFromBackup and BackupAPI.deleteFromBackup all check it first. close raises the
 * shutdown flag that ends the RemainingFileStats loop.
 */
package com.adventnet.wms.servercommon.components.backup;

import com.adventnet.wms.common.HttpConnection;
import com.adventnet.wms.servercommon.components.backup.servlet.BackupAck;
import com.adventnet.wms.servercommon.components.backup.servlet.RegisterBkpServer;
import com.adventnet.wms.servercommon.components.backup.servlet.SendBackupFile;
import com.adventnet.wms.servercommon.components.backup.wdb.BackupObject;
import com.adventnet.wms.servercommon.components.net.WCPConnPoolConfig;
import com.adventnet.wms.servercommon.components.net.WCPDispatcher;
import com.adventnet.wms.servercommon.components.net.servlet.WCPServletMapper;
import com.adventnet.wms.servercommon.dc.DC;
import com.adventnet.wms.servercommon.rocksdb.RocksDBManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class BackupClient {

    private static final Logger LOGGER = Logger.getLogger(BackupClient.class.getName());
    /**
     * Null until the backup server registers; close does not clear it.
     */
    private static String serverip = null;
    private static final String BACKUP_CONNPOOL = "bks";
    private static final int RESTORE_READ_TIMEOUT = 5000;
    private static final int RESTORE_CONNECT_TIMEOUT = 5000;
    /**
     * Read by the RemainingFileStats loop as its stop condition.
     */
    private static boolean shutdown = false;
    private static BackupClient client = null;

    /**
     * Any exception is logged and swallowed, so the object is still created and initialize's
     * result then depends only on RocksDB starting.
     */
    private BackupClient() {
        try {
            // the servlets the backup server calls: its registration, the push of a file and its ack
            WCPServletMapper.addServlet("registerbackupserver", RegisterBkpServer.class.getName());
            WCPServletMapper.addServlet("sendbackupfile", SendBackupFile.class.getName());
            WCPServletMapper.addServlet("backupack", BackupAck.class.getName());
            WCPConnPoolConfig conf = new WCPConnPoolConfig(BACKUP_CONNPOOL, DC.getServertype(), "bkpserver", null);
            conf.setContext("backupserver");
            conf.create();
            shutdown = false;
            BackupConfManager.initialize();
            LOGGER.log(Level.INFO, "SM-->[BKPCLIENT] BackupClient Initialized at {0}", new Object[]{System.currentTimeMillis()});

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "SM-->[BKPEXCEPTION] Error while initializing BKPClient:{0}", new Object[]{e});
        }
    }

    /**
     * Builds the client once; if RocksDB fails to start the instance is dropped, so a later call
     * constructs it again and re-maps the servlets and pool. Returns whether a client exists
     * afterwards.
     */
    public static boolean initialize() {
        if (client == null) {
            client = new BackupClient();
            if(!RocksDBManager.initialize(true))
            {
                client=null;
            }
        }
        return client != null;
    }

    public static boolean isInitialized() {
        return (client != null);
    }

    public static void close() {
        // Only flags and forgets the client; the pool, servlet mappings and stored IP are left as
        // they are.
        shutdown = true;
        client = null;
    }

    //Called from the WCP servlet registerbackupserver (RegisterBkpServer), mapped when the client starts
    public static void setBkpServerIP(String serverIP) {
        serverip = serverIP;
    }
    
    public static String getBkpServerIP() {
        return serverip;
    }

    public static Hashtable<String, BackupObject> getBackupList(int count) {
        return BackupClientDB.getHeadFiles(count);
    }

    /**
     * Background thread started by its own constructor that wakes once a minute until shutdown is
     * set, so it can take up to a minute to end after close. On exit it clears instance so
     * initialize can start a fresh thread.
     */
    static class RemainingFileStats extends Thread {

        private static RemainingFileStats instance = null;

        private RemainingFileStats() {
            start();
        }

        public static void initialize() {
            if (instance == null) {
                instance = new RemainingFileStats();
            }
        }

        @Override
        public void run() {
            while (!shutdown) {
                try {
                    Thread.sleep(60 * 1000);
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE,"SM-->[BKPEXCEPTION] Error while taking backupStats for filesremaining ::Exception:{0}", new Object[]{e});
                }
            }
            instance = null;
        }
    }

    /**
     * Silently does nothing while no server IP is known; send failures are only logged, so callers
     * never see them.
     */
    public static void notifyBackup(String filePath) {
        try {
            if (getBkpServerIP()!=null) {
                WCPDispatcher.sendData(BACKUP_CONNPOOL, getBkpServerIP(), 1, filePath);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,"SM-->[BKPEXCEPTION] Error while notify backup filepath:{0} :: Exception:{1} ", new Object[]{filePath,e.getMessage()});
        }
    }

    /**
     * Returns true only when remote path and server IP are known, the reply is 200 and the file
     * was written; a non-200 reply, a missing path or IP, or any exception gives false, with
     * exceptions logged at INFO.
     */
    public static boolean restoreFileFromBackup(String entityID, String remoteFilePath,String destFilePath) {
        InputStream istream = null;
        try {
            if (remoteFilePath != null && getBkpServerIP() != null) {
                long start = System.currentTimeMillis();
                // Both connect and read are capped at 5000 ms so a slow backup server cannot block
                // the caller for long.
                HttpConnection con = new HttpConnection("http://" + getBkpServerIP() + ":6060/restorefile", RESTORE_READ_TIMEOUT, RESTORE_CONNECT_TIMEOUT);
                con.addHeader("x-req-origin", DC.getServertype());
                con.addParameter("entityid", entityID);
                con.addParameter("key", remoteFilePath);
                istream = con.getStream();
                if (con.getStatusCode() == 200) {
                    writeToFile(destFilePath, istream);
                    LOGGER.log(Level.INFO, "SM-->[BKPRESTORE] Binary File moved to restore dir from backup server,"
                            + " chid: {0} serverip: {1} remoteFilePath: {2} file size: {3} ",
                            new Object[]{entityID, getBkpServerIP(), remoteFilePath, Files.size(Paths.get(destFilePath))});
                    return true;
                } else {
                    return false;
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "SM-->[BKPRESTORE][BKPEXCEPTION] chid:{0}, remoteFilePath:{1} LR-Exception::{2}", new Object[]{entityID, remoteFilePath, e});
        } finally {
            try {
                // When no stream was opened, istream is null here and the resulting exception is
                // swallowed by the empty catch.
                istream.close();
            } catch (Exception ex) {
                
            }
        }
        return false;
    }
    
    /**
     * Replaces the file at filePath with the stream's bytes, keeping the previous copy aside as
     * filePath.tmp while writing. If the new file ends up shorter than the old one, the old copy
     * is kept under filePath plus a millisecond timestamp; otherwise it is deleted.
     */
    private static  void writeToFile(String filePath,InputStream istream) throws IOException {

        File parentDir = new File(Paths.get(filePath).getParent().toString());
        if (!parentDir.exists()) {
            parentDir.mkdirs();
        }
        File file = new File(filePath);
        // Removes any leftover .tmp first so the existing file can be renamed onto that name.
        Files.deleteIfExists(Paths.get(filePath+".tmp"));
        File tmpFile = new File(filePath+".tmp");
        file.renameTo(tmpFile);
        // The existing file has just been moved to .tmp, so in the normal case this append-mode
        // stream starts on an empty file.
        try (FileOutputStream fos = new FileOutputStream(file, true)) {
            int bytesRead = -1;
            // Chunk size comes from BackupConfManager, which the constructor initialized.
            byte[] byteBuffer = new byte[BackupConfManager.getTransMaxBuffSize()];
            while ((bytesRead = istream.read(byteBuffer)) != -1) {
                fos.write(byteBuffer, 0, bytesRead);
            }
            // With no earlier file, tmpFile.length() is 0, so this branch is always taken and the
            // delete is a no-op. Example: old 10 KB, new 4 KB takes the else branch and preserves
            // the 10 KB copy.
            if(file.length() >= tmpFile.length()) {
                Files.deleteIfExists(Paths.get(tmpFile.getAbsolutePath()));
                
            } else {
                File oldFile = new File(filePath + "." + System.currentTimeMillis());
                LOGGER.log(Level.INFO, "SM-->[AR] fileLength: {0} less than old filelength:{1}. oldfilePath:{2}", new Object[]{file.length(), tmpFile.length(), oldFile.getAbsolutePath()});
                tmpFile.renameTo(oldFile);
            }
        } catch(IOException ioe) {
            LOGGER.log(Level.SEVERE, "SM-->[AR] Exception while writing file {0}.Ex{1}" , new Object[]{file.getAbsolutePath(),ioe});
            Files.deleteIfExists(Paths.get(file.getAbsolutePath()));
            file = new File(filePath);
            tmpFile.renameTo(file);
            Files.deleteIfExists(Paths.get(tmpFile.getAbsolutePath()));
            throw ioe;
        }
        
    }
}
