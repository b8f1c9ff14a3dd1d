/*
 * Fetches a file from a remote node over a streaming HTTP POST, then confirms the fetch over WCP.
 * connect builds the request with an FTNIOStreamCBListener that writes the body to the status temp
 * path. It then blocks on a condition until the listener calls signal and checks isFullyReceived.
 * It then sends an on_complete WCP request and, on success, moves the temp file to the file info
 * path. Progress text and codes go to the shared FTStatus throughout, and a failure is recorded
 * there before it is rethrown.
 */
package com.adventnet.wms.servercommon.components.fts;

import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.nioclient.http.HttpRequest;
import com.adventnet.wms.servercommon.components.net.util.WCPUtil;
import com.adventnet.wms.servercommon.dc.DC;

import java.util.Hashtable;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs one blocking get transfer. connect holds the lock until the stream listener calls signal,
 * then, if every byte arrived, reports completion and moves the temp file into place.
 */
public class FTNIOConnection {


    private static final Logger LOGGER = Logger.getLogger(FTNIOConnection.class.getName());
    private FTStatus status = null;
    private String streamId = null;
    private FileInfo fileInfo = null;
    private RemoteFile remoteFile = null;
    private ReentrantLock lock = new ReentrantLock();
    private Condition transferCompleted = lock.newCondition();
    /**
     * Set by signal under the lock, so that connect waits for it rather than for any wakeup.
     */
    private boolean transferEnded = false;

    private String poolName = null;
    private FTRequest ftRequest = null;
    private HttpRequest request = null;

    public FTNIOConnection(FTStatus status, RemoteFile remoteFile, FileInfo fileInfo, String streamId) {
        this.status = status;
        this.remoteFile = remoteFile;
        this.fileInfo = fileInfo;
        this.streamId = streamId;
        // Pool name for the follow-up WCP requests, derived from the remote file's cluster.
        this.poolName = "fts-" + remoteFile.getCluster();
        this.ftRequest = status.getFTRequest();
    }

    public void connect() throws Exception {
        // The lock is taken before the listener exists, so a callback that calls signal blocks
        // until await releases the lock and cannot run its signal ahead of the wait.
        lock.lock();
        try {
            status.setProgressPercentage(45);
            status.setStatus("Making NIO HTTP Connection");
            String host = null;
            int  port = -1;
            // A remote IP selects port 7070; otherwise the DC IDB host on port 443 is used. The
            // scheme below depends only on whether host parses as an IP address: an IP gets http
            // and a host name gets https.
            if (remoteFile.getIp() != null) 
            { host = remoteFile.getIp();
              port= 7070;
            }
            else           
            { host = DC.getIDBUrl();
               port= 443;
            }

            FTNIOStreamCBListener streamListener = new FTNIOStreamCBListener(status, status.getTempFilePath(), fileInfo, streamId, this);
            boolean isValidIp = WCPUtil.isValidIPAddress(host);
            if (isValidIp) {
                request = new HttpRequest("http://" + host, port, "POST", streamListener);
            } else {
                request = new HttpRequest("https://" + host, port, "POST", streamListener);
            }
            // The socket buffers are 1 MiB and the read buffer is 512 KiB. The 60000 ms read
            // timeout ends in onReadTimeout, which leads to signal.
            request.setSendBufferSize(1048576);
            request.setReceiveBufferSize(1048576);
            request.setReadBufferSize(512 * 1024);
            request.setRequestURI("ftsget");
            request.addHeader("x-streammode","1", false);
            request.addHeader("Transfer-Encoding", "chunked");
            request.addHeader("streamid", streamId);
            request.addHeader("fileinfo", HttpDataWraper.getString(fileInfo), false);
            request.addHeader("remotefile", HttpDataWraper.getString(remoteFile), false);
            request.setReadTimeout(60000);
           
            request.connect();
            status.setProgressPercentage(40);
            status.setStatus("Started to fetch file..");
            LOGGER.log(Level.INFO, "FTS GET--> NIO HTTP Connection. ip={0} streamId={1}", new Object[]{remoteFile.getIp(), streamId});
            // await releases the lock while waiting, which lets signal acquire it. Only signal or
            // an interrupt ends the wait. A transfer whose bytes did not all arrive and get written
            // fails here, before anything is reported or moved.
            while (!transferEnded) {
                transferCompleted.await();
            }
            if (!streamListener.isFullyReceived()) {
                throw new FTException("Transfer incomplete. streamId=" + streamId);
            }
            status.setProgressPercentage(80);
            status.setStatus("File written successFully in tempPath");

            try {
                Hashtable<String, String> wcpReqHeaders = new Hashtable<>();
                wcpReqHeaders.put("req_type", "on_complete");
                // Sends the serialized request with req_type on_complete. The response code
                // decides whether the temp file is moved into place.
                FTResponse ftResponse = FTS.sendWCPRequest(poolName, remoteFile, ftRequest.toString(), wcpReqHeaders);

                status.setProgressPercentage(85);
                status.setStatus("FT Post Request Sent");

                if (ftResponse.getResponseCode() == FTSConstants.RESPONSE_CODE.SUCCESS) {
                    status.setProgressPercentage(95);
                    status.setStatus("Moving File..");
                    FTSUtil.moveFile(status.getTempFilePath(), fileInfo.getFilePath());
                    status.setStatusCode(FTSConstants.FTStatusCode.SUCCES);
                    status.setProgressPercentage(100);
                    status.setStatus("File Fetch Request Competed");
                } else {
                    // On this failure path, on_error and the response text go back to the remote
                    // node and the status code is set to 101. The temp file stays at its temp
                    // path, and no exception is thrown.
                    wcpReqHeaders = new Hashtable<>();
                    wcpReqHeaders.put("req_type", "on_error");
                    wcpReqHeaders.put("on_error", ftResponse.getResponseStr());
                    FTS.sendWCPRequest(poolName, remoteFile, ftRequest.toString(), wcpReqHeaders);
                    status.setStatusCode(101);
                    status.setStatus("File Fetch Failed - " + ftResponse.getResponseStr());
                }
            } catch (Exception e) {
                // Logged here with the file info, then rethrown to the outer handler, which logs
                // again and sets the failure text.
                LOGGER.log(Level.SEVERE, "Exception while sending post WCPRequest. streamId=" + streamId + " fileInfo=" + fileInfo, e);
                throw e;
            }
            LOGGER.log(Level.INFO, "FTS GET--> Completed. streamId={0}", new Object[]{streamId});
        } catch (Exception e) {
            // Any failure, including an interrupted await or the FTException above, overwrites the
            // status text before it propagates. The finally block releases the lock on every path.
            status.setStatus("Transfer Failed - " + e.getMessage());
            LOGGER.log(Level.SEVERE, "Exception while transferFile. streamId=" + streamId, e);
            throw e;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Reached from several listener callbacks, possibly more than once per transfer. Because it
     * only sets a flag and signals, repeated calls have no further effect on connect.
     */
    public void signal() {
        lock.lock();
        try {
            transferEnded = true;
            transferCompleted.signalAll();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Closes the HTTP request made by connect. The listener calls this once the expected size has
     * been written.
     */
    public void close() {
        request.close();
    }

}
