package com.adventnet.wms.servercommon.components.backup;

import java.util.Map;

/**
 * The application's handler of NBM changes pushed by the grid (grid event NBMCHANGE), registered
 * through DC.registerNBMHandler. The map is the admin's three-level map decoded as it came.
 */
public interface NBMHandler
{
    public void updateNBM(Map<String, Map<String, Map<String, Long>>> nbmMap);
}
