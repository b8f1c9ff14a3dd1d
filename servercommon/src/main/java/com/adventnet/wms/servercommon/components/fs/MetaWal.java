/*
 * Reads, writes and deletes the sidecar file at walFilePath plus ".meta", which indexes a WAL's
 * part files and its checkpoint. getMeta decodes the whole file as UTF-8 text, turns it into a
 * Hashtable through HttpDataWraper and rebuilds an FSWALObject from it. putMeta writes the
 * object's getStringData text as the complete new file content. WALFile calls these when it
 * appends, restores and deletes.
 */
package com.adventnet.wms.servercommon.components.fs;

import com.adventnet.wms.common.HttpDataWraper;

import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Logger;

class MetaWal {
    private static final Logger LOGGER = Logger.getLogger(MetaWal.class.getName());
    /**
     * Returns null when the meta file is absent, when its version is not 1, when servertype,
     * entityid or remotefilepath is missing, or when any read or parse step throws. A missing
     * numeric field such as waltype or lastPartPos makes its parse throw, so no record is returned
     * rather than a partly filled one.
     */
    public static FSWALObject getMeta(String serverType,String walFilePath){
        FSWALObject record=null;
        String metaFilePath = walFilePath+".meta";
        java.io.File metaFile = new java.io.File(metaFilePath);
        if(!metaFile.exists()){
            return record;
        }
        try(RandomAccessFile raf = new RandomAccessFile(metaFile, "rw");) {
            // The whole file is read into one buffer sized from its length.
            ByteBuffer buff = ByteBuffer.allocate((int)raf.length());
            raf.getChannel().read(buff,0);
            buff.flip();
            String data=StandardCharsets.UTF_8.decode(buff).toString();
            Hashtable<String,String> walData=(Hashtable<String,String>)HttpDataWraper.getObject(data);
            int version = Integer.parseInt(walData.get("version"));
            if(version==1){
                // The record takes the server type stored in the file, not the one passed in.
                serverType=walData.get("servertype");
                String entityID=walData.get("entityid");
                String remoteFilePath=walData.get("remotefilepath");
                int walType=Integer.parseInt(walData.get("waltype"));
                String walFileName=walData.get("walfilename");
                if(serverType!=null && entityID!=null && remoteFilePath!=null){
                    record=new FSWALObject(serverType,entityID,remoteFilePath,walType);
                    record.setWalFileName(walFileName);
                    record.setWalFilePath(walFilePath);
                    // The part list is a serialized string nested inside the outer table, so it is
                    // decoded separately.
                    List<String> partList=(List<String>)HttpDataWraper.getObject(walData.get("partlist"));
                    record.setWalPartList(partList);
                    record.setLastPart(walData.get("lastPart"));
                    record.setLastPartPos(Long.parseLong(walData.get("lastPartPos")));
                    record.setLastCheckPointPart(walData.get("lastCheckPointPart"));
                    record.setLastCheckPointPos(Long.parseLong(walData.get("lastCheckPointPos")));
                    record.setLastCheckPointTime(Long.parseLong(walData.get("lastCheckPointTime")));
                    record.setVersion(version);
                }
            }
            if(buff!=null) 
               buff.clear();
        } catch (Exception ex) {
           LOGGER.info("SM-->[EXCEPTION] Exception at meta wal get for walFilePath:"+walFilePath+" .Ex:"+ex);
        }
        return record;
    }

    public static boolean putMeta(String serverType,String walFilePath,FSWALObject walObj) throws Exception {
        String metaFilePath = walFilePath+".meta";
        ByteBuffer dataBuffer = ByteBuffer.allocate(1024);
        try {
            // The old file is deleted first so that the append below writes the full content into
            // an empty file instead of adding it after the previous data.
            deleteMeta(serverType, walFilePath);
            if (!Files.exists(Paths.get(metaFilePath)))
                Files.createFile(Paths.get(metaFilePath));
                String data = walObj.getStringData();
                byte[] dataByte = data.getBytes(StandardCharsets.UTF_8);
                // The 1024-byte buffer is replaced by one of the exact byte length when the text
                // is longer; for example, 3000 bytes of text gets a 3000-byte buffer.
                if (dataByte.length > dataBuffer.capacity()) {
                    dataBuffer = ByteBuffer.allocate(dataByte.length);
                }
                dataBuffer.put(dataByte);
                try(SeekableByteChannel walChannel = Files.newByteChannel(Paths.get(metaFilePath), StandardOpenOption.APPEND);) {
                    dataBuffer.flip();
                    walChannel.write(dataBuffer);
                    return true;
                } catch (Exception e) {
                    throw e;
                }
        } catch (Exception ex) {
            LOGGER.info("SM-->[EXCEPTION] Exception at meta wal put for walFilePath:" + walFilePath + " .Ex:" + ex);
            // Failures are logged and rethrown, so appendWal sees them as exceptions.
            throw ex;
        } finally {
            if (dataBuffer != null)
                dataBuffer.clear();
        }
    }

    public static boolean deleteMeta(String serverType,String walFilePath) {
        String metaFilePath = walFilePath+".meta";
        try {
            // True only when a file existed and was removed; false when it was absent or when
            // deletion threw.
            return Files.deleteIfExists(Paths.get(metaFilePath));
        } catch (Exception ex) {
            LOGGER.info("SM-->[EXCEPTION] Exception at meta wal delete for walFilePath:"+walFilePath+" .Ex:"+ex);
            return false;
        }
    }
}
