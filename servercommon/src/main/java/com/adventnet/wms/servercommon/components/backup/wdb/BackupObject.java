package com.adventnet.wms.servercommon.components.backup.wdb;

import com.adventnet.wms.common.HttpDataWraper;

import java.util.Hashtable;

/**
 * A file waiting in the backup client's queue: the entity it belongs to, the path the backup server
 * keeps it under and when it was queued. Stored in RocksDB as its HttpDataWraper text.
 */
public class BackupObject
{
    private String entityID;
    private String remoteFilePath;
    private long ctime;

    public BackupObject(String entityID, String remoteFilePath)
    {
        this(entityID, remoteFilePath, System.currentTimeMillis());
    }

    BackupObject(String entityID, String remoteFilePath, long ctime)
    {
        this.entityID = entityID;
        this.remoteFilePath = remoteFilePath;
        this.ctime = ctime;
    }

    public String getEntityID()
    {
        return entityID;
    }

    public String getRemoteFilePath()
    {
        return remoteFilePath;
    }

    public long getCtime()
    {
        return ctime;
    }

    @Override
    public String toString()
    {
        Hashtable<String, String> data = new Hashtable<String, String>();
        if (entityID != null)
        {
            data.put("entityid", entityID);
        }
        if (remoteFilePath != null)
        {
            data.put("remotefilepath", remoteFilePath);
        }
        data.put("ctime", Long.toString(ctime));
        return HttpDataWraper.getString(data);
    }

    static BackupObject fromString(String text)
    {
        Hashtable<String, String> data = (Hashtable<String, String>) HttpDataWraper.getObject(text);
        return new BackupObject(data.get("entityid"), data.get("remotefilepath"), Long.parseLong(data.get("ctime")));
    }
}
