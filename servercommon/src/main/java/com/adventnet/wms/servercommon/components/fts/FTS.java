/*
 * Moves files between servers over WCP: fetchFile pulls a peer's file into a local path, and
 * transferFile pushes a local file by streaming it over an FTUrlConnection. Each transfer gets a
 * random UUID stream id, an FTStatus in a shared bounded map so progress can be read while it
 * runs, and an FTSInfo in FTSThreadLocal that error stats read back. The peer is driven by
 * requests to its "/fts" servlet, told apart by a req_type header: on_response first,
 * on_request_internal in a fetch, then on_complete or on_error. initialize must succeed first, and
 * one connection pool per target cluster is created lazily.
 */
package com.adventnet.wms.servercommon.components.fts;

import com.adventnet.wms.common.CommonUtil;
import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.common.exception.WMSException;
import com.adventnet.wms.servercommon.components.constants.ComponentConstants;
import com.adventnet.wms.servercommon.components.fts.security.FTSecurityUtil;
import com.adventnet.wms.servercommon.components.net.WCPConfManager;
import com.adventnet.wms.servercommon.components.net.WCPConnPoolConfig;
import com.adventnet.wms.servercommon.components.net.WCPDispatcher;
import com.adventnet.wms.servercommon.components.net.servlet.WCPFuture;
import com.adventnet.wms.servercommon.components.net.servlet.WCPRequest;
import com.adventnet.wms.servercommon.components.net.servlet.WCPResponse;
import com.adventnet.wms.servercommon.components.net.servlet.WCPServletMapper;
import com.adventnet.wms.servercommon.components.net.util.WCPUtil;
import com.adventnet.wms.servercommon.dc.DC;
import com.adventnet.wms.servercommon.stats.influx.StatsDB;
import com.adventnet.wms.servercommon.stats.influx.conf.StatsConf;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Collections;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * All state and methods are static, so one set of flags, listeners, pools and statuses serves
 * every transfer in the class loader.
 */
public class FTS {

    private static final Logger LOGGER = Logger.getLogger(FTS.class.getName());
    /**
     * The read and write flags are set by the first successful initialize and by the setters, and
     * are exposed through hasReadPermission and hasWritePermission; fetchFile and transferFile do
     * not read them.
     */
    private static boolean readPermission = false;
    private static boolean writePermission = false;
    /**
     * The listeners are stored by initialize and the setters and are only handed back through the
     * getters in this class.
     */
    private static FTGetListener ftGetListener = null;
    private static FTPutListener ftPutListener = null;
    /**
     * Upper bound in bytes on each chunk that streamFile reads and writes; it must stay positive,
     * since with zero the read position would never advance and the loop would not end.
     */
    private static int chunkSize = FTSConstants.CHUNK_SIZE;
    /**
     * This map is built directly rather than through init, so addFTStatus, getFTStatus and
     * removeFTStatus synchronize on FTS. It holds at most 50 stream statuses, the oldest being
     * evicted first.
     */
    private static ConcurrentFixedMap<String,FTStatus> status = new ConcurrentFixedMap<String,FTStatus>(50);
    /**
     * Maps a pool name ("fts-" plus the cluster) to the code WCPConnPoolConfig.create returned;
     * only codes 1 and 2 are stored, and a present entry makes createWCPConnectionPool skip
     * creation.
     */
    public static Hashtable<String, Integer> connPoolStatus = new Hashtable<String, Integer>(); 
    /**
     * Set last in initialize, so it becomes true only after servlet registration and stats setup
     * have finished without throwing.
     */
    private static boolean isInitialised = false ;
    
    /**
     * Prepares FTS once: it requires WCP to be running, registers the "/fts" servlet, loads the
     * stats definitions, stores the flags and listeners and creates the temp folder. The flags and
     * listeners are taken only from the first successful call.
     */
    public static void initialize(boolean allowRead, boolean allowWrite, FTGetListener getListener, FTPutListener putListener) throws Exception {

        // Failing here records stats with "NA" as the stream mode, since no transfer exists yet,
        // and leaves every setting untouched.
        if(!WCPDispatcher.isInitialized()) {
            StatsDB.recordError(ComponentConstants.FTS.getModuleCode(),ComponentConstants.FTS.FTS_INIT_FAILED_WCP_NOT_INITIALISED.getErrorCode(), 1);
            FTStats.addFTSError("NA", "FTS_INIT_FAILED_WCP_NOT_INITIALISED","Client","Not Generated");
            throw new FTException("WCP is not initialised.");
        }    	
        // A repeat call only logs the current flags; its arguments are ignored, so changing
        // permissions or listeners later needs the setters.
        if(isInitialised == true)
        {
            LOGGER.log(Level.INFO, "HB--> FTS Already Initialised readPermission={0} writePermission={1}",
                    new Object[]{readPermission,writePermission});  
            return;
        }
        /** 
         * Register FTS servlet to WCP
         */
        registerFTSWCPservlet();
        // Runs only after registration succeeded; if registration throws, nothing below runs and
        // isInitialised stays false, so the next call repeats the whole setup.
        initInfluxStatsConf();
        readPermission = allowRead;
        writePermission = allowWrite;
        ftGetListener = getListener;
        ftPutListener = putListener;
        // mkdirs creates any missing parent folders too and does nothing when the folder already
        // exists.
        File ftsTempFile = new File(FTSConstants.TEMP_FILE_PATH);
         /** 
                 * Make sure FTS temp folder is available
         */
        ftsTempFile.mkdirs();
        isInitialised = true;
        LOGGER.log(Level.INFO, "HB--> FTS Initialised readPermission={0} writePermission={1}",
                new Object[]{readPermission,writePermission});
    }
    
    /**
     * Builds four stats definitions keyed fts_client, fts_server, fts_error and
     * fts_security_failure, each a string of four bracketed name lists whose first list repeats
     * the key, and passes them to StatsConf in one call.
     */
    private static void initInfluxStatsConf(){
        
        Hashtable<String, String> statsDefs = new Hashtable<String, String>();
        statsDefs.put("fts_client", "[[\"qos\",\"qos_fts\",\"\",\"fts_client\",false],"+
                                    "[\"servertype\",\"cluster\",\"stream_mode\",\"destination_cluster\",\"destination_dc\",\"destination_ip\",\"ftstatus\"],"+
                                    "[\"stream_id\",\"process_chennel\",\"rkey\",\"local_filepath\",\"remote_filepath\"],"+
                                    "[\"filesize\",\"time_taken\",\"count\"]]");
        
        statsDefs.put("fts_server", "[[\"qos\",\"qos_fts\",\"\",\"fts_server\",false],"
                                    +"[\"servertype\",\"cluster\",\"stream_mode\",\"ftstatus\",\"communication\",\"source_dc\",\"source_cluster\"],"
                                    +"[\"stream_id\"],"
                                    +"[\"filesize\",\"count\"]]");
        
        statsDefs.put("fts_error", "[[\"qos\",\"qos_fts\",\"\",\"fts_error\",false],"
                                    + "[\"servertype\",\"cluster\",\"stream_mode\",\"error_msg\",\"communication\"],"
                                    + "[\"stream_id\"],"
                                    + "[\"count\"]]");
        
        statsDefs.put("fts_security_failure", "[[\"qos\",\"qos_fts\",\"\",\"fts_security_failure\",false],"
                                            +"[\"servertype\",\"cluster\",\"source_dc\",\"method\",\"error_msg\"],"
                                            +"[\"stream_id\"],"
                                            +"[\"count\"]]");
                
        // StatsDB.initialize runs only when loadStatsKeyDef reports success; on false nothing is
        // logged or thrown and initialize carries on.
        if (StatsConf.loadStatsKeyDef(statsDefs)) {
            StatsDB.initialize();
            LOGGER.log(Level.INFO, "HB--> FTS-Influx Stats Initialized");
        }        
    }
    
