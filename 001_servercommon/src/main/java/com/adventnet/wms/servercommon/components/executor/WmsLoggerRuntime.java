package com.adventnet.wms.servercommon.components.executor;

import com.adventnet.wms.servercommon.components.logging.WmsLogger;
import com.adventnet.wms.servercommon.components.logging.util.CassandraUtil;
import com.adventnet.wms.servercommon.runtime.WmsRuntime;

import java.util.Hashtable;

/**
 * Runtime "wmslogger": WmsLogger admin.
 * <ul>
 * <li>no opr or {@code opr=stats}: records per service/prd/category/status;</li>
 * <li>{@code opr=reset}: the same counts, then cleared;</li>
 * <li>{@code opr=conf}: the conf in force and the retention in days;</li>
 * <li>{@code opr=cleanup}: drops the day column families past the retention.</li>
 * </ul>
 */
public class WmsLoggerRuntime extends WmsRuntime {

	@Override
	public Hashtable getInfo(Hashtable params) {
		String opr = params == null ? null : (String) params.get("opr");
		Hashtable<String, Object> result = new Hashtable<String, Object>();
		if (opr == null || "stats".equals(opr)) {
			result.putAll(WmsLogger.getCounts());
		} else if ("reset".equals(opr)) {
			result.putAll(WmsLogger.getCounts());
			WmsLogger.resetCounts();
		} else if ("conf".equals(opr)) {
			result.put("conf", WmsLogger.getConf());
			result.put("retentiondays", Integer.toString(WmsLogger.getRetentionDays()));
		} else if ("cleanup".equals(opr)) {
			result.put("result", CassandraUtil.cleanup() ? "success" : "failed");
		} else {
			result.put("error", "unknown opr " + opr);
		}
		return result;
	}
}
