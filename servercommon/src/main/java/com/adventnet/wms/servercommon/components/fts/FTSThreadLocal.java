/*
 * Binds one FTSInfo to the current thread so that code such as FTSUtil can read stream details
 * without passing them along. setFTSInfo must come first: each getter calls a method on the stored
 * value, so with nothing set it throws NullPointerException.
 */
package com.adventnet.wms.servercommon.components.fts;

public class FTSThreadLocal
{
    private static ThreadLocal<FTSInfo> ftsInfo = new ThreadLocal<FTSInfo>();

    public static void setFTSInfo(FTSInfo info)
    {
        ftsInfo.set(info);
    }

    /**
     * Removes the value for this thread; after this, the getters throw until setFTSInfo is called
     * again.
     */
    public static void clear()
    {
        ftsInfo.remove();
    }

    public static String getStreamId()
    {
        return ftsInfo.get().getStreamId();
    }
    
    public static RemoteFile getRemoteFile()
    {
        return ftsInfo.get().getRemoteFile();
    }
    
    public static String getProcessChannel()
    {
        return ftsInfo.get().getProcessChannel();
    }
    
    public static String getLocalFilePath()
    {
        return ftsInfo.get().getLocalFilePath();
    }
        
    public static int getStreamMode()
    {
        return ftsInfo.get().getStreamMode();
    }
    
}
