package com.adventnet.wms.servercommon.components.executor;

import com.adventnet.wms.servercommon.runtime.WmsRuntime;

import java.util.Hashtable;

/**
 * Runtime "tesiso": isolation of a parallel task manager's events, which then run on the
 * manager's separate isolation threads.
 * <ul>
 * <li>opr=isolate|deisolate with tmname and tename (whole engine), plus task (one task);</li>
 * <li>opr=isolateprd|deisolateprd with prd, opr=isolaterkey|deisolaterkey with rkey: for the
 * manager, or one engine when tename is given;</li>
 * <li>opr=threads with tmname and count: the isolation thread limit;</li>
 * <li>no opr (or opr=status): what is isolated now.</li>
 * </ul>
 */
public class TESIsolationRuntime extends WmsRuntime {

	@Override
	public Hashtable getInfo(Hashtable params) {
		Hashtable<String, Object> result = new Hashtable<String, Object>();
		String opr = (String) params.get("opr");
		String tmName = (String) params.get("tmname");
		String teName = (String) params.get("tename");
		String task = (String) params.get("task");
		try {
			if (opr == null || opr.equals("status")) {
				result.put("result", TaskExecutorService.getParallelIsolationStatus());
			} else if (opr.equals("isolate")) {
				result.put("result", task == null ? TaskExecutorService.isolateEngine(tmName, teName) : TaskExecutorService.isolateTask(tmName, teName, task));
			} else if (opr.equals("deisolate")) {
				result.put("result", task == null ? TaskExecutorService.deIsolateEngine(tmName, teName) : TaskExecutorService.deIsolateTask(tmName, teName, task));
			} else if (opr.equals("isolateprd")) {
				String prd = TESBlockingHandler.required(params, "prd");
				result.put("result", teName == null ? TaskExecutorService.isolatePrd(tmName, prd) : TaskExecutorService.isolatePrd(tmName, teName, prd));
			} else if (opr.equals("deisolateprd")) {
				String prd = TESBlockingHandler.required(params, "prd");
				result.put("result", teName == null ? TaskExecutorService.deIsolatePrd(tmName, prd) : TaskExecutorService.deIsolatePrd(tmName, teName, prd));
			} else if (opr.equals("isolaterkey")) {
				String rkey = TESBlockingHandler.required(params, "rkey");
				result.put("result", teName == null ? TaskExecutorService.isolateRkey(tmName, rkey) : TaskExecutorService.isolateRkey(tmName, teName, rkey));
			} else if (opr.equals("deisolaterkey")) {
				String rkey = TESBlockingHandler.required(params, "rkey");
				result.put("result", teName == null ? TaskExecutorService.deIsolateRkey(tmName, rkey) : TaskExecutorService.deIsolateRkey(tmName, teName, rkey));
			} else if (opr.equals("threads")) {
				int count = Integer.parseInt(TESBlockingHandler.required(params, "count"));
				result.put("result", TaskExecutorService.setIsolationThreadsCount(tmName, count));
			} else {
				result.put("result", "invalid opr - " + opr);
			}
		} catch (Exception e) {
			result.put("result", "failed - " + e.getMessage());
		}
		return result;
	}
}
