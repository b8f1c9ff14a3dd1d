package com.adventnet.wms.servercommon.grid.ar;

import com.adventnet.wms.servercommon.components.net.WCPConfManager;
import com.adventnet.wms.servercommon.dc.DC;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs an active replacement (AR): a running server (server mode 1) hands its work over to the
 * server replacing it (server mode 2). Mode 1 starts on a DEPROV_ACTIVE deprovision, mode 2 on a
 * PROV_REPLACE_ACTIVE provision; the provision map names the other server of the pair ("arip")
 * and its file transfer port ("gacport").
 *
 * Steps: ARHandler.onStart; init of each registered module (a module answering false is left
 * out); prepare of every module; for mode 1, telling the admin the server is prepared; perform of
 * every module; then DC.notifyARComplete (ARHandler.onComplete for mode 1, takeOver for mode 2),
 * which calls back notifyOnComplete to finish. In each step the SEQUENTIAL modules run one after
 * the other in registration order, then the PARALLEL ones together; each must report through
 * updateStatus within its maximum time. A failed or late module, or a refused step, aborts every
 * module of the run, tells ARHandler.onFailure and the admin (abortAR), and ends the run.
 */
public class ARManager
{
    private static final Logger LOGGER = Logger.getLogger(ARManager.class.getName());

    public static final int SERVER_MODE_REPLACED = 1;
    public static final int SERVER_MODE_REPLACEMENT = 2;

    public static final int SEQUENTIAL = 1;
    public static final int PARALLEL = 2;

    public static final int PREPARE_SUCCESS = 100;
    public static final int PREPARE_FAILED = 101;
    public static final int PREPARE_TIMEOUT = 102;
    public static final int PERFORM_SUCCESS = 200;
    public static final int PERFORM_FAILED = 201;
    public static final int PERFORM_TIMEOUT = 202;
    /** Failure codes of steps outside the modules (module id 0). */
    public static final int START_REFUSED = 300;
    public static final int PREPARED_STATE_NOT_NOTIFIED = 301;
    public static final int COMPLETE_FAILED = 302;

    public static final String IDLE = "IDLE";
    public static final String STARTED = "STARTED";
    public static final String PREPARING = "PREPARING";
    public static final String PERFORMING = "PERFORMING";
    public static final String COMPLETING = "COMPLETING";
    public static final String COMPLETED = "COMPLETED";
    public static final String FAILED = "FAILED";

    private static final List<ARModule> modules = new CopyOnWriteArrayList<ARModule>();

    /** Modules of the current run by module id. */
    private static final Map<Integer, ModuleState> runModules = new ConcurrentHashMap<Integer, ModuleState>();

    private static final AtomicLong version = new AtomicLong();
    private static volatile String state = IDLE;
    private static volatile int serverMode = -1;
    private static volatile String arIp = null;
    private static volatile int gacPort = -1;
    private static volatile long startTime = -1;
    private static volatile long endTime = -1;
    private static volatile String failure = null;
    private static volatile CountDownLatch completion = new CountDownLatch(0);

