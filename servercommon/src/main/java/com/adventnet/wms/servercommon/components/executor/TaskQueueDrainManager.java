package com.adventnet.wms.servercommon.components.executor;

import com.adventnet.wms.servercommon.runtime.WmsRuntime;

import java.util.Hashtable;

/**
 * Runtime "tesdrain": empties queues and switches drain mode of the Task Executor Service.
 * <ul>
 * <li>opr=drainqueue with tmname, tename and queueid (mp, hp, lp or all for a parallel engine,
 * the queue index for a sequential one), count (default -1: all) and isolation=true to drop from
 * the isolation queue instead;</li>
 * <li>opr=initiate|stop: drain mode on or off (tasks get handleDrain) for every manager or for
 * tmname;</li>
 * <li>no opr (or opr=stats): queue sizes per manager and engine.</li>
 * </ul>
 */
public class TaskQueueDrainManager extends WmsRuntime {

	@Override
	public Hashtable getInfo(Hashtable params) {
		Hashtable<String, Object> result = new Hashtable<String, Object>();
		String opr = (String) params.get("opr");
		String tmName = (String) params.get("tmname");
		try {
			if (opr == null || opr.equals("stats")) {
				result.put("result", TaskExecutorService.getQueStats());
			} else if (opr.equals("drainqueue")) {
				Object count = params.get("count");
				int drainCount = count == null ? -1 : Integer.parseInt(count.toString());
				boolean isIsolation = Boolean.parseBoolean((String) params.get("isolation"));
				result.put("result", TaskExecutorService.drainQueue(tmName, (String) params.get("tename"), TESBlockingHandler.required(params, "queueid"), drainCount, isIsolation));
			} else if (opr.equals("initiate")) {
				if (tmName == null) {
					TaskExecutorService.initiateDrain();
				} else {
					TaskExecutorService.initiateDrain(tmName);
				}
				result.put("result", "drain initiated for " + (tmName == null ? "all task managers" : tmName));
			} else if (opr.equals("stop")) {
				if (tmName == null) {
					TaskExecutorService.stopDrain();
				} else {
					TaskExecutorService.stopDrain(tmName);
				}
				result.put("result", "drain stopped for " + (tmName == null ? "all task managers" : tmName));
			} else {
				result.put("result", "invalid opr - " + opr);
			}
		} catch (Exception e) {
			result.put("result", "failed - " + e.getMessage());
		}
		return result;
	}
}
