/*
 * Persists write-ahead log messages for one entity and path, either to local part files indexed by
 * a .meta sidecar, or to a backup server through a connection pool, or to both. append, checkPoint
 * and delete each build a WALMsg and route it through sendWal. A local update or checkpoint passes
 * through updateLocal, appendWal and appendWALFile: appendWal writes a header and body to the
 * current part, rolls over to a new part past the size limit, and rewrites the meta. A static
 * cache keyed by server type and path holds the latest meta for each WAL. iterate replays from the
 * local meta's checkpoint or fetches entries over HTTP, and the backup pool is registered lazily
 * on the first backup-enabled call.
 */
package com.adventnet.wms.servercommon.components.fs;

import com.adventnet.wms.common.HttpConnection;
import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.common.pex.io.ProgressiveJSONInputStream;
import com.adventnet.wms.servercommon.FixedHashMap;
import com.adventnet.wms.servercommon.ServerUtil;
import com.adventnet.wms.servercommon.components.backup.BackupClient;
import com.adventnet.wms.servercommon.components.net.WCPConnPoolConfig;
import com.adventnet.wms.servercommon.components.net.WCPDispatcher;
import com.adventnet.wms.servercommon.dc.DC;

import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/*
Write-ahead log kept locally (as part files indexed by a .meta file) and/or on the backup server.

Operation codes used for WAL messages: 1 = update, 2 = checkpoint, 3 = delete.
*/
public final class WALFile {
  private static final Logger LOGGER = Logger.getLogger(WALFile.class.getName());
  /**
   * Backup server address taken from the cluster list on the first lookup; it is static, so every
   * instance shares it.
   */
  private static String bkpIP = null;
  /**
   * Static flag shared by every instance: the first backup-enabled operation in the process
   * registers the connection pool, and later operations skip that step.
   */
  private static boolean isWALInitialized = false;
  /**
   * Latest meta for each WAL, keyed by server type, "$" and the WAL path, so appendWal can skip
   * reading the .meta file; delete removes the entry, and a failed write drops it.
   */
  private static Map<String,FSWALObject> walCache=Collections.synchronizedMap(new FixedHashMap<String,FSWALObject>(5000,1.1f,true));
  private String entityID;
  private String walFileName;
  private boolean isLocal;
  private boolean isBackupWAL;
  private String walFilePath;
  /**
   * The default WAL directory is the data home, then the server type, then "WAL".
   */
  private String walHome = Paths.get(ServerUtil.dataHome,DC.getServertype(),"WAL").toString();

    /**
     * At least one of local or backup storage must be enabled. The ".wal" suffix is appended to
     * fileName, so "chat" becomes "<walHome>/chat.wal". Part files are this path followed directly
     * by a part name, and the meta file is this path plus ".meta".
     */
    public WALFile(String entityID,String fileName,boolean isLocal,boolean isBackupWAL) throws Exception{
        if(!isLocal && !isBackupWAL){
            throw new Exception("Both local and backup is disabled for walFile");
        }
        this.entityID = entityID;
        this.walFileName=fileName+".wal";
        this.isLocal = isLocal;
        this.isBackupWAL = isBackupWAL;
        this.walFilePath=getWalFilePath(walFileName);
    }
    private String getWalFilePath(String walFileName){
        return Paths.get(walHome,walFileName).toString();
    }

    /**
     * Sets the home dir for WAL.
     * @param walHome home locaiton for WAL
     */
     public void setWalHome(String walHome) {
        // The path is recomputed because it is also the key for the cache, the meta file and the
        // remote path sent to the backup server.
        this.walHome = walHome;
        this.walFilePath=getWalFilePath(walFileName);
     }

    /**
     * Appends a data entry of type UPDATE into the file
     * @param data data to be appended into this WAL file
     */
    public WALFile append(String data)throws Exception{
        // The current time serves as the unique id, which updateLocal later parses as a long.
        WALMsg msg=new WALMsg(Long.toString(System.currentTimeMillis()),FSConstants.WAL.APPEND,0,data);
        return append(msg,FSConstants.DEFAULT_WAL_TYPE);
    }
    /**
     * Appends WAL data into this WAL file
     * @param walmsg message to be persisted in wal
     * @param walType type of the WAL, stored in the meta data and sent to the backup server
     */
    public WALFile append(WALMsg walmsg,int walType) throws Exception{
        // register runs before the flag is set, so if it throws the flag stays false and the next
        // call tries again.
        if(isBackupWAL && !isWALInitialized){
             register();
             isWALInitialized=true;
        }
        long startTime = System.currentTimeMillis();
        try{
            // For a local WAL the message's unique id must be numeric text, because updateLocal
            // parses it as a long and a non-number fails the append.
            sendWal(walmsg,walType,FSConstants.WAL.APPEND);
            FSStats.addStats("WAL","append","Sucess",startTime);
            return this;
        }catch(Exception e){
            FSStats.addStats("WAL","append","Fail",startTime);
            throw e;
        }
    }
    /**
     * Saves a checkpoint including all the data till this point.
     */
    public void checkPoint() throws Exception{
        checkPoint(FSConstants.DEFAULT_WAL_TYPE);
    }

