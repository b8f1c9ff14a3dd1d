package com.adventnet.wms.servercommon.logging;

import com.adventnet.wms.servercommon.TraceLogConfManager;

import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Takes the trace conf pushed by the admin (DC, "_traceconf" or grid operation 5) and puts it in
 * force for TraceLogConfManager.
 */
public class TraceLogger {

	private static final Logger LOGGER = Logger.getLogger(TraceLogger.class.getName());

	/**
	 * @param trackMap operation -> routing keys to trace
	 * @param tailMap operation -> routing-key endings to trace
	 */
	public static boolean updateTraceConf(Map<String, List<String>> trackMap, Map<String, List<String>> tailMap) {
		TraceLogConfManager.setTraceConf(trackMap, tailMap);
		LOGGER.info("NS--> trace conf updated. tracklist=" + trackMap + " taillist=" + tailMap);
		return true;
	}
}
