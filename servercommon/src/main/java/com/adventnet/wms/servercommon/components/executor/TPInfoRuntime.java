package com.adventnet.wms.servercommon.components.executor;

import com.adventnet.wms.servercommon.runtime.WmsRuntime;

import java.util.Hashtable;

/**
 * Runtime "tpinfo": the thread pools of the server.
 * <ul>
 * <li>no opr: the executors of WMSTPExecutorFactory with their stats, or the one named name;</li>
 * <li>opr=backlog: queued tasks of every registered executor that has any;</li>
 * <li>opr=tes: configured and created threads per task manager.</li>
 * </ul>
 */
public class TPInfoRuntime extends WmsRuntime {

	@Override
	public Hashtable getInfo(Hashtable params) {
		Hashtable<String, Object> result = new Hashtable<String, Object>();
		String opr = (String) params.get("opr");
		String name = (String) params.get("name");
		try {
			if (opr == null) {
				if (name == null) {
					result.putAll(WMSTPExecutorFactory.getStats());
				} else {
					result.put(name, WMSTPExecutorFactory.getStats(name));
				}
			} else if (opr.equals("backlog")) {
				result.putAll(WMSThreadPoolExecutorInventory.getBQStats());
			} else if (opr.equals("tes")) {
				result.put("poolsize", TaskExecutorService.getPoolSize());
				result.put("threads", TaskExecutorService.getCurrentThreadCount());
			} else {
				result.put("result", "invalid opr - " + opr);
			}
		} catch (Exception e) {
			result.put("result", "failed - " + e.getMessage());
		}
		return result;
	}
}
