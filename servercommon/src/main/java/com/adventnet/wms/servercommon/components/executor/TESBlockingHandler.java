package com.adventnet.wms.servercommon.components.executor;

import com.adventnet.wms.servercommon.runtime.WmsRuntime;

import java.util.Hashtable;

/**
 * Runtime "tesblock": blocks and unblocks events of the Task Executor Service.
 * <ul>
 * <li>opr=block|unblock with tmname: the whole manager; plus tename: one engine; plus task: one
 * task;</li>
 * <li>opr=blockrkey|unblockrkey with rkey, opr=blockprd|unblockprd with prd: every manager, or
 * narrowed by tmname, tename and task;</li>
 * <li>opr=droptask with tmname, tename, task, count: the next count events of the task are
 * dropped;</li>
 * <li>no opr (or opr=status): what is blocked now, per manager and engine.</li>
 * </ul>
 * The reply holds the service's answer under "result".
 */
public class TESBlockingHandler extends WmsRuntime {

	@Override
	public Hashtable getInfo(Hashtable params) {
		Hashtable<String, Object> result = new Hashtable<String, Object>();
		String opr = (String) params.get("opr");
		String tmName = (String) params.get("tmname");
		String teName = (String) params.get("tename");
		String task = (String) params.get("task");
		try {
			if (opr == null || opr.equals("status")) {
				result.put("result", TaskExecutorService.getBlockedStatus());
			} else if (opr.equals("block")) {
				result.put("result", teName == null ? TaskExecutorService.blockManager(tmName)
						: task == null ? TaskExecutorService.blockEngine(tmName, teName) : TaskExecutorService.blockTask(tmName, teName, task));
			} else if (opr.equals("unblock")) {
				result.put("result", teName == null ? TaskExecutorService.unblockManager(tmName)
						: task == null ? TaskExecutorService.unblockEngine(tmName, teName) : TaskExecutorService.unblockTask(tmName, teName, task));
			} else if (opr.equals("blockrkey")) {
				result.put("result", TaskExecutorService.blockRkey(tmName, teName, task, required(params, "rkey")));
			} else if (opr.equals("unblockrkey")) {
				result.put("result", TaskExecutorService.unblockRkey(tmName, teName, task, required(params, "rkey")));
			} else if (opr.equals("blockprd")) {
				result.put("result", TaskExecutorService.blockPrd(tmName, teName, task, required(params, "prd")));
			} else if (opr.equals("unblockprd")) {
				result.put("result", TaskExecutorService.unblockPrd(tmName, teName, task, required(params, "prd")));
			} else if (opr.equals("droptask")) {
				int count = Integer.parseInt(required(params, "count"));
				result.put("result", TaskExecutorService.dropTask(tmName, teName, task, count));
			} else {
				result.put("result", "invalid opr - " + opr);
			}
		} catch (Exception e) {
			result.put("result", "failed - " + e.getMessage());
		}
		return result;
	}

	static String required(Hashtable params, String key) {
		Object value = params.get(key);
		if (value == null) {
			throw new IllegalArgumentException(key + " is required");
		}
		return value.toString();
	}
}
