package com.adventnet.wms.servercommon.components.queue;

import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Every live BufferedQueue: a queue registers itself when built and its owner takes it off when
 * the queue is thrown away. The bq runtime reads it.
 */
public class BQInventory {

	private static final Set<BufferedQueue> QUEUES = ConcurrentHashMap.newKeySet();

	public static void register(BufferedQueue bq) {
		QUEUES.add(bq);
	}

	public static boolean unRegister(BufferedQueue bq) {
		return QUEUES.remove(bq);
	}

	public static ArrayList<BufferedQueue> getQueues() {
		return new ArrayList<BufferedQueue>(QUEUES);
	}
}
