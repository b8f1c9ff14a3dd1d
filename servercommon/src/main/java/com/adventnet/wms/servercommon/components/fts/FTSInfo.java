/*
 * A mutable holder for one stream's transfer details: mode, stream id, local file path, RemoteFile
 * and process channel. FTSThreadLocal keeps one instance per thread, and FTSUtil reads these
 * values through it when it logs and records errors.
 */
package com.adventnet.wms.servercommon.components.fts;

public class FTSInfo
{
    private String streamId = null;
    private RemoteFile remoteFile = null;
    private String processChannel = null;
    private String localFilePath = null;
    private int streamMode = -1;

    /**
     * The only constructor, so every field is set here. streamMode is not checked: a value other
     * than STREAM_MODE.GET or PUT is stored as given, and STREAM_MODE.getName turns it into null.
     */
    public FTSInfo(int streamMode, String streamId, String localFilePath, RemoteFile remoteFile,
            String processChannel)
    {
        this.streamMode = streamMode;
        this.streamId = streamId;
        this.remoteFile = remoteFile;
        this.processChannel = processChannel;
        this.localFilePath = localFilePath;
    }

    public String getStreamId()
    {
        return streamId;
    }

    public void setStreamId(String streamId)
    {
        this.streamId = streamId;
    }

    public RemoteFile getRemoteFile()
    {
        return remoteFile;
    }

    public void setRemoteFile(RemoteFile remoteFile)
    {
        this.remoteFile = remoteFile;
    }

    public String getProcessChannel()
    {
        return processChannel;
    }

    public void setProcessChannel(String processChannel)
    {
        this.processChannel = processChannel;
    }

    public String getLocalFilePath()
    {
        return localFilePath;
    }

    public void setLocalFilePath(String localFilePath)
    {
        this.localFilePath = localFilePath;
    }

    public int getStreamMode()
    {
        return streamMode;
    }

    public void setStreamMode(int streamMode)
    {
        this.streamMode = streamMode;
    }

}
