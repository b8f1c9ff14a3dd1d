/*
 * Holds per-stream state for server-side streaming: the stream id, the destination RemoteFile, the
 * FTStatus, and the temp file path with its open RandomAccessFile and FileRWStatus. It also keeps
 * the URL connection, a running count of bytes received and a redirect flag. Fields are filled
 * through the two constructors or the setters, and the byte count grows through
 * addAndGetDataReceivedInBytes.
 */
package com.adventnet.wms.servercommon.components.fts;

import java.io.RandomAccessFile;

/**
 * This class will have all the required informations for file streaming at server side
 */
public class FTServletInfo {
    private String streamId =null;
    private RemoteFile remoteFile=null;
    private FTStatus ftStatus=null;
    private String tempFilePath=null;
    private RandomAccessFile raf = null;
    private FileRWStatus fileRWStatus=null;
    private FTUrlConnection conn=null;
    /**
     * Running total in bytes kept as an int, so a total above Integer.MAX_VALUE wraps to a
     * negative number.
     */
    private int dataReceivedInBytes = 0;
    private boolean isRedirected = false;

    /**
     * The connection, the byte count and the redirect flag keep their defaults of null, 0 and
     * false until their setters are called.
     */
    public FTServletInfo(String streamId , RemoteFile remoteFile, FTStatus ftStatus, String tempFilePath, RandomAccessFile raf, FileRWStatus fileRWStatus) {
        this.streamId = streamId;
        this.remoteFile = remoteFile;
        this.ftStatus = ftStatus;
        this.tempFilePath = tempFilePath;
        this.raf = raf;
        this.fileRWStatus = fileRWStatus;
    }
    /**
     * Creates the info with only the stream id and remote file;
     * raf, fileRWStatus and tempFilePath can be set later through the setters.
     */
    public FTServletInfo(String streamId , RemoteFile remoteFile) {
        this.streamId = streamId;
        this.remoteFile = remoteFile;
    }

    public String getStreamId() {
        return streamId;
    }
    public void setStreamId(String streamId) {
        this.streamId = streamId;
    }
    public RemoteFile getRemoteFile() {
        return remoteFile;
    }
    public void setRemoteFile(RemoteFile remoteFile) {
        this.remoteFile = remoteFile;
    }
    public FTStatus getFtStatus() {
        return ftStatus;
    }
    public void setFtStatus(FTStatus ftStatus) {
        this.ftStatus = ftStatus;
    }
    public String getTempFilePath() {
        return tempFilePath;
    }
    public void setTempFilePath(String tempFilePath) {
        this.tempFilePath = tempFilePath;
    }
    public RandomAccessFile getRaf() {
        return raf;
    }
    public void setRaf(RandomAccessFile raf) {
        this.raf = raf;
    }
    public FileRWStatus getFileRWStatus() {
        return fileRWStatus;
    }
    public void setFileRWStatus(FileRWStatus fileRWStatus) {
        this.fileRWStatus = fileRWStatus;
    }
    public FTUrlConnection getConn() {
        return conn;
    }
    public void setConn(FTUrlConnection conn) {
        this.conn = conn;
    }
    public int getDataReceivedInBytes() {
        return dataReceivedInBytes;
    }
    public void setDataReceivedInBytes(int dataReceivedInBytes) {
        this.dataReceivedInBytes = dataReceivedInBytes;
    }

    public boolean isRedirected() {
        return isRedirected;
    }

    public void setRedirected(boolean redirected) {
        isRedirected = redirected;
    }

    /**
     * Adds the chunk to the running total and returns the new total; for example, 4096 followed by
     * 1024 returns 4096 and then 5120. The update is a plain read-add-write with no locking.
     */
    public int addAndGetDataReceivedInBytes(int chunkSize) {
        this.dataReceivedInBytes += chunkSize;
        return dataReceivedInBytes;
    }

    /**
     * Only the stream id and the remote file are included, which keeps log lines short and leaves
     * out the open file handle and the connection.
     */
    @Override
    public String toString() {
        return "StreamId="+streamId+" remoteFile="+remoteFile;
    }
}