    /**
     * Maps the "/fts" URI to FTSWCPServlet, the same URI that sendWCPRequest targets on the peer;
     * a failure is counted in stats and rethrown so initialize stops before marking FTS ready.
     */
    private static void registerFTSWCPservlet() throws Exception {
        
        try {
            WCPServletMapper.addServlet("/fts", "com.adventnet.wms.servercommon.components.fts.FTSWCPServlet");
        } catch(Exception e) {
            LOGGER.log(Level.SEVERE,"Exception while registerFTSWCPservlet.", e);
            StatsDB.recordError(ComponentConstants.FTS.getModuleCode(),ComponentConstants.FTS.FTS_INIT_FAILED_EXCEPTION_IN_REGISTER_FTS_SERVLET.getErrorCode(), 1);
            FTStats.addFTSError("NA", "FTS_INIT_FAILED_EXCEPTION_IN_REGISTER_FTS_SERVLET","Client","Not Generated");
            throw e;
        }
    }
    
    /*
     *  Add FTStatus to the static map
     */
    public static synchronized void addFTStatus(String streamId, FTStatus ftstatus) throws FTException {
        
        // Stream ids are fresh UUIDs, so a clash means an id was reused; the existing status is
        // kept and the caller gets an FTException. Because the check and the put both run under
        // the FTS lock, two threads cannot both add the same id.
        if(status.containsKey(streamId)) {
            throw new FTException("StreamId already precent streamId="+streamId);
        } else {
            status.put(streamId, ftstatus);
        }
    }

    public static synchronized FTStatus getFTStatus(String streamId) {
        
        // Returns null both for an unknown id and for one already evicted from the 50-entry map.
        if(status.containsKey(streamId)) {
            return status.get(streamId);
        }
        return null;
    }
    
    public static synchronized FTStatus removeFTStatus(String streamId) {
        
        // Neither transfer method in this class removes its own entry, so a status stays readable
        // after its transfer until a caller removes it here or newer entries evict it.
        if(status.containsKey(streamId)) {
            return status.remove(streamId);
        }
        return null;
    }
    
    public static boolean hasReadPermission() {
        return readPermission;
    }

    /**
     * The setters are plain static writes with no lock; they overwrite what the first initialize
     * stored.
     */
    public static void setReadPermission(boolean readpermission) {
        readPermission = readpermission;
    }

    public static boolean hasWritePermission() {
        return writePermission;
    }

    public static void setWritePermission(boolean writepermission) {
        writePermission = writepermission;
    }

    public static FTGetListener getFtGetListener() {
        return ftGetListener;
    }

    public static void setFtGetListener(FTGetListener ftGetlistener) {
        ftGetListener = ftGetlistener;
    }

    public static FTPutListener getFtPutListener() {
        return ftPutListener;
    }

    public static void setFtPutListener(FTPutListener ftPutlistener) {
        ftPutListener = ftPutlistener;
    }

