package com.adventnet.wms.servercommon.components.executor;

import com.adventnet.wms.servercommon.runtime.WmsRuntime;

import java.util.Hashtable;

/**
 * Runtime "desconfig": the deferred engines of DeferredExecutorService.
 * <ul>
 * <li>no opr: settings and load of every engine, or of name;</li>
 * <li>opr=update with name and any of deferredtime (ms), interval (ms), maxlimit.</li>
 * </ul>
 */
public class DESRuntime extends WmsRuntime {

	@Override
	public Hashtable getInfo(Hashtable params) {
		Hashtable<String, Object> result = new Hashtable<String, Object>();
		String opr = (String) params.get("opr");
		String name = (String) params.get("name");
		try {
			if (opr == null) {
				if (name == null) {
					result.put("result", DeferredExecutorService.getDetails());
				} else {
					Hashtable<String, String> details = DeferredExecutorService.getDetails(name);
					result.put("result", details == null ? "invalid name - " + name : details);
				}
			} else if (opr.equals("update")) {
				name = TESBlockingHandler.required(params, "name");
				boolean updated = DeferredExecutorService.updateEngine(name, getLong(params, "deferredtime"), getLong(params, "interval"), (int) getLong(params, "maxlimit"));
				result.put("result", updated ? DeferredExecutorService.getDetails(name) : "invalid name - " + name);
			} else {
				result.put("result", "invalid opr - " + opr);
			}
		} catch (Exception e) {
			result.put("result", "failed - " + e.getMessage());
		}
		return result;
	}

	/**
	 * -1 for a value not given, which leaves the setting as it is.
	 */
	private static long getLong(Hashtable params, String key) {
		Object value = params.get(key);
		return value == null ? -1 : Long.parseLong(value.toString());
	}
}