    /**
     * Saves a checkpoint including all the data till this point.
     * @param walType type of the WAL, stored in the meta data and sent to the backup server
     */
    public void checkPoint(int walType) throws Exception{
        if(isBackupWAL && !isWALInitialized){
             register();
             isWALInitialized=true;
        }
        long startTime = System.currentTimeMillis();
        try{
            // The checkpoint record carries empty data; appendWal records its end offset as the
            // point from which restore starts.
            WALMsg walmsg=new WALMsg(Long.toString(System.currentTimeMillis()),FSConstants.WAL.CHECKPOINT,0,"");
            sendWal(walmsg,walType,FSConstants.WAL.CHECKPOINT);
            FSStats.addStats("WAL","checkpoint","Sucess",startTime);
        }catch(Exception e){
            FSStats.addStats("WAL","checkpoint","Fail",startTime);
            throw e;
        }
    }

    /**
     * deletes the wal file
     */
    public void delete() throws Exception{
        delete(FSConstants.DEFAULT_WAL_TYPE);
    }
    /**
     * delete the wal file
     * @param walType type of the WAL, sent to the backup server
     */
    public void delete(int walType) throws Exception{
        if(isBackupWAL && !isWALInitialized){
             register();
             isWALInitialized=true;
        }
        long startTime = System.currentTimeMillis();
        try{
            WALMsg walmsg=new WALMsg(Long.toString(System.currentTimeMillis()),FSConstants.WAL.DELETE,0,"");
            // For a local WAL this removes every listed part file, the meta file and the cache
            // entry, and a backup WAL is also sent the delete message.
            sendWal(walmsg,walType,FSConstants.WAL.DELETE);
            FSStats.addStats("WAL","delete","Sucess",startTime);
        }catch(Exception e){
            FSStats.addStats("WAL","delete","Fail",startTime);
            throw e;
        }
    }

    /**
     * Restores the WAL entries for this file path and entity id and returns them as a list
     */
    public List<Hashtable> iterate() throws Exception {
      if(isBackupWAL && !isWALInitialized){
             register();
             isWALInitialized=true;
      }
     long startTime = System.currentTimeMillis();
     List<Hashtable> result = null;
     try {
        // A local meta file takes precedence; the backup server is asked only when no local meta
        // exists.
        if(isLocal && Files.exists(Paths.get(walFilePath+".meta"))) {
            return restoreWAL();
        } else if(isBackupWAL) {
        // Uses fixed port 6060 on the address that getBkpIP returns.
        HttpConnection connection = new HttpConnection("http://" + getBkpIP()+ ":6060/restorewal");
        connection.addParameter("servertype",DC.getServertype());
        connection.addParameter("entityid",entityID);
        if (walFilePath != null) {
            connection.addParameter("remotefilepath",walFilePath);
        }
        Object data = connection.doGet();
        if (data != null) {
            result = (List<Hashtable>) data;
        }
      }
        // A null result becomes a NullPointerException, so it is logged and counted as a failed
        // restore; this includes a local-only WAL that has no meta file.
        if(result==null) throw new NullPointerException();
        FSStats.addStats("WAL","restore","Sucess",startTime);
        return result;
     } catch (Exception ex) {
        LOGGER.log(Level.SEVERE,"SM-->[FS][EXCEPTION] Exception in restoreWAL for entityID:"+entityID+"::FilePath:"+walFilePath,ex);
        FSStats.addStats("WAL","restore","Fail",startTime);
        throw ex;
     }
    }

