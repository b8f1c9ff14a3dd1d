package com.adventnet.wms.servercommon.grid;

import com.adventnet.wms.common.WmsService;

import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The application's handler of its own confs, registered through DC.registerConfHandler. DC hands
 * it every conf of the grid that DC does not handle itself, and the services map.
 *
 * A conf listed by the admin as "name=path" carries the file path of the conf: DC sets it before
 * handleConfChange and removes it after, so getFilePath gives it during the call.
 */
public abstract class ConfHandler
{
    private final Map<String, String> filePaths = new ConcurrentHashMap<String, String>();

    public abstract void handleConfChange(String confName, Hashtable confValue);

    public abstract boolean handleServicesMap(Hashtable<String, WmsService> servicesMap);

    public void setFilePath(String confName, String filePath)
    {
        filePaths.put(confName, filePath);
    }

    public void removeFilePath(String confName)
    {
        filePaths.remove(confName);
    }

    /**
     * Null when the conf came without a path.
     */
    protected String getFilePath(String confName)
    {
        return filePaths.get(confName);
    }
}
