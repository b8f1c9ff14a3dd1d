package com.adventnet.wms.servercommon;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Which events are traced (their path logged to msgtracelogger), as set by the admin's trace
 * conf: per operation, the routing keys tracked exactly ("tracklist") and the routing-key endings
 * tracked ("taillist", e.g. the last digits of a user id).
 */
public class TraceLogConfManager {

	private static volatile Map<String, Set<String>> trackMap = Collections.emptyMap();
	private static volatile Map<String, List<String>> tailMap = Collections.emptyMap();

	/** Replaces the whole conf; a null map clears that part. */
	public static void setTraceConf(Map<String, List<String>> track, Map<String, List<String>> tail) {
		Map<String, Set<String>> newTrack = new HashMap<String, Set<String>>();
		if (track != null) {
			for (Map.Entry<String, List<String>> entry : track.entrySet()) {
				if (entry.getValue() != null) {
					newTrack.put(entry.getKey(), new HashSet<String>(entry.getValue()));
				}
			}
		}
		Map<String, List<String>> newTail = new HashMap<String, List<String>>();
		if (tail != null) {
			for (Map.Entry<String, List<String>> entry : tail.entrySet()) {
				if (entry.getValue() != null) {
					newTail.put(entry.getKey(), Collections.unmodifiableList(new java.util.ArrayList<String>(entry.getValue())));
				}
			}
		}
		trackMap = newTrack;
		tailMap = newTail;
	}

	public static boolean isDebugEnabled(String opr, String rkey) {
		if (opr == null || rkey == null) {
			return false;
		}
		Set<String> tracked = trackMap.get(opr);
		if (tracked != null && tracked.contains(rkey)) {
			return true;
		}
		List<String> tails = tailMap.get(opr);
		if (tails != null) {
			for (String tail : tails) {
				if (rkey.endsWith(tail)) {
					return true;
				}
			}
		}
		return false;
	}
}
