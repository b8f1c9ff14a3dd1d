/*
 * Moves file bytes between local streams and the distributed store, borrowing a pooled client for
 * each call and handing it back in a finally block. Writes copy an input stream into a new store
 * file through a buffer sized by WFSConfManager, encrypting when file encryption is on, and return
 * the block id the client reports. Loads and reads fetch a file by path and block id and decrypt
 * it when asked. Deletion checks that the file exists first. Failures are logged, counted in
 * StatsDB and WFSStats, and turned into a null or false result instead of being thrown.
 */
package com.adventnet.wms.servercommon.wfs;

import com.adventnet.dfs.DFSClient;
import com.adventnet.dfs.DFSClientPool;
import com.adventnet.wms.servercommon.components.constants.ComponentConstants;
import com.adventnet.wms.servercommon.stats.influx.StatsDB;
import com.zoho.ear.fileencryptagent.FileEncryptAgent;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

class DFS
{
    private static Logger logger = Logger.getLogger(DFS.class.getName());

    /**
     * Passed with the scope ID to each pool lookup in this class, so every client here comes from
     * this service's pool.
     */
    private static String serviceName = "wms";

    private static boolean useGZIP = true;

    /**
     * Returns false instead of throwing when the pool cannot start, after logging and counting a
     * WFS_DFS_NOTINITIALIZE error, so the caller has to check the result.
     */
    public static boolean initialize()
    {
        try
        {
            DFSClientPool.initialize();
            logger.log(Level.INFO, "WFS--> DFS initialized");
            return true;
        } catch (Exception ex)
        {
            logger.log(Level.SEVERE, "WFSERR--> Exception during initialization of DFS", ex);
            StatsDB.recordError(ComponentConstants.WFS_ENUM.getModuleCode(),
                    ComponentConstants.WFS_ENUM.WFS_DFS_NOTINITIALIZE.getErrorCode(), 1);
            WFSStats.addErrorStats("WFS_DFS_NOTINITIALIZE");
            return false;
        }
    }

    /**
     * Uses the scope's default client, with compression off.
     */
    public static String write(String scopeID, String entityID, String keyFilePath, InputStream fis)
    {
        return write(scopeID, entityID, keyFilePath, fis, null);
    }

    /**
     * A non-null gridID selects a grid-specific write client; compression stays off.
     */
    public static String write(String scopeID, String entityID, String keyFilePath, InputStream fis, String gridID)
    {
        return write(scopeID, entityID, keyFilePath, fis, gridID, false);
    }
    