    /*
     * Fetch file from remote client
     */
    public static FTStatus fetchFile(String localFilePath, RemoteFile remoteFile,String processChannel) throws Exception {
               
        // Only the FTS flag is checked here; WCP readiness rests on the check initialize made.
        if (!isInitialised()) {
            StatsDB.recordError(ComponentConstants.FTS.getModuleCode(),ComponentConstants.FTS.FTS_NOT_INITIALIZED.getErrorCode(), 1);
            FTStats.addFTSError(FTSConstants.STREAM_MODE.getName(FTSConstants.STREAM_MODE.GET), "FTS_NOT_INITIALIZED","Client","Not Generated");
            throw new FTException("FTS is not initialised.");
        }
        // An empty local path is rejected before the remote file or any shared state is touched.
        if (CommonUtil.isEmpty(localFilePath)) {
            StatsDB.recordError(ComponentConstants.FTS.getModuleCode(),ComponentConstants.FTS.LOCAL_FILEPATH_IS_EMPYTY.getErrorCode(), 1);
            FTStats.addFTSError(FTSConstants.STREAM_MODE.getName(FTSConstants.STREAM_MODE.GET), "LOCAL_FILEPATH_IS_EMPYTY","Client","Not Generated");
            throw new FTException("Local file path is null, filePath=" + localFilePath);
        } 
                
        /**
         * Update Remote File Information from existing one.
         * If not set then fill the defaults
         */
        if(CommonUtil.isEmpty(remoteFile.getFilePath())){
            // These defaults change the caller's RemoteFile object: the peer path falls back to
            // the local path, and the DC and cluster to this server's own, which sends every
            // request down the same-DC branch of sendWCPRequest and so requires the RemoteFile to
            // carry an IP.
            LOGGER.log(Level.INFO,"FTS GET--> Set localFilePath={0}",localFilePath);
            remoteFile.setFilePath(localFilePath);
        }
        if(CommonUtil.isEmpty(remoteFile.getDcName())) {
            LOGGER.log(Level.INFO,"FTS GET--> Set DcName={0}",DC.getDCId());
            remoteFile.setDcName(DC.getDCId());
        }
        if(CommonUtil.isEmpty(remoteFile.getCluster())) {
            LOGGER.log(Level.INFO,"FTS GET--> Set clusterName={0}",DC.getCluster());
            remoteFile.setCluster(DC.getCluster());
        }
        LOGGER.log(Level.INFO,"FTS--> [GET] fetchFile processChannel={0}, localFilePath={1} remoteFile={2}",
                new Object[]{processChannel,localFilePath,remoteFile});
        // A new random id per call keys the status map and is sent to the peer inside the request.
        String streamId = UUID.randomUUID().toString();
        /**
         * Prepare FTS Information and add it to the ThreadLocal
         */
        FTSInfo info = new FTSInfo(FTSConstants.STREAM_MODE.GET,streamId,localFilePath,remoteFile,processChannel);
        // sendWCPRequest and handleWCPResponse read the stream id and mode from this thread-local
        // for their error stats, so it must be set before the first request.
        FTSThreadLocal.setFTSInfo(info);
        // Size, modification time and checksum start as -1, -1 and null and are filled from the
        // peer's first response.
        FileInfo fileInfo = new FileInfo(localFilePath, -1, -1, null);
        FTRequest ftRequest = new FTRequest(remoteFile, fileInfo);
        ftRequest.setMode(FTSConstants.STREAM_MODE.GET);
        ftRequest.setStreamId(streamId);
        ftRequest.setProcccessChannel(processChannel);
        FTResponse ftResponse = null;
        FTStatus ftStatus = new FTStatus(ftRequest, ftResponse, streamId);
        ftStatus.setAsClient();
        ftStatus.setProgressPercentage(10);
        ftStatus.setStatus("FTRequest Created");
        // Registered before any network step, so the status is visible from 10% and stays in the
        // map even if a later step throws.
        addFTStatus(streamId, ftStatus);
        /*
		 * Create a unique connection pool name based on remoteFile Cluster
         */
        String poolName = "fts-"+remoteFile.getCluster();
        // Reuses the cluster's pool when one is recorded; the 100 ms pause after the call runs on
        // every fetch, and a failure is logged and rethrown without a stats entry here.
        try {
            createWCPConnectionPool(poolName,remoteFile.getCluster());
            Thread.sleep(100);
        } catch(Exception e) {
            LOGGER.log(Level.SEVERE,"Exception while creating WCP Connection Pool for FTS. poolName="+poolName,e);
            throw e;
        }
        ftStatus.setProgressPercentage(30);
        ftStatus.setStatus("WCP ConnectionPool Created");
        /**
         * Send the FTRequest to the remote DC
         */
        Hashtable<String,String> wcpReqHeaders = new Hashtable<String, String>();
        // The first exchange sends the request text and gets back the peer's reply, whose file
        // size, modification time and checksum are used below.
        wcpReqHeaders.put("req_type", "on_response");
        ftResponse = sendWCPRequest(poolName,remoteFile, ftRequest.toString(),wcpReqHeaders);
        ftStatus.setProgressPercentage(40);
        ftStatus.setStatus("FTRequest Sent");
        /**
         * Stop if the remote DC did not accept the request
         */
        if(ftResponse.getResponseCode() != FTSConstants.RESPONSE_CODE.SUCCESS) {
            // A refused request ends the call normally with the peer's code and text on the
            // status, so callers must check the status code rather than wait for an exception.
            ftStatus.setStatusCode(ftResponse.getResponseCode());
            ftStatus.setStatus(ftResponse.getResponseStr());
            return ftStatus;
        }
        /**
         * Take the file information from the remote DC's response
         */
        long fileSize=ftResponse.getFileSize();
        long lmtime = ftResponse.getLastModifiedTime();
        // Writing the peer's values into fileInfo replaces the -1 and null placeholders set above.
        fileInfo.setSize(fileSize);
        fileInfo.setLastModifiedTime(lmtime);
        fileInfo.setChSum(ftResponse.getChSum());
        /**
         * Create the temp file only if disk space is available
         */
        if(FTSUtil.isDiskSpaceAvailable(fileSize)) {
            // The checksum and move steps later read the temp path back from ftStatus, after this
            // call has run.
            FTSUtil.createTempFile(ftStatus, ftRequest);
            ftStatus.setStatus("Temp File Created");
            FTStats.addFTSClientStat(FTSConstants.STREAM_MODE.getName(FTSConstants.STREAM_MODE.GET), remoteFile, "TEMP_FILE_CREATED", streamId,processChannel,localFilePath, ftRequest.getFileSize(), 0, 1);
            FTStats.addFTSClientStat(FTSConstants.STREAM_MODE.getName(FTSConstants.STREAM_MODE.GET), remoteFile, "ON_REQUEST_INTERNAL", streamId,processChannel,localFilePath, ftRequest.getFileSize(), 0, 1);
            /**
             * Ask the remote DC to stream the file to this server
             */
            wcpReqHeaders = new Hashtable<String, String>();
            // The remote file descriptor for the peer points back at this server. The local path
            // is used as its target path, so the peer streams into this file: by this server's IP
            // within the DC, through its IDB URL (this server's IP as rkey) from another DC.
            boolean sameDc = DC.getDCId().equals(remoteFile.getDcName());
            RemoteFile rf = new RemoteFile(DC.getDCId(),DC.getCluster(),localFilePath,sameDc ? WCPConfManager.getServerIp() : null,sameDc ? null : WCPConfManager.getServerIp(), remoteFile.isOverriden());//New remotefile. Set localFilePath as remoteFilePath
            wcpReqHeaders.put("req_type", "on_request_internal");
            wcpReqHeaders.put("remotefile", rf.toString());
            // The second exchange asks the peer to stream the file back; a success reply is taken
            // as streaming finished, and a refusal ends the call normally with the peer's code on
            // the status.
            ftResponse = sendWCPRequest(poolName,remoteFile, ftRequest.toString(),wcpReqHeaders);
            if (ftResponse.getResponseCode() != FTSConstants.RESPONSE_CODE.SUCCESS) {
               LOGGER.log(Level.INFO,"FTSERR--> FTS GET sendWCPRequest failed. streamId={0} ftResponse={1}",new Object[]{streamId,ftResponse});
                ftStatus.setStatusCode(ftResponse.getResponseCode());
                ftStatus.setStatus(ftResponse.getResponseStr());
                return ftStatus;
            } else {
                FTStats.addFTSClientStat(FTSConstants.STREAM_MODE.getName(FTSConstants.STREAM_MODE.GET), remoteFile, "STREAMING_COMPETED", streamId, processChannel, localFilePath, ftRequest.getFileSize(),0,1);
            }
        } else {
            // Too little space ends the fetch with an exception before anything is written,
            // leaving the status at 40% with the text "FTRequest Sent".
            throw new Exception("Disk is Full, unable to write tempFile. streamId="+streamId);
        }
        // Verification runs only when the request carries a checksum; it compares that value with
        // the MD5 of the received temp file.
        if(!CommonUtil.isEmpty(ftRequest.getChSum())) {
            if(! FTSUtil.verifyCheckSum(ftRequest.getChSum(), FTSUtil.getMD5Sum(ftStatus.getTempFilePath()))) {
                // Code 111 marks a checksum mismatch; the peer is told through on_error and then
                // the call throws.
                ftStatus.setStatusCode(111);
                ftStatus.setStatus("verifyCheckSum failed");
                /**
                 * Notify the remote DC of the error
                 */
                LOGGER.log(Level.INFO,"FTSERR--> FTS GET verifyCheckSum failed. streamId={0} ftRequest={1}",new Object[]{streamId,ftRequest});
                StatsDB.recordError(ComponentConstants.FTS.getModuleCode(),ComponentConstants.FTS.VERIFY_CHECKSUM_FAILED.getErrorCode(), 1);
                FTStats.addFTSError(FTSConstants.STREAM_MODE.getName(FTSConstants.STREAM_MODE.GET), "VERIFY_CHECKSUM_FAILED","Client",streamId);
                wcpReqHeaders = new Hashtable<String, String>();
                wcpReqHeaders.put("req_type", "on_error");
                wcpReqHeaders.put("on_error", "verifyCheckSum failed");
                // The reply to this on_error request is ignored; if sending it throws, that
                // exception reaches the caller instead of the checksum one.
                sendWCPRequest(poolName, remoteFile, ftRequest.toString(), wcpReqHeaders);
                throw new Exception("verifyCheckSum failed. streamid="+streamId);
            } else {
                LOGGER.log(Level.INFO,"FTS--> FTS GET verifyCheckSum SUCCESS. streamId={0} ftRequest={1}",new Object[]{streamId,ftRequest});
            }
        }
        /**
         * Notify the remote DC that streaming is complete
         */
        wcpReqHeaders = new Hashtable<String, String>();
        // on_complete goes out before the move and its reply code is not inspected, so only an
        // exception from sendWCPRequest stops the move.
        wcpReqHeaders.put("req_type", "on_complete");
        sendWCPRequest(poolName, remoteFile, ftRequest.toString(), wcpReqHeaders);
        // Only this step puts the file at localFilePath; until now the data lives in the temp
        // file.
        FTSUtil.moveFile(ftStatus.getTempFilePath(),localFilePath);
        ftStatus.setStatus("File moved successfully");
        FTStats.addFTSClientStat(FTSConstants.STREAM_MODE.getName(FTSConstants.STREAM_MODE.GET), remoteFile, "FILE_MOVED", streamId,processChannel,localFilePath, 0,0, 1);        
        // Success is marked only after the move has returned.
        ftStatus.setStatusCode(FTSConstants.FTStatusCode.SUCCES);
        ftStatus.setProgressPercentage(100);
        ftStatus.setStatus("Transfer Competed");
        FTStats.addFTSClientStat(FTSConstants.STREAM_MODE.getName(FTSConstants.STREAM_MODE.GET), remoteFile, "WCP_ON_COMPLETION", streamId,processChannel,localFilePath, 0,0, 0);
        return ftStatus;
    }

