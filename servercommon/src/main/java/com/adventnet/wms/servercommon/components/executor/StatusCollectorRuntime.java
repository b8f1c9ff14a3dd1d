package com.adventnet.wms.servercommon.components.executor;

import com.adventnet.wms.servercommon.runtime.WmsRuntime;

import java.util.Hashtable;
import java.util.Map;

/**
 * Runtime "status": the status of the registered components (StatusCollector).
 * <ul>
 * <li>no name: the short status of every component, by name;</li>
 * <li>name (e.g. tes, wcp): that component's short status, or with detailed=true its detailed
 * status, of the part given as component when set (a task manager, a connection pool...).</li>
 * </ul>
 */
public class StatusCollectorRuntime extends WmsRuntime {

	@Override
	public Hashtable getInfo(Hashtable params) {
		Hashtable<String, Object> result = new Hashtable<String, Object>();
		String name = (String) params.get("name");
		if (name == null) {
			for (Map.Entry<String, StatusCollector> entry : StatusCollector.getAll().entrySet()) {
				result.put(entry.getKey(), entry.getValue().getStatus());
			}
			return result;
		}
		StatusCollector collector = StatusCollector.get(name);
		if (collector == null) {
			result.put("result", "invalid name - " + name);
		} else if (Boolean.parseBoolean((String) params.get("detailed"))) {
			result.put(name, collector.getDetailedStatus((String) params.get("component")));
		} else {
			result.put(name, collector.getStatus());
		}
		return result;
	}
}
