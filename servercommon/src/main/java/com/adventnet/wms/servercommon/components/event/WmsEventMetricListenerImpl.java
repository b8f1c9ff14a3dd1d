package com.adventnet.wms.servercommon.components.event;

import com.adventnet.wms.common.WmsEvent;
import com.adventnet.wms.common.WmsEventMetricListener;
import com.adventnet.wms.servercommon.dc.DC;
import com.adventnet.wms.servercommon.stats.influx.StatsDB;

/**
 * Counts every routing step of an event in the stats measurement "wms_events_usage"
 * (cluster, operation, step type, task manager, task engine, task). Registered by StatsConf.
 */
public class WmsEventMetricListenerImpl implements WmsEventMetricListener {

	@Override
	public void trackOpr(WmsEvent event, String type) {
		String opr = event.getOpr();
		if (opr == null) {
			return;
		}
		String manager = event.getManager();
		StatsDB.addData("wms_events_usage", DC.getCluster(), opr, type, manager == null ? "" : manager, event.getTaskEngine(), event.getTaskName() == null ? "" : event.getTaskName(), 1);
	}
}
