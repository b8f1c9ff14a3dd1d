/*
 * Receives the body of a streamed HTTP fetch and stores it in a temp file for FTNIOConnection.
 * onData writes each chunk at the running offset kept in a FileRWStatus. The error, timeout,
 * disconnect and completion callbacks all funnel into close, which closes the file and signals the
 * connection. The connection then calls isFullyReceived, which combines the final end offset with
 * a write-failure flag, to decide whether the fetch succeeded.
 */
package com.adventnet.wms.servercommon.components.fts;

import com.adventnet.wms.nioclient.http.HttpRequestWrapper;
import com.adventnet.wms.nioclient.http.HttpStreamRequestEventListener;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Writes streamed response chunks sequentially into the temp file. When the byte count reaches the
 * expected size, when the response ends, or when any error or disconnect occurs, it closes the file
 * and wakes the waiting connection.
 */
public class FTNIOStreamCBListener implements HttpStreamRequestEventListener {

    private static final Logger LOGGER = Logger.getLogger(FTNIOStreamCBListener.class.getName());
    private FTStatus status = null;
    private String tempFilePath = null;
    private String streamId = null;
    private RandomAccessFile raf = null;
    private FileRWStatus fileRWStatus = null;
    private FileInfo fileInfo = null;
    private FTNIOConnection conn = null;
    /**
     * The int counter is used for logging only. Completion is checked against the long end
     * position.
     */
    private int dataReceivedInBytes = 0;
    private ReentrantLock lock = new ReentrantLock();
    /**
     * Set only by onData when a write throws. isFullyReceived then reports false even if the
     * offsets match.
     */
    private boolean writeFailed = false;
    /**
     * Construction time, used only to log how long the full transfer took.
     */
    long stime = -1L;

    public FTNIOStreamCBListener(FTStatus status, String tempFilePath, FileInfo fileInfo, String streamId, FTNIOConnection connection) throws FileNotFoundException {
        this.status = status;
        this.tempFilePath = tempFilePath;
        this.fileInfo = fileInfo;
        this.streamId = streamId;
        // Opening with rw creates the file if it is absent; current and end positions both start
        // at 0. If the file cannot be opened, construction fails and connect aborts before the
        // request exists.
        raf = new RandomAccessFile(tempFilePath, "rw");
        fileRWStatus = new FileRWStatus(tempFilePath, raf, 0L, 0L);
        this.conn = connection;
        this.stime = System.currentTimeMillis();
    }

    @Override
    public void onConnectError(HttpRequestWrapper requestWrapper) {
        LOGGER.log(Level.WARNING, "FTS GET-->ON ConnectError : {0}", requestWrapper);
        // No flag is set here. A short transfer is caught later because its end offset falls short
        // of the expected size.
        close();
    }

    @Override
    public void onReadTimeout(HttpRequestWrapper requestWrapper) {
        LOGGER.log(Level.WARNING, "FTS GET-->ON ReadTimeout : {0}", requestWrapper);
        close();
    }

    @Override
    public void onSubmit(HttpRequestWrapper requestWrapper) {
        status.setProgressPercentage(50);
        status.setStatus("Started to stream file..");
        LOGGER.log(Level.INFO, "FTS GET-->Stream : ON SUBMIT : {0}", requestWrapper);
    }

    @Override
    public void onSubmitError(HttpRequestWrapper requestWrapper) {
        LOGGER.log(Level.WARNING, "FTS GET-->ON SUBMIT Error : {0}", requestWrapper);
        close();
    }

    @Override
    public void onResponseError(HttpRequestWrapper requestWrapper) {
        LOGGER.log(Level.WARNING, "FTS GET-->ON Response Error : {0}", requestWrapper);
        close();
    }

    @Override
    public void onWriteRefill(HttpRequestWrapper requestWrapper) {
        LOGGER.log(Level.INFO, "FTS GET-->ON Write Refill : {0}", requestWrapper);
    }

