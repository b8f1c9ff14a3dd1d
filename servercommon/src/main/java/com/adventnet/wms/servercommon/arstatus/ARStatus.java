package com.adventnet.wms.servercommon.arstatus;

import com.adventnet.wms.servercommon.grid.ar.ARManager;
import com.adventnet.wms.servercommon.runtime.WmsRuntime;

import java.util.Hashtable;

/**
 * RuntimeAdmin key "arstatus": state of the current (or last) active replacement and of its
 * modules. Param "detailed" (any value) adds each module's detailed status.
 */
public class ARStatus extends WmsRuntime
{
    @Override
    public Hashtable getInfo(Hashtable params)
    {
        boolean detailed = params != null && params.containsKey("detailed");
        return ARManager.getStatus(detailed);
    }
}
