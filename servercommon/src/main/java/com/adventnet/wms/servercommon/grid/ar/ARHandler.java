package com.adventnet.wms.servercommon.grid.ar;

import java.util.Map;

/**
 * The application's hooks for an active replacement (AR), registered through
 * DC.registerARHandler. Server mode 1 is the server being replaced, mode 2 the server replacing
 * it (see ARManager).
 */
public interface ARHandler
{
    /** Before the modules are prepared; false stops the replacement. */
    public boolean onStart(int serverMode, Map<String, String> provMap);

    /** Mode 1, after every module has performed: hand over and let go. */
    public boolean onComplete();

    /** Mode 2, after every module has performed: take over the replaced server's work. */
    public boolean takeOver();

    /** Mode 2 taking over for a switch operation. */
    public boolean takeOverForSwitch();

    /** The replacement failed in the given module (0 when not in a module) with the given code. */
    public boolean onFailure(int serverMode, int moduleId, int errorCode);
}