    /*
     * Transfer file to receiver DC
     */
    public static FTStatus transferFile(String localFilePath, RemoteFile remoteFile, String processChannel) throws Exception {
       
        // Taken before validation so the time recorded in finally includes checksum calculation
        // and pool setup.
        long startTime = System.currentTimeMillis();
        if (!isInitialised()) {
            StatsDB.recordError(ComponentConstants.FTS.getModuleCode(),ComponentConstants.FTS.FTS_NOT_INITIALIZED.getErrorCode(), 1);
            FTStats.addFTSError(FTSConstants.STREAM_MODE.getName(FTSConstants.STREAM_MODE.PUT), "FTS_NOT_INITIALIZED","Client","Not Generated");
            throw new FTException("FTS is not initialised.");
        }
        // Unlike fetchFile, a push also checks WCP here; that failure is recorded under the
        // FTS_NOT_INITIALIZED code.
        if (!WCPDispatcher.isInitialised()) {
            StatsDB.recordError(ComponentConstants.FTS.getModuleCode(),ComponentConstants.FTS.FTS_NOT_INITIALIZED.getErrorCode(), 1);
            FTStats.addFTSError(FTSConstants.STREAM_MODE.getName(FTSConstants.STREAM_MODE.PUT), "FTS_NOT_INITIALIZED","Client","Not Generated");
            throw new FTException("WCP is not initialised.");
        }
        if (CommonUtil.isEmpty(localFilePath)) {
            StatsDB.recordError(ComponentConstants.FTS.getModuleCode(),ComponentConstants.FTS.LOCAL_FILEPATH_IS_EMPYTY.getErrorCode(), 1);
            FTStats.addFTSError(FTSConstants.STREAM_MODE.getName(FTSConstants.STREAM_MODE.PUT), "LOCAL_FILEPATH_IS_EMPYTY","Client","Not Generated");
            throw new FTException("Local file path is null, filePath=" + localFilePath);
        }
        File file = new File(localFilePath);
        // Only existence is checked; the size and modification time read below come from the same
        // File object.
        if (!file.exists()) {
            StatsDB.recordError(ComponentConstants.FTS.getModuleCode(),ComponentConstants.FTS.LOCAL_FILE_NOT_EXIST.getErrorCode(), 1);
            FTStats.addFTSError(FTSConstants.STREAM_MODE.getName(FTSConstants.STREAM_MODE.PUT), "LOCAL_FILE_NOT_EXIST","Client","Not Generated");
            throw new FTException("File not exixt, localFilePath=" + localFilePath);
        }
        /**
         * Update Remote File Information from existing one.If not set then fill the defalts
         */
        if(CommonUtil.isEmpty(remoteFile.getFilePath())){
            LOGGER.log(Level.INFO,"FTS--> Set localFilePath={0}",localFilePath);
            remoteFile.setFilePath(localFilePath);
        }
        if(CommonUtil.isEmpty(remoteFile.getDcName())) {
            LOGGER.log(Level.INFO,"FTS--> Set getDcName={0}",DC.getDCId());
            remoteFile.setDcName(DC.getDCId());
        }
        if(CommonUtil.isEmpty(remoteFile.getCluster())) {
            LOGGER.log(Level.INFO,"FTS--> Set clusterName={0}",DC.getCluster());
            remoteFile.setCluster(DC.getCluster());
        }
        LOGGER.log(Level.INFO,"FTSINFO--> localFilePath={0} remoteFile={1} processChannel={2}",
                new Object[]{localFilePath,remoteFile,processChannel});
                
        String streamId = UUID.randomUUID().toString();
        // Size and modification time are captured once, before hashing; streamFile later reads
        // exactly fileSize bytes, so a file that shrinks in between makes the read fail.
        long lmtime = file.lastModified();
        long fileSize = file.length();
        LOGGER.log(Level.INFO,"FTS--> [PUT] transferFile processChannel={0}, localFilePath={1} remoteFile={2} streamId={3} fileSize={4}",
                new Object[]{processChannel,localFilePath,remoteFile,streamId,fileSize});
        FTStats.addFTSClientStat(FTSConstants.STREAM_MODE.getName(FTSConstants.STREAM_MODE.PUT), remoteFile, "REQUEST_INITIATED", streamId,processChannel,localFilePath,fileSize, 0, 1);
        /**
         * Prepare FTS Information and add it to the ThreadLocal
         */
        FTSInfo info = new FTSInfo(FTSConstants.STREAM_MODE.PUT,streamId,localFilePath,remoteFile,processChannel);
        // Set just before the try, so the finally block clears it on every outcome; validation
        // failures above return before it is set.
        FTSThreadLocal.setFTSInfo(info);
        FTStatus ftStatus = null;
        /**
         * Calculate checksum, fill Information
         */
        try {
            // The whole file is hashed before the peer is contacted, so a large file delays the
            // first request; the sum travels in FileInfo for the receiver to check.
            FileInfo fileInfo = new FileInfo(localFilePath, fileSize, lmtime, FTSUtil.getMD5Sum(localFilePath));
            LOGGER.log(Level.INFO,"FTS--> [PUT] transferFile fileInfo={0}",fileInfo.toString());            
            FTRequest ftRequest = new FTRequest(remoteFile, fileInfo);
            ftRequest.setMode(FTSConstants.STREAM_MODE.PUT);
            ftRequest.setStreamId(streamId);
            ftRequest.setProcccessChannel(processChannel);
            FTResponse ftResponse = null;
            ftStatus = new FTStatus(ftRequest, ftResponse, streamId);
            ftStatus.setStartTime(startTime);
            ftStatus.setAsClient();
            ftStatus.setProgressPercentage(10);
            ftStatus.setStatus("FTRequest Created");
            // Inside the try, so a rejected duplicate still runs the finally block, which records
            // REQUEST_COMPLETED with the elapsed time.
            addFTStatus(streamId, ftStatus);
            String poolName = "fts-"+remoteFile.getCluster();
            try {
                // Unlike fetchFile, a pool failure here is counted in stats before being rethrown,
                // and no pause follows creation.
                createWCPConnectionPool(poolName, remoteFile.getCluster());
            } catch(Exception e) {
                LOGGER.log(Level.SEVERE,"Exception while creating WCP Connection Pool for FTS. poolName="+poolName+" streamId="+streamId,e);
                StatsDB.recordError(ComponentConstants.FTS.getModuleCode(),ComponentConstants.FTS.EXCEPION_IN_CREATE_CONNECTION_POOL.getErrorCode(), 1);
                FTStats.addFTSError(FTSConstants.STREAM_MODE.getName(FTSConstants.STREAM_MODE.PUT), "EXCEPION_IN_CREATE_CONNECTION_POOL","Client",streamId);
                throw e;          
            }
            ftStatus.setProgressPercentage(30);
            ftStatus.setStatus("ConnectionPool Created");
            FTStats.addFTSClientStat(FTSConstants.STREAM_MODE.getName(FTSConstants.STREAM_MODE.PUT), remoteFile, "WCP_CONNPOOL_CREATED", streamId,processChannel,localFilePath,0, 0, 0);
            /**
             * Send the file details (path, size, checksum, last modified time) to the receiver DC
             */
            Hashtable<String, String> wcpReqHeaders = new Hashtable<String, String>();
            wcpReqHeaders.put("req_type", "on_response");
            // The receiver's reply code decides whether streaming starts; a WCP failure throws out
            // of the method through the finally block.
            ftResponse = sendWCPRequest(poolName,remoteFile, ftRequest.toString(), wcpReqHeaders);
            FTStats.addFTSClientStat(FTSConstants.STREAM_MODE.getName(FTSConstants.STREAM_MODE.PUT), remoteFile, "WCP_ON_REQUEST_SENT", streamId,processChannel,localFilePath,0, 0, 0);
            ftStatus.setProgressPercentage(40);
            ftStatus.setStatus("FTRequest Sent");
            /**
             * Stop if the receiver DC did not accept the request
             */
            boolean isTransferred=false;
            String errMsg = null;
            // A refusal returns the status with the receiver's code and text; the finally block
            // still stamps the time taken.
            if (ftResponse.getResponseCode() != FTSConstants.RESPONSE_CODE.SUCCESS) {
                ftStatus.setStatusCode(ftResponse.getResponseCode());
                ftStatus.setStatus(ftResponse.getResponseStr());
                StatsDB.recordError(ComponentConstants.FTS.getModuleCode(),ComponentConstants.FTS.FTS_RESPONSE_FAILED.getErrorCode(), 1);
                FTStats.addFTSError(FTSConstants.STREAM_MODE.getName(FTSConstants.STREAM_MODE.PUT), "FTS_RESPONSE_FAILED","Client",streamId);
                return ftStatus;  
            } else {
                /**
					 * Open URLConnection and Start writting data to connection
                 */
                LOGGER.log(Level.INFO,"FTS--> Making URL Connection and started streaming.. streamId={0}", streamId);
                FTStats.addFTSClientStat(FTSConstants.STREAM_MODE.getName(FTSConstants.STREAM_MODE.PUT), remoteFile, "MAKING_URL_CONNECTION", streamId,processChannel,localFilePath,0, 0, 0);
                try {
                    // streamData either returns true or throws, so every normal return reaches the
                    // success branch below.
                    isTransferred=streamData(ftStatus,localFilePath,remoteFile,fileSize,streamId,FTSConstants.STREAM_MODE.PUT);
                } catch(Exception e) {                    
                    FTStats.addFTSClientStat(FTSConstants.STREAM_MODE.getName(FTSConstants.STREAM_MODE.PUT), remoteFile, "REQUEST_FAILED", streamId,processChannel,localFilePath,0, 0, 0);
                    // On a streaming failure the receiver is told through on_error before the
                    // status gets code 103 and the exception is rethrown; if that notice itself
                    // fails, its exception replaces the original one.
                    wcpReqHeaders = new Hashtable<String, String>();
                    wcpReqHeaders.put("req_type", "on_error");
                    wcpReqHeaders.put("on_error", "streamData failed on client");
                    sendWCPRequest(poolName, remoteFile, ftRequest.toString(), wcpReqHeaders);
                    ftStatus.setStatusCode(103);
                    ftStatus.setStatus("Exception while transfering file - "+errMsg);
                    StatsDB.recordError(ComponentConstants.FTS.getModuleCode(),ComponentConstants.FTS.FTS_STREAMING_FAILED.getErrorCode(), 1);
                    FTStats.addFTSError(FTSConstants.STREAM_MODE.getName(FTSConstants.STREAM_MODE.PUT), "FTS_STREAMING_FAILED","Client",streamId);
                    throw e;
                }
								/**
                 * Notify the receiver DC of completion or failure
                 */
                if(isTransferred) {
                    // 95% marks the data as sent but not yet acknowledged by the receiver.
                    ftStatus.setProgressPercentage(95);
                    ftStatus.setStatus("FT Post Request Sent");
                    wcpReqHeaders = new Hashtable<String, String>();
                    wcpReqHeaders.put("req_type", "on_complete");
                    // A non-success reply to on_complete throws, leaving the status at 95% with
                    // its status code not set by this method.
                    ftResponse = sendWCPRequest(poolName, remoteFile, ftRequest.toString(), wcpReqHeaders);
                    if (ftResponse.getResponseCode() != FTSConstants.RESPONSE_CODE.SUCCESS) {
                        LOGGER.log(Level.INFO,"FTSERR--> WCP ON_COMPLETE Request failed. streamId={0}", streamId);
                        StatsDB.recordError(ComponentConstants.FTS.getModuleCode(),ComponentConstants.FTS.FTS_RESPONSE_FAILED.getErrorCode(), 1);
                        FTStats.addFTSError(FTSConstants.STREAM_MODE.getName(FTSConstants.STREAM_MODE.PUT), "FTS_RESPONSE_FAILED","Client",streamId);
                        throw new Exception("FTS Transfer failed. WCP ON_COMPLETE Request failed. streamId=" + streamId+ " ftResponse="+ftResponse);                    
                    } else {
                        LOGGER.log(Level.INFO,"FTS PUT -> WCP ON_COMPLETE Request SUCCESS. streamId={0} ftResponse={1}",new Object[]{streamId,ftRequest});
                    }
                    ftStatus.setStatusCode(FTSConstants.FTStatusCode.SUCCES);
                    ftStatus.setProgressPercentage(100);
                    ftStatus.setStatus("Transfer Competed");
                    FTStats.addFTSClientStat(FTSConstants.STREAM_MODE.getName(FTSConstants.STREAM_MODE.PUT), remoteFile, "WCP_ON_COMPLETION", streamId,processChannel,localFilePath,0, 0, 0);
                } else {
                    FTStats.addFTSClientStat(FTSConstants.STREAM_MODE.getName(FTSConstants.STREAM_MODE.PUT), remoteFile, "REQUEST_FAILED", streamId,processChannel,localFilePath,0, 0, 0);
                    wcpReqHeaders = new Hashtable<String, String>();
                    wcpReqHeaders.put("req_type", "on_error");                    
                    wcpReqHeaders.put("on_error", errMsg);
                    sendWCPRequest(poolName, remoteFile, ftRequest.toString(), wcpReqHeaders);
                    ftStatus.setStatusCode(103);
                    ftStatus.setStatus("Transfer Failed - "+errMsg);
                    StatsDB.recordError(ComponentConstants.FTS.getModuleCode(),ComponentConstants.FTS.FTS_STREAMING_FAILED.getErrorCode(), 1);
                    FTStats.addFTSError(FTSConstants.STREAM_MODE.getName(FTSConstants.STREAM_MODE.PUT), "FTS_STREAMING_FAILED","Client",streamId);
                }
            }
            
        } finally {
            // Runs on every outcome once the try is entered: normal return, the refusal path and
            // thrown exceptions.
            long timeTaken = System.currentTimeMillis() - startTime;
            if (ftStatus != null) {
                ftStatus.setTimeTaken(timeTaken);
                // The value is read back from the status so the stat uses whatever FTStatus holds
                // after setTimeTaken.
                timeTaken = ftStatus.getTimeTaken();
            }
            FTStats.addFTSClientStat(FTSConstants.STREAM_MODE.getName(FTSConstants.STREAM_MODE.PUT), remoteFile, "REQUEST_COMPLETED", streamId,processChannel,localFilePath,0, timeTaken, 0);
            // Clearing here keeps a reused thread from carrying this stream id into another
            // transfer's error stats.
            FTSThreadLocal.clear();
        }
        
        return ftStatus;
    }