    /**
     * Returns the block id of the newly written file, or null if any step fails. fis is read to
     * its end but is not closed here.
     */
    public static String write(String scopeID, String entityID, String keyFilePath, InputStream fis, String gridID, boolean isCompress)
    {
        String blockID = null;
        byte buffer[] = new byte[WFSConfManager.getWriteBufferSize()];
        int bytesRead = -1;
        DFSClient dfsClient = null;
        try
        {
            // A null gridID falls back to the scope's default client, as in the plain read and
            // delete paths.
            if (gridID != null)
            {
                dfsClient = DFSClientPool.getWriteDFSClientForGrid(scopeID, serviceName, gridID);
            } else
            {
                dfsClient = DFSClientPool.getDFSClient(scopeID, serviceName);
            }
            try (OutputStream out = dfsClient.write(keyFilePath, true, (short) 3,isCompress,true))
            {
                // Encryption follows the global setting at write time and is keyed by entityID.
                // Load and read take isEncrypt as a parameter instead, so the caller has to carry
                // this choice forward.
                if(WFSConfManager.isFileEncryptionEnabled()) {
                OutputStream earOutStream = FileEncryptAgent.getInstance().getEncryptOutputStream(entityID, out,
						false, WFSConfManager.getWMSEARRefreshToken());
                while ((bytesRead = fis.read(buffer)) != -1)
                {
				earOutStream.write(buffer, 0, bytesRead);
                }
                // Closing the encrypting stream writes out what it still holds before the DFS
                // stream closes.
                earOutStream.close();
            }
            else {
                while ((bytesRead = fis.read(buffer)) != -1)
                {
                    out.write(buffer, 0, bytesRead);
                }
            }
		        // This runs while the store stream is still open. If it returns null, the finally
		        // block asks once more.
		        blockID = dfsClient.getBlockId();
            } catch (Exception ex)
            {
                logger.log(Level.SEVERE, "WFS-->[DFSEXCEPTION] Error at write DFS :: keyFilePath:" + keyFilePath + "::scopeID:" + scopeID, ex);
                // Rethrown so the outer catch records DFS_WRITE_FAILED and clears the block id.
                // The finally below runs before that catch and returns the client.
                throw ex;
            } finally {
		if (dfsClient != null)
		{
		    try {
			if(blockID == null) {
			    // Try once more to obtain the block id before the client goes back to the pool
			    blockID = dfsClient.getBlockId();
			}
		    } catch (Exception ex) {
			// A failing second lookup leaves the id null instead of throwing from the finally and
			// replacing the original exception.
			blockID = null;
		    }
		    // The client is returned on success and on failure alike, and the local reference is
		    // cleared.
		    DFSClientPool.returnDFSClient(dfsClient);
		    dfsClient = null;
	    	}
	    }
        } catch (Exception ex)
        {
            logger.log(Level.SEVERE, "WFS-->[WFSEXCEPTION] Error at write DFS :: keyFilePath:" + keyFilePath + "::scopeID:" + scopeID, ex);
            // The finally above may have read the block id of the half-written file: a failed
            // write has none.
            blockID = null;
            StatsDB.recordError(ComponentConstants.WFS_ENUM.getModuleCode(),
                    ComponentConstants.WFS_ENUM.DFS_WRITE_FAILED.getErrorCode(), 1);
            WFSStats.addErrorStats("DFS_WRITE_FAILED");
        }
        return blockID;
    }

    /**
     * Same as the load below, with compression off.
     */
    public static boolean load(String scopeID, String entityID, String blockID, String dfsFilePath, boolean isEncrypt, FileOutputStream fos)
    {
        return load(scopeID, entityID, blockID, dfsFilePath, isEncrypt, fos, false);
    }

    /**
     * Copies the stored file into fos and returns true, or returns false on any exception. fos is
     * written but not closed here, so a false result can leave some bytes already written to it.
     */
    public static boolean load(String scopeID, String entityID, String blockID, String dfsFilePath, boolean isEncrypt, FileOutputStream fos, boolean isCompress)
    {
        try
        {
            DFSClient dfsClient = DFSClientPool.getDFSClient(scopeID, serviceName);
            byte[] buffer = new byte[WFSConfManager.getReadBufferSize()];
            try(InputStream in = dfsClient.read(dfsFilePath, blockID, true,isCompress)){
                int bytesRead = -1;
                // isEncrypt comes from the caller, not from WFSConfManager. If a file written with
                // encryption on is loaded with false, the encrypted bytes are copied as they are.
                if(isEncrypt) {
                    InputStream earInStream = FileEncryptAgent.getInstance().getDecryptInputStream(entityID, in, false, WFSConfManager.getWMSEARRefreshToken());
                    while( ( bytesRead = earInStream.read(buffer) ) != -1 )
                    {
                        fos.write(buffer, 0, bytesRead);
                    }
                }
                else {
                    while ( (bytesRead=in.read(buffer) ) != -1)
                    {
                        fos.write(buffer, 0, bytesRead);
                    }
                }
                // The result is fixed before the finally runs; returning the client does not
                // change it.
                return true;
            } finally {
                if (dfsClient != null)
                {
                    DFSClientPool.returnDFSClient(dfsClient);
                    dfsClient = null;
                }
            }
        } catch (Exception e)
        {
            logger.log(Level.SEVERE, "WFS-->[WFSEXCEPTION] Error at read DFS :: dfsFilePath:" + dfsFilePath + "::scopeID:" + scopeID + "::blockID:" + blockID, e);
            StatsDB.recordError(ComponentConstants.WFS_ENUM.getModuleCode(),
                    ComponentConstants.WFS_ENUM.DFS_READ_FAILED.getErrorCode(), 1);
            WFSStats.addErrorStats("DFS_READ_FAILED");
            return false;
        }
    }

