package com.adventnet.wms.servercommon.components.executor;

import java.util.LinkedHashMap;

/**
 * Status of the Task Executor Service, registered by TaskExecutorService.initialise.
 */
public class TESStatusCollector extends StatusCollector {

	@Override
	public String getName() {
		return "tes";
	}

	@Override
	public LinkedHashMap<String, Object> getStatus() {
		return TaskExecutorService.getStatus();
	}

	/**
	 * A null name gives every task manager's details, otherwise those of the named manager.
	 */
	@Override
	public LinkedHashMap<String, Object> getDetailedStatus(String tmName) {
		if (tmName == null) {
			return TaskExecutorService.getDetailedStatus();
		}
		return TaskExecutorService.getDetailedStatus(tmName);
	}
}
