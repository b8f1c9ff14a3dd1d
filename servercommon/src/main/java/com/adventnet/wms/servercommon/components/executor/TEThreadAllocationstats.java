package com.adventnet.wms.servercommon.components.executor;

import com.adventnet.wms.servercommon.runtime.WmsRuntime;

import java.util.Hashtable;

/**
 * Runtime "testhreadstats": threads of the Task Executor Service per manager and engine.
 * <ul>
 * <li>no opr (or opr=max): most threads each engine used since the last reset;</li>
 * <li>opr=resetmax: the same, then starts a new period (parallel managers);</li>
 * <li>opr=current: threads working for each engine now;</li>
 * <li>opr=count: threads created per manager; opr=poolsize: configured threads per manager;</li>
 * <li>opr=startthreads with threadid (an index or all), tmname and tename optional: restarts
 * missing dispatcher threads of sequential engines;</li>
 * <li>opr=threadstatus, tmname and tename optional: the missing dispatcher threads.</li>
 * </ul>
 */
public class TEThreadAllocationstats extends WmsRuntime {

	@Override
	public Hashtable getInfo(Hashtable params) {
		Hashtable<String, Object> result = new Hashtable<String, Object>();
		String opr = (String) params.get("opr");
		String tmName = (String) params.get("tmname");
		String teName = (String) params.get("tename");
		try {
			if (opr == null || opr.equals("max")) {
				result.put("result", TaskExecutorService.getMaxThreadAllotmentDetails());
			} else if (opr.equals("resetmax")) {
				result.put("result", TaskExecutorService.resetAndGetMaxThreadAllotmentDetails());
			} else if (opr.equals("current")) {
				result.put("result", TaskExecutorService.getCurrentThreadAllotmentDetails());
			} else if (opr.equals("count")) {
				result.put("result", TaskExecutorService.getCurrentThreadCount());
			} else if (opr.equals("poolsize")) {
				result.put("result", TaskExecutorService.getPoolSize());
			} else if (opr.equals("startthreads")) {
				result.put("result", TaskExecutorService.startThreads(tmName, teName, TESBlockingHandler.required(params, "threadid")));
			} else if (opr.equals("threadstatus")) {
				result.put("result", TaskExecutorService.getThreadStatus(tmName, teName));
			} else {
				result.put("result", "invalid opr - " + opr);
			}
		} catch (Exception e) {
			result.put("result", "failed - " + e.getMessage());
		}
		return result;
	}
}
