package com.adventnet.wms.servercommon.grid.ar;

import java.util.Hashtable;
import java.util.Map;

/**
 * One component's part in an active replacement, registered with ARManager.registerModule.
 * prepare() and perform() report their result through ARManager.updateStatus with
 * ARManager.PREPARE_SUCCESS / PREPARE_FAILED and PERFORM_SUCCESS / PERFORM_FAILED, within
 * getMaximumPrepareTime() / getMaximumPerformTime() milliseconds.
 */
public interface ARModule
{
    /** False leaves the module out of this replacement. */
    public boolean init(int serverMode);

    public void prepare();

    public void perform();

    public void onComplete(int serverMode);

    /** Undo what prepare did when the replacement fails. */
    public void abort();

    public Map<String, String> getProgress();

    /** ARManager.SEQUENTIAL: run alone, in registration order; ARManager.PARALLEL: together with the other parallel modules. */
    public int getExecutionType();

    public int getModuleId();

    public String getModuleName();

    public Hashtable<String, Object> getStatus(int serverMode);

    public Hashtable<String, Object> getDetailedStatus(int serverMode);

    public long getMaximumPrepareTime();

    public long getMaximumPerformTime();
}
