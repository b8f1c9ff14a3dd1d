package com.adventnet.wms.servercommon.taskengine;

import com.adventnet.wms.common.WmsEvent;

import java.util.Hashtable;
import java.util.List;

/**
 * Task plug-in of the task engines. Each line "task=className" of an engine's .properties file
 * creates one instance (public no-argument constructor), and events whose opr is
 * "engine.task" reach it. One instance serves every worker thread of its engine, so subclasses
 * must be thread safe.
 */
public abstract class WmsTask {

	/**
	 * Set by the engine for the event being handled on this thread: true while an isolated
	 * event runs, false otherwise.
	 */
	private static final ThreadLocal<Boolean> ISOLATED = new ThreadLocal<Boolean>();

	/**
	 * Handles one event.
	 */
	public abstract void handle(WmsEvent event) throws Exception;

	/**
	 * Decides, on the caller's thread, whether the event is queued at all. Returning false drops
	 * it. Every event is accepted unless a task says otherwise.
	 */
	public boolean filter(WmsEvent event) {
		return true;
	}

	/**
	 * Handles the batch a DeferredExecutorService collected for this task: the items are the
	 * deferred events, oldest first. Without an override each one goes through handle(WmsEvent)
	 * in that order.
	 */
	public void handle(List<Object> events) throws Exception {
		if (events == null) {
			return;
		}
		for (Object event : events) {
			handle((WmsEvent) event);
		}
	}

	/**
	 * Called instead of handle while the engine drains (before an Active Replacement). Without an
	 * override the event is handled as usual.
	 */
	public void handleDrain(WmsEvent event) throws Exception {
		handle(event);
	}

	/**
	 * Called for an event that came back bounced, with the details the event carries. Without an
	 * override the bounce is handled like a new event.
	 */
	public void handleBounce(Hashtable bounceDetails, WmsEvent event) throws Exception {
		handle(event);
	}

	public static void setAsIsolatedTask(boolean isIsolated) {
		ISOLATED.set(isIsolated);
	}

	/**
	 * True while the event handled on the calling thread came through an isolation queue.
	 */
	public static boolean isIsolatedTask() {
		Boolean isolated = ISOLATED.get();
		return isolated != null && isolated;
	}

	/**
	 * Releases the thread state once an event is done.
	 */
	public static void clear() {
		ISOLATED.remove();
	}
}