   /**
    * Replays entries from the last checkpoint onward; returns an empty list when no meta exists,
    * and throws if reading a part fails.
    */
   private List<Hashtable> restoreWAL() {
       List<Hashtable> result=null;
        try
        {
            result = new ArrayList();
            // If the meta file is gone by the time it is read here, null comes back and the empty
            // result is returned.
            FSWALObject oldWalObj = MetaWal.getMeta(DC.getServertype(),walFilePath);
            if(oldWalObj!=null){
                List<String> partNameList=oldWalObj.getWalPartList();
                // If the checkpoint part is not in the list, indexOf gives -1 and get(-1) fails,
                // so restore fails.
                int i=partNameList.indexOf(oldWalObj.getLastCheckPointPart());
                // Only the first part starts at the checkpoint position; pos is reset to 0 after
                // each part, so later parts are read from their start. The checkpoint position is
                // the end of the checkpoint record, so that record itself is not returned.
                long pos=oldWalObj.getLastCheckPointPos();
                for (; i < partNameList.size(); i++) {
                    String filePath=oldWalObj.getWalFilePath()+partNameList.get(i);
                    java.io.File walFile = new java.io.File(filePath);
                    try(RandomAccessFile raf = new RandomAccessFile(walFile, "rw");) {
                        WalHeader walHeader = null;
                            // Each record is a fixed-size header followed by a body whose byte
                            // count the header holds; with a 20-byte body at pos 0, the next
                            // record starts at WalHeader.length + 20.
                            for(; pos < raf.length(); ){
                                if(walHeader!=null)
                                  walHeader.clear();
                                else
                                  walHeader = new WalHeader();
                                // The header object is reused across records and cleared before
                                // each read.
                                raf.getChannel().read(walHeader.getRawBuffer(),pos);
                                walHeader.setSeekPosition(pos);
                                ByteBuffer buff = ByteBuffer.allocate(walHeader.getLength());
                                raf.getChannel().read(buff,pos+WalHeader.length);
                                buff.flip();
                                String data=StandardCharsets.UTF_8.decode(buff).toString();
                                // Each entry is the header's fields as a table, plus the decoded
                                // body under "data".
                                Hashtable ht=walHeader.getWalMsg();
                                ht.put("data",data);
                                result.add(ht);
                                pos += WalHeader.length+walHeader.getLength();
                            }
                            pos = 0;
                     }
                     catch(Exception ex){
                          LOGGER.log(Level.SEVERE,"SM-->[BKPEXCEPTION] Exception at walhandlerFile."+walFilePath+"::filePath:"+filePath,ex);
                          throw ex;
                     }
                }
            }
        }
        catch(Exception e)
        {
            LOGGER.log(Level.SEVERE,"SM-->[BKPEXCEPTION] Exception at walhandlerFile."+walFilePath,e);
            // Any failure aborts the whole restore, and entries read before it are not returned.
            throw new RuntimeException(e);
        }
        return result;
    }
  public ProgressiveJSONInputStream restoreProgressive() throws Exception {
    // Unlike the other operations, this registers regardless of isBackupWAL and always reads from
    // the backup server, never from local parts.
    if(!isWALInitialized){
             register();
             isWALInitialized=true;
    }
    long startTime = System.currentTimeMillis();
    try
    {
     HttpConnection connection = new HttpConnection("http://" + getBkpIP()+ ":6060/restorewal");
     connection.addParameter("servertype",DC.getServertype());
     connection.addParameter("entityid",entityID);
     // Asks the server for a progressive response, which is wrapped as a stream rather than
     // decoded as one object.
     connection.addParameter("isprogressive",true);
     if (walFilePath != null) {
        connection.addParameter("remotefilepath",walFilePath);
     }
     ProgressiveJSONInputStream prog = null;

     prog = new ProgressiveJSONInputStream(connection.getStream());

     if(prog==null) throw new NullPointerException();
     FSStats.addStats("WAL","restore_prog","Sucess",startTime);
     return prog;
    }
  catch (Exception ex) {
    LOGGER.log(Level.SEVERE,"SM-->[FS][EXCEPTION] Exception in restoreProgressive for entityID:"+entityID+"::FilePath:"+walFilePath,ex);
    FSStats.addStats("WAL","restore_prog","Fail",startTime);
    throw ex;
  }
 }

  private static boolean register() throws Exception{
    try
    {
        // Creates the pool named "walconnpool" for the "bkpserver-main" cluster; sendWal
        // dispatches to this name, so this must run before the first backup send.
        WCPConnPoolConfig walConnPool= new WCPConnPoolConfig("walconnpool",DC.getServertype(), "bkpserver", "bkpserver-main");
        walConnPool.setContext("wal");
        walConnPool.enableAR(true);
        walConnPool.create();
        LOGGER.log(Level.INFO,"SM-->[FS] WAL initialized succesfully");
        return true;
    }
    catch(Exception ex) {
      LOGGER.log(Level.SEVERE,"SM-->[FS][EXCEPTION] Exception in WAL initialization",ex);
      throw ex;
    }
  }

