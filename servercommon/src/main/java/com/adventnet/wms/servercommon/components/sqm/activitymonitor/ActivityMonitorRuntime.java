/*
 * Turns admin commands and an admin-side trigger into activity-stat reports for the current data
 * centre. The constructor sets two static flags that triggerActivityStatsFromAdmin reads to decide
 * which reports start: a daily one, a weekly one (only when today's name is "Monday"), or both.
 * Each report path builds a start/end window in epoch milliseconds and passes it to
 * ActivityMonitorReport.DailyStatus, which does the counting and posting. getInfo dispatches on
 * the "operation" entry: it can start a report on a background thread, return this DC's stats for
 * a window, reset the stats, or fall back to the debug-page status.
 */
package com.adventnet.wms.servercommon.components.sqm.activitymonitor;

import com.adventnet.wms.servercommon.dc.DC;
import com.adventnet.wms.servercommon.runtime.WmsRuntime;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.logging.Logger;

/**
 * Get the Current Statistics Count of the Server
 * Generate and returns the Daily and Weekly activity stats of the server
 */
public class ActivityMonitorRuntime extends WmsRuntime {

    private static final Logger LOGGER = Logger.getLogger(ActivityMonitorRuntime.class.getName());
    /**
     * Static, so every instance shares them and the most recent constructor call sets both; until
     * an instance is built, weekly is on and daily is off.
     */
    private static boolean dailyStats = false;
    private static boolean weeklyStats = true;
    /**
     * Formats only the full weekday name, in the JVM default locale, for the Monday check.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("EEEE");

    /**
     * Writes class-wide flags rather than per-instance state, so constructing a second runtime
     * changes what the first one triggers.
     */
    public ActivityMonitorRuntime(boolean dailyStats, boolean weeklyStats){
        ActivityMonitorRuntime.dailyStats = dailyStats;
        ActivityMonitorRuntime.weeklyStats = weeklyStats;
    }

    /**
     * On a Monday with both flags set, both reports start, weekly first, each with a window ending
     * at today's midnight; the method returns true whatever happened.
     */
    public static boolean triggerActivityStatsFromAdmin() {
        if (weeklyStats && "Monday".equals(DATE_FORMAT.format(new Date()))) {
            triggerWeeklyStats(true, true);
        }
        if (dailyStats) {
            triggerDailyStats(true, true);
        }
        return true;
    }