    /**
     * stream data over URL connection 
     * returns true on success
     * @throws Exception 
     */
    protected static boolean streamData(FTStatus status, String localFilePath,RemoteFile remoteFile, long fileSize, String streamId, int streamMode) throws Exception {
        
        // Opens the streaming connection, hands the file to streamFile and returns true. On any
        // failure it records stats, puts the message in the status text, closes the file and
        // connection it opened and rethrows, so callers see either true or an exception.
        FTUrlConnection conn = null;
        RandomAccessFile raf = null;
        try {
            String host = null;
            // The 8080 default is always replaced by one of the two branches below.
            int port = 8080;
            status.setProgressPercentage(45);
            status.setStatus("Making FTUrlConnection");
            // When an IP is given, the connection goes to that IP on the port this server's pools
            // use on their peers (wcpprops "port", 7070 by default: the engine that serves WCP and
            // the FTS receivers). Otherwise it goes to the DC's IDB URL on port 443.
            if (remoteFile.getIp() != null) {
                host = remoteFile.getIp();
                port = WCPConfManager.getWCPPort();
            } else {
                host = DC.getIDBUrl();
                port = 443;

            }
            // GET and PUT differ only in the servlet path; both send an internal access token
            // built from the stream id and this DC's id, plus the DC id as a header, before
            // connecting.
            if(streamMode == FTSConstants.STREAM_MODE.GET) {
                conn = new FTUrlConnection(host, port, "/internal/ftsget", remoteFile, fileSize, streamId);
                conn.addHeader("x-fts-accesstoken", FTSecurityUtil.getInternalAccessToken(streamId,DC.getDCId()));
                conn.addHeader("x-dcname", DC.getDCId());
                conn.connect();                
            } else {
                conn = new FTUrlConnection(host, port, "/internal/ftsput", remoteFile, fileSize, streamId);
                conn.addHeader("x-fts-accesstoken", FTSecurityUtil.getInternalAccessToken(streamId,DC.getDCId()));
                conn.addHeader("x-dcname", DC.getDCId());
                conn.connect();
            }            
            // A 50 ms pause separates connecting from the first write.
            Thread.sleep(50);
            /**
             * Create RandomAccessFile to read the file
             */
            raf = new RandomAccessFile(localFilePath, "r");
            // Read and end positions start at 0; keeping the tracker on the status lets progress
            // be read while streamFile advances it.
            FileRWStatus fileRWStatus = new FileRWStatus(localFilePath, raf, 0, 0);
            status.setFileRWStatus(fileRWStatus);
            status.setProgressPercentage(50);
            status.setStatus("Started to transfer file..");            
            streamFile(status,conn,fileRWStatus,fileSize,streamMode);
            status.setProgressPercentage(90);
            status.setStatus("File Transfer Completed");
            LOGGER.log(Level.INFO, "FTS {0}--> Started streaming over FTUrlConnection. streamId={1} remoteFile={2}",new Object[]{FTSConstants.STREAM_MODE.getName(streamMode),streamId,remoteFile});
            return true;
            
        } catch(Exception e) {
            // The failure's message goes into the status text before stats are recorded.
            status.setStatus("Transfer Failed - "+e.getMessage());
            LOGGER.log(Level.SEVERE,"Exception while transferFile. streamId="+streamId,e);
            StatsDB.recordError(ComponentConstants.FTS.getModuleCode(),ComponentConstants.FTS.EXCEPTION_IN_STREAMING.getErrorCode(), 1);
            FTStats.addFTSError(FTSConstants.STREAM_MODE.getName(streamMode), "EXCEPTION_IN_STREAMING","Client",streamId);
            // Whichever of the file and connection were opened are closed here; close failures are
            // only logged, so the original exception is the one rethrown.
            if (raf != null) {
                try {
                    raf.close();
                } catch(IOException ce) {
                    LOGGER.log(Level.SEVERE,"IOException while closeing RAF streamId="+streamId,ce);
                }
            }
            if (conn != null) {
                try {
                    conn.close();
                } catch(Exception ce) {
                    LOGGER.log(Level.SEVERE,"Exception while closing FTS URLConnection streamId="+streamId,ce);
                }
            }
            throw e;
        }
    }
    
