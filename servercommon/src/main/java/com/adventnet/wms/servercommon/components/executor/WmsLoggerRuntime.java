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
 * <li>{@code opr=cleanup}: drops the day column families past the retention;</li>
 * <li>{@code opr=logs} with service, prd, entityid, stime, etime (millis) and limit (default
 * 100): the stored records, newest first.</li>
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
		} else if ("logs".equals(opr)) {
			try {
				long etime = params.get("etime") == null ? System.currentTimeMillis() : Long.parseLong((String) params.get("etime"));
				long stime = params.get("stime") == null ? etime - 86400000L : Long.parseLong((String) params.get("stime"));
				int limit = params.get("limit") == null ? 100 : Integer.parseInt((String) params.get("limit"));
				result.put("logs", WmsLogger.getLogs((String) params.get("service"), (String) params.get("prd"), (String) params.get("entityid"), stime, etime, limit));
			} catch (Exception e) {
				result.put("error", String.valueOf(e));
			}
		} else {
			result.put("error", "unknown opr " + opr);
		}
		return result;
	}
}