    @Override
    public void onDisconnect(HttpRequestWrapper requestWrapper) {
        LOGGER.log(Level.WARNING, "FTS GET-->ON Disconnect : {0}", requestWrapper);
        close();
    }
    
    /**
     * Can run more than once per transfer. Closing an already closed RandomAccessFile has no
     * effect, and signal only sets a flag. A close failure records status 500 but still signals,
     * so connect is still woken.
     */
    private void close(){
        try {
            if (raf != null) {
                raf.close();
            }
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "IOException while closing RAF. streamId=" + streamId, e);
            status.setStatusCode(500);
            status.setStatus("IOException while closing RAF");
        }
        conn.signal();
    }

    @Override
    public void onData(HttpRequestWrapper requestWrapper) {
        // Keeps overlapping onData calls from interleaving their position updates.
        lock.lock();
        try {
            byte[] data = requestWrapper.getResponse().getRawResponseData();
            int chunkSize = data.length;
            dataReceivedInBytes += chunkSize;
            // Worked case: expected size 1000, with chunks of 600 and then 400. The first chunk
            // writes bytes 0 to 600 and moves the current position to 600. The second sets end to
            // 1000, matches the size and closes.
            fileRWStatus.setEndPosition(fileRWStatus.getCurrPosition() + chunkSize);
            LOGGER.log(Level.INFO, "FTS--> CurrPos:{0} endPos={1} chunkSize={2} dataReceivedInBytes={3}", new Object[]{fileRWStatus.getCurrPosition(), fileRWStatus.getEndPosition(), chunkSize, dataReceivedInBytes});
            writeToFile(fileRWStatus.getRaf(), data, fileRWStatus.getCurrPosition(), fileRWStatus.getEndPosition());
            // Exact equality only. A chunk that runs past the size never triggers this early close
            // and leaves isFullyReceived false, so completion then comes from onComplete or an
            // error callback.
            if (fileRWStatus.getEndPosition() == fileInfo.getSize()) {
                LOGGER.log(Level.INFO, "FTS GET--> onData. Data fully received. TimeTaken={0}{1} streamId={2} fileInfo={3}", new Object[]{System.currentTimeMillis() - stime, "millis", streamId, fileInfo});
                if (conn != null) {
                    // Closes the file and wakes connect, then closes the HTTP request. Any chunk
                    // arriving after this fails its write and sets writeFailed.
                    close();
                    conn.close();
                }
            }
            // Advanced after the completion check, so the next chunk starts where this one ended.
            fileRWStatus.setCurrPosition(fileRWStatus.getEndPosition());
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while writeToFile. tempFilePath=" + tempFilePath + " streamId=" + streamId + " fileInfo=" + fileInfo, e);
            // Status 501 marks the write failure. close still signals, so connect wakes and throws
            // FTException.
            status.setStatusCode(501);
            status.setStatus("Exception while writeToFile. tempFilePath=" + tempFilePath);
            writeFailed = true;
            close();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void onComplete(HttpRequestWrapper requestWrapper) {
        LOGGER.log(Level.INFO, "FTS GET-->ON Complete : {0}", requestWrapper);
        close();
    }

    @Override
    public void onPingSent(HttpRequestWrapper requestWrapper) {
        LOGGER.log(Level.INFO, "FTS GET-->ON Ping sent : {0}", requestWrapper);
    }

    @Override
    public void onPongReceived(HttpRequestWrapper requestWrapper) {
        LOGGER.log(Level.INFO, "FTS GET-->ON Pong received : {0}", requestWrapper);
    }

    /**
     * Whether the chunks received end exactly at the expected size and were all written.
     */
    public boolean isFullyReceived() {
        return !writeFailed && fileRWStatus.getEndPosition() == fileInfo.getSize();
    }

    /**
     * Writes the whole array starting at the start offset.
     */
    private static void writeToFile(RandomAccessFile file, byte[] data, long startPosition, long endPosition) throws IOException {
        file.seek(startPosition);
        file.write(data);
    }
}