    /**
     * Sends the file in chunks of at most chunkSize bytes, then closes the file, logs the
     * servlet's response data and closes the connection. A failure while closing either is counted
     * and rethrown, and an exception inside the loop leaves both open for streamData to close.
     */
    private static void streamFile(FTStatus ftStatus,FTUrlConnection conn,FileRWStatus fileRWStatus, long fileSize, int streamMode) throws Exception {

        boolean streamFile = true;
        /**
         * Read data from RandomAccessFile for the position and write data to connection
         * update progress status on each writting. Any time status can be read and
         * progress percentage can be monitored.
         */
        while(streamFile) {
            // Picks each chunk's end: with a chunk size of 4 and a 10-byte file the ends are 4, 8
            // and then 10, where 8 + 4 >= 10 stops the loop, giving chunks of 4, 4 and 2. An
            // 8-byte file ends after chunks 0 to 4 and 4 to 8 with no empty chunk, while an empty
            // file sends one zero-length chunk.
            if (fileRWStatus.getCurrPosition() + chunkSize >= fileSize) {
                fileRWStatus.setEndPosition(fileSize);
                streamFile = false;
            } else {
                fileRWStatus.setEndPosition(fileRWStatus.getCurrPosition() + chunkSize);
            }
            LOGGER.log(Level.INFO, "FTS {0}--> CurrPos:{1} endPos={2}", new Object[]{FTSConstants.STREAM_MODE.getName(streamMode), fileRWStatus.getCurrPosition(),fileRWStatus.getEndPosition()});
            byte[] chunkData = readFromFile(fileRWStatus.getRaf(), fileRWStatus.getCurrPosition(), fileRWStatus.getEndPosition());
            conn.writeChunkData(chunkData);
            // Progress is derived from the end position against fileSize after each write, so it
            // reflects bytes handed to the connection.
            FTSUtil.updateFileStreamPercentage(ftStatus, fileRWStatus.getEndPosition(),fileSize);
            // Advancing only after a successful write keeps currPosition at the first byte not yet
            // sent.
            fileRWStatus.setCurrPosition(fileRWStatus.getEndPosition());            
        } 
        try {
            // The file is closed after every chunk has been written. An exception thrown from the
            // loop skips this close; streamData then closes the file and the connection.
            fileRWStatus.getRaf().close();
        } catch(IOException e) {
            LOGGER.log(Level.SEVERE,"IOException while closeing RAF streamId="+conn.getStreamId(),e);
            StatsDB.recordError(ComponentConstants.FTS.getModuleCode(),ComponentConstants.FTS.IOEXCEPTION_IN_CLOSING_RAF.getErrorCode(), 1);
            FTStats.addFTSError(FTSConstants.STREAM_MODE.getName(streamMode), "IOEXCEPTION_IN_CLOSING_RAF","Client",FTSThreadLocal.getStreamId());
            throw e;
        }	
        /**
         * Log the response data from the servlet
         */
        LOGGER.log(Level.INFO,"FTS--> {0}--> resData={1}",new Object[]{FTSConstants.STREAM_MODE.getName(streamMode),conn.getResponseData()});
        // Response data is read after every chunk is written and the file is closed; the
        // connection is closed only after that.
        try {
            conn.close();
        } catch(Exception e) {
            LOGGER.log(Level.SEVERE,"Exception while closing FTS URLConnection streamId="+conn.getStreamId(),e);
            StatsDB.recordError(ComponentConstants.FTS.getModuleCode(),ComponentConstants.FTS.EXCEPTION_IN_CLOSING_URL_CONNECTION.getErrorCode(), 1);
            FTStats.addFTSError(FTSConstants.STREAM_MODE.getName(streamMode), "EXCEPTION_IN_CLOSING_URL_CONNECTION","Client",FTSThreadLocal.getStreamId());
            throw e;
        }
        LOGGER.log(Level.INFO,"FTS {0}--> File Successfully Transfered. StreamId={1}",new Object[]{FTSConstants.STREAM_MODE.getName(streamMode),conn.getStreamId()});
    }
    /**
     * Sending Wcp Request needs wcpReqHeaders
     */
    protected static FTResponse sendWCPRequest(String poolName,RemoteFile remoteFile,String data,
            Hashtable<String,String> wcpReqHeaders) throws Exception {
        
        FTResponse ftResponse = null;
        WCPFuture fo = null;	
        // req_type is kept only for logs and error messages; the headers themselves go out
        // unchanged.
        String reqType = wcpReqHeaders.get("req_type");
        try {
            ftResponse = null;
            // Targets the "/fts" servlet that initialize registers, with the FTRequest text as the
            // body.
            WCPRequest wcpReq = new WCPRequest("/fts");
            wcpReq.setData(data);
            wcpReq.addAllHeaders(wcpReqHeaders);
            // Each control request may wait up to 180000 ms, three minutes, for the peer.
            wcpReq.setTimeOutInMillis(180000L);
            // A target in this DC is reached by IP through the pool; an empty IP is rejected
            // before anything is sent.
            if(DC.getDCId().equals(remoteFile.getDcName())) {
                if(CommonUtil.isEmpty(remoteFile.getIp())) {
                    throw new FTException("Rkey support is available only in interDc communication. please provide ip instead. servlet="+ wcpReq.getURI());
                }
                fo = WCPDispatcher.sendRequest(poolName, remoteFile.getIp(), wcpReq,null);
                ftResponse = handleWCPResponse(poolName,wcpReq.getURI(),fo,reqType,remoteFile.getDcName());
            } else {
                // A target in another DC is reached through its rkey and cluster, so here an empty
                // rkey is rejected instead.
                if(CommonUtil.isEmpty(remoteFile.getRkey())) {
                    throw new FTException("Rkey is null. servlet="+ wcpReq.getURI());
                }
                fo = WCPDispatcher.sendRequestToDc(poolName,remoteFile.getDcName(), wcpReq,null,remoteFile.getRkey(),remoteFile.getCluster());
                ftResponse = handleWCPResponse(poolName,wcpReq.getURI(),fo,reqType,remoteFile.getDcName());			
                LOGGER.log(Level.INFO,"WCP Request Sent. DcName={0}", remoteFile.getDcName());
            }
            
        } catch(Exception e) {
            // Every failure, including the FTExceptions thrown above, is logged and counted with
            // the thread-local stream id and mode before being rethrown.
            LOGGER.log(Level.SEVERE,"Exception while sending wcp request. poolName="+poolName+" remoteFile="+remoteFile+" reqType="+reqType+"streamId="+FTSThreadLocal.getStreamId(),e);
            StatsDB.recordError(ComponentConstants.FTS.getModuleCode(),ComponentConstants.FTS.EXCEPION_IN_SEND_WCP_REQUEST.getErrorCode(), 1);
            FTStats.addFTSError(FTSConstants.STREAM_MODE.getName(FTSThreadLocal.getStreamMode()), "EXCEPION_IN_SEND_WCP_REQUEST","Client",FTSThreadLocal.getStreamId());
            throw e;
        }
        
        // Never null: handleWCPResponse either builds a response or throws.
        return ftResponse;
    }

