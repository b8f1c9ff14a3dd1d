package com.adventnet.wms.servercommon.components.executor;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;

/**
 * A component that reports its running status (TES, WCP...). Components register one collector
 * under its name when they start, and the RuntimeAdmin key "status" (StatusCollectorRuntime)
 * reads them. Registering again under the same name replaces the earlier collector.
 */
public abstract class StatusCollector {

	private static Logger logger = Logger.getLogger(StatusCollector.class.getName());

	/**
	 * Kept in registration order, which is also the order of the status reply.
	 */
	private static final LinkedHashMap<String, StatusCollector> COLLECTORS = new LinkedHashMap<String, StatusCollector>();

	public static void register(StatusCollector collector) {
		synchronized (COLLECTORS) {
			COLLECTORS.put(collector.getName(), collector);
		}
		logger.info("StatusCollector registered for " + collector.getName());
	}

	/**
	 * Returns null for a name that never registered.
	 */
	public static StatusCollector get(String name) {
		synchronized (COLLECTORS) {
			return COLLECTORS.get(name);
		}
	}

	/**
	 * A copy: later registrations do not change it.
	 */
	public static Map<String, StatusCollector> getAll() {
		synchronized (COLLECTORS) {
			return new LinkedHashMap<String, StatusCollector>(COLLECTORS);
		}
	}

	/**
	 * The key the collector is registered and queried under, e.g. "tes" or "wcp".
	 */
	public abstract String getName();

	/**
	 * Short status of the whole component.
	 */
	public abstract LinkedHashMap<String, Object> getStatus();

	/**
	 * Detailed status of the component, or of one of its parts when name is not null (a task
	 * manager, a connection pool...).
	 */
	public abstract LinkedHashMap<String, Object> getDetailedStatus(String name);
}