    private static final AtomicInteger threadCount = new AtomicInteger();
    private static final ExecutorService stepExecutor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "ARManager-step-" + threadCount.incrementAndGet());
        t.setDaemon(true);
        return t;
    });

    /**
     * A module with the id of one already registered replaces it.
     */
    public static void registerModule(ARModule module)
    {
        for(ARModule registered : modules)
        {
            if(registered.getModuleId() == module.getModuleId())
            {
                modules.remove(registered);
            }
        }
        modules.add(module);
        LOGGER.info("AR--> Module registered. name=" + module.getModuleName() + " id=" + module.getModuleId());
    }

    /**
     * Runs the whole replacement on the calling thread. True once it completed; false when a step
     * failed (the run is then aborted). Throws when a replacement is already running or the mode
     * is not 1 or 2.
     */
    public static boolean startActiveReplacement(int mode, Map<String, String> provMap) throws Exception
    {
        List<ModuleState> active = new ArrayList<ModuleState>();
        synchronized(ARManager.class)
        {
            if(isInProgress())
            {
                throw new Exception("Active replacement already in progress. version=" + version.get() + " state=" + state);
            }
            if(mode != SERVER_MODE_REPLACED && mode != SERVER_MODE_REPLACEMENT)
            {
                throw new Exception("Invalid server mode for active replacement: " + mode);
            }
            version.incrementAndGet();
            serverMode = mode;
            arIp = provMap != null ? provMap.get("arip") : null;
            gacPort = parsePort(provMap != null ? provMap.get("gacport") : null);
            startTime = System.currentTimeMillis();
            endTime = -1;
            failure = null;
            runModules.clear();
            completion = new CountDownLatch(1);
            state = STARTED;
        }
        LOGGER.info("[ARVERSION " + version.get() + "] AR--> Started. servermode=" + mode + " arip=" + arIp + " provMap=" + provMap);

        try
        {
            if(!DC.notifyARStart(mode))
            {
                return fail(active, 0, START_REFUSED, "ARHandler refused the start or is not registered");
            }

            for(ARModule module : modules)
            {
                if(module.init(mode))
                {
                    ModuleState ms = new ModuleState(module);
                    active.add(ms);
                    runModules.put(module.getModuleId(), ms);
                }
                else
                {
                    LOGGER.info("[ARVERSION " + version.get() + "] AR--> Module left out by init. name=" + module.getModuleName());
                }
            }

            state = PREPARING;
            ModuleState failed = runStep(active, true);
            if(failed != null)
            {
                return fail(active, failed.module.getModuleId(), failed.code, "Prepare failed in " + failed.module.getModuleName() + ": " + failed.message);
            }

            if(mode == SERVER_MODE_REPLACED && !DC.notifyPreparedState())
            {
                return fail(active, 0, PREPARED_STATE_NOT_NOTIFIED, "Admin server was not told of the prepared state");
            }

            state = PERFORMING;
            failed = runStep(active, false);
            if(failed != null)
            {
                return fail(active, failed.module.getModuleId(), failed.code, "Perform failed in " + failed.module.getModuleName() + ": " + failed.message);
            }

            state = COMPLETING;
            if(!DC.notifyARComplete(mode))
            {
                return fail(active, 0, COMPLETE_FAILED, "ARHandler could not complete the replacement");
            }
            return true;
        }
        catch(Exception e)
        {
            LOGGER.log(Level.SEVERE, "[ARVERSION " + version.get() + "] AR--> Exception during active replacement", e);
            fail(active, 0, COMPLETE_FAILED, "Exception: " + e);
            throw e;
        }
    }

    /**
     * Called (through DC.notifyARComplete) once the ARHandler has completed the hand-over: tells
     * every module of the run and ends it.
     */
    public static void notifyOnComplete()
    {
        for(ModuleState ms : runModules.values())
        {
            try
            {
                ms.module.onComplete(serverMode);
            }
            catch(Exception e)
            {
                LOGGER.log(Level.SEVERE, "[ARVERSION " + version.get() + "] AR--> onComplete failed for module " + ms.module.getModuleName(), e);
            }
        }
        CountDownLatch runCompletion = completion;
        endTime = System.currentTimeMillis();
        state = COMPLETED;
        runCompletion.countDown();
        LOGGER.info("[ARVERSION " + version.get() + "] AR--> Completed in " + (endTime - startTime) + " ms");
    }

    /**
     * Waits for a running replacement to end. True when none is running or it ended in time.
     */
    public static boolean waitTillARComplete(long timeout, TimeUnit unit)
    {
        try
        {
            return completion.await(timeout, unit);
        }
        catch(InterruptedException e)
        {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /**
     * A module's report of its prepare (PREPARE_SUCCESS / PREPARE_FAILED) or perform
     * (PERFORM_SUCCESS / PERFORM_FAILED). Throws when the module is not part of a running
     * replacement.
     */
    public static void updateStatus(ARModule module, int code, String message) throws Exception
    {
        ModuleState ms = runModules.get(module.getModuleId());
        if(ms == null || !isInProgress())
        {
            throw new Exception("No active replacement in progress for module " + module.getModuleName());
        }
        LOGGER.info("[ARVERSION " + version.get() + "] AR--> Status of " + module.getModuleName() + ": code=" + code + " msg=" + message);
        ms.report(code, message);
    }

    public static boolean isInProgress()
    {
        String current = state;
        return !IDLE.equals(current) && !COMPLETED.equals(current) && !FAILED.equals(current);
    }

    /** Number of the current (or last) replacement run; 0 before the first. */
    public static long getVersion()
    {
        return version.get();
    }

    /** The other server of the current replacement. */
    public static String getARIp()
    {
        return arIp;
    }

    /** File transfer port of the other server; -1 when the provision map gave none. */
    public static int getGACPort()
    {
        return gacPort;
    }

    /**
     * State of the current (or last) run and of each of its modules.
     */
    public static Hashtable<String, Object> getStatus(boolean detailed)
    {
        Hashtable<String, Object> status = new Hashtable<String, Object>();
        status.put("version", version.get());
        status.put("state", state);
        status.put("servermode", serverMode);
        status.put("arip", String.valueOf(arIp));
        status.put("gacport", gacPort);
        status.put("starttime", startTime);
        status.put("endtime", endTime);
        if(failure != null)
        {
            status.put("failure", failure);
        }
        Hashtable<String, Object> moduleStatus = new Hashtable<String, Object>();
        for(ModuleState ms : runModules.values())
        {
            Hashtable<String, Object> info = new Hashtable<String, Object>();
            info.put("id", ms.module.getModuleId());
            info.put("code", ms.code);
            info.put("message", String.valueOf(ms.message));
            info.put("updatedtime", ms.updatedTime);
            putIfNotNull(info, "progress", ms.module.getProgress());
            putIfNotNull(info, "status", ms.module.getStatus(serverMode));
            if(detailed)
            {
                putIfNotNull(info, "detailedstatus", ms.module.getDetailedStatus(serverMode));
            }
            moduleStatus.put(ms.module.getModuleName(), info);
        }
        status.put("modules", moduleStatus);
        List<String> registered = new ArrayList<String>();
        for(ARModule module : modules)
        {
            registered.add(module.getModuleName());
        }
        status.put("registered", registered);
        return status;
    }

    private static void putIfNotNull(Hashtable<String, Object> table, String key, Object value)
    {
        if(value != null)
        {
            table.put(key, value);
        }
    }

    /**
     * Runs prepare or perform on every module and waits for the reports. Returns the first module
     * that failed or did not report in time, or null when all succeeded.
     */
    private static ModuleState runStep(List<ModuleState> active, boolean prepare)
    {
        List<ModuleState> parallel = new ArrayList<ModuleState>();
        for(ModuleState ms : active)
        {
            ms.startStep();
            if(ms.module.getExecutionType() == SEQUENTIAL)
            {
                submit(ms, prepare);
                if(!ms.awaitSuccess(prepare))
                {
                    return ms;
                }
            }
            else
            {
                parallel.add(ms);
            }
        }
        for(ModuleState ms : parallel)
        {
            submit(ms, prepare);
        }
        for(ModuleState ms : parallel)
        {
            if(!ms.awaitSuccess(prepare))
            {
                return ms;
            }
        }
        return null;
    }

    private static void submit(ModuleState ms, boolean prepare)
    {
        stepExecutor.execute(() -> {
            try
            {
                if(prepare)
                {
                    ms.module.prepare();
                }
                else
                {
                    ms.module.perform();
                }
            }
            catch(Throwable t)
            {
                LOGGER.log(Level.SEVERE, "[ARVERSION " + version.get() + "] AR--> Exception in " + (prepare ? "prepare" : "perform") + " of " + ms.module.getModuleName(), t);
                ms.report(prepare ? PREPARE_FAILED : PERFORM_FAILED, "Exception: " + t);
            }
        });
    }

    private static boolean fail(List<ModuleState> active, int moduleId, int code, String reason)
    {
        LOGGER.severe("[ARVERSION " + version.get() + "] AR--> Failed. moduleId=" + moduleId + " code=" + code + " reason=" + reason);
        for(ModuleState ms : active)
        {
            try
            {
                ms.module.abort();
            }
            catch(Exception e)
            {
                LOGGER.log(Level.SEVERE, "[ARVERSION " + version.get() + "] AR--> Abort failed for module " + ms.module.getModuleName(), e);
            }
        }
        int runMode = serverMode;
        String runArIp = arIp;
        CountDownLatch runCompletion = completion;
        failure = reason;
        endTime = System.currentTimeMillis();
        state = FAILED;
        try
        {
            DC.notifyARFailure(runMode, moduleId, code);
            // The admin is told which replacement server's replacement was aborted.
            String replacementIp = runMode == SERVER_MODE_REPLACED ? runArIp : WCPConfManager.getServerIp();
            if(replacementIp != null)
            {
                DC.abortAR(replacementIp);
            }
        }
        catch(Exception e)
        {
            LOGGER.log(Level.SEVERE, "[ARVERSION " + version.get() + "] AR--> Error while notifying the failure", e);
        }
        finally
        {
            runCompletion.countDown();
        }
        return false;
    }

    private static int parsePort(String port)
    {
        try
        {
            return port == null ? -1 : Integer.parseInt(port.trim());
        }
        catch(NumberFormatException e)
        {
            LOGGER.warning("AR--> Invalid gacport in provision map: " + port);
            return -1;
        }
    }

    private static class ModuleState
    {
        private final ARModule module;
        private volatile int code = -1;
        private volatile String message = null;
        private volatile long updatedTime = -1;
        private volatile CountDownLatch reported = new CountDownLatch(1);

        private ModuleState(ARModule module)
        {
            this.module = module;
        }

        private void startStep()
        {
            code = -1;
            message = null;
            reported = new CountDownLatch(1);
        }

        private void report(int statusCode, String statusMessage)
        {
            code = statusCode;
            message = statusMessage;
            updatedTime = System.currentTimeMillis();
            reported.countDown();
        }

        private boolean awaitSuccess(boolean prepare)
        {
            long maxTime = prepare ? module.getMaximumPrepareTime() : module.getMaximumPerformTime();
            boolean inTime;
            try
            {
                inTime = reported.await(maxTime, TimeUnit.MILLISECONDS);
            }
            catch(InterruptedException e)
            {
                Thread.currentThread().interrupt();
                inTime = false;
            }
            if(!inTime)
            {
                report(prepare ? PREPARE_TIMEOUT : PERFORM_TIMEOUT, "No status within " + maxTime + " ms");
                return false;
            }
            return code == (prepare ? PREPARE_SUCCESS : PERFORM_SUCCESS);
        }
    }
}