    private void sendWal(WALMsg msg,int walType,int opr)throws Exception
    {
        // The whole switch below depends on isLocal, so a backup-only WAL skips it.
        if(isLocal)
        switch(opr){
            // update and checkpoint are appended to the local WAL, anything else deletes it
            case FSConstants.WAL.APPEND:
            case FSConstants.WAL.CHECKPOINT:
                // A local failure throws before the backup send, so when local storage is enabled
                // the backup server is not sent a message that failed to store locally.
                if(!updateLocal(msg, walType)) {
                    throw new Exception("Local WAL write failed for walFilePath:"+walFilePath);
                }
                break;
            default:
                // On the delete path, every part listed in the meta is removed and then the meta
                // itself; with no meta, only the cache entry is cleared.
                FSWALObject walObj = MetaWal.getMeta(DC.getServertype(),walFilePath);
                if(walObj!=null) {
                    for(String walPart:walObj.getWalPartList()) {
                        Files.deleteIfExists(Paths.get(walFilePath+walPart));
                    }
                    Files.deleteIfExists(Paths.get(walFilePath+".meta"));
                }
                walCache.remove(DC.getServertype()+"$"+walFilePath);
            }
        if(isBackupWAL){
            Hashtable<String,String> walData = new Hashtable();
            walData.put("entityid",entityID);
            walData.put("servertype",DC.getServertype());
            walData.put("remotefilepath",walFilePath);
            walData.put("type",Integer.toString(walType));
            walData.put("walmsg",msg.toString());
            // The message is sent together with the entity, server type, path and WAL type on the
            // pool that register created.
            WCPDispatcher.sendData("walconnpool",1,HttpDataWraper.getString(walData));
        }
    }


    private boolean updateLocal(WALMsg msg,int walType)
    {
        try
        {
            // A fresh meta object; appendWal fills in its part and checkpoint fields from the
            // cached or stored meta.
            FSWALObject walObj = new FSWALObject(DC.getServertype(),entityID,walFilePath,walType);
            walObj.setVersion(1);
            // The header length is the UTF-8 byte count of the body, as written.
            WalHeader header=new WalHeader(msg.getVersion(),Long.parseLong(msg.getUniqueID()), msg.getCtime(), msg.getFlag(), msg.getOpr(), msg.getData().getBytes(StandardCharsets.UTF_8).length,0);
            return appendWal(walObj, header,msg.getData());
        }
        catch(Exception e)
        {
            LOGGER.info("SM-->[BKPEXCEPTION] Exception at updateLocal for walFilePath:"+walFilePath+" .Ex:"+e);
            throw e;
        }
    }

  private static String getBkpIP() {
    // The first backup server IP found is cached for the life of the process and never refreshed;
    // without one, the address the backup server registered with the backup client.
    if(bkpIP == null && DC.getIpsOfACluster("bkpserver-main") != null) {
      List<String> ips = DC.getIpsOfACluster("bkpserver-main").get("ips");
      if(ips != null && ips.size()>0) {
        setBkpIP(ips.get(0));
      }
    }
    return bkpIP != null ? bkpIP : BackupClient.getBkpServerIP();
  }
  private static void setBkpIP(String ip) {
    bkpIP = ip;
  }

