/*
 * Base for runtime collectors run by a Timer. Each run calls periodicCollector with the
 * milliseconds since the previous run. It then checks whether the formatted day has changed and,
 * if so, calls endOfDay and, when the month also changed, endOfMonth, passing the old labels
 * before resetting them. Subclasses supply getInfo and may override the empty hooks, while
 * exportData throws unless overridden.
 */
package com.zoho.wms.asyncweb.server.runtime;

import com.zoho.wms.asyncweb.server.asynclogs.AsyncLogger;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.TimerTask;
import java.util.logging.Level;

/**
 * This class is a base class for all Runtime collectors Any new Runtime
 * collection plugin should extend this.
 */

public abstract class AWSRuntime extends TimerTask {

	private static AsyncLogger logger = new AsyncLogger(AWSRuntime.class.getName());
	private String name, today, thismonth, fullday;
	/**
	 * Starts at construction, so the first elapsed value passed to periodicCollector is measured
	 * from when the instance was created.
	 */
	private long lastPolledTime = System.currentTimeMillis();

	public AWSRuntime() {
		// This works because all field initializers, including the formatters declared further
		// down, run before the constructor body.
		resetDay();
	}

	public AWSRuntime(String name) {
		this();
		this.name = name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public abstract Hashtable getInfo(Hashtable params);

	public void periodicInfoCollector(long timeElapsed) {

	}

	protected void periodicCollector(long timeElapsed) {

	}

	protected void endOfDay(String day) {

	}

	protected void endOfMonth(String month) {

	}

	protected void importData(long storedtime, Hashtable data) {
	}

	protected Hashtable exportData() {
		throw new UnsupportedOperationException("Default");
	}
	private long dayStartTime = System.currentTimeMillis();
	private SimpleDateFormat df = new SimpleDateFormat("MMM_dd");
	private SimpleDateFormat mf = new SimpleDateFormat("yyyy_MMM");
	private SimpleDateFormat yf = new SimpleDateFormat("dd-MMM-yyyy");

	private String currentDay() {
		return df.format(new Date());
	}

	private String currentMonth() {
		return mf.format(new Date());
	}

	private void resetDay() {
		today = currentDay();
		thismonth = currentMonth();
		fullday = yf.format(new Date());
		dayStartTime = System.currentTimeMillis();
	}

	public long getTimeElapsedSinceToday() {
		return (System.currentTimeMillis() - dayStartTime);
	}

	public long getTimeElapsedSinceLastPoll() {
		return (System.currentTimeMillis() - lastPolledTime);
	}

	public String getTodayString() {
		return today;
	}

	public String getFullDayString() {
		return fullday;
	}

	public static Date getYesterday() {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DAY_OF_MONTH, -1);
		return cal.getTime();
	}

	public void run() {
		try {
			// The elapsed value is read before lastPolledTime is updated, so it covers the full
			// gap since the previous run.
			periodicCollector(System.currentTimeMillis() - this.lastPolledTime);
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception during periodicCollector : ", AWSRuntime.class.getName(),
					"periodicCollector", ex);
		} finally {
			// Updated in finally so a throwing collector still restarts the interval, and the next
			// elapsed value does not pile up across failed runs.
			lastPolledTime = System.currentTimeMillis();
		}

		// Day labels use the month and day-of-month pattern, so a change of label marks midnight
		// having passed; the month check only runs inside a day change.
		if (!currentDay().equals(today)) {
			try {
				endOfDay(today);
				if (!currentMonth().equals(thismonth)) {
					endOfMonth(thismonth);
				}
			} catch (Exception ex) {
				logger.log(Level.SEVERE, "Exception during day or month rollover : ", AWSRuntime.class.getName(),
						"run", ex);
			} finally {
				// Reset even when a hook throws, so a failing rollover is not retried on every
				// later run.
				resetDay();
			}
		}
	}
}