    private static void triggerWeeklyStats(boolean startOfTheDay, boolean postInChannel) {
        triggerAndPostDailyStats(false, startOfTheDay, postInChannel);
    }
    private static void triggerDailyStats(boolean startOfTheDay, boolean postInChannel) {
        triggerAndPostDailyStats(true, startOfTheDay, postInChannel);
    }
    /**
     * Both triggers land here: dailyStats picks a one-day or seven-day window and startOfTheDay
     * snaps the end to midnight. The request is dropped with only a log line when the monitor is
     * not initialised or the DC id is neither us4 nor local.
     */
    private static void triggerAndPostDailyStats(boolean dailyStats, boolean startOfTheDay, boolean postInChannel) {
        if (!ActivityMonitor.isInitialised()) {
            LOGGER.info("ACT_MONITOR_ERROR --> ActivityMonitor not Initialised [DC : " + DC.getDCId() + "]");
            return;
        }
        if ("us4".equals(DC.getDCId()) || "local".equals(DC.getDCId())) {
            // Get the Time Details
            Calendar cal = Calendar.getInstance();
            // Example: at 14:30 on the 10th, endTime becomes 00:00 on the 10th and startTime
            // becomes 00:00 on the 9th (daily) or the 3rd (weekly); without the truncation the
            // window runs from 14:30 back to 14:30.
            if (startOfTheDay) {
                cal.set(Calendar.HOUR_OF_DAY, 0);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MILLISECOND, 0);
            }
            // Times are passed on as decimal strings of epoch milliseconds.
            String endTime = String.valueOf(cal.getTimeInMillis());
            if (dailyStats) {
                cal.add(Calendar.DATE, -1);
            } else {
                cal.add(Calendar.DATE, -7);
            }
            String startTime = String.valueOf(cal.getTimeInMillis());
            LOGGER.info("PS --> [ActivityMonitorRuntime][TriggerAndPostDailyStats][cluster : " + DC.getCluster() + "]" +
                    "[startTime : " + startTime + "][endTime : " + endTime + "]");
            ActivityMonitorReport.DailyStatus.triggerAndPostDailyStats(startTime, endTime, true, dailyStats, postInChannel);
        }
    }

    /**
     * Uses the same window arithmetic as the trigger path but with no DC or initialisation check,
     * and returns the stats to the caller instead of posting them.
     */
    private static Hashtable<String, Object> getCurrentDCActStats(boolean dailyStats, boolean startOfTheDay) {
        // Get the Time Details
        Calendar cal = Calendar.getInstance();
        if (startOfTheDay) {
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
        }
        String endTime = String.valueOf(cal.getTimeInMillis());
        if (dailyStats) {
            cal.add(Calendar.DATE, -1);
        } else {
            cal.add(Calendar.DATE, -7);
        }
        String startTime = String.valueOf(cal.getTimeInMillis());
        LOGGER.info("PS --> [ActivityMonitorRuntime][GetCurrentDCActStats][cluster : " + DC.getCluster() + "]" +
                "[startTime : " + startTime + "][endTime : " + endTime + "]");
        return ActivityMonitorReport.DailyStatus.getCurrentDCActStats(startTime, endTime, dailyStats);
    }

    /**
     * Get information about the various activities of servers
     *
     * @param ht - Hashtable -> Contains Lists of option
     *           [operation] - activitystats | this.activitystats | reset_activitystats
     * @return Hashtable
     */
    @Override
    public Hashtable<String, Object> getInfo(Hashtable ht) {
        // An _execlevel of all means the command was aimed at a whole server type; it is refused
        // before the operation is read.
        boolean fromServerType = "all".equals(ht.get("_execlevel"));
        if (fromServerType) {
            Hashtable<String, Object> resultMap = new Hashtable<>();
            resultMap.put("Error", "Cannot execute this command in this path | Command can be executed inside an IP only.");
            return resultMap;
        }
        // A missing or unknown operation falls through every branch to the debug-page status at
        // the end.
        String opr = (String) ht.get("operation");

        if ("activitystats".equals(opr)) {
            Hashtable<String, Object> resultMap = new Hashtable<>();
            if (!"us4".equals(DC.getDCId()) && !"local".equals(DC.getDCId())) {
                resultMap.put("Error", "activitystats enabled only in `us4` and `local` DC");
            } else {
                // Options are flags set by key presence only; their values are never read.
                boolean weeklyStats = ht.containsKey("weekly_stats");
                boolean currentTime = ht.containsKey("current_time");
                boolean postInChannel = ht.containsKey("post_in_channel");

                // The running-report check comes first, so a busy report is reported even when the
                // monitor is also uninitialised.
                if (ActivityMonitorReport.DailyStatus.isReportRunning()) {
                    resultMap.put("Error", "Already an existing report is running. Please try later");
                } else if (!ActivityMonitor.isInitialised()) {
                    resultMap.put("Error", "ACT_MONITOR_ERROR --> ActivityMonitor not Initialised");
                } else {
                    if (weeklyStats) {
                        // Runs on a new thread, so the command returns at once and the reply only
                        // says the report was started; a present current_time turns off the
                        // midnight snap, so the window ends now.
                        new Thread(() -> triggerWeeklyStats(!currentTime, postInChannel)).start();
                        resultMap.put("Status", "Weekly stats triggered");
                    } else {
                        new Thread(() -> triggerDailyStats(!currentTime, postInChannel)).start();
                        resultMap.put("Status", "Daily Stats triggered");
                    }
                    if (postInChannel) {
                        resultMap.put("Result", "will post in channel & logs (once completed)");
                        // _order gives the key sequence for the ordered_json render type set
                        // below.
                        resultMap.put("_order", Arrays.asList("Status", "Result"));
                    } else {
                        resultMap.put("Result", "will post in logs (once completed)");
                        resultMap.put("Note", "add `-post` along activitystats to post in channel");
                        resultMap.put("_order", Arrays.asList("Status", "Result", "Note"));
                    }
                }
            }
            resultMap.put("_ADD_CLI_RENDER_TYPE", "ordered_json");
            return resultMap;
        } else if ("this.activitystats".equals(opr)) {
            boolean weeklyStats = ht.containsKey("weekly_stats");
            boolean currentTime = ht.containsKey("current_time");
            // The flags are inverted: no weekly_stats means a one-day window, and no current_time
            // means an end aligned to midnight.
            return getCurrentDCActStats(!weeklyStats, !currentTime);
        } else if ("reset_activitystats".equals(opr)) {
            Hashtable<String, Object> resultMap = new Hashtable<>();
            // Success is answered without checking any result from the reset.
            ActivityMonitorReport.DailyStatus.resetActivityStats();
            resultMap.put("Reset", "Successfully");
            return resultMap;
        }
        return ActivityMonitorReport.CurrentStatus.getStatusForDebugPage();
    }
}
