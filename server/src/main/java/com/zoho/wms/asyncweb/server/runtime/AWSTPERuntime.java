package com.zoho.wms.asyncweb.server.runtime;

import com.adventnet.wms.servercommon.components.executor.WMSTPExecutorFactory;

import java.util.Hashtable;
import java.util.Map;

/**
 * Stats of the web server's thread pools (the "AWS/..." pools of WMSTPExecutorFactory), runtime key
 * "aws/tpe" (command awstpestats). With name, that pool's stats only.
 */
public class AWSTPERuntime extends AWSRuntime {

	private static final String AWS_POOL_PREFIX = "AWS/";

	public Hashtable getInfo(Hashtable params) {
		Hashtable result = new Hashtable();
		String name = (String) params.get("name");
		for (Map.Entry<String, Hashtable<String, String>> pool : WMSTPExecutorFactory.getDetailedStats().entrySet()) {
			if (pool.getKey().startsWith(AWS_POOL_PREFIX) && (name == null || name.equals(pool.getKey()))) {
				result.put(pool.getKey(), pool.getValue());
			}
		}
		if (name != null && result.isEmpty()) {
			result.put("error", "No AWS thread pool " + name);
		}
		return result;
	}
}