    /**
     * Updates the part files and meta under a lock on the interned remote path string, shared by
     * all instances with that path.
     */
    private synchronized boolean appendWal(FSWALObject walObj,WalHeader walHeader,String data)
    {
        try{
            String walFilePath=null;
            String partName=null;
            long pos=-1;
            // a new part file is started once the current one exceeds 10 MB
            long walFileSize=10485760;
            // Interning makes equal path strings share one lock object, so different WALFile
            // instances writing to the same path do not interleave part writes and meta updates.
            synchronized(walObj.getRemoteFilePath().intern()) {
                // The cache is tried first, and the meta file is read only on a miss.
                FSWALObject oldWalObj =walCache.get(walObj.getServerType()+"$"+walObj.getRemoteFilePath());
                if(oldWalObj==null){
                    oldWalObj = MetaWal.getMeta(walObj.getServerType(),walObj.getRemoteFilePath());
                }
                if(oldWalObj==null){
                    // On the first write for this path, a new part is created and the checkpoint
                    // is set at its start; the part name is parsed as a long for the checkpoint
                    // time, so it must be numeric.
                    partName = walObj.addPart();
                    walObj.setLastCheckPointPart(partName);
                    walObj.setLastCheckPointPos(0);
                    walObj.setLastCheckPointTime(Long.parseLong(partName));
                }else{
                    partName = oldWalObj.getLastPart();
                    walFilePath = oldWalObj.getWalFilePath()+partName;
                    // Rollover is strict: a part of exactly 10485760 bytes still receives the
                    // write, while one byte more starts a new part.
                    if(Files.exists(Paths.get(walFilePath)) && Files.size(Paths.get(walFilePath))>walFileSize){
                        partName=oldWalObj.addPart();
                        walFilePath = oldWalObj.getWalFilePath()+partName;
                    }
                    walObj.setLastCheckPointPart(oldWalObj.getLastCheckPointPart());
                    walObj.setLastCheckPointPos(oldWalObj.getLastCheckPointPos());
                    walObj.setLastCheckPointTime(oldWalObj.getLastCheckPointTime());
                    // Carrying forward the part list and checkpoint keeps earlier parts listed in
                    // the rewritten meta, so restoreWAL can still reach them.
                    walObj.setLastPartPos(oldWalObj.getLastPartPos());
                    walObj.setVersion(oldWalObj.getVersion());
                    walObj.setWalPartList(oldWalObj.getWalPartList());
                    walObj.setLastPart(partName);
                }
                // A non-positive result means the write failed; the cache entry is then dropped
                // and the failure reported.
                pos= appendWALFile(walObj,walHeader,data);
                if(pos>0){
                    // pos is the end offset of the record just written, which is where the next
                    // record will start.
                    walObj.setLastPartPos(pos);
                    if(walHeader.getOpr()==2){
                        // The checkpoint lies in the part just written to.
                        walObj.setLastCheckPointPart(partName);
                        walObj.setLastCheckPointPos(pos);
                        walObj.setLastCheckPointTime(walHeader.getCreatedTime());
                    }
                    // The cache and the meta file are both updated while the lock is held, so the
                    // next writer sees this part and position.
                    walCache.put(walObj.getServerType()+"$"+walObj.getRemoteFilePath(), walObj);
                    MetaWal.putMeta(walObj.getServerType(),walObj.getRemoteFilePath(), walObj);
                }else{
                    walCache.remove(walObj.getServerType()+"$"+walObj.getRemoteFilePath());
                    return false;
                }
            }
            return true;
        }catch(Exception ex){
            LOGGER.info("SM-->[BKPEXCEPTION] Exception at appendWal  for walFilePath:"+walFilePath+" .Ex:"+ex);
            return false;
        }
    }
    private long appendWALFile(FSWALObject walObj,WalHeader walHeader,String data) {
        long pos=-1;
        // Writes go to the part named by getLastPart, which appendWal has set to the current part
        // or the newly rolled one.
        String walFilePath=walObj.getWalFilePath()+walObj.getLastPart();
        ByteBuffer walHeaderBuffer = walHeader.getWriteBuffer();
        ByteBuffer dataBuffer = ByteBuffer.allocate(1024);
        try {
            // Missing parent directories and the part file are created on first use.
            java.io.File directory = new java.io.File(Paths.get(walFilePath).getParent().toString());
            if(!directory.exists()){
                directory.mkdirs();
            }
            if(!Files.exists(Paths.get(walFilePath))){
                Files.createFile(Paths.get(walFilePath));
            }
            byte[] dataByte = data.getBytes(StandardCharsets.UTF_8);
            if(dataByte.length>dataBuffer.capacity()){
                dataBuffer=ByteBuffer.allocate(dataByte.length);
            }
            dataBuffer.put(dataByte);
            long walChannelPosition = 0;
            try(SeekableByteChannel walChannel = Files.newByteChannel(Paths.get(walFilePath), StandardOpenOption.APPEND);){
                // In APPEND mode the initial position is the current file size, which is the
                // offset where this record begins.
                walChannelPosition = walChannel.position();
                dataBuffer.flip();
                walChannel.write(walHeaderBuffer);
                walChannel.write(dataBuffer);
                // Returns the end offset of this record: with a 500-byte file and a 20-byte body,
                // it is 500 + WalHeader.length + 20.
                return walChannelPosition + WalHeader.length+walHeader.getLength();
            } catch (Exception e) {
                LOGGER.info("Exception at walFile:"+walFilePath+" .Ex:"+e);
            }
        } catch (Exception ex) {
           LOGGER.info("SM-->[BKPEXCEPTION] Exception at walhandlerFile."+walFilePath+" .Ex:"+ex);
        }finally{
            // Buffers are cleared in every case, and any failure returns -1, which appendWal
            // treats as a failed write.
            walHeaderBuffer.clear();
            dataBuffer.clear();
        }
        return pos;
    }
}