    /**
     * Turns the future into an FTResponse: a "200" code with data is decoded, while a non-200 code
     * or missing data records an FTS_RESPONSE_FAILED stat and throws.
     */
    private static FTResponse handleWCPResponse(String poolName, String servlet,WCPFuture fo, String reqType, String dcName) 
    		throws Exception {
    	WCPResponse wcpRes;
    	FTResponse ftResponse=null;
        // Blocks until the peer answers or the WCP request fails.
        wcpRes = fo.get();
        // The code is compared as the string "200"; any other code, such as "500", takes the
        // failure branch.
        if(wcpRes.getResponseCode().equals("200")) {
            if(wcpRes.getResponseData() != null) {
                // The data is decoded with HttpDataWraper and cast to a string Hashtable, the form
                // FTResponse is built from.
                ftResponse = new FTResponse((Hashtable<String,String>)HttpDataWraper.getObject(wcpRes.getResponseData()));
            } else {
                StatsDB.recordError(ComponentConstants.FTS.getModuleCode(),ComponentConstants.FTS.FTS_RESPONSE_FAILED.getErrorCode(), 1);
                FTStats.addFTSError(FTSConstants.STREAM_MODE.getName(FTSThreadLocal.getStreamMode()), "FTS_RESPONSE_FAILED","Client",FTSThreadLocal.getStreamId());
                throw new Exception("WCPERR ResponseData is null. dcName="+dcName+" reqType="+reqType+" poolName="+ poolName + " resCode="+ wcpRes.getResponseCode()+" resStr="+wcpRes.getResponseStr()+" servlet="+servlet);
            }
        } else {
            StatsDB.recordError(ComponentConstants.FTS.getModuleCode(),ComponentConstants.FTS.FTS_RESPONSE_FAILED.getErrorCode(),1);
            FTStats.addFTSError(FTSConstants.STREAM_MODE.getName(FTSThreadLocal.getStreamMode()), "FTS_RESPONSE_FAILED","Client",FTSThreadLocal.getStreamId());
            throw new Exception("WCP Request Failed. dcName="+ dcName+" reqType="+reqType+" poolName="+poolName+" resCode="+wcpRes.getResponseCode()+" resStr="+wcpRes.getResponseStr()+" servlet="+servlet+ " streamId="+FTSThreadLocal.getStreamId());
        }        
        return ftResponse;
    }
    
    
    /**
     * Creates the cluster's pool once and records it in connPoolStatus; later calls for the same
     * name return at the first check without locking.
     */
    private static void createWCPConnectionPool(String poolName,String cluster) throws WMSException, Exception {

        int poolStatus = -1;
        // Double-checked: the unlocked check skips the lock once a pool is recorded, and the check
        // under WCPUtil's per-name lock stops two threads from both creating it.
        if(connPoolStatus.get(poolName) == null) {            
            synchronized (WCPUtil.getObjLockForRegister(poolName)) {   
                if(connPoolStatus.get(poolName) == null){
                   // The pool links this server type to the cluster's server type in the "fts"
                   // context, with exactly one connection per IP.
                   WCPConnPoolConfig conf = new WCPConnPoolConfig(poolName,DC.getServertype(), WCPUtil.getServerType(cluster),cluster);
                    conf.enableAR(false);
                    conf.setContext("fts");
                    conf.setMinConnPerIp(1);
                    conf.setMaxConnPerIp(1);
                    poolStatus = conf.create();
                }
                // Only codes 1 and 2 are recorded; any other result leaves the name absent so the
                // next transfer tries again. When the inner check finds an entry, poolStatus stays
                // -1 and nothing is written.
                if (poolStatus == 2 || poolStatus == 1 ) {
                    connPoolStatus.put(poolName, poolStatus);
                    LOGGER.info("FTS--> Connection pool created. poolNsame="+poolName);
                }
            }
        } 
    }
    