    /**
     * Same as the read below, with compression off.
     */
    public static InputStream read(String scopeID, String entityID, String blockID, String dfsFilePath, boolean isEncrypt)
    {
        return read(scopeID, entityID, blockID, dfsFilePath, isEncrypt, false);
    }

    /**
     * Returns an open stream that the caller reads and closes, or null on failure. The pooled
     * client is returned in the finally as soon as the stream is obtained, before the caller reads
     * any bytes.
     */
    public static InputStream read(String scopeID, String entityID, String blockID, String dfsFilePath, boolean isEncrypt, boolean isCompress)
    {
        try
        {
            DFSClient dfsClient = DFSClientPool.getDFSClient(scopeID, serviceName);

            try
            {
                InputStream in = dfsClient.read(dfsFilePath, blockID, true, isCompress);
                if (isEncrypt)
                {
                    InputStream earInStream;
                    try
                    {
                        // If building the decrypting stream fails, the raw stream is closed before
                        // rethrowing. The caller then gets null and holds no handle it could
                        // close.
                        earInStream = FileEncryptAgent.getInstance().getDecryptInputStream(entityID, in, false, WFSConfManager.getWMSEARRefreshToken());
                    } catch (Exception ex)
                    {
                        in.close();
                        throw ex;
                    }

                    return earInStream;
                }
                return in;

            } finally {
                if (dfsClient != null)
                {
                    DFSClientPool.returnDFSClient(dfsClient);
                    dfsClient = null;
                }
            }
        } catch (Exception e)
        {
            logger.log(Level.SEVERE, "WFS-->[WFSEXCEPTION] Error at read DFS :: dfsFilePath:" + dfsFilePath + "::scopeID:" + scopeID + "::blockID:" + blockID, e);
            StatsDB.recordError(ComponentConstants.WFS_ENUM.getModuleCode(),
                    ComponentConstants.WFS_ENUM.DFS_READ_FAILED.getErrorCode(), 1);
            WFSStats.addErrorStats("DFS_READ_FAILED");
            return null;
        }
    }

    /**
     * Returns true when the file was deleted and also when it was not found, a case marked only by
     * a log line. Returns false only when getting the client or the delete call throws.
     */
    public static boolean deleteFile(String scopeID, String blockID, String dfsFilePath)
    {
        boolean result = false;
        DFSClient dfsClient = null;
        try
        {
            dfsClient = DFSClientPool.getDFSClient(scopeID, serviceName);
            boolean isExist = false;
            try
            {
                isExist = dfsClient.exists(dfsFilePath, blockID);
            } catch (Exception ex)
            {
                // An exception from the existence check counts as not found. It leads to the log
                // line and a true result, not a recorded failure.
                isExist = false;
            }

            if (isExist)
            {
                // delete takes a list of paths; this one-element list removes only this file.
                List<String> al = new ArrayList<>();
                al.add(dfsFilePath);
                dfsClient.delete(al, blockID, true);
            } else
            {
                logger.log(Level.SEVERE, "WFS-->[WFSEXCEPTION] Error at delete DFS, File not "
                        + "exist in DFS :: dfsFilePath:{0}::scopeID:{1}::blockID:{2}",
                        new Object[]{dfsFilePath, scopeID, blockID});
            }
            return true;
        } catch (Exception e)
        {
            logger.log(Level.SEVERE, "WFS-->[WFSEXCEPTION] Error at delete DFS :: dfsFilePath:" + dfsFilePath + "::scopeID:" + scopeID + "::blockID:" + blockID, e);
            StatsDB.recordError(ComponentConstants.WFS_ENUM.getModuleCode(),
                    ComponentConstants.WFS_ENUM.DFS_DELETE_FAILED.getErrorCode(), 1);
            WFSStats.addErrorStats("DFS_DELETE_FAILED");
            // Still false here, because result is never assigned after its declaration.
            return result;
        } finally
        {
            if (dfsClient != null)
            {
                DFSClientPool.returnDFSClient(dfsClient);
                dfsClient = null;
            }
        }
    }
}
