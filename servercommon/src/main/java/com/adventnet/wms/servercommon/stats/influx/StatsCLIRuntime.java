package com.adventnet.wms.servercommon.stats.influx;

import com.adventnet.wms.servercommon.runtime.WmsRuntime;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The "statsdb" runtime. Parameter "operation":
 * <ul>
 * <li>absent or "dispatchers": the stat types with a dispatcher and each dispatcher thread's state;</li>
 * <li>"network": per stats server, its stat type, address, state and disconnections;</li>
 * <li>"error": failed writes by "stattype:responsecode";</li>
 * <li>"remove" with "stattype": stops that dispatcher (queued data stays on disk);</li>
 * <li>"reset": every dispatcher rereads its server, auth and timeouts from StatsConf.</li>
 * </ul>
 */
public class StatsCLIRuntime extends WmsRuntime {

    private static final Logger LOGGER = Logger.getLogger(StatsCLIRuntime.class.getName());
    private static final String USAGE = "operation : dispatchers | network | error | remove (with stattype) | reset";

    @Override
    public Hashtable getInfo(Hashtable params) {
        Hashtable<String, Object> result = new Hashtable<>();
        String operation = params == null ? null : (String) params.get("operation");
        String statType = params == null ? null : (String) params.get("stattype");
        try {
            if (operation == null || operation.isEmpty() || "dispatchers".equals(operation)) {
                result.put("stattypes", new ArrayList<>(StatsDispatchManager.listStatTypeFromDispatcher()));
                result.put("threads", StatsDispatchManager.getDispatcherThreadStatus());
            } else if ("network".equals(operation)) {
                result.put("network", StatsDispatchManager.getNetworkStats());
            } else if ("error".equals(operation)) {
                result.put("error", StatsDispatchManager.getErrorStats());
            } else if ("remove".equals(operation)) {
                if (statType == null || statType.isEmpty()) {
                    result.put("error", "stattype is required");
                } else if (!StatsDispatchManager.listStatTypeFromDispatcher().contains(statType)) {
                    result.put("error", "No dispatcher for stattype " + statType);
                } else {
                    StatsDispatchManager.removeStatTypeFromDispatcher(statType);
                    result.put("result", "Dispatcher removed for stattype " + statType);
                }
            } else if ("reset".equals(operation)) {
                StatsDispatchManager.resetDispatcherConfigs();
                result.put("result", "Dispatcher configurations reset for " + new ArrayList<>(StatsDispatchManager.listStatTypeFromDispatcher()));
            } else {
                result.put("error", "Invalid operation " + operation);
                result.put("usage", USAGE);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "PS --> Error in statsdb runtime " + params, e);
            result.put("error", "Exception while executing : " + e.getMessage());
        }
        return result;
    }
}
