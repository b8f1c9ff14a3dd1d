package com.adventnet.wms.servercommon.components.executor;

import com.adventnet.wms.servercommon.runtime.WmsRuntime;

import java.util.Hashtable;

/**
 * Runtime "tesdebug": for a while, records the sequence id of every event taken from one normal
 * queue of a sequential engine (stat "seqdebug").
 * <ul>
 * <li>opr=enable with tmname, tename, queueid and duration (ms);</li>
 * <li>opr=disable with tmname, tename and queueid.</li>
 * </ul>
 */
public class TESDebugHandler extends WmsRuntime {

	@Override
	public Hashtable getInfo(Hashtable params) {
		Hashtable<String, Object> result = new Hashtable<String, Object>();
		String opr = (String) params.get("opr");
		try {
			String tmName = TESBlockingHandler.required(params, "tmname");
			String teName = TESBlockingHandler.required(params, "tename");
			int queueId = Integer.parseInt(TESBlockingHandler.required(params, "queueid"));
			if ("enable".equals(opr)) {
				long duration = Long.parseLong(TESBlockingHandler.required(params, "duration"));
				result.put("result", TaskExecutorService.enableDebug(tmName, teName, queueId, duration));
			} else if ("disable".equals(opr)) {
				result.put("result", TaskExecutorService.disableDebug(tmName, teName, queueId));
			} else {
				result.put("result", "invalid opr - " + opr);
			}
		} catch (Exception e) {
			result.put("result", "failed - " + e.getMessage());
		}
		return result;
	}
}
