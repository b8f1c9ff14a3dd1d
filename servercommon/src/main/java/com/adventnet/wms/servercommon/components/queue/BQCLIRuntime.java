package com.adventnet.wms.servercommon.components.queue;

import com.adventnet.wms.servercommon.runtime.WmsRuntime;

import java.io.File;
import java.util.Hashtable;

/**
 * Runtime "bq": the stats of the live BufferedQueues.
 * <ul>
 * <li>no opr: one entry per queue (key path/name) with its stats, optionally only the queues of
 * the given {@code category} and/or whose name contains {@code name};</li>
 * <li>{@code opr=summary}: per category the number of queues and their summed in, out and size.</li>
 * </ul>
 */
public class BQCLIRuntime extends WmsRuntime {

	@Override
	public Hashtable getInfo(Hashtable params) {
		Hashtable<String, Object> result = new Hashtable<String, Object>();
		String opr = params == null ? null : (String) params.get("opr");
		String category = params == null ? null : (String) params.get("category");
		String name = params == null ? null : (String) params.get("name");
		for (BufferedQueue bq : BQInventory.getQueues()) {
			String bqCategory = bq.getCategory() == null ? "none" : bq.getCategory();
			if (category != null && !category.equals(bqCategory)) {
				continue;
			}
			if (name != null && !bq.getFileName().contains(name)) {
				continue;
			}
			Hashtable<String, String> stats = bq.getStats();
			if ("summary".equals(opr)) {
				Hashtable<String, String> total = (Hashtable<String, String>) result.get(bqCategory);
				if (total == null) {
					total = new Hashtable<String, String>();
					total.put("queues", "0");
					total.put("in", "0");
					total.put("out", "0");
					total.put("size", "0");
					result.put(bqCategory, total);
				}
				total.put("queues", Long.toString(Long.parseLong(total.get("queues")) + 1));
				for (String key : new String[] {"in", "out", "size"}) {
					total.put(key, Long.toString(Long.parseLong(total.get(key)) + Long.parseLong(stats.get(key))));
				}
			} else if (opr == null) {
				result.put(bq.getFilePath() + File.separator + bq.getFileName(), stats);
			} else {
				result.put("error", "unknown opr " + opr);
				return result;
			}
		}
		return result;
	}
}
