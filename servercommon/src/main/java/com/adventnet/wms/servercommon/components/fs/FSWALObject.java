/*
 * Holds the bookkeeping for one write-ahead log of a remote file: owner and server type, log file
 * name and path, the ordered list of part names, the write position in the newest part and where
 * the last checkpoint fell. addPart starts a new part and resets the write position, while the
 * setters let callers move positions and checkpoints. getStringData serialises the fields through
 * HttpDataWraper into one string, and toString returns the same text.
 */
package com.adventnet.wms.servercommon.components.fs;

import com.adventnet.wms.common.HttpDataWraper;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

class FSWALObject {

    private int version;
    private String serverType;
    private String entityID;
    private String remoteFilePath;
    private int walType;
    private String walFileName;
    private String walFilePath;
    private List<String> walPartList = new ArrayList<>();
    private String lastPart;
    /**
     * -1 marks a position or time not yet set; addPart sets lastPartPos to 0.
     */
    private long lastPartPos = -1;
    private String lastCheckPointPart;
    private long lastCheckPointPos = -1;
    private long lastCheckPointTime = -1;

    public FSWALObject(String serverType, String entityID, String remoteFilePath, int walType) {
        this.serverType = serverType;
        this.entityID = entityID;
        this.remoteFilePath = remoteFilePath;
        this.walType = walType;
        this.walFilePath = remoteFilePath;
        // The log name is the last path element plus .wal, so /data/u1/doc.txt gives doc.txt.wal;
        // a path with no file name element, such as /, makes getFileName return null and this line
        // throw.
        this.setWalFileName(Paths.get(remoteFilePath).getFileName().toString() + ".wal");
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public String getServerType() {
        return serverType;
    }

    public String getEntityID() {
        return entityID;
    }

    public String getRemoteFilePath() {
        return remoteFilePath;
    }

    public void setRemoteFilePath(String remoteFilePath) {
        this.remoteFilePath = remoteFilePath;
    }

    public int getWalType() {
        return walType;
    }

    public String getWalFileName() {
        return walFileName;
    }

    public void setWalFileName(String walFileName) {
        this.walFileName = walFileName;
    }

    public String getWalFilePath() {
        return walFilePath;
    }

    public void setWalFilePath(String walFilePath) {
        this.walFilePath = walFilePath;
    }

    public String getLastPart() {
        return lastPart;
    }

    public void setLastPart(String lastPart) {
        this.lastPart = lastPart;
    }

    public long getLastPartPos() {
        return lastPartPos;
    }

    public void setLastPartPos(long lastPartPos) {
        this.lastPartPos = lastPartPos;
    }

    public String getLastCheckPointPart() {
        return lastCheckPointPart;
    }

    public void setLastCheckPointPart(String lastCheckPointPart) {
        this.lastCheckPointPart = lastCheckPointPart;
    }

    public long getLastCheckPointPos() {
        return lastCheckPointPos;
    }

    public void setLastCheckPointPos(long lastCheckPointPos) {
        this.lastCheckPointPos = lastCheckPointPos;
    }

    public long getLastCheckPointTime() {
        return lastCheckPointTime;
    }

    public void setLastCheckPointTime(long lastCheckPointTime) {
        this.lastCheckPointTime = lastCheckPointTime;
    }

    /**
     * Returns the list itself, so changes the caller makes alter this object's parts.
     */
    public List<String> getWalPartList() {
        return walPartList;
    }

    public void setWalPartList(List<String> walPartList) {
        this.walPartList = walPartList;
    }

    /**
     * Parts are named by the current time in milliseconds, so two calls in the same millisecond
     * append the same name twice.
     */
    public String addPart() {
        String ms = "" + System.currentTimeMillis();
        walPartList.add(ms);
        lastPart = ms;
        lastPartPos = 0;
        return ms;
    }

    public String getStringData() {

        Hashtable<String, String> data = new Hashtable<>();

        data.put("version", "" + version);
        data.put("servertype", serverType);
        data.put("entityid", entityID);
        data.put("remotefilepath", remoteFilePath);
        data.put("waltype", "" + walType);
        data.put("walfilename", walFileName);
        data.put("walfilepath", walFilePath);
        data.put("partlist", HttpDataWraper.getString(walPartList));
        // Hashtable rejects null values, so the optional part names are skipped while unset; the
        // fields put unconditionally must not be null.
        if (lastPart != null) {
            data.put("lastPart", lastPart);
        }

        data.put("lastPartPos", "" + lastPartPos);
        if (lastCheckPointPart != null) {
            data.put("lastCheckPointPart", lastCheckPointPart);
        }

        data.put("lastCheckPointPos", "" + lastCheckPointPos);

        data.put("lastCheckPointTime", "" + lastCheckPointTime);

        return HttpDataWraper.getString(data);
    }

    @Override
    public String toString() {
        return getStringData();
    }
}