    /**
     * Read Data from RAF
     */
    private static byte[] readFromFile(RandomAccessFile file, long startPosition, long endPosition) throws IOException {
        
        // Reads the bytes from startPosition up to, but not including, endPosition; with 0 and 4
        // it returns 4 bytes.
        file.seek(startPosition);
        // The cast holds because streamFile never asks for more than chunkSize bytes, which is an
        // int.
        byte bytes[] = new byte[(int) (endPosition - startPosition)];        
        // readFully throws an EOFException if the file has fewer bytes than asked for, rather than
        // returning a short chunk.
        file.readFully(bytes);
        return bytes;
    }

    public static boolean isInitialised() {
		return isInitialised;
	}
    
    /**
     * Hands out the live map; access through it does not take the FTS lock that the add, get and
     * remove methods hold.
     */
    public static ConcurrentFixedMap<String,FTStatus> getStatusMap(){
        return status;
    }
  
    /**
     * LinkedHashMap that drops its oldest inserted entry once it holds more than maxEntries; on
     * its own it has no locking.
     */
    public static class ConcurrentFixedMap<K, V> extends LinkedHashMap<K, V>{
        
        private final int maxEntries;
        
        /**
         * Private, so outside this class instances come only from init; super(size) sets the
         * initial capacity and keeps insertion order.
         */
        private ConcurrentFixedMap(int size) {
            super(size);
            this.maxEntries = size;
        }

        /**
         * Wraps a new map so each single call is synchronized; the result is typed as Map, not
         * ConcurrentFixedMap.
         */
        public static <K,V> Map<K,V> init(int size){
            return Collections.synchronizedMap(new ConcurrentFixedMap<K,V>(size));
        }
        
        @Override
        protected boolean removeEldestEntry(Map.Entry<K,V> eldest) {
            // Called after each put: with maxEntries 50, the 51st entry makes size 51, so the
            // eldest is dropped and the size returns to 50.
            return size() > this.maxEntries;
        }
    }
}
