/*
 * Contract that lets parallel and sequential managers be handled alike. Events reach a manager in
 * two ways: delegate queues them for an engine's threads, and chain runs them at once on the
 * caller's thread. DeferredExecutorService, for example, looks up a manager by tmName and
 * delegates its batch event with needsDuplication false, since that event is already a fresh
 * duplicate. The remaining methods cover monitoring, shutdown, draining, and block or unblock
 * controls addressed by engine, task, rkey or prd.
 */
package com.adventnet.wms.servercommon.components.executor;

import com.adventnet.wms.common.WmsEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * What TaskExecutorService asks of a named task manager, parallel (TaskManager) or sequential
 * (SequentialTaskManager). Admin texts are returned as plain strings.
 */
public abstract class AbsTaskManager {

	/**
	 * Key under which TaskExecutorService.get finds this manager, the same value
	 * DeferredExecutorService engines hold as tmName.
	 */
	public abstract String getName();

	public abstract void start();

	/**
	 * Queues the event on its engine; needsDuplication makes the manager work on a copy.
	 */
	public abstract void delegate(WmsEvent event, boolean needsDuplication);

	/**
	 * Runs the event's task on the caller's thread; true when the task handled it.
	 */
	public abstract boolean chain(WmsEvent event);

	public abstract void printTrace(WmsEvent event, String method);

	/**
	 * Starts the shutdown of every engine. When it is done the manager reports through
	 * TaskExecutorService.shutdownCompleted.
	 */
	public abstract void shutdown();

	public abstract void stopAllEngines();

	public abstract boolean isAREnabled();

	public abstract int getTotalQueueSize();

	public abstract int getActiveThreadCount();

	public abstract int getCurrentThreadCount();

	public abstract int getPoolSize();

	public abstract Hashtable<String, Object> getShutdownStatus();

	public abstract LinkedHashMap<String, Object> getStatus();

	public abstract LinkedHashMap<String, Object> getDetailedStatus();

	/**
	 * Counters are AtomicLongs keyed by a string; getPrdStats adds one more level, a table of such
	 * counters under each outer key.
	 */
	public abstract ConcurrentHashMap<String, AtomicLong> getStats();

	public abstract void resetStats();

	public abstract void enablePrdStats();

	public abstract void disablePrdStats();

	public abstract ConcurrentHashMap<String, Hashtable<String, AtomicLong>> getPrdStats();

	public abstract void resetPrdStats();

	public abstract Hashtable<String, Hashtable<String, String>> getQueStats();

	public abstract Hashtable<String, ArrayList<Hashtable<String, String>>> getWmsQStats();

	public abstract void clearQueStats();

	public abstract boolean isDisabledEvent(WmsEvent event);

	public abstract void setIgnoreTasks(Hashtable properties);

	public abstract void initiateDrain();

	public abstract void stopDrain();

	public abstract String drainQueue(String teName, String queueID, int drainCount, boolean isIsolation);

	public abstract String blockAllEngines();

	public abstract String blockEngine(String teName);

	public abstract String blockTask(String teName, String task);

	public abstract String dropTask(String teName, String task, int count);

	/**
	 * The three overloads differ only in the arguments they take: the rkey alone, the rkey with an
	 * engine name, or the rkey with engine and task names. blockPrd and the unblock methods follow
	 * the same three forms.
	 */
	public abstract String blockRkey(String rkey);

	public abstract String blockRkey(String teName, String rkey);

	public abstract String blockRkey(String teName, String task, String rkey);

	public abstract String blockPrd(String prd);

	public abstract String blockPrd(String teName, String prd);

	public abstract String blockPrd(String teName, String task, String prd);

	/**
	 * Each block method has an unblock twin that takes the same arguments.
	 */
	public abstract String unblockAllEngines();

	public abstract String unblockEngine(String teName);

	public abstract String unblockTask(String teName, String task);

	public abstract String unblockRkey(String rkey);

	public abstract String unblockRkey(String teName, String rkey);

	public abstract String unblockRkey(String teName, String task, String rkey);

	public abstract String unblockPrd(String prd);

	public abstract String unblockPrd(String teName, String prd);

	public abstract String unblockPrd(String teName, String task, String prd);

	public abstract HashMap<String, ConcurrentHashMap<String, Object>> getBlockedStatus();
}
