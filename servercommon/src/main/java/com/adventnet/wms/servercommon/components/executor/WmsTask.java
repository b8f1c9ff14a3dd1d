package com.adventnet.wms.servercommon.components.executor;

/**
 * Work handler of a WMSThreadPoolExecutor: each worker thread passes every object it takes from
 * the executor's queue to handle. Classes named in conf/wmstpexecutor.properties are created by
 * reflection, so they need a public no-argument constructor.
 */
public interface WmsTask {

	void handle(Object event);
}
