/*
 * Samples the JVM thread MXBean for peak, newly started, daemon, blocked and deadlocked thread
 * counts, and compares them with the per-user process limit read from the shell when the class
 * loads. The static initializer reads that limit and registers the threadstats key definition with
 * StatsConf and StatsDB. resetPeakThreadCount and getThreadDetails share the threadsStarted
 * baseline, so each call starts a new interval for the other. blockedThreadCount is filled only by
 * getBlockedThreadCount during a detailed getThreadDetails call, and resetPeakThreadCount reports
 * it and then zeroes it. A logging flag adds per-thread log lines for blocked and deadlocked
 * threads.
 */
package com.adventnet.wms.servercommon.components.threadinfo;

import com.adventnet.wms.servercommon.stats.influx.StatsDB;
import com.adventnet.wms.servercommon.stats.influx.conf.StatsConf;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ThreadsCountMonitor {

    private static Logger logger = Logger.getLogger(ThreadsCountMonitor.class.getName());
    /**
     * Total started-thread count at the last sample; newThreadsStarted is measured from this
     * baseline.
     */
    private static long threadsStarted;
    /**
     * Percentage of maxAllowedThreadCount above which getActiveThreadPercentage logs a warning;
     * setMaxThreshold keeps it within 1 to 100.
     */
    private static int maxThreshold = 80;
    private static long newThreadsStarted;
    private static long blockedThreadCount;
    /**
     * Highest peak seen since the class loaded; unlike the bean's own peak, nothing here resets
     * it.
     */
    private static long maxPeakThreadsCount;
    private static long maxAllowedThreadCount;
    private static long currentPeakThreadCount;
    private static boolean isLoggingEnabled = false;
    static ThreadMXBean bean = ManagementFactory.getThreadMXBean();

    static {
        intialize();
    }

    //initializing in static block
    private static void intialize() {
        Process p = null;
        try {
            currentPeakThreadCount = bean.getPeakThreadCount();
            if (currentPeakThreadCount > maxPeakThreadsCount) {
                maxPeakThreadsCount = currentPeakThreadCount;
            }
            String s = "";
            StringBuffer sb = new StringBuffer();
            // Runs bash to read the per-user process limit; if the process cannot be started, the
            // catch below sets the limit to 3000.
            ProcessBuilder process = new ProcessBuilder("bash", "-c", "ulimit -u");
            p = process.start();
            BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));

            // Only the first output line is read.
            s = br.readLine();
            // A null or non-numeric line falls back to a limit of 3000.
            try {
                maxAllowedThreadCount = Long.parseLong(s);
            } catch (NumberFormatException nfe) {
                maxAllowedThreadCount = 3000;
            }
            sb.append("Maximum Thread Count =").append(maxAllowedThreadCount);
            logger.info(sb.toString());
            Hashtable statsDefs = new Hashtable();
            // The last list names seven fields, in the same order that ThreadsMonitorRuntime
            // passes values to StatsDB.addDataInstant.
            statsDefs.put("threadstats", "[[\"qos\",\"qos_gridandsysteminfo\",\"\",\"threads_info\",true],[\"cluster\"],[],[\"peak_threads\",\"new_thread_started\",\"max_allowed\",\"blocked_count\",\"daemon_count\",\"timetaken\",\"count\"]]");
            // StatsDB is initialized only if the key definition loads.
            if (StatsConf.loadStatsKeyDef(statsDefs)) {
                StatsDB.initialize();
                logger.log(Level.INFO, "[ThreadsCountMonitor - Influx Stats Initialized!!]");
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occured in ThreadCountMonitor intialization ", e);
            // Set here as well because an exception before parsing, such as failing to start bash,
            // would otherwise leave the limit at 0, and getActiveThreadPercentage divides by it.
            maxAllowedThreadCount = 3000;

        } finally {
            if (p != null) {
                // Destroying the child process in finally ends bash whether or not reading
                // succeeded.
                p.destroy();
            }
        }
    }

    //resetting current Peak Thread count and fetch  current ThreadsInfo
    public static Hashtable<String, Long> resetPeakThreadCount() {
        Hashtable<String, Long> table = new Hashtable<String, Long>();
        // Reports zero when the total has not grown, so an idle interval shows no new threads.
        if (threadsStarted < bean.getTotalStartedThreadCount()) {
            // Example: a baseline of 500 and a bean total of 530 give 30 new threads.
            newThreadsStarted = bean.getTotalStartedThreadCount() - threadsStarted;
        } else {
            newThreadsStarted = 0;
        }
        threadsStarted = bean.getTotalStartedThreadCount();
        currentPeakThreadCount = bean.getPeakThreadCount();
        long demonCount = bean.getDaemonThreadCount();
        table.put("currentPeakThreadCount", currentPeakThreadCount);
        table.put("newThreadsStarted", newThreadsStarted);
        table.put("maxAllowedThreadCount", maxAllowedThreadCount);
        table.put("blockedThreadCount", blockedThreadCount);
        table.put("demoncount", demonCount);
        // Zeroed after reporting, so the next interval's value comes only from a later detailed
        // getThreadDetails call.
        blockedThreadCount = 0;
        // After the bean's peak is reset, the next getPeakThreadCount starts from the current live
        // count, so each reset reports the peak of one interval; maxPeakThreadsCount keeps the
        // all-time value.
        bean.resetPeakThreadCount();
        return table;
    }

    //counting blocked threads
    private static long getBlockedThreadCount() {
        long[] ids = bean.getAllThreadIds();
        // Restarts from zero on each call and overwrites the shared field that
        // resetPeakThreadCount reports.
        blockedThreadCount = 0;
        // Checks every id returned.
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] >= 0) {
                ThreadInfo t = bean.getThreadInfo(ids[i], 0);
                // A thread counts only when it has lock info and is in BLOCKED state;
                // getThreadInfo returns null for a thread that ended after the id list was taken.
                if (t != null && t.getLockInfo() != null && t.getThreadState().toString().equals("BLOCKED")) {
                    blockedThreadCount = blockedThreadCount + 1;
                    if (isLoggingEnabled) {
                        // With contention monitoring on, getBlockedTime and getWaitedTime return
                        // measured times instead of -1; it stays on after this method returns.
                        bean.setThreadContentionMonitoringEnabled(true);
                        // Re-reads the thread with up to 50 stack frames for the log line.
                        t = bean.getThreadInfo(ids[i], 50);
                        if (t == null) {
                            continue;
                        }
                        StringBuffer buffer = new StringBuffer();
                        // The averages use double division, so a zero wait or block count gives
                        // NaN or Infinity rather than throwing.
                        buffer.append("Thread Blocked --> Thread ID = ").append(t.getThreadId()).append(" || Thread Name = ").append(t.getThreadName()).append(" || Total Waited Time = ").append(t.getWaitedTime()).append(" || Total Waited Count = ").append(t.getWaitedCount()).append(" || Average Waited Time = ").append((double) t.getWaitedTime() / (double) t.getWaitedCount()).append(" || Total Blocked Time = ").append(t.getBlockedTime()).append(" || Total Blocked Count = ").append(t.getBlockedCount()).append(" || Average Blocked Time = ").append((double) t.getBlockedTime() / (double) t.getBlockedCount()).append(" || ").append(t.toString());
                        logger.info(buffer.toString());
                    }
                }
            }
        }
        return blockedThreadCount;
    }

    //enableling flag for logging
    public static void enableLogging() {
        isLoggingEnabled = true;
    }

    //disableling flag for logging
    public static void disableLogging() {
        isLoggingEnabled = false;
    }

    //getting ThreadDetails
    public static synchronized Hashtable<String, Object> getThreadDetails(boolean isDeteiled) {
        Hashtable<String, Object> table = new Hashtable();
        long liveThreadCount = bean.getThreadCount();
        long deamonCount = bean.getDaemonThreadCount();
        currentPeakThreadCount = bean.getPeakThreadCount();
        if (currentPeakThreadCount > maxPeakThreadsCount) {
            maxPeakThreadsCount = currentPeakThreadCount;
        }
        if (threadsStarted < bean.getTotalStartedThreadCount()) {
            newThreadsStarted = bean.getTotalStartedThreadCount() - threadsStarted;
        } else {
            newThreadsStarted = 0;
        }
        threadsStarted = bean.getTotalStartedThreadCount();

        Hashtable currentThreadStat = new Hashtable();
        currentThreadStat.put("Peak Threads Count in Last One Minute", currentPeakThreadCount);
        // getActiveThreadPercentage reads the currentPeakThreadCount updated just above, so this
        // must come after that update.
        currentThreadStat.put("Active Threads Percentage", getActiveThreadPercentage() + "%");
        currentThreadStat.put("Threads Started in Last Minute", newThreadsStarted);
        currentThreadStat.put("Daemon Threads Count", deamonCount);
        currentThreadStat.put("Active Threads Count", liveThreadCount);
        if (isDeteiled) {
            // Only detailed requests walk every thread, calling getThreadInfo once per live
            // thread.
            currentThreadStat.put("Blocked Count", getBlockedThreadCount());
        }
        table.put("Current Thread Stat", currentThreadStat);
        Hashtable maximumThreadStat = new Hashtable();
        maximumThreadStat.put("Maximum Thread Limit", maxAllowedThreadCount);
        maximumThreadStat.put("Total Threads Started (since the process began)", threadsStarted);
        maximumThreadStat.put("Peak Threads Count", maxPeakThreadsCount);

        table.put("Maximum Thread Stat", maximumThreadStat);

        return table;
    }

    //getting DeadLockedThreads
    public static Hashtable<Long, String> getDeadLock() {
        Hashtable<Long, String> table = new Hashtable<Long, String>();
        // findMonitorDeadlockedThreads covers only object-monitor cycles and returns null when
        // there are none, which yields an empty table.
        long[] lockedId = bean.findMonitorDeadlockedThreads();

        if (lockedId != null) {
            // Asking for locked monitors and synchronizers makes each toString list the locks the
            // thread holds.
            ThreadInfo[] threadInfo_arr = bean.getThreadInfo(lockedId, true, true);

            for (ThreadInfo threadInfo : threadInfo_arr) {
                StringBuffer dbuffer = new StringBuffer();
                long id = threadInfo.getThreadId();
                String str = threadInfo.toString();
                // Keyed by thread id, so each deadlocked thread appears once.
                table.put(id, str);
                if (isLoggingEnabled) {
                    dbuffer.append("DeadLock Occured --> ThreadId = ").append(id).append(" || ThreadInfo = ").append(str);
                    logger.log(Level.SEVERE, dbuffer.toString());

                }

            }
        }
        return table;
    }

    static int getMaxThreshold() {
        return maxThreshold;
    }

    static void setMaxThreshold(int val) {
        try {
            // Out-of-range values are logged and ignored, so 0 or 150 leave the threshold at its
            // old value, such as the default 80.
            if (val < 1 || val > 100) {
                throw new Exception("INVALID INPUT --> Give Threshold value between 1 to 100");
            } else {
                maxThreshold = val;
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.toString());
        }

    }

    //getting percentage of threads used
    private static double getActiveThreadPercentage() {
        if (currentPeakThreadCount > maxPeakThreadsCount) {
            maxPeakThreadsCount = currentPeakThreadCount;
        }
        // Example: a peak of 2400 against a limit of 3000 gives 240000 / 3000 = 80. The division
        // is on longs, so the fraction is dropped before the conversion to double, and a peak of
        // 2401 also gives 80.
        double percent = (currentPeakThreadCount * 100) / maxAllowedThreadCount;

        // The check is strictly greater, so exactly 80 at the default threshold logs nothing.
        if (percent > maxThreshold) {
            StringBuffer sb = new StringBuffer();
            sb.append("Threads used percentage is high max limit = ").append(maxAllowedThreadCount).append(" current threads = ").append(currentPeakThreadCount).append(" percentage = ").append(percent);
            logger.info(sb.toString());
        }

        return percent;
    }
}
