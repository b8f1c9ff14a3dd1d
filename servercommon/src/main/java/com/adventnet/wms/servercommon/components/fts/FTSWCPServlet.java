/*
 * Serves file-transfer requests that arrive over WCP on the server side. It checks that FTS is
 * initialised, decodes the request body into an FTRequest, finds or creates the FTStatus for its
 * stream id, stores an FTSInfo in FTSThreadLocal, and dispatches by stream mode to the GET or PUT
 * handler. Each handler then dispatches on the "req_type" header to the registered get or put
 * listener. Every rejected case sets a code and string on the WCPResponse and records the error in
 * both StatsDB and FTStats, and the outer finally sends the response. The PUT calls depend on
 * order across requests: on_complete and on_error read the temp path from the same FTStatus that
 * on_response handed to FTSUtil.createTempFile.
 */
package com.adventnet.wms.servercommon.components.fts;

import com.adventnet.wms.common.CommonUtil;
import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.servercommon.components.constants.ComponentConstants;
import com.adventnet.wms.servercommon.components.net.servlet.WCPRequest;
import com.adventnet.wms.servercommon.components.net.servlet.WCPResponse;
import com.adventnet.wms.servercommon.components.net.servlet.WCPServlet;
import com.adventnet.wms.servercommon.stats.influx.StatsDB;

import java.io.File;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FTSWCPServlet implements WCPServlet {

    private static final Logger LOGGER = Logger.getLogger(FTSWCPServlet.class.getName());

    /**
     * Each rejected case fills the response and returns; the finally still runs, so the response
     * is sent whether the method returns early, completes, or an unexpected exception escapes, and
     * the handlers below must only fill the response, never send it.
     */
    @Override
    public void wcpService(WCPRequest req, WCPResponse res) throws Exception {
        try {
            LOGGER.log(Level.INFO, "FTS--> FTSWCPServlet, req={0}",req.getReqAsData());
            // Checked before the body is decoded, so no mode or stream id is known yet; that is
            // why the error is logged with "NA" in those places and no FTStatus is touched.
            if(!FTS.isInitialised()){
                res.setResponseCode(100);
                res.setResponseStr("FTS not initialised");
                StatsDB.recordError(ComponentConstants.FTS.getModuleCode(), ComponentConstants.FTS.FTS_NOT_INITIALIZED_AT_SERVER.getErrorCode(), 1);
                FTStats.addFTSError("NA", "FTS_NOT_INITIALIZED_AT_SERVER", "Server", "NA");
                return;
            }
            FTRequest ftRequest = null;
            try {
                // The body is a serialized Hashtable of strings decoded by HttpDataWraper; a
                // failure here or in the FTRequest constructor ends the call with code 105 before
                // any FTStatus exists for the stream.
                Hashtable<String,String> ht = (Hashtable)HttpDataWraper.getObject(req.getData());
                ftRequest = new FTRequest(ht);
                LOGGER.info("FTS FTSWCPServlet --> remoteFile="+ftRequest.getRemoteFile());
            } catch (Exception e) {
                res.setResponseCode(105);
                res.setResponseStr("Exception in FTSWCPServlet");
                StatsDB.recordError(ComponentConstants.FTS.getModuleCode(), ComponentConstants.FTS.EXCEPTION_IN_FTS_WCP_SERVLET.getErrorCode(), 1);
                FTStats.addFTSError("NA", "EXCEPTION_IN_FTS_WCP_SERVLET", "Server", "NA");
                LOGGER.log(Level.SEVERE, "Exception while converting FTRequest . req.getData="+req.getData(),e);
                return;
            }
            FTResponse ftResponse = new FTResponse(ftRequest);
            FTStatus status = null;
            // The first request for a stream id registers a new server-side status at 10%; later
            // requests for the same stream, such as on_complete after on_response, reuse it, which
            // is how the PUT temp file path carries from one call to the next.
            if(FTS.getFTStatus(ftRequest.getStreamId()) == null) {
                status = new FTStatus(ftRequest, ftResponse, ftRequest.getStreamId());
                status.setAsServer();
                status.setProgressPercentage(10);
                status.setStatus("FTRequest Received");
                FTS.addFTStatus(ftRequest.getStreamId(),status);
            }else {
                status = FTS.getFTStatus(ftRequest.getStreamId());
            }

            //for setting Thread Local.
            FTSInfo info = new FTSInfo(ftRequest.getMode(),ftRequest.getStreamId(),"NA",ftRequest.getRemoteFile(),ftRequest.getProcccessChannel());
            // The error-stat calls below read mode and stream id back from FTSThreadLocal, so it
            // has to be set before any of them run; the finally clears it so the pooled thread
            // does not carry this stream into its next request.
            FTSThreadLocal.setFTSInfo(info);

            // For GET the checks run in a fixed order: listener present, then read permission,
            // then the handler. A missing listener is therefore reported even when read permission
            // is also absent.
            if (ftRequest.getMode() == FTSConstants.STREAM_MODE.GET) {
                if (FTS.getFtGetListener() == null) {
                    res.setResponseCode(FTSConstants.RESPONSE_CODE.LISTENER_NOT_FOUND);
                    res.setResponseStr("FTS GetListener is not found");
                    status.setStatusCode(FTSConstants.RESPONSE_CODE.LISTENER_NOT_FOUND);
                    status.setStatus("FTS GetListener is not found");
                    StatsDB.recordError(ComponentConstants.FTS.getModuleCode(), ComponentConstants.FTS.FTS_GET_LISTENER_NOT_FOUND.getErrorCode(), 1);
                    FTStats.addFTSError (FTSConstants.STREAM_MODE.getName(FTSThreadLocal.getStreamMode()), "FTS_GET_LISTENER_NOT_FOUND", "Server", FTSThreadLocal.getStreamId());
                    return;
                }
                if (!FTS.hasReadPermission()) {
                    res.setResponseCode(101);
                    res.setResponseStr("Denied Read - No Read Permission");
                    status.setStatusCode(101);
                    status.setStatus("Denied Read - No Read Permission");
                    StatsDB.recordError (ComponentConstants.FTS.getModuleCode(), ComponentConstants.FTS.NO_READ_PERMISSION.getErrorCode(), 1);
                    FTStats.addFTSError (FTSConstants.STREAM_MODE.getName(FTSThreadLocal.getStreamMode()), "NO_READ_PERMISSION", "Server", FTSThreadLocal.getStreamId());
                    return;
                }
                // Any exception from the handler, including the FTException for an empty or
                // unknown req_type, becomes code 102 with the exception message appended to the
                // response string.
                try {
                    handleGetListener(status,req, res, ftRequest, ftResponse);
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "Exception in FTSGetListener", e);
                    res.setResponseCode(102);
                    res.setResponseStr("Exception in FTSGetListener. Error Msg:" + e.getMessage());
                    status.setStatusCode(102);
                    status.setStatus("Exception in FTSGetListener");
                    StatsDB.recordError (ComponentConstants.FTS.getModuleCode(), ComponentConstants.FTS.EXCEPTION_IN_FTS_GET_LISTENER.getErrorCode(), 1);
                    FTStats.addFTSError (FTSConstants.STREAM_MODE.getName(FTSThreadLocal.getStreamMode()), "EXCEPTION_IN_FTS_GET_LISTENER", "Server", FTSThreadLocal.getStreamId());
                    return;
                }

            } else if (ftRequest.getMode() == FTSConstants.STREAM_MODE.PUT) {
                // PUT mirrors the GET checks in the same order, with codes 405 for a missing
                // listener, 112 for no write permission and 113 for a handler exception.
                if (FTS.getFtPutListener() == null) {
                    res.setResponseCode(405);
                    res.setResponseStr("FTS PutListener is not found");
                    status.setStatusCode(405);
                    status.setStatus("FTS PutListener is not found");
                    StatsDB.recordError (ComponentConstants.FTS.getModuleCode(), ComponentConstants.FTS.FTS_PUT_LISTENER_NOT_FOUND.getErrorCode(), 1);
                    FTStats.addFTSError (FTSConstants.STREAM_MODE.getName(FTSThreadLocal.getStreamMode()), "FTS_PUT_LISTENER_NOT_FOUND", "Server", FTSThreadLocal.getStreamId());
                    return;
                }
                if (!FTS.hasWritePermission()) {
                    res.setResponseCode(112);
                    res.setResponseStr("Denied Write - No Write Permission");
                    status.setStatusCode(112);
                    status.setStatus("Denied Write - No Write Permission");
                    StatsDB.recordError (ComponentConstants.FTS.getModuleCode(), ComponentConstants.FTS.NO_WRITE_PERMISSION.getErrorCode(), 1);
                    FTStats.addFTSError (FTSConstants.STREAM_MODE.getName(FTSThreadLocal.getStreamMode()), "NO_WRITE_PERMISSION", "Server", FTSThreadLocal.getStreamId());
                    return;
                }
                try {
                    handlePutListener(status,req, res, ftRequest, ftResponse);
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "Exception in FTSPutListener", e);
                    res.setResponseCode(113);
                    res.setResponseStr("Exception in FTSPutListener - Error Msg:" + e.getMessage());
                    status.setStatusCode(113);
                    status.setStatus("Exception in FTSPutListener");
                    StatsDB.recordError (ComponentConstants.FTS.getModuleCode(), ComponentConstants.FTS.EXCEPTION_IN_FTS_PUT_LISTENER.getErrorCode(), 1);
                    FTStats.addFTSError (FTSConstants.STREAM_MODE.getName(FTSThreadLocal.getStreamMode()), "EXCEPTION_IN_FTS_PUT_LISTENER", "Server", FTSThreadLocal.getStreamId());
                    return;
                }
            } else {
                // Any mode other than GET or PUT gets code 103; unlike the other failures, the
                // status is not updated here.
                res.setResponseCode(103);
                res.setResponseStr("Invalid Stream Mode");
                LOGGER.log(Level.INFO, "HBDEBUG--> FTSWCPServlet, req={0}",req.getReqAsData());
                StatsDB.recordError (ComponentConstants.FTS.getModuleCode(), ComponentConstants.FTS.INVALID_STREAM_MODE.getErrorCode(), 1);
                FTStats.addFTSError (FTSConstants.STREAM_MODE.getName(FTSThreadLocal.getStreamMode()), "INVALID_STREAM_MODE", "Server", FTSThreadLocal.getStreamId());
            }
        }finally{
            // Cleared before sending, so nothing in sendResponse can observe this request's
            // thread-local info.
            FTSThreadLocal.clear();
            res.sendResponse();
        }
    }

    /**
     * Routes a GET request by its "req_type" header: on_response prepares file metadata,
     * on_request_internal streams the file to another server, and on_complete and on_error forward
     * to the listener. Each branch writes the serialized FTResponse as response data unless it
     * stops on an error.
     */
    private void handleGetListener(FTStatus status,WCPRequest req, WCPResponse res, FTRequest ftRequest, FTResponse ftResponse) throws Exception {
        LOGGER.log(Level.INFO, "FTS GET--> FTSWCPServlet handleGetListener. streamid={0}",ftRequest.getStreamId());
        String reqType = req.getHeader("req_type");

        // A null or empty type throws; wcpService turns that into code 102 and records the
        // listener-exception stats.
        if (CommonUtil.isEmpty(reqType)) {
            throw new FTException("RequestType is null or empty");
        }
        // The header is read again instead of using reqType, and a switch on a String value
        // matches exact, case-sensitive text only.
        switch (req.getHeader("req_type")) {
            case "on_response":
                // The requested path must exist on this server; if it does not, the branch sets
                // 404 and returns before the listener runs, leaving the status at its previous
                // progress.
                File file = new File(ftRequest.getRemoteFilePath());
                if(!file.exists()){
                    res.setResponseCode(404);
                    res.setResponseStr("File Not Exist. filePath="+ftRequest.getRemoteFilePath());
                    LOGGER.log(Level.INFO, "File Not Exist. filePath={0}",ftRequest.getRemoteFilePath());
                    StatsDB.recordError (ComponentConstants.FTS.getModuleCode(), ComponentConstants.FTS.FILE_NOT_EXIST_GET.getErrorCode(), 1);
                    FTStats.addFTSError (FTSConstants.STREAM_MODE.getName(FTSThreadLocal.getStreamMode()), "FILE_NOT_EXIST_GET", "Server", FTSThreadLocal.getStreamId());
                    return;
                }
                FTStats.addFTSSeverStat (FTSConstants.STREAM_MODE.getName(FTSConstants.STREAM_MODE.GET), "FTSWCPSERVLET_ON_REQUEST", "Server", ftRequest.getRemoteFile().getSourceDC(), ftRequest.getRemoteFile().getSourceCluster(), FTSThreadLocal.getStreamId(), 0, 1);
                FTS.getFtGetListener().onRequest(ftRequest, ftResponse, ftRequest.getProcccessChannel());
                status.setProgressPercentage(30);
                status.setStatus("On Request");
                // Checksum, size and last-modified time are attached only when the listener
                // answered SUCCESS, so a rejected request never causes the file to be read for its
                // MD5.
                if (ftResponse.getResponseCode() == FTSConstants.RESPONSE_CODE.SUCCESS) {
                    ftResponse.setChSum(FTSUtil.getMD5Sum(ftRequest.getRemoteFilePath()));
                    ftResponse.setFileSize(file.length());
                    ftResponse.setLastModifiedTime(file.lastModified());
                }
                res.setResponseData(ftResponse.toString());
                LOGGER.log(Level.INFO, "FTS GET--> FTSWCPServlet handleGetListener-onRequest. streamid={0}",ftRequest.getStreamId());
                break;

            case "on_request_internal":
                FTStats.addFTSSeverStat (FTSConstants.STREAM_MODE.getName(FTSConstants.STREAM_MODE.GET), "FTSWCPSERVLET_ON_REQUEST_INTERNAL", "Server", ftRequest.getRemoteFile().getSourceDC(), ftRequest.getRemoteFile().getSourceCluster(), FTSThreadLocal.getStreamId(), 0, 1);

                //FT Server will Internally Stream data to clients
                try {
                    // The destination comes from a separate "remotefile" header, also a serialized
                    // Hashtable, and is distinct from the RemoteFile inside the request itself.
                    RemoteFile remoteFile = new RemoteFile((Hashtable)HttpDataWraper.getObject(req.getHeader("remotefile")));
                    LOGGER.info("FTS GET--> ON_REQUEST_INTERNAL remoteFile="+remoteFile+" fs="+ftRequest.getFileSize()+" streamId="+ftRequest.getStreamId());

                    FTStats.addFTSSeverStat (FTSConstants.STREAM_MODE.getName(FTSConstants.STREAM_MODE.GET), "MAKING_URL_CONNECTION", "Server", ftRequest.getRemoteFile().getSourceDC(), ftRequest.getRemoteFile().getSourceCluster(), FTSThreadLocal.getStreamId(), 0, 1);

                    // Pushes the local file at the request's path to that destination, using the
                    // file size declared in the request. Exceptions are caught below and answered
                    // with 109, so they never reach wcpService's 102 handler and the status text
                    // is not changed here.
                    FTS.streamData(status, ftRequest.getRemoteFilePath(), remoteFile, ftRequest.getFileSize(), ftRequest.getStreamId(),FTSConstants.STREAM_MODE.GET);
                    res.setResponseData(ftResponse.toString());
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "FTSERR--> GET Exception ON_REQUEST_INTERNAL", e);
                    res.setResponseCode(109);
                    res.setResponseStr("Exception ON_REQUEST_INTERNAL errMsg="+e.getMessage());
                }
                break;

            case "on_complete":
                FTStats.addFTSSeverStat (FTSConstants.STREAM_MODE.getName(FTSConstants.STREAM_MODE.GET), "FTSWCPSERVLET_ON_COMPLETE", "Server", ftRequest.getRemoteFile().getSourceDC(), ftRequest.getRemoteFile().getSourceCluster(), FTSThreadLocal.getStreamId(), 0, 1);
                // No file check is made on completion; the branch only notifies the listener and
                // moves progress to 90%.
                FTS.getFtGetListener().onComplete(ftRequest, ftResponse, ftRequest.getProcccessChannel());
                status.setProgressPercentage(90);
                status.setStatus("On Complete");
                res.setResponseData(ftResponse.toString());
                LOGGER.log(Level.INFO, "FTS GET--> FTSWCPServlet handleGetListener-onComplete. streamid={0}",ftRequest.getStreamId());
                break;

            case "on_error":
                FTStats.addFTSSeverStat (FTSConstants.STREAM_MODE.getName(FTSConstants.STREAM_MODE.GET), "FTSWCPSERVLET_ON_ERROR", "Server", ftRequest.getRemoteFile().getSourceDC(), ftRequest.getRemoteFile().getSourceCluster(), FTSThreadLocal.getStreamId(), 0, 1);
                // The error detail reaches the listener from the "on_error" header; progress stays
                // where it was and only the status text changes.
                FTS.getFtGetListener().onError(ftRequest, ftResponse, ftRequest.getProcccessChannel(), req.getHeader("on_error"));
                status.setStatus("On Error");
                res.setResponseData(ftResponse.toString());
                LOGGER.log(Level.INFO, "FTS GET--> FTSWCPServlet handleGetListener-onError. streamid={0}",ftRequest.getStreamId());
                break;

            default:
                throw new FTException("Invalid RequestType. reqType=" + reqType);
        }
    }

    /**
     * Routes a PUT request by "req_type" in the same way as GET. Unlike the GET handler, it
     * records the empty-type and unknown-type stats itself before throwing, and wcpService then
     * also records EXCEPTION_IN_FTS_PUT_LISTENER for the same request.
     */
    private void handlePutListener(FTStatus status,WCPRequest req, WCPResponse res, FTRequest ftRequest, FTResponse ftResponse) throws Exception, FTException {
        LOGGER.log(Level.INFO, "FTS--> FTSWCPServlet handlePutListener. streamid={0}",ftRequest.getStreamId());
        String reqType = req.getHeader("req_type");
        if (CommonUtil.isEmpty(reqType)) {
            StatsDB.recordError (ComponentConstants.FTS.getModuleCode(), ComponentConstants.FTS.WCP_REQUEST_TYPE_IS_NULL.getErrorCode(), 1);
            FTStats.addFTSError (FTSConstants.STREAM_MODE.getName(FTSThreadLocal.getStreamMode()), "WCP_REQUEST_TYPE_IS_NULL", "Server", FTSThreadLocal.getStreamId());
            throw new FTException("RequestType is null or empty");
        }
        switch (req.getHeader("req_type")) {
            case "on_response":
                FTStats.addFTSSeverStat (FTSConstants.STREAM_MODE.getName(ftRequest.getMode()), "FTSWCPSERVLET_ON_REQUEST", "Server", ftRequest.getRemoteFile().getSourceDC(), ftRequest.getRemoteFile().getSourceCluster(), ftRequest.getStreamId(), 0, 0);
                FTS.getFtPutListener().onRequest(ftRequest, ftResponse, ftRequest.getProcccessChannel());
                status.setProgressPercentage(30);
                status.setStatus("On Request");
                // A temp file is created only when the listener accepted the upload and the disk
                // check passes for the declared file size. If the disk is full, 301 is set, but
                // the FTResponse is still returned as data and progress stays at 30%.
                if (ftResponse.getResponseCode() == FTSConstants.RESPONSE_CODE.SUCCESS) {
                    if (FTSUtil.isDiskSpaceAvailable(ftRequest.getFileSize())) {
                        FTSUtil.createTempFile(status,ftRequest);
                        status.setProgressPercentage(35);
                        status.setStatus("Temp File Created");
                        FTStats.addFTSSeverStat (FTSConstants.STREAM_MODE.getName(ftRequest.getMode()), "TEMP_FILE_CREATED", "Server", ftRequest.getRemoteFile().getSourceDC(), ftRequest.getRemoteFile().getSourceCluster(), ftRequest.getStreamId(), 0, 0);
                    } else {
                        res.setResponseCode(301);
                        res.setResponseStr("Disk is Full, unable to write tempFile");
                        StatsDB.recordError (ComponentConstants.FTS.getModuleCode(), ComponentConstants.FTS.DISK_IS_FULL.getErrorCode(), 1);
                        FTStats.addFTSError (FTSConstants.STREAM_MODE.getName(FTSThreadLocal.getStreamMode()), "DISK_IS_FULL", "Server", FTSThreadLocal.getStreamId());
                        LOGGER.log(Level.WARNING, "FTS PUT--> Disk is Full, unable to write tempFile. streamId={0}",ftRequest.getStreamId());
                    }
                }
                res.setResponseData(ftResponse.toString());
                LOGGER.log(Level.INFO, "FTS--> FTSWCPServlet handlePutListener-onRequest. streamid={0}",ftRequest.getStreamId());
                break;

            case "on_complete":
                FTStats.addFTSSeverStat (FTSConstants.STREAM_MODE.getName(ftRequest.getMode()), "FTSWCPSERVLET_ON_COMPLETE", "Server", ftRequest.getRemoteFile().getSourceDC(), ftRequest.getRemoteFile().getSourceCluster(), ftRequest.getStreamId(), 0, 0);
                // Verification runs only when the request carries a non-empty checksum, so an
                // upload without one is moved unchecked. On a mismatch the temp file is deleted,
                // the listener's onError runs, 111 is set, and the file is never moved.
                if (!CommonUtil.isEmpty(ftRequest.getChSum()) && !FTSUtil.verifyCheckSum(ftRequest.getChSum(), FTSUtil.getMD5Sum(status.getTempFilePath()))) {
                    FTSUtil.deleteFile(status.getTempFilePath());
                    FTS.getFtPutListener().onError(ftRequest, ftResponse, ftRequest.getProcccessChannel(), req.getHeader("on_error"));
                    res.setResponseCode(111);
                    res.setResponseStr("verifyCheckSum failed");
                    StatsDB.recordError (ComponentConstants.FTS.getModuleCode(), ComponentConstants.FTS.VERIFY_CHECKSUM_FAILED.getErrorCode(), 1);
                    FTStats.addFTSError (FTSConstants.STREAM_MODE.getName(FTSThreadLocal.getStreamMode()), "VERIFY_CHECKSUM_FAILED", "Server", FTSThreadLocal.getStreamId());
                    FTStats.addFTSSeverStat (FTSConstants.STREAM_MODE.getName(ftRequest.getMode()), "VERIFY_CHECKSUM_FAILED", "Server", ftRequest.getRemoteFile().getSourceDC(), ftRequest.getRemoteFile().getSourceCluster(), ftRequest.getStreamId(), 0, 0);
                    LOGGER.log(Level.INFO, "FTS--> verifyCheckSum failed. handlePutListener-onComplete. streamid={0}",ftRequest.getStreamId());
                    return;
                }
                // The move runs before onComplete, so the file already sits at the status's final
                // path by the time the listener is called.
                FTSUtil.moveFile(status.getTempFilePath(),status.getFilePath());

                FTS.getFtPutListener().onComplete(ftRequest, ftResponse, ftRequest.getProcccessChannel());
                status.setProgressPercentage(90);
                status.setStatus("On Complete");
                res.setResponseData(ftResponse.toString());
                LOGGER.log(Level.INFO, "FTS--> FTSWCPServlet handlePutListener-onComplete. streamid={0}",ftRequest.getStreamId());
                break;

            case "on_error":
                FTStats.addFTSSeverStat(FTSConstants.STREAM_MODE.getName(ftRequest.getMode()), "FTSWCPSERVLET_ON_ERROR", "Server", ftRequest.getRemoteFile().getSourceDC(), ftRequest.getRemoteFile().getSourceCluster(), ftRequest.getStreamId(), 0, 0);
                // The partial temp file is removed before the listener hears of the error, so the
                // temp path recorded in the status no longer points to data after this branch.
                FTSUtil.deleteFile(status.getTempFilePath());
                FTS.getFtPutListener().onError(ftRequest, ftResponse, ftRequest.getProcccessChannel(), req.getHeader("on_error"));
                status.setStatus("On Error");
                res.setResponseData(ftResponse.toString());
                LOGGER.log(Level.INFO, "FTS--> FTSWCPServlet handlePutListener-onError. streamid={0}",ftRequest.getStreamId());
                break;

            default:
                // An unknown type records its own stats and then throws, which wcpService answers
                // with 113.
                StatsDB.recordError (ComponentConstants.FTS.getModuleCode(), ComponentConstants.FTS.INVALID_WCP_REQUEST_TYPE.getErrorCode(), 1);
                FTStats.addFTSError (FTSConstants.STREAM_MODE.getName(FTSThreadLocal.getStreamMode()), "INVALID_WCP_REQUEST_TYPE", "Server", FTSThreadLocal.getStreamId());
                throw new FTException("Invalid RequestType. reqType=" + reqType);
        }
    }
}
